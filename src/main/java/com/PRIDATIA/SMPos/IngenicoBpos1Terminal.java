/*
 * Drives a card payment terminal through a shared Channel, exchanging tag-length-value messages
 * inside checksummed frames. Each operation builds a RequestMessage and passes it to transact.
 * transact logs in, sends the frame until it gets an ACK, and shows intermediate display frames in
 * the header. It then returns the final frame as a ResponseMessage decoded by parseResponse.
 * Callers check the response type and error code, then turn the result into a TransactionRecord,
 * pending receipts, printed report lines or a card-data string. The log pipe created by open and
 * the partly read packet in currentBuffer carry state from one call to the next.
 */
package com.PRIDATIA.SMPos;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.w3c.dom.Document;

class IngenicoBpos1Terminal extends DeviceCommands.TerminalDriver {
    /**
     * Milliseconds readBytes waits for the ACK or NAK after each send, that is 6 seconds per
     * attempt.
     */
    final private static int MSG_POLL_TIMEOUT = 6000;

    /**
     * Milliseconds allowed for the first byte of each reply frame (5 minutes), which covers the
     * time the terminal spends on its own dialog.
     */
    final private static int HEADER_MSG_TIMEOUT = 300000;
    /**
     * Milliseconds allowed for each later part of a frame (length, body, checksum) once its start
     * byte has arrived.
     */
    final private static int BYTE_MSG_TIMEOUT = 1000;

    /**
     * Single byte that login sends through the channel right after starting the transport.
     */
    final private static int CMD_LOGON = 3;
    
    /**
     * Request tags. Each is written as a 4-byte tag and a 4-byte length followed by its value; the
     * trailing notes give the value kind.
     */
    final private static int RQ_MESSAGETYPE = 1; //int
    /**
     * Values sent under RQ_MESSAGETYPE: transactions use 1, reports and the card-data read use 3,
     * and the confirmation after a payment uses 5.
     */
    final private static int MSG_TYPE_TRANSACTION = 1;
    final private static int MSG_TYPE_REQUEST = 3;
    final private static int MSG_TYPE_CONFIRMATION = 5;

    final private static int RQ_COMMAND = 2; //int
    final private static int RQ_AMOUNT = 3; //int
    final private static int RQ_SEQUENCENO = 17; //int
    final private static int RQ_RRN = 18; //String
    final private static int RQ_TERMINALID = 33; //int
    final private static int RQ_REPORT_OPTION = 27; //int
    final private static int RQ_DATA = 68; //string

    /**
     * Response tags decoded by parseResponse. Tags with other numbers are either decoded by
     * literal value there or skipped.
     */
    final private static int RS_MESSAGETYPE = 1; //int
    /**
     * Values of the response message type that callers compare against: 2 answers a transaction, 4
     * a request of type 3, 6 a confirmation, and 13 is a display frame that transact shows and
     * keeps waiting past.
     */
    final private static int RS_MESSAGETYPE_TRANSACTION = 2; //int
    final private static int RS_MESSAGETYPE_SUMMARY_REPORT = 4; //int
    final private static int RS_MESSAGETYPE_CONFIRMATION = 6; //int
    final private static int RS_MESSAGETYPE_DISPLAY = 13; //int
    final private static int RS_ERRORCODE = 14; //int
    final private static int RS_ERRORTEXT = 15; //string
    final private static int RS_AMOUNT = 3; //int
    final private static int RS_RECEIPT_DATA = 26; //string
    final private static int RS_PRINT_FLAG = 40; //int
    final private static int RS_CARDNAME = 4; //string
    final private static int RS_CARDTYPE = 5; //string
    final private static int RS_CARDNUMBER = 6; //string
    final private static int RS_RRN = 18; //String
    final private static int RS_SEQUENCENO = 17; //int
    final private static int RS_AUTHCODE = 46; //string
    final private static int RS_MERCHANTREF = 16; //string
    final private static int RS_BATCHID = 30; //int
    final private static int RS_SALECOUNT = 34; //int
    final private static int RS_SALEAMOUNT = 35; //int
    final private static int RS_REFUNDCOUNT = 36; //int
    final private static int RS_REFUNDAMOUNT = 37; //int
    final private static int RS_CANCELCOUNT = 38; //int
    final private static int RS_CANCELAMOUNT = 39; //int
    final private static int RS_DISPLAY_MESSAGE = 31; //string
    final private static int RS_EMV_DATA = 58; //string
    final private static int RS_EMV_DATA_SCRIPT = 59; //string

    /**
     * Error code that means success; a response without the error tag keeps the default 0 and so
     * also counts as success.
     */
    final private static int R_OK = 0;

    /**
     * Frame control bytes: ACK and NAK answer a received frame, STX and STX2 start a frame, and
     * EOT either cancels from the terminal side or is sent by transact after a failure.
     */
    final private static int T_NAK = 0x15;
    final private static int T_ACK = 0x06;
    final private static int T_STX = 0x02;
    /**
     * A frame started with this byte is acknowledged and parsed, but transact never returns it as
     * the final response.
     */
    final private static int T_STX2 = 0x12;
    final private static int T_EOT = 0x04;

