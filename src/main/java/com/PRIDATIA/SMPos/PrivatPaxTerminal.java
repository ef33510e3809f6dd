/*
 * Drives a card payment terminal over a Channel. Each request is a UTF-8 JSON string ending in a
 * zero byte, and each reply is zero-terminated JSON taken from the channel's receive queue. Before
 * any payment, refund, cancel or report, initialize runs a one-time handshake (ping, identify,
 * reconnect) and sets ready, which disconnect clears to force it again. sendRequest blocks until a
 * reply or a deadline. Payment and cancel replies then pass through checkResponse and
 * parseTransaction to build a TransactionRecord and, depending on printMode, queued receipts.
 */
package com.PRIDATIA.SMPos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.json.JSONObject;

class PrivatPaxTerminal extends DeviceCommands.TerminalDriver {

	/**
	 * Encodes outgoing requests and decodes replies, so both directions use the same encoding.
	 */
	private final Charset charset = Charset.forName("UTF-8");
	/**
	 * Incoming packet being read byte by byte. It is kept between loop passes so one reply can
	 * span several packets.
	 */
	private Channel.Packet currentPacket = null;

	/**
	 * Runs for zReport. The merchant id comes from settings inside the terminal app, else from
	 * config.merchName. A reply without params.receipt, or a failed print, becomes a protocol
	 * error.
	 */
	private final void verify() throws Exception
	{
		String uid = isRunningInTerminalApp() ? getSetting(false, "0") : config.merchName;
		initialize();
		JSONObject response = sendRequest("{\"method\":\"Verify\",\"step\":0,\"params\":{\"merchantId\":\"" + uid + "\"}}", 30);
		try { ReceiptPrinter.printWithRetry(parseLines(response.getJSONObject("params").getString("receipt"))); }
		catch (Exception x) { throw new Exception(AppContext.getResourceString(R.string.term_prot)); }
	}

	/**
	 * Set only at the end of initialize and cleared by disconnect. While true, initialize skips
	 * the handshake.
	 */
	private boolean ready = false;

	/**
	 * Returns params of a successful reply. Example: responseCode 5 with errorDescription
	 * "Declined" prints any receipt, then throws term_prefix + " 5 Declined". A service message
	 * throws with its msgType, and a missing method throws protocol error " 3".
	 */
	private final JSONObject checkResponse(JSONObject response) throws Exception
	{
		String errorDescription;
		String serviceMessage = null;
		try
		{
			errorDescription = response.optString("errorDescription", "");
			if (response.getString("method").startsWith("ServiceMessage"))
			{
				serviceMessage = response.getJSONObject("params").getString("msgType");
			}
		}
		catch (Exception ex)
		{
			throw new Exception(AppContext.getResourceString(R.string.term_prot) + " 3");
		}
		if (serviceMessage != null)
		{
			throw new Exception(AppContext.getResourceString(R.string.term_prot) + " ServiceMessage " + serviceMessage);
		}
		JSONObject parameters;
		int responseCode;
		String receipt;
		try
		{
			parameters = response.getJSONObject("params");
			responseCode = parameters.getInt("responseCode");
			receipt = parameters.optString("receipt");
		}
		catch (Exception ex)
		{
			throw new Exception(AppContext.getResourceString(R.string.term_prot));
		}
		if (receipt == null) receipt = "";
		// A receipt sent with a failed response is still printed before the error is raised.
		if (responseCode != 0)
		{
			if (!receipt.isEmpty()) ReceiptPrinter.printWithRetry(parseLines(receipt));
			String errorCode = String.valueOf(responseCode) + ((errorDescription == null ? "" : errorDescription).isEmpty() ? "" : " " + errorDescription);
			throw new Exception(AppContext.getResourceString(R.string.term_prefix) + " " + errorCode);
		}
		return parameters;
	}

	/**
	 * Needs log, which open creates. It drops queued input and the half-read packet so stale bytes
	 * cannot join the next reply. It starts the transport only when not already connected.
	 */
	private final void ensureConnected() throws Exception
	{
		if (log == null) throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
		log.clearQueue();
		if (currentPacket != null)
		{
			currentPacket.recycle();
			currentPacket = null;
		}
		if (!log.connected)
		{
			if (!log.ready) throw new Exception(AppContext.getResourceString(R.string.term_notready));
			log.params.parity = 6;
			log.params.dataBits = 0;
			log.params.timeout = 10;
			log.startTransport();
			// Port index -2 selects network mode: the host address and port are written first, and
			// an empty host falls back to loopback.
			if (config.portIndex == -2)
			{
				String host = config.netIp;
				if (host == null || host.isEmpty()) host = "127.0.0.1";
				log.write(StringUtils.toAddressBytes(host), config.netPort);
			}
		}
		log.writable = true;
	}

