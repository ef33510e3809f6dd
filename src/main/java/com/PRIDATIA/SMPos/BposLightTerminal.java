/*
 * Drives a card payment terminal over a Channel using framed name=value text messages. The
 * operations (runPayment, rejectPaymentImpl, printReport, fetchMerchantId) build a request with
 * RequestBuilder, pass it to exchange, and read fields from the Response that parseResponse
 * produces. exchange frames the request through sendRequest and waits for an acknowledgement byte
 * via readBytes. It then reads reply frames, checks each one's XOR checksum and answers it with a
 * control byte. State is shared through the channel field log, the partly consumed currentFrame,
 * and the RetryingConnection needsReset flag, which a failed exchange sets so that the next one
 * stops the transport first.
 */
package com.PRIDATIA.SMPos;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

class BposLightTerminal extends DeviceCommands.TerminalDriver {
    /**
     * Frame that readBytes is consuming. Bytes left in it carry over to the next readBytes call,
     * so exchange recycles and clears it before each send attempt.
     */
    private Channel.Packet currentFrame = null;

    /**
     * Instances come only from getDriver in createDescriptor.
     */
    private BposLightTerminal() {
    }

    // Reads count bytes from the received packet queue, waiting at most timeoutMs overall.
    private final byte[] readBytes(int count, int timeoutMs) throws Exception {
        ByteArrayOutputStream obuf = new ByteArrayOutputStream();
        // Deadline in milliseconds. It is checked only when a new frame is needed, so bytes
        // already held in currentFrame are read even after it passes. Example: timeoutMs 1000 at
        // time 5000 gives deadline 6000; needing a frame at 5400 waits at most 600 ms.
        long deadline = System.nanoTime() / 1000000 + timeoutMs;
        int remaining = count;
        do {
            Channel.Packet pkt = this.currentFrame;
            // A new frame is fetched only when none is held or the held one is fully read, that
            // is, readPos has reached writePos.
            if (pkt == null || pkt.readPos >= pkt.writePos) {
                long deadline2 = deadline - (System.nanoTime() / 1000000);
                if (deadline2 <= 0) {
                    return null;
                }
                // Takes the head of the receive queue under queueLock. If the queue is empty it
                // waits once for the remaining time, and returns null if the queue is still empty
                // after a wake-up or after the wait expires. The taken frame becomes currentFrame
                // and the queue advances to its next.
                synchronized (this.log.queueLock) {
                    if (this.log.receiveQueue == null) {
                        this.log.queueLock.wait(deadline2);
                    }
                    if (this.log.receiveQueue == null) {
                        return null;
                    }
                    this.currentFrame = this.log.receiveQueue;
                    this.log.receiveQueue = this.currentFrame.next;
                }
            }
            // readByte advances the held frame's readPos; bytes collect in obuf until count of
            // them have been read.
            obuf.write(this.currentFrame.readByte());
            remaining--;
        } while (remaining != 0);
        return obuf.toByteArray();
    }

    /**
     * Always throws, so callers treat what follows a null read as unreachable. A channel that is
     * still connected yields the term_timeout message, a disconnected one term_closed.
     */
    private final void throwTimeoutOrClosed() throws Exception {
        if (this.log.connected) {
            throw new TerminalException(AppContext.getResourceString(R.string.term_timeout));
        }
        throw new TerminalException(AppContext.getResourceString(R.string.term_closed));
    }

    /**
     * Sends one bare control byte (ACK 6, NAK 21 or 4) without STX, length or checksum. The answer
     * packet from the channel exchange is not inspected. Both packets go back to the pool in
     * finally, even when exchange throws.
     */
    private final void sendControlByte(byte controlByte) {
        Channel.Packet pkt = Channel.Packet.obtain();
        Channel.Packet answ = null;
        try {
            pkt.writeByte(controlByte);
            answ = this.log.exchange(pkt);
        } finally {
            pkt.recycle();
            if (answ != null) {
                answ.recycle();
            }
        }
    }

