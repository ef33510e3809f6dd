/*
 * Drives a payment terminal over a channel with a framed binary protocol, and relays TCP or TLS
 * socket traffic that the terminal asks the host to carry. Each operation calls initSession, sends
 * a command with sendCommand, and then reads frames in receiveFrame until a result frame arrives.
 * While a transaction runs, socket-instruction frames go to handleSocketFrame, which opens, writes
 * to or closes a local socket. A reader thread queues data received on that socket, and
 * receiveFrame forwards it to the terminal between frames. Replies are tag-length-value fields,
 * which parseFields turns into a map keyed by tag and buildTransaction turns into printable
 * records.
 */
package com.PRIDATIA.SMPos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

/**
 * Terminal driver that runs payments, refunds, cancellations, last-receipt copies and X/Z reports
 * through a single framed command channel.
 */
class TerminalProtocolClient extends DeviceCommands.TerminalDriver {

    /**
     * One decoded frame: kind is the second byte after the start marker, code is the third byte,
     * and payload holds the body between the length bytes and the LRC, or null when that body is
     * empty.
     */
    private static final class Frame {
        byte kind;
        byte code;
        ByteBuffer payload;
    }

    private int sequence = 0;

    // Current buffer for the reader/writer
    private Channel.Packet currentChunk = null;

    // Unsolicited frames received while waiting for a command response
    private final ArrayList queuedFrames = new ArrayList();

    // Data chunks received from the socket
    private final ArrayList receivedChunks = new ArrayList();

    // Reset before each exchange
    private String pendingRequest;

    private final HashMap fields = new HashMap();

    // Id of the socket reader thread; the thread exits when this changes
    private volatile long readerThreadId = 0;

    /**
     * Local socket opened on the terminal's request; null whenever no relayed connection is open.
     */
    private Socket socket = null;
    private InputStream input;
    private OutputStream output;

    /**
     * Last socket-side error text; checkFrame appends it to the next failure message, and
     * initSession clears it.
     */
    private String errorMessage = null;
    // Read buffer size reported by the terminal, queried once
    private int readBufferSize = 0;

    private TerminalProtocolClient() {
    }

    /**
     * Builds the device profile with fixed id 12, network support on default port 2000, and
     * print-mode and acquirer settings, but no terminal id, serial port list or merchant field.
     */
    static final AppContext.DeviceHandler createProfile() {
        return new AppContext.DeviceHandler(12, "Exellio") {
            {
                hasScaleList = true;
                hasTerminalId = false;
                hasPortList = false;
                defaultNetPort = 2000;
                hasNetwork = true;
                hasNetPort = true;
                hasPrintMode = true;
                hasAcquirer = true;
                hasMerch = false;
                defaultMerchName = "";
            }

            @Override
            DeviceCommands.TerminalDriver getDriver() {
                // Each call makes a new driver, so session state such as queues and the cached
                // buffer size belongs to one driver instance.
                return new TerminalProtocolClient();
            }
        };
    }

    @Override
    void open() throws Exception {
        // A channel that already exists is reused, so repeated open calls do not create a second
        // connection.
        if (log != null) return;
        // Create the connection object, then open it
        log = new SafeChannel();
        super.open();
    }

    @Override
    final void runAction(DeviceCommands.Action action, Runnable onStart, Runnable onComplete, Object... args) throws Exception {
        // The four cases here must match supports(); any other action throws before onComplete can
        // run.
        switch (action) {
            case printLast:
                printLast5(null);
                break;
            case zReport:
                printReport(true);
                break;
            case xReport:
                printReport(false);
                break;
            case verifyConnection:
                verifyConnection2();
                break;
            default:
                throw new Exception(AppContext.getResourceString(R.string.e_badaction));
        }
        // Runs only after the action returns normally, because a thrown exception skips this step.
        if (onComplete != null) {
            onComplete.run();
        }
    }

    @Override
    final boolean supports(DeviceCommands.Action action) {
        switch (action) {
            case printLast: case zReport: case xReport: case verifyConnection:
                return true;
            default:
                return false;
        }
    }

    @Override
    void release() {
        super.release();
    }

    /**
     * Makes sure the channel can carry a new exchange. It drops queued outgoing packets and any
     * partly read input, then brings up the transport only when the channel is not already
     * connected.
     */
    private final void ensureReady() throws Exception {
        Channel conn = log;
        if (conn == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }
        // Remove any pending packages waiting to be sent
        conn.clearQueue();
        // Any unread bytes left from an earlier exchange are thrown away, so receiveFrame starts
        // with fresh input.
        if (currentChunk != null) {
            currentChunk.recycle();
            currentChunk = null;
        }
        if (!conn.connected) {
            // If the channel is already ready, waiting is skipped. Otherwise only params.type 2
            // can be waited for, and every other type fails as not ready.
            if (!conn.ready) {
                // Only this channel type can be brought up from here
                if (conn.params.type == 2) {
                    try {
                        conn.awaitReady();
                    } catch (Exception e) {
                        throw new Exception(AppContext.getResourceString(R.string.term_notready) + " - " + StringUtils.errorMessage(e));
                    }
                } else {
                    throw new Exception(AppContext.getResourceString(R.string.term_notready));
                }
            }
        } else {
            // An already connected channel keeps its current parameters, and no address is written
            // to it again.
            return;
        }
        // Configure the channel parameters
        conn.params.parity = 6;
        conn.params.dataBits = 0;
        conn.params.timeout = 10;
        // Parameters are set before startTransport so that the transport starts with them.
        conn.startTransport();

        AppContext.SessionState state = config;
        // With portIndex -2 the configured IP and port are written to the channel after start-up;
        // a null IP is sent as an empty string.
        if (state.portIndex == -2) {
            String msg = state.netIp;
            if ((msg == null) || msg.isEmpty()) msg = "";
            conn.write(StringUtils.toAddressBytes(msg), state.netPort);
        }
    }

    /**
     * Channel that passes every call through to its parent, except that exchange turns any failure
     * into a TerminalException.
     */
    private static final class SafeChannel extends Channel {
        @Override
        void stopIfConnected() {
            super.stopIfConnected();
        }

