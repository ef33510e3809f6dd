/*
 * Drives a fiscal printer over a serial channel using a binary framed protocol. Each operation
 * builds a command code and payload and hands them to transact: status reads, text lines, item,
 * discount and payment records, opening and closing a check, cash in or out, and reports. transact
 * calls exchangeFrame, which clears pending input, writes the frame to link2 through writeFrame,
 * then reads the reply byte by byte from link's receive queue through readByte, checking the
 * header checksum and the payload CRC. startCheckType opens a check and restarts record numbering
 * at 1, and each item, discount and payment record takes the next number. pollCount is consumed by
 * the next frame, and statusFlags holds the result of the latest readStatus.
 */
package com.PRIDATIA.SMPos;

import static com.PRIDATIA.SMPos.AppContext.getResourceString;

import com.PRIDATIA.SMPos.AppContext.DeviceHandler;
import com.PRIDATIA.SMPos.Channel.Packet;
import com.PRIDATIA.SMPos.CacheSyncer.Barcode;
import com.PRIDATIA.SMPos.CacheSyncer.CheckTotals;

class FiscalPrinterDriver3 extends PrinterDriver {

    /**
     * Set by startCheckType (false for type 0, true for type 1) and used by printItem to choose
     * the 'R' or 'S' record type byte.
     */
    private boolean checkMode;
    /**
     * Device channel that frames are written to; ConnectionHandler sets it to null on close or
     * stop, after which readByte, writeFrame and exchangeFrame throw the disconnected error.
     */
    private Channel link2;
    /**
     * Record counter within a check: startCheckType resets it to 1 and each record takes the
     * current value and increments it. Only the low 8 bits go on the wire, so a 257th record is
     * sent as 1 again.
     */
    private int sequenceNumber;
    /**
     * One-shot value that the next writeFrame puts into header bytes 4 to 7 and then resets to 0;
     * startCheckType sets it before each poll.
     */
    private int pollCount;
    /**
     * Packet that readByte is currently consuming, with chunkOffset as its read position; both are
     * cleared before and after every exchange.
     */
    private Packet receiveChunk = null;
    private int chunkOffset = 0;
    /**
     * 16-bit value from the last readStatus; cancelCheck tests the bit with value 4 and
     * startCheckType tests the bit with value 1.
     */
    private int statusFlags;

    @Override
    final void onIdle() {}
    @Override
    boolean onGroup(CheckTotals group, long amount) {return false;}


    /**
     * Channel installed as link. readByte takes incoming packets from its receive queue while
     * frames go out through link2. Closing or stopping it clears link2 first, so any later
     * exchange fails as disconnected instead of writing to a closed channel.
     */
    private final class ConnectionHandler extends Channel {

        @Override
        void stopIfConnected() {
            FiscalPrinterDriver3.this.link2 = null;
            super.stopIfConnected();
        }

        @Override
        void close() {
            FiscalPrinterDriver3.this.link2 = null;
            super.close();
        }

        @Override
        void startTransport() throws Exception {
            // The link2 parameters are set before its transport starts, so they apply from the
            // first byte.
            FiscalPrinterDriver3.this.link2.params.parity = 6;
            FiscalPrinterDriver3.this.link2.params.dataBits = 0;
            FiscalPrinterDriver3.this.link2.params.timeout = 10;
            FiscalPrinterDriver3.this.link2.startTransport();
            connected = true;
            // The first status exchange runs inside startTransport, so a timeout or device error
            // message makes the start throw.
            readStatus();
        }
    }


    private FiscalPrinterDriver3(Channel link2, Object info) {
        link = new ConnectionHandler();
        this.link2 = link2;
    }


    /**
     * Registers the driver with serial port support and creates it for a matching device.
     */
    final static DeviceHandler createDescriptor() {
        return new DeviceHandler(9, "Partner") {
            { hasSerialPorts = true; }

            @Override
            Object handleEvent(Channel device, Object connectParam) {
                return new FiscalPrinterDriver3(device, connectParam);
            }

            @Override
            boolean matchesDevice(short deviceVendor, short deviceProduct, String info) {
                // All three checks must pass: vendor id, product id, and an info string that is
                // non-null and begins with the given prefix.
                return deviceVendor == 0x483 &&
                       deviceProduct == 0x5740 &&
                       info != null &&
                       info.startsWith("STMicroelectronics\\STM32 Virtual COM Port  \\STM3210");
            }
        };
    }