    /**
     * Request body under construction. Each field is a 4-byte tag, a 4-byte length and the value,
     * with integers written most significant byte first. For example, addInt(1, 3) appends 00 00
     * 00 01, 00 00 00 04, 00 00 00 03, which is 12 bytes. length is both the write position and
     * the body size that sendMessage frames. The fixed 1024-byte buffer bounds the total body
     * size.
     */
    private static final class RequestMessage {
        int length = 0;
        byte buf[] = new byte[1024];

        private final void append(byte[] data) {
            for (int i=0; i < data.length; i++) {
                buf[length++] = data[i];
            }
        }

        /**
         * Writes the int high byte first; the (byte) casts keep only the low 8 bits of each
         * shifted value.
         */
        private final void append(int data) {
            buf[length++] = (byte)(data >> 24);
            buf[length++] = (byte)(data >> 16);
            buf[length++] = (byte)(data >> 8);
            buf[length++] = (byte)(data);
        }

        /**
         * Adds a field whose declared length is always 4.
         */
        final void addInt(int tag, int data) {
            append(tag);
            append(4);
            append(data);
        }

        /**
         * The length written is the encoded byte count in AppContext.defaultCharset, not the
         * character count.
         */
        final void addString(int tag, String data) {
            byte d[] = data.getBytes(AppContext.defaultCharset);
            append(tag);

            append(d.length);
            append(d);
        }
    }

    /**
     * Decoded reply. Every field starts at 0 or null and is set only when parseResponse meets its
     * tag, so callers must treat 0 and null as possibly absent. A tag seen twice keeps its last
     * value.
     */
    private static final class ResponseMessage {
        int messageType;
        int errorCode;
        String errorText;
        int amount;
        int batchNo;
        String receiptText;
        int day;
        int month;
        int year;
        int hour;
        int minute;
        int second;
        String merchantRef;
        String displayText;
        /**
         * Filled from tag 49, not from RS_SEQUENCENO.
         */
        int sequenceNo;
        int field24, field25, option, field32, saleCount, saleAmount, refundCount, refundAmount, cancelCount, cancelAmount;
        String field7, field23, field58, field59, field63, field66;
        int sequence;
        /**
         * Filled from RS_SEQUENCENO (tag 17); buildResult stores it as receiptHead, and
         * rejectPaymentImpl sends it back under RQ_SEQUENCENO.
         */
        int transactionNo;
        int field50;
        String field20;
        String field19;
        String cardType;
        String cardLabel;
        String cardNumber;
        String retrievalRef;
        String authCode;
        /**
         * Nonzero makes runPayment queue a receipt whatever the print mode, and makes buildResult
         * set the signature flag to "1".
         */
        int receiptFlag;
        String xmlResponse;
    }

    /**
     * Channel used as this driver's log. Its only added state is needsReset, which transact sets
     * when an exchange fails so that the transport is stopped before it is used again.
     */
    private static final class SessionPipe extends Channel {
        /**
         * Set by the catch block in transact. It is cleared either by transact before it stops the
         * transport or by startReceiving after a successful stop.
         */
        boolean needsReset = false;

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

        @Override
        Packet enqueue(Packet packet) {
            return super.enqueue(packet);
        }

        // a transport marked for reset is stopped first
        @Override
        void startReceiving() {
            if (needsReset) {
                try {
                    stopTransport();
                    // The flag is cleared only after a successful stop, so a failed stop is
                    // retried on the next call. Its exception is dropped and the base method still
                    // runs.
                    needsReset = false;
                }
                catch (Exception ex) {

                }
            }

            super.startReceiving();
        }

        @Override
        Packet exchange(Packet packet) {
            // Any failure from the base exchange reaches callers as a TerminalException carrying its
            // error text.
            try {
                return super.exchange(packet);
            }
            catch (Exception ex) {
                throw sneakyThrow(new TerminalException(StringUtils.errorMessage(ex)));
            }
        }

