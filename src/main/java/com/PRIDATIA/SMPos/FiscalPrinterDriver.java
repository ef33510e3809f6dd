/*
 * Drives a fiscal printer over a serial or network channel using a framed, checksummed
 * request/reply protocol. Every device command goes through sendCommand and then exchange, which
 * retries transact; transact writes one frame with writeFrame and reads the reply byte by byte
 * from the link's receive queue through readByte. Each successful reply refreshes the shared
 * statusFlags and errorFlags, which later steps such as cancelCheck, checkStatus and
 * printStyledLine test. An item's sale is sent at once, but the fiscal line that completes it is
 * held in fields and only sent by sendTotal, which most printing and payment methods call first.
 */
package com.PRIDATIA.SMPos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

class FiscalPrinterDriver extends PrinterDriver {
	/**
	 * Channel subclass installed as the driver's link; its overrides open and end the device
	 * session and drop the driver's connection reference when the session ends.
	 */
	private final class SessionConnection extends Channel {
		@Override
		void stopIfConnected() {
			FiscalPrinterDriver.this.finish();
			try {
				// Blank both text lines (a null word becomes spaces); failures are ignored so
				// teardown always continues.
				FiscalPrinterDriver.this.writeLine(1, null);
				FiscalPrinterDriver.this.writeLine(2, null);
			} catch (Exception e) {
				// no action required
			}
			// Cleared before the superclass stop so that later commands fail at once with the
			// disconnected message.
			FiscalPrinterDriver.this.connection = null;
			super.stopIfConnected();
		}

		@Override
		void close() {
			FiscalPrinterDriver.this.connection = null;
			super.close();
		}

		@Override
		void startTransport() throws Exception {
			// The connection parameters are written before startTransport is called on the
			// connection.
			FiscalPrinterDriver.this.connection.params.parity = FiscalPrinterDriver.protocolId;
			FiscalPrinterDriver.this.connection.params.dataBits = 0;
			FiscalPrinterDriver.this.connection.params.timeout = 10;
			FiscalPrinterDriver.this.connection.startTransport();
			AppContext.ZReportSettings config = FiscalPrinterDriver.this.config;
			if (config.isNetworkPort) {
				String host = config.netIp;
				// In network mode an empty or missing address falls back to the loopback address,
				// and the address bytes and the configured port are written to the connection.
				if (host == null || host.isEmpty())
					host = "127.0.0.1";
				FiscalPrinterDriver.this.connection.write(StringUtils.toAddressBytes(host), FiscalPrinterDriver.this.config.netPort);
			}
			connected = true;
			// The first status request is retried once; a second failure propagates and aborts
			// startup. After that, any open document is cancelled, the firmware version decides
			// supportsExtended, and the idle screen is printed.
			try {
				FiscalPrinterDriver.this.sendStatusRequest(false);
			} catch (Exception e) {
				FiscalPrinterDriver.this.sendStatusRequest(false);
			}
			FiscalPrinterDriver.this.cancelCheck();
			FiscalPrinterDriver.this.readVersion();
			FiscalPrinterDriver.this.onIdle();
		}
	}

	/**
	 * Written into the channel's parity parameter in startTransport.
	 */
	private static byte protocolId = 0x06;

	/**
	 * Set by the constructor and nulled when the session stops or closes; the send and read paths
	 * check it for null first.
	 */
	private Channel connection;
	/**
	 * Read cursor: the packet taken from link.receiveQueue and the next unread index in it;
	 * transact recycles and clears it before and after each attempt.
	 */
	private Channel.Packet currentBuffer = null;
	private int bufferPos = 0;
	/**
	 * Frame sequence byte, kept in 0x20..0x7F by nextSequence; replies must echo it in byte 2.
	 */
	private byte sequence;
	/**
	 * Four status bytes (little-endian) and two error bytes from the latest successful reply.
	 */
	private int statusFlags;
	private int errorFlags;
	/**
	 * lastTime, sessionTime, amount and docNumber hold the pending fiscal line for the last item;
	 * docNumber 0 means nothing is pending.
	 */
	private long lastTime;
	private long sessionTime;
	private long amount;
	private int cashierNumber = AppContext.defaultCashier;
	/**
	 * Fields initialise in declaration order, so this takes the same default cashier; report
	 * actions use it.
	 */
	private int reportNumber = cashierNumber;
	/**
	 * Set by readVersion; gates the '&', '!' and '^' extensions.
	 */
	private boolean supportsExtended = false;
	/**
	 * Read from the device on the first item that is not yet known; 0 means not queried yet.
	 */
	private int maxLineLength = 0;
	private long docNumber = 0L;
	/**
	 * Tag strings attached by printItemWithTags and appended to the next pending fiscal line.
	 */
	ArrayList extraLines = null;

