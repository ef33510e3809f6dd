/*
 * Connects the sales app to a weighing scale, reads weights from it and sends item values to it
 * over a serial or network channel. Static factories build DeviceHandler entries, each with a
 * numeric id; connect finds the handler whose id matches AppContext.selectedScale, opens a
 * SerialLink and stores the WeightProtocol that handler returns. The start* methods run on a
 * background thread, call prepare and then readWeight or writeValue, and post the result back to
 * the main thread. Every protocol exchange goes through sendCommand, then writeBytes, readResponse
 * and readByte, and all of them share one response buffer, bytesRead, currentFrame and
 * frameOffset. Exchanges must therefore never overlap, and the start* methods keep them apart by
 * synchronizing on the session.
 */
package com.PRIDATIA.SMPos;

import com.PRIDATIA.SMPos.AppContext.DeviceHandler;

class CashSession {
	/**
	 * Number of bytes readResponse stored in response; the legacy and timed protocols compare it
	 * with the full frame length before parsing.
	 */
	private int bytesRead;
	/**
	 * When true, SerialLink logs every packet passed to enqueue or exchange.
	 */
	private boolean logEnabled = false;
	/**
	 * When true, connect builds the id 2 or id 9 protocol without opening a link, and those
	 * protocols return canned data.
	 */
	private boolean simulated = false;
	private SerialLink link = null;
	private WeightProtocol protocol;
	private final int bufferSize = 128;
	/**
	 * Shared reply buffer. Each protocol parses it right after its sendCommand returns, after the
	 * packets themselves have been released.
	 */
	private byte[] response = new byte[128];
	/**
	 * Advanced once per simulated legacy read, so the reads return 124, 125, 126 and so on.
	 */
	private long simulatedCounter = 0L;
	/**
	 * Packet readByte is consuming and the index of the next byte in it. The index is counted from
	 * the end of the 20-byte header when scalesPort is -2.
	 */
	private Channel.Packet currentFrame = null;
	private int frameOffset = 0;

	/**
	 * Each factory sets option flags in an instance initializer. Its handleEvent ignores both
	 * arguments and asks the shared AppContext.cashSession for a new protocol; id 2 yields
	 * LegacyStxProtocol.
	 */
	static final DeviceHandler createCasModel() {
		return new DeviceHandler(2, "CAS") { { hasOptions = hasSerialPorts = true; } @Override Object handleEvent(Channel instance, Object arg) {
			return AppContext.cashSession.newLegacyStxProtocol(); } }; }

	/**
	 * Id 1 maps to DigitStringProtocol.
	 */
	static final DeviceHandler createDatecsDigiModel() {
		return new DeviceHandler(1, "Datecs Digi") { { hasOptions = hasSerialPorts = true; } @Override Object handleEvent(Channel instance, Object arg) {
			return AppContext.cashSession.newDigitStringProtocol(); } }; }

	/**
	 * Id 6 maps to IcsNtProtocol.
	 */
	static final DeviceHandler createBta60Model() {
		return new DeviceHandler(6, "BTA 60") { { hasOptions = hasSerialPorts = true; } @Override Object handleEvent(Channel instance, Object arg) {
			return AppContext.cashSession.newIcsNtProtocol(); } }; }

	/**
	 * Id 9 maps to MidlProtocol, the only serial protocol that fills every status field of
	 * WeightReading.
	 */
	static final DeviceHandler createBta60PlusModel() {
		return new DeviceHandler(9, "BTA 60+") { { hasOptions = hasSerialPorts = true; } @Override Object handleEvent(Channel instance, Object arg) {
			return AppContext.cashSession.newMidlProtocol(); } }; }

	/**
	 * Id 7 maps to CasProtocol.
	 */
	static final DeviceHandler createUns15tModel() {
		return new DeviceHandler(7, "UNS-15T") { { hasOptions = hasSerialPorts = true; } @Override Object handleEvent(Channel instance, Object arg) {
			return AppContext.cashSession.newUns15tProtocol(); } }; }

	/**
	 * Id 8 maps to TigerProtocol.
	 */
	static final DeviceHandler createTigerToledoModel() {
		return new DeviceHandler(8, "Tiger Toledo E") { { hasOptions = hasSerialPorts = true; } @Override Object handleEvent(Channel instance, Object arg) {
			return AppContext.cashSession.newTigerProtocol(); } }; }

	/**
	 * Id 3 maps to DigitProtocolO.
	 */
	static final DeviceHandler createMidlModel() {
		return new DeviceHandler(3, "Midl") { { hasOptions = hasSerialPorts = true; } @Override Object handleEvent(Channel instance, Object arg) {
			return AppContext.cashSession.newDigitProtocolO(); } }; }

	/**
	 * Id 4 maps to TimedWeightProtocol.
	 */
	static final DeviceHandler createDupModel() {
		return new DeviceHandler(4, "DUP") { { hasOptions = hasSerialPorts = true; } @Override Object handleEvent(Channel instance, Object arg) {
			return AppContext.cashSession.newTimedWeightProtocol(); } }; }

	/**
	 * Id 5 maps to DatecsProtocol.
	 */
	static final DeviceHandler createIcsNtModel() {
		return new DeviceHandler(5, "ICS NT") { { hasOptions = hasSerialPorts = true; } @Override Object handleEvent(Channel instance, Object arg) {
			return AppContext.cashSession.newDatecsProtocol(); } }; }

