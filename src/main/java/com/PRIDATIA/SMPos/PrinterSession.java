/*
 * Sends receipt and customer-display lines to one of several output devices, picked by an integer
 * mode on each PrinterSession. The writeLine override encodes each row in a device-specific way
 * and hands it to a port worker or to the shared PrinterLink. createSessionChain connects every
 * matching session and links them through next, so a caller can walk one chain. A session must be
 * connected first: its PortWorker sends a startup message and the idle screen once the transport
 * is ready. SmDisplayPort wraps text in checksummed DLE frames and waits for an acknowledged
 * reply, while WoyouDisplay draws rows into a 128x40 pixel buffer and pushes it to a bound service
 * as a bitmap.
 */
package com.PRIDATIA.SMPos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.Layout;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import printing.PrinterLink;
import woyou.PrinterService;

/**
 * One output target in a chain linked through next. The mode field decides which encoder writeLine
 * uses, and owner (the PortWorker made in connect) carries the bytes for every mode except 4.
 */
class PrinterSession extends ReceiptPrinter.PrintSink implements PrinterLink.StatusListener {
    PrinterLink printer;
    List pendingLines;
    /**
     * width goes only to ReceiptPrinter's layout helpers. maxLength caps how many encoded bytes of
     * a row printLine, printAligned and writeDisplayLine copy into a packet.
     */
    int width = 2;
    int maxLength = 20;
    /**
     * Mode 0 turns the session off (writeLine, onItem, onGroup and connect all return early). Mode
     * 1 uses printAligned, 2 and 3 use writeDisplayLine, 4 uses collectLines, 5 uses sendTagged
     * and 6 uses printLine.
     */
    int mode = 0;
    private byte[] buffer = new byte[40960];

    private Channel.Packet port = null;
    private int sequence = 0;
    int retryCount;
    int errorCount;

    /**
     * Mode 6 encoder: writes a three-byte prefix whose last byte depends on the configured
     * charset, then a five-byte header carrying the row, then the truncated text, all as one
     * packet.
     */
    private final void printLine(int row, String line) {
        if (row < 1 || row > 2) {
            return;
        }

        Channel.Packet packet = Channel.Packet.obtain();
        try {
            byte[] bytes;
            // Both branches encode the text the same way; only the third prefix byte differs (6
            // for Windows-1251, otherwise 0).
            if (AppContext.charsetName.equalsIgnoreCase("Windows-1251")) {
                bytes = StringUtils.toBytes(line);
                packet.writeByte(27);
                packet.writeByte(116);
                packet.writeByte(6);
            } else {
                bytes = StringUtils.toBytes(line);
                packet.writeByte(27);
                packet.writeByte(116);
                packet.writeByte(0);
            }

            packet.writeByte(31);
            packet.writeByte(36);
            packet.writeByte(1);
            // Only rows 1 and 2 reach this point, so the row byte is always 1 or 2.
            packet.writeByte(row);
            packet.writeByte(24);

            if (bytes != null) {
                // Example: with maxLength 20, a 25-byte line sends only its first 20 bytes, and a
                // 5-byte line sends all 5 with no padding.
                for (int i = 0; i < maxLength && i < bytes.length; i++) {
                    packet.writeByte(bytes[i]);
                }
            }

            owner.exchange(packet);
        } finally {
            // Recycling in finally returns the pooled packet even when exchange throws.
            packet.recycle();
        }
    }

    /**
     * Mode 1 encoder with the same packet layout as printLine; only the prefix byte differs, 2 for
     * Windows-1251 and 14 otherwise.
     */
    private final void printAligned(int row, String text) {
        if (row < 1 || row > 2) {
            return;
        }

        Channel.Packet packet = Channel.Packet.obtain();
        try {
            byte[] bytes;
            if (AppContext.charsetName.equalsIgnoreCase("Windows-1251")) {
                bytes = StringUtils.toBytes(text);
                packet.writeByte(27);
                packet.writeByte(116);
                packet.writeByte(2);
            } else {
                bytes = StringUtils.toBytes(text);
                packet.writeByte(27);
                packet.writeByte(116);
                packet.writeByte(14);
            }

            packet.writeByte(31);
            packet.writeByte(36);
            packet.writeByte(1);
            packet.writeByte(row);
            packet.writeByte(24);

            if (bytes != null) {
                for (int i = 0; i < maxLength && i < bytes.length; i++) {
                    packet.writeByte(bytes[i]);
                }
            }

            owner.exchange(packet);
        } finally {
            packet.recycle();
        }
    }

