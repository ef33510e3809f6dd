/*
 * Runs card payments, refunds, voids and X and Z reports on a payment terminal, and prints
 * receipts through a bound register service. Each operation builds a command of fields split by
 * 0x1C, frames it with STX, ETX and an XOR checksum, and sends it with one retry until the
 * terminal answers ACK. It then reads framed replies and ACKs each one until the reply code ending
 * in 12 arrives, showing SMS10 text in the header along the way. pendingReply is shared by
 * readReply and sendFrame and holds the partly read packet from the channel's receive queue, so
 * ensureConnected must run first to clear it. Results go through checkResult and recordFromReply,
 * then are printed or queued. The nested ReceiptPrinter collects lines, renders each one to a
 * bitmap and sends them to the service printer as one receipt.
 */
package com.PRIDATIA.SMPos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.IBinder;
import android.text.TextPaint;

import com.ixrivik.core.receipt.AlignAttribute;
import com.ixrivik.core.receipt.DynamicImageItem;
import com.ixrivik.core.receipt.SizeAttribute;
import com.ixrivik.core.receipt.WeightAttribute;
import com.ixrivik.core.types.PrinterStatus;
import com.ixrivik.register.aidl.IRegisterAPI;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;

/**
 * Terminal driver that reads replies from the channel held in log. Bytes left over after a frame
 * or an ACK stay in pendingReply and are read by the next call.
 */
class VerifoneSsiDriver extends DeviceCommands.TerminalDriver {
    /**
     * Packet taken from the channel's receive queue and not yet fully read. readReply and
     * sendFrame read it from readPos up to writePos, and ensureConnected recycles it so stale
     * bytes never start a new exchange.
     */
    private Channel.Packet pendingReply;

    private VerifoneSsiDriver() {
        this.pendingReply = null;
    }

    /**
     * Prepares the channel for a new command. It fails when no channel exists, drops queued input
     * and any leftover packet, and when not connected sets the connection parameters and starts
     * the transport, throwing term_notready if the channel is not ready. Every operation calls it
     * before its first sendWithRetry.
     */
    private void ensureConnected() throws Exception {
        Channel channel = this.log;
        if (channel == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }
        // Clearing the queue and the leftover packet here stops bytes from an earlier, aborted
        // exchange from being parsed as the reply to the next command.
        channel.clearQueue();
        Channel.Packet packet = this.pendingReply;
        if (packet != null) {
            packet.recycle();
            this.pendingReply = null;
        }
        if (!this.log.connected) {
            if (!this.log.ready) {
                throw new Exception(AppContext.getResourceString(R.string.term_notready));
            }
            Channel.ConnectionParams params = this.log.params;
            // These parameters are written before startTransport so the transport opens with them.
            params.parity = 2;
            params.dataBits = 0;
            params.timeout = 10;
            this.log.startTransport();
            // When portIndex is -2, the address of netIp is written together with netPort right
            // after the transport starts. A null or empty netIp becomes 127.0.0.1.
            if (config.portIndex == -2) {
                String authority = config.netIp != null ? config.netIp : "";
                if (authority.isEmpty()) {
                    authority = "127.0.0.1";
                }
                this.log.write(StringUtils.toAddressBytes(authority), config.netPort);
            }
        }
        // Set on every call, whether or not a connection was just opened, before any frame is
        // sent.
        this.log.writable = true;
    }

    // Reads one STX ... ETX LRC frame and splits it into its fields.
    private String[] readReply(long timeoutSeconds) throws TerminalException, InterruptedException {
        // Deadline in milliseconds. For example, a timeoutSeconds of 20 gives now + 20000 ms, and
        // each later wait uses only the time still left.
        long deadline = (System.nanoTime() / 1000000) + (1000 * timeoutSeconds);
        ByteArrayOutputStream byteArrayOutputStream = null;
        boolean gotEtx = false;
        while (true) {
            // A new packet is taken from the queue only when the current one is missing or used
            // up. This lets one packet carry the rest of an ACK plus a frame, and lets a frame
            // span several packets.
            Channel.Packet current = this.pendingReply;
            if (current == null || current.readPos >= current.writePos) {
                long remaining = deadline - (System.nanoTime() / 1000000);
                if (remaining <= 0) {
                    throwReceiveError();
                }
                // Waits on queueLock for at most the remaining time. If the queue is still empty
                // afterwards, throwReceiveError reports a timeout or a closed link.
                synchronized (this.log.queueLock) {
                    if (this.log.receiveQueue == null) {
                        this.log.queueLock.wait(remaining);
                    }
                    if (this.log.receiveQueue == null) {
                        throwReceiveError();
                    }
                    // The head of the linked receive queue becomes pendingReply, and the queue
                    // moves on to its next packet.
                    this.pendingReply = this.log.receiveQueue;
                    this.log.receiveQueue = this.pendingReply.next;
                }
            }
            byte readByte = this.pendingReply.readByte();
            // STX (2) starts or restarts a frame unless it arrives as the checksum byte right
            // after ETX. Bytes before the first STX are dropped because the buffer is still null.
            if (readByte == 2 && (!gotEtx || byteArrayOutputStream == null)) {
                // STX starts a new frame
                byteArrayOutputStream = new ByteArrayOutputStream();
                gotEtx = false;
            } else if (byteArrayOutputStream != null) {
                // Inside a frame, data bytes are buffered, byte 3 (ETX) sets gotEtx, and the byte
                // after ETX is taken as the checksum.
                if (gotEtx || readByte != 3) {
                    if (!gotEtx) {
                        byteArrayOutputStream.write(readByte);
                    } else {
                        // the byte after ETX is the XOR over the data and ETX
                        byte[] byteArray = byteArrayOutputStream.toByteArray();
                        // Starting from checksum ^ ETX and XORing every data byte leaves zero for
                        // a valid frame. For data 0x41 0x42 the sender's checksum is
                        // 0x41^0x42^0x03 = 0x00, and here 0x00^0x03^0x41^0x42 = 0x00, so the frame
                        // passes.
                        byte checksum = (byte) (readByte ^ 3);
                        for (int i = 0; i < byteArray.length; i++) {
                            checksum = (byte) (checksum ^ byteArray[i]);
                        }
                        if (checksum != 0) {
                            StringBuilder sb = new StringBuilder();
                            sb.append(AppContext.getResourceString(R.string.term_prot));
                            sb.append(" (2)");
                            throw new TerminalException(sb.toString());
                        }
                        // The first '.' becomes a 0x1C separator before splitting, so "PUR12.00"
                        // followed by 0x1C and more fields yields ["PUR12", "00", ...].
                        // String.split drops trailing empty fields, so callers must check the
                        // array length before reading high indexes.
                        String[] split = new String(byteArray, AppContext.defaultCharset).replaceFirst("\\.", "\u001c").split("\u001c");
                        // A first field that is not exactly five characters long is protocol error
                        // (3).
                        if (split.length >= 1 && split[0].length() == 5) {
                            return split;
                        }
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(AppContext.getResourceString(R.string.term_prot));
                        sb2.append(" (3)");
                        throw new TerminalException(sb2.toString());
                    }
                } else {
                    gotEtx = true;
                }
            }
        }
    }