	static final DeviceHandler createMidlWifiModel() {
		// The Wi-Fi model sets its network fields in an instance initializer: the port list with
		// the network entry, its port row, and port 8080 (scales page of the settings).
		return new DeviceHandler(10, "Midl_WiFi") { { hasOptions = hasNetworkOption = true; defaultPort = 8080; hasPortRow = true; }
			@Override Object handleEvent(Channel instance, Object arg) {
			return AppContext.cashSession.newWifiProtocol(); } }; }

	/**
	 * The protocol classes are inner classes, so creating them through these instance methods
	 * binds each one to AppContext.cashSession. They then use that session's link, response buffer
	 * and frame state.
	 */
	private final Object newLegacyStxProtocol() {
		return new LegacyStxProtocol(); }

	private final Object newTimedWeightProtocol() {
		return new TimedWeightProtocol(); }

	private final Object newDigitStringProtocol() {
		return new DigitStringProtocol(); }

	private final Object newDigitProtocolO() {
		return new DigitProtocolO(); }

	private final Object newUns15tProtocol() {
		return new CasProtocol(); }

	private final Object newTigerProtocol() {
		return new TigerProtocol(); }

	private final Object newDatecsProtocol() {
		return new DatecsProtocol(); }

	private final Object newIcsNtProtocol() {
		return new IcsNtProtocol(); }

	private final Object newMidlProtocol() {
		return new MidlProtocol(); }

	private final Object newWifiProtocol() {
		return new WifiProtocol(); }

	/**
	 * Channel subclass that prepares the current protocol once the transport reports ready and,
	 * when logEnabled is set, logs packets in both directions.
	 */
	private final class SerialLink extends Channel {
		@Override
		void signalReady() {
			super.signalReady();

			// Errors from prepare are shown to the user here and not rethrown.
			try {
				// protocol is null before connect assigns it and after closeLink clears it.
				if (protocol == null)
					return;
				protocol.prepare();
			} catch (Exception exception) {
				Dialogs.showErrorFromException(exception);
			}
		}

		@Override
		void stopIfConnected() {
			super.stopIfConnected();
		}

		@Override
		void close() {
			super.close();
		}

		@Override
		Packet enqueue(Packet packet) {
			// Outgoing packets queued with enqueue are logged as "<-" and packets sent with
			// exchange as "->". writePos gives the number of bytes logged.
			if ((CashSession.this.logEnabled) && (packet != null)) {
				AppContext.logBytes(2, "<-", packet.data, packet.writePos);
			}
			return super.enqueue(packet);
		}

		@Override
		Packet exchange(Packet packet) {
			if ((CashSession.this.logEnabled) && (packet != null)) {
				AppContext.logBytes(2, "->", packet.data, packet.writePos);
			}
			return super.exchange(packet);
		}
	}

	/**
	 * Fills response from index 0 with up to size bytes. The first byte waits firstTimeout, the
	 * rest wait otherTimeout, and reading stops after one byte if that byte, read as unsigned,
	 * equals delimiter. Every caller shown passes -1, which a value from 0 to 255 never equals, so
	 * the full size is always read.
	 */
	private final void readResponse(int size, int firstTimeout, int otherTimeout, int delimiter) throws Exception {
		try {
			// Start recording the response from the beginning
			bytesRead = 0;
			// response holds 128 bytes, so a larger request would write past its end.
			if (size > bufferSize) {
				throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
			}
			// Counted before the read, so an early return on the delimiter leaves bytesRead at 1.
			bytesRead = 1;
			response[0] = readByte(firstTimeout);
			if (delimiter == (255 & response[0])) {
				return;
			}
			for (; bytesRead < size; bytesRead += 1) {
				response[bytesRead] = readByte(otherTimeout);
			}
		} catch (Exception e) {
			// Drops queued packets and the partly read frame so their bytes cannot show up in the
			// reply to the next command.
			releaseFrame();
			throw e;
		}
	}

	/**
	 * Returns the next received byte. When the current packet is used up, it takes the head of
	 * link.receiveQueue under queueLock, waiting at most once if the queue is empty.
	 */
	private final byte readByte(int secondsTimeout) throws Exception {
		// A packet is used up when writePos is not beyond the header plus frameOffset. For
		// example, on port -2 a packet with writePos 25 yields five bytes, at offsets 0 to 4.
		if ((currentFrame == null) || (currentFrame.writePos <= ((AppContext.scalesPort == -2) ? 20 : 0) + frameOffset)) {
			synchronized (link.queueLock) {
				// A timeout of zero or less becomes 10. Object.wait takes the value in
				// milliseconds.
				if (secondsTimeout <= 0) {
					secondsTimeout = 10;
				}
				if (link.receiveQueue == null) {
					// There is a single wait and no loop. If the queue is still empty when the
					// wait ends, for whatever reason, the scale-timeout error is thrown.
					link.queueLock.wait(secondsTimeout);
				}
				if (link.receiveQueue == null) {
					throw new Exception(AppContext.getResourceString(R.string.e_scalestimout));
				}
				// The packet is unlinked from the queue, and this session now owns it until
				// releaseFrame recycles it.
				currentFrame = link.receiveQueue;
				link.receiveQueue = currentFrame.next;
			}
			// A fresh packet is always read from its first payload byte.
			frameOffset = 0;
		}
		byte value;
		if (AppContext.scalesPort == -2) {
			// With scalesPort -2 every frame carries 20 leading bytes before the payload.
			// writeBytes reserves the same 20 bytes on its single-packet path, so both offsets
			// must change together.
			value = currentFrame.data[20 + frameOffset++];
		} else {
			value = currentFrame.data[frameOffset++];
		}
		return value;
	}