    // Frame: STX (2), two length bytes, payload, XOR checksum of the payload.
    private final void sendRequest(RequestBuilder params) {
        Channel.Packet pkt = Channel.Packet.obtain();
        Channel.Packet answ = null;
        try {
            pkt.writeByte(2);
            // Length goes high byte first. For example, length 300 is 0x012C, sent as 0x01 and
            // then 0x2C; exchange decodes reply lengths the same way.
            pkt.writeByte(params.length >> 8);
            pkt.writeByte(params.length);
            pkt.writeBytesRange(params.buffer, 0, params.length);
            // The checksum covers the payload bytes only, not STX or the length. Example: payload
            // bytes 0x41 0x42 give 0x03; the reader in exchange XORs the checksum with each
            // payload byte and expects 0.
            int crc = 0;
            for (int i = 0; i < params.length; i++) {
                crc ^= params.buffer[i];
            }
            pkt.writeByte(crc);
            answ = this.log.exchange(pkt);
        } finally {
            pkt.recycle();
            if (answ != null) {
                answ.recycle();
            }
        }
    }

    /**
     * Runs one full request: send with retries until acknowledged, then read reply frames until a
     * final one succeeds. It returns only a response whose resultCode is 0. Every failure,
     * including protocol errors raised here, leaves as a TerminalException carrying the term_prefix
     * text.
     */
    private final synchronized Response exchange(RequestBuilder params) throws Exception {
        byte[] contrByte;
        int i;
        Response response;
        try {
            // Carries out a reset requested by an earlier failed exchange: the transport is
            // stopped and the flag cleared before prepareTransaction runs.
            RetryingConnection retryingConnection = (RetryingConnection) this.log;
            if (retryingConnection.needsReset) {
                retryingConnection.needsReset = false;
                retryingConnection.stopTransport();
            }
            // Starts the transport only when the channel is not yet connected.
            prepareTransaction();
            contrByte = null;
            // Up to three attempts; no answer or NAK (21) repeats the request, ACK (6) accepts it.
            for (i = 0; i < 3; i++) {
                // Each attempt starts with an empty queue and no held frame, so a late byte from
                // an earlier attempt cannot be taken as this attempt's answer.
                this.log.clearQueue();
                Channel.Packet packet = this.currentFrame;
                if (packet != null) {
                    packet.recycle();
                    this.currentFrame = null;
                }
                this.log.waiting = true;
                sendRequest(params);
                // Waits six seconds for the single control byte. Any byte other than ACK or NAK
                // aborts with protocol code 33.
                contrByte = readBytes(1, 6000);
                if (contrByte != null && contrByte[0] != 21) {
                    if (contrByte[0] != 6) {
                        throw new TerminalException(AppContext.getResourceString(R.string.term_prot) + " 33");
                    }
                    break;
                }
            }
            // Reached when all three attempts ended with no answer or with NAK.
            if (contrByte == null || contrByte[0] != 6) {
                throwTimeoutOrClosed();
            }
            while (true) {
                // i now counts checksum failures for the current reply frame and starts again at 0
                // for each frame.
                i = 0;
                while (true) {
                    // The first byte of a reply frame may take up to 300000 ms (five minutes), far
                    // longer than the 1000 ms allowed for each later part. Byte 4 means the
                    // terminal cancelled, 2 or 18 starts a frame, and anything else is protocol
                    // code 34.
                    byte[] ack = readBytes(1, 300000);
                    if (ack == null) {
                        throwTimeoutOrClosed();
                    }
                    if (ack[0] == 4) {
                        throw new TerminalException(AppContext.getResourceString(R.string.term_canc_byterm));
                    }
                    if (ack[0] != 2 && ack[0] != 18) {
                        throw new TerminalException(AppContext.getResourceString(R.string.term_prot) + " 34");
                    }
                    byte[] ltmp = readBytes(2, 1000);
                    if (ltmp == null) {
                        throwTimeoutOrClosed();
                    }
                    // Unsigned big-endian length; the masks stop sign extension of bytes above
                    // 127. Example: 0x01 0xF4 gives 256 + 244 = 500. Lengths of 9 or less are
                    // refused with code 35.
                    int length = ((ltmp[0] << 8) & 65280) | (ltmp[1] & 255);
                    if (length <= 9) {
                        throw new TerminalException(AppContext.getResourceString(R.string.term_prot) + " 35");
                    }
                    byte[] rawResponse = readBytes(length, 1000);
                    if (rawResponse == null) {
                        throwTimeoutOrClosed();
                    }
                    byte[] checksum = readBytes(1, 1000);
                    if (checksum == null) {
                        throwTimeoutOrClosed();
                    }
                    // XORing the received checksum with every payload byte leaves 0 only when it
                    // equals the payload XOR that sendRequest also computes. Example: checksum
                    // 0x03 with payload 0x41 0x42 gives 0.
                    for (int j = 0; j < length; j++) {
                        checksum[0] = (byte) (checksum[0] ^ rawResponse[j]);
                    }
                    if (checksum[0] == 0) {
                        // The frame is acknowledged before parsing, so the terminal has its ACK
                        // even if parseResponse then throws.
                        sendControlByte((byte) 6);
                        response = parseResponse(rawResponse);
                        // STX (2) marks the final frame; 18 marks an intermediate one
                        if (ack[0] == 2 && response.resultCode == 0) {
                            return response;
                        }
                        break;
                    } else {
                        // A bad checksum is answered with NAK so the terminal resends the frame;
                        // the third bad copy of the same frame ends with code 36.
                        i++;
                        if (i == 3) {
                            throw new TerminalException(AppContext.getResourceString(R.string.term_prot) + " 36");
                        }
                        sendControlByte((byte) 21);
                    }
                }
                // Reached after an acknowledged frame that did not end the exchange. A nonzero
                // resultCode becomes its errorMessage text, while an intermediate frame with
                // resultCode 0 loops back to read the next frame.
                if (response.resultCode != 0) {
                    throw new TerminalException(errorMessage(response.resultCode));
                }
            }
        } catch (Exception ex) {
            // Any failure marks the connection for reset and sends byte 4 to the terminal. Errors
            // from that send are dropped so that the original exception is the one reported. The
            // rethrow wraps every exception, including TerminalExceptions raised above, with the
            // term_prefix text.
            try {
                ((RetryingConnection) this.log).needsReset = true;
                sendControlByte((byte) 4);
            } catch (Exception e) {
            }
            throw new TerminalException(AppContext.getResourceString(R.string.term_prefix) + " " + StringUtils.errorMessage(ex));
        }
    }

