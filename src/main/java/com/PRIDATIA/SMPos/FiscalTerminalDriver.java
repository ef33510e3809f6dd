/*
 * Drives a payment terminal over a serial or network link by exchanging framed text messages, and
 * prints the receipt text the terminal returns. Each action builds a request Frame and passes it
 * to transact, which opens a session with prepareSession, encodes and sends with sendFrame,
 * collects bytes between STX and ETX with readResponse, and decodes and validates them with
 * parseFrame. Sessions share the link, the latched terminal serial, the session stamp and a partly
 * read packet. prepareSession waits on lock until releaseTransaction stops the previous transport,
 * which after a successful exchange runs on a background thread. Frames carry a 36-byte ASCII
 * header and 0x1C-separated tagged fields checked by a CRC.
 */
package com.PRIDATIA.SMPos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Instances come only from the descriptor's getDriver, since the constructor is private.
 */
class FiscalTerminalDriver extends DeviceCommands.TerminalDriver {
    /**
     * Set by printReceipt's error dialog callbacks: true after cancel, false after retry, and read
     * once the frame monitor wakes.
     */
    private boolean cancelled;

    /**
     * Monitor for handing the link between transactions: prepareSession waits on it up to 20 s
     * while log.connected is set, and releaseTransaction notifies it after stopping the transport.
     */
    private final Object lock = new Object();

    /**
     * Terminal serial for the session: reset to eight spaces by prepareSession, latched from the
     * first frame with a non-blank serial, and written into every outgoing header, so it must stay
     * eight bytes long.
     */
    private String serialNo;

    /**
     * Twelve-character stamp made once per session; outgoing headers carry it and incoming frames
     * with any other stamp are dropped.
     */
    private String sessionStamp;

    /**
     * Received packet still being read by readResponse, kept between calls so bytes after one ETX
     * are read by the next call; discarded at session start and at release.
     */
    private Channel.Packet pendingBuffer = null;

    private FiscalTerminalDriver() {
    }

    /**
     * Runs a full transaction, including receipt printing, for a request holding only key number K
     * and timeout T16.
     */
    private final void sendShiftCommand(int keyNumber) throws Exception {
        Frame frame = new Frame();
        frame.keyNumber = keyNumber;
        frame.timeout = 16;
        transact(frame);
    }

    /**
     * Runs a full transaction for a request holding only the timeout field T60.
     */
    private final void sendDayClose(boolean b) throws Exception {
        Frame frame = new Frame();
        frame.timeout = 60;
        transact(frame);
    }