	/**
	 * When interval is 0, all count bytes go out in one packet. Otherwise each byte goes out as
	 * its own one-byte exchange, with an interval-millisecond pause between bytes and none after
	 * the last. For example, count 7 at interval 30 makes 7 exchanges and 6 pauses, about 180 ms
	 * in total.
	 */
	private final void writeBytes(byte[] bytes, int count, int interval) throws InterruptedException {
		Channel.Packet writePacket = null;
		try {
			writePacket = Channel.Packet.obtain();
			byte[] dataBuffer = writePacket.data;
			int index;
			if (interval == 0) {
				// Port -2 packets carry the 20-byte header in front, so the payload is copied from
				// offset 20 and writePos counts the header.
				if (AppContext.scalesPort == -2) {
					for (index = 0; index < count; index += 1) {
						dataBuffer[(index + 20)] = bytes[index];
					}
					writePacket.writePos = (count + 20);
				} else {
					for (index = 0; index < count; index += 1) {
						dataBuffer[index] = bytes[index];
					}
					writePacket.writePos = count;
				}
				// Only the reply packet is returned to the pool; its contents are never read.
				// Replies are read from the receive queue by readResponse.
				Channel.Packet reply = link.exchange(writePacket);
				if (reply != null) {
					reply.recycle();
				}
			} else {
				// One packet is reused for every byte: byte 0 is overwritten on each pass and the
				// length stays 1.
				writePacket.writePos = 1;
				for (index = 0; index < count; index += 1) {
					writePacket.data[0] = bytes[index];
					Channel.Packet reply = link.exchange(writePacket);
					if (reply != null) {
						reply.recycle();
					}
					if (index != count - 1) {
						// Object.wait requires holding the monitor of the array it is called on,
						// so the timed wait on bytes works as a plain delay.
						synchronized (bytes) {
							bytes.wait(interval);
						}
					}
				}
			}
		} catch (Exception e) {
			// Clears any partly received input before the error goes back to the caller.
			releaseFrame();
			throw e;
		} finally {
			if (writePacket != null) {
				writePacket.recycle();
			}
		}
	}

	/**
	 * delayMs is the pause between bytes passed to writeBytes. An expectedResponseSize of 0 means
	 * send only. timeoutSeconds applies to the first reply byte, readTimeout to the rest, and
	 * terminator is the delimiter for readResponse.
	 */
	private final void sendCommand(byte[] command, int commandLength, int delayMs, int expectedResponseSize, int timeoutSeconds, int readTimeout, int terminator) throws Exception {
		try {
			if (expectedResponseSize > bufferSize) {
				throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
			}
			// Leftover input is cleared before sending, so the bytes read next belong to the reply
			// to this command.
			releaseFrame();
			if (expectedResponseSize != 0) {
				// Set only when a reply is expected, and before the bytes are written.
				link.waiting = true;
			}
			writeBytes(command, commandLength, delayMs);
			if (expectedResponseSize == 0) {
				return;
			}
			if (AppContext.scalesPort == -2) {
				link.writable = true;
			}
			readResponse(expectedResponseSize, timeoutSeconds, readTimeout, terminator);
		} finally {
			// Always runs, so bytes beyond the expected size are discarded. The parsed data stays
			// in response for the caller.
			releaseFrame();
		}
	}

	/**
	 * Empties the receive queue and recycles the current packet. frameOffset is left as it is,
	 * because readByte resets it whenever it fetches a new packet after currentFrame becomes null.
	 */
	private final void releaseFrame() {
		link.clearQueue();
		if (currentFrame != null) {
			currentFrame.recycle();
			currentFrame = null;
		}
	}

	/**
	 * Contract for every scale model. prepare configures and starts the link if it is not yet
	 * connected, readWeight returns one reading, and writeValue sends an item's stock value. The
	 * start* methods always call prepare first.
	 */
	private abstract static class WeightProtocol {
		private WeightProtocol() {
		}

		abstract CashSession.WeightReading readWeight() throws Exception;

		abstract void prepare() throws Exception;

		abstract void writeValue(Basket.ItemRecord item) throws Exception;
	}

	/**
	 * One reading from the scale, together with the flags that getWeight uses to turn it into a
	 * signed number.
	 */
	public static class WeightReading {
		boolean negative;
		boolean stable;
		boolean tared;
		long value;
		boolean valid;
		short unitCode;

		/**
		 * Used by protocols that only return a number. With unitCode 15 and both flags false,
		 * getWeight returns the value unchanged.
		 */
		WeightReading(long weight) {
			value = weight;
			valid = true;
			negative = false;
			tared = false;
			stable = false;
			unitCode = 15;
		}

		/**
		 * Parameters map to fields as they stand: errorState goes to negative, underTare to tared,
		 * and isTare to stable.
		 */
		WeightReading(boolean validReading, boolean errorState, boolean underTare, short unit, long weight, boolean isTare) {
			valid = validReading;
			negative = errorState;
			tared = underTare;
			unitCode = unit;
			value = (long) weight;
			stable = isTare;
		}

		/**
		 * Any unitCode other than 15 throws "Err" followed by the code. A tared reading that is
		 * not stable gives 0, and negative flips the sign. For example, unit 15, negative, value
		 * 1250 gives -1250.
		 */
		long getWeight() throws Exception {
			if (unitCode != 15) {
				throw new Exception("Err" + unitCode);
			}
			if ((tared) && (!stable)) {
				return 0L;
			}
			if (negative) {
				return -value;
			}
			return value;
		}
	}