	/**
	 * Writes the request plus a terminating zero byte, then collects bytes from queued packets up
	 * to the next zero byte. A timeout, an empty reply, bad JSON or a missing boolean "error" each
	 * disconnect before throwing. Only error true throws without disconnecting.
	 */
	private final JSONObject sendRequest(String json, final long timeoutSeconds) throws Exception
	{
		Channel.Packet packet = Channel.Packet.obtain();
		byte[] bytes = json.getBytes(charset);
		log.clearQueue();
		currentPacket = null;
		log.writable = true;
		Channel.Packet recycle;
		try
		{
			packet.writeBytes(bytes);
			packet.writeByte(0);
			recycle = log.exchange(packet);
		}
		finally
		{
			packet.recycle();
		}
		// The direct reply of exchange is not used; the answer arrives through receiveQueue.
		if (recycle != null) recycle.recycle();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Deadline in milliseconds. For example, 30 seconds gives endAt = now + 30000.
		long endAt = (System.nanoTime() / 1000000) + (timeoutSeconds * 1000);
		for (;;)
		{
			// A new packet is needed when there is none or the current one is fully read.
			if (currentPacket == null || currentPacket.readPos >= currentPacket.writePos)
			{
				long ms = endAt - (System.nanoTime() / 1000000);
				if (ms <= 0)
				{
					disconnect();
					throw new Exception(AppContext.getResourceString(R.string.term_timeout));
				}
				// receiveQueue is a linked list through next. The head is removed under queueLock.
				synchronized (log.queueLock)
				{
					if (log.receiveQueue == null)
					{
						// Waits only once. If the queue is still empty after waking, the call
						// counts as a timeout.
						log.queueLock.wait(ms);
					}
					Channel.Packet next = log.receiveQueue;
					if (next == null)
					{
						disconnect();
						throw new TerminalException(AppContext.getResourceString(R.string.term_timeout));
					}
					currentPacket = next;
					log.receiveQueue = next.next;
				}
			}
			packet = currentPacket;
			byte b = packet.readByte();
			// A zero byte ends the reply. Any bytes after it stay in currentPacket.
			if (b == 0) break;
			output.write(b);
		}
		if (output.size() == 0)
		{
			disconnect();
			throw new Exception(AppContext.getResourceString(R.string.term_timeout));
		}
		JSONObject response;
		try { response = new JSONObject(new String(output.toByteArray(), charset)); }
		catch (Exception x)
		{
			disconnect();
			throw new Exception(AppContext.getResourceString(R.string.term_prot) + " 0");
		}
		boolean error;
		try { error = response.getBoolean("error"); }
		catch (Exception x)
		{
			disconnect();
			throw new Exception(AppContext.getResourceString(R.string.term_prot) + " 1");
		}
		if (error)
		{
			String errorDescription = response.optString("errorDescription");
			JSONObject parameters = response.optJSONObject("params");
			int code = (parameters == null) ? 0 : parameters.optInt("responseCode", 0);
			// Example: responseCode 12 and description "X" give "12 X". Code 0 with an empty
			// description gives protocol error " 2".
			if (code > 0)
			{
				if (errorDescription == null) errorDescription = "";
				if (!errorDescription.isEmpty()) errorDescription = " " + errorDescription;
				errorDescription = String.valueOf(code) + errorDescription;
			}
			if (errorDescription.isEmpty()) throw new Exception(AppContext.getResourceString(R.string.term_prot) + " 2");
			throw new Exception(AppContext.getResourceString(R.string.term_prefix) + " " + errorDescription);
		}
		return response;
	}

	/**
	 * Errors while stopping are ignored, so this can be called on any failure path.
	 */
	private final void disconnect()
	{
		try
		{
			ready = false;
			log.stopTransport();
		}
		catch (Exception x)
		{
		}
	}