    /**
     * Does nothing on a channel that is already connected. Otherwise the channel must be ready,
     * and portIndex -2 needs a non-empty netIp. The connection parameters are then set, the
     * transport started and byte 3 sent; for portIndex -2 the address bytes of netIp and netPort
     * follow.
     */
    private final void prepareTransaction() throws Exception {
        Channel channel = this.log;
        if (channel == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        } else if (channel.connected) {
        } else {
            if (!this.log.ready) {
                throw new Exception(AppContext.getResourceString(R.string.term_notready));
            }
            if (config.portIndex == -2 && (config.netIp == null || config.netIp.isEmpty())) {
                throw new Exception(AppContext.getResourceString(R.string.eet_err_userparams));
            }

            Channel.ConnectionParams channelConfig = channel.params;
            channelConfig.parity = 6;
            channelConfig.dataBits = 0;
            channelConfig.timeout = 10;
            channel.startTransport();
            this.log.sendByte((byte) 3);
            if (config.portIndex == -2) {
                this.log.write(StringUtils.toAddressBytes(config.netIp), config.netPort);
            }
        }
    }

    /**
     * Splits the decoded text on ';' into name=value items. Example: RC=0;RESP=PUR;RRN=123; sets
     * resultCode 0, responseType PUR and rrn 123. Items with no value (no '=' or nothing after it)
     * and unknown names are skipped, and fields not present keep 0 or null, so a reply without RC
     * reads as resultCode 0. A value containing '=' keeps only the part before the next '='.
     */
    private final Response parseResponse(byte[] response) {
        Response ret = new Response();
        String text = new String(response, AppContext.defaultCharset);
        String[] parts = text.split(";");
        for (String it : parts) {
            String[] kv = it.split("=");
            if (kv.length > 1) {
                String attrName = kv[0];
                String attrValue = kv[1];
                switch (attrName) {
                    case "AMOUNT":
                        // Integer.valueOf throws NumberFormatException on a non-numeric value; the
                        // catch in exchange turns it into a TerminalException.
                        ret.amount = Integer.valueOf(attrValue);
                        break;
                    case "AUTH":
                        ret.authCode = attrValue;
                        break;
                    case "BATCH":
                        ret.batch = Integer.valueOf(attrValue);
                        break;
                    case "CANAMT":
                        ret.cancelAmount = Integer.valueOf(attrValue);
                        break;
                    case "CANNUM":
                        ret.cancelCount = Integer.valueOf(attrValue);
                        break;
                    case "CRDAMT":
                        ret.creditAmount = Integer.valueOf(attrValue);
                        break;
                    case "CRDNUM":
                        ret.creditCount = Integer.valueOf(attrValue);
                        break;
                    case "DATETIM":
                        ret.dateTime = attrValue;
                        break;
                    case "DEBAMT":
                        ret.debitAmount = Integer.valueOf(attrValue);
                        break;
                    case "DEBNUM":
                        ret.debitCount = Integer.valueOf(attrValue);
                        break;
                    case "HOLDER":
                        ret.holder = attrValue;
                        break;
                    case "INVOICE":
                        ret.invoice = Integer.valueOf(attrValue);
                        break;
                    case "MID":
                        ret.merchantIds = attrValue;
                        break;
                    case "PAN":
                        ret.pan = attrValue;
                        break;
                    case "PAYSYS":
                        ret.paySystem = attrValue;
                        break;
                    case "RC":
                        ret.resultCode = Integer.valueOf(attrValue);
                        break;
                    case "RESP":
                        ret.responseType = attrValue;
                        break;
                    case "RRN":
                        ret.rrn = attrValue;
                        break;
                    case "TID":
                        ret.terminalId = attrValue;
                        break;
                    default:
                        break;
                }
            }
        }
        return ret;
    }