    /**
     * Parses an ASCII decimal slice; a non-numeric or out-of-range value yields -1, the same value
     * Frame uses for an absent field.
     */
    private final long parseLongField(byte[] data, int offset, int len) {
        try {
            String str = new String(data, offset, len);
            return Long.parseLong(str);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Decodes one message without its STX and ETX bytes and returns null on any rejection, so
     * callers treat it like no answer. Layout: protocol at 0-3, serial 4-11, stamp 12-23, opcode
     * 24-27, hex length 28-31, hex CRC 32-35, then fields from offset 36.
     */
    private final Frame parseFrame(byte[] data) {
        if (data == null || data.length < 36) {
            return null;
        }

        new String(data, AppContext.defaultCharset);
        String protocol = new String(data, 0, 4);
        if (!protocol.equals("B001") && !protocol.equals("B201")) {
            return null;
        }

        Frame frame = new Frame();
        frame.raw = data;
        frame.serial = new String(data, 4, 8);

        // A blank serial is accepted; the first non-blank one in a session is latched into
        // serialNo, and any later different serial rejects the frame.
        if (!frame.serial.equals("        ")) {
            if (serialNo.equals("        ")) {
                serialNo = frame.serial;
            } else if (!serialNo.equals(frame.serial)) {
                return null;
            }
        }

        // A stamp other than the one prepareSession made rejects the frame, so replies carrying an
        // earlier session's stamp are dropped.
        frame.stamp = new String(data, 12, 12);
        if (frame.stamp.equals(sessionStamp) == false) {
            return null;
        }

        frame.opCode = new String(data, 24, 4);

        int declaredLen = -1;
        int checksum = -1;
        int lenStr = 0;
        // The CRC is parsed before the length, so an unparsable CRC field also leaves declaredLen
        // at -1 and the frame is rejected.
        try {
            checksum = Integer.parseInt(new String(data, 32, 4), 16);
            declaredLen = Integer.parseInt(new String(data, 28, 4), 16);
            lenStr = declaredLen;
        } catch (Exception e) {
        }
        if (declaredLen < 0) {
            return null;
        }

        // The length actually received (bytes from offset 36 to the end, e.g. 50 bytes gives 14)
        // replaces the header length for the checksum, while lenStr keeps the header value for the
        // padding loop.
        int payloadLen = (data.length - 37) + 1;
        declaredLen = payloadLen;
        // An empty payload must carry CRC 0 or 0xA5A5, the value sendFrame puts in the header of a
        // request without fields.
        if (declaredLen == 0) {
            if (checksum == 0 || checksum == 0xA5A5) {
                return frame;
            }

            return null;
        }

        // CRC-16/CCITT over the payload, starting with the field separator at offset 36
        short crc = 0;
        // Initial value 0 and polynomial 0x1021, most significant bit first: each byte goes into
        // the high half, then eight shifts each xor 0x1021 when the bit shifted out was set.
        int index = 36;
        int remaining = declaredLen;
        while (remaining > 0) {
            short upper = (short) ((short) (data[(index + 1) - 1] << 8) & 0xFF00);
            crc = (short) (crc ^ upper);
            int bit = 0;
            while (bit < 8) {
                short wasOne = (short) (crc & 0x8000);
                short drop = (short) ((short) (crc << 1) & 0x0000FFFE);
                crc = drop;
                if (wasOne != 0) {
                    crc = (short) (drop ^ 0x1021);
                }

                ++bit;
            }

            ++index;
            --remaining;
        }

        // Zero padding up to the declared length
        for (int t = declaredLen; t < lenStr; ++t) {
            // ('0' & 0xFF00) is 0, so each step only runs the eight shifts; a header length of
            // 0x000A with 8 bytes received runs it twice, and it does not run when the header
            // length is not larger.
            short upper = (short) ((short) ('0' & 0xFF00) >> 8);
            crc = (short) (crc ^ upper);
            int bit = 0;
            while (bit < 8) {
                short drop = (short) ((short) (crc << 1) & 0x0000FFFE);
                short wasOne = (short) (crc & 0x8000);
                if (wasOne != 0) {
                    crc = (short) (drop ^ 0x1021);
                } else {
                    crc = drop;
                }

                ++bit;
            }
        }

        if (checksum != (0xFFFF & crc)) {
            return null;
        }

        // The payload must begin with a separator, which is why field parsing starts at 37.
        if (data[36] != (byte) 0x1C) {
            return null;
        }

        // Each field runs to the next 0x1C or the end; its first byte is the tag and the rest the
        // value, so fields of zero or one byte carry no value and are skipped.
        int cursor = 37;
        while (cursor < data.length) {
            int fieldEnd = cursor;
            while (fieldEnd < data.length && data[fieldEnd] != (byte) 0x1C) {
                ++fieldEnd;
            }

            if (fieldEnd == cursor || (fieldEnd - cursor) == 1) {
                cursor = fieldEnd + 1;
                continue;
            }

            byte tag = data[cursor];
            int valueLength = (fieldEnd - cursor) - 1;
            // Unknown tags are ignored and a repeated tag overwrites the earlier value; numeric
            // values that fail to parse become -1.
            switch (tag) {
                case 'E':
                    frame.tagE = (int) parseLongField(data, cursor + 1, valueLength);
                    break;
                case 'F':
                    frame.text = new String(data, cursor + 1, valueLength);
                    break;
                case 'H':
                    frame.header = new String(data, cursor + 1, valueLength);
                    break;
                case 'J':
                    frame.itemTag = new String(data, cursor + 1, valueLength);
                    break;
                case 'L':
                    frame.label = new String(data, cursor + 1, valueLength);
                    break;
                case 'P':
                    frame.phrase = new String(data, cursor + 1, valueLength);
                    break;
                case 'R':
                    frame.rows = (int) parseLongField(data, cursor + 1, valueLength);
                    break;
                case 'T':
                    frame.timeout = (int) parseLongField(data, cursor + 1, valueLength);
                    break;
                case 'U':
                    frame.userCode = (int) parseLongField(data, cursor + 1, valueLength);
                    break;
                case 'a':
                    frame.authText = new String(data, cursor + 1, valueLength);
                    break;
                case 'f':
                    frame.orgName = new String(data, cursor + 1, valueLength);
                    break;
                case 'i':
                    frame.cardNumber = parseLongField(data, cursor + 1, valueLength);
                    break;
                case 'n':
                    frame.nominal = parseLongField(data, cursor + 1, valueLength);
                    break;
                case 'q':
                    // Only tag q is decoded with AppContext.defaultCharset; the other text fields
                    // use the platform default charset.
                    frame.title = new String(data, cursor + 1, valueLength, AppContext.defaultCharset);
                    break;
                case 's':
                    frame.sum = parseLongField(data, cursor + 1, valueLength);
                    break;
                case 't':
                    // Only the body's location is recorded here, because its charset may come from
                    // an f field later in the frame.
                    frame.bodyOffset = cursor + 1;
                    frame.bodyLength = (fieldEnd - cursor) - 1;
                    break;
                default:
                    break;
            }

            cursor = fieldEnd + 1;
        }

        // The f value is used as a charset name; an unknown name keeps AppContext.defaultCharset.
        if (frame.bodyLength != 0 && frame.orgName != null) {
            try {
                frame.charset = Charset.forName(frame.orgName);
            } catch (Exception e) {
            }
        }

        if (frame.bodyLength != 0) {
            frame.body = new String(data, frame.bodyOffset, frame.bodyLength, frame.charset);
        }
        return frame;
    }

    /**
     * Must run before each exchange: checks the link, waits for the previous transaction's
     * release, drops old received bytes, opens the transport and starts a new session identity.
     * Throws a resource message if the link is missing, not ready, still held after 20 s, or in
     * network mode without an IP.
     */
    private final void prepareSession() throws Exception {
        if (log == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }
        if (!log.ready) {
            throw new Exception(AppContext.getResourceString(R.string.term_notready));
        }

        synchronized (lock) {
            if (log.connected) {
                // Wakes when releaseTransaction notifies or after 20 s; if the link is still
                // connected the session is refused.
                lock.wait(20000);
            }

            if (log.connected) {
                throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
            }
        }

        // Bytes left from the previous session must not be read as part of this session's replies.
        if (pendingBuffer != null) {
            pendingBuffer.recycle();
            pendingBuffer = null;
        }

        // Port index -2 selects network mode, which needs an IP address.
        if (config.portIndex == -2 && (config.netIp == null || config.netIp.isEmpty())) {
            throw new Exception(AppContext.getResourceString(R.string.eet_err_userparams));
        }

        // The shared params object is changed in place before the transport starts.
        Channel.ConnectionParams params = log.params;
        params.parity = 2;
        params.dataBits = 0;
        params.timeout = 10;

        log.startTransport();

        log.sendByte((byte) 3);

        if (config.portIndex == -2) {
            log.write(StringUtils.toAddressBytes(config.netIp), config.netPort);
        }

        // Eight spaces means no serial yet. The stamp is two digits each of year, month, day,
        // hour, minute and second, giving the 12 characters the header slot needs.
        serialNo = "        ";
        sessionStamp = String.format("%ty%<tm%<td%<tH%<tM%<tS", System.currentTimeMillis());
        log.waiting = true;
    }

    /**
     * Prints frame.body through ReceiptPrinter; does nothing when the frame has no body. On a
     * print error it shows a retry dialog and blocks the calling thread until the user answers.
     */
    private final void printReceipt(Frame frame) {
        if (frame == null || frame.bodyLength <= 0 || frame.body == null) {
            return;
        }

        boolean centered;
        boolean isNewLine;
        while (true) {
            try {
                ArrayList<PrintLine> lines = new ArrayList<PrintLine>();
                // Each pass rebuilds lines from the start of the body, so after a retry any pages
                // already sent at a ${PAGE} marker are sent again.
                for (String line : frame.body.split("\n")) {
                    centered = false;
                    isNewLine = false;

                    // Backslash escapes: \c and \b set a style flag, \s clears both
                    while (true) {
                        // 92 is the backslash. A trailing backslash is left in the text, any other
                        // letter after a backslash is removed without changing a flag, and \c
                        // feeds the second PrintLine argument while \b feeds the third.
                        int index = line.indexOf(92);
                        if (index < 0 || index + 1 >= line.length()) {
                            break;
                        }
                        char type = line.charAt(index + 1);
                        line = line.substring(0, index) + line.substring(index + 2);

                        if (type == 'c') {
                            isNewLine = true;
                        } else if (type == 'b') {
                            centered = true;
                        } else if (type == 's') {
                            isNewLine = false;
                            centered = false;
                        }
                    }

                    // A line of exactly #{X} is replaced by the frame's serial (Z), J field, a
                    // field or P field; with another letter or an absent field the placeholder is
                    // printed as is.
                    if (line.length() == 4 && line.matches("#\\{.\\}")) {
                        char type = line.charAt(2);
                        if (type == 'Z' && frame.serial != null) {
                            line = frame.serial;
                        } else if (type == 'J' && frame.itemTag != null) {
                            line = frame.itemTag;
                        } else if (type == 'a' && frame.authText != null) {
                            line = frame.authText;
                        } else if (type != 'P' || frame.phrase == null) {
                            // do nothing
                        } else {
                            line = frame.phrase;
                        }
                    } else if (line.equals("${PAGE}")) {
                        ReceiptPrinter.printWithRetry(lines);
                        synchronized (this) {
                            wait(3000);
                        }

                        lines = new ArrayList<PrintLine>();
                        continue;
                    } else if (line.equals("${SEPAR}")) {
                        lines.add(new PrintLine("-"));
                        continue;
                    }

                    // Empty lines, including those emptied by removing escapes, are not printed.
                    if (line.isEmpty()) {
                        continue;
                    }

                    lines.add(new PrintLine(line, isNewLine, centered, false));
                }

                if (lines.size() > 0) {
                    ReceiptPrinter.printWithRetry(lines);
                    synchronized (this) {
                        this.wait(3000);
                    }
                }

                break;
            } catch (Exception e) {
                String error = StringUtils.errorMessage(e);
                cancelled = true;
                // Blocks on the frame monitor until one of the callbacks runs; cancel (button 0) stops
                // printing, retry (button 1) retries it.
                Dialogs.showOkRetryDialog(error,
                        new Dialogs.DialogCallback() {
                            @Override
                            void onButton0() {
                                cancelled = true;
                                synchronized (frame) {
                                    frame.notify();
                                }
                            }

                            @Override
                            void onButton1() {
                                cancelled = false;
                                synchronized (frame) {
                                    frame.notify();
                                }
                            }
                        });

                // The callbacks notify the frame monitor; an interrupted wait is swallowed and,
                // with cancelled still true from before the dialog, ends printing.
                try {
                    synchronized (frame) {
                        frame.wait();
                    }
                } catch (Exception ignored) {
                }

                if (cancelled) {
                    return;
                }
            }
        }
    }

    /**
     * Appends 0x1C plus the text; minLen and maxLen bound the value without its one-byte tag, e.g.
     * timeout 16 gives "T16" (3 bytes, allowed 3 to 3) while 100 gives 4 bytes and throws.
     */
    private final void writeField(Channel.Packet packet, String val, int minLen, int maxLen) throws Exception {
        byte[] data = val.getBytes();
        if (data.length < minLen + 1 ||
                data.length > maxLen + 1) {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }

        packet.writeByte((byte) 0x1C);
        packet.writeBytes(data);
    }

    /**
     * Returns the bytes between the next STX (2) and ETX (3), or null when the deadline passes
     * first; bytes before an STX are dropped and a second STX restarts the message. Packets come
     * from log.receiveQueue under queueLock.
     */
    private final byte[] readResponse(long timeoutSec) throws InterruptedException {
        // Deadline in milliseconds from the monotonic clock, e.g. 15 s gives now plus 15000.
        long deadline = (System.nanoTime() / 1000000) + (timeoutSec * 1000);
        ByteArrayOutputStream stream = null;

        while (true) {
            if (pendingBuffer == null || pendingBuffer.readPos >= pendingBuffer.writePos) {
                long pauseMs = deadline - (System.nanoTime() / 1000000);
                if (pauseMs <= 0) {
                    return null;
                }

                synchronized (log.queueLock) {
                    // Waits once for a queued packet; if the queue is still empty after that wait,
                    // the call returns null even if time remains.
                    if (log.receiveQueue == null) {
                        log.queueLock.wait(pauseMs);
                    }

                    Channel.Packet grabbed = log.receiveQueue;
                    if (grabbed == null) {
                        return null;
                    }

                    pendingBuffer = grabbed;
                    log.receiveQueue = grabbed.next;
                }
            }

            byte octet = pendingBuffer.readByte();
            if (octet == 2) {
                stream = new ByteArrayOutputStream();
            } else if (stream != null) {
                if (octet == 3) {
                    return stream.toByteArray();
                }

                stream.write(octet);
            }
        }
    }

    /**
     * Encodes the frame as STX, 36-byte header, fields and ETX, and sends it through log.exchange;
     * a null or field-less frame sends an empty payload. Needs serialNo and sessionStamp set by
     * prepareSession.
     */
    private final void sendFrame(Frame frame) throws Exception {
        Channel.Packet packet = Channel.Packet.obtain();
        Channel.Packet response;

        try {
            int payloadLen = 0;
            // -23131 is 0xA5A5 in 16 bits, the CRC sent when no fields are written.
            int checksum = -23131;
            // Reserves 37 bytes (STX plus header) for the header written afterwards.
            packet.writePos = 37;

            if (frame != null) {
                if (frame.number >= 0) {
                    // Fields are written only when set (non-negative or non-null) and in this
                    // fixed order; a value outside writeField's bounds, such as text not exactly 8
                    // bytes, aborts the send.
                    writeField(packet, String.format("B%d", frame.number), 1, 18);
                }
                if (frame.text != null) {
                    writeField(packet, "F" + frame.text, 8, 8);
                }
                if (frame.index >= 0) {
                    writeField(packet, String.format("I%03d", frame.index), 3, 3);
                }
                if (frame.label != null) {
                    writeField(packet, "L" + frame.label, 75, 75);
                }
                if (frame.sequence >= 0) {
                    writeField(packet, String.format("S%d", frame.sequence), 1, 10);
                }
                if (frame.timeout >= 0) {
                    writeField(packet, String.format("T%02d", frame.timeout), 2, 2);
                }
                if (frame.rows >= 0) {
                    writeField(packet, String.format("R%03d", frame.rows), 3, 3);
                }
                if (frame.batchNumber >= 0) {
                    writeField(packet, String.format("b%d", frame.batchNumber), 1, 18);
                }
                if (frame.cardNumber >= 0) {
                    writeField(packet, String.format("i%09d", frame.cardNumber), 9, 9);
                }
                if (frame.nominal >= 0) {
                    writeField(packet, String.format("n%012d", frame.nominal), 12, 12);
                }
                if (frame.authCode != null) {
                    writeField(packet, "A" + frame.authCode, 2, 2);
                }
                if (frame.note != null) {
                    writeField(packet, "N" + frame.note, 1, 20);
                }
                if (frame.userCode >= 0) {
                    writeField(packet, String.format("U%03d", frame.userCode), 3, 3);
                }
                if (frame.keyNumber >= 0) {
                    writeField(packet, String.format("K%02d", frame.keyNumber), 2, 2);
                }

                payloadLen = packet.writePos - 37;

                // Same CRC that parseFrame checks, over the bytes from the first separator at
                // offset 37 to the end of the fields.
                if (payloadLen > 0) {
                    checksum = 0;
                    int idx = 0;
                    int remaining = payloadLen;
                    while (remaining > 0) {
                        short opByte = (short) ((short) (packet.data[37 + idx] << 8) & 0xFF00);
                        checksum = (short) (checksum ^ opByte);

                        int bit = 0;
                        while (bit < 8) {
                            short topBit = (short) (checksum & 0x8000);
                            short shifted = (short) ((short) (checksum << 1) & 0x0000FFFE);
                            checksum = shifted;
                            if (topBit != 0) {
                                checksum = (short) (shifted ^ 0x1021);
                            }
                            ++bit;
                        }

                        ++idx;
                        --remaining;
                    }
                }
            }

            // The 37-byte header is written over the reserved space in front of the payload
            packet.writePos = 0;
            packet.writeByte(2);
            packet.writeBytes("B001".getBytes());
            packet.writeBytes(serialNo.getBytes());
            packet.writeBytes(sessionStamp.getBytes());
            packet.writeBytes("0000".getBytes());
            packet.writeBytes(String.format("%04X", payloadLen).getBytes());
            packet.writeBytes(String.format("%04X", 0xFFFF & checksum).getBytes());

            // 1 + 4 + 8 + 12 + 4 + 4 + 4 is 37, so this fails only when serialNo or sessionStamp
            // has the wrong length.
            if (packet.writePos != 37) {
                throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
            }

            // Skips over the payload already in the buffer before writing ETX.
            packet.writePos += payloadLen;
            packet.writeByte(3);

            // The packet exchange returns is only recycled; replies are read from the receive
            // queue by readResponse.
            response = log.exchange(packet);
        } finally {
            packet.recycle();
        }

        if (response != null) {
            response.recycle();
        }
    }

    /**
     * Sends the request and checks the first reply, retried once through an R103 query when none
     * arrives or by resending when it carries an error code; then waits for a final reply with an
     * R field, acknowledges it with an empty frame and prints its receipt. Every exception is
     * rethrown with the term_prefix text, and the transport is released here on failure or by a
     * background thread otherwise.
     */
    private final Frame transact(final Frame req) throws Exception {
        boolean transactionComplete = true; // Should the transaction be released?
        Frame resp;
        try {
            try {
                prepareSession();
                sendFrame(req);
                resp = parseFrame(readResponse(15));

                if (resp == null) {
                    final Frame quick = new Frame();
                    // 0x067 is 103, sent as R103 when no valid first reply arrived within 15 s.
                    quick.rows = 0x067;
                    sendFrame(quick);
                    resp = parseFrame(readResponse(15));

                    if (resp == null) {
                        throw new Exception(AppContext.getResourceString(R.string.term_timeout));
                    }
                } else if (resp.rows > 10) {
                    sendFrame(req);
                    resp = parseFrame(readResponse(15));

                    if (resp == null) {
                        throw new Exception(AppContext.getResourceString(R.string.term_timeout));
                    }
                }

                checkError(resp);

                Frame reply = null;
                int retry = 1;
                long secs = 60;
                // Waits up to 60 s for a reply with an R field; on timeout sends R103 and waits 15
                // s, once per cycle. A reply without R restarts the cycle at 60 s.
                while (retry >= 0) {
                    reply = parseFrame(readResponse(secs));
                    if (reply == null) {
                        retry--;
                        if (retry >= 0) {
                            reply = new Frame();
                            reply.rows = 0x067;

                            sendFrame(reply);
                            secs = 15;
                        } else {
                            throw new Exception(AppContext.getResourceString(R.string.term_timeout));
                        }
                    } else if (reply.rows >= 0) {
                        retry = -1;
                    } else {
                        retry = 1;
                        secs = 60;
                    }
                }

                // Acknowledges the final reply with an empty frame, which carries CRC 0xA5A5.
                sendFrame(new Frame());

                // Waits another 15 s for one more message, acknowledges it, and only then stops
                // the transport; the next prepareSession waits on lock until this ends.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (readResponse(15) != null) {
                                sendFrame(new Frame());
                            }
                        } catch (Exception e) {
                        } finally {
                            releaseTransaction();
                        }
                    }
                }).start();
                // From here the thread owns the release, so the finally block must not release as
                // well, even if checkError or printing throws.
                transactionComplete = false;