	private FiscalPrinterDriver(Channel connection, Object config) {
		link = new SessionConnection();
		this.connection = connection;
		this.config = (AppContext.ZReportSettings) config;
	}

	/**
	 * Registers the device handler with id 0x0b, network and port flags and default port 9100, a
	 * factory that wraps the channel and config in a new driver, and a matcher that compares
	 * vendor and product as signed shorts.
	 */
	static final AppContext.DeviceHandler createProtocol() {
		return new AppContext.DeviceHandler(0x0b, "Exellio") {
			{
				supportsNetwork = true;
				hasNetwork = hasNetPort = usesPorts = true;
				defaultPort = 9100;
				needsFlush = true;
				isFiscal = true;
			}

			@Override
			Object handleEvent(Channel conn, Object config) {
				return new FiscalPrinterDriver(conn, config);
			}

			@Override
			boolean matchesDevice(short vendor, short product, String model) {
				return vendor == -16 && product == 256;
			}
		};
	}

	/**
	 * Reads the device clock with raw request byte 62, without raising status errors. The reply
	 * must be exactly 17 ASCII bytes with two-digit fields at offsets 0, 3, 6, 9 and 12 for day,
	 * month, year, hours and minutes; the bytes between them are not checked. For example digits 1
	 * and 4 at offsets 9 and 10 give hours 14. The month becomes zero-based for Calendar, the year
	 * is added to 2000, and a year outside 0..100 returns 0 instead of throwing.
	 */
	private final long readDateTime() throws Exception {
		byte[] response = exchange(new byte[] { 62 }, 1, false);
		if (response == null || response.length != 17)
			throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
		// parse datetime
		int day = (response[0] - 48) * 10 + (response[1] - 48);
		int month = (response[3] - 48) * 10 + (response[4] - 48) - 1;
		int year = (response[6] - 48) * 10 + (response[7] - 48);
		if (year < 0 || year > 100)
			return 0;
		int hours = (response[9] - 48) * 10 + (response[10] - 48);
		int minutes = (response[12] - 48) * 10 + (response[13] - 48);
		Calendar ts;
		(ts = Calendar.getInstance()).set(2000 + year, month, day, hours, minutes, 0);
		return ts.getTimeInMillis();
	}

	/**
	 * When status bit 21 is clear, any open document is cancelled and command 38 is sent;
	 * printStyledLine calls this before each non-empty line.
	 */
	private final void checkStatus() {
		// status bit 21 not set yet
		if ((statusFlags & (1 << 21)) == 0) {
			cancelCheck();
			sendCommand(38, null, 0, true);
		}
	}

	/**
	 * Sends command 111 twice, first with "cashier,Sfrom,to" and then with "cashier,S#from,to";
	 * the cashier is zero-padded to four digits, so 7 becomes "0007".
	 */
	private final void printAReport(int cashier, Long from, Long to) {
		String prefix = String.format("%04d,S%d,%d", cashier, from, to);
		sendCommand(111, prefix, prefix.length(), true);
		String prefixWait = String.format("%04d,S#%d,%d", cashier, from, to);
		sendCommand(111, prefixWait, prefixWait.length(), true);
	}

	private final void printLast3() {
		sendCommand(109, "1", 1, true);
	}

	/**
	 * Builds "cccc,ddmmyy,ddmmyy" from the two millisecond timestamps in the default time zone,
	 * with a 1-based month and the year minus 2000, and sends 79 for the brief report or 94 for
	 * the full one.
	 */
	private final void printPeriodReport(int cashier, long from, long to, boolean brief) {
		String command = String.format("%04d", cashier);
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(from);
		int day = date.get(Calendar.DAY_OF_MONTH);
		int month = date.get(Calendar.MONTH) + 1;
		int year = date.get(Calendar.YEAR) - 2000;
		command += String.format(Locale.getDefault(), ",%02d%02d%02d", day, month, year);
		date.setTimeInMillis(to);
		day = date.get(Calendar.DAY_OF_MONTH);
		month = date.get(Calendar.MONTH) + 1;
		year = date.get(Calendar.YEAR) - 2000;
		command += String.format(Locale.getDefault(), ",%02d%02d%02d", day, month, year);
		sendCommand(brief ? 79 : 94, command, command.length(), true);
	}

	/**
	 * Same command 69 as the Z report, with mode 2.
	 */
	private final void printXReport(int cashier) {
		String prefix = String.format("%04d,2", cashier);
		sendCommand(69, prefix, prefix.length(), true);
	}

	/**
	 * After command 69 with mode 0, command 107 is sent with "DA," and the driver's own
	 * cashierNumber, not the cashier argument.
	 */
	private final void printZReport(int cashier) {
		String prefix = String.format("%04d,0", cashier);
		sendCommand(69, prefix, prefix.length(), true);
		String relog = String.format("DA,%04d", cashierNumber);
		sendCommand(107, relog, relog.length(), true);
	}