    /**
     * If the first attempt throws for any reason, including a missing ACK or an interrupt, the
     * frame is sent once more. An exception from the second attempt goes to the caller.
     */
    private void sendWithRetry(String command) throws TerminalException, InterruptedException {
        try {
            sendFrame(command);
        } catch (Exception e) {
            sendFrame(command);
        }
    }

    // Sends STX, data, ETX and the XOR over everything after STX, then expects an ACK.
    private void sendFrame(String command) throws TerminalException, InterruptedException {
        // Request packet, recycled in the finally block whether or not exchange throws.
        Channel.Packet request = Channel.Packet.obtain();
        byte[] bytes = command.getBytes(AppContext.defaultCharset);
        Channel.Packet reply = null;
        byte b = 0;
        try {
            request.writeByte((byte) 2);
            request.writeBytes(bytes);
            request.writeByte((byte) 3);
            // The loop starts at index 1 to leave STX out of the checksum and includes ETX, which
            // was written before it. For example, "STLO10." is sent as 0x02, its seven bytes,
            // 0x03, then the XOR of those eight bytes.
            for (int i = 1; i < request.writePos; i++) {
                b = (byte) (b ^ request.data[i]);
            }
            request.writeByte(b);
            // Any packet returned by exchange is recycled at once. The terminal's answer is read
            // from the receive queue below instead.
            reply = this.log.exchange(request);
            if (reply != null) {
                reply.recycle();
                reply = null;
            }
        } finally {
            request.recycle();
            if (reply != null) {
                reply.recycle();
            }
        }
        // Same queue-taking step as in readReply, with a fixed 1000 ms wait. Unread bytes already
        // in pendingReply are used first.
        Channel.Packet current = this.pendingReply;
        if (current == null || current.readPos >= current.writePos) {
            synchronized (this.log.queueLock) {
                if (this.log.receiveQueue == null) {
                    this.log.queueLock.wait(1000L);
                }
                if (this.log.receiveQueue == null) {
                    throwReceiveError();
                }
                this.pendingReply = this.log.receiveQueue;
                this.log.receiveQueue = this.pendingReply.next;
            }
        }
        // The first unread byte must be ACK (6); anything else is protocol error (1), which makes
        // sendWithRetry send again. Only this one byte is read, so a frame that follows in the
        // same packet stays in pendingReply for readReply.
        if (this.pendingReply.readByte() != 6) {
            StringBuilder sb = new StringBuilder();
            sb.append(AppContext.getResourceString(R.string.term_prot));
            sb.append(" (1)");
            throw new TerminalException(sb.toString());
        }
    }

    /**
     * Answers a received frame with a single ACK byte. The operation loops call it after every
     * readReply so the terminal moves on to its next frame, and nothing is read back.
     */
    private void sendAck() {
        Channel.Packet request = Channel.Packet.obtain();
        Channel.Packet reply = null;
        try {
            request.writeByte((byte) 6);
            reply = this.log.exchange(request);
            if (reply != null) {
                reply.recycle();
                reply = null;
            }
        } finally {
            request.recycle();
            if (reply != null) {
                reply.recycle();
            }
        }
    }

    /**
     * Picks the message for an empty receive queue: term_timeout while the channel still reports
     * connected, term_closed otherwise. It always throws.
     */
    private void throwReceiveError() throws TerminalException {
        if (this.log.connected) {
            throw new TerminalException(AppContext.getResourceString(R.string.term_timeout));
        }
        throw new TerminalException(AppContext.getResourceString(R.string.term_closed));
    }

