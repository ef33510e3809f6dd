/*
 * Drives a fiscal receipt printer over a Channel: the outer class frames commands, sends them and
 * checks replies, while one of three inner model classes, picked from the model name the printer
 * reports, turns receipt, report and display calls into command bytes. Most PrinterDriver calls
 * are forwarded to `model`, which builds a byte array and calls execute. execute numbers it with
 * `sequence`, and exchange sends it through sendFrame and reads the answer with readByte, leaving
 * the payload at the start of the shared `response` buffer with its size in `responseLength`.
 * Link.startTransport must complete first, because it resets that state and sets `model`.
 */
package com.PRIDATIA.SMPos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

/**
 * PrinterDriver front that owns the wire protocol. It answers printZByNum and connect_to_acquirer
 * itself, checks the connection in onIdle and onItem, and hands most other calls to the model
 * variant picked at connection time.
 */
class FiscalPrinterDriver2 extends PrinterDriver {
    /**
     * Assigned only in Link.startTransport, after a model name has matched a known prefix. It
     * stays null until then.
     */
    private PrinterDriver model;
    /**
     * serialNumber, version, modelName, fiscalNumber, taxId and terminalId are filled by
     * readStatus on its first call after startTransport clears modelName. modelName doubles as the
     * marker that the identification has already been parsed.
     */
    String serialNumber;
    String version;
    String modelName;
    String fiscalNumber;
    String taxId;
    String terminalId;
    /**
     * Frame sequence number, raised by execute before each command and echoed by the printer in
     * the first reply byte. exchange rejects a reply whose echo differs. As a byte it wraps from
     * 127 to -128.
     */
    private byte sequence;
    /**
     * While exchange parses a frame, this counts the unescaped bytes stored in response. After
     * execute succeeds it holds only the payload size, the six header and checksum bytes having
     * been removed.
     */
    private int responseLength;
    /**
     * Packet that readByte is consuming, and the index of its next unread byte. exchange drops the
     * packet before and after each command, so leftover bytes never reach the next reply.
     */
    private Channel.Packet currentPacket = null;
    private int packetPos = 0;
    /**
     * Single 512-byte reply buffer shared by every command. Each execute overwrites it, so callers
     * must decode what they need before the next command; readDateTime, for example, decodes the
     * time before asking for the date.
     */
    private byte[] response = new byte[512];
    /**
     * Underlying channel, where null means disconnected. Link.close and stopIfConnected clear it,
     * and readByte, exchange, sendFrame and execute each report e_fpdisconnected when they find it
     * null.
     */
    private Channel transport;

    /**
     * Creates its own Link so the channel callbacks reach this driver. The config object is cast
     * to ZReportSettings, so an object of any other type fails here with a ClassCastException.
     */
    FiscalPrinterDriver2(Channel transport, Object config) {
        link = new Link();
        this.transport = transport;
        this.config = (AppContext.ZReportSettings) config;
    }

    /**
     * Registers device type 2. Its handler allows USB, network and serial connections, builds a
     * new driver on each handleEvent call, and matches a USB device by its two ids alone, ignoring
     * the name.
     */
    static final AppContext.DeviceHandler createDeviceType() {
        return new AppContext.DeviceHandler(2, "ICS") {
            {
                supportsUsb = true;
                supportsNetwork = true;
                supportsSerial = true;
                hasNetwork = hasNetPort = hasSerialPorts = true;
            }

            @Override
            Object handleEvent(Channel transport, Object config) {
                return new FiscalPrinterDriver2(transport, config);
            }

            @Override
            boolean matchesDevice(short vendorId, short productId, String name) {
                // The ids arrive as signed shorts, so -1 is a vendor id with all 16 bits set.
                // Product 7169 fits in a short unchanged.
                return vendorId == -1 && productId == 7169;
            }
        };
    }

    /**
     * Sends command 53 with sub-code 1 in byte 5 and the cashier id as a 16-bit little-endian
     * value in bytes 1 and 2. The first payload byte is a result code: non-zero raises the header
     * and e_fpmsg_modem texts with the code in parentheses, for example "(3)", while zero runs
     * onDone. The args are not read.
     */
    private final void connectToAcquirer(Runnable onStart, Runnable onDone, Object... args) throws Exception {
        byte[] command = new byte[100];
        command[0] = 53;
        int cashierId = AppContext.cashierId;
        command[1] = (byte) cashierId;
        command[2] = (byte) (cashierId >> 8);
        command[3] = (byte) 1;
        command[4] = (byte) 0;
        command[5] = 1;
        // Only six bytes go out, although the buffer holds 100, because execute transmits just the
        // given length.
        execute(command, 6);
        // execute has already shifted the five header bytes away, so index 0 is the first payload
        // byte.
        int result = response[0] & 0xff;
        if (result != 0) {
            throw new Exception(AppContext.getResourceString(R.string.e_fpmsg_header) + " "
                    + AppContext.getResourceString(R.string.e_fpmsg_modem) + " (" + result + ")");
        }
        if (onDone != null) {
            onDone.run();
        }
    }

    private final boolean printBarcodeDefault(CacheSyncer.Barcode barcode, long value) {
        return ReceiptPrinter.printItem(this, barcode, value, 2, 20);
    }

    /**
     * Asks the printer for the receipt id stored for a Z report number, then prints that receipt
     * through runAction(printById), which the model serves with printCopy. args[0] must be a Long;
     * any other type throws a ClassCastException. onDone is handed on to that call rather than run
     * here.
     */
    private final void printZReportByNumber(Runnable onStart, Runnable onDone, Object... args) throws Exception {
        byte[] command = new byte[100];
        command[0] = 53;
        int cashierId = AppContext.cashierId;
        command[1] = (byte) cashierId;
        command[2] = (byte) (cashierId >> 8);
        command[3] = (byte) 6;
        command[4] = (byte) 0;
        command[5] = 9;
        int reportNumber = ((Long) args[0]).intValue();
        // The report number is sent twice: its low 16 bits in bytes 6 and 7, then, after three
        // zero bytes, all 32 bits little-endian in bytes 11 to 14. Number 300 gives 2C 01 00 00 00
        // 2C 01 00 00.
        byte low = command[6] = (byte) reportNumber;
        byte high = command[7] = (byte) (reportNumber >> 8);
        command[8] = 0;
        command[9] = 0;
        command[10] = 0;
        command[11] = low;
        command[12] = high;
        command[13] = (byte) (reportNumber >> 16);
        command[14] = (byte) (reportNumber >> 24);
        execute(command, 15);
        // Only a payload of exactly 7 bytes is accepted; any other size is reported as bad
        // response 12.
        if (responseLength != 7) {
            throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 12");
        }
        byte[] data = response;
        int result = data[0] & 0xff;
        if (result != 0) {
            throw new Exception(AppContext.getResourceString(R.string.e_fpmsg_header) + " "
                    + AppContext.getResourceString(R.string.e_fpmsg_noksefdata) + " (" + result + ")");
        }
        // Payload bytes 3 to 6 form a little-endian 32-bit id. Shifting binds tighter than &, so
        // each byte is shifted and then masked; the mask removes the sign extension a Java byte of
        // 0x80 or more would spread into the upper bits. Bytes 10 27 00 00 give 10000.
        int lowBytes = data[3] & 0xff | data[4] << 8 & 0xff00 | data[5] << 16 & 0xff0000;
        // Masking with ~0xffffff keeps only the top byte, so a byte 6 of 0x80 or more yields a
        // negative int, which new Long carries over as a negative id.
        int receiptId = data[6] << 24 & ~0xffffff | lowBytes;
        runAction(PrintAction.printById, onStart, onDone, new Long(receiptId));
    }