	/**
	 * Sends ENQ and waits for ACK, then sends DC1 and parses a 15-byte frame whose number text is
	 * scaled to a fixed four-place integer.
	 */
	private final class LegacyStxProtocol extends WeightProtocol {
		/**
		 * Its only use is as link.params.parity in prepare; every protocol below does the same
		 * with its own commandByte.
		 */
		private byte commandByte = (byte) 2;

		private LegacyStxProtocol() { super(); }

		@Override
		CashSession.WeightReading readWeight() throws Exception {
			return new CashSession.WeightReading(readValue());
		}

		@Override
		void prepare() throws Exception {
			// In simulated mode there is no link to start, because connect does not create one.
			if (CashSession.this.simulated) {
				return;
			}
			if (link.connected) {
				return;
			}
			link.params.parity = commandByte;
			link.params.dataBits = 0;
			link.params.timeout = 10;
			link.startTransport();
		}

		@Override
		void writeValue(Basket.ItemRecord value) {
		}

		long readValue() throws Exception {
			if (CashSession.this.simulated) {
				CashSession.this.simulatedCounter += 1L;
				return CashSession.this.simulatedCounter + 123L;
			}
			// Send ENQ and expect a single ACK byte back
			byte[] scaleCommand = new byte[5];
			scaleCommand[0] = 5;
			// Sends 1 byte with no byte delay and waits up to 500 for a single reply byte.
			sendCommand(scaleCommand, 1, 0, 1, 500, 0, -1);
			if (response[0] != 6)
				throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
			// Request the weight frame with DC1
			scaleCommand[0] = 17;
			// The 15-byte frame allows 500 for its first byte and 100 for each later byte.
			sendCommand(scaleCommand, 1, 0, 15, 500, 100, -1);
			// The frame must start with SOH STX 'S'
			if (bytesRead != 15 || response[0] != 1 || response[1] != 2 || response[2] != 83)
				throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
			// XOR of 'S' and the following ten bytes must be zero
			byte checksum = response[2];
			for (int ci = 3; ci < 13; ci++)
				checksum ^= response[ci];
			if (checksum != 0)
				throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
			// decimalPlaces starts at 1, not 0. Text is parsed only from positions 3 to 9;
			// positions 10 to 12 take part only in the checksum.
			boolean dotFlag = false;
			int decimalPlaces = 1;
			long total = 0;
			int i = 3;
			// Skip leading white spaces (0x20..)
			while (i < 10 && response[i] == 32)
				i++;
			while (i < 10) {
				if (response[i] == 46) {
					if (dotFlag)
						throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
					dotFlag = true;
					++i;
					continue;
				}
				if (response[i] < 48 || response[i] > 57)
					throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
				total = total * 10L + (response[i] - 48);
				// Count digits after the dot
				if (dotFlag)
					++decimalPlaces;
				++i;
			}
			// Scale the value to 4 decimal positions
			while (decimalPlaces < 4) {
				total *= 10L;
				++decimalPlaces;
			}
			while (decimalPlaces > 4) {
				total /= 10L;
				--decimalPlaces;
			}
			return total;
		}
	}

	/**
	 * Weight values are sent and received as raw decimal digits 0 to 9, least significant digit
	 * first.
	 */
	private final class CasProtocol extends WeightProtocol {
		private byte commandByte = (byte) 1;

		private CasProtocol() { super(); }

		@Override
		CashSession.WeightReading readWeight() throws Exception {
			return new CashSession.WeightReading(readValue());
		}

		@Override
		void prepare() throws Exception {
			if (link.connected) {
				return;
			}
			link.params.parity = commandByte;
			link.params.dataBits = 0;
			link.params.timeout = 10;
			link.startTransport();
		}

		@Override
		void writeValue(Basket.ItemRecord value) throws Exception {
			byte[] command = new byte[8];
			int x = (int) value.stock;
			command[0] = 42;
			command[1] = 2;
			int ci = 2;
			while (ci < 8) {
				// stock is cast to int, and its six lowest decimal digits are sent least
				// significant first as raw values 0..9. Example: 1234 goes out as 4,3,2,1,0,0;
				// higher digits are dropped.
				command[ci] = ((byte) (x % 10));
				x /= 10;
				ci += 1;
			}
			// The expected response size of 0 makes this send-only, so the 200 timeout is never
			// used.
			CashSession.this.sendCommand(command, 8, 0, 0, 200, 0, -1);
		}

		/**
		 * Reads an 18-byte reply and uses only bytes 0 to 5. For example, the bytes 5,2,0,0,0,0
		 * give 25. A byte outside 0 to 9 is a scale error.
		 */
		long readValue() throws Exception {
			int i;
			byte[] command = new byte[2];
			command[0] = 42;
			command[1] = 3;
			CashSession.this.sendCommand(command, 2, 0, 18, 200, 200, -1);
			int j = 0;
			int k = 1;
			for (i = 0; i < 6; i += 1) {
				if ((response[i] < 0) || (response[i] > 9)) {
					throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
				}
				j += k * (response[i] & 0xF);
				k *= 10;
			}
			return j;
		}
	}

	/**
	 * Like the raw-digit protocols, but digits travel as ASCII characters.
	 */
	private final class DatecsProtocol extends WeightProtocol {
		private byte commandByte = (byte) 49;

		private DatecsProtocol() { super(); }

		@Override
		CashSession.WeightReading readWeight() throws Exception {
			return new CashSession.WeightReading(readValue());
		}