    /**
     * Accepts a result whose second field is "00" or "0000", and treats fewer than two fields as
     * protocol error (4). Any other code ends in an exception carrying term_canc_byterm, with the
     * code appended unless it is "20". A receipt may be printed before that.
     */
    private void checkResult(String[] result) throws Exception {
        if (result.length < 2) {
            StringBuilder sb = new StringBuilder();
            sb.append(AppContext.getResourceString(R.string.term_prot));
            sb.append(" (4)");
            throw new TerminalException(sb.toString());
        }
        if (result[1].contentEquals("00") || result[1].contentEquals("0000")) {
            return;
        }
        // retryPending is cleared before the decline is reported.
        this.retryPending = false;
        String error;
        if (result[1].contentEquals("20")) {
            error = AppContext.getResourceString(R.string.term_canc_byterm);
        } else {
            StringBuilder sb3 = new StringBuilder();
            sb3.append(AppContext.getResourceString(R.string.term_canc_byterm));
            sb3.append(" ");
            sb3.append(result[1]);
            error = sb3.toString();
        }
        try {
            // When printing is enabled, the receipt text is field 17 if the result code has four
            // characters and field 16 otherwise. Any print failure, including a reply too short
            // for that index, is swallowed so the decline message still reaches the caller.
            if (config.printMode != 0) {
                TransactionRecord tran = new TransactionRecord();
                tran.receiptText = result[1].length() == 4 ? result[17] : result[16];
                com.PRIDATIA.SMPos.ReceiptPrinter.printWithRetry(buildReceipt(tran, true));
            }
        } catch (Exception e) {
        }
        throw new Exception(error);
    }

    /**
     * Stops the transport after a failed exchange. Its own errors are ignored so that the original
     * exception is the one rethrown.
     */
    private void cancelSession() {
        try {
            this.log.stopTransport();
        } catch (Exception e) {
        }
    }

    /**
     * Handler with id 7 listing the settings this terminal offers: port list, network address and
     * port (default 2000), print mode, acquirer, and merchant (default "00"). getDriver creates a
     * fresh driver on each call.
     */
    static final AppContext.DeviceHandler createDescriptor() {
        return new AppContext.DeviceHandler(7, "Verifone SSI") {
            {
                this.hasScaleList = true;
                this.hasTerminalId = false;
                this.hasPortList = true;
                this.defaultNetPort = 2000;
                this.hasNetwork = true;
                this.hasNetPort = true;
                this.hasPrintMode = true;
                this.hasAcquirer = true;
                this.hasMerch = true;
                this.defaultMerchName = "00";
            }

            @Override
            DeviceCommands.TerminalDriver getDriver() {
                return new VerifoneSsiDriver();
            }
        };
    }

    /**
     * Sends STLO10., expects STLO11 within 20 seconds, then ACKs and reads frames, allowing 200
     * seconds for each, until STLO12 arrives. Any failure in that exchange stops the transport and
     * is rethrown. After that the result is checked, and with printing on, non-empty text in field
     * 16 is printed.
     */
    private void runXReport() throws Exception {
        String[] reply2;
        try {
            ensureConnected();
            sendWithRetry("STLO10.");
            String[] reply = readReply(20L);
            StringBuilder sb = new StringBuilder();
            sb.append("STLO");
            sb.append(11);
            // compareTo returns 0 only for an exact match, so any other first reply is protocol
            // error (11).
            if (reply[0].compareTo(sb.toString()) != 0) {
                StringBuilder sb2 = new StringBuilder();
                sb2.append(AppContext.getResourceString(R.string.term_prot));
                sb2.append(" (11)");
                throw new Exception(sb2.toString());
            }
            sendAck();
            while (true) {
                reply2 = readReply(200L);
                sendAck();
                StringBuilder sb3 = new StringBuilder();
                sb3.append("STLO");
                sb3.append("12");
                if (reply2[0].contentEquals(sb3.toString())) {
                    break;
                }
                // Intermediate SMS10 frames carry text for the header. The length check keeps a
                // bare SMS10 frame from reading past the array.
                if (reply2[0].contentEquals("SMS10") && reply2.length >= 2) {
                    MainController.setHeaderText(reply2[1]);
                }
            }
        } catch (Exception e) {
            try {
                cancelSession();
            } catch (Exception e2) {
            }
            throw e;
        }
        checkResult(reply2);
        if (config.printMode == 0) {
            return;
        }
        // length > 16 guards the index, because split drops trailing empty fields.
        if (reply2.length > 16 && reply2[16].length() > 0) {
            TransactionRecord tran = new TransactionRecord();
            tran.receiptText = reply2[16];
            com.PRIDATIA.SMPos.ReceiptPrinter.printWithRetry(buildReceipt(tran, true));
        }
    }