    private final void sendXReport() {
        transact((short) 0xe01f, new byte[0], 3);
    }


    private final void sendZReport() {
        transact((short) 0xe01f, new byte[0], 3);
    }


    private final void readStatus() throws Exception {

        // Command 0xe000 with no payload; transact returns only the payload bytes after the
        // 16-byte header.
        byte[] status = transact((short) 0xe000, null, 0x00);

        if (status == null || status.length < 2) {
            throw new Exception(getResourceString(R.string.e_fpbadresponse));
        }

        // A payload longer than two bytes is taken as device text starting at byte 2 and thrown as
        // an error message.
        if (status.length > 2) {
            throw new Exception(getResourceString(R.string.e_fpmsg_header) + " " + (new String(status, 2, status.length - 2)) + ".");
        }

        // Big-endian 16-bit flags without sign extension: payload bytes 0x01 0x04 give 0x0104,
        // which is 260.
        statusFlags = ((status[0] << 8) & 0x0000FF00) | (status[1] & 0x000000FF);
    }


    // Returns the next received byte, or -1 if nothing arrives within the timeout.
    private final int readByte(int timeout) throws Exception {

        if (link2 == null) {
            throw new Exception(getResourceString(R.string.e_fpdisconnected));
        }

        // A new packet is fetched only when there is none or the current one is used up (writePos
        // at or below chunkOffset).
        if (receiveChunk == null || receiveChunk.writePos <= chunkOffset) {

            synchronized (link.queueLock) {
                if (link.receiveQueue == null) {
                    // Waits at most once for up to timeout milliseconds; if the queue is still
                    // empty afterward, the read reports -1 instead of waiting again.
                    link.queueLock.wait(timeout);
                }
                if (link.receiveQueue == null) {
                    return -1;
                }
                receiveChunk = link.receiveQueue;
                // Pops the head of the linked queue under the lock, so the producer side and this
                // reader never see a half-updated head.
                link.receiveQueue = receiveChunk.next;
            }

            chunkOffset = 0;
        }

        // Masking gives 0 to 255, so a real 0xFF byte cannot be confused with the -1 timeout
        // value.
        return receiveChunk.data[chunkOffset++] & 0xff;
    }


    /**
     * Synchronized so one request-reply pair finishes before another starts, because every
     * exchange shares receiveChunk, pollCount and the receive queue. Bytes 2 and 3 of the reply
     * must echo the command; for 0xe000 both sides compare as the signed byte (byte) 0xe0, which
     * is -32, and 0.
     */
    private final synchronized byte[] transact(short command, byte[] data, int length) {

        try {

            byte[] rep = exchangeFrame(command, data, length);
            int    ra = rep[2];
            int    rc = rep[3];

            if ((ra != (byte) (command >> 8)) || (rc != (byte) command)) {
                // Reply code 0x80, 13 is the device's error form. Its text, if any, follows the
                // 16-byte header; otherwise the unknown-error text is used.
                if (ra != (byte) 0x80 || rc != 13) {
                    throw new Exception(getResourceString(R.string.e_fpbadresponse));
                } else {
                    String msg = getResourceString(R.string.e_fpmsg_header) + " ";
                    msg += (rep.length > 16) ? (" " + new String(rep, 16, rep.length - 16) + ".") : (" " + getResourceString(R.string.e_fpmsg_unknown) + ".");
                    throw new Exception(msg);
                }
            }

            // exchangeFrame has already dropped the CRC, so everything after byte 16 is payload; a
            // reply without payload gives an empty array.
            byte[] ans = new byte[rep.length - 16];
            System.arraycopy(rep, 16, ans, 0, rep.length - 16);
            return ans;

        } catch (Throwable e) {
            // Checked exceptions leave unchanged even though the method declares none.
            throw sneakyThrow(e);
        }
    }