    /**
     * Builds the user message for a failed reply. A non-zero error code selects a fixed text, and
     * a code with no case gets the unknown text followed by the number, as in "... 99.". Code 0
     * means the error byte was clear, so the status flags are decoded instead. Only the first
     * matching bit is reported, tested in the order 2, 4, 8, 32, 64, 16, 128, 1, so status 0x11
     * reports bit 16 and 0x21 reports bit 32.
     */
    private final String errorText(int code, int status) {
        String message = AppContext.getResourceString(R.string.e_fpmsg_header) + " ";
        switch (code) {
            case 0:
                if ((status & 2) != 0) {
                    message = message + AppContext.getResourceString(R.string.e_fpmsg_modem);
                } else if ((status & 4) != 0) {
                    message = message + AppContext.getResourceString(R.string.e_fpmsg_fiscal_error);
                } else if ((status & 8) != 0) {
                    message = message + AppContext.getResourceString(R.string.e_fpmsg_clock_error);
                } else if ((status & 32) != 0) {
                    message = message + AppContext.getResourceString(R.string.e_fpmsg_24hours);
                } else if ((status & 64) != 0) {
                    message = message + AppContext.getResourceString(R.string.e_fpmsg_voltage2);
                } else if ((status & 16) != 0) {
                    message = message + AppContext.getResourceString(R.string.e_fpmsg_display);
                } else if ((status & 128) != 0) {
                    message = message + AppContext.getResourceString(R.string.e_fpmsg_badcommand);
                } else if ((status & 1) != 0) {
                    message = message + AppContext.getResourceString(R.string.e_fpmsg_notready);
                } else {
                    // Reached when no listed status bit is set, including status 0. The unknown
                    // text then ends with a period but carries no number.
                    message = message + AppContext.getResourceString(R.string.e_fpmsg_unknown) + ".";
                }
                break;
            case 1:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_printer);
                break;
            case 2:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_outofpaper);
                break;
            case 4:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_fiscal_failure);
                break;
            case 6:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_voltage);
                break;
            case 8:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_fiscalfull);
                break;
            case 10:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_personalization);
                break;
            case 16:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_badcommand);
                break;
            case 19:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_logo);
                break;
            case 20:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_string_length);
                break;
            case 21:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_pass);
                break;
            case 22:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_number);
                break;
            case 23:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_tax_group);
                break;
            case 24:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_payment_type);
                break;
            case 25:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_symbol_code);
                break;
            case 26:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_tax_count);
                break;
            case 27:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_negative_sale);
                break;
            case 28:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_article);
                break;
            case 30:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_dateformat);
                break;
            case 31:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_recorsoverflow);
                break;
            case 32:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_sumoverflow);
                break;
            case 33:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_dailyoverflow);
                break;
            case 34:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_feesoverflow);
                break;
            case 35:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_safeunderflow);
                break;
            case 36:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_baddate);
                break;
            case 37:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_nosales);
                break;
            case 38:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_norefunds);
                break;
            case 39:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_checkclosed);
                break;
            case 40:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_memfull);
                break;
            case 41:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_need_zreport);
                break;
            case 42:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_need_fiscal);
                break;
            case 43:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_no_change);
                break;
            case 44:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_checkopened);
                break;
            case 45:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_nodiscount);
                break;
            case 46:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_inpayment);
                break;
            case 47:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_72hours);
                break;
            case 48:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_modem_timeout);
                break;
            default:
                message = message + AppContext.getResourceString(R.string.e_fpmsg_unknown) + " " + code + ".";
        }

        return message;
    }

    /** Reads the printer status; on the first call also parses the device identification. */
    private final int readStatus() {
        // Command 0 is the status query, and execute does not fail on its status flags, so they
        // can be returned here. The reply needs at least 36 payload bytes, or it ends in bad
        // response 6. Errors are rethrown unchecked, so callers such as init need no throws
        // clause.
        try {
            execute(new byte[]{0}, 1);
            int length = this.responseLength;
            int offset = 36;
            if (length < 36) {
                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 6");
            }
            // startTransport clears modelName, so the identification is parsed once per
            // connection. Later calls only return the status word.
            if (modelName == null) {
                // length drops the two status bytes, and afterSerial also drops the 19-byte serial
                // at offsets 2 to 20. The remaining count below therefore equals responseLength -
                // 36, the bytes after the fixed part.
                length -= 2;
                this.serialNumber = new String(response, 2, 19, AppContext.defaultCharset);
                int afterSerial = length - 19;
                // Builds a 15-character stamp " xx/xx/xx xx:xx" from the packed decimal bytes at
                // offsets 21 to 25. Each nibble plus 48 gives an ASCII digit, 47 is '/', 58 is ':'
                // and 32 is a space, so byte 0x25 becomes '2' and '5'.
                byte[] date = new byte[15];
                date[0] = 32;
                byte[] data = response;
                byte day = data[21];
                date[1] = (byte) ((day >> 4) + 48);
                date[2] = (byte) ((day & 0xf) + 48);
                date[3] = 47;
                byte month = data[22];
                date[4] = (byte) ((month >> 4) + 48);
                date[5] = (byte) ((month & 0xf) + 48);
                date[6] = 47;
                byte year = data[23];
                date[7] = (byte) ((year >> 4) + 48);
                date[8] = (byte) ((year & 0xf) + 48);
                date[9] = 32;
                byte hour = data[24];
                date[10] = (byte) ((hour >> 4) + 48);
                date[11] = (byte) ((hour & 0xf) + 48);
                date[12] = 58;
                byte minute = data[25];
                date[13] = (byte) ((minute >> 4) + 48);
                date[14] = (byte) ((0xf & minute) + 48);
                // version is the 10 bytes at offsets 26 to 35 followed directly by the stamp,
                // which starts with its own space.
                version = new String(response, 26, 10, AppContext.defaultCharset) + new String(date);
                int remaining = afterSerial - 5 - 10;
                // Four length-prefixed fields follow: fiscal number, tax id, terminal id and extra
                // version text. Each is read while bytes remain, and the five-byte model name must
                // still come after them, so a first call succeeds only when all four fields are
                // present with at least five bytes left. Example: responseLength 75 gives
                // remaining 39; fields of 10, 7, 8 and 5 bytes use 11, 8, 9 and 6, leaving 5, and
                // the model name comes from offsets 70 to 74.
                if (remaining > 0) {
                    byte[] buffer = response;
                    // The first three length bytes keep only their low 6 bits, so each of those
                    // fields holds at most 63 bytes. A size that overruns the remaining bytes ends
                    // in bad response 7, 8 or 9.
                    int fieldLength = buffer[36] & 0x3f;
                    int fieldSize = fieldLength + 1;
                    if (fieldSize > remaining) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 7");
                    }
                    fiscalNumber = StringUtils.decodeString(buffer, 37, fieldLength);
                    offset = 36 + fieldSize;
                    remaining -= fieldSize;
                }
                if (remaining > 0) {
                    byte[] buffer = response;
                    int fieldLength = buffer[offset] & 0x3f;
                    int fieldSize = fieldLength + 1;
                    if (fieldSize > remaining) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 8");
                    }
                    taxId = StringUtils.decodeString(buffer, offset + 1, fieldLength);
                    offset += fieldSize;
                    remaining -= fieldSize;
                }
                if (remaining > 0) {
                    byte[] buffer = response;
                    int fieldLength = buffer[offset] & 0x3f;
                    int fieldSize = fieldLength + 1;
                    if (fieldSize > remaining) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 9");
                    }
                    terminalId = StringUtils.decodeString(buffer, offset + 1, fieldLength);
                    offset += fieldSize;
                    remaining -= fieldSize;
                }
                if (remaining > 0) {
                    // The version extension uses the whole byte as its length, up to 255, and is
                    // appended to version after a space.
                    int fieldLength = response[offset] & 0xff;
                    int fieldSize = fieldLength + 1;
                    if (fieldSize > remaining) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 10");
                    }
                    version = version + " " + StringUtils.decodeString(response, offset + 1, fieldLength);
                    offset += fieldSize;
                    remaining -= fieldSize;
                }
                if (remaining < 5) {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 11");
                }
                modelName = StringUtils.decodeString(response, offset, 5);
            }
            byte[] data = response;
            int low = data[0] & 0xff;
            // Payload bytes 0 and 1 form the status word, low byte first. The models test it for
            // bits 0x40 and 0x800.
            return data[1] << 8 & 0xff00 | low;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /** Returns the next received byte, or -1 if nothing arrived within the timeout. */
    private final int readByte(int timeout) throws Exception {
        // Bytes come from currentPacket until its writePos is reached; then the next packet is
        // unlinked from the Link's receiveQueue. The wait runs only when the queue is empty, and
        // only once for at most timeout ms. If no packet is queued when it ends, -1 is returned
        // and callers treat it as a timeout. An interrupt during the wait propagates as
        // InterruptedException.
        if (transport == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
        }
        Channel.Packet packet = this.currentPacket;
        if (packet == null || packet.writePos <= packetPos) {
            // wait requires holding the monitor of the object it is called on, so the block
            // synchronizes on queueLock before waiting on it. Taking the head and advancing
            // receiveQueue to next happen under the same lock.
            synchronized (this.link.queueLock) {
                Channel connection = this.link;
                if (connection.receiveQueue == null) {
                    connection.queueLock.wait(timeout);
                }
                Channel current = this.link;
                Channel.Packet next = current.receiveQueue;
                if (next == null) {
                    return -1;
                }
                this.currentPacket = next;
                current.receiveQueue = next.next;
            }
            // A newly taken packet is read from its first byte.
            packetPos = 0;
        }
        // The mask returns 0 to 255, which keeps -1 free as the no-data signal.
        return this.currentPacket.data[packetPos++] & 0xff;
    }

    /** Sends a command, retrying up to two times, and checks the printer's error and status bytes. */
    private final synchronized void execute(byte[] command, int length) {
        // synchronized on the driver, so commands from different threads never interleave their
        // frames or share a half-filled response buffer. On success the reply's error byte is
        // checked and, for commands other than 0, its low status byte. The header is then removed
        // so that the payload starts at response[0]. Failures are rethrown unchecked.
        try {
            // Sequence 1 is kept for command 0: any other command that would get 1 skips to 2.
            // After startTransport resets sequence to 0, its status query goes out with 1; a
            // command 20 that reaches 1 after wraparound goes out with 2.
            byte next = (byte) (sequence + 1);
            sequence = next;
            if (next == 1 && command[0] != 0) {
                sequence = (byte) (next + 1);
            }
            int retries = 0;
            // The loop ends when transport becomes null, for example after Link.close, and then
            // reports e_fpdisconnected instead of trying again.
            while (transport != null) {
                String error = exchange(command, length);
                if (error == null || retries >= 2) {
                    if (error != null) {
                        throw new Exception(error);
                    }
                    byte[] data = response;
                    // Reply layout after exchange: byte 0 echoes the sequence, byte 1 the command,
                    // byte 2 is status low, byte 3 the error code and byte 4 status high, followed
                    // by the payload and a trailing checksum byte. A non-zero error code is
                    // reported through errorText, masked to 0..255.
                    byte errorCode = data[3];
                    int status = data[2] & 0xff | data[4] << 8 & 0xff00;
                    if (errorCode != 0) {
                        throw new Exception(errorText(errorCode & 0xff, 0));
                    }
                    // Command 0 is the status query itself, so its flags go back to readStatus
                    // instead of failing. For other commands any set bit in the low status byte
                    // raises errorText(0, flags); the high byte is not tested here.
                    if (command[0] != 0) {
                        int statusFlags = status & 0xff;
                        if (statusFlags != 0) {
                            throw new Exception(errorText(0, statusFlags));
                        }
                    }
                    // Six bytes are dropped: the five header bytes and the checksum. A 10-byte
                    // frame leaves a 4-byte payload copied from offsets 5 to 8 down to 0 to 3; a
                    // 6-byte frame leaves 0 and nothing is copied.
                    int payloadLength = this.responseLength - 6;
                    this.responseLength = payloadLength;
                    if (payloadLength > 0) {
                        System.arraycopy(data, 5, data, 0, payloadLength);
                    }
                    return;
                }
                // Synchronizing on the error string only makes the 100 ms wait legal. The frame is
                // then resent with the same sequence number, and because retries counts completed
                // pauses, attempts stop after three exchanges.
                synchronized (error) {
                    error.wait(100L);
                    retries++;
                }
            }
            throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /** Wraps the command in a DLE/STX ... DLE/ETX frame with checksum and sends it. */
    private final void sendFrame(byte[] command, int length) throws Exception {
        // The frame is DLE STX, the sequence, the command bytes, a checksum, then DLE ETX. The
        // checksum starts from the sequence, adds each unescaped command byte and is negated, so
        // that all of them sum to 0 modulo 256, the same test exchange applies to replies.
        // Example: sequence 5 and command {0} give sum 5 and checksum 0xFB, frame 10 02 05 00 FB
        // 10 03.
        try {
            Channel.Packet reply = null;
            Channel.Packet packet = Channel.Packet.obtain();
            try {
                byte[] data = packet.data;
                int index = 0;
                data[0] = 16;
                data[1] = 2;
                byte checksum = this.sequence;
                data[2] = checksum;
                int pos;
                // A data byte equal to DLE (16), whether it is the sequence, a command byte or the
                // checksum, is sent twice. A single DLE inside the frame therefore only ever comes
                // before STX or ETX. The repeated copy is not added to the checksum.
                if (checksum == 16) {
                    data[3] = 16;
                    pos = 4;
                } else {
                    pos = 3;
                }
                for (; length > 0; length--) {
                    byte value = command[index];
                    checksum += value;
                    int next = pos + 1;
                    data[pos] = value;
                    if (command[index] == 16) {
                        pos = next + 1;
                        data[next] = 16;
                    } else {
                        pos = next;
                    }
                    // Building stops once the escaped body reaches 512 bytes; the checksum and
                    // trailer can add up to four more bytes after that.
                    if (pos >= 512) {
                        throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                    }
                    index++;
                }
                byte crc = (byte) -checksum;
                int next = pos + 1;
                data[pos] = crc;
                if (crc == 16) {
                    data[next] = 16;
                    next++;
                }
                int end = next + 1;
                data[next] = 16;
                data[end] = 3;
                packet.writePos = end + 1;
                Channel transport = this.transport;
                if (transport == null) {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
                }
                // When params.type is 2, the frame is built and recycled without going through
                // transport.exchange.
                if (transport.params.type != 2) {
                    reply = transport.exchange(packet);
                }
            } catch (Throwable e) {
                // On any failure the packet is recycled before the error propagates. On success
                // both the packet and any reply packet are recycled.
                packet.recycle();
                throw e;
            }
            if (reply != null) {
                reply.recycle();
            }
            packet.recycle();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /** Sends one frame and reads the answer into the response buffer; returns an error text or null. */
    private final String exchange(byte[] command, int length) {
        // One attempt runs in this order: clear the Link queue and drop any half-read packet so
        // that old bytes cannot be parsed as this reply, send the frame, then wait up to 300 ms
        // for the first byte. NAK (21) rejects the command, and ACK (6) or SYN (22) lets reading
        // continue. Any other byte drains the line and returns an error. Exceptions become their
        // message text, so execute alone decides on retries.
        byte[] raw = new byte[1024];
        try {
            try {
                if (transport == null) {
                    return AppContext.getResourceString(R.string.e_fpdisconnected);
                }
                link.clearQueue();
                Channel.Packet packet = this.currentPacket;
                if (packet != null) {
                    packet.recycle();
                    this.currentPacket = null;
                }
                link.waiting = true;
                sendFrame(command, length);
                // startTime bounds how long stray bytes and SYN can keep the attempt alive: past
                // 30 seconds the next such byte ends it with a timeout. Each single byte still has
                // only 300 ms to arrive.
                long startTime = System.currentTimeMillis();
                int first = readByte(300);
                if (first < 0) {
                    return AppContext.getResourceString(R.string.e_fptimeout);
                }
                if (first == 21) {
                    return AppContext.getResourceString(R.string.e_fprejectcmd);
                }
                if (first != 6 && first != 22) {
                    raw[0] = (byte) first;
                    return readRemaining(raw, 1);
                }
                // acknowledged starts from the first byte and is set by a later 6. A frame that
                // arrives before any 6 ends in bad response 4.
                int acknowledged = first == 22 ? 0 : 1;
                while (true) {
                    int value = readByte(300);
                    if (value < 0) {
                        return AppContext.getResourceString(R.string.e_fptimeout);
                    }
                    // DLE starts the reply frame, which a small state machine parses. State 0
                    // expects STX and resets responseLength and checksum. State 1 stores data
                    // bytes. State 2 follows a DLE: a second DLE is stored as one literal 16, and
                    // ETX ends the frame. State 3 means done. Each byte inside the frame must
                    // arrive within 50 ms. raw records the bytes as received, for draining.
                    if (value == 16) {
                        raw[0] = (byte) value;
                        int pos = 1;
                        int state = 0;
                        int checksum = 0;
                        while (true) {
                            if (pos >= 1024) {
                                return readRemaining(raw, pos);
                            }
                            int received = readByte(50);
                            if (received < 0) {
                                return AppContext.getResourceString(R.string.e_fptimeout);
                            }
                            int next = pos + 1;
                            byte data = (byte) received;
                            raw[pos] = data;
                            if (state != 0) {
                                if (state != 1) {
                                    if (state == 2) {
                                        if (received == 16) {
                                            state--;
                                            // An escaped DLE enters the response and the checksum
                                            // once, which matches the sender's rule.
                                            response[responseLength++] = data;
                                            checksum += received;
                                            // response holds 512 bytes, so a reply that fills it
                                            // is rejected with bad response 3 here, or 2 in state
                                            // 1, before anything is written past the end.
                                            if (responseLength >= 512) {
                                                return AppContext.getResourceString(R.string.e_fpbadresponse) + " 3";
                                            }
                                        } else {
                                            if (received != 3) {
                                                return readRemaining(raw, next);
                                            }
                                            state++;
                                        }
                                    }
                                } else if (received != 16) {
                                    response[responseLength++] = data;
                                    checksum += received;
                                    if (responseLength >= 512) {
                                        return AppContext.getResourceString(R.string.e_fpbadresponse) + " 2";
                                    }
                                } else {
                                    state++;
                                }
                            } else {
                                // Anything but STX after the opening DLE means a malformed frame.
                                // The rest of the line is drained, and readRemaining's text is
                                // returned.
                                if (received != 2) {
                                    return readRemaining(raw, next);
                                }
                                state++;
                                this.responseLength = 0;
                                checksum = 0;
                            }
                            // The frame is complete. It is accepted only after an ACK, with a
                            // checksum that sums to 0 modulo 256, at least 6 bytes, and echoes of
                            // this frame's sequence and command code in its first two bytes.
                            // Failing these gives bad response 4, the CRC message or bad response
                            // 5. A stale reply to an earlier command carries an older sequence
                            // number and so ends in 5.
                            if (state == 3) {
                                if (acknowledged == 0) {
                                    return AppContext.getResourceString(R.string.e_fpbadresponse) + " 4";
                                }
                                if ((checksum & 0xff) != 0) {
                                    return AppContext.getResourceString(R.string.e_fpmsg_header) + " "
                                            + AppContext.getResourceString(R.string.e_fpbadcrc);
                                }
                                if (this.responseLength >= 6) {
                                    byte[] data1 = response;
                                    if (data1[0] == sequence && data1[1] == command[0]) {
                                        return null;
                                    }
                                }
                                return AppContext.getResourceString(R.string.e_fpbadresponse) + " 5";
                            }
                            pos = next;
                        }
                    }
                    // Outside a frame, NAK still rejects the command and ACK marks it
                    // acknowledged, after which reading goes on. SYN keeps waiting within the
                    // 30-second budget. Any other byte counts as noise that ends the attempt
                    // through readRemaining.
                    if (value == 21) {
                        return AppContext.getResourceString(R.string.e_fprejectcmd);
                    }
                    if (value == 6) {
                        acknowledged = 1;
                        continue;
                    }
                    if (System.currentTimeMillis() - startTime > 30000L) {
                        return AppContext.getResourceString(R.string.e_fptimeout);
                    }
                    if (value == 22) {
                        continue;
                    }
                    raw[0] = (byte) value;
                    return readRemaining(raw, 1);
                }
            } catch (Exception e) {
                return StringUtils.errorMessage(e);
            }
        } finally {
            link.clearQueue();
            Channel.Packet packet = this.currentPacket;
            if (packet != null) {
                packet.recycle();
                this.currentPacket = null;
            }
        }
    }

    /**
     * Consumes further bytes, allowing a 50 ms gap between them, so the next attempt starts on a
     * quiet line; it then reports bad response 1. Bytes are stored up to index 200, and reaching
     * it stops the loop even while bytes still arrive. If readByte throws, for example after
     * transport was cleared, that message is returned instead.
     */
    private final String readRemaining(byte[] buffer, int pos) {
        try {
            while (true) {
                int value = readByte(50);
                if (value < 0 || pos >= 200) {
                    break;
                }
                buffer[pos] = (byte) value;
                pos++;
            }
        } catch (Exception e) {
            return StringUtils.errorMessage(e);
        }
        return AppContext.getResourceString(R.string.e_fpbadresponse) + " 1";
    }

    /**
     * The overrides from here on pass each call unchanged to the model chosen in startTransport,
     * except where the code below does more. With no model yet, the call throws a
     * NullPointerException.
     */
    @Override
    final void printItem(Basket.ItemRecord item, long quantity, long price) {
        model.printItem(item, quantity, price);
    }

    @Override
    final void printItemWithTags(Basket.ItemRecord item, long quantity, long price, ArrayList list) {
        model.printItemWithTags(item, quantity, price, list);
    }

    @Override
    final void writeLine(int line, String text) throws Exception {
        model.writeLine(line, text);
    }

    /**
     * Prints the date and time through ReceiptPrinter when connected. Every exception is
     * swallowed, so the call at the end of startTransport cannot make the connection fail.
     */
    @Override
    final void onIdle() {
        try {
            if (transport == null) {
                return;
            }
            ReceiptPrinter.printDateTime(this, 2, 20);
        } catch (Exception e) {
        }
    }

    /**
     * Returns false instead of throwing when disconnected or when the model fails; a null model
     * also lands in the catch.
     */
    @Override
    final boolean onItem(CacheSyncer.Barcode barcode, long value) {
        try {
            if (transport == null) {
                return false;
            }
            return model.onItem(barcode, value);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    boolean onGroup(CacheSyncer.CheckTotals totals, long value) {
        return false;
    }

    @Override
    final void init() throws Exception {
        model.init();
    }

    @Override
    final void cashInOut(long amount) throws Exception {
        model.cashInOut(amount);
    }

    @Override
    final void cancelCheck() throws Exception {
        model.cancelCheck();
    }

    @Override
    final void printLine(String text) {
        model.printLine(text);
    }

    /**
     * printZByNum and connect_to_acquirer run here on the outer command 53 helpers. Every other
     * action goes to the model, including the printById that printZReportByNumber raises; the
     * model rejects actions it lacks with e_badaction.
     */
    @Override
    final void runAction(PrintAction action, Runnable onStart, Runnable onDone, Object... args) throws Exception {
        switch (action) {
            case printZByNum:
                printZReportByNumber(onStart, onDone, args);
                return;
            case connect_to_acquirer:
                connectToAcquirer(onStart, onDone, args);
                return;
            default:
                model.runAction(action, onStart, onDone, args);
                return;
        }
    }

    @Override
    final int getLineWidth() {
        return model.getLineWidth();
    }

    @Override
    final int getWidthFor(boolean large) {
        return model.getWidthFor(large);
    }

    @Override
    final void addDiscount(long amount, boolean subtotal, boolean percent, String text) {
        model.addDiscount(amount, subtotal, percent, text);
    }

    /**
     * Agrees with runAction: the two actions handled in this class are reported as supported, and
     * the rest are decided by the model.
     */
    @Override
    final boolean supportsAction(PrintAction action) {
        switch (action) {
            case printZByNum:
            case connect_to_acquirer:
                return true;
            default:
                return model.supportsAction(action);
        }
    }

    @Override
    final boolean isReady() {
        return model.isReady();
    }

    @Override
    final void finish() {
        model.finish();
    }

    @Override
    final void startCheckType(String text, int receiptType) {
        model.startCheckType(text, receiptType);
    }

    @Override
    final void kickDrawer() {
        model.kickDrawer();
    }

    @Override
    final void addPayment(long amount, PrinterDriver.PaymentType type, String terminalData) {
        model.addPayment(amount, type, terminalData);
    }

    @Override
    final void printRaw(String text) {
    }

    @Override
    final void printStyledLine(String text, boolean centered, boolean bold, boolean large) throws InterruptedException, JSONException {
        model.printStyledLine(text, centered, bold, large);
    }

    /**
     * The cast to T is unchecked and erased, so the original Throwable, checked or not, is thrown
     * unchanged without the compiler asking for a throws clause. The RuntimeException return type
     * is never produced; it lets callers write "throw rethrow(e)" so the compiler sees that the
     * path ends there.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Channel subclass tied to this driver. Its lifecycle callbacks clear the driver's transport,
     * and its startTransport performs the connection handshake and picks the model. Its
     * receiveQueue and queueLock are what readByte and exchange read from.
     */
    private final class Link extends Channel {
        @Override
        void stopIfConnected() {
            if (FiscalPrinterDriver2.this.model != null)
                FiscalPrinterDriver2.this.finish();
            try {
                FiscalPrinterDriver2.this.writeLine(1, null);
                FiscalPrinterDriver2.this.writeLine(2, null);
            } catch (Exception e) {
            }
            // With transport null, a command still running in execute ends with e_fpdisconnected.
            FiscalPrinterDriver2.this.transport = null;
            super.stopIfConnected();
        }

        /**
         * Only clears transport before the base close. No printer commands are sent, unlike
         * stopIfConnected.
         */
        @Override
        void close() {
            FiscalPrinterDriver2.this.transport = null;
            super.close();
        }

        @Override
        Channel.Packet enqueue(Channel.Packet packet) {
            return super.enqueue(packet);
        }

        /**
         * The handshake runs in this order: set the line parameters, start the transport, send the
         * network target when configured, mark the link connected, reset modelName and sequence,
         * read status and identification, choose the model by name prefix, then run init and
         * onIdle. Errors up to the model choice propagate.
         */
        @Override
        void startTransport() throws Exception {
            // These settings have to be in place before transport.startTransport.
            FiscalPrinterDriver2.this.transport.params.parity = 2;
            FiscalPrinterDriver2.this.transport.params.dataBits = 0;
            FiscalPrinterDriver2.this.transport.params.timeout = 10;
            FiscalPrinterDriver2.this.transport.startTransport();
            // For a network port, the address bytes and port from config are written to the
            // transport. A null or empty netIp falls back to the loopback address.
            AppContext.ZReportSettings config = FiscalPrinterDriver2.this.config;
            if (config.isNetworkPort) {
                String host = config.netIp;
                String address = host == null || host.isEmpty() ? "127.0.0.1" : host;
                FiscalPrinterDriver2.this.transport.write(StringUtils.toAddressBytes(address), FiscalPrinterDriver2.this.config.netPort);
            }
            connected = true;
            FiscalPrinterDriver2 driver = FiscalPrinterDriver2.this;
            // Clearing modelName makes readStatus parse the identification again, and sequence 0
            // means that status query goes out with sequence 1.
            driver.modelName = null;
            driver.sequence = 0;
            // A failure here, such as a reply shorter than the identification needs, propagates
            // and leaves model as it was.
            FiscalPrinterDriver2.this.readStatus();
            // The escaped-name prefix and "MF-", then "MZ-" and the second escaped prefix, give
            // EpModel; "MG-" and "GP-" give MgModel; "FR-" gives FrModel. Any other name throws
            // e_fpunknownmodel. The EpModel constructor reads modelName again for its version
            // number.
            FiscalPrinterDriver2 owner;
            PrinterDriver selected;
            // pick the protocol variant by the model name prefix
            if (!FiscalPrinterDriver2.this.modelName.startsWith("\u0415\u041f-") && !FiscalPrinterDriver2.this.modelName.startsWith("MF-")) {
                if (FiscalPrinterDriver2.this.modelName.startsWith("MZ-")) {
                    owner = FiscalPrinterDriver2.this;
                    selected = owner.new EpModel(owner.config);
                } else if (FiscalPrinterDriver2.this.modelName.startsWith("\u04157")) {
                    owner = FiscalPrinterDriver2.this;
                    selected = owner.new EpModel(owner.config);
                } else if (!FiscalPrinterDriver2.this.modelName.startsWith("MG-") && !FiscalPrinterDriver2.this.modelName.startsWith("GP-")) {
                    if (!FiscalPrinterDriver2.this.modelName.startsWith("FR-")) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpunknownmodel));
                    }
                    owner = FiscalPrinterDriver2.this;
                    selected = owner.new FrModel(owner.config);
                } else {
                    owner = FiscalPrinterDriver2.this;
                    selected = owner.new MgModel(owner.config);
                }
            } else {
                owner = FiscalPrinterDriver2.this;
                selected = owner.new EpModel(owner.config);
            }
            // model changes only after a name matches, so an unknown model leaves the earlier
            // model in place.
            owner.model = selected;
            try {
                // Exceptions from init are swallowed, so startTransport still completes when the
                // model's init command fails; onIdle then prints the date and time.
                FiscalPrinterDriver2.this.init();
            } catch (Exception e) {
            }
            FiscalPrinterDriver2.this.onIdle();
        }
    }

    /**
     * Protocol variant for "MG-" and "GP-" names. Each method builds one command array, sends it
     * through the outer execute and, where a result is needed, reads it from the outer response
     * buffer. receiptType, refundFlag and lastReceiptId carry state across the calls of one
     * receipt. Command codes here: sale 20, refund item 11, line and header 13, payment 18,
     * discount 49, Z report 8.
     */
    private final class MgModel extends PrinterDriver {
        /**
         * Set by startCheckType for type 1 without header text. The next printLine then sets bit 0x80
         * of its length byte, only once. printItem and startCheckType clear it.
         */
        private boolean refundFlag;
        /**
         * Receipt id taken from payload bytes 4 to 7 of a payment reply of at least 8 bytes. It
         * stays -1 until then, which keeps printLast unsupported.
         */
        private int lastReceiptId = -1;
        /**
         * -1 after init or cancelCheck. printItem accepts only 0 and 1; type 1 sets the
         * refund marks.
         */
        private int receiptType = -1;
        /**
         * width limits styled lines, and textWidth limits printLine and header text. The
         * constructor may widen both from config.
         */
        private int width = 32;
        private int textWidth = 27;

        /**
         * A config textWidth of 1000 or more first has 1000 removed. A value above 16 becomes
         * width, and textWidth takes 70% of it, rounded down, only when that exceeds 27. Examples:
         * 1048 gives width 48 and textWidth 33; 40 gives 40 and 28; 30 gives 30 and 27; 16 keeps
         * 32 and 27.
         */
        MgModel(AppContext.ZReportSettings config) {
            int lineWidth = config.textWidth;
            if (lineWidth >= 1000) {
                lineWidth -= 1000;
            }
            if (lineWidth > 16) {
                width = lineWidth;
                if (27 < lineWidth * 7 / 10) {
                    textWidth = lineWidth * 7 / 10;
                }
            }
            this.config = config;
        }

        /**
         * Two queries: command 3 returns three packed decimal bytes read as hour, minute and
         * second, and command 1 three more read as day, month and year. The time must be decoded
         * first, because the second execute overwrites response. Each byte decodes as high nibble
         * times 10 plus low nibble, so 0x59 gives 59. Month is lowered by one for Calendar's
         * zero-based months, and 2000 is added to the year. Each reply must be exactly 3 bytes.
         */
        private final long readDateTime() throws Exception {
            byte[] command = {3};
            FiscalPrinterDriver2.this.execute(command, 1);
            if (FiscalPrinterDriver2.this.responseLength != 3) {
                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 18");
            }
            int hour = (FiscalPrinterDriver2.this.response[0] >> 4) * 10 + (FiscalPrinterDriver2.this.response[0] & 0xf);
            int minute = (FiscalPrinterDriver2.this.response[1] >> 4) * 10 + (FiscalPrinterDriver2.this.response[1] & 0xf);
            int second = (FiscalPrinterDriver2.this.response[2] >> 4) * 10 + (FiscalPrinterDriver2.this.response[2] & 0xf);
            command[0] = 1;
            FiscalPrinterDriver2.this.execute(command, 1);
            if (FiscalPrinterDriver2.this.responseLength != 3) {
                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 19");
            }
            int day = (FiscalPrinterDriver2.this.response[0] >> 4) * 10 + (FiscalPrinterDriver2.this.response[0] & 0xf);
            int month = (FiscalPrinterDriver2.this.response[1] >> 4) * 10 + (FiscalPrinterDriver2.this.response[1] & 0xf) - 1;
            int year = (FiscalPrinterDriver2.this.response[2] >> 4) * 10 + (FiscalPrinterDriver2.this.response[2] & 0xf) + 2000;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, hour, minute, second);
            return calendar.getTimeInMillis();
        }

        /**
         * Command 33. The first five payload bytes form an unsigned 40-bit little-endian amount,
         * and a shorter reply counts as 0. Bytes 10 27 00 00 00 give 10000. Byte 3 is masked with
         * a long constant so that values from 0x80 up do not make the sum negative, and byte 4 is
         * widened to long before its shift, since an int shift by 32 would shift by nothing.
         */
        private final long readSafeSum() {
            byte[] command = {33};
            FiscalPrinterDriver2.this.execute(command, 1);
            long sum;
            if (FiscalPrinterDriver2.this.responseLength >= 5) {
                int low = FiscalPrinterDriver2.this.response[0] & 0xff;
                sum = FiscalPrinterDriver2.this.response[1] << 8 & 0xff00 | low | FiscalPrinterDriver2.this.response[2] << 16 & 0xff0000
                        | FiscalPrinterDriver2.this.response[3] << 24 & 0xff000000L
                        | (long) FiscalPrinterDriver2.this.response[4] << 32 & 0xff00000000L;
            } else {
                sum = 0L;
            }
            return sum;
        }

        /**
         * Command 6: the cashier id as 16-bit little-endian, the one-byte cashier password, then a
         * length byte and up to 15 name bytes. A null or empty name sends length 0 and no text,
         * the form finish uses; startCheckType sends the current name. Name bytes below 32 become
         * spaces, as in the other text fields of this class.
         */
        private final void setCashier(String name) {
            byte[] command = new byte[20];
            int index = 0;
            command[0] = 6;
            int cashierId = AppContext.cashierId;
            command[1] = (byte) cashierId;
            command[2] = (byte) (cashierId >> 8);
            command[3] = AppContext.cashierPassword;
            int pos = 5;
            if (name != null && !name.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(name);
                int length = bytes.length;
                if (length > 15) {
                    length = 15;
                }
                command[4] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[4] = 0;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        /**
         * Command 10: the cashier id, then from and to as 48-bit little-endian values; bits above
         * 47 are dropped. A range of 1 to 300 sends 01 00 00 00 00 00 and 2C 01 00 00 00 00.
         */
        private final void printNumberRangeReport(int cashierId, long from, long to) {
            byte[] command = {10, (byte) cashierId, (byte) (cashierId >> 8), (byte) from, (byte) (from >> 8), (byte) (from >> 16),
                    (byte) (from >> 24), (byte) (from >> 32), (byte) (from >> 40), (byte) to,
                    (byte) (to >> 8), (byte) (to >> 16), (byte) (to >> 24), (byte) (to >> 32),
                    (byte) (to >> 40)};
            FiscalPrinterDriver2.this.execute(command, 15);
        }

        /**
         * Command 30 with a 32-bit little-endian receipt id. -1 means the last id recorded by addPayment,
         * which is itself -1 until a payment reply gives one.
         */
        private final void printCopy(int receiptId) {
            // With no id known, both printLast and printById with -1 send bytes FF FF FF FF.
            byte[] command = new byte[5];
            command[0] = 30;
            if (receiptId == -1) {
                receiptId = lastReceiptId;
            }
            command[1] = (byte) receiptId;
            command[2] = (byte) (receiptId >> 8);
            command[3] = (byte) (receiptId >> 16);
            command[4] = (byte) (receiptId >> 24);
            FiscalPrinterDriver2.this.execute(command, 5);
        }

        /**
         * Three-byte report command: the code chosen by runAction (8 for Z, 9 for X in this
         * variant) and the cashier id.
         */
        private final void printReport(byte code, int cashierId) {
            byte[] command = {code, (byte) cashierId, (byte) (cashierId >> 8)};
            FiscalPrinterDriver2.this.execute(command, 3);
        }

        /**
         * Command 26 for the short variant and 17 for the full one, then the cashier id and two
         * dates. Each date is three packed decimal bytes of day, month and two-digit year, taken
         * from the local Calendar. Packing puts the tens in the high nibble, so 17 becomes 0x17
         * through 1 << 4 | 7. Years are stored as year - 2000, so a year value of 31 becomes 0x31.
         */
        private final void printPeriodReport(int cashierId, long from, long to, boolean shortReport) {
            byte[] command = new byte[9];
            command[0] = shortReport ? (byte) 26 : (byte) 17;
            command[1] = (byte) cashierId;
            command[2] = (byte) (cashierId >> 8);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(from);
            byte day = (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0x1f);
            int dayTens = day / 10 << 4;
            command[3] = (byte) (day % 10 | dayTens);
            byte month = (byte) (calendar.get(Calendar.MONTH) + 1 & 0xf);
            int monthTens = month / 10 << 4;
            command[4] = (byte) (month % 10 | monthTens);
            byte year = (byte) (calendar.get(Calendar.YEAR) - 2000 & 0xff);
            int yearTens = year / 10 << 4;
            command[5] = (byte) (year % 10 | yearTens);
            calendar.setTimeInMillis(to);
            byte toDay = (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0x1f);
            int toDayTens = toDay / 10 << 4;
            command[6] = (byte) (toDay % 10 | toDayTens);
            byte toMonth = (byte) (calendar.get(Calendar.MONTH) + 1 & 0xf);
            int toMonthTens = toMonth / 10 << 4;
            command[7] = (byte) (toMonth % 10 | toMonthTens);
            byte toYear = (byte) (calendar.get(Calendar.YEAR) - 2000 & 0xff);
            int toYearTens = toYear / 10 << 4;
            command[8] = (byte) (toYear % 10 | toYearTens);
            FiscalPrinterDriver2.this.execute(command, 9);
        }

        /**
         * Shows the printer clock next to the local HH:mm and asks whether to set it. Only the
         * first button calls writeTime, and the dialog can be dismissed without change.
         * readDateTime runs first, so a printer error ends the action before any dialog appears.
         */
        private final void setTime() throws Exception {
            String printerTime = StringUtils.formatDateTime(readDateTime());
            String currentTime = new SimpleDateFormat("HH:mm").format(Long.valueOf(System.currentTimeMillis()));
            Dialogs.showChoiceYesNo(String.format(AppContext.getResourceString(R.string.ids_currenttime), printerTime, currentTime), new Dialogs.DialogCallback() {
                {
                    cancelable = true;
                }

                @Override
                void onButton1() {
                    MgModel.this.writeTime(AppContext.cashierId);
                }
            });
        }

        /**
         * Command 4 with the local hour, minute and second in packed decimal, read when the button
         * is pressed, so 14 becomes 0x14. Only the time is written, not the date. Errors appear in
         * an error dialog instead of being thrown.
         */
        private final void writeTime(int cashierId) {
            try {
                Calendar calendar = Calendar.getInstance();
                byte[] command = new byte[4];
                command[0] = 4;
                byte hour = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0x1f);
                int hourTens = hour / 10 << 4;
                command[1] = (byte) (hour % 10 | hourTens);
                byte minute = (byte) (calendar.get(Calendar.MINUTE) & 0x3f);
                int minuteTens = minute / 10 << 4;
                command[2] = (byte) (minute % 10 | minuteTens);
                byte second = (byte) (calendar.get(Calendar.SECOND) & 0x3f);
                int secondTens = second / 10 << 4;
                command[3] = (byte) (second % 10 | secondTens);
                FiscalPrinterDriver2.this.execute(command, 4);
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            }
        }

        private final void showSafeSum() {
            Dialogs.showMessage(AppContext.getResourceString(R.string.ids_insafe) + " " + StringUtils.formatMoney(readSafeSum()));
        }

        /**
         * Sends one item as command 20, or as 11 when receiptType is 1. Layout: a 3-byte quantity
         * in thousandths, a format byte, a 4-byte price, tax group plus 128, a name length byte
         * and up to 75 name bytes, the 4-byte item id, and two zero bytes. 11 + 75 + 6 = 92 sizes
         * the buffer.
         */
        @Override
        final void printItem(Basket.ItemRecord item, long quantity, long price) {
            try {
                byte[] command = new byte[92];
                // Quantity must be non-zero with a magnitude below 2^24 (16777216), because only
                // three bytes carry it. Negative values pass the check and go out in two's
                // complement.
                if (quantity == 0L || quantity > 0L && (quantity & ~0xffffffL) != 0L || quantity < 0L && (~0xffffffL & -quantity) != 0L) {
                    throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                }
                refundFlag = false;
                // The loop yields unit = 1000, one whole piece in thousandths. Quantity 1500 gives
                // bytes DC 05 00 with format 3, and exactly 1000 gives format 0x83.
                int decimals = 3;
                int unit = 1;
                while (decimals > 0) {
                    decimals--;
                    unit *= 10;
                }
                // three decimal places; the high bit marks a quantity of exactly one
                byte quantityFormat = quantity != unit ? (byte) 3 : (byte) -125;
                int receiptType = this.receiptType;
                if (receiptType != 0) {
                    if (receiptType != 1) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
                    }
                    command[0] = 11;
                } else {
                    command[0] = 20;
                }
                command[1] = (byte) quantity;
                command[2] = (byte) (quantity >> 8);
                command[3] = (byte) (quantity >> 16);
                command[4] = quantityFormat;
                // A negative price is sent as its magnitude with bit 31 set, not in two's
                // complement, so -250 becomes bytes FA 00 00 80.
                if (price < 0L) {
                    price = 0xffffffff80000000L | -price;
                }
                command[5] = (byte) price;
                command[6] = (byte) (price >> 8);
                command[7] = (byte) (price >> 16);
                command[8] = (byte) (price >> 24);
                command[9] = (byte) (item.taxGroup + 128);
                String name = item.name;
                int pos;
                // An empty or null name sends length byte 0xFF and no text, so the item id follows
                // right at offset 11.
                if (name != null && !name.isEmpty()) {
                    byte[] bytes = StringUtils.toBytes(item.name);
                    int length = bytes.length;
                    if (length > 75) {
                        length = 75;
                    }
                    command[10] = (byte) length;
                    int index = 0;
                    pos = 11;
                    while (index < length) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        pos = next;
                    }
                } else {
                    command[10] = -1;
                    pos = 11;
                }
                int code = item.id;
                command[pos++] = (byte) code;
                command[pos++] = (byte) (code >> 8);
                command[pos++] = (byte) (code >> 16);
                command[pos++] = (byte) (code >> 24);
                command[pos++] = 0;
                command[pos++] = 0;
                FiscalPrinterDriver2.this.execute(command, pos);
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        @Override
        final void writeLine(int line, String text) {
            byte[] command = new byte[23];
            int index = 0;
            command[0] = 27;
            command[1] = (byte) (line - 1);
            int length = 20;
            int pos = 3;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(text);
                int byteCount = bytes.length;
                if (byteCount <= 20) {
                    length = byteCount;
                }
                command[2] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[2] = 20;
                while (index < 20) {
                    command[pos] = 32;
                    index++;
                    pos++;
                }
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        @Override
        final void onIdle() {
        }

        /**
         * Delegates to the outer printBarcodeDefault, which passes the outer driver, not this
         * model, to ReceiptPrinter.printItem.
         */
        @Override
        final boolean onItem(CacheSyncer.Barcode barcode, long value) {
            return FiscalPrinterDriver2.this.printBarcodeDefault(barcode, value);
        }

        @Override
        boolean onGroup(CacheSyncer.CheckTotals totals, long value) {
            return false;
        }

        /**
         * Clears receiptType so that no item goes out before a new startCheckType, then reads the
         * status once. Bit 0x800 triggers an empty styled line (command 40 with length byte 0xFF),
         * with its errors ignored, and bit 0x40 triggers command 15. Both bits come from the same
         * reading.
         */
        @Override
        final void init() {
            receiptType = -1;
            int status = FiscalPrinterDriver2.this.readStatus();
            if ((status & 0x800) != 0) {
                try {
                    printStyledLine(null, false, false, false);
                } catch (Exception e) {
                }
            }
            if ((status & 0x40) == 0) {
                return;
            }
            byte[] command = {15};
            FiscalPrinterDriver2.this.execute(command, 1);
        }

        /**
         * Command 16 for zero or positive amounts, and 24 with the magnitude for negative ones.
         * Four little-endian bytes carry only the low 32 bits, so -500 goes out as 24 F4 01 00 00.
         */
        @Override
        final void cashInOut(long amount) {
            byte[] command = new byte[5];
            if (amount >= 0L) {
                command[0] = 16;
            } else {
                command[0] = 24;
                amount = -amount;
            }
            command[1] = (byte) amount;
            command[2] = (byte) (amount >> 8);
            command[3] = (byte) (amount >> 16);
            command[4] = (byte) (amount >> 24);
            FiscalPrinterDriver2.this.execute(command, 5);
        }

        /**
         * Sends no command of its own. It resets receiptType and then refuses with e_fpclosecheck
         * while status bit 0x40 is set; the reset happens even when the exception follows.
         */
        @Override
        final void cancelCheck() {
            try {
                receiptType = -1;
                if ((FiscalPrinterDriver2.this.readStatus() & 0x40) != 0) {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpclosecheck));
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        /**
         * Command 13 with the text cut to textWidth bytes. A refund mark left by startCheckType sets
         * bit 0x80 of this line's length byte and is then used up.
         */
        @Override
        final void printLine(String text) {
            // An empty or null text sends only the command and a length byte of 20, two bytes in
            // all, because pos stays at 2. The buffer of textWidth + 2 bytes fits the longest cut
            // text.
            int textWidth = this.textWidth;
            int pos = 2;
            byte[] command = new byte[textWidth + 2];
            command[0] = 13;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(text);
                int length = bytes.length;
                int maxLength = this.textWidth;
                if (length > maxLength) {
                    length = maxLength;
                }
                command[1] = (byte) length;
                int index = 0;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[1] = 20;
            }
            if (refundFlag) {
                command[1] |= 0x80;
            }
            refundFlag = false;
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        /**
         * Maps actions to the helpers above. Where args are read they must be Longs: one for
         * printById, two for aReport and the period reports. onDone runs only when the chosen
         * helper returns normally, and unsupported actions throw e_badaction before reaching it.
         */
        @Override
        final void runAction(PrintAction action, Runnable onStart, Runnable onDone, Object... args) throws Exception {
            int reportCode;
            int receiptId;
            switch (action) {
                case printLast:
                    receiptId = this.lastReceiptId;
                    printCopy(receiptId);
                    break;
                case printById:
                    receiptId = ((Long) args[0]).intValue();
                    printCopy(receiptId);
                    break;
                case getSafeSum:
                    showSafeSum();
                    break;
                case zReport:
                    reportCode = 8;
                    printReport((byte) reportCode, AppContext.cashierId);
                    break;
                case xReport:
                    reportCode = 9;
                    printReport((byte) reportCode, AppContext.cashierId);
                    break;
                case setTime:
                    setTime();
                    break;
                case aReport:
                    printNumberRangeReport(AppContext.cashierId, (Long) args[0], (Long) args[1]);
                    break;
                case periodReportShort:
                case periodReport:
                    printPeriodReport(AppContext.cashierId, (Long) args[0], (Long) args[1], action == PrintAction.periodReportShort);
                    break;
                default:
                    throw new Exception(AppContext.getResourceString(R.string.e_badaction));
            }
            if (onDone != null) {
                onDone.run();
            }
        }

        /**
         * getLineWidth reports textWidth and getWidthFor reports width whatever large is, so
         * callers see the same limits the print commands cut text to.
         */
        @Override
        final int getLineWidth() {
            return textWidth;
        }

        @Override
        final int getWidthFor(boolean large) {
            return width;
        }

        /**
         * Command 49. Byte 1 holds bit 1 for subtotal and bit 0 for percent. The value is the
         * negated amount; if that is negative it is stored as its magnitude with bit 31 set, and a
         * non-percent value also gets bit 25. Amount 500 as a sum gives 0x820001F4, sent as F4 01
         * 00 82; amount -500 gives 0x020001F4. Up to 25 text bytes follow a length byte at index
         * 6.
         */
        @Override
        final void addDiscount(long amount, boolean subtotal, boolean percent, String text) {
            byte[] command = new byte[32];
            int index = 0;
            command[0] = 49;
            command[1] = (byte) ((subtotal ? 2 : 0) | (percent ? 1 : 0));
            long value = -amount;
            if (value < 0L) {
                value = -value | 0xffffffff80000000L;
            }
            if (!percent) {
                value |= 33554432;
            }
            command[2] = (byte) value;
            command[3] = (byte) (value >> 8);
            command[4] = (byte) (value >> 16);
            command[5] = (byte) (value >> 24);
            int pos = 7;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(text);
                int length = bytes.length;
                if (length > 25) {
                    length = 25;
                }
                command[6] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte data = bytes[index];
                    if ((data & 0xff) < 32) {
                        data = 32;
                    }
                    command[pos] = (byte) data;
                    index++;
                    pos = next;
                }
            } else {
                command[6] = 0;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        /**
         * deviceState is absent from this list, so runAction's default rejects it for this
         * variant.
         */
        @Override
        final boolean supportsAction(PrintAction action) {
            switch (action) {
                case printLast:
                    return lastReceiptId != -1;
                case printById:
                case getSafeSum:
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

        @Override
        final boolean isReady() {
            return false;
        }

        /**
         * Sends setCashier with no name and ignores errors, which lets Link.stopIfConnected go on
         * to blank the display.
         */
        @Override
        final void finish() {
            try {
                setCashier(null);
            } catch (Exception e) {
            }
        }

        /**
         * setCashier with the current name goes first, so if it fails, receiptType is not changed.
         * Then receiptType is stored and refundFlag cleared. With header text, the text goes out
         * as a command 13 line flagged with 0x80 for type 1, and any type other than 0 or 1 fails
         * there after being stored. Without text nothing is printed, and an invalid type fails
         * only later, in printItem.
         */
        @Override
        final void startCheckType(String text, int receiptType) {
            try {
                int textWidth = this.textWidth;
                int pos = 2;
                byte[] command = new byte[textWidth + 2];
                setCashier(AppContext.getCurrentName());
                this.receiptType = receiptType;
                int index = 0;
                refundFlag = false;
                if (text != null && !text.isEmpty()) {
                    command[0] = 13;
                    byte[] bytes = StringUtils.toBytes(text);
                    int length = bytes.length;
                    int maxLength = this.textWidth;
                    if (length > maxLength) {
                        length = maxLength;
                    }
                    command[1] = (byte) length;
                    while (index < length) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        pos = next;
                    }
                    if (receiptType != 0) {
                        if (receiptType != 1) {
                            throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
                        }
                        command[1] |= 0x80;
                    }
                    FiscalPrinterDriver2.this.execute(command, pos);
                    return;
                }
                if (this.receiptType == 1) {
                    refundFlag = true;
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        /**
         * Single-byte command 29; any payload in the reply is not read.
         */
        @Override
        final void kickDrawer() {
            byte[] command = {29};
            FiscalPrinterDriver2.this.execute(command, 1);
        }

        /**
         * Command 18 with a payment-type code, a 4-byte amount, a zero byte and an optional
         * authorization text. A zero amount is sent as 0x80000000 (bytes 00 00 00 80), and when
         * status bit 0x40 is clear, a type 0 receipt with a one-space header is opened first.
         */
        @Override
        final void addPayment(long amount, PrinterDriver.PaymentType type, String terminalData) {
            byte[] command = new byte[44];
            int index = 0;
            if (amount == 0L && (FiscalPrinterDriver2.this.readStatus() & 0x40) == 0) {
                startCheckType(" ", 0);
            }
            command[0] = 18;
            // Types without a case leave byte 1 at 0, the same code that Card uses.
            switch (type) {
                case Cash:
                    command[1] = 3;
                    break;
                case Card:
                    command[1] = 0;
                    break;
                case Check:
                    command[1] = 2;
                    break;
                case Credit:
                    command[1] = 1;
                    break;
                case Ext1:
                    command[1] = 4;
                    break;
                case Ext2:
                    command[1] = 5;
                    break;
                case Ext3:
                    command[1] = 6;
                    break;
                default:
                    break;
            }
            if (amount == 0L) {
                amount = -2147483648L;
            }
            command[2] = (byte) amount;
            command[3] = (byte) (amount >> 8);
            command[4] = (byte) (amount >> 16);
            command[5] = (byte) (amount >> 24);
            command[6] = 0;
            int pos;
            // terminalData is tab-separated. Its last field must parse as a byte, since
            // Byte.valueOf throws NumberFormatException otherwise, and it goes to
            // DeviceCommands.findRecord together with the whole string. Only the record's
            // authorization text is sent, cut to 75 bytes; with no record or no text the length
            // byte is 0.
            if (terminalData != null) {
                String[] parts = terminalData.split("\t");
                DeviceCommands.TerminalDriver.TransactionRecord result = DeviceCommands.findRecord((byte) 12, Byte.valueOf(parts[parts.length - 1]), terminalData);
                String text;
                if (result != null) {
                    text = result.authorization;
                } else {
                    text = null;
                }
                if (text != null && !text.isEmpty()) {
                    byte[] bytes = StringUtils.toBytes(text);
                    int length = bytes.length;
                    if (length > 75) {
                        length = 75;
                    }
                    command[7] = (byte) length;
                    pos = 8;
                    while (index < length) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        pos = next;
                    }
                } else {
                    command[7] = 0;
                    pos = 8;
                }
            } else {
                command[7] = 0;
                pos = 8;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
            // The id must be read right after execute, because the next command overwrites
            // response.
            if (FiscalPrinterDriver2.this.responseLength >= 8) {
                lastReceiptId = FiscalPrinterDriver2.this.response[4] & 0xff | FiscalPrinterDriver2.this.response[5] << 8 & 0xff00
                        | FiscalPrinterDriver2.this.response[6] << 16 & 0xff0000 | FiscalPrinterDriver2.this.response[7] << 24 & ~0xffffff;
            }
        }

        /**
         * Command 47 with up to 14 bytes of text in the platform default charset, not
         * StringUtils.toBytes.
         */
        @Override
        final void printRaw(String text) {
            // Text longer than 14 bytes is cut, and empty text sends length byte 0. 2 + 14 = 16
            // sizes the buffer.
            byte[] command = new byte[16];
            int index = 0;
            command[0] = 47;
            int pos = 2;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = text.getBytes();
                int length = bytes.length;
                if (length > 14) {
                    length = 14;
                }
                command[1] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[1] = 0;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        /**
         * Command 40 with up to width bytes; bold and large are not used. Centering pads on the
         * left with (width - text length) / 2 spaces when the text is at least two characters
         * shorter than width, so width 32 and "TOTAL" get 13 spaces. Null or empty text sends
         * length byte 0xFF and no text, the form init uses.
         */
        @Override
        final void printStyledLine(String text, boolean centered, boolean bold, boolean large) {
            int width = this.width;
            int pos = 2;
            byte[] command = new byte[width + 2];
            int index = 0;
            command[0] = 40;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(centered && text.length() + 1 < getWidthFor(false)
                        ? StringUtils.repeat((getWidthFor(false) - text.length()) / 2, ' ') + text : text);
                int length = bytes.length;
                int maxLength = this.width;
                if (length > maxLength) {
                    length = maxLength;
                }
                command[1] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[1] = -1;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }
    }

    /**
     * Variant that Link.open picks for four of its prefixes. It uses the same framing and layouts
     * as MgModel with other command codes, and adds printItemWithTags and the deviceState action.
     */
    private final class EpModel extends PrinterDriver {
        /**
         * Receipt state as in MgModel: lastReceiptId comes from payment replies, and receiptType
         * from startCheckType.
         */
        private int lastReceiptId = -1;
        private int receiptType = -1;
        /**
         * The default width is 31. The constructor applies MgModel's rules, with 27 as the
         * textWidth floor.
         */
        private int width = 31;
        private int textWidth = 27;
        /**
         * Number after the first '-' of the model name. It stays 0 when that does not parse, which
         * keeps printItemWithTags on the plain printItem path.
         */
        private int firmwareVersion = 0;
        private boolean refundFlag = false;

        /**
         * indexOf(45) finds the first '-', so a name such as "MZ-15" gives 15, which enables the
         * extended printItemWithTags path, while "MZ-09" gives 9.
         */
        EpModel(AppContext.ZReportSettings config) {
            this.config = config;
            try {
                String modelName = FiscalPrinterDriver2.this.modelName;
                this.firmwareVersion = Integer.valueOf(modelName.substring(modelName.indexOf(45) + 1));
            } catch (Exception e) {
            }
            int lineWidth = this.config.textWidth;
            if (lineWidth >= 1000) {
                lineWidth -= 1000;
            }
            if (lineWidth > 16) {
                width = lineWidth;
                if (textWidth < lineWidth * 7 / 10) {
                    textWidth = lineWidth * 7 / 10;
                }
            }
        }

        /**
         * Command 53 with sub-code 4 returns a block whose length, in payload bytes 1 and 2, must
         * equal byte 3 and responseLength - 3; otherwise it ends in bad response 17. Fields are
         * read as little-endian 32-bit values at offsets 4, 12, 16, 28, 36, 44, 48 and 164, plus
         * single bytes at 58 and 74. They are shown in one message dialog, and the printer time is
         * logged.
         */
        private final void showDeviceState() throws Exception {
            byte[] command = new byte[100];
            command[0] = 53;
            int cashierId = AppContext.cashierId;
            command[1] = (byte) cashierId;
            command[2] = (byte) (cashierId >> 8);
            command[3] = (byte) 1;
            command[4] = (byte) 0;
            command[5] = 4;
            FiscalPrinterDriver2.this.execute(command, 6);
            int result = FiscalPrinterDriver2.this.response[0] & 0xff;
            if (result != 0) {
                throw new Exception(AppContext.getResourceString(R.string.e_fpmsg_header) + " "
                        + AppContext.getResourceString(R.string.e_fpmsg_modem) + " (" + result + ")");
            }
            int dataLength = FiscalPrinterDriver2.this.response[1] & 0xff | FiscalPrinterDriver2.this.response[2] << 8 & 0xff00;
            if (dataLength != (FiscalPrinterDriver2.this.response[3] & 0xff) || dataLength != FiscalPrinterDriver2.this.responseLength - 3) {
                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 17");
            }
            byte[] data = FiscalPrinterDriver2.this.response;
            int stateTime = data[4] & 0xff | data[5] << 8 & 0xff00 | data[6] << 16 & 0xff0000
                    | data[7] << 24 & ~0xffffff;
            int exchangeTime = data[12] & 0xff | data[13] << 8 & 0xff00 | data[14] << 16 & 0xff0000
                    | data[15] << 24 & ~0xffffff;
            int firstUnsentTime = data[16] & 0xff | data[17] << 8 & 0xff00 | data[18] << 16 & 0xff0000
                    | data[19] << 24 & ~0xffffff;
            int lastWritten = data[28] & 0xff | data[29] << 8 & 0xff00 | data[30] << 16 & 0xff0000
                    | data[31] << 24 & ~0xffffff;
            int lastSent = data[36] & 0xff | data[37] << 8 & 0xff00 | data[38] << 16 & 0xff0000
                    | data[39] << 24 & ~0xffffff;
            int deviceId = data[44] & 0xff | data[45] << 8 & 0xff00 | data[46] << 16 & 0xff0000
                    | data[47] << 24 & ~0xffffff;
            int samLow = data[48] & 0xff;
            int samId = data[49] << 8 & 0xff00 | samLow | data[50] << 16 & 0xff0000
                    | data[51] << 24 & ~0xffffff;
            int failCode = data[58] & 0xff;
            int exchangeResult = data[74] & 0xff;
            int printerTimeLow = data[164] & 0xff | data[165] << 8 & 0xff00;
            int printerTime = data[166] << 16 & 0xff0000 | printerTimeLow | data[167] << 24 & ~0xffffff;
            String message = AppContext.getResourceString(R.string.fss_PrinterTime) + " " + StringUtils.formatDateTime(StringUtils.fromDeviceTime(printerTime));
            // A value of -1 in exchangeTime or firstUnsentTime leaves that line out. The exchange
            // time is shifted by printerTime - stateTime, so printerTime 1000, stateTime 900 and
            // exchangeTime 850 show 950.
            if (exchangeTime != -1) {
                message = message + "\n" + AppContext.getResourceString(R.string.fss_ACQXchgTime) + " "
                        + StringUtils.formatDateTime(StringUtils.fromDeviceTime(printerTime - stateTime + exchangeTime));
            }
            if (exchangeResult != 0) {
                message = message + "\n" + AppContext.getResourceString(R.string.fss_ACQXchgResult) + " "
                        + String.format("0x%02X", Integer.valueOf(exchangeResult));
            }
            String withWritten = (firstUnsentTime != -1
                    ? message + "\n" + AppContext.getResourceString(R.string.fss_FirstUnsendPIDDateTime) + " "
                            + StringUtils.formatDateTime(StringUtils.fromDeviceTime(firstUnsentTime))
                    : message) + "\n" + AppContext.getResourceString(R.string.fss_PID_LastWrite) + " " + lastWritten;
            String withSent = withWritten + "\n" + AppContext.getResourceString(R.string.fss_PID_LastSend) + " " + lastSent;
            String withDevice = withSent + "\n" + AppContext.getResourceString(R.string.fss_ID_DEV) + " "
                    + String.format("0x%08X", Integer.valueOf(deviceId));
            String withSam = withDevice + "\n" + AppContext.getResourceString(R.string.fss_ID_SAM) + " "
                    + String.format("0x%08X", Integer.valueOf(samId));
            Dialogs.showMessage(withSam + "\n" + AppContext.getResourceString(R.string.fss_FailCode) + " "
                    + String.format("0x%02X", Integer.valueOf(failCode)));
            AppContext.logInfo(3, StringUtils.formatDateTime(StringUtils.fromDeviceTime(printerTime)));
            AppContext.logInfo(3, StringUtils.formatDateTime(StringUtils.fromDeviceTime(printerTime)));
        }

        /**
         * Same two-query decoding as MgModel.readDateTime; only the error numbers 15 and 16
         * differ.
         */
        private final long readDateTime() throws Exception {
            byte[] command = {3};
            FiscalPrinterDriver2.this.execute(command, 1);
            if (FiscalPrinterDriver2.this.responseLength != 3) {
                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 15");
            }
            int hour = (FiscalPrinterDriver2.this.response[0] >> 4) * 10 + (FiscalPrinterDriver2.this.response[0] & 0xf);
            int minute = (FiscalPrinterDriver2.this.response[1] >> 4) * 10 + (FiscalPrinterDriver2.this.response[1] & 0xf);
            int second = (FiscalPrinterDriver2.this.response[2] >> 4) * 10 + (FiscalPrinterDriver2.this.response[2] & 0xf);
            command[0] = 1;
            FiscalPrinterDriver2.this.execute(command, 1);
            if (FiscalPrinterDriver2.this.responseLength != 3) {
                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 16");
            }
            int day = (FiscalPrinterDriver2.this.response[0] >> 4) * 10 + (FiscalPrinterDriver2.this.response[0] & 0xf);
            int month = (FiscalPrinterDriver2.this.response[1] >> 4) * 10 + (FiscalPrinterDriver2.this.response[1] & 0xf) - 1;
            int year = (FiscalPrinterDriver2.this.response[2] >> 4) * 10 + (FiscalPrinterDriver2.this.response[2] & 0xf) + 2000;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, hour, minute, second);
            return calendar.getTimeInMillis();
        }

        /**
         * Same 40-bit little-endian decoding as MgModel.readSafeSum, with 0 for a short reply.
         */
        private final long readSafeSum() {
            byte[] command = {33};
            FiscalPrinterDriver2.this.execute(command, 1);
            long sum;
            if (FiscalPrinterDriver2.this.responseLength >= 5) {
                int low = FiscalPrinterDriver2.this.response[0] & 0xff;
                sum = FiscalPrinterDriver2.this.response[1] << 8 & 0xff00 | low | FiscalPrinterDriver2.this.response[2] << 16 & 0xff0000
                        | FiscalPrinterDriver2.this.response[3] << 24 & 0xff000000L
                        | (long) FiscalPrinterDriver2.this.response[4] << 32 & 0xff00000000L;
            } else {
                sum = 0L;
            }
            return sum;
        }

        /**
         * Same command 6 layout as MgModel.setCashier: id, password byte, and up to 15 name bytes.
         */
        private final void setCashier(String name) {
            byte[] command = new byte[20];
            int index = 0;
            command[0] = 6;
            int cashierId = AppContext.cashierId;
            command[1] = (byte) cashierId;
            command[2] = (byte) (cashierId >> 8);
            command[3] = AppContext.cashierPassword;
            int pos = 5;
            if (name != null && !name.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(name);
                int length = bytes.length;
                if (length > 15) {
                    length = 15;
                }
                command[4] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[4] = 0;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        /**
         * Command 10 with two 48-bit little-endian numbers, as in MgModel.
         */
        private final void printNumberRangeReport(int cashierId, long from, long to) {
            byte[] command = {10, (byte) cashierId, (byte) (cashierId >> 8), (byte) from, (byte) (from >> 8), (byte) (from >> 16),
                    (byte) (from >> 24), (byte) (from >> 32), (byte) (from >> 40), (byte) to,
                    (byte) (to >> 8), (byte) (to >> 16), (byte) (to >> 24), (byte) (to >> 32),
                    (byte) (to >> 40)};
            FiscalPrinterDriver2.this.execute(command, 15);
        }

        /**
         * -1 means the last id recorded by addPayment.
         */
        private final void printCopy(int receiptId) {
            byte[] command = new byte[5];
            command[0] = 30;
            if (receiptId == -1) {
                receiptId = lastReceiptId;
            }
            command[1] = (byte) receiptId;
            command[2] = (byte) (receiptId >> 8);
            command[3] = (byte) (receiptId >> 16);
            command[4] = (byte) (receiptId >> 24);
            FiscalPrinterDriver2.this.execute(command, 5);
        }

        private final void printReport(byte code, int cashierId) {
            byte[] command = {code, (byte) cashierId, (byte) (cashierId >> 8)};
            FiscalPrinterDriver2.this.execute(command, 3);
        }

        private final void printPeriodReport(int cashierId, long from, long to, boolean shortReport) {
            byte[] command = new byte[9];
            command[0] = shortReport ? (byte) 26 : (byte) 17;
            command[1] = (byte) cashierId;
            command[2] = (byte) (cashierId >> 8);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(from);
            byte day = (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0x1f);
            int dayTens = day / 10 << 4;
            command[3] = (byte) (day % 10 | dayTens);
            byte month = (byte) (calendar.get(Calendar.MONTH) + 1 & 0xf);
            int monthTens = month / 10 << 4;
            command[4] = (byte) (month % 10 | monthTens);
            byte year = (byte) (calendar.get(Calendar.YEAR) - 2000 & 0xff);
            int yearTens = year / 10 << 4;
            command[5] = (byte) (year % 10 | yearTens);
            calendar.setTimeInMillis(to);
            byte toDay = (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0x1f);
            int toDayTens = toDay / 10 << 4;
            command[6] = (byte) (toDay % 10 | toDayTens);
            byte toMonth = (byte) (calendar.get(Calendar.MONTH) + 1 & 0xf);
            int toMonthTens = toMonth / 10 << 4;
            command[7] = (byte) (toMonth % 10 | toMonthTens);
            byte toYear = (byte) (calendar.get(Calendar.YEAR) - 2000 & 0xff);
            int toYearTens = toYear / 10 << 4;
            command[8] = (byte) (toYear % 10 | toYearTens);
            FiscalPrinterDriver2.this.execute(command, 9);
        }

        private final void setTime() throws Exception {
            String printerTime = StringUtils.formatDateTime(readDateTime());
            String currentTime = new SimpleDateFormat("HH:mm").format(Long.valueOf(System.currentTimeMillis()));
            Dialogs.showChoiceYesNo(String.format(AppContext.getResourceString(R.string.ids_currenttime), printerTime, currentTime), new Dialogs.DialogCallback() {
                {
                    cancelable = true;
                }

                @Override
                void onButton1() {
                    EpModel.this.writeTime(AppContext.cashierId);
                }
            });
        }

        private final void writeTime(int cashierId) {
            try {
                Calendar calendar = Calendar.getInstance();
                byte[] command = new byte[4];
                command[0] = 4;
                byte hour = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0x1f);
                int hourTens = hour / 10 << 4;
                command[1] = (byte) (hour % 10 | hourTens);
                byte minute = (byte) (calendar.get(Calendar.MINUTE) & 0x3f);
                int minuteTens = minute / 10 << 4;
                command[2] = (byte) (minute % 10 | minuteTens);
                byte second = (byte) (calendar.get(Calendar.SECOND) & 0x3f);
                int secondTens = second / 10 << 4;
                command[3] = (byte) (second % 10 | secondTens);
                FiscalPrinterDriver2.this.execute(command, 4);
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            }
        }

        private final void showSafeSum() {
            Dialogs.showMessage(AppContext.getResourceString(R.string.ids_insafe) + " " + StringUtils.formatMoney(readSafeSum()));
        }

        /**
         * Same layout as MgModel.printItem, with command 18 for sales and 8 for type 1. The name
         * field joins a non-empty item.prefix and the name with '#', and the joined text counts
         * toward the 75-byte limit: prefix "AB" and name "MILK" send "AB#MILK", 7 bytes.
         */
        @Override
        final void printItem(Basket.ItemRecord item, long quantity, long price) {
            try {
                byte[] command = new byte[92];
                if (quantity == 0L || quantity > 0L && (quantity & ~0xffffffL) != 0L || quantity < 0L && (~0xffffffL & -quantity) != 0L) {
                    throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                }
                this.refundFlag = false;
                int decimals = 3;
                int unit = 1;
                while (decimals > 0) {
                    decimals--;
                    unit *= 10;
                }
                byte quantityFormat = quantity != unit ? (byte) 3 : (byte) -125;
                int receiptType = this.receiptType;
                if (receiptType != 0) {
                    if (receiptType != 1) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
                    }
                    command[0] = 8;
                } else {
                    command[0] = 18;
                }
                command[1] = (byte) quantity;
                command[2] = (byte) (quantity >> 8);
                command[3] = (byte) (quantity >> 16);
                command[4] = quantityFormat;
                if (price < 0L) {
                    price = 0xffffffff80000000L | -price;
                }
                command[5] = (byte) price;
                command[6] = (byte) (price >> 8);
                command[7] = (byte) (price >> 16);
                command[8] = (byte) (price >> 24);
                command[9] = (byte) (item.taxGroup + 128);
                String name = item.name;
                int pos = 11;
                if (name != null && !name.isEmpty()) {
                    String itemName = item.name;
                    String prefix = item.prefix;
                    byte[] bytes = StringUtils.toBytes(prefix != null && !prefix.isEmpty() ? item.prefix + "#" + item.name : itemName);
                    int length = bytes.length;
                    if (length > 75) {
                        length = 75;
                    }
                    command[10] = (byte) length;
                    int index = 0;
                    while (index < length) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        pos = next;
                    }
                } else {
                    command[10] = -1;
                }
                int code = item.id;
                command[pos++] = (byte) code;
                command[pos++] = (byte) (code >> 8);
                command[pos++] = (byte) (code >> 16);
                command[pos++] = (byte) (code >> 24);
                command[pos++] = 0;
                command[pos++] = 0;
                FiscalPrinterDriver2.this.execute(command, pos);
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        /**
         * Below firmware 12 this is plain printItem, and the list is ignored. Otherwise the item
         * goes out with the bare name, followed by the prefix as a fixed 10-byte field when
         * present, then an optional barcode line and one line per tag. Each extra command reuses
         * the same buffer, which works because execute sends only the bytes up to the given
         * length.
         */
        @Override
        final void printItemWithTags(Basket.ItemRecord item, long quantity, long price, ArrayList list) {
            try {
                if (firmwareVersion < 12) {
                    printItem(item, quantity, price);
                    return;
                }
                byte[] command = new byte[102];
                if (quantity == 0L || quantity > 0L && (quantity & ~0xffffffL) != 0L || quantity < 0L && (~0xffffffL & -quantity) != 0L) {
                    throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                }
                this.refundFlag = false;
                int decimals = 3;
                int unit = 1;
                while (decimals > 0) {
                    decimals--;
                    unit *= 10;
                }
                byte quantityFormat = quantity != unit ? (byte) 3 : (byte) -125;
                int receiptType = this.receiptType;
                if (receiptType != 0) {
                    if (receiptType != 1) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
                    }
                    command[0] = 8;
                } else {
                    command[0] = 18;
                }
                command[1] = (byte) quantity;
                command[2] = (byte) (quantity >> 8);
                // barcodeLength starts at the 16-byte cap and is lowered to the digit count when
                // that is shorter.
                int barcodeLength = 16;
                command[3] = (byte) (quantity >> 16);
                command[4] = quantityFormat;
                if (price < 0L) {
                    price = -price | 0xffffffff80000000L;
                }
                command[5] = (byte) price;
                command[6] = (byte) (price >> 8);
                command[7] = (byte) (price >> 16);
                command[8] = (byte) (price >> 24);
                command[9] = (byte) (item.taxGroup + 128);
                String name = item.name;
                int prefixLength = 10;
                int pos = 11;
                if (name != null && !name.isEmpty()) {
                    byte[] bytes = StringUtils.toBytes(item.name);
                    int length = bytes.length;
                    if (length > 75) {
                        length = 75;
                    }
                    command[10] = (byte) length;
                    int index = 0;
                    while (index < length) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        pos = next;
                    }
                } else {
                    command[10] = -1;
                }
                int code = item.id;
                command[pos++] = (byte) code;
                command[pos++] = (byte) (code >> 8);
                command[pos++] = (byte) (code >> 16);
                command[pos++] = (byte) (code >> 24);
                command[pos++] = 0;
                command[pos++] = 0;
                // The prefix is cut to 10 bytes and padded with spaces to exactly 10, so "AB"
                // sends "AB" plus 8 spaces. With no prefix the field is left out and the frame
                // ends after the two zero bytes. 11 + 75 + 6 + 10 = 102 sizes the buffer.
                String prefix = item.prefix;
                if (prefix != null && !prefix.isEmpty()) {
                    byte[] bytes = StringUtils.toBytes(item.prefix);
                    int length = bytes.length;
                    int copyLength = 10;
                    if (length <= 10) {
                        copyLength = length;
                    }
                    int index = 0;
                    while (index < copyLength) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        prefixLength--;
                        pos = next;
                    }
                    while (prefixLength > 0) {
                        command[pos] = 32;
                        prefixLength--;
                        pos++;
                    }
                }
                FiscalPrinterDriver2.this.execute(command, pos);
                // The barcode line, command 49, is sent only with config.printBarcode, an item
                // code above 1000 and flag bit 4 clear. The code's decimal digits, at most the
                // first 16, follow a length byte with 0x80 set, so 1234567 gives 0x87 and seven
                // digit bytes.
                if (config.printBarcode) {
                    long barcode = item.code;
                    if (barcode > 1000L && (item.flags & 4) == 0) {
                        command[0] = 49;
                        byte[] bytes = StringUtils.toBytes(String.valueOf(barcode));
                        int length = bytes.length;
                        if (length <= 16) {
                            barcodeLength = length;
                        }
                        command[1] = (byte) (barcodeLength | 0x80);
                        int barcodePos = 2;
                        int index = 0;
                        while (barcodeLength > 0) {
                            int next = barcodePos + 1;
                            byte value = bytes[index];
                            if ((value & 0xff) < 32) {
                                value = 32;
                            }
                            command[barcodePos] = (byte) value;
                            index++;
                            barcodeLength--;
                            barcodePos = next;
                        }
                        FiscalPrinterDriver2.this.execute(command, barcodePos);
                    }
                }
                // Each non-null, non-empty tag becomes a command 58 line of up to 15 bytes, and
                // empty entries are skipped. The list must hold Strings, or the loop's cast throws
                // a ClassCastException.
                if (list != null) {
                    for (String line : (ArrayList<String>) list) {
                        if (line != null && !line.isEmpty()) {
                            command[0] = 58;
                            byte[] bytes = StringUtils.toBytes(line);
                            int length = bytes.length;
                            if (length > 15) {
                                length = 15;
                            }
                            command[1] = (byte) length;
                            int linePos = 2;
                            int index = 0;
                            while (length > 0) {
                                int next = linePos + 1;
                                byte value = bytes[index];
                                if ((value & 0xff) < 32) {
                                    value = 32;
                                }
                                command[linePos] = (byte) value;
                                index++;
                                length--;
                                linePos = next;
                            }
                            FiscalPrinterDriver2.this.execute(command, linePos);
                        }
                    }
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        /**
         * Same as MgModel.writeLine.
         */
        @Override
        final void writeLine(int line, String text) {
            byte[] command = new byte[23];
            int index = 0;
            command[0] = 27;
            command[1] = (byte) (line - 1);
            int length = 20;
            int pos = 3;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(text);
                int byteCount = bytes.length;
                if (byteCount <= 20) {
                    length = byteCount;
                }
                command[2] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[2] = 20;
                while (index < 20) {
                    command[pos] = 32;
                    index++;
                    pos++;
                }
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        @Override
        final void onIdle() {
        }

        @Override
        final boolean onItem(CacheSyncer.Barcode barcode, long value) {
            return FiscalPrinterDriver2.this.printBarcodeDefault(barcode, value);
        }

        @Override
        boolean onGroup(CacheSyncer.CheckTotals totals, long value) {
            return false;
        }

        /**
         * Same as MgModel.init, also using command 15 when status bit 0x40 is set.
         */
        @Override
        final void init() {
            receiptType = -1;
            int status = FiscalPrinterDriver2.this.readStatus();
            if ((status & 0x800) != 0) {
                try {
                    printStyledLine(null, false, false, false);
                } catch (Exception e) {
                }
            }
            if ((status & 0x40) == 0) {
                return;
            }
            byte[] command = {15};
            FiscalPrinterDriver2.this.execute(command, 1);
        }

        @Override
        final void cashInOut(long amount) {
            byte[] command = new byte[5];
            if (amount >= 0L) {
                command[0] = 16;
            } else {
                command[0] = 24;
                amount = -amount;
            }
            command[1] = (byte) amount;
            command[2] = (byte) (amount >> 8);
            command[3] = (byte) (amount >> 16);
            command[4] = (byte) (amount >> 24);
            FiscalPrinterDriver2.this.execute(command, 5);
        }

        /**
         * Like MgModel.cancelCheck: no command is sent, receiptType is reset, and bit 0x40 raises
         * e_fpclosecheck.
         */
        @Override
        final void cancelCheck() {
            try {
                receiptType = -1;
                if ((FiscalPrinterDriver2.this.readStatus() & 0x40) != 0) {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpclosecheck));
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        /**
         * Command 11 here, the same code as this variant's header line. MgModel's rules for empty
         * text and the refund mark apply.
         */
        @Override
        final void printLine(String text) {
            int textWidth = this.textWidth;
            int pos = 2;
            byte[] command = new byte[textWidth + 2];
            command[0] = 11;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(text);
                int length = bytes.length;
                int maxLength = this.textWidth;
                if (length > maxLength) {
                    length = maxLength;
                }
                command[1] = (byte) length;
                int index = 0;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[1] = 20;
            }
            if (refundFlag) {
                command[1] |= 0x80;
            }
            refundFlag = false;
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        /**
         * Same mapping as MgModel, with Z report code 13, plus deviceState, which shows the device
         * block. onDone still follows only a successful action.
         */
        @Override
        final void runAction(PrintAction action, Runnable onStart, Runnable onDone, Object... args) throws Exception {
            int reportCode;
            int receiptId;
            switch (action) {
                case printLast:
                    receiptId = this.lastReceiptId;
                    printCopy(receiptId);
                    break;
                case printById:
                    receiptId = ((Long) args[0]).intValue();
                    printCopy(receiptId);
                    break;
                case getSafeSum:
                    showSafeSum();
                    break;
                case zReport:
                    reportCode = 13;
                    printReport((byte) reportCode, AppContext.cashierId);
                    break;
                case xReport:
                    reportCode = 9;
                    printReport((byte) reportCode, AppContext.cashierId);
                    break;
                case setTime:
                    setTime();
                    break;
                case aReport:
                    printNumberRangeReport(AppContext.cashierId, (Long) args[0], (Long) args[1]);
                    break;
                case periodReportShort:
                case periodReport:
                    printPeriodReport(AppContext.cashierId, (Long) args[0], (Long) args[1], action == PrintAction.periodReportShort);
                    break;
                case deviceState:
                    showDeviceState();
                    break;
                default:
                    throw new Exception(AppContext.getResourceString(R.string.e_badaction));
            }
            if (onDone != null) {
                onDone.run();
            }
        }

        @Override
        final int getLineWidth() {
            return textWidth;
        }

        @Override
        final int getWidthFor(boolean large) {
            return width;
        }

        /**
         * As MgModel.addDiscount, with command 35.
         */
        @Override
        final void addDiscount(long amount, boolean subtotal, boolean percent, String text) {
            byte[] command = new byte[32];
            int index = 0;
            command[0] = 35;
            command[1] = (byte) ((subtotal ? 2 : 0) | (percent ? 1 : 0));
            long value = -amount;
            if (value < 0L) {
                value = -value | 0xffffffff80000000L;
            }
            if (!percent) {
                value |= 33554432;
            }
            command[2] = (byte) value;
            command[3] = (byte) (value >> 8);
            command[4] = (byte) (value >> 16);
            command[5] = (byte) (value >> 24);
            int pos = 7;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(text);
                int length = bytes.length;
                if (length > 25) {
                    length = 25;
                }
                command[6] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte data = bytes[index];
                    if ((data & 0xff) < 32) {
                        data = 32;
                    }
                    command[pos] = (byte) data;
                    index++;
                    pos = next;
                }
            } else {
                command[6] = 0;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        @Override
        final boolean supportsAction(PrintAction action) {
            switch (action) {
                case printLast:
                    return lastReceiptId != -1;
                case printById:
                case getSafeSum:
                case zReport:
                case xReport:
                case setTime:
                case aReport:
                case periodReportShort:
                case periodReport:
                case deviceState:
                    return true;
                default:
                    return false;
            }
        }

        @Override
        final boolean isReady() {
            return false;
        }

        @Override
        final void finish() {
            try {
                setCashier(null);
            } catch (Exception e) {
            }
        }

        /**
         * As MgModel.startCheckType, with the header sent as command 11.
         */
        @Override
        final void startCheckType(String text, int receiptType) {
            try {
                int textWidth = this.textWidth;
                int pos = 2;
                byte[] command = new byte[textWidth + 2];
                setCashier(AppContext.getCurrentName());
                this.receiptType = receiptType;
                int index = 0;
                refundFlag = false;
                if (text != null && !text.isEmpty()) {
                    command[0] = 11;
                    byte[] bytes = StringUtils.toBytes(text);
                    int length = bytes.length;
                    int maxLength = this.textWidth;
                    if (length > maxLength) {
                        length = maxLength;
                    }
                    command[1] = (byte) length;
                    while (index < length) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        pos = next;
                    }
                    if (receiptType != 0) {
                        if (receiptType != 1) {
                            throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
                        }
                        command[1] |= 0x80;
                    }
                    FiscalPrinterDriver2.this.execute(command, pos);
                    return;
                }
                if (this.receiptType == 1) {
                    refundFlag = true;
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        @Override
        final void kickDrawer() {
            byte[] command = {29};
            FiscalPrinterDriver2.this.execute(command, 1);
        }

        /**
         * Command 20 with the same type codes and amount encoding as MgModel.addPayment. When a
         * transaction record with authorization text exists, its receipt lines are printed first
         * through printLine, and then the authorization is sent, cut to 75 bytes.
         */
        @Override
        final void addPayment(long amount, PrinterDriver.PaymentType type, String terminalData) {
            byte[] command = new byte[44];
            int index = 0;
            if (amount == 0L && (FiscalPrinterDriver2.this.readStatus() & 0x40) == 0) {
                startCheckType(" ", 0);
            }
            command[0] = 20;
            switch (type) {
                case Cash:
                    command[1] = 3;
                    break;
                case Card:
                    command[1] = 0;
                    break;
                case Check:
                    command[1] = 2;
                    break;
                case Credit:
                    command[1] = 1;
                    break;
                case Ext1:
                    command[1] = 4;
                    break;
                case Ext2:
                    command[1] = 5;
                    break;
                case Ext3:
                    command[1] = 6;
                    break;
                default:
                    break;
            }
            if (amount == 0L) {
                amount = -2147483648L;
            }
            command[2] = (byte) amount;
            command[3] = (byte) (amount >> 8);
            command[4] = (byte) (amount >> 16);
            command[5] = (byte) (amount >> 24);
            command[6] = 0;
            int pos;
            if (terminalData != null) {
                String[] parts = terminalData.split("\t");
                DeviceCommands.TerminalDriver.TransactionRecord result = DeviceCommands.findRecord((byte) 12, Byte.valueOf(parts[parts.length - 1]), terminalData);
                String text;
                if (result != null) {
                    text = result.authorization;
                } else {
                    text = null;
                }
                if (text != null && !text.isEmpty()) {
                    // A line with both label and text becomes the text followed by the label
                    // right-aligned to 27 characters in total. '%' in the text is doubled so
                    // String.format prints it literally, and the width is 27 minus the text
                    // length. Text "AUTH" and label "123" give "AUTH", 20 spaces and "123". A line
                    // with only text prints as is, and one without text is skipped.
                    for (PrintLine line : (ArrayList<PrintLine>) DeviceCommands.getReceiptLines((byte) 12, Byte.valueOf(parts[parts.length - 1]), terminalData)) {
                        String lineText;
                        if (line.label != null && line.text != null) {
                            lineText = String.format(line.text.replace("%", "%%") + "%1$" + (27 - line.text.length()) + "s", line.label);
                        } else {
                            lineText = line.text;
                            if (lineText == null) {
                                lineText = null;
                            }
                        }
                        if (lineText != null) {
                            // printLine cuts each line to textWidth and uses up any pending refund
                            // mark.
                            printLine(lineText);
                        }
                    }
                    byte[] bytes = StringUtils.toBytes(text);
                    int length = bytes.length;
                    if (length > 75) {
                        length = 75;
                    }
                    command[7] = (byte) length;
                    pos = 8;
                    while (index < length) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        pos = next;
                    }
                } else {
                    command[7] = 0;
                    pos = 8;
                }
            } else {
                command[7] = 0;
                pos = 8;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
            if (FiscalPrinterDriver2.this.responseLength >= 8) {
                lastReceiptId = FiscalPrinterDriver2.this.response[4] & 0xff | FiscalPrinterDriver2.this.response[5] << 8 & 0xff00
                        | FiscalPrinterDriver2.this.response[6] << 16 & 0xff0000 | FiscalPrinterDriver2.this.response[7] << 24 & ~0xffffff;
            }
        }

        @Override
        final void printRaw(String text) {
            byte[] command = new byte[16];
            int index = 0;
            command[0] = 47;
            int pos = 2;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = text.getBytes();
                int length = bytes.length;
                if (length > 14) {
                    length = 14;
                }
                command[1] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[1] = 0;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        @Override
        final void printStyledLine(String text, boolean centered, boolean bold, boolean large) {
            int width = this.width;
            int pos = 2;
            byte[] command = new byte[width + 2];
            int index = 0;
            command[0] = 40;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(centered && text.length() + 1 < getWidthFor(false)
                        ? StringUtils.repeat((getWidthFor(false) - text.length()) / 2, ' ') + text : text);
                int length = bytes.length;
                int maxLength = this.width;
                if (length > maxLength) {
                    length = maxLength;
                }
                command[1] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[1] = -1;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }
    }

    private final class FrModel extends PrinterDriver {
        private boolean refundFlag;
        private int lastReceiptId = -1;
        private int receiptType = -1;
        private int width = 30;
        private int textWidth = 17;

        /**
         * Same width rules with 17 as the textWidth floor: config 30 gives width 30 and textWidth
         * 21, while 20 gives 20 and 17.
         */
        FrModel(AppContext.ZReportSettings config) {
            int lineWidth = config.textWidth;
            if (lineWidth >= 1000) {
                lineWidth -= 1000;
            }
            if (lineWidth > 16) {
                width = lineWidth;
                if (17 < lineWidth * 7 / 10) {
                    textWidth = lineWidth * 7 / 10;
                }
            }
            this.config = config;
        }

        /**
         * Same two-query decoding as MgModel.readDateTime, with error numbers 13 and 14.
         */
        private final long readDateTime() throws Exception {
            byte[] command = {3};
            FiscalPrinterDriver2.this.execute(command, 1);
            if (FiscalPrinterDriver2.this.responseLength != 3) {
                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 13");
            }
            int hour = (FiscalPrinterDriver2.this.response[0] >> 4) * 10 + (FiscalPrinterDriver2.this.response[0] & 0xf);
            int minute = (FiscalPrinterDriver2.this.response[1] >> 4) * 10 + (FiscalPrinterDriver2.this.response[1] & 0xf);
            int second = (FiscalPrinterDriver2.this.response[2] >> 4) * 10 + (FiscalPrinterDriver2.this.response[2] & 0xf);
            command[0] = 1;
            FiscalPrinterDriver2.this.execute(command, 1);
            if (FiscalPrinterDriver2.this.responseLength != 3) {
                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " 14");
            }
            int day = (FiscalPrinterDriver2.this.response[0] >> 4) * 10 + (FiscalPrinterDriver2.this.response[0] & 0xf);
            int month = (FiscalPrinterDriver2.this.response[1] >> 4) * 10 + (FiscalPrinterDriver2.this.response[1] & 0xf) - 1;
            int year = (FiscalPrinterDriver2.this.response[2] >> 4) * 10 + (FiscalPrinterDriver2.this.response[2] & 0xf) + 2000;
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month, day, hour, minute, second);
            return calendar.getTimeInMillis();
        }

        /**
         * Same 40-bit decoding as the other variants; a reply under 5 bytes counts as 0.
         */
        private final long readSafeSum() {
            byte[] command = {33};
            FiscalPrinterDriver2.this.execute(command, 1);
            long sum;
            if (FiscalPrinterDriver2.this.responseLength >= 5) {
                int low = FiscalPrinterDriver2.this.response[0] & 0xff;
                sum = FiscalPrinterDriver2.this.response[1] << 8 & 0xff00 | low | FiscalPrinterDriver2.this.response[2] << 16 & 0xff0000
                        | FiscalPrinterDriver2.this.response[3] << 24 & 0xff000000L
                        | (long) FiscalPrinterDriver2.this.response[4] << 32 & 0xff00000000L;
            } else {
                sum = 0L;
            }
            return sum;
        }

        /**
         * Same cashier command 6 as the other variants, with the name capped at 15 bytes.
         */
        private final void setCashier(String name) {
            byte[] command = new byte[20];
            int index = 0;
            command[0] = 6;
            int cashierId = AppContext.cashierId;
            command[1] = (byte) cashierId;
            command[2] = (byte) (cashierId >> 8);
            command[3] = AppContext.cashierPassword;
            int pos = 5;
            if (name != null && !name.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(name);
                int length = bytes.length;
                if (length > 15) {
                    length = 15;
                }
                command[4] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[4] = 0;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        private final void printNumberRangeReport(int cashierId, long from, long to) {
            byte[] command = {10, (byte) cashierId, (byte) (cashierId >> 8), (byte) from, (byte) (from >> 8), (byte) (from >> 16),
                    (byte) (from >> 24), (byte) (from >> 32), (byte) (from >> 40), (byte) to,
                    (byte) (to >> 8), (byte) (to >> 16), (byte) (to >> 24), (byte) (to >> 32),
                    (byte) (to >> 40)};
            FiscalPrinterDriver2.this.execute(command, 15);
        }

        /**
         * -1 means the last id recorded by addPayment.
         */
        private final void printCopy(int receiptId) {
            byte[] command = new byte[5];
            command[0] = 30;
            if (receiptId == -1) {
                receiptId = lastReceiptId;
            }
            command[1] = (byte) receiptId;
            command[2] = (byte) (receiptId >> 8);
            command[3] = (byte) (receiptId >> 16);
            command[4] = (byte) (receiptId >> 24);
            FiscalPrinterDriver2.this.execute(command, 5);
        }

        private final void printReport(byte code, int cashierId) {
            byte[] command = {code, (byte) cashierId, (byte) (cashierId >> 8)};
            FiscalPrinterDriver2.this.execute(command, 3);
        }

        private final void printPeriodReport(int cashierId, long from, long to, boolean shortReport) {
            byte[] command = new byte[9];
            command[0] = shortReport ? (byte) 26 : (byte) 17;
            command[1] = (byte) cashierId;
            command[2] = (byte) (cashierId >> 8);
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(from);
            byte day = (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0x1f);
            int dayTens = day / 10 << 4;
            command[3] = (byte) (day % 10 | dayTens);
            byte month = (byte) (calendar.get(Calendar.MONTH) + 1 & 0xf);
            int monthTens = month / 10 << 4;
            command[4] = (byte) (month % 10 | monthTens);
            byte year = (byte) (calendar.get(Calendar.YEAR) - 2000 & 0xff);
            int yearTens = year / 10 << 4;
            command[5] = (byte) (year % 10 | yearTens);
            calendar.setTimeInMillis(to);
            byte toDay = (byte) (calendar.get(Calendar.DAY_OF_MONTH) & 0x1f);
            int toDayTens = toDay / 10 << 4;
            command[6] = (byte) (toDay % 10 | toDayTens);
            byte toMonth = (byte) (calendar.get(Calendar.MONTH) + 1 & 0xf);
            int toMonthTens = toMonth / 10 << 4;
            command[7] = (byte) (toMonth % 10 | toMonthTens);
            byte toYear = (byte) (calendar.get(Calendar.YEAR) - 2000 & 0xff);
            int toYearTens = toYear / 10 << 4;
            command[8] = (byte) (toYear % 10 | toYearTens);
            FiscalPrinterDriver2.this.execute(command, 9);
        }

        private final void setTime() throws Exception {
            String printerTime = StringUtils.formatDateTime(readDateTime());
            String currentTime = new SimpleDateFormat("HH:mm").format(Long.valueOf(System.currentTimeMillis()));
            Dialogs.showChoiceYesNo(String.format(AppContext.getResourceString(R.string.ids_currenttime), printerTime, currentTime), new Dialogs.DialogCallback() {
                {
                    cancelable = true;
                }

                @Override
                void onButton1() {
                    FrModel.this.writeTime(AppContext.cashierId);
                }
            });
        }

        private final void writeTime(int cashierId) {
            try {
                Calendar calendar = Calendar.getInstance();
                byte[] command = new byte[4];
                command[0] = 4;
                byte hour = (byte) (calendar.get(Calendar.HOUR_OF_DAY) & 0x1f);
                int hourTens = hour / 10 << 4;
                command[1] = (byte) (hour % 10 | hourTens);
                byte minute = (byte) (calendar.get(Calendar.MINUTE) & 0x3f);
                int minuteTens = minute / 10 << 4;
                command[2] = (byte) (minute % 10 | minuteTens);
                byte second = (byte) (calendar.get(Calendar.SECOND) & 0x3f);
                int secondTens = second / 10 << 4;
                command[3] = (byte) (second % 10 | secondTens);
                FiscalPrinterDriver2.this.execute(command, 4);
            } catch (Exception e) {
                Dialogs.showErrorFromException(e);
            }
        }

        private final void showSafeSum() {
            Dialogs.showMessage(AppContext.getResourceString(R.string.ids_insafe) + " " + StringUtils.formatMoney(readSafeSum()));
        }

        /**
         * Command 13 for sales and 7 for type 1. The name is capped at 50 bytes, so 11 + 50 + 6 =
         * 67 sizes the buffer, and no prefix is joined to the name.
         */
        @Override
        final void printItem(Basket.ItemRecord item, long quantity, long price) {
            try {
                byte[] command = new byte[67];
                if (quantity == 0L || quantity > 0L && (quantity & ~0xffffffL) != 0L || quantity < 0L && (~0xffffffL & -quantity) != 0L) {
                    throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                }
                refundFlag = false;
                int decimals = 3;
                int unit = 1;
                while (decimals > 0) {
                    decimals--;
                    unit *= 10;
                }
                byte quantityFormat = quantity != unit ? (byte) 3 : (byte) -125;
                int receiptType = this.receiptType;
                if (receiptType != 0) {
                    if (receiptType != 1) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
                    }
                    command[0] = 7;
                } else {
                    command[0] = 13;
                }
                command[1] = (byte) quantity;
                command[2] = (byte) (quantity >> 8);
                command[3] = (byte) (quantity >> 16);
                command[4] = quantityFormat;
                if (price < 0L) {
                    price = 0xffffffff80000000L | -price;
                }
                command[5] = (byte) price;
                command[6] = (byte) (price >> 8);
                command[7] = (byte) (price >> 16);
                command[8] = (byte) (price >> 24);
                command[9] = (byte) (item.taxGroup + 128);
                String name = item.name;
                int pos = 11;
                if (name != null && !name.isEmpty()) {
                    byte[] bytes = StringUtils.toBytes(item.name);
                    int length = bytes.length;
                    if (length > 50) {
                        length = 50;
                    }
                    command[10] = (byte) length;
                    int index = 0;
                    while (index < length) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        pos = next;
                    }
                } else {
                    command[10] = -1;
                }
                int code = item.id;
                command[pos++] = (byte) code;
                command[pos++] = (byte) (code >> 8);
                command[pos++] = (byte) (code >> 16);
                command[pos++] = (byte) (code >> 24);
                command[pos++] = 0;
                command[pos++] = 0;
                FiscalPrinterDriver2.this.execute(command, pos);
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        /**
         * Same as MgModel.writeLine.
         */
        @Override
        final void writeLine(int line, String text) {
            byte[] command = new byte[23];
            int index = 0;
            command[0] = 27;
            command[1] = (byte) (line - 1);
            int length = 20;
            int pos = 3;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(text);
                int byteCount = bytes.length;
                if (byteCount <= 20) {
                    length = byteCount;
                }
                command[2] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[2] = 20;
                while (index < 20) {
                    command[pos] = 32;
                    index++;
                    pos++;
                }
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        @Override
        final void onIdle() {
        }

        @Override
        final boolean onItem(CacheSyncer.Barcode barcode, long value) {
            return FiscalPrinterDriver2.this.printBarcodeDefault(barcode, value);
        }

        @Override
        boolean onGroup(CacheSyncer.CheckTotals totals, long value) {
            return false;
        }

        /**
         * As in the other variants, except that bit 0x40 triggers command 11 here.
         */
        @Override
        final void init() {
            receiptType = -1;
            int status = FiscalPrinterDriver2.this.readStatus();
            if ((status & 0x800) != 0) {
                try {
                    printStyledLine(null, false, false, false);
                } catch (Exception e) {
                }
            }
            if ((status & 0x40) == 0) {
                return;
            }
            byte[] command = {11};
            FiscalPrinterDriver2.this.execute(command, 1);
        }

        @Override
        final void cashInOut(long amount) {
            byte[] command = new byte[5];
            if (amount >= 0L) {
                command[0] = 16;
            } else {
                command[0] = 24;
                amount = -amount;
            }
            command[1] = (byte) amount;
            command[2] = (byte) (amount >> 8);
            command[3] = (byte) (amount >> 16);
            command[4] = (byte) (amount >> 24);
            FiscalPrinterDriver2.this.execute(command, 5);
        }

        /**
         * Same check as MgModel.cancelCheck: no command, receiptType reset, e_fpclosecheck while
         * bit 0x40 is set.
         */
        @Override
        final void cancelCheck() {
            try {
                receiptType = -1;
                if ((FiscalPrinterDriver2.this.readStatus() & 0x40) != 0) {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpclosecheck));
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        /**
         * Command 8, the code this variant also uses for the receipt header; empty text and the
         * refund mark behave as in MgModel.printLine.
         */
        @Override
        final void printLine(String text) {
            int textWidth = this.textWidth;
            int pos = 2;
            byte[] command = new byte[textWidth + 2];
            command[0] = 8;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(text);
                int length = bytes.length;
                int maxLength = this.textWidth;
                if (length > maxLength) {
                    length = maxLength;
                }
                command[1] = (byte) length;
                int index = 0;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[1] = 20;
            }
            if (refundFlag) {
                command[1] |= 0x80;
            }
            refundFlag = false;
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        /**
         * Same mapping as MgModel, except that the Z report uses code 35.
         */
        @Override
        final void runAction(PrintAction action, Runnable onStart, Runnable onDone, Object... args) throws Exception {
            int reportCode;
            int receiptId;
            switch (action) {
                case printLast:
                    receiptId = this.lastReceiptId;
                    printCopy(receiptId);
                    break;
                case printById:
                    receiptId = ((Long) args[0]).intValue();
                    printCopy(receiptId);
                    break;
                case getSafeSum:
                    showSafeSum();
                    break;
                case zReport:
                    reportCode = 35;
                    printReport((byte) reportCode, AppContext.cashierId);
                    break;
                case xReport:
                    reportCode = 9;
                    printReport((byte) reportCode, AppContext.cashierId);
                    break;
                case setTime:
                    setTime();
                    break;
                case aReport:
                    printNumberRangeReport(AppContext.cashierId, (Long) args[0], (Long) args[1]);
                    break;
                case periodReportShort:
                case periodReport:
                    printPeriodReport(AppContext.cashierId, (Long) args[0], (Long) args[1], action == PrintAction.periodReportShort);
                    break;
                default:
                    throw new Exception(AppContext.getResourceString(R.string.e_badaction));
            }
            if (onDone != null) {
                onDone.run();
            }
        }

        @Override
        final int getLineWidth() {
            return textWidth;
        }

        @Override
        final int getWidthFor(boolean large) {
            return width;
        }

        /**
         * Command 18 here, with the same value encoding as MgModel.addDiscount.
         */
        @Override
        final void addDiscount(long amount, boolean subtotal, boolean percent, String text) {
            byte[] command = new byte[32];
            int index = 0;
            command[0] = 18;
            command[1] = (byte) ((subtotal ? 2 : 0) | (percent ? 1 : 0));
            long value = -amount;
            if (value < 0L) {
                value = -value | 0xffffffff80000000L;
            }
            if (!percent) {
                value |= 33554432;
            }
            command[2] = (byte) value;
            command[3] = (byte) (value >> 8);
            command[4] = (byte) (value >> 16);
            command[5] = (byte) (value >> 24);
            int pos = 7;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(text);
                int length = bytes.length;
                if (length > 25) {
                    length = 25;
                }
                command[6] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte data = bytes[index];
                    if ((data & 0xff) < 32) {
                        data = 32;
                    }
                    command[pos] = (byte) data;
                    index++;
                    pos = next;
                }
            } else {
                command[6] = 0;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        @Override
        final boolean supportsAction(PrintAction action) {
            switch (action) {
                case printLast:
                    return lastReceiptId != -1;
                case printById:
                case getSafeSum:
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

        @Override
        final boolean isReady() {
            return false;
        }

        @Override
        final void finish() {
            try {
                setCashier(null);
            } catch (Exception e) {
            }
        }

        /**
         * The header text goes out as command 8, the code printLine uses; otherwise this works as
         * MgModel.startCheckType.
         */
        @Override
        final void startCheckType(String text, int receiptType) {
            try {
                int textWidth = this.textWidth;
                int pos = 2;
                byte[] command = new byte[textWidth + 2];
                setCashier(AppContext.getCurrentName());
                this.receiptType = receiptType;
                int index = 0;
                refundFlag = false;
                if (text != null && !text.isEmpty()) {
                    command[0] = 8;
                    byte[] bytes = StringUtils.toBytes(text);
                    int length = bytes.length;
                    int maxLength = this.textWidth;
                    if (length > maxLength) {
                        length = maxLength;
                    }
                    command[1] = (byte) length;
                    while (index < length) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        pos = next;
                    }
                    if (receiptType != 0) {
                        if (receiptType != 1) {
                            throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
                        }
                        command[1] |= 0x80;
                    }
                    FiscalPrinterDriver2.this.execute(command, pos);
                    return;
                }
                if (this.receiptType == 1) {
                    refundFlag = true;
                }
            } catch (Throwable e) {
                throw rethrow(e);
            }
        }

        @Override
        final void kickDrawer() {
            byte[] command = {29};
            FiscalPrinterDriver2.this.execute(command, 1);
        }

        /**
         * Command 15, with the authorization text cut to 50 bytes. Otherwise it works as
         * MgModel.addPayment, including opening a receipt first for a zero amount while bit 0x40
         * is clear.
         */
        @Override
        final void addPayment(long amount, PrinterDriver.PaymentType type, String terminalData) {
            byte[] command = new byte[44];
            int index = 0;
            if (amount == 0L && (FiscalPrinterDriver2.this.readStatus() & 0x40) == 0) {
                startCheckType(" ", 0);
            }
            command[0] = 15;
            switch (type) {
                case Cash:
                    command[1] = 3;
                    break;
                case Card:
                    command[1] = 0;
                    break;
                case Check:
                    command[1] = 2;
                    break;
                case Credit:
                    command[1] = 1;
                    break;
                case Ext1:
                    command[1] = 4;
                    break;
                case Ext2:
                    command[1] = 5;
                    break;
                case Ext3:
                    command[1] = 6;
                    break;
                default:
                    break;
            }
            if (amount == 0L) {
                amount = -2147483648L;
            }
            command[2] = (byte) amount;
            command[3] = (byte) (amount >> 8);
            command[4] = (byte) (amount >> 16);
            command[5] = (byte) (amount >> 24);
            command[6] = 0;
            int pos;
            if (terminalData != null) {
                String[] parts = terminalData.split("\t");
                DeviceCommands.TerminalDriver.TransactionRecord result = DeviceCommands.findRecord((byte) 12, Byte.valueOf(parts[parts.length - 1]), terminalData);
                String text;
                if (result != null) {
                    text = result.authorization;
                } else {
                    text = null;
                }
                if (text != null && !text.isEmpty()) {
                    byte[] bytes = StringUtils.toBytes(text);
                    int length = bytes.length;
                    if (length > 50) {
                        length = 50;
                    }
                    command[7] = (byte) length;
                    pos = 8;
                    while (index < length) {
                        int next = pos + 1;
                        byte value = bytes[index];
                        if ((value & 0xff) < 32) {
                            value = 32;
                        }
                        command[pos] = (byte) value;
                        index++;
                        pos = next;
                    }
                } else {
                    command[7] = 0;
                    pos = 8;
                }
            } else {
                command[7] = 0;
                pos = 8;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
            if (FiscalPrinterDriver2.this.responseLength >= 8) {
                lastReceiptId = FiscalPrinterDriver2.this.response[4] & 0xff | FiscalPrinterDriver2.this.response[5] << 8 & 0xff00
                        | FiscalPrinterDriver2.this.response[6] << 16 & 0xff0000 | FiscalPrinterDriver2.this.response[7] << 24 & ~0xffffff;
            }
        }

        /** Prints a barcode: 13 digits as EAN-13, otherwise 2 to 15 bytes in the alternative symbology. */
        @Override
        final void printRaw(String text) {
            // Byte 1 is 100 whenever text is present, byte 2 selects the symbology (0 for 13
            // digits, 1 otherwise) and byte 3 holds the length. Text that is not 13 digits and
            // falls outside 2 to 15 bytes returns without sending anything, while "12345" sends a
            // 9-byte frame. Empty text sends only 43 and 0. Bytes are copied unchanged, with no
            // replacement of control bytes.
            byte[] command = new byte[19];
            int index = 0;
            command[0] = 43;
            int pos = 2;
            if (text != null && !text.isEmpty()) {
                command[1] = 100;
                byte[] bytes = text.getBytes(AppContext.defaultCharset);
                if (bytes.length == 13 && text.matches("\\d+")) {
                    command[2] = 0;
                    command[3] = (byte) bytes.length;
                    pos = 4;
                    while (index < 13) {
                        command[pos] = bytes[index];
                        index++;
                        pos++;
                    }
                } else {
                    if (bytes.length < 2 || bytes.length > 15) {
                        return;
                    }
                    command[2] = 1;
                    command[3] = (byte) bytes.length;
                    pos = 4;
                    while (index < bytes.length && index < 17) {
                        command[pos] = bytes[index];
                        index++;
                        pos++;
                    }
                }
            } else {
                command[1] = 0;
                command[2] = 0;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }

        /**
         * Command 39, with the same centering, cutting and empty-text rules as
         * MgModel.printStyledLine.
         */
        @Override
        final void printStyledLine(String text, boolean centered, boolean bold, boolean large) {
            int width = this.width;
            int pos = 2;
            byte[] command = new byte[width + 2];
            int index = 0;
            command[0] = 39;
            if (text != null && !text.isEmpty()) {
                byte[] bytes = StringUtils.toBytes(centered && text.length() + 1 < getWidthFor(false)
                        ? StringUtils.repeat((getWidthFor(false) - text.length()) / 2, ' ') + text : text);
                int length = bytes.length;
                int maxLength = this.width;
                if (length > maxLength) {
                    length = maxLength;
                }
                command[1] = (byte) length;
                while (index < length) {
                    int next = pos + 1;
                    byte value = bytes[index];
                    if ((value & 0xff) < 32) {
                        value = 32;
                    }
                    command[pos] = (byte) value;
                    index++;
                    pos = next;
                }
            } else {
                command[1] = -1;
            }
            FiscalPrinterDriver2.this.execute(command, pos);
        }
    }
}