                checkError(reply);
                printReceipt(reply);
                return reply;
            } catch (Exception e) {
                throw new Exception(AppContext.getResourceString(R.string.term_prefix) + " " + StringUtils.errorMessage(e));
            }
        } finally {
            if (transactionComplete) {
                releaseTransaction();
            }
        }
    }

    /**
     * R values above 10 are errors, reported as e.g. "(012) Terminal"; -1 (absent) and 0 to 10
     * pass.
     */
    private final void checkError(Frame frame) throws Exception {
        if (frame.rows > 10) {
            throw new Exception(String.format("(%03d) %s", frame.rows, "Terminal"));
        }
    }

    /**
     * Ends the session under lock: drops leftover received bytes, stops the transport ignoring its
     * errors and wakes one prepareSession waiting for the link. Does nothing when not connected.
     */
    private final void releaseTransaction() {
        synchronized (lock) {
            if (!log.connected) {
                return;
            }

            if (pendingBuffer != null) {
                pendingBuffer.recycle();
                pendingBuffer = null;
            }

            try {
                log.stopTransport();
            } catch (Exception e) {
            }

            lock.notify();
        }
    }

    @Override
    void release() {
        super.release();
    }

    @Override
    void open() throws Exception {
        // Opening twice keeps the existing link.
        if (log != null) {
            return;
        }

        log = new DefaultLink();

        // Only port index 0 gets connection parameters built here.
        if (config.portIndex == 0) {
            log.params = new Channel.ConnectionParams((byte) 1, (byte) 4);
        }

        super.open();
    }

    @Override
    void rejectPaymentImpl(long terminalId, String receipt) throws Exception {
        Frame frame = new Frame();
        frame.timeout = 10;
        frame.number = terminalId < 0 ? -terminalId : terminalId;
        frame.text = receipt;

        transact(frame);
    }

    @Override
    String runPayment(long sum, String description) throws Exception {
        Frame request = new Frame();
        if (sum > 0) {
            request.number = sum;
            request.timeout = 0;
        } else {
            request.number = -sum;
            request.timeout = 4;
        }

        return transact(request).text;
    }

    @Override
    final void runAction(DeviceCommands.Action action, Runnable onComplete, Runnable onDismiss, Object... params) throws Exception {
        // printLast runs two full transactions, keys 2 and 3; a failure in the first skips the
        // second and onDismiss.
        switch (action) {
            case printLast:
                sendShiftCommand(2);
                sendShiftCommand(3);
                break;

            case zReport:
                sendDayClose(true);
                break;

            case xReport:
                sendShiftCommand(5);
                break;

            default:
                throw new Exception(AppContext.getResourceString(R.string.e_badaction));
        }

        // Reached only when the action finished without an exception.
        if (onDismiss != null) {
            onDismiss.run();
        }
    }

    @Override
    final boolean supports(DeviceCommands.Action action) {
        switch (action) {
            case printLast:
            case zReport:
            case xReport:
                return true;
            default:
                return false;
        }
    }

    /**
     * Registers the driver under id 3 and name GPE; 0x802 makes the default network port 2050.
     */
    static final AppContext.DeviceHandler createDescriptor() {
        return new AppContext.DeviceHandler(3, "GPE") {
            {
                hasScaleList = true;
                hasTerminalId = false;
                hasPortList = true;
                defaultNetPort = 0x802;
                hasNetwork = true;
                hasNetPort = true;
                checksum = false;
            }

            @Override
            DeviceCommands.TerminalDriver getDriver() {
                return new FiscalTerminalDriver();
            }
        };
    }

    private final class Frame {
        String opCode;
        byte[] raw;
        String serial;
        String stamp;
        long number = -1;
        int tagE = -1;
        String text = null;
        int index = -1;
        String authCode = null;
        String itemTag = null;
        String label = null;
        String note = null;
        String phrase = null;
        int rows = -1;
        int sequence = -1;
        int timeout = -1;
        String authText = null;
        long batchNumber = -1;
        String orgName = null;
        long cardNumber = -1;
        long nominal = -1;
        long sum = -1;
        String body = null;
        String title = null;
        String header = null;
        int userCode = -1;
        int keyNumber = -1;
        String unusedNote = null;
        /**
         * Position of tag t's value in raw; a bodyLength of 0 means no body and nothing to print.
         */
        int bodyOffset = 0;
        int bodyLength = 0;
        /**
         * Replaced by the charset named in an f field when a body is present.
         */
        Charset charset = AppContext.defaultCharset;
    }

    /**
     * Each override only calls the Channel implementation.
     */
    private final class DefaultLink extends Channel {
        @Override
        void signalReady() {
            super.signalReady();
        }

        @Override
        void stopIfConnected() {
            super.stopIfConnected();
        }

        @Override
        void close() {
            super.close();
        }
    }
}