    // Frame: 0xAA 0x03, command, poll counter, payload length, header checksum,
    // then the payload followed by its CRC-16.
    private final void writeFrame(short command, byte[] data, int length) throws Exception {

        Packet request = null;
        Packet reply = null;

        try {

            request = Packet.obtain();

            byte[] raw = request.data;

            raw[0] = (byte) 0xaa;
            raw[1] = (byte) 0x03;
            raw[2] = (byte) (command >> 0x08);
            raw[3] = (byte) (command);

            // With an empty payload and pollCount 0, the header for command 0xe000 sums the signed
            // bytes -86 + 3 - 32 = -115, so byte 15 becomes 0x8D.
            int next = pollCount;

            raw[4] = (byte) (next >> 24);
            raw[5] = (byte) (next >> 16);
            raw[6] = (byte) (next >> 8);
            raw[7] = (byte) (next);

            // Reset right after use, so a poll value is sent in one frame only.
            pollCount = 0;

            raw[8] = (byte) 0x00;
            raw[9] = (byte) 0x00;
            raw[10] = (byte) 0x00;
            raw[11] = (byte) 0x00;
            raw[12] = (byte) (length >> 8);
            raw[13] = (byte) length;
            raw[14] = (byte) 0x00;

            short crc16 = (short) 0;

            next = 15;

            // Header checksum: the low byte of the sum of bytes 0 to 14 taken as signed values;
            // exchangeFrame checks replies the same way.
            for (int i = 0; i < next; ++i) {
                crc16 += (short) (raw[i]);
            }

            raw[15] = (byte) crc16;

            if (length > 0) {
                // The CRC covers only the payload and is appended big-endian after it; length, not
                // data.length, sets how many bytes are sent, so a null data array is fine when
                // length is 0.
                crc16 = crc16(data, 0, length, (short) 0);
                for (int i = 0; i < length; ++i) {
                    raw[16 + i] = data[i];
                }
                // The frame size is 16 + length + 2, so a 32-byte printLine payload gives a
                // 50-byte frame.
                next = 16 + length;
                raw[next++] = (byte) (crc16 >> 8);
                raw[next++] = (byte) (crc16);
            } else {
                next = 16;
            }

            request.writePos = next;

            Channel channel = link2;

            if (channel == null) {
                throw new Exception(getResourceString(R.string.e_fpdisconnected));
            }

            // The request goes through exchange only when the channel type is not 2. Any packet
            // that exchange returns is recycled unused, because the reply is read later through
            // readByte.
            if (channel.params.type != 2) {
                if ((reply = channel.exchange(request)) != null) {
                    reply.recycle();
                    reply = null;
                }
            }

        } finally {
            if (reply != null) {
                reply.recycle();
            }
            if (request != null) {
                request.recycle();
            }
        }
    }