    /**
     * Maps terminal result codes 1001 to 1040 to localized text; 1034 and 1039 share
     * term_scenario_err. Any other code falls back to the term_prot text plus the number, so 2005
     * gives that text followed by " 2005".
     */
    private String errorMessage(int code) {
        switch (code) {
            case 1001: return AppContext.getResourceString(R.string.term_canc_byterm);
            case 1002: return AppContext.getResourceString(R.string.term_canc_bycard);
            case 1003: return AppContext.getResourceString(R.string.term_fulllog_need_z_report);
            case 1004: return AppContext.getResourceString(R.string.term_prot);
            case 1005: return AppContext.getResourceString(R.string.e_fpmsg_outofpaper);
            case 1006: return AppContext.getResourceString(R.string.term_crypto_key);
            case 1007: return AppContext.getResourceString(R.string.term_not_authorized);
            case 1008: return AppContext.getResourceString(R.string.term_already_done);
            case 1009: return AppContext.getResourceString(R.string.term_not_discount);
            case 1010: return AppContext.getResourceString(R.string.term_wrong_scenario);
            case 1011: return AppContext.getResourceString(R.string.term_xlm_parse_err);
            case 1012: return AppContext.getResourceString(R.string.term_wrong_merchant);
            case 1013: return AppContext.getResourceString(R.string.term_card_read_err);
            case 1014: return AppContext.getResourceString(R.string.term_card_out_of_service);
            case 1015: return AppContext.getResourceString(R.string.term_card_blocked);
            case 1016: return AppContext.getResourceString(R.string.term_card_expired);
            case 1017: return AppContext.getResourceString(R.string.term_wrong_data);
            case 1018: return AppContext.getResourceString(R.string.term_invalid_amount);
            case 1019: return AppContext.getResourceString(R.string.term_amount_over_limit);
            case 1020: return AppContext.getResourceString(R.string.term_deals_number_over_limit);
            case 1021: return AppContext.getResourceString(R.string.term_amount_diff_2big);
            case 1022: return AppContext.getResourceString(R.string.term_bad_settings);
            case 1023: return AppContext.getResourceString(R.string.term_need_z_report);
            case 1024: return AppContext.getResourceString(R.string.term_log_empty);
            case 1025: return AppContext.getResourceString(R.string.term_log_broken);
            case 1026: return AppContext.getResourceString(R.string.term_rec_not_found);
            case 1027: return AppContext.getResourceString(R.string.term_crypto_err);
            case 1028: return AppContext.getResourceString(R.string.term_bad_prot);
            case 1029: return AppContext.getResourceString(R.string.term_wrong_slip_num);
            case 1030: return AppContext.getResourceString(R.string.term_bad_license);
            case 1031: return AppContext.getResourceString(R.string.term_bad_select_aid);
            case 1032: return AppContext.getResourceString(R.string.term_bad_aid);
            case 1033: return AppContext.getResourceString(R.string.term_apdu_err);
            case 1034: return AppContext.getResourceString(R.string.term_scenario_err);
            case 1035: return AppContext.getResourceString(R.string.term_trans_ok_no_cash);
            case 1036: return AppContext.getResourceString(R.string.term_card_supports_pwcb);
            case 1037: return AppContext.getResourceString(R.string.e_timeout);
            case 1038: return AppContext.getResourceString(R.string.term_not_supported);
            case 1039: return AppContext.getResourceString(R.string.term_scenario_err);
            case 1040: return AppContext.getResourceString(R.string.term_canc_byecr);
            default: return AppContext.getResourceString(R.string.term_prot) + " " + code;
        }
    }