		@Override
		void prepare() throws Exception {
			if (link.connected) {
				return;
			}
			link.params.parity = commandByte;
			link.params.dataBits = 0;
			link.params.timeout = 10;
			link.startTransport();
		}

		@Override
		void writeValue(Basket.ItemRecord value) throws Exception {
			byte[] command = new byte[9];
			int x = (int) value.stock;
			command[0] = 0;
			command[1] = 0;
			command[2] = 2;
			int ci = 3;
			while (ci < 9) {
				// OR-ing 0x30 with a digit from 0 to 9 gives its ASCII character, as long as stock
				// is not negative. The command is sent with a 30 ms pause between bytes.
				command[ci] = ((byte) (0x30 | x % 10));
				x /= 10;
				ci += 1;
			}
			CashSession.this.sendCommand(command, 9, 30, 0, 200, 0, -1);
		}

		long readValue() throws Exception {
			int i;
			byte[] command = new byte[4];
			command[0] = 0;
			command[1] = 0;
			command[2] = 3;
			// The command array has four bytes but only the first three are sent.
			CashSession.this.sendCommand(command, 3, 0, 18, 200, 200, -1);
			int j = 0;
			int k = 1;
			// Accepts only ASCII digits; & 0xF turns each one back into its value. For example,
			// '7','4','0','0','0','0' gives 47.
			for (i = 0; i < 6; i += 1) {
				if ((response[i] < 48) || (response[i] > 57)) {
					throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
				}
				j += k * (response[i] & 0xF);
				k *= 10;
			}
			return j;
		}
	}

	/**
	 * Same frames as the ASCII variant, but digits are raw values 0 to 9 and the bytes go out
	 * without delay.
	 */
	private final class IcsNtProtocol extends WeightProtocol {
		private byte commandByte = (byte) 49;

		private IcsNtProtocol() { super(); }

		@Override
		CashSession.WeightReading readWeight() throws Exception {
			return new CashSession.WeightReading(readValue());
		}

		@Override
		void prepare() throws Exception {
			if (link.connected) {
				return;
			}
			link.params.parity = commandByte;
			link.params.dataBits = 0;
			link.params.timeout = 10;
			link.startTransport();
		}

		@Override
		void writeValue(Basket.ItemRecord value) throws Exception {
			byte[] command = new byte[9];
			int x = (int) value.stock;
			command[0] = 0;
			command[1] = 0;
			command[2] = 2;
			int ci = 3;
			while (ci < 9) {
				command[ci] = ((byte) (x % 10));
				x /= 10;
				ci += 1;
			}
			CashSession.this.sendCommand(command, 9, 0, 0, 200, 0, -1);
		}

		long readValue() throws Exception {
			int i;
			byte[] command = new byte[4];
			command[0] = 0;
			command[1] = 0;
			command[2] = 3;
			CashSession.this.sendCommand(command, 3, 0, 18, 200, 200, -1);
			int j = 0;
			int k = 1;
			for (i = 0; i < 6; i += 1) {
				if ((response[i] < 0) || (response[i] > 9)) {
					throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
				}
				j += k * (response[i] & 0xF);
				k *= 10;
			}
			return j;
		}
	}

	/**
	 * The 19-byte reply carries six raw digits, least significant first, and a status byte at
	 * index 18 that fills every WeightReading field.
	 */
	private final class MidlProtocol extends WeightProtocol {
		private byte commandByte = (byte) 49;

		private MidlProtocol() { super(); }

		@Override
		CashSession.WeightReading readWeight() throws Exception {
			byte[] command = new byte[4];
			command[0] = 0;
			command[1] = 0;
			command[2] = 3;
			if (CashSession.this.simulated) {
				// The canned simulated reply has digits 3,2,1, which give 123. Its status byte
				// 0x10 sets only the valid flag, and its low nibble gives unit code 0.
				CashSession.this.response = new byte[]{3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x10};
			}
			else {
				CashSession.this.sendCommand(command, 3, 0, 19, 200, 200, -1);
			}
			int j = 0;
			int k = 1;
			for (int i = 0; i < 6; i += 1) {
				if ((CashSession.this.response[i] < 0) || (CashSession.this.response[i] > 9)) {
					throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
				}
				j += k * (CashSession.this.response[i] & 0xF);
				k *= 10;
			}
			// Status bits: 0x10 valid, 0x80 negative, 0x20 tared, 0x40 stable, and the low four
			// bits are the unit code.
			return new CashSession.WeightReading((CashSession.this.response[18] & 0x10) != 0, (CashSession.this.response[18] & 0x80) != 0, (CashSession.this.response[18] & 0x20) != 0, (short) (CashSession.this.response[18] & 0xF), (long) j, (CashSession.this.response[18] & 0x40) != 0);
		}

		@Override
		void prepare() throws Exception {
			if (CashSession.this.simulated) {
				return;
			}
			if (link.connected) {
				return;
			}
			link.params.parity = commandByte;
			link.params.dataBits = 0;
			link.params.timeout = 10;
			link.startTransport();
		}

		@Override
		void writeValue(Basket.ItemRecord value) throws Exception {
			if (CashSession.this.simulated) {
				return;
			}
			byte[] command = new byte[9];
			int x = (int) value.stock;
			command[0] = 0;
			command[1] = 0;
			command[2] = 2;
			int ci = 3;
			while (ci < 9) {
				command[ci] = ((byte) (x % 10));
				x /= 10;
				ci += 1;
			}
			CashSession.this.sendCommand(command, 9, 0, 0, 200, 0, -1);
		}
	}