    /**
     * Mode 5 encoder: frames the text as "~~|text|~~" and sends every byte with no charset prefix,
     * no row header and no maxLength cap. For "abc" the packet holds the 9 bytes of "~~|abc|~~";
     * the row only gates the call.
     */
    private final void sendTagged(int row, String text) {
        if (row < 1 || row > 2) {
            return;
        }

        Channel.Packet packet = Channel.Packet.obtain();
        String wrapped = "~~|" + text + "|~~";
        try {
            byte[] bytes = StringUtils.toBytes(wrapped);
            if (bytes != null) {
                for (int i = 0; i < bytes.length; i++) {
                    packet.writeByte(bytes[i]);
                }
            }
            owner.exchange(packet);
        } finally {
            packet.recycle();
        }
    }

    /**
     * Mode 2 and 3 encoder: picks the prefix byte first (7 for Windows-1251, else 6), then writes
     * the same prefix and header layout as the other encoders.
     */
    private final void writeDisplayLine(int row, String text) {
        if (row < 1 || row > 2) {
            return;
        }

        Channel.Packet packet = Channel.Packet.obtain();
        try {
            byte[] bytes;
            int charset;
            if (AppContext.charsetName.equalsIgnoreCase("Windows-1251")) {
                bytes = StringUtils.toBytes(text);
                charset = 7;
            } else {
                bytes = StringUtils.toBytes(text);
                charset = 6;
            }

            packet.writeByte(27);
            packet.writeByte(116);
            packet.writeByte(charset);
            packet.writeByte(31);
            packet.writeByte(36);
            packet.writeByte(1);
            packet.writeByte(row);
            packet.writeByte(24);

            if (bytes != null) {
                for (int i = 0; i < maxLength && i < bytes.length; i++) {
                    packet.writeByte(bytes[i]);
                }
            }

            owner.exchange(packet);
        } finally {
            packet.recycle();
        }
    }