        // Throws a checked exception from a method that cannot declare it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The unchecked cast is erased, so the original throwable propagates unchanged; the
            // RuntimeException return type only lets callers write throw in front of the call.
            throw (T) thrown;
        }
    }
    
    private IngenicoBpos1Terminal() {

    }

    /**
     * Packet that readBytes is currently consuming. It survives between calls so bytes left in a
     * packet feed the next read, and transact recycles it before each send so stale bytes are not
     * taken as the reply.
     */
    private Channel.Packet currentBuffer = null;

    /**
     * Collects exactly numBytes bytes, moving through queued packets one at a time, or returns
     * null once the timeout runs out. The timeout counts from the start of the call for the whole
     * read, not per byte, and bytes already gathered are dropped when null is returned.
     */
    private final byte[] readBytes(int numBytes, int timeout) throws InterruptedException {
        ByteArrayOutputStream ba = new ByteArrayOutputStream();
        long readTime = System.nanoTime() / 1000000;

        do {
            if ((currentBuffer == null) || (currentBuffer.readPos >= currentBuffer.writePos)) {
                // Remaining budget. For example, with a 1000 ms timeout and 400 ms already spent
                // waiting for earlier packets, the next wait may last only 600 ms.
                long timeSpan = timeout + readTime - System.nanoTime() / 1000000;

                if (timeSpan <= 0) {
                    return null;
                }

                // The queue is a linked list of packets shared with the receiving side; it is only
                // read and unlinked while holding queueLock.
                synchronized (log.queueLock) {
                    if (log.receiveQueue == null) {
                        // Waits only once per empty queue. If the wait ends by timeout or by a
                        // notify with nothing queued, the check below returns null instead of
                        // waiting again.
                        log.queueLock.wait(timeSpan);
                    }

                    if (log.receiveQueue == null) {
                        return null;
                    }

                    currentBuffer = log.receiveQueue;
                    log.receiveQueue = log.receiveQueue.next;
                }
            }

            // Takes one byte per loop pass; the packet is replaced only when its readPos reaches
            // writePos.
            ba.write(currentBuffer.readByte());
        } while(--numBytes != 0);

        return ba.toByteArray();
    }

    /**
     * Sends one control byte through the channel exchange; the outgoing packet is always recycled,
     * and any returned packet is recycled unread.
     */
    private final void sendByte(byte value) {
        Channel.Packet packet = Channel.Packet.obtain();
        Channel.Packet response = null;

        try {
            packet.writeByte(value);
            response = log.exchange(packet);
        }
        finally {
            packet.recycle();
        }

        if (response != null) {
            response.recycle();
        }
    }

    /**
     * Frames a request as STX, a two-byte body length (high part first), the body, and one
     * checksum byte, then hands the frame to the channel. Whatever the exchange returns is
     * recycled unread, because the reply is collected by readBytes from the receive queue instead.
     */
    private final void sendMessage(RequestMessage message) {
        Channel.Packet packet = Channel.Packet.obtain();
        Channel.Packet response = null;

        try {
            packet.writeByte(T_STX);
            packet.writeByte(message.length >> 8);
            packet.writeByte(message.length);
            packet.writeBytesRange(message.buf, 0, message.length);

            // Checksum is the XOR of all body bytes, with the header and length excluded. For
            // example, a body of 01 03 gives 01 XOR 03 = 02. transact checks incoming frames the
            // same way.
            byte crc = 0;

            for (int i=0; i < message.length; i++) {
                crc ^= message.buf[i];
            }

            packet.writeByte(crc);
            response = log.exchange(packet);
        }
        finally {
            packet.recycle();
        }

        if (response != null) {
            response.recycle();
        }
    }

    /**
     * Runs one full request and reply: reset if needed, log in, send until an ACK arrives, then
     * read frames until a final one arrives. It is synchronized so two operations cannot
     * interleave their bytes on the shared channel and currentBuffer. Any failure marks the pipe
     * for reset, sends EOT and is rethrown as one TerminalException with the message prefix.
     */
    private final synchronized ResponseMessage transact(RequestMessage message) throws TerminalException {
        final int LOOPS_SEND = 3;
        final int LOOPS_READ = 3;

        boolean hasDialog = false;
        int n;
        int ack;
        int header;
        int start;
        int len;
        byte data[] = null;
        byte crc[];

        try {
            ResponseMessage response;

            // The flag is cleared before the stop here, so if stopping throws, the catch block
            // below sets it again and the next call retries.
            if (((SessionPipe)log).needsReset) {
                ((SessionPipe)log).needsReset = false;
                log.stopTransport();
            }

            // Returns at once when the channel is already connected, so this costs nothing on an
            // open session.
            login();

            // Up to three sends of the same message. Silence or a NAK leads to a resend, while any
            // other byte is a protocol error.
            for (ack = 0; ack < LOOPS_SEND; ack++) {
                // Queued packets and the partly read packet are dropped, so only bytes arriving
                // after this send are read as the answer.
                log.clearQueue();

                if (currentBuffer != null) {
                    currentBuffer.recycle();
                    currentBuffer = null;
                }

                log.waiting = true;
                sendMessage(message);

                data = readBytes(1, MSG_POLL_TIMEOUT);

                if (data == null) {
                    continue;
                }

                if (data[0] == T_NAK) {
                    continue;
                }

                if (data[0] != T_ACK) {
                    throw new TerminalException(AppContext.getResourceString(R.string.term_prot)+" 33");
                }

                break;
            }

            // Reached when all three attempts got silence or a NAK; data then holds null or the
            // NAK byte.
            if ((data == null) || (data[0] != T_ACK)) {
                throwConnectionError();
            }

            // display messages are shown while waiting for the final response
            for (;;) {
                // Reads one frame and counts checksum failures for that frame. A good frame ends
                // this inner loop, while a bad one is NAKed and read again, up to three tries.
                for (header = 0; ; ) {
                    data = readBytes(1, HEADER_MSG_TIMEOUT);

                    if (data == null) {
                        throwConnectionError();
                    }

                    start = data[0];

                    // An EOT in place of a start byte ends the operation as cancelled on the
                    // terminal side.
                    if (start == T_EOT) {
                        throw new TerminalException(AppContext.getResourceString(R.string.term_canc_byterm));
                    }

                    if ((start != T_STX) && (start != T_STX2)) {
                        throw new TerminalException(AppContext.getResourceString(R.string.term_prot)+" 34");
                    }

                    data = readBytes(2, BYTE_MSG_TIMEOUT);

                    if (data == null) {
                        throwConnectionError();
                    }

                    // Length bytes form an unsigned 16-bit value, high byte first. For example, 01
                    // 2C gives 0x0100 | 0x2C = 300 body bytes.
                    len = ((data[0] << 8) & 0x0000ff00) | (data[1] & 0x000000ff);

                    // A body must be longer than 9 bytes. The smallest decodable body is one
                    // 12-byte tag, length and int field.
                    if (len <= 9) {
                        throw new TerminalException(AppContext.getResourceString(R.string.term_prot)+" 35");
                    }

                    data = readBytes(len, BYTE_MSG_TIMEOUT);

                    if (data == null) {
                        throwConnectionError();
                    }

                    crc = readBytes(1, BYTE_MSG_TIMEOUT);

                    if (crc == null) {
                        throwConnectionError();
                    }

                    // XORs the received checksum with every body byte; a good frame cancels to 0.
                    // For example, body 10 22 with checksum 32 gives 32^10 = 22, then 22^22 = 0.
                    for (n=0; n < len; n++) {
                        crc[0] ^= data[n];
                    }

                    if (crc[0] == 0) {
                        break;
                    }

                    // The third bad checksum for the same frame fails the operation instead of
                    // sending another NAK.
                    if (++header == LOOPS_READ) {
                        throw new TerminalException(AppContext.getResourceString(R.string.term_prot)+" 36");
                    }

                    sendByte((byte)T_NAK);
                }

                // Every frame that passes the checksum is acknowledged before parsing, including
                // display frames and frames that parse with an error.
                sendByte((byte)T_ACK);

                response = parseResponse(data);

                // Only an STX frame whose type is not the display type ends the wait; STX2 frames
                // and display frames fall through and the next frame is read.
                if ((start == T_STX) && (response.messageType != RS_MESSAGETYPE_DISPLAY)) {
                    return response;
                }

                // hasDialog records that the header was changed, so the finally block restores it
                // on every way out.
                if (response.displayText != null) {
                    hasDialog = true;
                    MainController.setHeaderText(response.displayText);
                }
            }
        }
        catch (Exception ex) {
            // This also catches the TerminalExceptions thrown above, so they get wrapped again with
            // the prefix. An EOT that cannot be sent is ignored.
            try {
                ((SessionPipe)log).needsReset = true;
                // Sending EOT can fail when the channel is already broken, which is why it has its
                // own catch.
                sendByte((byte)T_EOT);
            }
            catch (Exception subex) {

            }

            // Wraps the failure with the prefix string; the message text comes from
            // StringUtils.errorMessage on the caught exception.
            throw new TerminalException(AppContext.getResourceString(R.string.term_prefix)+" "+StringUtils.errorMessage(ex));
        }
        finally {
            // Clears the header text shown from display frames, whether the operation returned or
            // threw.
            if (hasDialog) {
                MainController.setHeaderText(null);
            }
        }
    }

    /**
     * A lost connection and a silent but connected terminal produce different messages, chosen by
     * log.connected when the error is raised.
     */
    private final void throwConnectionError() throws TerminalException {
        throw new TerminalException(log.connected ? AppContext.getResourceString(R.string.term_timeout) : AppContext.getResourceString(R.string.term_closed));
    }

    /**
     * Describes this driver to the device registry with handler id 4 and a display name. The
     * instance initializer block sets the configuration options it supports, and getDriver makes a
     * new driver each time.
     */
    static final AppContext.DeviceHandler createDescriptor() {
        return new AppContext.DeviceHandler(4, "Ingenico BPOS1") {
            {
                hasScaleList = true;
                hasTerminalId = false;
                hasPortList = true;
                defaultNetPort = 2000;
                hasNetwork = true;
                hasNetPort = true;
                hasPrintMode = true;
                hasAcquirer = true;
                hasMerch = true;
                // Default for config.merchName, which the operations parse as the terminal id,
                // falling back to 1 when it does not parse.
                defaultMerchName = "1";
            }

            @Override
            DeviceCommands.TerminalDriver getDriver() {
                return new IngenicoBpos1Terminal();
            }
        };
    }

    /**
     * Requests a summary with option 1 for a Z report or 2 for an X report and checks that the
     * reply is of type 4 without an error code. When printMode is not 0, it prints sale, refund
     * and cancel counts and amounts with a timestamp. Print failures are shown in a dialog and not
     * rethrown, so the report still counts as done.
     */
    private final void printSummary(boolean isZReport) throws Exception {
        RequestMessage message = new RequestMessage();
        ResponseMessage response;
        ArrayList<PrintLine> receipt;
        
        // For connection type -2, which logs in to config.netIp, the transport is stopped before
        // and after each operation.
        if (config.portIndex == -2) {
            log.stopTransport();
        }
        
        message.addInt(RQ_MESSAGETYPE, MSG_TYPE_REQUEST);
        message.addInt(RQ_REPORT_OPTION, isZReport ? 1 : 2);
        // The terminal id comes from setting 1 inside the terminal app. Otherwise it comes from
        // config.merchName, with 1 as the fallback.
        message.addInt(RQ_TERMINALID, isRunningInTerminalApp() ? getIntSetting(1) : parseIntOr(config.merchName, 1));

        response = transact(message);

        // The type check runs before the error code check, so a reply of the wrong type is
        // reported as a protocol error even when it also carries an error.
        if (response.messageType != RS_MESSAGETYPE_SUMMARY_REPORT) {
            throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 5");
        }

        // Without error text from the terminal the message uses the numeric code, for example code
        // 5 gives "err5".
        if (response.errorCode != R_OK) {
            if (response.errorText == null) {
                response.errorText = "err" + response.errorCode;
            }

            throw new Exception(AppContext.getResourceString(R.string.term_prefix)+" "+response.errorText);
        }

        if (config.portIndex == -2) {
            log.stopTransport();
        }

        // printMode 0 skips printing, but only after the terminal has produced the report.
        if (config.printMode == 0) {
            return;
        }

        try {
            receipt = new ArrayList<>();

            receipt.add(new PrintLine(AppContext.getResourceString(isZReport ? R.string.term_zreport_CAPS : R.string.term_xreport_CAPS), true, false, true));
            receipt.add(new PrintLine("-"));
            
            receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_payments_CAPS), true, false, false));
            receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(response.saleCount)));
            receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(response.saleAmount)));
            receipt.add(new PrintLine("-"));
            
            receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_refunds_CAPS), true, false, false));
            receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(response.refundCount)));
            receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(response.refundAmount)));
            receipt.add(new PrintLine("-"));
            
            receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_canceled_CAPS), true, false, false));
            receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(response.cancelCount)));
            receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(response.cancelAmount)));
            receipt.add(new PrintLine("-"));
                    
            receipt.add(new PrintLine(StringUtils.formatDateTime(System.currentTimeMillis()), true, false, false));

            ReceiptPrinter.printWithRetry(receipt);
        }
        catch (Exception ex) {
            Dialogs.showError(AppContext.getResourceString(R.string.term_prefix) + " " + StringUtils.errorMessage(ex));
        }
    }
    
    /**
     * Decodes a body of repeated fields, each a 4-byte tag, a 4-byte length and the value, with
     * the tag and length read little-endian. For example, 01 00 00 00 04 00 00 00 02 00 00 00 is
     * tag 1, length 4, value 2, which sets messageType to the transaction reply type. Integer tags
     * must have length 4, text tags are decoded with AppContext.defaultCharset, and unknown tags
     * are skipped.
     */
    private final ResponseMessage parseResponse(byte buf[]) throws Exception {
        ResponseMessage response = new ResponseMessage();
        ByteBuffer bb = ByteBuffer.wrap(buf);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        while (bb.remaining() != 0) {
            // Fewer than 8 bytes left cannot hold a tag and a length, so trailing bytes are a
            // protocol error instead of being ignored.
            if (bb.remaining() < 8) {
                throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 6");
            }

            int field = bb.getInt();
            int len = bb.getInt();

            // A zero-length field is skipped before the tag is checked, so an integer tag with
            // length 0 leaves its field at the default.
            if (len == 0) {
                continue;
            }

            // Rejects a value that runs past the end of the body before anything is read from it.
            if (bb.remaining() < len) {
                throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 7");
            }

            switch (field) {
                case RS_MESSAGETYPE:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 8");
                    }

                    response.messageType = bb.getInt();
                    break;

                case RS_ERRORCODE:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 13");
                    }

                    response.errorCode = bb.getInt();
                    break;

                case RS_EMV_DATA:
                    byte data[] = new byte[len];
                    bb.get(data);
                    response.field58 = new String(data, AppContext.defaultCharset);
                    break;

                case RS_EMV_DATA_SCRIPT:
                    data = new byte[len];
                    bb.get(data);
                    response.field59 = new String(data, AppContext.defaultCharset);
                    break;


                case RS_ERRORTEXT:
                    data = new byte[len];
                    bb.get(data);
                    response.errorText = new String(data, AppContext.defaultCharset);
                    break;

                case RS_AMOUNT:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 10");
                    }

                    response.amount = bb.getInt();
                    break;

                case 7:
                    data = new byte[len];
                    bb.get(data);
                    response.field7 = new String(data, AppContext.defaultCharset);
                    break;

                // Tag 4 is stored in cardType and tag 5 in cardLabel. buildResult copies cardType
                // to the record's paySystem and cardLabel to its cardLabel.
                case RS_CARDNAME:
                    data = new byte[len];
                    bb.get(data);
                    response.cardType = new String(data, AppContext.defaultCharset);
                    break;
                                    
                case RS_MERCHANTREF:
                    data = new byte[len];
                    bb.get(data);
                    response.merchantRef = new String(data, AppContext.defaultCharset);
                    break;

                case 66:
                    data = new byte[len];
                    bb.get(data);
                    response.field66 = new String(data, AppContext.defaultCharset);
                    break;

                case RS_CARDTYPE:
                    data = new byte[len];
                    bb.get(data);
                    response.cardLabel = new String(data, AppContext.defaultCharset);
                    break;

                case RS_CARDNUMBER:
                    data = new byte[len];
                    bb.get(data);
                    response.cardNumber = new String(data, AppContext.defaultCharset);
                    break;

                case RS_RRN:
                    data = new byte[len];
                    bb.get(data);
                    response.retrievalRef = new String(data, AppContext.defaultCharset);
                    break;

                case RS_AUTHCODE:
                    data = new byte[len];
                    bb.get(data);
                    response.authCode = new String(data, AppContext.defaultCharset);
                    break;

                case RS_PRINT_FLAG:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 25");
                    }

                    response.receiptFlag = bb.getInt();
                    break;

                case RS_BATCHID:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 9");
                    }

                    response.batchNo = bb.getInt();
                    break;

                case RS_SALECOUNT:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 27");
                    }

                    response.saleCount = bb.getInt();
                    break;

                case RS_SALEAMOUNT:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 28");
                    }

                    response.saleAmount = bb.getInt();
                    break;

                case RS_REFUNDCOUNT:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 29");
                    }

                    response.refundCount = bb.getInt();
                    break;

                case RS_REFUNDAMOUNT:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 30");
                    }

                    response.refundAmount = bb.getInt();
                    break;

                case RS_CANCELCOUNT:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 31");
                    }

                    response.cancelCount = bb.getInt();
                    break;

                case RS_CANCELAMOUNT:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 32");
                    }

                    response.cancelAmount = bb.getInt();
                    break;

                case RS_RECEIPT_DATA:
                    data = new byte[len];
                    bb.get(data);
                    response.receiptText = new String(data, AppContext.defaultCharset);
                    break;

                // Tag 17 goes to transactionNo; sequenceNo is filled only from tag 49 below.
                case RS_SEQUENCENO:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 12");
                    }

                    response.transactionNo = bb.getInt();
                    break;
                    
                case RS_DISPLAY_MESSAGE:
                    data = new byte[len];
                    bb.get(data);
                    response.displayText = new String(data, AppContext.defaultCharset);
                    break;

                case 32:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 24");
                    }

                    response.field32 = bb.getInt();
                    break;

                case 8:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 15");
                    }

                    response.day = bb.getInt();
                    break;

                case 9:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 16");
                    }

                    response.month = bb.getInt();
                    break;

                case 10:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 17");
                    }

                    response.year = bb.getInt();
                    break;

                case 11:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 18");
                    }

                    response.hour = bb.getInt();
                    break;

                case 12:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 19");
                    }

                    response.minute = bb.getInt();
                    break;

                case 13:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 20");
                    }

                    response.second = bb.getInt();
                    break;

                case 19:
                    data = new byte[len];
                    bb.get(data);
                    response.field19 = new String(data, AppContext.defaultCharset);
                    break;

                case 20:
                    data = new byte[len];
                    bb.get(data);
                    response.field20 = new String(data, AppContext.defaultCharset);
                    break;

                case 23:
                    data = new byte[len];
                    bb.get(data);
                    response.field23 = new String(data, AppContext.defaultCharset);
                    break;

                case 24:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 21");
                    }

                    response.field24 = bb.getInt();
                    break;

                case 25:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 22");
                    }

                    response.field25 = bb.getInt();
                    break;

                case 45:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 11");
                    }

                    response.option = bb.getInt();
                    break;

                case 50:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 23");
                    }

                    response.field50 = bb.getInt();
                    break;

                case 49:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 14");
                    }

                    response.sequenceNo = bb.getInt();
                    break;

                case 63:
                    data = new byte[len];
                    bb.get(data);
                    response.field63 = new String(data, AppContext.defaultCharset);
                    break;

                case 43:
                    if (len != 4) {
                        throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 26");
                    }

                    response.sequence = bb.getInt();
                    break;

                case 76:
                    data = new byte[len];
                    bb.get(data);
                    response.xmlResponse = new String(data, AppContext.defaultCharset);
                    break;

                // Skips the value by moving the position past it, so later fields still line up.
                default:
                    ((Buffer) bb).position(bb.position() + len);
            }
        }

        return response;
    }
    
    /**
     * Opens the session on demand. It does nothing when already connected and fails when there is
     * no channel, when the channel is not ready, or when port index -2 has no network address.
     * Otherwise it sets the channel parameters, starts the transport and sends the logon byte. For
     * port index -2 it then writes the configured address bytes and port.
     */
    private final void login() throws Exception {
        if (log == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }

        if (log.connected) {
            return;
        }

        // log.ready is checked only when not yet connected.
        if (!log.ready) {
            throw new Exception(AppContext.getResourceString(R.string.term_notready));
        }

        if ((config.portIndex == -2) && ((config.netIp == null) || (config.netIp.isEmpty()))) {
            throw new Exception(AppContext.getResourceString(R.string.eet_err_userparams));
        }

        // These parameters are set before startTransport so the transport starts with them.
        log.params.parity = 6;
        log.params.dataBits = 0;
        log.params.timeout = 10;
        log.startTransport();
        log.sendByte((byte)CMD_LOGON);
        
        // The address and port are written only after the logon byte.
        if (config.portIndex == -2) {
            log.write(StringUtils.toAddressBytes(config.netIp), config.netPort);
        }
    }

    /**
     * Creates the SessionPipe once. Later calls return early and keep the existing channel with
     * its needsReset flag and queue. Port index 0 gets its own connection parameters before the
     * base open runs.
     */
    @Override
    void open() throws Exception {
        if (log != null) {
            return;
        }

        log = new SessionPipe();

        if (config.portIndex == 0) {
            log.params = new Channel.ConnectionParams((byte) 1, (byte) 4);
        }

        super.open();
    }

    /**
     * Only zReport and xReport run; any other action throws before the success callback. The
     * callback runs only when printSummary returns without throwing.
     */
    @Override
    final void runAction(DeviceCommands.Action action, Runnable errorCallback, Runnable successCallback, Object... params) throws Exception {
        switch (action) {
            case zReport:
                printSummary(true);
                break;

            case xReport:
                printSummary(false);
                break;

            default:
                throw new Exception(AppContext.getResourceString(R.string.e_badaction));
        }

        if (successCallback != null) {
            successCallback.run();
        }
    }

    /**
     * A positive amount sends command 1 with the amount. Zero or negative sends command 10 with
     * the amount made positive and ref as the RRN, for example -1500 becomes 1500. A successful
     * reply must carry an RRN. Then a confirmation request follows, and receipts are queued
     * according to the flag from the terminal and printMode. The record serialized at the end is
     * what rejectPaymentImpl later parses.
     */
    @Override
    String runPayment(long amount, String ref) throws Exception {
        DeviceCommands.TerminalDriver.TransactionRecord record;
        ResponseMessage response;
        RequestMessage message = new RequestMessage();
        RequestMessage confirmation = new RequestMessage();
        
        if (config.portIndex == -2) {
            log.stopTransport();
        }
        
        message.addInt(RQ_MESSAGETYPE, MSG_TYPE_TRANSACTION);

        if (amount > 0) {
            message.addInt(RQ_COMMAND, 1);

            // The long amount is narrowed to int, the width of every amount field.
            message.addInt(RQ_AMOUNT, (int)amount);
        }
        else {
            message.addInt(RQ_COMMAND, 10);

            message.addInt(RQ_AMOUNT, (int)-amount);
            message.addString(RQ_RRN, ref);
        }

        message.addInt(RQ_TERMINALID, isRunningInTerminalApp() ? getIntSetting(1) : parseIntOr(config.merchName, 1));

        // The confirmation below is sent only after this reply passed the type, error code and RRN
        // checks.
        response = transact(message);

        if (response.messageType != RS_MESSAGETYPE_TRANSACTION) {
            throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 1 "+response.messageType);
        }

        // retryPending is cleared only when the terminal answered with an error code, not on
        // protocol or connection failures.
        if (response.errorCode != R_OK) {
            retryPending = false;

            if (response.errorText == null) {
                response.errorText = "err" + response.errorCode;
            }

            throw new Exception(AppContext.getResourceString(R.string.term_prefix)+" "+response.errorText);
        }

        if (response.retrievalRef == null) {
            throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 2");
        }

        // The confirmation carries only the message type field; the reply must be of type 6.
        try {
            confirmation.addInt(RQ_MESSAGETYPE, MSG_TYPE_CONFIRMATION);

            if (transact(confirmation).messageType != RS_MESSAGETYPE_CONFIRMATION) {
                throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 3");
            }
        }
        catch (Exception ex) {
            // A failed confirmation is noted in the check session and on a short printed slip with
            // the RRN. Failures while noting or printing are ignored so the original error is
            // kept.
            try {
                AppContext.checkSession.addText((byte) 1, "Confirm failed!");

                ArrayList<PrintLine> receipt = new ArrayList<>();
                receipt.add(new PrintLine("Confirm failed!", true, false, true));
                receipt.add(new PrintLine("RRN " + response.retrievalRef, true, false, false));

                ReceiptPrinter.printWithRetry(receipt);
            }
            catch (Exception subex) {

            }

            // Only positive amounts fail on a failed confirmation; the other path goes on to build
            // and return its record.
            if (amount > 0) {
                throw ex;
            }
        }
        
        // A 500 ms pause before stopping the transport. wait is used inside synchronized(this),
        // which releases the monitor during the pause.
        if (config.portIndex == -2) {
            synchronized (this) {
                wait(500);
            }

            log.stopTransport();
        }

        record = buildResult(response);
        // Set from ref on both paths, including a sale, where ref was not sent to the terminal.
        record.refundRrn = ref;

        // The first receipt is queued when the terminal asks for one or when printMode is 2 or 3;
        // printMode 3 adds a second one built with false.
        if ((response.receiptFlag != 0) || (config.printMode == 2) || (config.printMode == 3)) {
            addPendingList(buildReceipt(record, true));
        }

        if (config.printMode == 3) {
            addPendingList(buildReceipt(record, false));
        }

        return serializeRecord(record);
    }

    @Override
    final boolean supports(DeviceCommands.Action action) {
        switch (action) {
            case zReport:
            case xReport:
                return true;
        }

        return false;
    }

    /**
     * Sends command 11 with the sequence number kept in the stored record's receiptHead. On
     * success it queues a receipt with a cancelled line at its top, unless printMode is 0.
     */
    @Override
    void rejectPaymentImpl(long amount, String rn) throws Exception {
        RequestMessage message = new RequestMessage();
        ResponseMessage response;
        DeviceCommands.TerminalDriver.TransactionRecord record;
        ArrayList<PrintLine> receipt;

        if (config.portIndex == -2) {
            log.stopTransport();
        }
        
        message.addInt(RQ_MESSAGETYPE, MSG_TYPE_TRANSACTION);
        message.addInt(RQ_COMMAND, 11);
        message.addInt(RQ_TERMINALID, isRunningInTerminalApp() ? getIntSetting(1) : parseIntOr(config.merchName, 1));

        record = parseRecord(rn);

        // receiptHead holds the transactionNo written by buildResult; Integer.valueOf throws
        // NumberFormatException when it is not a decimal number.
        message.addInt(RQ_SEQUENCENO, Integer.valueOf(record.receiptHead));

        response = transact(message);

        if (response.messageType != RS_MESSAGETYPE_TRANSACTION) {
            throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 4");
        }

        if (response.errorCode != R_OK) {
            if (response.errorText == null) {
                response.errorText = "err" + response.errorCode;
            }

            throw new Exception(AppContext.getResourceString(R.string.term_prefix)+" "+response.errorText);
        }

        if (config.portIndex == -2) {
            log.stopTransport();
        }

        // The record is rebuilt from the cancel reply, so the receipt shows the values the
        // terminal sent for this cancel.
        record = buildResult(response);

        if (config.printMode == 0) {
            return;
        }

        receipt = buildReceipt(record, true);
        // Inserted at index 0 so the cancelled line comes before the built receipt.
        receipt.add(0, new PrintLine(AppContext.getResourceString(R.string.term_canceled), true, true, false));
        addPendingList(receipt);
    }

    /**
     * Sends a type 3 request with option 12 and an XML body, then expects a type 4 reply with an
     * XML document under tag 76. A ResultCode other than "0" becomes an error that includes the
     * code and Result text. On success it returns the discount and the CardPanHash joined by a tab
     * and also adds that text to the check session.
     */
    @Override
    String readInput() throws Exception {
        RequestMessage message = new RequestMessage();
        RequestMessage confirmation = new RequestMessage();
        ResponseMessage response;
        String resultCode;
        String resultText;
        String result;

        if (config.portIndex == -2) {
            log.stopTransport();
        }

        message.addInt(RQ_MESSAGETYPE, MSG_TYPE_REQUEST);
        message.addInt(RQ_REPORT_OPTION, 12);
        message.addString(RQ_DATA, "<ActionScenarioRequest><Action>GetSocialCard</Action><Timeout>30</Timeout></ActionScenarioRequest>");

        response = transact(message);

        if (response.messageType != RS_MESSAGETYPE_SUMMARY_REPORT) {
            throw new Exception(AppContext.getResourceString(R.string.term_prot)+" 1 "+response.messageType);
        }

        if (response.errorCode != R_OK) {
            retryPending = false;

            if (response.errorText == null) {
                response.errorText = "err" + response.errorCode;
            }

            throw new Exception(AppContext.getResourceString(R.string.term_prefix)+" "+response.errorText);
        }

        // xmlResponse stays null when the reply had no tag 76; only a null return from
        // parseDocument is turned into an error here.
        Document xml = StringUtils.parseDocument(response.xmlResponse);

        if (xml == null) {
            throw new Exception(AppContext.getResourceString(R.string.fsua_errxmlparse));
        }

        // Both lookups take the first matching element and its first child's text.
        resultCode = xml.getElementsByTagName("ResultCode").item(0).getFirstChild().getNodeValue();
        resultText = xml.getElementsByTagName("Result").item(0).getFirstChild().getNodeValue();

        // The comparison is on text, so only a code of exactly "0" counts as success.
        if (!resultCode.equalsIgnoreCase("0")) {
            if (config.portIndex == -2) {
                synchronized (this) {
                    wait(500);
                }

                log.stopTransport();
            }

            throw new Exception(AppContext.getResourceString(R.string.term_term)+": "+resultCode+" "+resultText);
        }

        result = xml.getElementsByTagName("CardPanHash").item(0).getFirstChild().getNodeValue();

        // The Discount text is split on single spaces. For example, "A 12,5%" gives the last word
        // "12,5%", then "12,5", then "12.5", then 1250.0, then 1250 after the short cast, so the
        // result becomes "1250", a tab and the hash.
        String tmp[] =  xml.getElementsByTagName("Discount").item(0).getFirstChild().getNodeValue().split(" ");

        // last word of the discount without its trailing character, scaled by 100
        result = (short)(Double.valueOf(tmp[tmp.length-1].substring(0, tmp[tmp.length-1].length()-1).replace(',', '.')) * 100.0) + "\t" + result;
        // The combined text is stored in the check session before the transport is stopped and the
        // text is returned.
        AppContext.checkSession.addText((byte) 36, result);

        if (config.portIndex == -2) {
            synchronized (this) {
                wait(500);
            }

            log.stopTransport();
        }

        return result;
    }

    @Override
    void release() {
        super.release();
    }

    /**
     * Maps a decoded reply onto a TransactionRecord. Tag 4 text becomes paySystem, tag 5 text
     * becomes cardLabel, the merchant reference becomes terminalInfo, and the sequence value
     * becomes receiptHead. The formatted amount and the reply's date and time are stored as text.
     */
    DeviceCommands.TerminalDriver.TransactionRecord buildResult(ResponseMessage response) {
        DeviceCommands.TerminalDriver.TransactionRecord record = new DeviceCommands.TerminalDriver.TransactionRecord();

        // An empty acquirer setting is stored as null, not as an empty string.
        record.acquirer = StringUtils.isEmpty(config.acquirer) ? null : config.acquirer;
        record.rrn = response.retrievalRef;
        // The year is an offset from 2000 and the month counts from 1, while GregorianCalendar
        // months count from 0. So year y becomes 2000 + y and month 1 becomes index 0.
        record.receiptTail = StringUtils.formatDateTime((new GregorianCalendar(2000+response.year, response.month-1, response.day, response.hour, response.minute, response.second)).getTimeInMillis());
        record.authorization = response.authCode;
        // String form of transactionNo; rejectPaymentImpl parses it back with Integer.valueOf.
        record.receiptHead = String.valueOf(response.transactionNo);
        record.amount = StringUtils.formatMoney(response.amount);
        record.receiptText = response.receiptText;

        record.paySystem = response.cardType;
        record.terminalInfo = response.merchantRef;
        record.pan = response.cardNumber;
        record.cardLabel = response.cardLabel;
        // "1" when the terminal set the print flag, otherwise "0".
        record.signature = (response.receiptFlag != 0) ? "1" : "0";

        return record;
    }

}