	/**
	 * Uses single-byte commands, 11 to write and 10 to read, with raw digit payloads.
	 */
	private final class DigitProtocolO extends WeightProtocol {
		private byte commandByte = (byte) 2;

		private DigitProtocolO() { super(); }

		@Override
		CashSession.WeightReading readWeight() throws Exception {
			return new CashSession.WeightReading(readValue());
		}

		@Override
		void prepare() throws Exception {
			if (link.connected) {
				return;
			}
			link.params.parity = commandByte;
			link.params.dataBits = 0;
			link.params.timeout = 10;
			link.startTransport();
		}

		@Override
		void writeValue(Basket.ItemRecord value) throws Exception {
			byte[] command = new byte[7];
			int x = (int) value.stock;
			command[0] = 11;
			int ci = 1;
			while (ci < 7) {
				command[ci] = ((byte) (x % 10));
				x /= 10;
				ci += 1;
			}
			// Seven bytes sent with a 30 ms pause between them.
			CashSession.this.sendCommand(command, 7, 30, 0, 200, 0, -1);
		}

		long readValue() throws Exception {
			int i;
			byte[] command = new byte[1];
			command[0] = 10;
			CashSession.this.sendCommand(command, 1, 0, 18, 200, 200, -1);
			int j = 0;
			int k = 1;
			for (i = 0; i < 6; i += 1) {
				if ((response[i] < 0) || (response[i] > 9)) {
					throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
				}
				// Raw digits are added without masking. For example, 9,0,1,0,0,0 gives 1009.
				j += k * response[i];
				k *= 10;
			}
			return j;
		}
	}

	/**
	 * Like DatecsProtocol, except the digits are built by adding 48 and are sent without a pause
	 * between bytes.
	 */
	private final class TigerProtocol extends WeightProtocol {
		private byte commandByte = (byte) 49;

		private TigerProtocol() { super(); }

		@Override
		CashSession.WeightReading readWeight() throws Exception {
			return new CashSession.WeightReading(readValue());
		}

		@Override
		void prepare() throws Exception {
			if (link.connected) {
				return;
			}
			link.params.parity = commandByte;
			link.params.dataBits = 0;
			link.params.timeout = 10;
			link.startTransport();
		}

		@Override
		void writeValue(Basket.ItemRecord value) throws Exception {
			byte[] command = new byte[9];
			int x = (int) value.stock;
			command[0] = 0;
			command[1] = 0;
			command[2] = 2;
			int ci = 3;
			while (ci < 9) {
				command[ci] = ((byte) (x % 10 + 48));
				x /= 10;
				ci += 1;
			}
			CashSession.this.sendCommand(command, 9, 0, 0, 200, 0, -1);
		}

		long readValue() throws Exception {
			int i;
			byte[] command = new byte[4];
			command[0] = 0;
			command[1] = 0;
			command[2] = 3;
			CashSession.this.sendCommand(command, 3, 0, 18, 200, 200, -1);
			int j = 0;
			int k = 1;
			for (i = 0; i < 6; i += 1) {
				if ((response[i] < 48) || (response[i] > 57)) {
					throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
				}
				j += k * (response[i] & 0xF);
				k *= 10;
			}
			return j;
		}
	}

	/**
	 * Every exchange sends a value as five ASCII digits and reads back six ASCII digits. A read
	 * resends the value last written, which is 0 until writeValue first runs.
	 */
	private final class DigitStringProtocol extends WeightProtocol {
		private long lastValue;
		private byte commandByte = (byte) 49;

		private DigitStringProtocol() { super(); }

		@Override
		CashSession.WeightReading readWeight() throws Exception {
			return new CashSession.WeightReading(readValue());
		}

		@Override
		void prepare() throws Exception {
			if (link.connected) {
				return;
			}
			link.params.parity = commandByte;
			link.params.dataBits = 0;
			link.params.timeout = 10;
			link.startTransport();
		}

		private long sendAndParse(long value) throws Exception {
			byte[] command = new byte[8];
			long v = value;
			// Remembered so that readValue can repeat the same command.
			lastValue = value;
			command[0] = 0;
			command[1] = 0;
			command[2] = 2;
			int i = 0;
			// Only the five lowest digits are sent, least significant first. For example, 1234
			// becomes 0,0,2,'4','3','2','1','0'.
			while (i < 5) {
				command[(i + 3)] = ((byte) (48L + v % 10L));
				v /= 10L;
				i += 1;
			}
			// Expects 17 bytes, waiting 400 for the first and 50 for each of the rest.
			CashSession.this.sendCommand(command, 8, 0, 17, 400, 50, -1);
			v = 0L;
			long x = 1L;
			i = 0;
			while (i < 6) {
				if ((CashSession.this.response[i] < 48) || (CashSession.this.response[i] > 57)) {
					throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
				}
				v += x * (CashSession.this.response[i] - 48);
				x *= 10L;
				i += 1;
			}
			return v;
		}

		@Override
		void writeValue(Basket.ItemRecord value) throws Exception {
			// The number parsed from the reply is not used here.
			sendAndParse(value.stock);
		}

		long readValue() throws Exception {
			return sendAndParse(lastValue);
		}
	}

	/**
	 * Uses the same ENQ, ACK and DC1 handshake as LegacyStxProtocol, but reads a 12-byte frame
	 * with no checksum and takes its number from positions 2 to 8.
	 */
	private final class TimedWeightProtocol extends WeightProtocol {
		private byte commandByte = (byte) 2;