	/**
	 * The device time is read on the calling thread and shown beside the system clock's HH:mm;
	 * only the dialog's first button sets the device time.
	 */
	private final void showTimeDialog() throws Exception {
		String deviceTime = StringUtils.formatDateTime(readDateTime());
		String osTime = new SimpleDateFormat("HH:mm").format(System.currentTimeMillis());
		String message = String.format(AppContext.getResourceString(R.string.ids_currenttime), deviceTime, osTime);
		Dialogs.showMessageWithCallback(message, new Dialogs.DialogCallback() {
			{
				cancelable = true;
			}

			@Override
			void onButton0() {
				setDeviceTime(cashierNumber);
			}
		});
	}

	/**
	 * Runs on a new thread so the dialog callback does not block on the exchange; exchange is
	 * synchronized, so this cannot interleave with other frames. The time goes out as "dd-MM-yy
	 * HH:mm:00" with seconds always zero, and any failure is shown in an error dialog.
	 */
	private final void setDeviceTime(int cashier) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Calendar now = Calendar.getInstance();
					int day = now.get(Calendar.DAY_OF_MONTH);
					int month = now.get(Calendar.MONTH) + 1;
					int year = now.get(Calendar.YEAR) - 2000;
					int hours = now.get(Calendar.HOUR_OF_DAY);
					int minutes = now.get(Calendar.MINUTE);
					String line = String.format(Locale.getDefault(), "%02d-%02d-%02d %02d:%02d:00", day, month, year,
							hours, minutes);
					sendCommand(61, line, line.length(), true);
				} catch (Exception e) {
					Dialogs.showErrorFromException(e);
				}
			}
		}).start();
	}

	/**
	 * Maps the latest flags to a message; checks run in a fixed order and the first set bit wins,
	 * so bits 2 and 13 together report the clock error. Only bit 5 of errorFlags is tested.
	 * Returns null when none of the tested bits is set, which exchange treats as success.
	 */
	private final String buildErrorMessage() {
		String prefix = AppContext.getResourceString(R.string.e_fpmsg_header) + ' ';
		if ((statusFlags & 1) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_symbol_code);
		if ((statusFlags & (1 << 1)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_badcommand);
		if ((statusFlags & (1 << 2)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_clock_error);
		if ((statusFlags & (1 << 8)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_sumoverflow);
		if ((statusFlags & (1 << 9)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_badcommand);
		if ((statusFlags & (1 << 10)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_voltage);
		if ((statusFlags & (1 << 12)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_fiscal_error);
		if ((statusFlags & (1 << 13)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_outofpaper);
		if ((statusFlags & (1 << 16)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_outofpaper);
		if ((statusFlags & (1 << 18)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_fiscalfull);
		if ((errorFlags & (1 << 5)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_fiscal_error);
		if ((statusFlags & (1 << 5)) != 0)
			return prefix + AppContext.getResourceString(R.string.e_fpmsg_unknown);
		return null;
	}

	private final void sendStatusRequest(boolean throwOnError) {
		sendCommand(74, null, 0, throwOnError);
	}

	/**
	 * Sends command 90 and splits the text before the first space at commas; when the second field
	 * starts with a digit of 4 or more, extended mode is enabled. For example "AB,4.1 x" gives
	 * fields "AB" and "4.1" and enables it. Any failure, including a short or non-numeric field,
	 * leaves the flag unchanged.
	 */
	private final void readVersion() {
		try {
			byte[] response = sendCommand(90, null, 0, true);
			String info = new String(response);
			String[] chunks = info.split(" ");
			chunks = chunks[0].split(",");
			if (chunks.length >= 2
					&& Integer.valueOf(chunks[1].substring(0, 1)) >= 4)
				supportsExtended = true;
		} catch (Exception e) {
			// no action required
		}
	}

	/**
	 * The byte overflows from 0x7F to -128, which the below-0x20 test catches, so the sequence
	 * wraps to 0x20; the initial 0 also jumps straight to 0x20.
	 */
	private final void nextSequence() {
		if (++sequence < 0x20 || sequence > 0x7F)
			sequence = 0x20;
	}

	/**
	 * Returns the next received byte as 0..255, or -1 when none arrives. When the current packet
	 * is used up it waits once, at most timeOut milliseconds, on queueLock, then unlinks the head
	 * packet and restarts bufferPos at 0.
	 */
	private final int readByte(int timeOut) throws Exception {
		if (connection == null)
			throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
		if (currentBuffer == null || currentBuffer.writePos <= bufferPos) {
			synchronized (link.queueLock) {
				if (link.receiveQueue == null)
					link.queueLock.wait(timeOut);
				if ((currentBuffer = link.receiveQueue) == null)
					return -1;
				link.receiveQueue = currentBuffer.next;
			}
			bufferPos = 0;
		}
		return currentBuffer.data[bufferPos++] & 0xFF;
	}

	/**
	 * Sends the command byte followed by the first parametersLength bytes of the parameters
	 * encoded in the default charset; writeLine relies on this to cut its padded text to exactly
	 * 20 bytes. parameters may be null only when parametersLength is 0.
	 */
	private final byte[] sendCommand(int code, String parameters, int parametersLength, boolean dumpError) {
		byte[] input = new byte[parametersLength + 1];
		int i = 0, j = 0;
		input[j++] = (byte) code;
		if (parametersLength != 0) {
			byte[] parameter = parameters.getBytes(AppContext.defaultCharset);
			for (; i < parametersLength; ++i)
				input[j++] = parameter[i];
		}
		return exchange(input, j, dumpError);
	}

	/**
	 * One request with up to three attempts: the sequence advances once per call, each failed
	 * transact is followed by a 100 ms pause, and the third failure throws its message. Any
	 * Throwable is rethrown unchecked through sneakyThrow. Synchronized so concurrent callers
	 * cannot interleave frames or share the read cursor and flags mid-request.
	 */
	private final synchronized byte[] exchange(byte[] input, int length, boolean dumpError) {
		try {
			byte[] result = new byte[256];
			nextSequence();
			for (int times = 0;;) {
				if (connection == null)
					throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
				String error = transact(result, input, length);
				if (error == null) {
					// decode response
					int payloadLength = (result[1] & 0xFF) - 0x20;
					// check for status separator
					if (result[payloadLength - 7] != 0x04)
						throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
					// The length byte minus 0x20 (N) counts from the length byte through the 0x05
					// close, so the separator sits at N-7; the next four bytes form statusFlags
					// and the two after them errorFlags.
					statusFlags = result[payloadLength - 6] & 0xFF | result[payloadLength - 5] << 8 & 0xFF00
							| result[payloadLength - 4] << 16 & 0xFF0000 | result[payloadLength - 3] << 24;
					errorFlags = result[payloadLength - 2] & 0xFF | result[payloadLength - 1] << 8 & 0xFF00;
					if (dumpError) {
						String message = buildErrorMessage();
						if (message != null)
							throw new Exception(message);
					}
					// The payload lies between the command echo at index 3 and the separator: N-11
					// bytes from index 4. For example three data bytes make N = 14 (length byte
					// 0x2E), and 14-11 leaves 3.
					byte[] payload = new byte[payloadLength -= 11];
					// copy what's left
					if (payloadLength > 0)
						System.arraycopy(result, 4, payload, 0, payloadLength);
					return payload;
				}
				// exhausted retries?
				if (times >= 2)
					throw new Exception(error);
				// wait a bit
				synchronized (error) {
					// The error string's monitor only serves as a 100 ms pause before the next
					// attempt.
					error.wait(100);
					++times;
				}
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Sends the held fiscal line as command 58 and clears it; nothing happens when none is
	 * pending. The line is docNumber, then '*' and the quantity when lastTime is set, '#' and the
	 * session total, ';' and the negated discount when amount is non-zero, and in extended mode
	 * '&' with the item amount when barcode printing is on and it exceeds 1000, plus '!' and the
	 * non-empty tags joined by commas. Tags "a", "" and "b" add "!a,b".
	 */
	private final void sendTotal(long amount, String label) {
		if (docNumber == 0L)
			return;
		// fiscal message
		String message = StringUtils.padNumber(docNumber, 0);
		if (lastTime != StringUtils.noTime()) {
			message += '*';
			message += StringUtils.formatQuantity(lastTime);
		}
		message += '#';
		message += StringUtils.formatMoney(sessionTime);
		if (amount != 0L) {
			message += ';';
			message += StringUtils.formatMoney(-amount);
		}
		if (supportsExtended) {
			if (config.printBarcode && this.amount > 1000L) {
				message += '&';
				message += this.amount;
			}
			if (extraLines != null) {
				char delim = '!';
				for (String params : (ArrayList<String>) extraLines) {
					if (params.isEmpty())
						continue;
					message += delim;
					message += params;
					delim = ',';
				}
			}
		}
		// Cleared before the label is printed because printLine calls sendTotal again; with
		// docNumber at 0 that nested call returns at once, and a failed send leaves nothing
		// pending.
		docNumber = 0L;
		if (label != null)
			printLine(label);
		sendCommand(58, message, message.length(), true);
	}

	/**
	 * Frame: 0x01, a length byte of parameter length plus 0x23 (0x20 plus the bytes from the
	 * length byte through 0x05), the sequence, command and parameters, 0x05, four checksum digits
	 * and 0x03. The checksum sums the bytes from the length byte through 0x05 and writes 16 bits
	 * as four nibbles, most significant first, each added to 0x30. Command 74 alone with sequence
	 * 0x20 sums 0x24+0x20+0x4A+0x05 = 0x93, sent as "0093".
	 */
	private final void writeFrame(byte[] text, int length) throws Exception {
		Channel.Packet command, response = null;
		command = Channel.Packet.obtain();
		try {
			byte[] data = command.data;
			// header
			short value = 0;
			int i = 0, j = 1;
			data[0] = 0x01;
			// body length
			data[j++] = (byte) (length + 0x23);
			// sequence
			data[j++] = sequence;
			// command and params
			for (; i < length;)
				data[j++] = text[i++];
			// terminator
			data[j++] = 0x05;
			// checksum
			for (i = 1; i < j; ++i)
				value += data[i] & 0xFF;
			// encode
			for (i = 0; i < 4; ++i) {
				data[j + 3 - i] = (byte) (0x30 + (value & 0xF));
				value >>= 4;
			}
			j += 4;
			// stop
			data[j++] = 0x03;
			// start transaction
			command.writePos = j;
			if (connection == null)
				throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
			// When the channel type is 2 the frame is built but not exchanged; any packet the
			// exchange returns is recycled, because the reply is read from the link's queue.
			if (connection.params.type != 2)
				response = connection.exchange(command);
		} finally {
			if (response != null)
				response.recycle();
			command.recycle();
		}
	}

	/**
	 * One attempt that returns null on success or an error message, never throwing. The queue and
	 * read cursor are cleared before sending so stale bytes cannot pass as the reply, and again in
	 * finally so the next call starts empty. On success result holds the whole reply, starting
	 * with 0x01.
	 */
	private final String transact(byte[] result, byte[] input, int length) {
		try {
			if (connection == null)
				return AppContext.getResourceString(R.string.e_fpdisconnected);
			link.clearQueue();
			if (currentBuffer != null) {
				currentBuffer.recycle();
				currentBuffer = null;
			}
			// prepare
			link.waiting = true;
			// send message
			writeFrame(input, length);
			// wait for response
			for (long startTime = System.nanoTime() / 1000000L;;) {
				// Waits for the 0x01 start byte with 500 ms per byte and 30 s overall. Byte 21
				// counts as rejection and also advances the sequence, so the retry uses a fresh
				// one; byte 22 keeps waiting; any other byte drains the input and fails.
				int scratch = readByte(500);
				if (scratch < 0)
					return AppContext.getResourceString(R.string.e_fptimeout);
				result[0] = (byte) scratch;
				// check for rejection
				if (scratch == 21) {
					nextSequence();
					return AppContext.getResourceString(R.string.e_fprejectcmd);
				}
				// check protocol (01)
				if (scratch == 0x01)
					break;
				long timePassed = System.nanoTime() / 1000000L - startTime;
				if (timePassed > 30000L) // >30sec
					return AppContext.getResourceString(R.string.e_fptimeout);
				// device busy, keep waiting
				if (scratch == 22)
					continue;
				// unexpected byte, drain the rest
				return readRest(result, 1);
			}
			// get message length
			int value = readByte(50);
			if (value < 0)
				return AppContext.getResourceString(R.string.e_fptimeout);
			// copy length byte
			result[1] = (byte) value;
			// short reply
			if (value < 0x10)
				return readRest(result, 2);
			// Reads until N+6 bytes are held: 0x01, N bytes through 0x05, four checksum digits and
			// 0x03. The last byte must then be 0x03, the checksum over indices 1..j-6 must match
			// the digits at j-5..j-2, index j-6 must be 0x05, index j-13 the 0x04 separator, and
			// bytes 2 and 3 must echo the sequence and command.
			for (int i = value + 6 - 0x20, j = 2;;) {
				if (j >= i) {
					if (value != 0x03)
						return AppContext.getResourceString(R.string.e_fpbadresponse);
					for (value = 0, i = 1; i < j - 5; ++i)
						value += result[i] & 0xFF;
					for (i = 0; i < 4; ++i, value >>= 4)
						if (result[j - 2 - i] - 0x30 != (value & 0xF))
							return AppContext.getResourceString(R.string.e_fpmsg_header) + " "
									+ AppContext.getResourceString(R.string.e_fpbadcrc);
					// check message close
					if (result[j - 6] != 0x05)
						return AppContext.getResourceString(R.string.e_fpbadresponse);
					i = j - 13;
					// check status separator
					if (result[i] != 0x04)
						return AppContext.getResourceString(R.string.e_fpbadresponse);
					if (result[2] != sequence)
						return AppContext.getResourceString(R.string.e_fpbadresponse);
					if (result[3] != input[0])
						return AppContext.getResourceString(R.string.e_fpbadresponse);
					break;
				}
				value = readByte(50);
				if (value < 0)
					return AppContext.getResourceString(R.string.e_fptimeout);
				// copy rest of bytes
				result[j++] = (byte) value;
			}
			// no error
			return null;
		} catch (Exception e) {
			return StringUtils.errorMessage(e);
		} finally {
			link.clearQueue();
			if (currentBuffer != null) {
				currentBuffer.recycle();
				currentBuffer = null;
			}
		}
	}

	/**
	 * Drains up to 200 bytes at 50 ms per byte and always returns an error: the read failure's
	 * message or the bad-response message.
	 */
	private final String readRest(byte[] result, int i) {
		try {
			for (int c; (c = readByte(50)) >= 0 && i < 200;)
				result[i++] = (byte) c;
		} catch (Exception e) {
			return StringUtils.errorMessage(e);
		}
		return AppContext.getResourceString(R.string.e_fpbadresponse);
	}

	/**
	 * Flushes any pending fiscal line, ignores null or empty text, cuts the text to 24 characters
	 * and sends it with command 54.
	 */
	@Override
	final void printLine(String line) {
		// finish fiscal message
		sendTotal(0L, null);
		// check text
		if (line == null || line.isEmpty())
			// ignore
			return;
		if (line.length() > 24)
			line = line.substring(0, 24);
		line.getBytes();
		sendCommand(54, line, line.length(), true);
	}

	@Override
	final boolean isReady() {
		return false;
	}

	@Override
	final void writeLine(int line, String word) {
		// check line number
		if (line < 1 || line > 2)
			return;
		byte command;
		if (word == null)
			word = "";
		switch (line) {
		case 2:
			command = 35;
			break;
		default:
			command = 47;
			break;
		}
		sendCommand(command, word + StringUtils.repeat(20, ' '), 20, false);
	}

	/**
	 * Width 16 is used when status bit 3 is set and 20 otherwise; failures are swallowed.
	 */
	@Override
	final void onIdle() {
		try {
			if (connection == null)
				return;
			ReceiptPrinter.printDateTime(this, 2, (statusFlags & (1 << 3)) != 0 ? 16 : 20);
		} catch (Exception uiError) {
			// ignored
		}
	}

	/**
	 * Same width rule as onIdle; a missing connection or any failure gives false.
	 */
	@Override
	final boolean onItem(CacheSyncer.Barcode barcode, long dashUnit) {
		try {
			if (connection == null)
				return false;
			return ReceiptPrinter.printItem(this, barcode, dashUnit, 2, (statusFlags & (1 << 3)) != 0 ? 16 : 20);
		} catch (Exception uiError) {
			return false;
		}
	}

	/**
	 * Cancels any open document, then sends command 102 with the terminal number (1 when not
	 * positive), the four-digit default cashier and the cashier name cut to 24 characters. Type 0
	 * opens with command 48 and type 1 with 85; any other type throws after command 102 has
	 * already gone out.
	 */
	@Override
	final void startCheckType(String header, int type) {
		try {
			cancelCheck();
			docNumber = 0L;
			String cashier = AppContext.getCurrentName();
			if (cashier.length() > 24)
				cashier = cashier.substring(0, 24);
			String messageLabel = String.format("%d,%04d,", AppContext.terminalNumber <= 0 ? 1 : AppContext.terminalNumber,
					AppContext.defaultCashier) + cashier;
			sendCommand(102, messageLabel, messageLabel.length(), true);
			switch (type) {
			case 0:
				type = 48;
				break;
			case 1:
				type = 85;
				break;
			default:
				throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
			}
			messageLabel = String.format("%d,%04d,1", AppContext.terminalNumber <= 0 ? 1 : AppContext.terminalNumber,
					AppContext.defaultCashier);
			sendCommand(type, messageLabel, messageLabel.length(), true);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	@Override
	boolean onGroup(CacheSyncer.CheckTotals totals, long discount) {
		// no action
		return false;
	}

	/**
	 * The status request raises device errors, so those throw before anything is cancelled. With
	 * bit 19 set, three fallbacks run in turn: command 57, then closeCheck, then a card payment of
	 * 5 followed by closeCheck, whose failure propagates. Command 39 follows when bit 21 is set,
	 * except after the first two fallbacks, which return early.
	 */
	@Override
	final void cancelCheck() {
		docNumber = 0L;
		// test for error state
		sendStatusRequest(true);
		if ((statusFlags & (1 << 19)) != 0) {
			try {
				// try to first cancel the check normally
				sendCommand(57, null, 0, true);
				return;
			} catch (Exception e) {
				// close the check instead
				try {
					closeCheck();
					return;
				} catch (Exception retryError) {
					// pay a minimal amount by card, then close
					addPayment(5L, PaymentType.Card, null);
					closeCheck();
				}
			}
		}
		if ((statusFlags & (1 << 21)) != 0) {
			sendCommand(39, null, 0, true);
		}
	}

	/**
	 * Rights are checked first and a zero amount does nothing. A check-level discount rides on the
	 * pending fiscal line as ';' and the negated amount. An item discount flushes that line,
	 * prints the label and sends command 51 with "10;" and the sign flipped, so 150 gives "10;-"
	 * and 150 as money, while -150 gives "10;" and 150.
	 */
	@Override
	final void addDiscount(long amount, boolean onItem, boolean permitted, String label) {
		try {
			// check discount rights
			if (!permitted)
				throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
			if (amount == 0L)
				return;
			if (!onItem) {
				sendTotal(amount, label);
				return;
			}
			// finish fiscal message
			sendTotal(0L, null);
			if (label != null)
				printLine(label);
			if (amount > 0L)
				label = "10;" + '-' + StringUtils.formatMoney(amount);
			else
				label = "10;" + StringUtils.formatMoney(-amount);
			sendCommand(51, label, label.length(), true);
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Zero is a no-op; otherwise command 70 carries the signed amount as money.
	 */
	@Override
	final void cashInOut(long amount) {
		if (amount == 0L)
			return;
		String line = StringUtils.formatMoney(amount);
		sendCommand(70, line, line.length(), true);
	}

	/**
	 * Only flushes the pending fiscal line; the text itself is not sent.
	 */
	@Override
	final void printRaw(String line) {
		sendTotal(0L, null);
	}

	/**
	 * Flushes the previous item's line and drops its tags, then asks with command 107 and "R<uid>"
	 * whether the device knows the item; a reply starting with byte 80 skips registration. In both
	 * paths the fiscal line is left pending, with amount 0 for refunds.
	 */
	@Override
	final void printItem(Basket.ItemRecord context, long dashUnit, long sessionTotal) {
		try {
			// finish previous fiscal message
			sendTotal(0L, null);
			extraLines = null;
			// check arguments
			if (dashUnit <= 0L)
				throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
			// parameters
			long uid = context.id;
			int code = context.taxCode;
			String name = context.name;
			String alias = context.label;
			boolean refund = (context.flags & 4) != 0;
			// check if this already exists
			String query = String.format("R%d", uid);
			byte[] response = sendCommand(107, query, query.length(), true);
			if (response != null && response.length != 0) {
				if (response[0] == 80) {
					// already exists
					docNumber = uid;
					lastTime = dashUnit;
					sessionTime = sessionTotal;
					this.amount = !refund ? context.amount : 0L;
					return;
				}
			}
			// Queried once per driver with "I" and raised to at least 36; a reply that does not
			// parse also gives 36.
			if (maxLineLength == 0) {
				// query max line length
				query = "I";
				response = sendCommand(107, query, query.length(), true);
				String[] chunks = new String(response).split(",");
				try {
					if ((maxLineLength = Integer.valueOf(chunks[0])) < 36)
						maxLineLength = 36;
				} catch (Exception e) {
					maxLineLength = 36;
				}
			}
			// check delimiters and splitting
			if (name.indexOf('\t') >= 0) {
				if (name.length() > maxLineLength)
					name = name.substring(0, maxLineLength);
			} else {
				// Names without tabs get a tab after every 24 characters. A 60-character name with
				// a limit of at least 60 gets a tab at 24 (61 characters), then at 49 (62); the
				// last 12 characters end the loop, leaving segments of 24, 24 and 12.
				if (name.length() > maxLineLength)
					name = name.substring(0, maxLineLength);
				// split name
				for (int offset = 0; name.length() - offset > 24;) {
					int i;
					i = offset + 24;
					name = name.substring(0, i) + '\t' + name.substring(i);
					offset += 25;
				}
			}
			// check alias
			if (supportsExtended && alias != null && !alias.isEmpty())
				query = String.format("XXX%d,%d,^%s,%d,%04d,", uid, context.position + 1, context.label, 1,
						cashierNumber) + name;
			else
				query = String.format("XXX%d,%d,%d,%04d,", uid, context.position + 1, 1, cashierNumber) + name;
			// The three leading "XXX" characters reserve bytes that become command 107, byte 80
			// and a tax byte chosen from code; codes 1 to 7 each have their own byte and any other
			// code takes the default. The position is sent 1-based, and the label goes with a '^'
			// prefix only in extended mode.
			byte[] raw = query.getBytes(AppContext.defaultCharset);
			raw[0] = 107;
			raw[1] = 80;
			// tax code
			switch (code) {
			case 1:
				raw[2] = -63;
				break;
			case 2:
				raw[2] = -62;
				break;
			case 3:
				raw[2] = -61;
				break;
			case 4:
				raw[2] = -60;
				break;
			case 5:
				raw[2] = -59;
				break;
			case 6:
				raw[2] = -52;
				break;
			case 7:
				raw[2] = -51;
				break;
			default:
				raw[2] = -64;
				break;
			}
			// send item
			response = exchange(raw, raw.length, true);
			// A reply not starting with byte 80 counts as a failed registration, and nothing is
			// left pending.
			if (response == null || response.length == 0 || response[0] != 80)
				throw new Exception(AppContext.getResourceString(R.string.e_fpmsg_header) + ' '
						+ AppContext.getResourceString(R.string.e_fpmsg_article));
			// save this until flush command is issued
			docNumber = uid;
			lastTime = dashUnit;
			sessionTime = sessionTotal;
			this.amount = !refund ? context.amount : 0L;
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	/**
	 * Tags are set after printItem because printItem clears extraLines; they go out with the next
	 * sendTotal.
	 */
	@Override
	final void printItemWithTags(Basket.ItemRecord context, long dashUnit, long sessionTotal, ArrayList tags) {
		printItem(context, dashUnit, sessionTotal);
		// set the tags
		extraLines = tags;
	}

	/**
	 * Flushes the pending line, then sends command 53 with a tab, a one-letter type code (D card,
	 * C check, N credit, P anything else) and the amount as money.
	 */
	@Override
	final void addPayment(long amount, PaymentType type, String label) {
		// finish fiscal message
		sendTotal(0L, null);
		String code;
		switch (type) {
		case Card:
			code = "D";
			break;
		case Check:
			code = "C";
			break;
		case Credit:
			code = "N";
			break;
		default:
			code = "P";
			break;
		}
		label = "\t" + code + StringUtils.formatMoney(amount);
		sendCommand(53, label, label.length(), true);
	}

	/**
	 * Command 56; status errors are raised.
	 */
	@Override
	final void closeCheck() {
		sendCommand(56, null, 0, true);
	}

	/**
	 * An empty line only sends command 39 when bit 21 is set. Centring uses width 35: an
	 * 11-character line gets (35-11)/2 = 12 spaces, and lines of 34 or more characters stay as
	 * they are. The line then passes checkStatus, is cut to 35 characters and goes out with
	 * command 42.
	 */
	@Override
	final void printStyledLine(String line, boolean center, boolean bold, boolean wide) {
		sendStatusRequest(true);
		if (line == null || line.isEmpty()) {
			if ((statusFlags & (1 << 21)) != 0)
				sendCommand(39, null, 0, true);
			return;
		}
		if (center && line.length() + 1 < getWidthFor(false))
			line = StringUtils.repeat((getWidthFor(false) - line.length()) / 2, ' ') + line;
		checkStatus();
		if (line.length() > 35)
			line = line.substring(0, 35);
		sendCommand(42, line, line.length(), true);
	}

	/**
	 * Fixed at 24, the same limit printLine cuts to.
	 */
	@Override
	final int getLineWidth() {
		return 24;
	}

	/**
	 * 35 whatever wide is; printStyledLine centres and cuts against it.
	 */
	@Override
	final int getWidthFor(boolean wide) {
		return 35;
	}

	@Override
	final boolean supportsAction(PrintAction action) {
		switch (action) {
		case printLast:
		case zReport:
		case xReport:
		case setTime:
		case aReport:
		case periodReportShort:
		case periodReport:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Report actions use reportNumber; aReport and the period reports take start and end from
	 * args[0] and args[1], which must be Long. completion runs only when the action returns
	 * without throwing; for setTime that is once the dialog is shown, before any time is set.
	 */
	@Override
	final void runAction(PrintAction action, Runnable callback, Runnable completion, Object... args)
			throws Exception {
		// act upon action code
		switch (action) {
		case printLast:
			printLast3();
			break;
		case zReport:
			printZReport(reportNumber);
			break;
		case xReport:
			printXReport(reportNumber);
			break;
		case setTime:
			showTimeDialog();
			break;
		case aReport:
			Long from = (Long) args[0];
			Long to = (Long) args[1];
			printAReport(reportNumber, from, to);
			break;
		case periodReport:
		case periodReportShort:
			long startMillis = (Long) args[0];
			long endMillis = (Long) args[1];
			printPeriodReport(reportNumber, startMillis, endMillis,
					action == PrintAction.periodReportShort);
			break;
		default:
			throw new Exception(AppContext.getResourceString(R.string.e_badaction));
		}
		// check if there is action
		if (completion != null)
			completion.run();
	}

	/**
	 * Command 106, without raising status errors.
	 */
	@Override
	final void kickDrawer() {
		sendCommand(106, null, 0, false);
	}

	@Override
	final void finish() {
		// do nothing
	}

	/**
	 * Rethrows any Throwable unchanged; the cast to T is erased, so checked exceptions escape
	 * undeclared, and the declared return type lets callers write "throw sneakyThrow(e)".
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
