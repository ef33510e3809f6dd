/*
 * Drives a fiscal receipt printer over a Channel using framed, sequence-numbered, checksummed
 * commands with semicolon-terminated ASCII arguments. Receipt, payment, display and report methods
 * build those arguments and call sendCommand, which sends a frame through transact and writeFrame
 * and reads the reply bytes from the link's receive queue via readByte. Each accepted reply
 * refreshes fiscal_status and last_error, and a non-zero error becomes an exception worded by
 * getErrorMessage. Several operations branch on bits 16 to 19 of fiscal_status to cancel or close
 * an open receipt. ConnectionHandler resets the sequence and reads device identity on start, and
 * clears conn on stop or close.
 */
package com.PRIDATIA.SMPos;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

class DatecsPrinter extends PrinterDriver {
	/**
	 * Set by the constructor and nulled by ConnectionHandler on stop or close; every I/O path
	 * checks it and reports the disconnected message when it is null.
	 */
	private Channel conn;
	/**
	 * These identity and counter fields are filled only by readStatus, from the reply to command
	 * -128; fw_serial_id is also reset to null on each transport start.
	 */
	int fw_version;
	String fw_version_string;
	String fw_serial_id;
	String fiscal_info;
	String fiscal_record_id;
	int fiscal_report_id;
	int z_report_id;
	int days_from_fiscal;
	int reset_count;
	int last_fiscal_report_id;
	int status;
	/**
	 * Frame sequence byte, kept in 32..127 by nextSequence; transact rejects any reply that does
	 * not echo it.
	 */
	private byte seq;
	/**
	 * Status word taken little-endian from four bytes of the last accepted reply; callers compare
	 * (fiscal_status & 983040), i.e. bits 16 to 19, against 0, 196608 and 327680.
	 */
	private int fiscal_status;
	private int last_error;
	/**
	 * The packet readByte is currently consuming and the next index into it; transact drops both
	 * before and after each exchange so no stale bytes leak into the next reply.
	 */
	private Channel.Packet in_data_pos = null;
	private int in_data_offset = 0;
	/**
	 * Receipt number from the last closeCheck; -1 until one is parsed, which makes supportsAction
	 * report printLast as unavailable.
	 */
	private int last_rcpt_no = -1;

	private DatecsPrinter(Channel parent, Object arg) {
		this.conn = parent;
		// readByte reads replies from this handler's receiveQueue, so the handler must be
		// installed before any command is sent.
		super.link = new DatecsPrinter.ConnectionHandler();
	}

	static final AppContext.DeviceHandler factory() {
		return new AppContext.DeviceHandler(8, "Datecs") {
			{ hasSerialPorts = true; }

			@Override
			Object handleEvent(Channel rcptPrinter_connection, Object rcptPrinter_arg) {
				return new DatecsPrinter(rcptPrinter_connection, rcptPrinter_arg);
			}

			@Override
			boolean matchesDevice(short rcptPrinter_vendor, short rcptPrinter_product, String rcptPrinter_manufacturer) {
				// Accepts a device only for this exact vendor id and product id and a manufacturer
				// string with the given prefix; a null manufacturer never matches.
				return rcptPrinter_vendor == 1155 && rcptPrinter_product == 22336 && rcptPrinter_manufacturer != null &&
						rcptPrinter_manufacturer.startsWith("Atlas\\Fiscal Reg");
			}
		};
	}