	/**
	 * Handshake order: reconnect, ping, reconnect, identify, reconnect, pause, then mark ready.
	 * Each request gets a 5 second timeout.
	 */
	private final void initialize() throws Exception {
		if (ready) return;
		disconnect();
		ensureConnected();
		// This request string begins with a zero byte.
		sendRequest("\0{\"method\":\"PingDevice\",\"step\":0}", 5L);
		disconnect();
		ensureConnected();
		sendRequest("{\"method\":\"ServiceMessage\",\"step\":0,\"params\":{\"msgType\":\"identify\"}}", 5L);
		disconnect();
		ensureConnected();
		// Pauses up to 3 seconds and returns early if this object is notified.
		synchronized (this)
		{
			wait(3000);
		}
		ready = true;
	}

	/**
	 * Only exchange differs from Channel: its failures are rethrown as TerminalException.
	 */
	private static final class PaxPacket extends Channel
	{
		@Override
		final void signalReady()
		{
			super.signalReady();
		}

		@Override
		final void stopIfConnected()
		{
			super.stopIfConnected();
		}

		@Override
		final void close()
		{
			super.close();
		}

		@Override
		final Packet enqueue(Packet packet)
		{
			return super.enqueue(packet);
		}

		@Override
		final Packet exchange(Packet packet)
		{
			try
			{
				return super.exchange(packet);
			}
			catch (Exception x)
			{
				// sneakyThrow always throws, so this throw never runs. It only tells the compiler
				// the branch ends here.
				throw sneakyThrow(new TerminalException(StringUtils.errorMessage(x)));
			}
		}

		// Throws a checked exception from a method that cannot declare it.
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
		{
			throw (T) thrown;
		}
	}

	/**
	 * Instances are created through the handler's getDriver.
	 */
	private PrivatPaxTerminal()
	{
	}

	/**
	 * Handler with id 19. Each getDriver call returns a new driver. The initializer block sets the
	 * settings screens it offers, default port 2000 and default merchant "00".
	 */
	final static AppContext.DeviceHandler createDriverInfo()
	{
		return new AppContext.DeviceHandler(19, "Privat PAX")
		{
			@Override
			DeviceCommands.TerminalDriver getDriver() {
				return new PrivatPaxTerminal();
			}
			{
				hasScaleList = false;
				hasTerminalId = false;
				hasPortList = true;
				defaultNetPort = 2000;
				hasNetwork = true;
				hasNetPort = true;
				hasPrintMode = true;
				hasAcquirer = true;
				hasMerch = true;
				defaultMerchName = "00";
			}
		};
	}

	/**
	 * Runs for xReport. It works the same way as verify but sends Audit.
	 */
	final private void audit() throws Exception
	{
		String uid = isRunningInTerminalApp() ? getSetting(false, "0") : config.merchName;
		initialize();
		JSONObject response = sendRequest("{\"method\":\"Audit\",\"step\":0,\"params\":{\"merchantId\":\"" + uid + "\"}}", 30);
		try { ReceiptPrinter.printWithRetry(parseLines(response.getJSONObject("params").getString("receipt"))); }
		catch (Exception x) { throw new Exception(AppContext.getResourceString(R.string.term_prot)); }
	}

	/**
	 * amount is set to the preformatted cid. rrn defaults to "no RRN". date is read by character
	 * position as day, month and year at 0-2, 3-5 and 6-10, and time as hour, minute and second at
	 * 0-2, 3-5 and 6-8.
	 */
	final TransactionRecord parseTransaction(JSONObject json, String cid)
	{
		TransactionRecord r = new TransactionRecord();
		r.acquirer = StringUtils.isEmpty(config.acquirer) ? null : config.acquirer;
		r.rrn = json.optString("rrn", "no RRN");
		r.amount = cid;
		r.receiptHead = json.optString("invoiceNumber", null);
		r.authorization = json.optString("approvalCode", null);
		String date = json.optString("date", null);
		if (date != null)
		{
			try
			{
				int day = Integer.valueOf(date.substring(0, 2));
				int month = Integer.valueOf(date.substring(3, 5));
				int year = Integer.valueOf(date.substring(6, 10));
				String time = json.optString("time", null);
				int hour = 0;
				int minute = 0;
				int second = 0;
				// Without a time, the timestamp falls at midnight of the given day.
				if (time != null)
				{
					hour = Integer.valueOf(time.substring(0, 2));
					minute = Integer.valueOf(time.substring(3, 5));
					second = Integer.valueOf(time.substring(6, 8));
				}
				// Calendar months are zero-based, hence month - 1.
				GregorianCalendar timestamp = new GregorianCalendar(year, month - 1, day, hour, minute, second);
				r.receiptTail = StringUtils.formatDateTime(timestamp.getTimeInMillis());
			}
			catch (Exception x)
			{
			}
		}
		r.paySystem = json.optString("issuerName", null);
		r.pan = json.optString("pan", null);
		r.terminalInfo = json.optString("merchant", null);
		r.terminalId = json.optString("terminalId", null);
		r.signature = json.optString("signVerif", null);
		r.receiptTextAlt = r.receiptText = json.optString("receipt", null);
		return r;
	}