		private TimedWeightProtocol() { super(); }

		@Override
		CashSession.WeightReading readWeight() throws Exception {
			return new CashSession.WeightReading(readValue());
		}

		@Override
		void prepare() throws Exception {
			if (link.connected) {
				return;
			}
			link.params.parity = commandByte;
			link.params.dataBits = 0;
			link.params.timeout = 10;
			link.startTransport();
		}

		@Override
		void writeValue(Basket.ItemRecord value) {
		}

		long readValue() throws Exception {
			// Send ENQ and expect a single byte back
			byte[] scaleCommand = new byte[5];
			scaleCommand[0] = 5;
			sendCommand(scaleCommand, 1, 0, 1, 500, 0, -1);
			// .. then validate the acknowledgement (ACK)
			if (response[0] != 6)
				throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
			// .. now send (DC1) request for response
			scaleCommand[0] = 17;
			sendCommand(scaleCommand, 1, 0, 12, 500, 100, -1);
			// Validate the response frame: SOH 'S', padded number, then 'kg'
			if (bytesRead != 12 || response[0] != 1 || response[1] != 83)
				throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
			// Check the units part of the string
			if (response[9] != 107 || response[10] != 103)
				throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
			boolean dotFlag = false;
			int decimalPlaces = 1;
			long total = 0;
			int i = 2;
			// Skip leading white spaces (0x20..)
			while (i < 9 && response[i] == 32)
				i++;
			while (i < 9) {
				if (response[i] == 46) {
					if (dotFlag)
						throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
					dotFlag = true;
					++i;
					continue;
				}
				if (response[i] < 48 || response[i] > 57)
					throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
				// Accumulate the decimal digits
				total = total * 10L + (response[i] - 48);
				// Increment points number after dot
				if (dotFlag)
					++decimalPlaces;
				++i;
			}
			// Adjust points number before dot
			if (!dotFlag)
				decimalPlaces = 1;
			// Increase PRECISION value for 4 places
			while (decimalPlaces < 4) {
				// For example, "  12.50" gives total 1250 with decimalPlaces 3, which becomes
				// 12500 after one multiplication.
				total *= 10L;
				++decimalPlaces;
			}
			// Decrease PRECISION value to 4 places
			while (decimalPlaces > 4) {
				total /= 10L;
				--decimalPlaces;
			}
			return total;
		}
	}

	/**
	 * Reads the weight digits with command 10 and then four status bytes with command 14, allowing
	 * 5000 for the first byte of each reply.
	 */
	private final class WifiProtocol extends WeightProtocol {
		private byte commandByte = (byte) 2;

		private WifiProtocol() {
			super();
		}

		@Override
		CashSession.WeightReading readWeight() throws Exception {
			byte[] command = new byte[1];
			command[0] = 10;
			CashSession.this.sendCommand(command, 1, 0, 20, 5000, 0, -1);
			int i = 0;
			int j = 0;
			int k = 1;
			// Six raw digits, least significant first. For example, 5,2,0,0,0,0 gives 25.
			while (i < 6) {
				if ((CashSession.this.response[i] < 0) || (CashSession.this.response[i] > 9)) {
					throw new Exception(AppContext.getResourceString(R.string.e_scaleserror));
				}
				j += k * CashSession.this.response[i];
				k *= 10;
				i += 1;
			}
			command[0] = 14;
			sendCommand(command, 1, 0, 4, 5000, 0, -1);
			int unit;
			// Unit 15 applies only when bits 0x10 and 0x20 of status byte 1 are both clear;
			// otherwise it is 1. Bits 0x8 and then 0x4 of byte 0 override it, and 3 wins if both
			// are set.
			if (((CashSession.this.response[1] & 0x10) == 0) && ((CashSession.this.response[1] & 0x20) == 0)) {
				unit = 15;
			} else {
				unit = 1;
			}
			if ((CashSession.this.response[0] & 0x8) != 0) {
				unit = 2;
			}
			if ((CashSession.this.response[0] & 0x4) != 0) {
				unit = 3;
			}
			if ((CashSession.this.response[0] & 0x100) != 0) {
				i = 1;
			} else {
				i = 0;
			}
			// Shift the weight by the reported decimal position
			for (k = CashSession.this.response[1] & 3; k < 3; k++) j *= 10;
			boolean m = (j == 0) && (i == 0);
			// With scalesPort -2 the link is closed after every read, so the next request goes
			// through connect again.
			if (AppContext.scalesPort == -2)
				closeLink();
			// Bit 0x80 of byte 0 clear means valid, and the same bit set means stable. Bit 0x2
			// gives negative.
			return new CashSession.WeightReading(
					(CashSession.this.response[0] & 0x80) == 0,
					(CashSession.this.response[0] & 0x2) != 0,
					m,
					(short) unit, // Units
					(long) j, // Weight Value
					(CashSession.this.response[0] & 0x80) != 0
			);
		}

		@Override
		void prepare() throws Exception {
			if (link.connected)
				return;
			link.params.parity = commandByte;
			link.params.dataBits = 0;
			link.params.timeout = 10;
			link.startTransport();
			if (AppContext.scalesPort == -2) {
				String str = AppContext.scaleNetIp;
				if (str == null || str.isEmpty())
					str = "127.0.0.1";
				link.write(StringUtils.toAddressBytes(str), AppContext.scaleNetPort);
				link.writable = true;
			}
		}