    private final byte[] exchangeFrame(short command, byte[] data, int length) throws Exception {

        Packet reply = null;

        try {

            if (link2 == null) {
                throw new Exception(getResourceString(R.string.e_fpdisconnected));
            }

            // Discards queued and partly read input so that bytes left from an earlier reply are
            // not parsed as this one.
            link.clearQueue();
            if (receiveChunk != null) {
                receiveChunk.recycle();
                receiveChunk = null;
            }

            link.waiting = true;
            writeFrame(command, data, length);

            reply = Packet.obtain();

            byte[] raw = reply.data;

            int    next = 0, data0, data1, length0;

            // The first byte gets 1000 ms, since the device may need time to act; each later byte
            // must follow within 50 ms.
            data0 = readByte(1000);

            if (data0 < 0) {
                throw new Exception(getResourceString(R.string.e_fptimeout));
            }

            // There is no resynchronizing: any first byte other than 0xAA, or second byte other
            // than 0x03, fails the exchange.
            if (data0 != 0xaa) {
                throw new Exception(getResourceString(R.string.e_fpbadresponse));
            }

            raw[next++] = (byte) data0;
            data0 = readByte(50);

            if (data0 < 0) {
                throw new Exception(getResourceString(R.string.e_fptimeout));
            }

            if (data0 != 0x03) {
                throw new Exception(getResourceString(R.string.e_fpbadresponse));
            }

            raw[next++] = (byte) data0;

            // Reads the remaining 14 header bytes until the buffer holds 16.
            do {

                if ((data0 = readByte(50)) < 0) {
                    throw new Exception(getResourceString(R.string.e_fptimeout));
                }

                raw[next++] = (byte) data0;

            } while (next < 16);


            short crc161 = 0;

            length0 = 15;

            // Same signed-sum checksum as writeFrame, compared with header byte 15.
            for (data0 = 0; data0 < length0; ++data0) {
                data1 = raw[data0];
                crc161 += (short) data1;
            }

            if ((byte) crc161 != raw[length0]) {
                throw new Exception(getResourceString(R.string.e_fpmsg_header) + " " + getResourceString(R.string.e_fpbadcrc));
            }

            // Payload length comes from header bytes 12 and 13, big-endian and unsigned.
            length = ((raw[12] << 8) & 0x0000FF00) | (raw[13] & 0x000000FF);

            // The header, payload and two CRC bytes must fit in the packet buffer; for example, a
            // 100-byte payload needs 118 bytes.
            if (length > 0 && next + length + 2 > raw.length) {
                throw new Exception(getResourceString(R.string.e_fpbadresponse));
            }

            if (length > 0) {

                data0 = 0;

                // Reads length + 2 bytes: the payload followed by its big-endian CRC.
                while (data0 < length + 2) {

                    if ((data1 = readByte(50)) < 0) {
                        throw new Exception(getResourceString(R.string.e_fptimeout));
                    }
                    raw[next++] = (byte) data1;
                    ++data0;
                }


                // Recomputes the CRC over payload bytes 16 to 16 + length - 1 and compares its
                // high and low bytes with the last two bytes received.
                crc161 = crc16(raw, 16, length, (short) 0);
                length0 = next;

                if ((byte) (crc161 >> 8) != raw[length0 - 2] || (byte) crc161 != raw[length0 - 1]) {

                    throw new Exception(getResourceString(R.string.e_fpmsg_header) + " " + getResourceString(R.string.e_fpbadcrc));
                }

                // Drops the CRC so the returned array is the header plus the payload only.
                next -= 2;
            }

            byte[] ans = new byte[next];

            System.arraycopy(reply.data, 0, ans, 0, next);

            return ans;

        } finally {
            if (reply != null) {
                reply.recycle();
            }
            // Clears input again on every exit, including errors, so a late or partial reply
            // cannot leak into the next exchange.
            link.clearQueue();
            if (receiveChunk != null) {
                receiveChunk.recycle();
                receiveChunk = null;
            }
        }
    }


    // CRC-16 with polynomial 0x1021, most significant bit first.
    private final short crc16(byte[] raw, int offset, int length, short value) {

        int    length2, data1;
        short  data2;

        // With initial value 0, as every caller here passes, the single byte 0x01 gives 0x1021:
        // the 1 bit shifts up to bit 15 over seven rounds and is XORed in on the eighth.
        for (length2 = 0; length2 < length; ++length2) {

            data1 = raw[length2 + offset];
            // A negative byte sets bits above 15 after the shift, but the compound assignment
            // truncates to short, so only its 8 bits affect the result.
            value ^= data1 << 8;

            for (data1 = 0; data1 < 8; ++data1) {

                data2 = (short) (0x8000 & value);
                value <<= 1;

                if (data2 != 0) {
                    value ^= (short) 0x1021;
                }
            }
        }

        return value;
    }


    @Override
    final int getLineWidth() {
        // 32 matches the fixed 32-byte text payload that printLine sends.
        return 32;
    }


    @Override
    final int getWidthFor(boolean accessories) {
        return 32;
    }


    @Override
    boolean onItem(Barcode barcode, long value) {
        return false;
    }


    @Override
    final boolean isReady() {
        return false;
    }


    @Override
    void finish() {}


    @Override
    void kickDrawer() {
    }


    @Override
    void printStyledLine(String line, boolean header, boolean bold, boolean decorated) {

        int d;

        // Header lines shorter than 31 characters are centred by padding with (32 - length) / 2
        // spaces, so a 10-character header gets 11. bold and decorated have no effect here.
        if (header && line.length() + 1 < getWidthFor(false)) {
            d = (getWidthFor(false) - line.length()) / 2;
            line = StringUtils.repeat(d, (char) 0x20) + line;
        }

        printLine(line);
    }