    // Row -2 starts a new batch, -1 prints the collected lines, any other row appends a line.
    private final void collectLines(int row, String text) {
        if (row == -2) {
            pendingLines = new ArrayList();
            return;
        }

        // The task prints a copy of pendingLines taken when -1 arrives. The text starts with a
        // newline and each line ends with one, so lines "A" and "B" give "\nA\nB\n".
        if (row == -1) {
            final List lines = new ArrayList(pendingLines);
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    String printText = "\n";
                    Iterator it = lines.iterator();
                    while (it.hasNext()) {
                        printText += ((String) it.next()) + "\n";
                    }
                    PrinterLink.getInstance().printText(printText, Layout.Alignment.ALIGN_NORMAL, 70);
                }
            });
            return;
        }

        // Rows other than -1 and -2 need an earlier -2 call; until then pendingLines is null and
        // the add throws, which writeLine swallows.
        pendingLines.add(text);
    }

    /**
     * Runs when the port becomes ready and again before it stops. Mode 4 hands a receipt bitmap to
     * PrinterLink on a background thread, because decoding a resource can be slow. Mode 5 sends
     * the tagged text "-126" to row 1. Other modes send nothing.
     */
    private final void sendStartup() {
        if (mode == 4) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = BitmapFactory.decodeResource(AppContext.appContext.getResources(), R.drawable.ic_receipt_print);
                    PrinterLink.getInstance().setBitmap(bitmap);
                }
            });
            return;
        }

        if (mode == 5) {
            sendTagged(1, String.valueOf(-126));
        }
    }

    /**
     * Clearing owner after unregistering makes a second call a no-op and makes writeLine skip
     * port-based modes from then on.
     */
    private final void releasePort() {
        if (owner != null) {
            owner.unregister();
            owner = null;
        }
    }

    @Override
    void onStart() {
    }

    @Override
    void onIdle() {
        // Redraws the idle screen through ReceiptPrinter using this session's width and maxLength.
        // PortWorker calls it right after the port opens.
        ReceiptPrinter.printDateTime(this, width, maxLength);
    }

    @Override
    void onFinish() {
        releasePort();
    }

    @Override
    public void onStatus(String status, int code) {
    }

    @Override
    final boolean onItem(CacheSyncer.Barcode barcode, long amount) {
        // A disabled session reports false and does not print, leaving the item to other sinks in
        // the chain.
        if (mode == 0) {
            return false;
        }
        return ReceiptPrinter.printItem(this, barcode, amount, width, maxLength);
    }

    @Override
    final boolean onGroup(CacheSyncer.CheckTotals checkTotals, long amount) {
        // As in onItem, mode 0 returns false; otherwise ReceiptPrinter builds the totals text and
        // writes it back through this sink.
        if (mode == 0) {
            return false;
        }
        return ReceiptPrinter.buildReceiptText(this, checkTotals, amount);
    }

    /**
     * Every failure is swallowed, so a broken display never stops the caller from printing to the
     * rest of the chain.
     */
    @Override
    void writeLine(int row, String line) throws Exception {
        try {
            // Negative rows are control codes (-2 start, -1 print) and only collectLines
            // understands them, so they are dropped for every other mode.
            if (row < 0 && mode != 4) {
                return;
            }
            // Output needs either a connected port worker or a PrinterLink object; mode 4 sessions
            // have no owner and pass only through printer.
            if (mode == 0 || ((owner == null || !owner.connected) && printer == null)) {
                return;
            }

            // A null line is written as an empty row, which still clears that row on devices that
            // overwrite in place.
            String value = line != null ? line : "";
            if (mode == 1) {
                printAligned(row, value);
            } else if (mode == 2 || mode == 3) {
                writeDisplayLine(row, value);
            } else if (mode == 4) {
                collectLines(row, value);
            } else if (mode == 5) {
                sendTagged(row, value);
            } else if (mode == 6) {
                printLine(row, value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Must run before writeLine can output anything. Mode 4 attaches the PrinterLink to the
     * application context; every other non-zero mode creates a PortWorker with the given params
     * and asks it for a transport.
     */
    final void connect(Channel.ConnectionParams params) {
        if (mode == 0) {
            return;
        }

        try {
            if (mode == 4) {
                printer = printer.attach(AppContext.appContext);
                return;
            }

            owner = new PortWorker();
            owner.params = params;
            owner.requestTransport();
        } catch (Exception e) {
            // On any failure owner is left null, which createSessionChain reads as "not connected"
            // and leaves the session out of the chain.
            owner = null;
        }
    }

    /**
     * Builds the output chain by pushing each connected sink onto the head, so the last one added
     * is returned first. Example: a device-manager driver D, one matching handler session S, and
     * both fixed displays connecting give display2 -> display -> S -> D. The result is null when
     * nothing connects and no driver exists.
     */
    static final ReceiptPrinter.PrintSink createSessionChain() {
        ReceiptPrinter.PrintSink chain = null;

        if (AppContext.deviceManager != null) {
            chain = AppContext.deviceManager.createDriver();
            if (chain != null) {
                // The driver becomes the tail, so its next link is cleared before other sinks are
                // linked in front of it.
                chain.next = null;
            } else {
                chain = null;
            }
        }

        AppContext.DeviceHandler handler = AppContext.printerHandlers;
        while (handler != null) {
            // Only handlers whose vendorId equals the selected display are connected, and each
            // gets a fresh session from getPayload with the handler's parity on the configured
            // display port.
            if (handler.vendorId == AppContext.selectedDisplay) {
                PrinterSession session = (PrinterSession) handler.getPayload();
                Channel.ConnectionParams params = new Channel.ConnectionParams((byte) 0, (byte) 2, AppContext.displayPort);
                params.parity = handler.parity;
                session.connect(params);

                // A session joins the chain only if connect left it with a port worker or a
                // PrinterLink.
                if (session.owner != null || session.printer != null) {
                    session.next = chain;
                    chain = session;
                }
            }
            handler = handler.next;
        }

        // Two mode 3 display sessions are always attempted with fixed connection parameters,
        // independent of the handler list, and each is linked in only if connect produced an
        // owner.
        PrinterSession display = new PrinterSession();
        Channel.ConnectionParams displayParams = new Channel.ConnectionParams((short) 1003, (short) 4355, null);
        display.mode = 3;
        display.width = 2;
        display.maxLength = 20;
        display.connect(displayParams);
        if (display.owner != null) {
            display.next = chain;
            chain = display;
        }

        PrinterSession display2 = new PrinterSession();
        Channel.ConnectionParams display2Params = new Channel.ConnectionParams((short) 1003, (short) 4353, null);
        display2.mode = 3;
        display2.width = 2;
        display2.maxLength = 20;
        display2.connect(display2Params);
        if (display2.owner != null) {
            display2.next = chain;
            chain = display2;
        }

        return chain;
    }

    /**
     * Handler with id 2: enabled, no port required, parity 2, and each payload is a 20-byte,
     * width-2 session in mode 2.
     */
    static final AppContext.DeviceHandler createIcsMode() {
        return new AppContext.DeviceHandler(2, "ICS") {
            {
                enabled = true;
                needsPort = false;
                parity = 2;
            }

            @Override
            PrinterSession getPayload() {
                PrinterSession session = new PrinterSession();
                session.width = 2;
                session.maxLength = 20;
                session.mode = 2;
                return session;
            }
        };
    }

    /**
     * Handler with id 4, created disabled. Its payload is a mode 4 session that prints through the
     * PrinterLink singleton with width 5 and up to 27 bytes.
     */
    static final AppContext.DeviceHandler createD1Mode() {
        return new AppContext.DeviceHandler(4, "D1") {
            {
                enabled = false;
                needsPort = false;
            }

            @Override
            PrinterSession getPayload() {
                PrinterSession session = new PrinterSession();
                session.width = 5;
                session.maxLength = 27;
                session.mode = 4;
                session.printer = PrinterLink.getInstance();
                return session;
            }
        };
    }

    /**
     * Handler with id 6: enabled, parity 2, and each payload is a mode 6 session of width 2 and 20
     * bytes.
     */
    static final AppContext.DeviceHandler createLposMode() {
        return new AppContext.DeviceHandler(6, "LPOS") {
            {
                enabled = true;
                needsPort = false;
                parity = 2;
            }

            @Override
            PrinterSession getPayload() {
                PrinterSession session = new PrinterSession();
                session.width = 2;
                session.maxLength = 20;
                session.mode = 6;
                return session;
            }
        };
    }

    /**
     * Handler with id 5 (parity 6): builds an SmDisplayPort and then replaces the constructor's
     * defaults with mode 5, width 1 and maxLength 2000. SmDisplayPort overrides writeLine, so mode
     * 5 here matters for connect, sendStartup and the mode checks in onItem and onGroup.
     */
    static final AppContext.DeviceHandler createSmDisplayMode() {
        return new AppContext.DeviceHandler(5, "SMDisplay") {
            {
                enabled = true;
                needsPort = false;
                parity = 6;
            }

            @Override
            SmDisplayPort getPayload() {
                SmDisplayPort session = new SmDisplayPort();
                session.width = 1;
                session.maxLength = 2000;
                session.mode = 5;
                return session;
            }
        };
    }

    /**
     * Transport worker owned by one session. It reacts to readiness and shutdown by sending the
     * session's startup output.
     */
    private final class PortWorker extends Channel {
        @Override
        void signalReady() {
            super.signalReady();
            // Errors raised after signalReady are logged rather than propagated. The port is
            // opened (connected) first: the display's writes go only through an open port.
            try {
                startTransport();
                sendStartup();
                onIdle();
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }

        @Override
        void stopIfConnected() {
            // The startup output is sent before the base stop so the device receives it while
            // still connected. Its errors are ignored so the stop always proceeds.
            try {
                sendStartup();
            } catch (Exception ignored) {
            }
            super.stopIfConnected();
        }

        @Override
        Packet enqueue(Packet packet) {
            return super.enqueue(packet);
        }

        @Override
        void close() {
            super.close();
        }
    }

    /**
     * Display that speaks a framed request/reply protocol. Each line is sent as command byte 1
     * plus text, then the caller blocks until an acknowledged reply frame is parsed into
     * responseBuffer.
     */
    static final class SmDisplayPort extends PrinterSession {
        private byte sequenceNumber;
        private int responseLength;
        private Channel.Packet packet = null;
        private int packetOffset = 0;
        private byte[] responseBuffer = new byte[512];

        SmDisplayPort() {
            mode = 1;
            width = 4;
            maxLength = 16;
        }

        /**
         * Synchronized so that only one request at a time uses sequenceNumber, the receive queue
         * and responseBuffer.
         */
        private final synchronized void sendPacket(byte[] payload, int length) throws Exception {
            // The byte counter wraps (127 + 1 gives -128). The value 1 is kept for payloads
            // starting with 0: after 0 the counter gives 1, and a payload starting with 1 moves it
            // on to 2.
            sequenceNumber = (byte) (sequenceNumber + 1);
            if (sequenceNumber == 1 && payload[0] != 0) {
                sequenceNumber = (byte) (sequenceNumber + 1);
            }

            // Up to six transactions run (attempts 0 to 5) while the port stays open. A null
            // response means success, and an error on the last attempt is thrown.
            for (int attempt = 0; owner != null; attempt++) {
                String response = transact(payload, length);
                if (response == null || attempt >= 5) {
                    if (response != null) {
                        throw new Exception(response);
                    }

                    // A successful reply holds sequence, echoed command, flag byte, status, a
                    // second flag byte, then data and checksum. Only the low flag byte
                    // (responseBuffer[2]) is checked, and only for non-zero commands.
                    int status = responseBuffer[3];
                    int flags = ((responseBuffer[4] << 8) & 0xFF00) | (responseBuffer[2] & 0xFF);
                    if (status != 0) {
                        throw new Exception(errorMessage(status & 0xFF, 0));
                    }
                    if (payload[0] != 0 && (flags & 0xFF) != 0) {
                        throw new Exception(errorMessage(0, flags & 0xFF));
                    }

                    // Dropping the five header bytes and the trailing checksum moves the data to
                    // the start. Example: responseLength 8 leaves 2 data bytes, copied from index
                    // 5 to index 0.
                    responseLength -= 6;
                    if (responseLength > 0) {
                        System.arraycopy(responseBuffer, 5, responseBuffer, 0, responseLength);
                    }
                    return;
                }

                // A failed attempt pauses about 100 ms before retrying.
                Object lock = response;
                synchronized (lock) {
                    lock.wait(100L);
                }
            }

            // Reached only when owner became null during the retries.
            throw new Exception(AppContext.getResourceString(R.string.e_smd_display_disconnected));
        }

        @Override
        void writeLine(int row, String line) throws Exception {
            // Payload layout is command byte 1 followed by the text bytes. Text is capped at 40957
            // bytes, so the payload is at most 40958 bytes; row is ignored, as every line goes out
            // as one command.
            byte[] payload = new byte[40960];
            int offset = 0;
            payload[offset++] = 1;
            byte[] bytes = StringUtils.toBytes(line);
            int length = bytes.length;
            if (length > 40956 + 1) {
                length = 40957;
            }
            for (int i = 0; i < length; i++) {
                payload[offset++] = bytes[i];
            }
            sendPacket(payload, offset);
        }

        /**
         * Returns the next received byte as 0 to 255, or -1 if nothing arrives within timeoutMs.
         * Received packets are taken one at a time from owner.receiveQueue under queueLock, and
         * the current packet is read until writePos is reached.
         */
        private final int readByte(int timeoutMs) throws Exception {
            if (owner == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
            }
            if (packet == null || packet.writePos <= packetOffset) {
                synchronized (owner.queueLock) {
                    if (owner.receiveQueue == null) {
                        // The wait happens at most once, so a wakeup that brings no packet still
                        // ends as a timeout.
                        owner.queueLock.wait(timeoutMs);
                    }
                    if (owner.receiveQueue == null) {
                        return -1;
                    }
                    packet = owner.receiveQueue;
                    owner.receiveQueue = packet.next;
                }
                packetOffset = 0;
            }
            return packet.data[packetOffset++] & 0xFF;
        }

        // Drains the remaining input and reports the response as malformed.
        private final String readString(byte[] buffer, int offset) {
            try {
                int value = readByte(50);
                // Reading stops at the first 50 ms gap or at offset 200. The collected bytes are
                // not part of the returned text, which always carries the suffix 1 unless reading
                // threw.
                while (value >= 0 && offset < 200) {
                    buffer[offset] = (byte) value;
                    offset++;
                    value = readByte(50);
                }
            } catch (Exception e) {
                return StringUtils.errorMessage(e);
            }
            return AppContext.getResourceString(R.string.e_smd_display_badresponse) + " " + "1";
        }

        // Frame: DLE STX, sequence, payload (DLE doubled), checksum, DLE ETX.
        private final void writeFrame(byte[] payload, int length) throws Exception {
            Channel.Packet buffer = null;
            Channel.Packet reply = null;
            try {
                buffer = Channel.Packet.obtain();
                byte[] data = buffer.data;
                byte checksum = 0;
                int index = 0;
                data[index++] = 16;
                data[index++] = 2;
                data[index++] = sequenceNumber;
                // The checksum covers the sequence byte and every unescaped payload byte, but not
                // the DLE doubling or the frame markers.
                checksum = (byte) (checksum + sequenceNumber);
                // A sequence, payload or checksum byte equal to 16 is sent twice so the receiver
                // cannot mistake it for a frame marker.
                if (sequenceNumber == 16) {
                    data[index++] = 16;
                }

                for (int i = 0; i < length; i++) {
                    checksum = (byte) (checksum + payload[i]);
                    data[index++] = payload[i];
                    if (payload[i] == 16) {
                        data[index++] = 16;
                    }
                    // Checked after each payload byte and its escape, so an oversize frame fails
                    // before the end markers are written.
                    if (index >= 40960) {
                        throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                    }
                }

                // Negating makes the byte sum of sequence, payload and checksum equal to 0 mod
                // 256. Example: sequence 2 and payload [1, 65] sum to 68, so the checksum byte is
                // -68 (0xBC).
                checksum = (byte) (-checksum);
                data[index++] = checksum;
                if (checksum == 16) {
                    data[index++] = 16;
                }

                data[index++] = 16;
                data[index++] = 3;
                buffer.writePos = index;

                if (owner == null) {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
                }
                // The value returned by exchange is only recycled. Reply bytes are read afterwards
                // from owner.receiveQueue by readByte. With connection type 2, no frame is exchanged.
                if (owner.params.type != 2) {
                    reply = owner.exchange(buffer);
                }
            } finally {
                if (reply != null) {
                    reply.recycle();
                }
                if (buffer != null) {
                    buffer.recycle();
                }
            }
        }

        // Sends one frame and parses the reply; returns null on success or an error message.
        private final String transact(byte[] payload, int length) {
            byte[] output = new byte[40960];
            try {
                if (owner == null) {
                    return AppContext.getResourceString(R.string.e_smd_display_disconnected);
                }

                // Stale input from earlier exchanges is discarded, together with any half-read
                // packet, so readByte sees only this request's reply.
                owner.clearQueue();
                if (packet != null) {
                    packet.recycle();
                    packet = null;
                }

                owner.waiting = true;
                writeFrame(payload, length);

                long startTime = System.currentTimeMillis();
                // The first byte must come within 300 ms. ASCII NAK (21) means the command was
                // rejected, while ACK (6) and SYN (22) are accepted; anything else is treated as a
                // malformed reply.
                int value = readByte(300);
                if (value < 0) {
                    return AppContext.getResourceString(R.string.e_smd_display_timeout);
                }
                if (value == 21) {
                    return AppContext.getResourceString(R.string.e_smd_display_rejectcmd);
                }
                if (value != 6 && value != 22) {
                    output[0] = (byte) value;
                    return readString(output, 1);
                }

                // A reply opened by SYN is expected to end without a frame. If a full frame still
                // arrives, it is reported as bad response 4.
                boolean expectSuccess = value != 22;
                while (true) {
                    value = readByte(300);
                    if (value < 0) {
                        return AppContext.getResourceString(R.string.e_smd_display_timeout);
                    }
                    // A DLE (16) starts the reply frame, which is parsed by the state machine
                    // below.
                    if (value == 16) {
                        output[0] = (byte) value;
                        int sum = 0;
                        int outputLength = 1;
                        int state = 0;

                        // States: 0 expects STX, 1 reads data, 2 follows a DLE, 3 means ETX was read.
                        while (outputLength < 40960) {
                            value = readByte(50);
                            if (value < 0) {
                                return AppContext.getResourceString(R.string.e_smd_display_timeout);
                            }

                            // output keeps the raw frame bytes so that readString can continue
                            // filling it after an error.
                            int outputIndex = outputLength + 1;
                            output[outputLength] = (byte) value;

                            if (state == 0) {
                                if (value != 2) {
                                    return readString(output, outputIndex);
                                }
                                state++;
                                responseLength = 0;
                                sum = 0;
                            } else if (state == 1) {
                                if (value != 16) {
                                    responseBuffer[responseLength++] = (byte) value;
                                    sum += value;
                                    if (responseLength >= 512) {
                                        return AppContext.getResourceString(R.string.e_smd_display_badresponse) + " " + "2";
                                    }
                                } else {
                                    state++;
                                }
                            } else if (state == 2) {
                                // DLE DLE stands for one literal 16 byte in the data, and DLE ETX
                                // ends the frame. Any other byte after a DLE makes the frame
                                // malformed.
                                if (value == 16) {
                                    state--;
                                    responseBuffer[responseLength++] = (byte) value;
                                    sum += value;
                                    if (responseLength >= 512) {
                                        return AppContext.getResourceString(R.string.e_smd_display_badresponse) + " " + "3";
                                    }
                                } else if (value == 3) {
                                    state++;
                                } else {
                                    return readString(output, outputIndex);
                                }
                            }

                            if (state == 3) {
                                if (!expectSuccess) {
                                    return AppContext.getResourceString(R.string.e_smd_display_badresponse) + " " + "4";
                                }
                                // The received checksum byte was added to sum along with the other
                                // data, so a valid frame sums to 0 mod 256, mirroring writeFrame.
                                if (((sum & 0xFF) != 0)) {
                                    return AppContext.getResourceString(R.string.e_smd_display) + " " + AppContext.getResourceString(R.string.e_fpbadcrc);
                                }
                                // A reply needs at least the five header bytes plus checksum, and
                                // must echo this request's sequence number and command byte.
                                if (responseLength < 6 || responseBuffer[0] != sequenceNumber || responseBuffer[1] != payload[0]) {
                                    return AppContext.getResourceString(R.string.e_smd_display_badresponse) + " " + "5";
                                }
                                return null;
                            }
                            outputLength = outputIndex;
                        }

                        // The frame filled the output buffer without an end marker.
                        return readString(output, outputLength);
                    }
                    if (value == 21) {
                        return AppContext.getResourceString(R.string.e_smd_display_rejectcmd);
                    }
                    // Extra ACK bytes are skipped. SYN bytes are skipped as well, but only within
                    // 30 seconds of the first byte, after which the exchange times out.
                    if (value == 6) {
                        continue;
                    }
                    if (System.currentTimeMillis() - startTime > 30000L) {
                        return AppContext.getResourceString(R.string.e_smd_display_timeout);
                    }
                    if (value == 22) {
                        continue;
                    }
                    output[0] = (byte) value;
                    return readString(output, 1);
                }
            } catch (Exception e) {
                return StringUtils.errorMessage(e);
            } finally {
                // Clearing again keeps reply bytes left unread, such as after an error, out of the
                // next transaction.
                owner.clearQueue();
                if (packet != null) {
                    packet.recycle();
                    packet = null;
                }
            }
        }

        /**
         * Status 0 means a condition is reported in the flag byte, and the flags are tested in a
         * fixed priority with the first match winning. Example: flags 5 (bits 1 and 4) yield the
         * fiscal-error message, because bit 4 is tested before bit 1. Status 48 has its own
         * message; any other status number is appended to a generic one.
         */
        private final String errorMessage(int status, int flags) {
            String prefix = AppContext.getResourceString(R.string.e_smd_display) + " ";
            if (status == 0) {
                if ((flags & 2) != 0) {
                    return prefix + AppContext.getResourceString(R.string.e_fpmsg_modem);
                }
                if ((flags & 4) != 0) {
                    return prefix + AppContext.getResourceString(R.string.e_fpmsg_fiscal_error);
                }
                if ((flags & 8) != 0) {
                    return prefix + AppContext.getResourceString(R.string.e_fpmsg_clock_error);
                }
                if ((flags & 32) != 0) {
                    return prefix + AppContext.getResourceString(R.string.e_fpmsg_24hours);
                }
                if ((flags & 64) != 0) {
                    return prefix + AppContext.getResourceString(R.string.e_fpmsg_voltage2);
                }
                if ((flags & 16) != 0) {
                    return prefix + AppContext.getResourceString(R.string.e_fpmsg_display);
                }
                if ((flags & 128) != 0) {
                    return prefix + AppContext.getResourceString(R.string.e_fpmsg_badcommand);
                }
                if ((flags & 1) != 0) {
                    return prefix + AppContext.getResourceString(R.string.e_fpmsg_notready);
                }
                return prefix + AppContext.getResourceString(R.string.e_fpmsg_unknown) + ".";
            }
            if (status == 48) {
                return prefix + AppContext.getResourceString(R.string.e_fpmsg_modem_timeout);
            }
            return prefix + AppContext.getResourceString(R.string.e_fpmsg_unknown) + " " + status + ".";
        }
    }

    /**
     * Display drawn in software: rows are rendered into an ARGB pixel array with a bitmap font,
     * and the whole 128x40 image is sent to the bound service after each change.
     */
    static final class WoyouDisplay extends PrinterSession {
        private PrinterService service;
        int width2 = 128;
        int height = 40;
        /**
         * Row-major buffer, 128 pixels per row for 40 rows; index = y * width2 + x.
         */
        int[] pixels = new int[width2 * height];
        int charWidth = 7;
        int charHeight = 8;
        int marginX = 1;
        int marginY = 1;
        FontRenderer font;
        private ServiceConnection connection;

        WoyouDisplay() {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    // On connect the current buffer is pushed at once, so text drawn before
                    // binding, such as the constructor's idle screen, becomes visible.
                    service = PrinterService.Stub.asInterface(binder);
                    try {
                        Bitmap bitmap = Bitmap.createBitmap(pixels, 128, 40, Bitmap.Config.ARGB_8888);
                        service.printBitmap(bitmap, null);
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    service = null;
                }
            };

            font = new FontRenderer(7, 8);
            mode = 1;
            width = 4;
            maxLength = 16;
            // Both run before onStart binds the service, so they only fill the pixel buffer at
            // this point.
            clearDisplay();
            onIdle();
        }

        void clearDisplay() {
            try {
                font.clearRegion(pixels, width2, 0, height);
                if (service != null) {
                    Bitmap bitmap = Bitmap.createBitmap(pixels, 128, 40, Bitmap.Config.ARGB_8888);
                    service.printBitmap(bitmap, null);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        void writeLine(int row, String line) {
            try {
                String text = line != null ? line : "";
                // Each row takes a 10-pixel band (charHeight 8 plus the two 1-pixel margins). Row
                // 1 covers y 0 to 9 with glyphs at y 1, and row 2 starts at y 10 with glyphs at y
                // 11.
                font.clearRegion(pixels, width2, (row - 1) * (charHeight + marginX + marginY), charHeight + marginX + marginY);
                byte[] bytes = StringUtils.toBytes(text);

                // Characters advance 8 pixels (charWidth + 1). drawGlyph skips any glyph that
                // would reach x 128, so at most 16 characters fit, the last at x 120.
                for (int i = 0; i < bytes.length; i++) {
                    font.drawGlyph(pixels, width2, (row - 1) * (charHeight + marginX + marginY) + marginX, i * (charWidth + 1), bytes[i]);
                }

                if (service != null) {
                    Bitmap bitmap = Bitmap.createBitmap(pixels, 128, 40, Bitmap.Config.ARGB_8888);
                    service.printBitmap(bitmap, null);
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        void onStart() {
            try {
                Intent intent = new Intent();
                // Binding is asynchronous; service stays null, and writes only update the buffer,
                // until onServiceConnected runs.
                intent.setPackage("woyou.aidlservice.jiuiv5");
                intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
                AppContext.appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                AppContext.logError(e);
            }
        }

        @Override
        void onFinish() {
            // The blank image is pushed while the service is still bound, before unbinding.
            clearDisplay();
            AppContext.appContext.unbindService(connection);
        }

        static final class FontRenderer {
            byte[] glyphData;
            int glyphWidth;
            int glyphHeight;

            /**
             * Loads the glyph table from assets as "font/7x8.dat" for the 7x8 size used here. If
             * loading fails, glyphData stays null and drawGlyph draws nothing.
             */
            FontRenderer(int charWidth, int charHeight) {
                glyphData = null;
                InputStream input = null;
                try {
                    glyphWidth = charWidth;
                    glyphHeight = charHeight;
                    input = AppContext.activity.getAssets().open("font/" + glyphWidth + "x" + glyphHeight + ".dat");
                    byte[] data = new byte[input.available()];
                    input.read(data);
                    input.close();
                    glyphData = data;
                } catch (Exception e) {
                    AppContext.logError(e);
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            /**
             * Fills whole pixel rows from startY for height rows with -1 (all bits set, opaque
             * white in ARGB). The end index is clamped to the buffer length.
             */
            final void clearRegion(int[] pixels, int width, int startY, int height) {
                int end = (startY + height) * width;
                if (end > pixels.length) {
                    end = pixels.length;
                }
                for (int i = startY * width; i < end; i++) {
                    // Glyph pixels are later set to 0, so any pixel not cleared keeps ink from the
                    // previous text.
                    pixels[i] = -1;
                }
            }

            // Each glyph column is one byte, lowest bit on top.
            final void drawGlyph(int[] pixels, int width, int startY, int startX, byte value) {
                if (glyphData == null) {
                    return;
                }
                // A glyph that would not fit entirely within the row width is skipped rather than
                // clipped.
                if (startX + glyphWidth >= width) {
                    return;
                }

                // Codes 192 and up move down by 48, then 32 is subtracted. So a space (32) maps to
                // glyph 0, 'A' (65) to glyph 33 and 192 to glyph 112. Codes below 32 draw nothing.
                int charCode = value & 0xFF;
                if (charCode >= 192) {
                    charCode -= 48;
                }
                charCode -= 32;
                if (charCode < 0) {
                    return;
                }

                // Only fonts up to 8 pixels high are drawn. Each glyph is glyphWidth consecutive
                // column bytes starting at charCode * glyphWidth, so 'A' starts at byte 231.
                if (glyphHeight <= 8) {
                    int index = charCode * glyphWidth;
                    for (int col = 0; col < glyphWidth; col++) {
                        int mask = glyphData[index + col];
                        int pixelIndex = startX + col + width * startY;
                        for (int row = 0; row < 8; row++) {
                            if ((mask & 1) != 0) {
                                pixels[pixelIndex] = 0;
                            }
                            // The signed shift sign-extends negative bytes, but only 8 shifts run,
                            // so bits 0 to 7 are read unchanged.
                            mask >>= 1;
                            pixelIndex += width;
                        }
                    }
                }
            }
        }
    }
}