    /**
     * Accumulates the request payload as name=value; items in a fixed 1024-byte buffer. length is
     * the number of bytes used, and it is what sendRequest frames. Example: addString("REQ",
     * "PUR") then addInt("AMOUNT", 1500) gives REQ=PUR;AMOUNT=1500;.
     */
    private static final class RequestBuilder {
        byte[] buffer = new byte[1024];
        int length = 0;

        private RequestBuilder() {
        }

        /**
         * Copies bytes at the current length. The buffer does not grow, so a payload beyond 1024
         * bytes throws ArrayIndexOutOfBoundsException.
         */
        private final void append(byte[] buf) {
            for (int bi = 0; bi < buf.length; bi++) {
                this.buffer[this.length++] = buf[bi];
            }
        }

        final void addInt(String name, int value) {
            byte[] buf = name.getBytes(AppContext.defaultCharset);
            byte[] v = String.valueOf(value).getBytes(AppContext.defaultCharset);
            append(buf);
            // 61 and 59 are ASCII '=' and ';', the separators that parseResponse splits on.
            this.buffer[this.length++] = 61;
            append(v);
            this.buffer[this.length++] = 59;
        }

        final void addString(String name, String value) {
            byte[] buf = name.getBytes(AppContext.defaultCharset);
            byte[] v = value.getBytes(AppContext.defaultCharset);
            append(buf);
            this.buffer[this.length++] = 61;
            append(v);
            this.buffer[this.length++] = 59;
        }
    }

    /**
     * Fields decoded from one reply by parseResponse. A resultCode of 0 is what exchange and the
     * callers treat as success.
     */
    private static final class Response {
        int amount;
        String authCode;
        int batch;
        int cancelAmount;
        int cancelCount;
        String cardType;
        int creditAmount;
        int creditCount;
        String dateTime;
        int debitAmount;
        int debitCount;
        String holder;
        String errorText;
        int invoice;
        String merchantIds;
        int offline;
        String pan;
        String paySystem;
        String responseType;
        String rrn;
        int resultCode;
        String terminalId;

        private Response() {
        }
    }

    /**
     * Channel with a needsReset flag, set after a failed exchange, that makes the next exchange or
     * startReceiving stop the transport first and then clear the flag. The other overrides only
     * delegate to Channel.
     */
    private static final class RetryingConnection extends Channel {
        boolean needsReset = false;

        private RetryingConnection() {
        }

        @Override // com.PRIDATIA.SMPos.Channel
        void signalReady() {
            super.signalReady();
        }

        @Override // com.PRIDATIA.SMPos.Channel
        void stopIfConnected() {
            super.stopIfConnected();
        }

        @Override // com.PRIDATIA.SMPos.Channel
        void close() {
            super.close();
        }

        @Override // com.PRIDATIA.SMPos.Channel
        Channel.Packet enqueue(Channel.Packet msg) {
            return super.enqueue(msg);
        }

        @Override // com.PRIDATIA.SMPos.Channel
        void startReceiving() {
            // A failing stop is ignored and leaves the flag set, so the next exchange tries the
            // stop again.
            if (this.needsReset) {
                try {
                    stopTransport();
                    this.needsReset = false;
                } catch (Exception e) {
                }
            }
            super.startReceiving();
        }