	@Override
	final void open() throws Exception
	{
		// Repeated calls keep the existing channel.
		if (log != null) return;
		log = new PaxPacket();
		super.open();
	}

	@Override
	final void runAction(DeviceCommands.Action action, Runnable progressCallback, Runnable finishCallback, Object... args) throws Exception
	{
		// Only the two report actions are accepted, matching supports. finishCallback runs only
		// after success.
		switch (action)
		{
		case zReport:
			verify();
			break;
		case xReport:
			audit();
			break;
		default:
			throw new Exception(AppContext.getResourceString(R.string.e_badaction));
		}
		if (finishCallback != null) finishCallback.run();
	}

	/**
	 * amount is in minor units. A positive amount sends Purchase, while zero or negative sends
	 * Refund with rrn. Example: 12345 gives "123.45", and -500 gives Refund "5.00".
	 */
	@Override
	final String runPayment(long amount, String rrn) throws Exception
	{
		String uid = isRunningInTerminalApp() ? getSetting(false, "0") : config.merchName;
		initialize();

		String request = "{\"method\":\"";
		request += amount > 0 ? "Purchase" : "Refund";
		request += "\",\"step\":0,\"params\":{";

		if (amount > 0)
		{
			request += "\"amount\":\"" + String.format("%d.%02d", amount / 100, amount % 100) + "\",";
			request += "\"discount\":\"\",";
		}
		else
		{
			amount = -amount;
			request += "\"amount\":\"" + String.format("%d.%02d", amount / 100, amount % 100) + "\",";
			request += "\"rrn\":\"" + rrn + "\",";
			request += "\"discount\":\"\",";
		}

		request += "\"facepay\":\"false\",";

		request += "\"merchantId\":\"" + uid + "\"}}";

		// Formatted after negation, so refunds are recorded as positive amounts.
		String cid = StringUtils.formatMoney(amount);

		JSONObject response = checkResponse(sendRequest(request, 300));

		TransactionRecord ri = parseTransaction(response, cid);
		ri.refundRrn = rrn;

		// printMode 2 queues the receipt built with true. Mode 3 also queues the one built with
		// false.
		if (config.printMode == 2 || config.printMode == 3)
			addPendingList(buildReceipt(ri, true));

		if (config.printMode == 3)
			addPendingList(buildReceipt(ri, false));

		return serializeRecord(ri);
	}

	@Override
	final boolean supports(DeviceCommands.Action action)
	{
		switch (action)
		{
		case zReport:
		case xReport:
			return true;
		default:
			return false;
		}
	}

	@Override
	void rejectPaymentImpl(long amount, String data) throws Exception
	{
		// Cancels by the invoice number stored as receiptHead in the original serialized record.
		TransactionRecord req = parseRecord(data);

		initialize();

		JSONObject response = checkResponse(sendRequest("{\"method\":\"Withdrawal\",\"step\":0,\"params\":{\"invoiceNumber\":\"" + req.receiptHead + "\"}}", 300));

		TransactionRecord ri = parseTransaction(response, StringUtils.formatMoney(amount));

		// With printMode 0 nothing is printed, though the terminal reply has already been checked.
		if (config.printMode == 0) return;

		ArrayList<PrintLine> rl = buildReceipt(ri = parseTransaction(response, ri.amount), true);

		// The cancelled heading is inserted as the first receipt line.
		rl.add(0, new PrintLine(AppContext.getResourceString(R.string.term_canceled), true, true, false));

		addPendingList(rl);
	}

	/**
	 * Only delegates to the base driver.
	 */
	@Override
	void release()
	{
		super.release();
	}

}