        @Override
        void close() {
            super.close();
        }

        @Override
        void signalReady() {
            super.signalReady();
        }

        @Override
        Packet enqueue(Packet packet) {
            return super.enqueue(packet);
        }

        /**
         * Exceptions from the base exchange are rethrown as TerminalException through sneakyThrow,
         * so callers see the terminal error type even though the override declares no checked
         * exception.
         */
        @Override
        Packet exchange(Packet packet) {
            try {
                return super.exchange(packet);
            } catch (Exception ex) {
                // The type argument makes the compiler treat the throw as unchecked; because
                // generics are erased at run time, the original TerminalException itself reaches
                // the caller.
                throw SafeChannel.<RuntimeException>sneakyThrow(new DeviceCommands.TerminalDriver.TerminalException(StringUtils.errorMessage(ex)));
            }
        }

        // Throws any exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast is erased, so nothing is checked at run time and the argument is thrown
            // unchanged.
            throw (T) thrown;
        }
    }

    private final void closeSocket() {
        // Clearing the id before closing makes the reader thread leave its loop and ignore the
        // read error that the close causes.
        readerThreadId = 0;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ign) {
            }
        }
        socket = null;
    }

    /**
     * Connects a socket of the given type, with timeout in seconds, and starts a reader thread.
     * The thread runs only while readerThreadId equals its own id, so a later close or open
     * retires it.
     */
    private final void openSocket(int type, String host, int port, int timeout) throws Exception {
        // Socket type: 1 = plain TCP, 3 = TLS
        if (type == 1) {
            // Type 1 is a plain unencrypted socket.
            socket = new Socket();
        } else if (type == 3) {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null arguments make the context use the platform's default key managers, trust
            // managers and random source.
            ctx.init(null, null, null);
            SSLSocket tls = (SSLSocket) ctx.getSocketFactory().createSocket();
            // The host's certificate must name the host connected to
            SSLParameters params = tls.getSSLParameters();
            // Setting the HTTPS algorithm turns on host name checking during the TLS handshake.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            tls.setSSLParameters(params);
            socket = tls;
        } else {
            throw new Exception("Invalid socket type " + type);
        }
        // The connect timeout is the seconds value converted to milliseconds, e.g. a timeout of 5
        // allows 5000 ms.
        socket.connect(new InetSocketAddress(host, port), 1000 * timeout);
        socket.setSoTimeout(1000 * 1000 * timeout);
        input = socket.getInputStream();
        output = socket.getOutputStream();
        // Start the monitoring thread
        Thread rdThr = new Thread(new Runnable() {
            @Override
            public void run() {
                // If the flag changes, we will exit
                final long myId = Thread.currentThread().getId();
                try {
                    // Read buffer
                    byte[] buff = new byte[readBufferSize];
                    // The thread runs until its id stops matching or the stream reaches end of
                    // stream. The buffer size is the readBufferSize that initSession fetched
                    // earlier.
                    while (readerThreadId == myId) {
                        // Read as much as possible
                        int rd = input.read(buff);
                        // Nothing read, try again
                        if (rd == 0) continue;
                        // EOF, exit
                        if (rd < 0) break;
                        // The data is forwarded to the terminal by the waiting thread.
                        // The thread id is checked again before the push, as the socket may have been closed meanwhile.
                        // We also notify the thread which can be waiting for data
                        byte[] chunk = new byte[rd];
                        // Each read is copied into its own array, because buff is reused on the
                        // next read.
                        System.arraycopy(buff, 0, chunk, 0, rd);
                        // A close can happen while read() is blocked, so the id is checked again
                        // to keep late data out of the queue.
                        if (readerThreadId != myId) {
                            break;
                        }
                        // Adding under queueLock and calling notifyAll wakes receiveFrame, which
                        // waits on the same lock for input.
                        synchronized (log.queueLock) {
                            receivedChunks.add(chunk);
                            log.queueLock.notifyAll();
                        }
                    }
                } catch (Exception e) {
                    // The socket could be closed asynchronously
                    // Ensure this error is ignored in this case
                    if (readerThreadId == myId) {
                        // Stored errors are reported later by checkFrame, attached to the next
                        // failed frame check.
                        errorMessage = "RxErr " + StringUtils.errorMessage(e);
                    }
                }
            }
        });
        // The id is set before start(), so the new thread sees its own id on the first loop check.
        readerThreadId = rdThr.getId();
        rdThr.start();
    }

    /**
     * Carries out a socket instruction from the terminal. The first payload byte selects open (1),
     * close (2) or send (3), and each path replies with command 64 code 2 so the terminal learns
     * the result.
     */
    private final void handleSocketFrame(Frame frame) throws Exception {
        // Any other subcommand value is consumed and no reply is sent.
        switch (frame.payload.get()) {
            case 1:
                // Open a socket
                try {
                    // An existing socket is always closed before a new one is opened, so at most
                    // one relayed connection exists.
                    closeSocket();
                    int cnt = frame.payload.get();
                    // A count other than 1 throws into the catch below, which sends the failure
                    // reply.
                    if (cnt != 1) {
                        throw new Exception("Multiple socket connection is not supported");
                    }
                    // 1 selects plain TCP and 3 selects TLS, as handled by openSocket.
                    int stype = frame.payload.get();
                    // Consumes the four IPv4 address bytes, each masked to an unsigned value.
                    String ipv4 = String.format(Locale.US, "", frame.payload.get() & 0xFF, frame.payload.get() & 0xFF, frame.payload.get() & 0xFF, frame.payload.get() & 0xFF);
                    // Two-byte big-endian port; masking keeps the high byte unsigned, e.g. bytes
                    // 0x07 0xD0 give 2000.
                    int port = ((frame.payload.get()) << 8) & 0xFF00  | (frame.payload.get() & 0xFF);
                    // Two-byte big-endian timeout in seconds, decoded the same way as the port.
                    int timeout = ((frame.payload.get()) << 8) & 0xFF00  | (frame.payload.get() & 0xFF);
                    openSocket(stype, ipv4, port, timeout);
                    // An empty reply reports success; checkFrame throws if the terminal then
                    // answers with a nonzero code.
                    checkFrame(sendCommand((byte) 64, (byte) 2, new byte[] {}));
                } catch (Exception e) {
                    try {
                        // A failed open is reported with the payload {1, 1}; a failure of this
                        // reply is ignored so the original error is kept.
                        sendCommand((byte) 64, (byte) 2, new byte[] {1, 1});
                    } catch (Exception ign) {
                    }
                    // The saved text is appended to the next checkFrame failure message.
                    errorMessage = StringUtils.errorMessage(e);
                }
                break;
            case 2:
                // Close the socket
                closeSocket();
                // The close is acknowledged even when no socket was open.
                checkFrame(sendCommand((byte) 64, (byte) 2, new byte[]{}));
                break;
            case 3:
                // Send data over the socket
                if (socket == null) {
                    // With no socket open, the data is discarded but still acknowledged, so the
                    // terminal does not stall.
                    checkFrame(sendCommand((byte) 64, (byte) 2, new byte[]{}));
                } else {
                    try {
                        // Skip the leading byte
                        frame.payload.get();
                        // This is the actual socket data that gets transmitted
                        int sz = frame.payload.remaining();
                        if (sz > 0) {
                            byte[] dt = new byte[sz];
                            frame.payload.get(dt);
                            // The bytes after the skipped byte, up to the end of the frame, go
                            // unchanged to the socket.
                            output.write(dt);
                        }
                        // The acknowledgement is sent only after the write has finished.
                        checkFrame(sendCommand((byte) 64, (byte) 2, new byte[]{}));
                    } catch (Exception e) {
                        try {
                            // On a write failure an empty reply is still sent, and the error is
                            // kept in errorMessage.
                            sendCommand((byte) 64, (byte) 2, new byte[]{});
                        } catch (Exception ign) {
                        }
                        errorMessage = StringUtils.errorMessage(e);
                    }
                }
                break;
        }
    }

    /**
     * Fetches the last transaction's fields from the terminal and prints them as a copy receipt.
     * With printMode 0 the fields are still fetched but nothing is printed.
     */
    private final void printLast5(String name) throws Exception {
        initSession();
        HashMap map = queryFields();
        if (config.printMode == 0) {
            return;
        }
        // sentValue 0 makes buildTransaction take the amount from tag 0x81 in the terminal data.
        DeviceCommands.TerminalDriver.TransactionRecord rc = buildTransaction(0, map);
        Integer status = Integer.valueOf((String) map.get(57104));
        // Status comes from tag 0xDF10; any value other than 1 copies the rrn into refundRrn.
        if (status != 1) {
            rc.refundRrn = rc.rrn;
        }
        ArrayList lines = buildReceipt(rc, true);
        // The copy marker is inserted at index 0, so it prints above the receipt body.
        lines.add(0, new PrintLine(AppContext.getResourceString(R.string.term_copy), true, true, false));
        ReceiptPrinter.printWithRetry(lines);
    }

    /**
     * Counts and sums payments, refunds and cancellations from the terminal's stored records,
     * sends the Z command if requested, and prints the totals. The stored records are read before
     * the Z command is sent.
     */
    private final void printReport(boolean fiscal) throws Exception {
        // The request used for query
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Asks for four tags in every record: status, error, class and amount.
        writeTag(out, 0xDF10);
        writeTag(out, 0xDF05);
        writeTag(out, 0xDF12);
        writeTag(out, 0x81);
        byte[] req =  out.toByteArray();
        out.reset();
        long nPayProc = 0;
        long vPayProc = 0;
        long nRfdProc = 0;
        long vRfdProc = 0;
        long nCanProc = 0;
        long vCanProc = 0;
        // Transaction loop as well as error handling
        if (config.printMode != 0) {
            // Reading and tallying are skipped when printMode is 0, because the totals would not
            // be printed.
            initSession();
            // The first call passes index 1 and every later call passes 2. The loop ends when
            // readRecord returns null.
            HashMap field = readRecord(1, req);
            while (field != null) {
                try {
                    // A record with a missing or non-numeric field throws inside this try and is
                    // skipped without affecting the totals.
                    Integer status = Integer.valueOf((String) field.get(0xDF10));
                    Integer amount = Integer.valueOf((String) field.get(0x81));
                    Integer error = Integer.valueOf((String) field.get(0xDF05));
                    Integer trncls = Integer.valueOf((String) field.get(0xDF12));
                    AppContext.logInfo(5, "" + status + " " + amount + " " + error + " " + trncls);
                    // Only records with error 0 and a class other than 1 are counted; the rest are
                    // logged as bad.
                    if ((error == 0) && (trncls != 1)) {
                        // Status 1 counts as a payment, 0x07 as a refund and 0x12 as a
                        // cancellation; any other status is ignored.
                        switch (status) {
                            case 1:
                                vPayProc += amount;
                                nPayProc++;
                                break;
                            case 0x07:
                                vRfdProc += amount;
                                nRfdProc++;
                                break;
                            case 0x12:
                                vCanProc += amount;
                                nCanProc++;
                                break;
                        }
                    } else {
                        AppContext.logInfo(5, "Bad transaction");
                    }
                } catch (Exception ign) {

                }
                // Next record
                field = readRecord(2, req);
            }
        }
        // For a Z report, send the report command to the terminal
        if (fiscal) {
            initSession();
            // The Z command (payload {10}) is sent after tallying and even when printMode is 0, so
            // a Z report is always executed on the terminal.
            checkFrame(exchange((byte) 1, new byte[]{10}));
        }
        // With printMode 0, a Z report has been sent but nothing is printed.
        if (config.printMode == 0) {
            return;
        }
        // Print the report
        try {
            // Each section prints its count and its amount formatted as money, followed by a
            // closing timestamp.
            ArrayList lines = new ArrayList();
            lines.add(new PrintLine(AppContext.getResourceString(fiscal ? R.string.term_zreport_CAPS : R.string.term_xreport_CAPS), true, false, true));
            lines.add(new PrintLine("-"));
            lines.add(new PrintLine(AppContext.getResourceString(R.string.term_payments_CAPS), true, false, false));
            lines.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(nPayProc)));
            lines.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(vPayProc)));
            lines.add(new PrintLine("-"));
            lines.add(new PrintLine(AppContext.getResourceString(R.string.term_refunds_CAPS), true, false, false));
            lines.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(nRfdProc)));
            lines.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(vRfdProc)));
            lines.add(new PrintLine("-"));
            lines.add(new PrintLine(AppContext.getResourceString(R.string.term_canceled_CAPS), true, false, false));
            lines.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(nCanProc)));
            lines.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(vCanProc)));
            lines.add(new PrintLine("-"));
            lines.add(new PrintLine(StringUtils.formatDateTime(System.currentTimeMillis()), true, false, false));
            ReceiptPrinter.printWithRetry(lines);
        } catch (Exception e) {
            // Print failures are shown in a dialog and not rethrown, because the Z command has
            // already been sent by this point.
            Dialogs.showError(AppContext.getResourceString(R.string.term_prefix) + " " + StringUtils.errorMessage(e));
        }
    }

    /**
     * Runs command 1 with payload {0x0E} through the full exchange and checks that the reply
     * parses. A protocol failure throws before the dialog is shown.
     */
    private final void verifyConnection2() throws Exception {
        parseFields(exchange((byte) 0x01, new byte[]{0x0E}).payload);
        Dialogs.showInfo("");
    }

    /**
     * Requests the fixed tag list from writeFieldRequest with command 61 code 2 and parses the
     * reply. The reply code is not checked here.
     */
    private final HashMap queryFields() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeFieldRequest(out);
        return parseFields(sendCommand((byte) 61, (byte) 2, out.toByteArray()).payload);
    }

    // Returns null when there are no more records
    private final HashMap readRecord(int index, byte[] request) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The record index goes first as two big-endian bytes, followed by the requested tag list.
        out.write((index >> 8) & 0xFF);
        out.write((index >> 0) & 0xFF);
        out.write(request);
        Frame frame = sendCommand((byte) 61, (byte) 4, out.toByteArray());
        // Code 0x08 marks the end of the records and is checked before checkFrame, which would
        // treat it as an error.
        if (frame.code == 0x08) {
            return null;
        }
        checkFrame(frame);
        return parseFields(frame.payload);
    }

    // Decodes packed BCD digits, most significant byte first
    private final long decodeBcd(byte[] data, int len) {
        // Each byte holds two decimal digits, so each step to the left multiplies the place value
        // by 100.
        long ret = 0;
        long order = 1;
        for (int i = 0; i < len; i++) {
            // Bytes are read from last to first. For example, {0x12, 0x34} gives 34 × 1 + 12 × 100
            // = 1234.
            int byt = data[len - i - 1];
            int digit1 = (byt >> 4) & 0x0F;
            int digit2 = (byt >> 0) & 0x0F;
            ret += (digit1 * 10 + digit2 ) * order;
            order *= 100;
        }
        return ret;
    }

    // Parse all fields
    private final HashMap parseFields(ByteBuffer payload) throws Exception {
        // Keys are Integer tags and values are Strings. When a tag repeats, the later value
        // replaces the earlier one.
        final HashMap ret = new HashMap();
        String val;
        while (payload.hasRemaining()) {
            // TLV value
            int tag;
            int len;
            byte[] data;
            try {
                // The tag is read as an unsigned byte.
                tag = payload.get() & 0xFF;
                // A first byte whose low five bits are all set (such as 0x9F, 0xDF or 0x5F) is
                // followed by a second tag byte. For example, 0x9F 0x41 gives tag 0x9F41.
                if ((tag & 0x001F) == 0x001F) {
                    tag = (tag << 8) | (payload.get() & 0xFF);
                }
                // The length is a single unsigned byte, so a value holds at most 255 bytes.
                len = payload.get() & 0xFF;
                data = new byte[len];
                payload.get(data);
            } catch (Exception e) {
                // A payload that ends inside a tag, length or value is reported as protocol error
                // (3).
                throw new Exception(AppContext.getResourceString(R.string.term_prot) + " (3)");
            }
            Integer key = tag;
            try {
                switch (tag) {
                    // Both date and time tags hold three bytes of two BCD digits each; a value
                    // with a zero byte or a different length is not stored.
                    case 0x9a:
                        // Three BCD bytes, kept only when all are set; errors are ignored
                        try {
                            val = null;
                            if (len == 3) {
                                if (data[0] != 0 && data[1] != 0 && data[2] != 0) {
                                    val = String.format(Locale.US, "", (data[0] >> 4 & 0x0F) * 10 + (data[0] & 0x0F), (data[1] >> 4 & 0x0F) * 10 + (data[1] & 0x0F), (data[2] >> 4 & 0x0F) * 10 + (data[2] & 0x0F));
                                    ret.put(key, val);
                                }
                            }
                        } catch (Exception ign) {
                        }
                        break;
                    case 0x9f21:
                        try {
                            val = null;
                            if (len == 3) {
                                if (data[0] != 0 && data[1] != 0 && data[2] != 0) {
                                    val = String.format(Locale.US, "", (data[0] >> 4 & 0x0F) * 10 + (data[0] & 0x0F), (data[1] >> 4 & 0x0F) * 10 + (data[1] & 0x0F), (data[2] >> 4 & 0x0F) * 10 + (data[2] & 0x0F));
                                    ret.put(key, val);
                                }
                            }
                        } catch (Exception ign) {
                        }
                        break;
                    // Big-endian unsigned integers of any length up to 8 bytes; e.g. 00 00 05 DC
                    // gives 1500.
                    case 0x81: case 0x9f26: case 0xdf04: case 0xdf05: case 0xdf06: case 0xdf0b:
                    case 0xdf10: case 0xdf12: case 0xdf23: case 0xdf25: case 0xdf60: case 0xdf79:
                        // Integer field
                        val = null;
                        long ival = 0;
                        for (int i = 0; i < len; i++) {
                            ival = ival << 8;
                            ival |= ((int)data[i] & 0xFF);
                        }
                        switch (tag) {
                            case 0xdf25:
                                // Card-entry codes are remapped: 1 becomes "2", 2 becomes "0" and
                                // 0 becomes "1". Any other value goes to the next tag without
                                // storing anything.
                                if ((int) ival == 1) val = "2";
                                else if ((int) ival == 2) val = "0";
                                else if ((int) ival == 0) val = "1";
                                else continue;
                                break;
                            case 0xdf79:
                                // Codes 1 to 4 map to fixed scheme names; any other code is stored
                                // as "Unknown" followed by the number.
                                switch ((int)ival) {
                                    case 1: val = "Borica"; break;
                                    case 2:  val = "Visa"; break;
                                    case 3:  val = "Mastercard"; break;
                                    case 4: val = "Maestro"; break;
                                    default: val = "Unknown " + ival; break;
                                }
                                break;
                            default:
                                val = String.valueOf(ival);
                                break;
                        }
                        ret.put(key, val);
                        break;
                    case 0x9f06:
                        // BCD field, truncated to 32 bits
                        val = null;
                        // The cast keeps only the low 32 bits of the decoded number.
                        ival = (int) decodeBcd(data, len);
                        val = String.valueOf(ival);
                        ret.put(key, val);
                        break;
                    case 0x9f41:
                        // BCD field
                        val = null;
                        // Kept as a full long, so up to 18 BCD digits fit without loss.
                        ival = decodeBcd(data, len);
                        val = String.valueOf(ival);
                        ret.put(key, val);
                        break;
                    case 0x5f20: case 0x9f16: case 0x9f1c: case 0xdf00: case 0xdf07: case 0xdf08: case 0xdf09: case 0xdf0a:
                    case 0xdf13: case 0xdf28: case 0xdf29: case 0xdf2e: case 0xdf2f: case 0xdf30: case 0xdf31: case 0xdf61: case 0xdf62:
                        // Text field, trailing control characters are dropped
                        val = null;
                        while (len > 0 && (data[len - 1] & 0xFF) < 0x20) len--;
                        // A value made only of control characters is not stored at all.
                        if (len == 0) break;
                        // Text is decoded with the application's default charset after the
                        // trailing bytes below 0x20 are trimmed.
                        val = new String(data, 0, len, AppContext.defaultCharset);
                        ret.put(tag, val);
                        break;
                    // Tags not listed are read and skipped, so new tags from the terminal do not
                    // break parsing.
                    default:
                        // Ignored fields
                        break;
                }
            } catch (Exception e) {
                // Any failure while decoding a value becomes a protocol error that includes the
                // tag.
                throw new Exception(AppContext.getResourceString(R.string.term_prot) + " tag " + String.format("", tag) + " " + StringUtils.errorMessage(e));
            }
        }
        return ret;
    }

    /**
     * Writes one byte for tags up to 0xFF and two big-endian bytes otherwise; e.g. 0x81 gives 81
     * and 0x9F41 gives 9F 41.
     */
    private final void writeTag(ByteArrayOutputStream out, int tag) {
        if ((tag & 0xFF00) != 0) out.write(tag >> 8);
        out.write(tag);
    }

    /**
     * Writes the tag, a length of 4, then the value as a big-endian 32-bit number; e.g. tag 0x81
     * with value 1500 gives 81 04 00 00 05 DC.
     */
    private final void writeTagInt(ByteArrayOutputStream out, int tag, int value) {
        writeTag(out, tag);
        out.write(4);
        out.write((byte)(value >> 24));
        out.write((byte)(value >> 16));
        out.write((byte)(value >> 8));
        out.write((byte)value);
    }

    private final void writeTagString(ByteArrayOutputStream out, int tag, String val) throws Exception {
        writeTag(out, tag);
        byte[] value = val.getBytes(AppContext.defaultCharset);
        // Values are limited to 255 bytes, because the length field is a single byte.
        if (value.length > 255) {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected) +
                " tag "+ tag);
        }
        out.write(value.length);
        if (value.length > 0) out.write(value);
    }

    /**
     * digCount is a byte count, not a digit count. Each byte holds two digits and the least
     * significant pair is in the last byte, so digCount 4 and value 1234 give 00 00 12 34.
     */
    private final void writeBcd(ByteArrayOutputStream out, int tag, int digCount, int value) throws IOException {
        writeTag(out, tag);
        out.write(digCount);
        byte[] req = new byte[digCount];
        // Digits that do not fit in digCount bytes are dropped from the top.
        for (int i = req.length - 1; i >= 0; i--) {
            req[i] = (byte) (value % 10);
            value /= 10;
            req[i] |= (byte) ((value % 10) << 4);
            value /= 10;
        }
        out.write(req);
    }

    /**
     * The tags requested to build a full receipt; the order here is the order sent to the
     * terminal.
     */
    private final void writeFieldRequest(ByteArrayOutputStream out) {
        writeTag(out, 0x9f41);
        writeTag(out, 0xdf31);
        writeTag(out, 0xdf13);
        writeTag(out, 0x9f1c);
        writeTag(out, 0xdf0a);
        writeTag(out, 0xdf07);
        writeTag(out, 0xdf08);
        writeTag(out, 0x9f16);
        writeTag(out, 0xdf62);
        writeTag(out, 0xdf09);
        writeTag(out, 0xdf05);
        writeTag(out, 0xdf06);
        writeTag(out, 0xdf25);
        writeTag(out, 0xdf10);
        writeTag(out, 0x81);
        writeTag(out, 0xdf61);
        writeTag(out, 0xdf79);
        writeTag(out, 0x9f06);
        writeTag(out, 0x9a);
        writeTag(out, 0x9f21);
    }

    /**
     * Reads bytes from the channel until a complete frame passes its LRC check. When forCommand is
     * true, frames of nonzero kind are queued, and the first frame of kind 0 is returned.
     * Otherwise the first complete frame is returned, and socket data waiting between frames is
     * forwarded to the terminal.
     */
    private final Frame receiveFrame(long timeoutSecs, boolean forCommand) throws Exception {
        // Frames of other kinds received while waiting for a command response are queued.
        // When not waiting for a command response, a queued frame is returned immediately.
        if (!forCommand && (queuedFrames.size() > 0)) {
            // Queued frames are returned before any new input is read.
            return (Frame) queuedFrames.remove(0);
        }

        // Buffer of the frame being read, and a pending chunk of socket data
        ByteArrayOutputStream rFrame = null;
        byte[] rFrameReadQueue = null;

        // Counts the bytes still needed to complete the current frame, including the LRC.
        int lFrame = 0;
        // Holds the previous byte, which is used to spot the '>' that starts a frame.
        byte lastErr = -1;

        // Until timeout is reached
        long deadline = (System.nanoTime() / 1000000) + timeoutSecs * 1000;

        // Read byte-by-byte and forward received socket data
        for (;;) {
            // Acquire a buffer when the current one is exhausted
            if ((currentChunk == null) || (currentChunk.readPos >= currentChunk.writePos)) {
                // Time remaining
                long timeLeft = deadline - (System.nanoTime() / 1000000);
                // The deadline is only checked when new input is needed, so a chunk that is
                // already buffered is processed even after the time runs out.
                if (timeLeft <= 0) {
                    throw new DeviceCommands.TerminalDriver.TerminalException(AppContext.getResourceString(R.string.term_timeout));
                }
                // queueLock is shared with the socket reader thread and with the channel that
                // fills receiveQueue.
                synchronized (log.queueLock) {
                    // Socket data is only forwarded between frames
                    if (!forCommand && (rFrame == null) && (receivedChunks.size() > 0)) {
                        // Socket data is only taken outside a frame and when no command reply is
                        // awaited, because sendRaw itself sends a command and waits for its reply.
                        rFrameReadQueue = (byte[]) receivedChunks.remove(0);
                    } else {
                        // Wait for timeout or notification
                        if (log.receiveQueue == null) {
                            // A wakeup can come from the socket reader or from the channel, so the
                            // queue is checked again after waiting.
                            log.queueLock.wait(timeLeft);
                        }
                        if (log.receiveQueue == null) {
                            continue;
                        } else {
                            // Read from incoming queue
                            currentChunk = log.receiveQueue;
                            // The packet is unlinked from the head of the receive queue; any bytes
                            // it has after the end of a frame stay in currentChunk for the next
                            // call.
                            log.receiveQueue = currentChunk.next;
                        }
                    }
                }
            }

            // Forward any pending socket data to the terminal
            if (rFrameReadQueue != null) {
                // sendRaw calls back into receiveFrame, which reads from the shared currentChunk.
                sendRaw(rFrameReadQueue);
                rFrameReadQueue = null;
                continue;
            }

            // Handle next incoming character
            byte by = currentChunk.readByte();
            // Inside a frame, the third and fourth bytes after the kind give the length. For
            // example, length 0x0003 makes lFrame 4, so the frame is complete after four more
            // bytes and holds 9 bytes in all.
            if (rFrame != null) {
                rFrame.write(by);
                if (rFrame.size() == 4) {
                    // Start of big endian length
                    lFrame = (by << 8) & 0xFF00;
                } else if (rFrame.size() == 5) {
                    // Two-byte big endian length
                    lFrame += (by & 0xFF) + 1; // Include LRC
                } else if (rFrame.size() > 5) {
                    // Counts down the bytes still needed to complete the frame.
                    lFrame--;
                    if (lFrame <= 0) {
                        byte[] stFrame = rFrame.toByteArray();
                        // Validate the LRC
                        byte lrc = 0;
                        // The XOR of all bytes, the LRC included, must be 0 for a valid frame.
                        for (int i = 0; i < stFrame.length; i++) {
                            lrc ^= stFrame[i];
                        }
                        if (lrc != 0) {
                            throw new Exception(AppContext.getResourceString(R.string.term_prot) + " (1)");
                        }
                        // The payload is the body between byte 5 and the LRC; with no body,
                        // payload is null.
                        Frame ret = new Frame();
                        ret.kind = stFrame[1];
                        ret.code = stFrame[2];
                        if (stFrame.length > 6) {
                            ret.payload = ByteBuffer.wrap(stFrame, 5, stFrame.length - 6);
                        } else {
                            ret.payload = null;
                        }
                        // Dispatch this as either ours or a notification
                        if (forCommand && (ret.kind != 0)) {
                            // Frames that are not replies are kept for later calls of
                            // receiveFrame, and reading goes on for the command reply.
                            queuedFrames.add(ret);
                            // Start over with a fresh frame
                            rFrame = null;
                            lastErr = -1;
                            continue;
                        } else {
                            return ret;
                        }
                    }
                }
            }

            // Outside a frame, a frame starts with '>' followed by its kind
            if ((rFrame == null) && (lastErr == '>') && ((by == 0) || (by == 14) || (by == 15))) {
                // Frames start only with kinds 0, 14 or 15 after '>'; any other byte outside a
                // frame is discarded.
                rFrame = new ByteArrayOutputStream();
                rFrame.write(lastErr);
                rFrame.write(by);
            }
            // Kept even inside a frame, where it is not used, since the start check needs rFrame
            // to be null.
            lastErr = by;
        }
    }

    // Sends a command with specified payload
    private final Frame sendCommand(byte cmd, byte code, byte[] payload) throws Exception {
        // The packet and any response are recycled in the finally block, even if sending or
        // reading throws.
        Channel.Packet bufWrite = Channel.Packet.obtain();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Channel.Packet response = null;
        try {
            // Frame layout: '>', command, 0, two-byte length, code, payload, and then the XOR of
            // all earlier bytes.
            out.write('>');
            out.write(cmd);
            out.write(0);
            // The length counts the code byte plus the payload, so a null payload gives length 1.
            int len = payload == null ? 1 : (1 + payload.length);
            out.write((byte) (len >> 8));
            out.write((byte) len);
            out.write(code);
            if (payload != null) {
                out.write(payload);
            }
            byte[] rd = out.toByteArray();
            byte lrc = 0;
            // For example, command 61 with code 0 and no payload gives '>' 61 0 0 1 0 followed by
            // the XOR of these bytes.
            for (int i = 0; i < rd.length; i++) lrc ^= rd[i];
            out.write(lrc);
            // Now transmit everything, potentially multiple buffers to fit it all in
            byte[] fullData = out.toByteArray();
            int sent = 0;
            response = null;
            // Large frames are sent in pieces of up to 40952 bytes; each channel response is
            // recycled and not read.
            while (sent < fullData.length) {
                bufWrite.writePos = 0;
                int mx = 40952;
                if (mx > (fullData.length - sent)) {
                    mx = fullData.length - sent;
                }
                bufWrite.writeBytesRange(fullData, sent, mx);
                sent += mx;
                // Transmit chunk
                response = log.exchange(bufWrite);
                // The reply is read from the frame stream below, not from this channel response.
                if (response != null) {
                    response.recycle();
                    response = null;
                }
            }
            // Now we have to read a response
            return receiveFrame(10, true);
        } finally {
            // Only recycling happens here, so the frame read above, or the exception thrown,
            // reaches the caller unchanged.
            bufWrite.recycle();
            if (response != null) {
                response.recycle();
            }
        }
    }

    // Forwards raw socket data to the terminal, retrying while it answers with code 0x26
    private final void sendRaw(byte[] stream) throws Exception {
        // Sends socket data with command 64 code 1 and retries every 100 ms for as long as the
        // reply code is 0x26. Code 0 ends the loop, and any other code throws through checkFrame.
        for (;;) {
            AppContext.logInfo(5, "");
            Frame frm = sendCommand((byte) 64, (byte) 1, stream);
            switch (frm.code) {
                case 0:
                    // OK
                    return;
                case 0x26:
                    break;
                default:
                    checkFrame(frm);
                    break;
            }
            // The wait needs this object's monitor, hence the synchronized block around it.
            synchronized (this) {
                wait(100);
            }
        }
    }

    /**
     * Runs a terminal operation: it sends command 61 with the given code, and then serves socket
     * instructions until a result frame whose first payload byte is 1 arrives.
     */
    private final Frame exchange(byte command, byte[] payload) throws Exception {
        pendingRequest = null;
        // Session setup clears queued frames and socket data, so nothing left from an earlier
        // operation is mixed in.
        initSession();
        // The terminal must accept the command itself before result frames are awaited.
        checkFrame(sendCommand((byte) 61, command, payload));
        Frame pkt;
        for (;;) {
            // Each wait allows 300 seconds, and the timer starts over for every frame, so a long
            // stream of socket traffic keeps the operation running.
            pkt = receiveFrame(300, false);
            switch (pkt.kind) {
                case 0x0f:
                    // Socket instructions
                    if (payload != null) {
                        // With a null payload, socket instructions are read and dropped without a
                        // reply.
                        handleSocketFrame(pkt);
                    }
                    break;
                case 0x0e:
                    // Result
                    checkFrame(pkt);
                    // Must receive 0x01
                    Byte pktTerm = pkt.payload.get();
                    // A result frame is checkFrame'd first, so a nonzero code throws. A first byte
                    // other than 1 falls through to default, and waiting goes on.
                    if (pktTerm == 1) {
                        return pkt;
                    }
                // Frames of any other kind are ignored.
                default:
                    continue;
            }
        }
    }

    private final void initSession() throws Exception {
        // Frames and socket data left over from a previous session are discarded.
        queuedFrames.clear();
        receivedChunks.clear();
        // The channel must be up before any command is sent.
        ensureReady();
        // Errors from an earlier socket are cleared so they are not added to this session's
        // messages.
        errorMessage = null;
        log.writable = true;
        // Command 61 code 0 with no payload opens the session; a nonzero reply aborts it.
        checkFrame(sendCommand((byte) 61, (byte) 0, null));
        // Query the read buffer size once
        if (readBufferSize == 0) {
            // The size is fetched only once per driver and sizes the socket reader's buffer, so it
            // must be known before openSocket runs.
            Frame m = sendCommand((byte) 64, (byte) 3, null);
            checkFrame(m);
            // Two-byte big-endian value; e.g. 0x04 0x00 gives 1024.
            readBufferSize = ((m.payload.get() << 8) & 0xFF00) | (m.payload.get() & 0xFF);
        }
    }

    /**
     * Returns only for code 0; every other code throws with a localized message. Codes 0x03 and
     * 0x09 mean the terminal canceled, 0x12 means the user canceled, and any other code is
     * reported as a protocol error with its number.
     */
    private final void checkFrame(Frame frm) throws Exception {
        String failMessage;
        switch (frm.code) {
            case 0:
                return;
            case 0x03: case 0x09:
                failMessage = AppContext.getResourceString(R.string.term_canc_byterm);
                break;
            case 0x12:
                failMessage = AppContext.getResourceString(R.string.term_canc_byuser);
                break;
            default:
                failMessage = AppContext.getResourceString(R.string.term_prot) + " " + frm.code;
                break;
        }
        // A socket error saved by the relay is added on a new line so the user sees why the
        // terminal failed.
        if (errorMessage != null) {
            failMessage += "\n" + errorMessage;
        }
        throw new Exception(failMessage);
    }

    /**
     * Copies the parsed terminal fields into a transaction record; a missing tag leaves its field
     * null.
     */
    DeviceCommands.TerminalDriver.TransactionRecord buildTransaction(long sentValue, final HashMap ret) {
        DeviceCommands.TerminalDriver.TransactionRecord tr = new DeviceCommands.TerminalDriver.TransactionRecord();
        // Payment information
        tr.acquirer =  StringUtils.isEmpty(config.acquirer) ? (null) : config.acquirer;
        tr.rrn = (String) ret.get(0xdf07);
        // A nonzero sentValue is used as the amount, and only for 0 is tag 0x81 read. If that tag
        // is then missing, Long.valueOf throws.
        tr.amount = StringUtils.formatMoney(sentValue == 0 ? Long.valueOf((String) ret.get(0x81)) : sentValue);
        tr.receiptHead = (String) ret.get(0x9f41);
        // Tags 0x9A and 0x9F21 are joined with a space when both exist; either one alone is used
        // as is.
        tr.receiptTail = (String) ret.get(0x9a);
        String tmp = (String) ret.get(0x9f21);
        if (tmp != null) {
            tr.receiptTail = (tr.receiptTail != null) ? (tr.receiptTail + " " + tmp) : tmp;
        }
        tr.paySystem = (String) ret.get(0xdf79);
        // Bank information
        tr.pan = (String) ret.get(0xdf0a);
        tr.authorization = (String) ret.get(0xdf08);
        tr.terminalInfo = (String) ret.get(0x9f16);
        tmp = (String) ret.get(0xdf31);
        if (tmp != null) {
            // Terminal info is joined the same way from tags 0x9F16 and 0xDF31.
            tr.terminalInfo = (tr.terminalInfo != null) ? (tr.terminalInfo + " " + tmp) : tmp;
        }
        tr.terminalId = (String) ret.get(0x9f1c);
        // Payment information
        tr.aid = (String) ret.get(0x9f06);
        tr.cardEntry = (String) ret.get(0xdf25);
        tr.tid = (String) ret.get(0xdf13);
        return tr;
    }

    /**
     * Runs a payment for a positive amount, or a refund of the absolute value for any other
     * amount, then adds receipts according to printMode and returns the serialized record.
     */
    @Override
    String runPayment(long amount, String initialRequest) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The request is a one-byte operation type followed by TLV fields.
        if (amount > 0) {
            // Pay = 0x01, Refund = 0x07
            out.write(1);
            writeTagInt(out, 0x0081, (int)amount);
        } else {
            // Try to refund
            amount = -amount;
            // A refund also sends initialRequest under tag 0xDF01; e.g. -1500 gives 07, then 81 04
            // 00 00 05 DC, then DF 01 with the length and bytes of the string.
            out.write(7);
            writeTagInt(out, 0x0081, (int)amount);
            writeTagString(out, 0xdf01, initialRequest);
        }
        HashMap ret;
        try {
            // A failure in the exchange or in parsing is wrapped and rethrown, and no record is
            // produced.
            Frame pkt = exchange((byte)0x01, out.toByteArray());
            ret = parseFields(pkt.payload);
            // Query for some more info to print the full receipt
            try {
                HashMap map = queryFields();
                if (map != null) {
                    // Fields from the payment reply overwrite the queried ones, so the
                    // transaction's own values win.
                    map.putAll(ret);
                    ret = map;
                }
            } catch (Exception ign) {
                // We just have to print as much as possible
            }
        } catch (Exception e) {
            // The extra query's failures are ignored earlier, so only a failed exchange or reply
            // parse gets here.
            throw new Exception(e);
        }
        // Build the record and convert
        DeviceCommands.TerminalDriver.TransactionRecord tr = buildTransaction(amount, ret);
        // initialRequest is stored for payments as well as refunds.
        tr.refundRrn = initialRequest;
        // printMode 2 queues one receipt and printMode 3 queues two, the second built with the
        // flag set to false.
        if ((config.printMode == 2) || (config.printMode == 3)) {
            ArrayList lines = buildReceipt(tr, true);
            addPendingList(lines);
        }
        if (config.printMode == 3) {
            ArrayList lines = buildReceipt(tr, false);
            addPendingList(lines);
        }
        // The returned string is the input that rejectPaymentImpl later parses with parseRecord.
        return serializeRecord(tr);
    }

    /**
     * Cancels an earlier transaction using the receipt number stored in its record's receiptHead.
     * The number must be from 0 to 9999, and any other or unreadable value throws before anything
     * is sent.
     */
    @Override
    void rejectPaymentImpl(long amount, String transactionRecord) throws Exception {
        // Try to reject a specific transaction
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The record comes from the string that runPayment returned.
        DeviceCommands.TerminalDriver.TransactionRecord tr = parseRecord(transactionRecord);
        int rcptNum = 0;
        int terminalId = -1;
        try {
            // An unparseable receiptHead leaves the value at -1, which the range check below
            // rejects.
            terminalId =Integer.valueOf(tr.receiptHead);
        } catch (Exception ign) {
        }
        if ((terminalId < 0) || (terminalId > 9999)) {
            throw new Exception(AppContext.getResourceString(R.string.term_cantreject));
        }
        // 0x12 is the cancellation operation type, matching the canceled status counted in
        // printReport.
        out.write(0x12);
        writeTagInt(out, 0x0081, (int)amount);
        // The receipt number is sent as 4 bytes of BCD; e.g. 57 gives DF 04 04 00 00 00 57.
        writeBcd(out, 0xdf04, 4, terminalId); // Receipt number
        // exchange throws on a failed cancellation, so the receipt below is only built after
        // success.
        HashMap ret = parseFields(exchange((byte)0x01, out.toByteArray()).payload);
        // Print the response
        if (config.printMode == 0) {
            return;
        }
        ArrayList lines = buildReceipt(tr, true);
        lines.add(0, new PrintLine(AppContext.getResourceString(R.string.term_canceled), true, true, false));
        // The new receipt number comes from the reply's tag 0x9F41 and is printed only when it is
        // positive and readable.
        try {rcptNum = Integer.valueOf((String)ret.get(0x9f41));} catch (Exception ign) {}
        if (rcptNum > 0) {
            lines.add(1, new PrintLine(AppContext.getResourceString(R.string.term_receipt), String.valueOf(rcptNum)));
        }
        // The receipt is queued for later printing, not printed here.
        addPendingList(lines);
    }

}