        @Override // com.PRIDATIA.SMPos.Channel
        Channel.Packet exchange(Channel.Packet pkt) {
            try {
                // Wraps every channel failure in TerminalException and throws it without a throws
                // clause, so sendControlByte and sendRequest need not declare it.
                return super.exchange(pkt);
            } catch (Exception ex) {
                throw sneakyThrow(new TerminalException(StringUtils.errorMessage(ex)));
            }
        }

        // Throws a checked exception from a method that cannot declare it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Builds the device entry under id 18. Its initializer block sets feature flags and defaults
     * such as net port 2000 and merchant name "1", and getDriver returns a new BposLightTerminal
     * on each call.
     */
    static final AppContext.DeviceHandler createDescriptor() {
        return new AppContext.DeviceHandler(18, "Ingenico BPOS Light") {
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
                this.defaultMerchName = "1";
                this.enabled = true;
            }

            @Override // com.PRIDATIA.SMPos.AppContext.DeviceHandler
            DeviceCommands.TerminalDriver getDriver() {
                return new BposLightTerminal();
            }
        };
    }

    /**
     * Requests the terminal's totals with REQ=SET. When printMode is not 0, it prints payments
     * (debit), refunds (credit) and canceled counts and amounts; z only chooses the Z or X title.
     * With portIndex -2 the transport is stopped before and after the request. A printing error is
     * shown in a dialog rather than thrown.
     */
    private final void printReport(boolean z) throws Exception {
        RequestBuilder rq = new RequestBuilder();
        if (config.portIndex == -2) {
            this.log.stopTransport();
        }
        rq.addString("REQ", "SET");
        String mid = isRunningInTerminalApp()
                ? getSetting(false, null)
                : getSetting(true, null);
        if (mid != null) {
            rq.addString("MID", mid);
        }
        Response resp = exchange(rq);
        if (resp.resultCode != 0) {
            if (resp.errorText == null) {
                resp.errorText = "err" + resp.resultCode;
            }
            throw new Exception(AppContext.getResourceString(R.string.term_prefix) + " " + resp.errorText);
        }
        if (config.portIndex == -2) {
            this.log.stopTransport();
        }
        if (config.printMode != 0) {
            try {
                // Each section shows a count and an amount formatted with formatMoney, and the
                // report ends with the current time.
                ArrayList<PrintLine> receipt = new ArrayList<>();
                receipt.add(new PrintLine(AppContext.getResourceString(z ? R.string.term_zreport_CAPS : R.string.term_xreport_CAPS), true, false, true));
                receipt.add(new PrintLine("-"));
                receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_payments_CAPS), true, false, false));
                receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(resp.debitCount)));
                receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(resp.debitAmount)));
                receipt.add(new PrintLine("-"));
                receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_refunds_CAPS), true, false, false));
                receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(resp.creditCount)));
                receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(resp.creditAmount)));
                receipt.add(new PrintLine("-"));
                receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_canceled_CAPS), true, false, false));
                receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_transactions), String.valueOf(resp.cancelCount)));
                receipt.add(new PrintLine(AppContext.getResourceString(R.string.term_amount), StringUtils.formatMoney(resp.cancelAmount)));
                receipt.add(new PrintLine("-"));
                receipt.add(new PrintLine(StringUtils.formatDateTime(System.currentTimeMillis()), true, false, false));
                ReceiptPrinter.printWithRetry(receipt);
            } catch (Exception ex) {
                Dialogs.showError(AppContext.getResourceString(R.string.term_prefix) + " " + StringUtils.errorMessage(ex));
            }
        }
    }

    @Override
    String runPayment(long amount, String rrn) throws Exception {

        RequestBuilder rq = new RequestBuilder();
        RequestBuilder rq2 = new RequestBuilder();

        if (config.portIndex == -2) {
            log.stopTransport();
        }

        // A positive amount is a purchase; zero or a negative amount is a refund of the absolute
        // value against rrn. Example: -1500 sends REQ=REF;AMOUNT=1500;RRN= followed by rrn and
        // ';'. The amount is cast to int.
        if (amount > 0L) {
            rq.addString("REQ", "PUR");
            rq.addInt("AMOUNT", (int) amount);
        } else {
            rq.addString("REQ", "REF");
            rq.addInt("AMOUNT", -(int) amount);
            rq.addString("RRN", rrn);
        }

        // MID is added only when getSetting returns non-null; its first argument depends on
        // isRunningInTerminalApp.
        String mid = isRunningInTerminalApp() == true
                ? getSetting(false, null)
                : getSetting(true, null);
        if (mid != null) {
            rq.addString("MID", mid);
        }

        Response resp = exchange(rq);
        // The reply must be of type PUR or REF, otherwise protocol code 1 with the type follows.
        // It must also carry an RRN, otherwise code 2.
        if (!resp.responseType.equalsIgnoreCase("PUR") && !resp.responseType.equalsIgnoreCase("REF")) {
            throw new Exception(AppContext.getResourceString(R.string.term_prot) + " 1 " + resp.responseType);
        } else if (resp.resultCode != 0) {
            retryPending = false;
            if (resp.errorText == null) {
                resp.errorText = "err" + resp.resultCode;
            }
            throw new Exception(AppContext.getResourceString(R.string.term_prefix) + " " + resp.errorText);
        } else if (resp.rrn == null) {
            throw new Exception(AppContext.getResourceString(R.string.term_prot) + " 2");
        } else {
            try {
                // Confirms the transaction with REQ=CON and the invoice number from the reply.
                rq2.addString("REQ", "CON");
                rq2.addInt("INVOICE", resp.invoice);
                exchange(rq2);
                if (!resp.responseType.equalsIgnoreCase("PUR") && !resp.responseType.equalsIgnoreCase("REF")) {
                    throw new Exception(AppContext.getResourceString(R.string.term_prot) + " 3");
                }
            } catch (Exception ex) {
                // A failed confirmation is logged and printed with the RRN, and print errors are
                // ignored. A purchase then fails with the original exception, while a refund goes
                // on to be recorded.
                try {
                    AppContext.checkSession.addText((byte) 1, "Confirm failed!");
                    ArrayList<PrintLine> receipt = new ArrayList<>();
                    receipt.add(new PrintLine("Confirm failed!", true, false, true));
                    receipt.add(new PrintLine("RRN " + resp.rrn, true, false, false));
                    ReceiptPrinter.printWithRetry(receipt);
                } catch (Exception e) {
                }
                if (amount > 0) {
                    throw ex;
                }
            }

            if (config.portIndex == -2) {
                // For portIndex -2, waits 500 ms on this object's monitor before stopping the
                // transport.
                synchronized (this) {
                    wait(500);
                }
                this.log.stopTransport();
            }

            // refundRrn keeps the rrn argument. Receipts are queued, not printed: one built with
            // true when the reply was offline or printMode is 2 or 3, and one more built with
            // false when printMode is 3.
            TransactionRecord transaction = toTransaction(resp);
            transaction.refundRrn = rrn;
            if (resp.offline != 0 || config.printMode == 2 || config.printMode == 3) {
                addPendingList(buildReceipt(transaction, true));
            }
            if (config.printMode == 3) {
                addPendingList(buildReceipt(transaction, false));
            }

            return serializeRecord(transaction);

        }
    }

    /**
     * Cancels a transaction with REQ=CAN and its invoice. rrn is parsed with parseRecord, and its
     * receiptHead, which toTransaction fills with the invoice number, must be numeric or
     * Integer.valueOf throws. When printMode is not 0, a receipt headed by the term_canceled line
     * is queued.
     */
    @Override
    void rejectPaymentImpl(long amount, String rrn) throws Exception {
        RequestBuilder rq = new RequestBuilder();

        if (config.portIndex == -2) {
            log.stopTransport();
        }

        rq.addString("REQ", "CAN");
        String mid = isRunningInTerminalApp() ? getSetting(false, null) : getSetting(true, null);
        if (mid != null) {
            rq.addString("MID", mid);
        }

        rq.addInt("INVOICE", Integer.valueOf(parseRecord(rrn).receiptHead));
        Response resp = exchange(rq);
        if (resp.resultCode != 0) {
            if (resp.errorText == null) {
                resp.errorText = "err" + resp.resultCode;
            }
            throw new Exception(AppContext.getResourceString(R.string.term_prefix) + " " + resp.errorText);
        }

        if (config.portIndex == -2) {
            this.log.stopTransport();
        }

        TransactionRecord transaction = toTransaction(resp);
        if (config.printMode != 0) {
            ArrayList<PrintLine> canceledSlip = buildReceipt(transaction, true);
            canceledSlip.add(0, new PrintLine(AppContext.getResourceString(R.string.term_canceled), true, true, false));
            addPendingList(canceledSlip);
        }
    }

    /**
     * Opens a number prompt; MerchantIdPrompt validates the answer and has fetchMerchantId run off
     * the main thread.
     */
    void askMerchantId() {
        Dialogs.promptNumberInput(AppContext.getResourceString(R.string.ids_inputMerchantNum), new MerchantIdPrompt(this));
    }

    /**
     * Asks the terminal for its merchant list (REQ=ACQ), a comma-separated MID value, and returns
     * the entry at the 1-based index selected. Example: 111,222,333 with selected 2 returns 222,
     * and selected 4 fails with e_wrongMerchId. MerchantIdPrompt rejects values below 1 before
     * this is called.
     */
    String fetchMerchantId(long selected) throws Exception {
        RequestBuilder rq = new RequestBuilder();
        if (config.portIndex == -2) {
            this.log.stopTransport();
        }
        rq.addString("REQ", "ACQ");
        Response resp = exchange(rq);
        if (resp.resultCode != 0) {
            if (resp.errorText == null) {
                resp.errorText = "err" + resp.resultCode;
            }
            throw new Exception(AppContext.getResourceString(R.string.term_prefix) + " " + resp.errorText);
        } else if (config.portIndex == -2) {
            this.log.stopTransport();
        }
        String[] tmp = resp.merchantIds.split(",");
        if (tmp.length >= selected) {
            return tmp[((int) selected) - 1];
        }
        throw new Exception(AppContext.getResourceString(R.string.e_wrongMerchId));
    }

    /**
     * Copies reply fields into a TransactionRecord. receiptHead holds the invoice as text, amount
     * is formatted with formatMoney, and signature is "1" for an offline reply and "0" otherwise.
     */
    TransactionRecord toTransaction(Response resp) {
        TransactionRecord ret = new TransactionRecord();
        // A blank acquirer name is stored as null.
        ret.acquirer = StringUtils.isBlank(config.acquirer) ? null : config.acquirer;
        ret.rrn = resp.rrn;
        ret.receiptTail = StringUtils.trimField(resp.dateTime);
        ret.paySystem = resp.cardType;
        ret.receiptHead = String.valueOf(resp.invoice);
        ret.amount = StringUtils.formatMoney(resp.amount);
        ret.paySystem = resp.paySystem;
        ret.pan = resp.pan;
        ret.authorization = resp.authCode;
        ret.terminalInfo = resp.merchantIds;
        ret.terminalId = resp.terminalId;
        ret.signature = resp.offline == 0 ? "0" : "1";
        return ret;
    }

    @Override
    void open() throws Exception {
        // Does nothing when a channel already exists, so repeated calls keep the first connection.
        // For portIndex 0 the channel gets explicit ConnectionParams before super.open runs.
        if (this.log != null) {
            return;
        }
        this.log = new RetryingConnection();
        if (config.portIndex == 0) {
            Channel channel = this.log;
            channel.params = new Channel.ConnectionParams((byte) 1, (byte) 4);
        }
        super.open();
    }

    /**
     * Reports only zReport and merchantId as available.
     */
    @Override
    final boolean supports(DeviceCommands.Action action) {
        switch (action) {
            case zReport:
            case merchantId:
                return true;
            default:
                return false;
        }
    }

    /**
     * Dispatches zReport, xReport and merchantId. onFinished runs only when the action returns
     * without throwing.
     */
    @Override
    final void runAction(DeviceCommands.Action action, Runnable onDone, Runnable onFinished, Object... extras) throws Exception {
        switch (action) {
            case zReport:
                printReport(true);
                break;
            case merchantId:
                askMerchantId();
                break;
            case xReport:
                printReport(false);
                break;
            default:
                throw new Exception(AppContext.getResourceString(R.string.e_badaction));
        }
        if (onFinished != null) {
            onFinished.run();
        }
    }

    @Override
    void release() {
        super.release();
    }
}