	/**
	 * Command 33 replies with two integer fields, a date and a time; seconds are set to zero while
	 * milliseconds keep the value from Calendar.getInstance().
	 */
	private final long getPrinterTime() {
		DatecsPrinter.ResponseReader r = new DatecsPrinter.ResponseReader();
		r.data = this.sendCommand((byte) 33, null);
		int date_1 = r.readInt();
		// The date splits as DDMMYY: 150324 gives year 24 + 2000 = 2024, rest 1503, month 3 - 1 =
		// 2 (zero-based March) and day 15; a leading zero simply disappears in the integer and
		// still parses.
		int year = date_1 % 100 + 2000;
		int rest = date_1 / 100;
		int month = rest % 100 - 1;
		int day = rest / 100;
		int time_1 = r.readInt();
		// Time is HHMM, so 1345 gives 45 minutes and 13 hours.
		int mins = time_1 % 100;
		int hours = time_1 / 100;
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, hours, mins, 0);
		return cal.getTimeInMillis();
	}

	/**
	 * Concatenates every decimal digit of the reply, skipping '.', and stops at the first other
	 * byte: "123.45;" yields 12345; a reply with no leading digits yields 0.
	 */
	private final long getSafeSumValue() {
		byte[] ret = this.sendCommand((byte) -32, "3;0;0;");
		long amt = 0L;
		int len = 0;

		long amtMem;
		while (true) {
			amtMem = amt;
			if (len >= ret.length) {
				break;
			}

			byte chr = ret[len];
			if (chr != 46) {
				if (chr < 48 || chr > 57) {
					break;
				}

				amt = amt * 10L + (long) (chr - 48);
			}

			++len;
		}

		// amtMem holds the amount at the moment the loop stops, which equals amt on both exit
		// paths.
		return amtMem;
	}

	private final void ensureMode() {
		// Unless bits 16 to 19 read 5, any open receipt is cancelled and command 96 is sent before
		// printing; the check uses the status from the most recent reply.
		if ((this.fiscal_status & 983040) != 327680) {
			this.cancelCheck();
			this.sendCommand((byte) 96, null);
		}
	}

	private final void printAReport(int rcptPrinter_option, Long rcptPrinter_rcptStart, Long rcptPrinter_rcptEnd) {
		this.ensureMode();
		// Both bounds are required; a null bound fails with NullPointerException before anything
		// is sent. Command 101 with "0;" follows the print command.
		this.sendCommand((byte) -92, rcptPrinter_rcptStart.toString() + ";" + rcptPrinter_rcptEnd.toString() + ";");
		this.sendCommand((byte) 101, "0;");
	}

	private final void printReceiptById(int rcptPrinter_rcptId) {
		String args = Integer.toString(rcptPrinter_rcptId) + ";";
		// The id is sent twice as start and end of a range, so 42 becomes "42;42;".
		args = args + args;
		this.ensureMode();
		this.sendCommand((byte) -91, args);
		this.sendCommand((byte) 101, "0;");
	}

	private final void printPeriodReport(int rcptPrinter_option, long from, long to, boolean brief) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(from);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH) + 1;
		int year = cal.get(Calendar.YEAR) - 2000;
		// Dates go out as DDMMYY, so 5 March 2024 becomes "050324;"; the year is sent as year
		// minus 2000, so only years 2000 to 2099 fit the two digits.
		String dateArgs = String.format(Locale.getDefault(), "%02d%02d%02d;", day, month, year);
		cal.setTimeInMillis(to);
		day = cal.get(Calendar.DAY_OF_MONTH);
		month = cal.get(Calendar.MONTH) + 1;
		year = cal.get(Calendar.YEAR) - 2000;
		dateArgs = dateArgs + String.format(Locale.getDefault(), "%02d%02d%02d;", day, month, year);
		// The last field is "0;" for the brief report and "1;" otherwise.
		this.sendCommand((byte) -94, dateArgs + (brief ? "0;" : "1;"));
	}

	private final void printXReport(int rcptPrinter_option) {
		// X and Z reports use the same command -95 and differ only in the argument, "1;" for X and
		// "0;" for Z.
		this.sendCommand((byte) -95, "1;");
	}

	private final void printZReport(int rcptPrinter_option) {
		this.sendCommand((byte) -95, "0;");
	}

	private final void askSetTime() {
		// The prompt pairs the printer's clock, read by getPrinterTime, with the local HH:mm time;
		// answering yes pushes the local clock to the printer through printDateTime.
		String datePart = StringUtils.formatDateTime(this.getPrinterTime());
		String timePart = (new SimpleDateFormat("HH:mm"))
				.format(System.currentTimeMillis());
		Dialogs.showChoiceYesNo(String.format(AppContext.getResourceString(R.string.ids_currenttime), datePart, timePart),
				new Dialogs.DialogCallback() {
					{
						this.cancelable = true;
					}

					@Override
					void onButton1() {
						DatecsPrinter.this.printDateTime(AppContext.defaultArgument);
					}
				});
	}

	private final void printDateTime(int rcptPrinter_option) {
		// Errors are shown in a dialog instead of thrown, so a failure inside the yes-button
		// callback does not propagate out of it.
		try {
			Calendar cal = Calendar.getInstance();
			int day = cal.get(Calendar.DAY_OF_MONTH);
			int month = cal.get(Calendar.MONTH) + 1;
			int year = cal.get(Calendar.YEAR) - 2000;
			String dateArgs = String.format(Locale.getDefault(), "%02d%02d%02d;", day, month, year);
			int hrs = cal.get(Calendar.HOUR_OF_DAY);
			int min = cal.get(Calendar.MINUTE);
			// Arguments are "DDMMYY;HHMM;" from the local clock, e.g. "050324;1345;".
			this.sendCommand((byte) 32,
					dateArgs + String.format(Locale.getDefault(), "%02d%02d;", hrs, min));
		} catch (Exception e) {
			Dialogs.showErrorFromException(e);
		}

	}

	private final void printSafeSum() {
		Dialogs.showMessage(AppContext.getResourceString(R.string.ids_insafe) + " " +
				StringUtils.formatMoney(this.getSafeSumValue()));
	}

	/**
	 * Builds the header resource text followed by the text for last_error; an unlisted code such
	 * as 4660 instead appends a space, the unknown-code text and "0x1234", ending in ".".
	 */
	private final String getErrorMessage() {
		StringBuilder msg = new StringBuilder();
		msg.append(AppContext.getResourceString(R.string.e_fpmsg_header));
		String result;
		switch (this.last_error) {
			case 2:
			case 11:
			case 258:
				result = AppContext.getResourceString(R.string.e_fpmsg_badcommand);
				break;
			case 6:
				result = AppContext.getResourceString(R.string.e_fpmsg_pass);
				break;
			case 261:
			case 1285:
				result = AppContext.getResourceString(R.string.e_fpmsg_fiscal_failure);
				break;
			case 773:
				result = AppContext.getResourceString(R.string.e_fpmsg_baddate);
				break;
			case 1029:
			case 3077:
			case 3333:
				result = AppContext.getResourceString(R.string.e_fpmsg_dateformat);
				break;
			case 1034:
				result = AppContext.getResourceString(R.string.e_fpmsg_artchanged);
				break;
			case 1281:
				result = AppContext.getResourceString(R.string.e_fpmsg_display);
				break;
			case 1537:
			case 2053:
			case 2565:
				result = AppContext.getResourceString(R.string.e_fpmsg_clock_error);
				break;
			case 1541:
				result = AppContext.getResourceString(R.string.e_fpmsg_fiscalfull);
				break;
			case 1793:
				result = AppContext.getResourceString(R.string.e_fpmsg_voltage);
				break;
			case 1803:
				result = AppContext.getResourceString(R.string.e_fpmsg_nofiskdata);
				break;
			case 2309:
				result = AppContext.getResourceString(R.string.e_fpmsg_24hours);
				break;
			case 3845:
				result = AppContext.getResourceString(R.string.e_fpmsg_72hours);
				break;
			default:
				msg.append(" ").append(AppContext.getResourceString(R.string.e_fpmsg_unknown));
				msg.append(" 0x").append(Integer.toHexString(this.last_error));
				result = ".";
		}

		msg.append(result);
		return msg.toString();
	}

	private final void resetState() {
		// The reply is discarded; the call matters because sendCommandWithRetry refreshes
		// fiscal_status from every accepted reply.
		this.sendCommand((byte) 33, null);
	}

	private final void readStatus() throws Exception {
		DatecsPrinter.ResponseReader reader = new DatecsPrinter.ResponseReader();
		// The first exchange goes through transact directly and its result string is ignored;
		// sendCommand then advances the sequence again, so the two frames carry different sequence
		// bytes.
		this.nextSequence();

		this.transact(new byte[256], (byte) 33, null, AppContext.defaultArgument);
		reader.data = this.sendCommand((byte) -128, null);
		if (reader.data == null) {
			throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
		} else {
			// The reply fields are read in a fixed order, four strings then seven integers; a
			// missing field or a string shorter than two bytes throws the bad-response message.
			reader.pos = 0;
			this.fw_version_string = reader.readString();
			this.fw_serial_id = reader.readString();
			this.fiscal_info = reader.readString();
			this.fiscal_record_id = reader.readString();
			this.fiscal_report_id = reader.readInt();
			this.z_report_id = reader.readInt();
			this.days_from_fiscal = reader.readInt();
			this.reset_count = reader.readInt();
			this.last_fiscal_report_id = reader.readInt();
			this.status = reader.readInt();
			this.fw_version = reader.readInt();
		}
	}

	private final void nextSequence() {
		// seq is a signed byte, so 127 + 1 wraps to -128, which falls below 32 and resets to 32;
		// values therefore cycle through 32..127.
		++this.seq;
		if (this.seq < 32 || this.seq > 127) {
			this.seq = 32;
		}

	}

	/**
	 * Returns the next reply byte as 0..255, or -1 when no packet arrives; it waits at most once
	 * for timeout milliseconds, so an early wake-up with an empty queue also yields -1.
	 */
	private final int readByte(int timeout) throws Exception {
		if (this.conn == null) {
			throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
		} else {
			// the current buffer is used up: take the next one from the receive queue
			if (this.in_data_pos == null || this.in_data_pos.writePos <= this.in_data_offset) {
				// wait must hold the monitor of queueLock and releases it while waiting, so the
				// producer can append a packet and notify.
				synchronized (this.link.queueLock) {
					if (this.link.receiveQueue == null) {
						this.link.queueLock.wait((long) timeout);
					}

					Channel.Packet next = this.link.receiveQueue;
					if (next == null) {
						return -1;
					}

					this.in_data_pos = next;
					// The queue is a singly linked list of packets; taking the head advances it to
					// next.
					this.link.receiveQueue = next.next;
				}

				this.in_data_offset = 0;
			}

			// The & 255 makes the byte unsigned, so only -1 signals no data.
			return this.in_data_pos.data[this.in_data_offset++] & 255;
		}
	}

	/**
	 * synchronized serialises whole exchanges, since seq, the read position and the status fields
	 * are shared by every command.
	 */
	private final synchronized byte[] sendCommand(byte rcptPrinter_command, String rcptPrinter_args) {
		return this.sendCommandWithRetry(rcptPrinter_command, rcptPrinter_args, AppContext.defaultArgument);
	}

	private final synchronized byte[] sendCommandWithRetry(byte rcptPrinter_command, String rcptPrinter_args,
	                                                       int rcptPrinter_timeout) {
		try {
			byte[] data = new byte[256];
			this.nextSequence();
			int retry = 0;

			while (this.conn != null) {
				String rcptPrinter_error = this.transact(data, rcptPrinter_command, rcptPrinter_args, rcptPrinter_timeout);
				if (rcptPrinter_error == null) {
					// data[1] - 32 is the frame length minus 6: a length byte of 60 means a
					// 34-byte frame and len 28, so the byte 4 sits at index 21 and the status
					// bytes at 22 to 25.
					int len = (data[1] & 255) - 32;
					if (data[len - 7] != 4) {
						throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
					}

					this.fiscal_status = (data[len - 6] & 255 | (data[len - 5] & 255) << 8 |
							(data[len - 4] & 255) << 16 | (data[len - 3] & 255) << 24);
					this.last_error = 0;

					// error code as four hex digits
					for (int i = 0; i < 4; ++i) {
						// Bytes 4 to 7 hold the error as four hex characters; digits subtract 48
						// and letters subtract 55, so "0105" gives 0x0105 = 261, which
						// getErrorMessage maps to the fiscal failure text.
						int rcptPrinter_variant = data[i + 4];
						if (rcptPrinter_variant <= 57) {
							this.last_error = this.last_error << 4 | rcptPrinter_variant - 48 & 15;
						} else {
							this.last_error = this.last_error << 4 | rcptPrinter_variant - 65 + 10 & 15;
						}
					}

					if (this.last_error != 0) {
						throw new Exception(this.getErrorMessage());
					}

					// The payload spans index 9 up to just before the byte 4; with len 28 that is
					// 12 bytes, indices 9 to 20.
					byte[] result = new byte[len - 16];
					if (len > 0) {
						System.arraycopy(data, 9, result, 0, result.length);
					}

					return result;
				}

				if (retry >= 2) {
					throw new Exception(rcptPrinter_error);
				}

				// Waiting on the message string's own monitor serves only as a pause between
				// attempts.
				synchronized (rcptPrinter_error) {
					rcptPrinter_error.wait(100L);
					++retry;
				}
			}

			throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
		} catch (Throwable e) {
			// Any failure, checked or not, leaves as an unchecked throw so callers need not
			// declare it.
			throw sneakyThrow(e);
		}
	}

	private final void writeFrame(byte rcptPrinter_command, String rcptPrinter_args, int rcptPrinter_timeout)
			throws Exception {
		Channel.Packet data = null;
		Channel.Packet reply = null;
		byte[] out_data = null;

		try {
			if (rcptPrinter_args != null && !rcptPrinter_args.isEmpty()) {
				out_data = rcptPrinter_args.getBytes(AppContext.defaultCharset);
			}

			// frame: 01, length, sequence, command, six digits, ';', data, 05, four checksum digits, 03
			data = Channel.Packet.obtain();
			data.data[0] = 1;
			// The length byte is 32 plus the count of bytes before the 05 marker, which is 11
			// header bytes plus the argument bytes.
			data.data[1] = (byte) (32 + 11 + (out_data == null ? 0 : out_data.length));
			data.data[2] = this.seq;
			data.data[3] = rcptPrinter_command;

			int len;
			for (len = 0; len < 6; ++len) {
				// The timeout goes out as six decimal digits, most significant first: 500 becomes
				// "000500"; digits beyond six are dropped.
				data.data[9 - len] = (byte) (rcptPrinter_timeout % 10 + 48);
				rcptPrinter_timeout /= 10;
			}

			data.data[10] = 59;
			len = 11;
			if (out_data != null) {
				for (int rcptPrinter_wordIdx = 0; rcptPrinter_wordIdx < out_data.length; ++rcptPrinter_wordIdx) {
					data.data[len++] = out_data[rcptPrinter_wordIdx];
				}
			}

			data.data[len++] = 5;
			short checksum = 0;

			// The checksum sums bytes from index 1 through the 05 marker as a 16-bit value;
			// transact checks replies the same way.
			for (int rcptPrinter_wordIdx = 1; rcptPrinter_wordIdx < len; ++rcptPrinter_wordIdx) {
				checksum = (short) (checksum + (data.data[rcptPrinter_wordIdx] & 255));
			}

			for (int checksum_bit = 0; checksum_bit < 4; ++checksum_bit) {
				// Each nibble is written as nibble + 48, most significant first, so 10 to 15
				// become ':' to '?' rather than letters: 0x01AB gives "01:;".
				data.data[len + 3 - checksum_bit] = (byte) ((byte) (checksum & 15) + 48);
				checksum = (short) (checksum >> 4);
			}

			data.data[len + 4] = 3;
			data.writePos = len + 5;
			Channel conn = this.conn;
			if (conn == null) {
				throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
			}

			// The frame is sent through exchange unless params.type is 2; the packet returned by
			// exchange is only recycled, because transact reads the reply bytes from the link's
			// receive queue.
			if (conn.params.type != 2) {
				reply = conn.exchange(data);
			}
		} finally {
			// Both packets are recycled even when building or sending the frame throws.
			if (reply != null) {
				reply.recycle();
			}

			if (data != null) {
				data.recycle();
			}

		}

	}

	/**
	 * Returns null when a valid reply for this sequence and command is in data, otherwise a
	 * message string; exceptions are turned into their message rather than thrown.
	 */
	private final String transact(byte[] data, byte rcptPrinter_command, String rcptPrinter_args,
	                              int rcptPrinter_timeout) {
		try {
			if (this.conn == null) {
				return AppContext.getResourceString(R.string.e_fpdisconnected);
			}

			// Clearing the queue and the partly read packet before writing keeps bytes from an
			// earlier exchange from being taken as this reply.
			this.link.clearQueue();
			if (this.in_data_pos != null) {
				this.in_data_pos.recycle();
				this.in_data_pos = null;
			}

			// Marks the link as waiting before the frame is written.
			this.link.waiting = true;
			this.writeFrame(rcptPrinter_command, rcptPrinter_args, rcptPrinter_timeout);

			for (long rcptPrinter_startTime = System.nanoTime() / 1000000L; ; ) {
				// Each byte before a frame start may take up to 500 ms; bytes inside a frame get
				// only 50 ms each.
				int read_ch = this.readByte(500);
				if (read_ch < 0) {
					return AppContext.getResourceString(R.string.e_fptimeout);
				}

				data[0] = (byte) read_ch;
				// A 21 byte means the command was refused; the sequence moves on so the next
				// attempt uses a new one.
				if (read_ch == 21) {
					this.nextSequence();
					return AppContext.getResourceString(R.string.e_fprejectcmd);
				}

				if (read_ch == 1) {
					read_ch = this.readByte(50);
					if (read_ch < 0) {
						return AppContext.getResourceString(R.string.e_fptimeout);
					}

					data[1] = (byte) read_ch;
					// Length bytes below 16 are refused outright after draining the line.
					if (read_ch < 16) {
						return this.readRemainder(data, 2);
					}

					int len = 2;

					// The frame has data[1] - 26 bytes in total, so a length byte of 60 reads
					// indices 2 to 33.
					for (int end = read_ch + 6 - 32; len < end; ++len) {
						read_ch = this.readByte(50);
						if (read_ch < 0) {
							return AppContext.getResourceString(R.string.e_fptimeout);
						}

						data[len] = (byte) read_ch;
					}

					if (read_ch != 3) {
						return AppContext.getResourceString(R.string.e_fpbadresponse);
					}

					int checksum = 0;

					// The checksum covers index 1 through the 05 marker at len - 6, matching what
					// writeFrame sums.
					for (int i = 1; i < len - 5; ++i) {
						checksum += data[i] & 255;
					}

					for (int i = 0; i < 4; ++i) {
						// Checksum characters are compared from the last one backwards, least
						// significant nibble first, each as the character minus 48.
						if (data[len - 2 - i] - 48 != (checksum & 15)) {
							return AppContext.getResourceString(R.string.e_fpmsg_header) + " " +
									AppContext.getResourceString(R.string.e_fpbadcrc);
						}

						checksum >>= 4;
					}

					if (data[len - 6] != 5) {
						return AppContext.getResourceString(R.string.e_fpbadresponse);
					}

					// The byte 4 must sit at len - 13, seven bytes before the 05 marker;
					// sendCommandWithRetry relies on this layout to find the status and payload.
					if (data[len - 13] != 4) {
						return AppContext.getResourceString(R.string.e_fpbadresponse);
					}

					if (data[2] != this.seq) {
						return AppContext.getResourceString(R.string.e_fpbadresponse);
					}

					if (data[3] != rcptPrinter_command) {
						return AppContext.getResourceString(R.string.e_fpbadresponse);
					}
					return null;
				}

				// The 30 second limit counts from when the frame was written and is checked after
				// every byte that is neither 1 nor 21.
				if (System.nanoTime() / 1000000L - rcptPrinter_startTime > 30000L) {
					return AppContext.getResourceString(R.string.e_fptimeout);
				}

				// 22: keep waiting until the overall timeout
				if (read_ch != 22) {
					// Any byte other than 22 ends the exchange: the rest of the line is drained
					// and a bad-response message is returned.
					return this.readRemainder(data, 1);
				}
			}
		} catch (Exception e) {
			return StringUtils.errorMessage(e);
		} finally {
			// Clearing again on every exit keeps late bytes from reaching the next command.
			this.link.clearQueue();
			if (this.in_data_pos != null) {
				this.in_data_pos.recycle();
				this.in_data_pos = null;
			}

		}

	}

	/**
	 * Stores incoming bytes from start until 50 ms pass with none or index 200 is reached, then
	 * always reports a bad response unless reading itself threw.
	 */
	private final String readRemainder(byte[] rcptPrinter_data, int start) {
		try {
			while (true) {
				int read_ch = this.readByte(50);
				if (read_ch < 0 || start >= 200) {
					break;
				}

				rcptPrinter_data[start] = (byte) read_ch;
				start++;
			}
		} catch (Exception e) {
			return StringUtils.errorMessage(e);
		}

		return AppContext.getResourceString(R.string.e_fpbadresponse);
	}

	@Override
	void printItem(Basket.ItemRecord rcptPrinter_item, long rcptPrinter_amount, long rcptPrinter_sum) {
		try {
			// Quantity must be positive and is in thousandths: 1500 goes out as "1.500".
			if (rcptPrinter_amount <= 0L) {
				throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
			} else {
				String args = Integer.toString(rcptPrinter_item.id) + ";";
				String name = rcptPrinter_item.name;
				// Names are cut to 75 characters, the same width getLineWidth reports.
				name = name.length() > 75 ? name.substring(0, 75) : name;
				args = args + name + ";";
				switch (rcptPrinter_item.taxGroup) {
					case 1:
						args = args + "1" + ";";
						break;
					case 2:
						args = args + "2" + ";";
						break;
					case 3:
						args = args + "3" + ";";
						break;
					case 4:
						args = args + "4" + ";";
						break;
					default:
						// Tax groups 1 to 4 pass through; any other value is sent as "0".
						args = args + "0" + ";";
				}

				args = args + Integer.toString(rcptPrinter_item.lineNo + 1) + ";";
				args = args + (rcptPrinter_item.taxable ? "01" : "00") + ";";
				// The item is first defined with command 36, whose arguments end in ";;" because
				// of the extra ";", then sold with command 100 as id, quantity and sum.
				this.sendCommand((byte) 36, args + ";");
				args = Integer.toString(rcptPrinter_item.id) + ";";
				args = args +
						String.format(Locale.getDefault(), "%d.%03d;", rcptPrinter_amount / 1000L, rcptPrinter_amount % 1000L);
				args = args + StringUtils.formatMoney(rcptPrinter_sum) + ";";
				this.sendCommand((byte) 100, args);
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	void writeLine(int rcptPrinter_line, String rcptPrinter_text) {
		if (rcptPrinter_line >= 1 && rcptPrinter_line <= 2) {
			String args = Integer.toString(rcptPrinter_line) + ";";
			args = args + "0" + ";";

			if (rcptPrinter_text == null) {
				rcptPrinter_text = "";
			}

			// Text is padded with spaces and cut to exactly 20 characters: "Hi" becomes "Hi" and
			// 18 spaces, and null becomes 20 spaces.
			rcptPrinter_text = rcptPrinter_text + StringUtils.repeat(20, (char) 32);
			rcptPrinter_text = rcptPrinter_text.substring(0, 20);
			args = args + rcptPrinter_text + ";";
			this.sendCommand((byte) -127, args);
		}
	}

	@Override
	final void onIdle() {
		try {
			// Skips the display update when disconnected and swallows any error from it.
			if (this.conn == null) {
				return;
			}

			ReceiptPrinter.printDateTime(this, 2, 20);
		} catch (Exception ignored) {
		}

	}

	@Override
	boolean onItem(CacheSyncer.Barcode rcptPrinter_barcode, long rcptPrinter_qty) {
		try {
			if (this.conn == null) {
				return false;
			}

			// Reports false instead of throwing when disconnected or when the display update
			// fails.
			return ReceiptPrinter.printItem(this, rcptPrinter_barcode, rcptPrinter_qty, 2, 20);
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	boolean onGroup(CacheSyncer.CheckTotals rcptPrinter_grp, long rcptPrinter_di) {
		return false;
	}

	@Override
	void cancelCheck() {
		// Refreshes fiscal_status first; when bits 16 to 19 are 0 nothing is sent, when they read
		// 5 command 101 is sent as closeCheck does, otherwise command 107.
		this.resetState();
		if ((this.fiscal_status & 983040) != 0) {
			byte cancel_value;
			if ((this.fiscal_status & 983040) == 327680) {
				cancel_value = 101;
			} else {
				cancel_value = 107;
			}

			this.sendCommand(cancel_value, "0" + ";");
		}

	}

	@Override
	void cashInOut(long rcptPrinter_sum) {
		// A zero sum sends nothing; a negative one is sent as "-" plus the formatted absolute
		// value, e.g. -500 as "-" followed by formatMoney(500).
		if (rcptPrinter_sum != 0L) {
			StringBuilder args = new StringBuilder();
			args.append(Integer.toString(AppContext.cashierId));
			args.append(";");
			if (rcptPrinter_sum > 0L) {
				args.append(StringUtils.formatMoney(rcptPrinter_sum));
			} else {
				args.append("-");
				args.append(StringUtils.formatMoney(-rcptPrinter_sum));
			}

			args.append(";");
			this.sendCommand((byte) 110, args.toString());
		}
	}

	@Override
	void closeCheck() {
		DatecsPrinter.ResponseReader r = new DatecsPrinter.ResponseReader();
		r.data = this.sendCommand((byte) 101, "0;");

		try {
			// The first integer field of the reply becomes last_rcpt_no; if it does not parse, the
			// previous number is kept, while errors from the command itself still propagate.
			this.last_rcpt_no = r.readInt();
		} catch (Exception ignored) {
		}

	}

	@Override
	void printLine(String rcptPrinter_line) {
		if (rcptPrinter_line != null && !rcptPrinter_line.isEmpty()) {
			// Null or empty lines are skipped, and longer lines are cut to 75 characters.
			rcptPrinter_line = rcptPrinter_line.length() > 75 ? rcptPrinter_line.substring(0, 75) : rcptPrinter_line;
			rcptPrinter_line = rcptPrinter_line + ";";
			this.sendCommand((byte) 97, rcptPrinter_line);
		}
	}

	@Override
	void runAction(PrintAction rcptPrinter_action, Runnable rcptPrinter_preAction,
	               Runnable rcptPrinter_onComplete, Object... rcptPrinter_params) throws Exception {
		// printById, aReport and the period reports read their arguments from params as Long
		// values; onComplete runs only if the action returned without throwing.
		switch (rcptPrinter_action) {
			case printLast:
				this.printReceiptById(this.last_rcpt_no);
				break;
			case printById:
				this.printReceiptById(((Long) rcptPrinter_params[0]).intValue());
				break;
			case getSafeSum:
				this.printSafeSum();
				break;
			case zReport:
				this.printZReport(AppContext.defaultArgument);
				break;
			case xReport:
				this.printXReport(AppContext.defaultArgument);
				break;
			case setTime:
				this.askSetTime();
				break;
			case aReport:
				this.printAReport(AppContext.defaultArgument, (Long) rcptPrinter_params[0], (Long) rcptPrinter_params[1]);
				break;
			case periodReportShort:
			case periodReport:
				this.printPeriodReport(AppContext.defaultArgument, (Long) rcptPrinter_params[0], (Long) rcptPrinter_params[1],
						rcptPrinter_action == PrintAction.periodReportShort);
				break;
			default:
				throw new Exception(AppContext.getResourceString(R.string.e_badaction));
		}

		if (rcptPrinter_onComplete != null) {
			rcptPrinter_onComplete.run();
		}

	}

	@Override
	final int getLineWidth() {
		return 75;
	}

	@Override
	final int getWidthFor(boolean rcptPrinter_fontA) {
		return 75;
	}

	@Override
	void addDiscount(long rcptPrinter_value, boolean rcptPrinter_percent, boolean rcptPrinter_isAddition,
	                 String rcptPrinter_text) {
		try {
			// Only additions are accepted; a discount request throws. A zero value sends nothing.
			if (!rcptPrinter_isAddition) {
				throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
			} else if (rcptPrinter_value != 0L) {
				if (rcptPrinter_text != null) {
					this.printLine(rcptPrinter_text);
				}

				// Command 116 is used for a percentage and 105 for an amount, with the sign
				// inverted on the wire: 250 goes out as "-" plus formatMoney(250), and -250
				// without a sign.
				this.sendCommand((byte) (rcptPrinter_percent ? 116 : 105),
						(rcptPrinter_value > 0L ? "-" + StringUtils.formatMoney(rcptPrinter_value) :
								StringUtils.formatMoney(-rcptPrinter_value)) + ";");
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	boolean supportsAction(PrintAction rcptPrinter_action) {
		boolean result = false;
		switch (rcptPrinter_action) {
			case printLast:
				// printLast deliberately falls through to default, so it is supported only once a
				// receipt number is known; actions not listed return false.
				result = this.last_rcpt_no != -1;
			default:
				return result;
			case printById:
			case getSafeSum:
			case zReport:
			case xReport:
			case setTime:
			case aReport:
			case periodReportShort:
			case periodReport:
				return true;
		}
	}

	@Override
	final boolean isReady() {
		return false;
	}

	@Override
	void finish() {
	}

	@Override
	void startCheckType(String rcptPrinter_receiptHeader, int rcptPrinter_newType) {
		try {
			// Cancelling first drops any receipt still open before the new one starts.
			this.cancelCheck();
			// Arguments are cashier id, "0" and the type; only types 0 and 1 are accepted.
			String args = Integer.toString(AppContext.cashierId) + ";" + "0" + ";";
			switch (rcptPrinter_newType) {
				case 0:
					args = args + "0" + ";";
					break;
				case 1:
					args = args + "1" + ";";
					break;
				default:
					throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
			}

			this.sendCommand((byte) 99, args);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	void kickDrawer() {
		this.sendCommand((byte) -125, null);
	}

	@Override
	void addPayment(long rcptPrinter_amount, PrinterDriver.PaymentType rcptPrinter_type,
	                String rcptPrinter_refCode) {
		// Refreshes the status and sends command 109 with "0;" unless bits 16 to 19 already read
		// 3.
		this.resetState();
		if ((this.fiscal_status & 983040) != 196608) {
			this.sendCommand((byte) 109, "0;");
		}

		String code;
		byte rcptPrinter_ptype;
		switch (rcptPrinter_type) {
			case Cash:
				code = "0";
				// Cash uses command 103; card, check and any other type use command 120 with codes
				// 2, 1 and 3.
				rcptPrinter_ptype = 103;
				break;
			case Card:
				code = "2";
				rcptPrinter_ptype = 120;
				break;
			case Check:
				code = "1";
				rcptPrinter_ptype = 120;
				break;
			default:
				code = "3";
				rcptPrinter_ptype = 120;
		}

		String args = code + ";";
		args = args + StringUtils.formatMoney(rcptPrinter_amount) + ";";
		if (rcptPrinter_ptype == 120) {
			// For command 120 refCode must be non-null and its last tab-separated part must parse
			// as a byte, e.g. "abc\t5" looks up with 5; the authorization text is padded or cut to
			// 20 characters, blank when no record is found.
			String[] parts = rcptPrinter_refCode.split("\t");
			DeviceCommands.TerminalDriver.TransactionRecord rcptPrinter_ref = DeviceCommands.findRecord((byte) 12,
					Byte.valueOf(parts[parts.length - 1]), rcptPrinter_refCode);
			String text = rcptPrinter_ref != null ? rcptPrinter_ref.authorization : null;
			if (text == null) {
				text = "";
			}

			text = text + StringUtils.repeat(20, (char) 32);
			text = text.substring(0, 20);
			args = args + text + ";";
		}

		this.sendCommand((byte) rcptPrinter_ptype, args);
	}

	@Override
	void printRaw(String rcptPrinter_text) {
		if (rcptPrinter_text != null && !rcptPrinter_text.isEmpty()) {
			String args = "50" + ";";
			args = args + "2" + ";";
			// Exactly 13 digits are sent as their first 12 with mode "1", e.g. "1234567890128"
			// becomes "123456789012"; anything else is sent whole with mode "2".
			if (rcptPrinter_text.length() == 13 && rcptPrinter_text.matches("\\d+")) {
				rcptPrinter_text = rcptPrinter_text.substring(0, 12);
				args = args + "1" + ";";
			} else {
				args = args + "2" + ";";
			}

			args = args + "1" + ";";
			args = args + rcptPrinter_text + ";";
			this.sendCommand((byte) 113, args);
		}
	}

	@Override
	void printStyledLine(String rcptPrinter_text, boolean rcptPrinter_center, boolean rcptPrinter_bold,
	                     boolean rcptPrinter_underline) {
		this.resetState();
		if (rcptPrinter_text != null && !rcptPrinter_text.isEmpty()) {
			// Centring pads on the left with half the spare width: an 11-character line gets (75 -
			// 11) / 2 = 32 spaces; lines of 74 characters or more are left as they are.
			if (rcptPrinter_center && rcptPrinter_text.length() + 1 < this.getWidthFor(false)) {
				rcptPrinter_text = StringUtils.repeat((this.getWidthFor(false) - rcptPrinter_text.length()) / 2,
						(char) 32) + rcptPrinter_text;
			}

			this.ensureMode();
			this.printLine(rcptPrinter_text);
		} else {
			// With no text, command 101 is sent only when the refreshed status reads 5 in bits 16
			// to 19.
			if ((this.fiscal_status & 983040) == 327680) {
				this.sendCommand((byte) 101, "0;");
			}

		}
	}

	// rethrows checked exceptions from methods that do not declare them
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked and erased, so the original Throwable leaves unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(e) so the
		// compiler sees the call as ending the path.
		throw (T) thrown;
	}

	/**
	 * Reads semicolon-terminated fields from a reply, with pos moving past each ';'; callers set
	 * data, and pos starts at 0.
	 */
	private final class ResponseReader {
		byte[] data;
		int pos;

		final int readInt() {
			try {
				int v;
				// Accepts only ASCII digits up to the next ';': "123;45;" yields 123 then 45, an
				// empty field yields 0, and a missing ';' or a non-digit throws the bad-response
				// message.
				for (v = 0; this.pos < this.data.length && this.data[this.pos] != 59; ++this.pos) {
					if (this.data[this.pos] < 48 || this.data[this.pos] > 57) {
						throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
					}

					v = v * 10 + (this.data[this.pos] - 48);
				}

				if (this.pos >= this.data.length) {
					throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
				}

				++this.pos;
				return v;
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		}

		final String readString() {
			try {
				int p;
				for (p = this.pos; p < this.data.length && this.data[p] != 59; ++p) {
				}

				// A field needs a closing ';' and at least two bytes, so a one-character or empty
				// string field throws.
				if (p >= this.data.length || p - this.pos < 2) {
					throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
				}

				String result = new String(this.data, this.pos, p - this.pos, AppContext.defaultCharset);
				this.pos = p + 1;
				return result;
			} catch (Throwable e) {
				throw sneakyThrow(e);
			}
		}
	}

	private final class ConnectionHandler extends Channel {
		@Override
		void stopIfConnected() {
			// The display lines are blanked before conn is cleared, since the writes need the
			// connection; failures there are ignored so shutdown continues.
			DatecsPrinter.this.finish();

			try {
				DatecsPrinter.this.writeLine(1, null);
				DatecsPrinter.this.writeLine(2, null);
			} catch (Exception ignored) {
			}

			DatecsPrinter.this.conn = null;
			super.stopIfConnected();
		}

		@Override
		void close() {
			DatecsPrinter.this.conn = null;
			super.close();
		}

		@Override
		void startTransport() throws Exception {
			// The connection parameters are set before the transport starts.
			DatecsPrinter.this.conn.params.retries = 3;
			DatecsPrinter.this.conn.params.dataBits = 0;
			DatecsPrinter.this.conn.params.timeout = 10;
			DatecsPrinter.this.conn.startTransport();
			this.connected = true;
			DatecsPrinter.this.fw_serial_id = null;
			// The sequence restarts at 32, and readStatus advances it before its first frame; a
			// failure in readStatus propagates out of startTransport after connected has been set.
			DatecsPrinter.this.seq = 32;
			DatecsPrinter.this.readStatus();
			DatecsPrinter.this.onIdle();
		}
	}
}