    /**
     * Same exchange pattern as runXReport, using SLR10. plus a two-character batch field. After
     * the final SLR12 reply it pauses, sends SLR13. to close the exchange and checks the result.
     * It then prints either the terminal's own receipt text from field 20 or a summary built from
     * the numeric fields.
     */
    private void runZReport() throws Exception {
        // Inside the terminal app the setting is read with default "00"; otherwise merchName is
        // used. Anything not exactly two characters long is sent as "00", so merchName "5"
        // produces "SLR10.00" followed by a separator.
        String batch = isRunningInTerminalApp() ? getSetting(false, "00") : config.merchName;
        StringBuilder sb = new StringBuilder();
        sb.append("SLR10.");
        sb.append(batch == null || batch.length() != 2 ? "00" : batch);
        sb.append("\u001c");
        String outGoing = sb.toString();
        String commandCode;
        String[] reply2;
        try {
            ensureConnected();
            sendWithRetry(outGoing);
            // The first three characters, "SLR", are the prefix for the expected 11, 12 and 13
            // codes.
            commandCode = outGoing.substring(0, 3);
            String[] reply = readReply(20L);
            StringBuilder sb2 = new StringBuilder();
            sb2.append(commandCode);
            sb2.append("11");
            if (reply[0].compareTo(sb2.toString()) != 0) {
                StringBuilder sb3 = new StringBuilder();
                sb3.append(AppContext.getResourceString(R.string.term_prot));
                sb3.append(" (11)");
                throw new Exception(sb3.toString());
            }
            sendAck();
            while (true) {
                reply2 = readReply(200L);
                sendAck();
                StringBuilder sb4 = new StringBuilder();
                sb4.append(commandCode);
                sb4.append("12");
                if (reply2[0].contentEquals(sb4.toString())) {
                    break;
                }
                if (reply2[0].contentEquals("SMS10") && reply2.length >= 2) {
                    MainController.setHeaderText(reply2[1]);
                }
            }
        } catch (Exception e2) {
            try {
                cancelSession();
            } catch (Exception e3) {
            }
            throw e2;
        }
        // The array is local, so no other thread can notify it. This is a plain pause of up to
        // 1000 ms before the closing message.
        synchronized (reply2) {
            reply2.wait(1000L);
        }
        StringBuilder sb5 = new StringBuilder();
        sb5.append(commandCode);
        sb5.append("13.");
        // The closing message is sent outside the try, so a failure here skips cancelSession. It
        // is also sent before checkResult, so a declined result still gets it.
        sendWithRetry(sb5.toString());
        checkResult(reply2);
        if (config.printMode == 0) {
            return;
        }
        ArrayList<PrintLine> receiptLines = null;
        // Field 20, when present and non-empty, is the terminal's own receipt. Otherwise, with at
        // least 18 fields, a summary is built from fields 10, 16, 4, 17 and 5.
        if (reply2.length > 20 && reply2[20].length() > 0) {
            TransactionRecord tran = new TransactionRecord();
            tran.receiptText = reply2[20];
            receiptLines = buildReceipt(tran, true);
        } else if (reply2.length >= 18) {
            try {
                receiptLines = new ArrayList<>();
                receiptLines.add(new PrintLine(AppContext.getResourceString(R.string.term_zreport_CAPS), true, false, true));
                receiptLines.add(new PrintLine(reply2[10].trim(), true, false, false));
                receiptLines.add(new PrintLine("-"));
                receiptLines.add(new PrintLine(AppContext.getResourceString(R.string.term_payments_CAPS), true, false, false));
                // Counts are parsed with Long.valueOf, which drops leading zeros, so "0003" prints
                // as 3. Amounts pass through formatMoney as long values.
                receiptLines.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(Long.valueOf(reply2[16]))));
                receiptLines.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(Long.valueOf(reply2[4]).longValue())));
                receiptLines.add(new PrintLine("-"));
                receiptLines.add(new PrintLine(AppContext.getResourceString(R.string.term_refunds_CAPS), true, false, false));
                receiptLines.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(Long.valueOf(reply2[17]))));
                receiptLines.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(Long.valueOf(reply2[5]).longValue())));
                receiptLines.add(new PrintLine("-"));
                receiptLines.add(new PrintLine(StringUtils.formatDateTime(System.currentTimeMillis()), true, false, false));
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
                receiptLines = null;
            }
        }
        if (receiptLines != null) {
            com.PRIDATIA.SMPos.ReceiptPrinter.printWithRetry(receiptLines);
        }
    }

    /**
     * Builds the transaction record from a final reply. Empty fields become null in the passed
     * array itself, terminalId comes from field 12, and the reference in field 9 is split into
     * receipt head, trace number, time and sometimes pay system. Errors are swallowed at two
     * levels, so a short or malformed reply gives a partly filled record instead of an exception.
     */
    TransactionRecord recordFromReply(String[] result, String amount) {
        for (int i = 0; i < result.length; i++) {
            if (result[i] != null && result[i].length() == 0) {
                result[i] = null;
            }
        }
        TransactionRecord tran = new TransactionRecord();
        tran.acquirer = StringUtils.isBlank(config.acquirer) ? null : config.acquirer;
        tran.terminalId = result.length > 12 ? result[12] : null;
        tran.amount = amount;
        try {
            // Field 9 layout: characters 0-5 are the receipt head and 6-11 the trace number. With
            // 24 or more characters, 12-23 hold day, month, two-digit year, hour, minute and
            // second, and the rest is the pay system. Shorter values hold day, month, hour and
            // minute, and the current year is used.
            String refString = result[9];
            try {
                tran.receiptHead = refString.substring(0, 6);
                tran.traceNo = refString.substring(6, 12);
                if (refString.length() >= 24) {
                    int day = Integer.valueOf(refString.substring(12, 14));
                    int month = Integer.valueOf(refString.substring(14, 16));
                    // Two-digit years are read as 2000 plus the value, so "07" gives 2007.
                    int year = 2000 + Integer.valueOf(refString.substring(16, 18));
                    int hour = Integer.valueOf(refString.substring(18, 20));
                    int minute = Integer.valueOf(refString.substring(20, 22));
                    int second = Integer.valueOf(refString.substring(22, 24));
                    // GregorianCalendar months are zero-based, hence month - 1.
                    GregorianCalendar calendar = new GregorianCalendar(year, month - 1, day, hour, minute, second);
                    tran.receiptTail = StringUtils.formatDateTime(calendar.getTimeInMillis());
                    tran.paySystem = refString.substring(24);
                } else {
                    int day2 = Integer.valueOf(refString.substring(12, 14));
                    int month2 = Integer.valueOf(refString.substring(14, 16));
                    GregorianCalendar now = new GregorianCalendar();
                    int year2 = now.get(Calendar.YEAR);
                    int hour2 = Integer.valueOf(refString.substring(16, 18));
                    int minute2 = Integer.valueOf(refString.substring(18, 20));
                    GregorianCalendar calendar2 = new GregorianCalendar(year2, month2 - 1, day2, hour2, minute2, 0);
                    tran.receiptTail = StringUtils.formatDateTime(calendar2.getTimeInMillis());
                }
            } catch (Exception e) {
            }
            // A failure in the date parsing above does not stop these fields from being filled. A
            // missing index from here on ends the fill at that point, leaving later fields unset.
            tran.authorization = result[6];
            tran.terminalInfo = result[10].trim();
            tran.rrn = result[14];
            // Same field choice as checkResult: field 17 for four-character result codes, field 16
            // otherwise.
            tran.receiptText = result[1].length() == 4 ? result[17] : result[16];
            tran.receiptTextAlt = tran.receiptText;
            // When field 9 gave no pay system, the upper-cased receipt text is searched for the
            // two scheme markers, and the first marker wins when both appear.
            if (tran.paySystem == null && tran.receiptText != null) {
                String ct = tran.receiptText.toUpperCase(Locale.ROOT);
                if (ct.contains("MASTERC")) {
                    tran.paySystem = "MASTERCARD";
                } else if (ct.contains("VISA")) {
                    tran.paySystem = "VISA";
                }
            }
        } catch (Exception e4) {
        }
        return tran;
    }

    /**
     * The ProtocolLink is created only once. Later calls return early and keep the existing
     * channel.
     */
    @Override
    void open() throws Exception {
        if (this.log != null) {
            return;
        }
        this.log = new ProtocolLink();
        super.open();
    }

    /**
     * Dispatches zReport and xReport and rejects every other action. successRunner runs only after
     * the report has returned without an exception.
     */
    @Override
    final void runAction(DeviceCommands.Action action, Runnable failDlgRunner, Runnable successRunner, Object... args) throws Exception {
        switch (action) {
            case zReport:
                runZReport();
                break;
            case xReport:
                runXReport();
                break;
            default:
                throw new Exception(AppContext.getResourceString(R.string.e_badaction));
        }
        if (successRunner != null) {
            successRunner.run();
        }
    }

    /**
     * Builds a PUR10 command for a positive amount or a REF10 command otherwise, then runs the
     * usual exchange with ACKs. On the final 12 reply it pauses, sends the 13 closing message and
     * checks the result inside the try, so a decline also triggers cancelSession. The record is
     * queued for printing according to printMode and returned serialized.
     */
    @Override
    String runPayment(long amount, String cgUid) throws Exception {
        String batch = isRunningInTerminalApp() ? getSetting(false, "00") : config.merchName;
        if (batch == null || batch.length() != 2) {
            batch = "00";
        }
        StringBuilder sb = new StringBuilder();
        // Zero also takes the REF10 path. The sign is removed below, so the amount field is sent
        // without a minus.
        sb.append(amount > 0 ? "PUR10." : "REF10.");
        sb.append("00");
        sb.append("\u001c");
        String outGoing = sb.toString();
        if (amount < 0) {
            amount = -amount;
        }
        StringBuilder sb2 = new StringBuilder();
        sb2.append(outGoing);
        sb2.append("0");
        sb2.append("\u001c");
        String outGoing2 = sb2.toString();
        StringBuilder sb3 = new StringBuilder();
        sb3.append(outGoing2);
        // Amount zero-padded to 12 digits, so 1250 becomes "000000001250".
        sb3.append(String.format("%012d\u001c", Long.valueOf(amount)));
        String outGoing3 = sb3.toString();
        StringBuilder sb4 = new StringBuilder();
        sb4.append(outGoing3);
        sb4.append(String.format("%012d\u001c", 0));
        String outGoing4 = sb4.toString();
        StringBuilder sb5 = new StringBuilder();
        sb5.append(outGoing4);
        // Fixed fields follow: a second 12-digit zero, the three-digit value 980 and a six-digit
        // zero.
        sb5.append(String.format("%03d\u001c", 980));
        String outGoing5 = sb5.toString();
        StringBuilder sb6 = new StringBuilder();
        sb6.append(outGoing5);
        sb6.append(String.format("%06d\u001c", 0));
        String outGoing6 = sb6.toString();
        StringBuilder sb7 = new StringBuilder();
        sb7.append(outGoing6);
        sb7.append("\u001c");
        String outGoing7 = sb7.toString();
        StringBuilder sb8 = new StringBuilder();
        sb8.append(outGoing7);
        sb8.append("\u001c");
        sb8.append("\u001c");
        String outGoing8 = sb8.toString();
        StringBuilder sb9 = new StringBuilder();
        sb9.append(outGoing8);
        sb9.append("000\u001c");
        String outGoing9 = sb9.toString();
        StringBuilder sb10 = new StringBuilder();
        sb10.append(outGoing9);
        // The two-character batch, defaulting to "00", fills its own field here. Unlike
        // runZReport, the "00" right after PUR10. stays fixed.
        sb10.append(batch);
        sb10.append("\u001c");
        String outGoing10 = sb10.toString();
        StringBuilder sb11 = new StringBuilder();
        sb11.append(outGoing10);
        sb11.append("\u001c");
        String outGoing11 = sb11.toString();
        StringBuilder sb12 = new StringBuilder();
        sb12.append(outGoing11);
        sb12.append("\u001c");
        String outGoing12 = sb12.toString();
        // When cgUid is given it fills this field. Otherwise the field stays empty, but its
        // separators remain, so later field positions stay the same.
        if (cgUid != null && !cgUid.isEmpty()) {
            StringBuilder sb13 = new StringBuilder();
            sb13.append(outGoing12);
            sb13.append(cgUid);
            outGoing12 = sb13.toString();
        }
        StringBuilder sb14 = new StringBuilder();
        sb14.append(outGoing12);
        sb14.append("\u001c");
        String outGoing13 = sb14.toString();
        StringBuilder sb15 = new StringBuilder();
        sb15.append(outGoing13);
        sb15.append("\u001c");
        String outGoing14 = sb15.toString();
        StringBuilder sb16 = new StringBuilder();
        sb16.append(outGoing14);
        sb16.append("\u001c");
        sb16.append("\u001c");
        String outGoing15 = sb16.toString();
        String[] reply2;
        try {
            ensureConnected();
            sendWithRetry(outGoing15);
            // PUR or REF, the prefix for the expected 11, 12 and 13 codes.
            String commandCode = outGoing15.substring(0, 3);
            String[] reply = readReply(20L);
            StringBuilder sb17 = new StringBuilder();
            sb17.append(commandCode);
            sb17.append("11");
            if (reply[0].compareTo(sb17.toString()) != 0) {
                StringBuilder sb18 = new StringBuilder();
                sb18.append(AppContext.getResourceString(R.string.term_prot));
                sb18.append(" (11)");
                throw new Exception(sb18.toString());
            }
            sendAck();
            while (true) {
                reply2 = readReply(200L);
                sendAck();
                StringBuilder sb19 = new StringBuilder();
                sb19.append(commandCode);
                sb19.append("12");
                if (reply2[0].contentEquals(sb19.toString())) {
                    // Local array, so this is a pause of up to one second before the closing
                    // message.
                    synchronized (reply2) {
                        reply2.wait(1000L);
                    }
                    StringBuilder sb20 = new StringBuilder();
                    sb20.append(commandCode);
                    sb20.append("13.");
                    sendWithRetry(sb20.toString());
                    checkResult(reply2);
                    break;
                }
                if (reply2[0].contentEquals("SMS10") && reply2.length >= 2) {
                    MainController.setHeaderText(reply2[1]);
                }
            }
        } catch (Exception e) {
            try {
                cancelSession();
            } catch (Exception e2) {
            }
            throw e;
        }
        // formatMoney receives the amount after its sign was removed.
        String formattedAmount = StringUtils.formatMoney(amount);
        TransactionRecord tran2 = recordFromReply(reply2, formattedAmount);
        // cgUid is stored on the returned record as refundRrn.
        tran2.refundRrn = cgUid;
        int mode = config.printMode;
        // printMode 2 and 3 queue the receipt built with true, and mode 3 also queues the one
        // built with false. Other modes queue nothing here.
        if (mode == 2 || mode == 3) {
            addPendingList(buildReceipt(tran2, true));
        }
        if (config.printMode == 3) {
            addPendingList(buildReceipt(tran2, false));
        }
        return serializeRecord(tran2);
    }

    @Override
    final boolean supports(DeviceCommands.Action action) {
        switch (action) {
            case zReport:
                return true;
            default:
                return false;
        }
    }

    @Override
    void rejectPaymentImpl(long amount, String request) throws Exception {
        TransactionRecord tran = parseRecord(request);
        StringBuilder sb = new StringBuilder();
        sb.append("VOD10.");
        sb.append(tran.receiptHead);
        sb.append("\u001c");
        String outGoing = sb.toString();
        String commandCode;
        String[] reply2;
        try {
            ensureConnected();
            sendWithRetry(outGoing);
            commandCode = outGoing.substring(0, 3);
            String[] reply = readReply(20L);
            StringBuilder sb2 = new StringBuilder();
            sb2.append(commandCode);
            sb2.append("11");
            if (reply[0].compareTo(sb2.toString()) != 0) {
                StringBuilder sb3 = new StringBuilder();
                sb3.append(AppContext.getResourceString(R.string.term_prot));
                sb3.append(" (11)");
                throw new Exception(sb3.toString());
            }
            sendAck();
            while (true) {
                reply2 = readReply(200L);
                sendAck();
                StringBuilder sb4 = new StringBuilder();
                sb4.append(commandCode);
                sb4.append("12");
                if (reply2[0].contentEquals(sb4.toString())) {
                    break;
                }
                if (reply2[0].contentEquals("SMS10") && reply2.length >= 2) {
                    MainController.setHeaderText(reply2[1]);
                }
            }
        } catch (Exception e) {
            try {
                cancelSession();
            } catch (Exception e2) {
            }
            throw e;
        }
        synchronized (reply2) {
            reply2.wait(1000L);
        }
        StringBuilder sb5 = new StringBuilder();
        sb5.append(commandCode);
        sb5.append("13.");
        sendWithRetry(sb5.toString());
        checkResult(reply2);
        if (config.printMode == 0) {
            return;
        }
        // The void receipt uses the original record's amount rather than a value from the reply.
        TransactionRecord trec = recordFromReply(reply2, tran.amount);
        ArrayList<PrintLine> voidReceipt = buildReceipt(trec, true);
        // Inserted at index 0 so the cancellation notice comes first on the receipt.
        voidReceipt.add(0, new PrintLine(AppContext.getResourceString(R.string.term_canceled), true, true, false));
        addPendingList(voidReceipt);
    }

    @Override
    String normalize(String request) {
        String request2 = request.replaceAll("\u001e", "");
        try {
            if (com.PRIDATIA.SMPos.ReceiptPrinter.getQueueSize(false) >= 42) {
                return request2;
            }
        } catch (Exception e) {
        }
        return request2.replaceFirst(" {11}", " ").replaceFirst("\\.{11}", ".").replaceFirst("-{11}", "-").replaceFirst("_{11}", "_");
    }

    @Override
    void release() {
        super.release();
    }

    private static final class ProtocolLink extends Channel {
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
        Packet enqueue(Packet req) {
            return super.enqueue(req);
        }

        @Override
        @SneakyThrows
        Packet exchange(Packet req) {
            try {
                return super.exchange(req);
            } catch (Exception e) {
                throw new TerminalException(StringUtils.errorMessage(e));
            }
        }
    }

    /**
     * Text printer whose output goes through a bound register service. Added lines, QR codes and
     * the logo collect in lines, and flushBody renders them to bitmaps and hands them to the
     * service printer as one receipt.
     */
    static final class ReceiptPrinter extends TextPrinter {
        /**
         * Sets registerApi on connect and clears it on disconnect. The same object is passed to
         * unbindService when the link closes.
         */
        private final ServiceConnection connection;
        private boolean logoLoaded;
        private Bitmap logo;
        /**
         * Pending PrintLine entries, null when nothing is queued and reset to null before each
         * print.
         */
        ArrayList lines;
        private IRegisterAPI registerApi = null;

        /**
         * Handler with id 12 for bitmap and text printing without codepage or cutter support.
         * matchesDevice never matches, and handleEvent creates the printer.
         */
        static final AppContext.DeviceHandler createX990Descriptor() {
            return new AppContext.DeviceHandler(12, "Verifone X990") {
                {
                    this.hasBitmap = true;
                    this.supportsText = true;
                    this.supportsCodepage = false;
                    this.hasCut = false;
                }

                @Override
                boolean matchesDevice(short caysV, short caysP, String apName) {
                    return false;
                }

                @Override
                Object handleEvent(Channel link, Object device) {
                    return new ReceiptPrinter(link, device);
                }
            };
        }

        ReceiptPrinter(Channel link, Object config) {
            this.logoLoaded = false;
            this.logo = null;
            this.connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    try {
                        ReceiptPrinter.this.registerApi = IRegisterAPI.Stub.asInterface(service);
                    } catch (Exception e) {
                        ReceiptPrinter.this.registerApi = null;
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    ReceiptPrinter.this.registerApi = null;
                }
            };
            this.link = new RegisterBindingLink();
            this.lines = null;
            this.config = (AppContext.ZReportSettings) config;
            // A textWidth of 1000 or more has 1000 subtracted, so 1048 gives 48 characters. Zero
            // or negative results fall back to 32.
            this.lineWidth = this.config.textWidth >= 1000 ? this.config.textWidth - 1000 : this.config.textWidth;
            if (this.lineWidth <= 0) {
                this.lineWidth = 32;
            }
        }

        /**
         * Channel whose transport is a service binding. startTransport binds on the main thread
         * and marks itself connected at once, and close unbinds on the main thread and clears
         * registerApi.
         */
        private final class RegisterBindingLink extends Channel {
            @Override
            void close() {
                MainController.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            AppContext.appContext.unbindService(ReceiptPrinter.this.connection);
                        } catch (Exception e) {
                        }
                        ReceiptPrinter.this.registerApi = null;
                    }
                });
                super.close();
            }

            @Override
            void startTransport() {
                MainController.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ReceiptPrinter.this.registerApi == null) {
                                Intent serviceIntent = new Intent();
                                serviceIntent.setPackage("com.ixrivik.register.external");
                                serviceIntent.setAction("com.ixrivik.register.external.ExternalRegisterService");
                                serviceIntent.putExtra("App", AppContext.appContext.getPackageName());
                                // The bind is posted to the main thread and skipped while an API
                                // is already held.
                                AppContext.appContext.bindService(serviceIntent, ReceiptPrinter.this.connection, Context.BIND_AUTO_CREATE);
                            }
                        } catch (Exception e) {
                            Dialogs.showErrorFromException(e);
                        }
                    }
                });
                // connected is set without waiting for onServiceConnected, so registerApi can
                // still be null when printing starts. printLines checks for that.
                this.connected = true;
            }
        }

        /**
         * One receipt entry: either a bitmap printed as is, or text with centering and bold flags.
         * indent is filled in when the line is rendered.
         */
        private static final class PrintLine {
            float indent;
            Bitmap image;
            String text;
            boolean centered;
            boolean bold;

            PrintLine(String line, boolean center, boolean bold) {
                this.image = null;
                this.text = line;
                this.centered = center;
                this.bold = bold;
            }

            PrintLine(Bitmap bmp) {
                this.image = bmp;
            }
        }

        @SneakyThrows
        private final void printLines(ArrayList lines) {
            Rect bounds = new Rect();
            if (this.registerApi == null) {
                throw new Exception(AppContext.getResourceString(R.string.printer) + ": " + AppContext.getResourceString(R.string.e_fpmsg_printer));
            }
            List app_list = new ArrayList();
            TextPaint paint = new TextPaint();
            paint.setTypeface(Typeface.MONOSPACE);
            paint.setColor(Color.BLACK);
            paint.setTextSize(20.0f);
            TextPaint bold = new TextPaint(paint);
            bold.set(paint);
            bold.setFakeBoldText(true);
            // Font spacing is rounded up unless its fraction is under 0.1, so 23.2 gives 24 and
            // 23.05 gives 23.
            int height = (int) (paint.getFontSpacing() + 0.9f);
            // The bitmap width in pixels is the measured right edge of lineWidth 'W' characters.
            paint.getTextBounds(StringUtils.repeat(this.lineWidth, 'W'), 0, this.lineWidth, bounds);
            int width = bounds.right;
            Paint.FontMetrics fontMetrics = paint.getFontMetrics();
            for (int i = 0; i < lines.size(); i++) {
                PrintLine line = (PrintLine) lines.get(i);
                if (line.image != null) {
                    app_list.add(new DynamicImageItem(line.image, AlignAttribute.center, SizeAttribute.normal, WeightAttribute.normal));
                } else if (line.text != null && !line.text.isEmpty()) {
                    // Text longer than lineWidth is cut off, not wrapped.
                    if (line.text.length() > this.lineWidth) {
                        line.text = line.text.substring(0, this.lineWidth);
                    }
                    if (line.centered) {
                        // Centering offset in characters converted to pixels. With lineWidth 32
                        // and a 20-character text the offset is 6 characters, that is 6 × width /
                        // 32 pixels.
                        float offset = (this.lineWidth - line.text.length()) / 2.0f;
                        if (offset > 0.0f) {
                            line.indent = (offset * width) / this.lineWidth;
                        }
                    }
                    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas g = new Canvas(bmp);
                    g.drawColor(Color.WHITE);
                    // The baseline is placed at -top so the tallest glyphs start at the bitmap's
                    // top edge.
                    g.drawText(line.text, line.indent, 0.0f - fontMetrics.top, line.bold ? bold : paint);
                    // Every text bitmap ends up lineWidth × 12 by 24 pixels, so 32 characters give
                    // 384 × 24. Scaling is skipped only when the rendered size already matches.
                    if (height != 24 || width != this.lineWidth * 12) {
                        bmp = Bitmap.createScaledBitmap(bmp, this.lineWidth * 12, 24, false);
                    }
                    app_list.add(new DynamicImageItem(bmp, AlignAttribute.center, SizeAttribute.normal, WeightAttribute.normal));
                }
            }
            PrinterStatus printer_ret = this.registerApi.getPrinter().getStatus();
            if (printer_ret != PrinterStatus.OK) {
                throw new Exception("Printer error " + printer_ret.name());
            }
            this.registerApi.getPrinter().printReceipt(app_list);
            PrinterStatus printer_ret2 = this.registerApi.getPrinter().getStatus();
            if (printer_ret2 != PrinterStatus.OK) {
                throw new Exception("Printer error " + printer_ret2.name());
            }
        }

        @Override
        final boolean isBusy() {
            return false;
        }

        @Override
        final void flushBody() {
            if (this.lines == null) {
                return;
            }
            ArrayList lines = this.lines;
            this.lines = null;
            printLines(lines);
        }

        @Override
        final void addLine(String result, boolean centerAlign, boolean stresedText, boolean leftPaddingNeeded) {
            if (this.lines == null) {
                this.lines = new ArrayList();
            }
            this.lines.add(new PrintLine(result, centerAlign, stresedText || leftPaddingNeeded));
            super.addLine(result, centerAlign, stresedText, leftPaddingNeeded);
        }

        @Override
        final void writeLine(int columnWidth, String text) {
        }

        @Override
        boolean onGroup(CacheSyncer.CheckTotals forGrouping, long maxQueueSize) {
            return false;
        }

        @Override
        boolean isReady() {
            return false;
        }

        @Override
        final void kickDrawer() {
            try {
                // Only kicks when kickOnPrint is set. Errors are ignored.
                if (this.config.kickOnPrint) {
                    AppContext.screenHandler.pulse(0, 200);
                }
            } catch (Exception e) {
            }
        }

        /**
         * Encodes code as a QR matrix and returns silently when the encoder gives null. Each
         * module becomes one pixel inside a 4-module white border, and the image is then scaled
         * 4×, so a 25-module code becomes 33 × 33 pixels and then 132 × 132.
         */
        @Override
        final void printRaw(String code) {
            byte[][] m = QrEncoder.encode(code, this.config.qrLevel);
            if (m == null) {
                return;
            }
            int qr1 = m.length;
            int qr2 = qr1 + 8;
            Bitmap bmp = Bitmap.createBitmap(qr2, qr2, Bitmap.Config.ARGB_8888);
            int[] pxls = new int[qr2 * qr2];
            Arrays.fill(pxls, Color.WHITE);
            // 4-module white border around the code
            for (int row = 0; row < m.length; row++) {
                for (int col = 0; col < m.length; col++) {
                    if (m[row][col] != 0) {
                        // setPixels reads pxls row by row with stride qr2, so the matrix row index
                        // lands on the x axis and the column index on the y axis.
                        pxls[row + 4 + ((col + 4) * qr2)] = Color.BLACK;
                    }
                }
            }
            bmp.setPixels(pxls, 0, qr2, 0, 0, qr2, qr2);
            Bitmap res = Bitmap.createScaledBitmap(bmp, qr2 * 4, qr2 * 4, false);
            if (this.lines == null) {
                this.lines = new ArrayList();
            }
            this.lines.add(new PrintLine(res));
        }

        /**
         * Loads the logo once per printer, taking the first readable of logo.bmp, logo.png and
         * logo.jpg in the profile directory, and queues it at the start of each block. logoLoaded
         * is set before loading, so a missing or failed logo is not tried again.
         */
        @Override
        void beginBlock() {
            try {
                if (!this.logoLoaded) {
                    this.logoLoaded = true;
                    if (this.lineWidth == 0) {
                        return;
                    }
                    File f = new File(AppContext.getProfileSubdir(""), "logo.bmp");
                    if (!f.exists() || !f.canRead()) {
                        f = new File(AppContext.getProfileSubdir(""), "logo.png");
                        if (!f.exists() || !f.canRead()) {
                            f = new File(AppContext.getProfileSubdir(""), "logo.jpg");
                            if (!f.exists() || !f.canRead()) {
                                f = null;
                            }
                        }
                    }
                    if (f == null) {
                        return;
                    }
                    FileInputStream in = new FileInputStream(f);
                    Bitmap bitmap;
                    try {
                        // decodeStream returns null for an image it cannot decode, which makes
                        // copy throw. The catch below shows the error, and since logoLoaded is
                        // already true, no logo is printed afterwards.
                        bitmap = BitmapFactory.decodeStream(in).copy(Bitmap.Config.ARGB_8888, true);
                    } finally {
                        in.close();
                    }
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    // A decoded bitmap with no pixels is not kept, so logo stays null and later
                    // blocks skip it.
                    if (width < 1 || height < 1) {
                        return;
                    }
                    this.logo = bitmap;
                }
                if (this.logo == null) {
                    return;
                }
                if (this.lines == null) {
                    this.lines = new ArrayList();
                }
                this.lines.add(new PrintLine(this.logo));
            } catch (Exception ex) {
                Dialogs.showErrorFromException(ex);
            }
        }
    }
}