		@Override
		void writeValue(Basket.ItemRecord value) throws Exception {
			byte[] command = new byte[7];
			int x = (int) value.stock;
			command[0] = 11;
			int ci = 1;
			while (ci < 7) {
				command[ci] = ((byte) (x % 10));
				x /= 10;
				ci += 1;
			}
			// Waits for a 2-byte reply that is not parsed, only to confirm the scale answered.
			CashSession.this.sendCommand(command, 7, 0, 2, 5000, 0, -1);
			if (AppContext.scalesPort == -2)
				closeLink();
		}
	}

	/**
	 * After this call the next start* call sees link as null and runs connect again, which builds
	 * a fresh protocol.
	 */
	final void closeLink() {
		if (link != null) {
			link.unregister();
			link = null;
		}
		protocol = null;
	}

	/**
	 * Chooses the protocol for AppContext.selectedScale. An id of 0 returns without setting
	 * anything. In simulated mode, ids 2 and 9 get a protocol with no link.
	 */
	final void connect() throws Exception {
		if (AppContext.selectedScale == 0)
			return;
		DeviceHandler handler = null;
		if ((AppContext.selectedScale == 2) && (simulated))
			handler = createCasModel();
		else {
			if ((AppContext.selectedScale == 9) && (simulated))
				handler = createBta60PlusModel();
			else {
				// This check runs only on the real-device path, not for the simulated ids.
				if (SettingsFragment.adminMode) {
					throw new Exception(AppContext.getResourceString(R.string.e_nodevicelicense));
				}
				// An existing link means connect already ran, so the current protocol is kept.
				if (CashSession.this.link != null)
					return;
				try {
					handler = AppContext.portHandlers;
					// Walks the AppContext.portHandlers list for the first handler whose vendorId
					// equals the selected id.
					while ((handler != null) && (handler.vendorId != AppContext.selectedScale))
						handler = handler.next;
					if (handler == null) {
						throw new Exception(AppContext.getResourceString(R.string.e_noscales));
					}
					CashSession.this.link = new SerialLink();
					// scalesPort 0 and -1 keep the default parameters of the new link.
					if (AppContext.scalesPort != 0) {
						if (AppContext.scalesPort == -2) {
							// Port -2 and explicit port numbers get their own parameter sets; only
							// the explicit case passes the port number.
							link.params = new Channel.ConnectionParams((byte) 1, (byte) 3);
						} else if (AppContext.scalesPort != -1) {
							link.params = new Channel.ConnectionParams((byte) 0, (byte) 2, AppContext.scalesPort);
						}
					}
					// protocol is assigned before requestTransport, so signalReady, which skips prepare while
					// protocol is null, can prepare it.
					this.protocol = ((WeightProtocol) handler.handleEvent(null, null));
					link.requestTransport();
					return;
				} catch (Exception ex) {
					// Both fields are cleared so that the next call starts over instead of seeing
					// a half-built link.
					link = null;
					protocol = null;
					throw ex;
				}
			}
		}
		this.protocol = ((WeightProtocol) handler.handleEvent(null, null));
	}

	/**
	 * Like startReadAsync, but on any failure the callback still runs on the main thread.
	 * primaryValue is not assigned when prepare or readWeight fails.
	 */
	final void startReadAsyncWithFallback(final Dialogs.DialogCallback callback) {
		// Each call starts a new thread. Locking the session makes the threads run one after
		// another, so the shared buffer and frame state are never interleaved.
		new Thread(new Runnable() { @Override public void run() { synchronized (CashSession.this) {
			try {
				if (AppContext.selectedScale == 0) {
					throw new Exception(AppContext.getResourceString(R.string.e_noscales));
				}
				// In simulated mode link stays null, so connect runs and creates a new protocol on
				// every call. simulatedCounter lives on the session, so it keeps increasing.
				if (link == null)
					connect();
				protocol.prepare();
				callback.primaryValue = protocol.readWeight();
				MainController.postToMain(new Runnable() { @Override public void run() {
					callback.onButton1(); } });
			} catch (Exception ex) {
				MainController.postToMain(new Runnable() { @Override public void run() {
					callback.onButton1(); } });
			}
		} } }).start();
	}

	/**
	 * On failure the error is shown to the user and the callback is not called.
	 */
	final void startReadAsync(final Dialogs.DialogCallback callback) {
		new Thread(new Runnable() { @Override public void run() { synchronized (CashSession.this) {
			try {
				if (AppContext.selectedScale == 0) {
					throw new Exception(AppContext.getResourceString(R.string.e_noscales));
				}
				if (link == null)
					connect();
				protocol.prepare();
				callback.primaryValue = protocol.readWeight();
				MainController.postToMain(new Runnable() { @Override public void run() {
					callback.onButton1(); } });
			} catch (Exception ex) {
				Dialogs.showErrorFromException(ex);
			}
		} } }).start();
	}

	/**
	 * Sends the item's stock value to the scale. onComplete runs on the main thread only if the
	 * send succeeds.
	 */
	final void startSendAsync(final Basket.ItemRecord item, final Runnable onComplete) {
		new Thread(new Runnable() { @Override public void run() { synchronized (CashSession.this) {
			try {
				if (AppContext.selectedScale == 0) {
					throw new Exception(AppContext.getResourceString(R.string.e_noscales));
				}
				if (link == null)
					connect();
				protocol.prepare();
				protocol.writeValue(item);
				MainController.postToMain(new Runnable() { @Override public void run() {
					onComplete.run(); } });
			} catch (Exception ex) {
				Dialogs.showErrorFromException(ex);
			}
		} } }).start();
	}
}