    @Override
    void printRaw(String caption) {}


    @Override
    void writeLine(int format, String line) {}


    @Override
    void printLine(String line) {
        // Null and empty lines send nothing.
        if (line != null) {
            if (!line.isEmpty()) {
                // Text is encoded with the platform default charset and cut or zero-padded to
                // exactly 32 bytes, then sent as command 0xe089.
                byte[] data = new byte[32];
                byte[] s = line.getBytes();
                int length = data.length;
                for (int i = 0; i < length; ++i) {
                    data[i] = s.length > i ? s[i] : (byte) 0;
                }
                transact((short) 0xe089, data, length);
            }
        }
    }


    @Override
    void closeCheck() {
        transact((short) 0xe004, null, 0);
    }


    @Override
    void cancelCheck() throws Exception {
        readStatus();
        // Sends the close command 0xe004 only when the status bit with value 4 is clear.
        if ((statusFlags & 4) == 0) {
            transact((short) 0xe004, null, 0);
        }
    }


    @Override
    void startCheckType(String caption, int checkType) {

        try {

            // Runs cancelCheck, then takes a fresh status, because cancelCheck may have changed
            // the device state.
            cancelCheck();

            readStatus();
            if ((statusFlags & 1) != 0) {
                // While the status bit with value 1 is set, polls command 0xe002 at most 500
                // times, passing i in the header through pollCount. It stops at the first empty
                // payload.
                for (int i = 0; i < 500; ++i) {
                    pollCount = i;
                    if (transact((short) 0xe002, null, 0).length == 0) {
                        break;
                    }
                }
            }


            switch (checkType) {
            case 0:
                checkMode = false;
                break;

            case 1:
                checkMode = true;
                break;

            default:
                // An unknown check type throws only after the cancel and polling steps have
                // already run, and before the check is opened.
                throw new Exception(getResourceString(R.string.e_fpbadchecktype));
            }

            transact((short) 0xe003, null, 0);
            // Command 0xe003 opens the check, and numbering restarts at 1 for its records.
            sequenceNumber = 1;

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    @Override
    void printItem(Basket.ItemRecord item, long unitPrice, long qty) {

        // 52-byte record: number, type, 0, 32-bit id, 40-bit price, 40-bit quantity, 22-byte name,
        // 7 zero bytes, the quantity again, then the slot plus one. 17 + 22 + 7 + 5 + 1 fills the
        // buffer exactly.
        byte[] data = new byte[52];
        byte[] s;
        int i, length;

        data[0] = (byte) sequenceNumber++;

        if (checkMode) {
            data[1] = (byte) 0x52; // 'R';
        } else {
            data[1] = (byte) 0x53; // 'S';
        }
        data[2] = (byte) 0;
        data[3] = (byte) (item.id >> 24);
        data[4] = (byte) (item.id >> 16);
        data[5] = (byte) (item.id >> 8);
        data[6] = (byte) (item.id);
        // Amounts are sent as their low 40 bits, big-endian; higher bits are dropped.
        data[7] = (byte) (unitPrice >> 32);
        data[8] = (byte) (unitPrice >> 24);
        data[9] = (byte) (unitPrice >> 16);
        data[10] = (byte) (unitPrice >> 8);
        data[11] = (byte) (unitPrice);
        data[12] = (byte) (qty >> 32);
        data[13] = (byte) (qty >> 24);
        data[14] = (byte) (qty >> 16);
        data[15] = (byte) (qty >> 8);
        data[16] = (byte) (qty);

        // The name uses the default charset and is cut or zero-padded to 22 bytes.
        s = item.name.getBytes();
        length = 17;


        for (i = 0; i < 22; ++i, ++length) {
            data[length] = s.length > i ? s[i] : (byte) 0;
        }
        for (i = 0; i < 7; ++i, ++length) {
            data[length] = 0;
        }

        data[length++] = (byte) (qty >> 32);
        data[length++] = (byte) (qty >> 24);
        data[length++] = (byte) (qty >> 16);
        data[length++] = (byte) (qty >> 8);
        data[length++] = (byte) (qty);
        data[length++] = (byte) (item.slot + 1);

        transact((short) 0xe082, data, length);
    }


    @Override
    void cashInOut(long amount) {

        // Zero sends nothing. A negative amount uses direction code 2 with its magnitude, so -500
        // becomes {2, 1, 0, 0, 0, 0x01, 0xF4}.
        if (amount == 0) {
            return;
        }

        byte[] data = new byte[7];
        int length = data.length;

        if (amount > 0) {
            data[0] = (byte) 1;
        } else {
            data[0] = (byte) 2;
            amount = -amount;
        }

        data[1] = (byte) 1;
        data[2] = (byte) (amount >> 32);
        data[3] = (byte) (amount >> 24);
        data[4] = (byte) (amount >> 16);
        data[5] = (byte) (amount >> 8);
        data[6] = (byte) (amount);
        transact((short) 0xe0c4, data, length);
    }


    @Override
    void addDiscount(long discountValue, boolean separate, boolean baseValue, String caption) {

        try {

            byte[] data;

            data = new byte[55];

            // baseValue must be true; this is checked before the zero test, so even a zero
            // discount throws without it.
            if (!baseValue) {
                throw new Exception(getResourceString(R.string.e_unexpected));
            }

            if (discountValue == 0) {
                return;
            }

            // The caption prints before any record, and printLine skips a null or empty one.
            printLine(caption);

            // A separate discount first sends a 2-byte 'B' record, which uses up its own sequence
            // number.
            if (separate) {
                data[0] = (byte) sequenceNumber++;
                data[1] = (byte) 0x42; // 'B'
                transact((short) 0xe082, data, 2);
            }

            data[0] = (byte) sequenceNumber++;

            // Positive values are sent as 'D' and negative ones as 'A' with the magnitude; only 7
            // of the 55 buffer bytes are sent.
            if (discountValue > 0) {
                data[1] = (byte) 0x44; // 'D'
            } else {
                data[1] = (byte) 0x41; // 'A'
                discountValue = -discountValue;
            }

            data[2] = (byte) (discountValue >> 32);
            data[3] = (byte) (discountValue >> 24);
            data[4] = (byte) (discountValue >> 16);
            data[5] = (byte) (discountValue >> 8);
            data[6] = (byte) (discountValue);

            transact((short) 0xe082, data, 7);

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }


    @Override
    void addPayment(long amount, PaymentType type, String code) {

        byte[] data;

        data = new byte[8];

        data[0] = (byte) sequenceNumber++;
        data[1] = (byte) 0x46; // 'F'

        // Payment code 1 is cash, 2 is card or check, and 3 is credit or any other type.
        switch (type) {
            case Credit:
                data[2] = (byte) 0x03;
                break;

            case Card:
                data[2] = (byte) 0x02;
                break;

            case Check:
                data[2] = (byte) 0x02;
                break;

            case Cash:
                data[2] = (byte) 0x01;
                break;

            default:
                data[2] = (byte) 0x03;
                break;
        }

        data[3] = (byte) (amount >> 32);
        data[4] = (byte) (amount >> 24);
        data[5] = (byte) (amount >> 16);
        data[6] = (byte) (amount >> 8);
        data[7] = (byte) (amount);

        transact((short) 0xe082, data, 8);
    }


    @Override
    boolean supportsAction(PrintAction action) {
        switch (action) {
            case zReport:
            case xReport:
                return true;

            default:
                return false;
        }
    }


    @Override
    void runAction(PrintAction action, Runnable preUserAction, Runnable postUserAction, Object... args) throws Exception {

        // Both report actions send command 0xe01f.
        switch (action) {

        case xReport:
            sendXReport();
            break;

        case zReport:
            sendZReport();
            break;

        default:
            throw new Exception(getResourceString(R.string.e_badaction));
        }

        // postUserAction runs only after the report command returns without error.
        if (postUserAction != null) {
            postUserAction.run();
        }
    }


    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as an unchecked type, and the cast is erased, so the
        // original throwable propagates unchanged. The RuntimeException return type lets callers
        // write throw sneakyThrow(e), which ends the path for the compiler.
        throw (T) thrown;
    }
}
