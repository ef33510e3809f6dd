/*
 * Runs card payments, refunds, reversals, reprints and X and Z reports on a payment terminal
 * through a PacketLink channel, and turns the terminal's answers into TransactionRecord objects.
 * Each operation builds a buffer of named fields with writeField and hands it to transact.
 * transact starts a fresh session (new random id, sequence reset to 1, restart packet), sends the
 * command, then acknowledges and dispatches each response until a final status. waitForPacket
 * reads bytes from the channel's receive queue, checks each frame and loads its fields into the
 * shared map. buildResult later reads that map, so it must run after transact. open must have set
 * log before any operation, or connect throws.
 */
package com.PRIDATIA.SMPos;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Random;

// driver for Verifone Printec payment terminals
class VerifoneTerminal extends DeviceCommands.TerminalDriver
{
    /**
     * Six-digit session number, 0 until the first startSession. It is written into bytes 8-13 of
     * every sent packet, and each response must echo it there.
     */
    private int sessionId = 0;
    /**
     * Reset to 1 by startSession and taken once per sent packet, acks included. writeDecimal keeps
     * only the last three digits, so 1000 would go out as 000.
     */
    private int sequence;
    /**
     * Overwritten by every accepted frame, acks included, with the hex value in bytes 17-20.
     */
    private int status; // the current status/response
    /**
     * Cleared at the start of transact and set by a status 7 response. buildResult falls back to
     * it when the final packet has no receipt field.
     */
    private String receipt;
    /**
     * Packet being consumed byte by byte. A frame may end partway through it, and the rest stays
     * here for the next waitForPacket call.
     */
    private Channel.Packet current = null; // current incoming data buffer
    /**
     * Maps field name to value string. A repeated name keeps the last value.
     */
    private final HashMap fields = new HashMap(); // fields from last received response packet

    /**
     * Private, so in the shown code instances come only from getDriver in createDescriptor.
     */
    private VerifoneTerminal()
    {
    }

    /**
     * Reads maxlen ASCII digits, most significant first. Any byte that is not a digit counts as 0
     * and raises no error: "0a7" gives 0, then 0, then 7. No bounds check, so callers must keep
     * pos + maxlen inside input.
     */
    private final int parseDecimal(byte[] input, int pos, int maxlen)
    {
        int result = 0;
        while (maxlen > 0)
        {
            int digit = input[pos] - (byte) '0';
            if (digit < 0 || digit > 9)
                digit = 0;
            result = result * 10 + digit;
            --maxlen;
            ++pos;
        }
        return result;
    }

    private final String readAscii(byte[] input, int pos, int maxlen)
    {
        return StringUtils.decodeString(input, pos, maxlen);
    }

    /**
     * Called by startSession before every session.
     */
    private final void connect() throws Exception
    {
        if (log == null)
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        // This runs even when the link is already up, so bytes left over from an earlier exchange
        // are never parsed as a reply to the new session.
        log.clearQueue(); // remove any old packets from the queue
        if (current != null)
        {
            current.recycle();
            current = null;
        } // discard current buffer
        // An open link is reused as is; parameters are set and the transport started only for a
        // link that is not yet connected.
        if (log.connected)
            return;
        if (!log.ready)
            throw new Exception(AppContext.getResourceString(R.string.term_notready));

        // The link parameters must be in place before startTransport is called.
        log.params.parity = 2;
        log.params.dataBits = 0;
        log.params.timeout = 10;
        log.startTransport();
        // A portIndex of -2 selects the network connection. The host address and port are written
        // only after the transport starts, and an empty or null address falls back to the loopback
        // address.
        if (config.portIndex == -2)
        {
            String host = config.netIp;
            if (host == null || host.isEmpty())
                host = "127.0.0.1";
            log.write(StringUtils.toAddressBytes(host), config.netPort);
        }
    }

    /**
     * Writes value as exactly length uppercase hex digits, filling from the right; higher digits
     * are dropped. Example: 20 with length 4 gives "0014". A negative short such as a swapped CRC
     * still comes out as its 16-bit pattern, because only four nibbles are written.
     */
    private final void writeHex(ByteArrayOutputStream out, int value, int length) throws IOException
    {
        byte[] buf = new byte[length];
        int pos = 0;
        while (pos < length)
        {
            buf[length - pos - 1] = hexDigit(value & 15);
            value >>= 4;
            ++pos;
        }
        out.write(buf);
    }

    /**
     * Writes exactly length decimal digits, zero padded on the left; higher digits are dropped.
     * Example: session 42 with length 6 gives "000042", and 1234 with length 3 gives "234".
     */
    private final void writeDecimal(ByteArrayOutputStream out, int value, int length) throws IOException
    {
        byte[] buf = new byte[length];
        int pos = 0;
        while (pos < length)
        {
            buf[length - pos - 1] = (byte) (value % 10 + (int) '0');
            value /= 10;
            ++pos;
        }
        out.write(buf);
    }

    /**
     * Passing false means the refund flags are not consulted, so both profile and merchant fields
     * are sent whenever they are set.
     */
    private final void writeCommonFields(ByteArrayOutputStream out) throws IOException
    {
        writeOptionalFields(out, false);
    }

    /**
     * payment is true only for refunds, from runPayment. Then each field is sent only if its
     * OnRefund flag is set. The profile local is reused for the merchant id, which comes from
     * getSetting when running inside the terminal app and from config.merchName otherwise.
     */
    private final void writeOptionalFields(ByteArrayOutputStream out, boolean payment) throws IOException
    {
        String profile = config.profileName;
        if (profile != null && profile.length() > 0 && (!payment || config.profileOnRefund))
            writeField(out, "profile", config.profileName);
        if (isRunningInTerminalApp())
            profile = getSetting(false, "");
        else
            profile = config.merchName;
        if (profile != null && profile.length() > 0 && (!payment || config.merchOnRefund))
            writeField(out, "merchant_id", profile);
    }

    /**
     * Field layout is the name, four hex digits of value.length(), then the value bytes. Example:
     * "amount" and "1500" give "amount      0004" followed by "1500".
     */
    private final void writeField(ByteArrayOutputStream out, String name, String value) throws IOException
    {
        // field name is padded to 12 characters
        if (name.length() < 12)
            name = name + StringUtils.repeat(12 - name.length(), (char) 32);
        out.write(name.getBytes(AppContext.defaultCharset));
        writeHex(out, value.length(), 4);
        out.write(value.getBytes(AppContext.defaultCharset));
    }

    // returns true if a packet of the right type was received before the timeout
    private final boolean waitForPacket(byte type, long timeout) throws Exception
    {
        // Clearing here means a false return leaves no fields from an earlier packet. The timeout
        // argument is in seconds, and the deadline below is in milliseconds.
        fields.clear();
        long stop = System.nanoTime() / 1000000L + (timeout * 1000L);
        ByteArrayOutputStream bb = null;
        int length = 0;
        do
        {
            // Takes the next queued packet under queueLock, waiting only while the queue is empty
            // and only for the time left. If the queue is still empty after the wait, the method
            // returns false.
            if (current == null || current.readPos >= current.writePos) // buffer empty
            {
                timeout = stop - System.nanoTime() / 1000000L;
                if (timeout <= 0L)
                    break;
                Object lock = log.queueLock;
                synchronized (lock)
                {
                    if (log.receiveQueue == null)
                        log.queueLock.wait(timeout);
                    Channel.Packet pb = log.receiveQueue;
                    if (pb == null)
                        break;
                    current = pb;
                    log.receiveQueue = pb.next;
                }
            }
            // Bytes before the first type byte are skipped. Any byte equal to type, even inside a
            // frame, starts a new frame buffer and drops the partial one.
            byte b = current.readByte();
            if (b == type)
                bb = new ByteArrayOutputStream();
            if (bb == null)
                continue;
            bb.write(b);
            if (bb.size() < 5)
                continue;
            // After the type byte and four hex digits, length holds the count of bytes still to
            // come, CRC included, and is counted down to zero. Example: "0014" means 20 more
            // bytes, a 25-byte frame. Values outside 20 to 0x1770 are rejected.
            if (bb.size() == 5)
            {
                length = parseHex(bb.toByteArray(), 1, 4);
                if (length < 20 || length > 0x1770)
                    throw new Exception(AppContext.getResourceString(R.string.term_prot) + " (1)");
                continue;
            }
            // wait until the packet is complete
            if (--length != 0)
                continue;
            byte[] buf = bb.toByteArray();
            // The CRC covers everything before the last four hex digits, and those digits are
            // swapped back before comparing.
            short crc = crc16(buf, buf.length - 4, (short) 0);
            // the CRC is sent with its bytes reversed
            if (crc != Short.reverseBytes((short) parseHex(buf, buf.length - 4, 4)))
                throw new Exception(AppContext.getResourceString(R.string.term_prot) + " (2)");
            // Sent packets carry 1 in this position, so a frame sent by this class is not accepted
            // as a response.
            if (2 != parseDecimal(buf, 7, 1)) // byte 7 of a response must be 2
                throw new Exception(AppContext.getResourceString(R.string.term_prot) + " (3)");
            // Rejects a frame carrying any other session number, such as a late reply to an
            // earlier session.
            if (sessionId != parseDecimal(buf, 8, 6))
                throw new Exception(AppContext.getResourceString(R.string.term_prot) + " (4)");
            // Bytes 17-20 hold the arg in sent packets and the status in responses. Fields start
            // at byte 21.
            status = parseHex(buf, 17, 4);
            fields.clear();
            // length now marks the end of the field area, just before the CRC.
            length = buf.length - 4; // copy fields starting here, up to the CRC
            int paramStart = 21;
            // Each field is a 12-byte name (trimmed), 4 hex digits of length, then the value.
            // Example: a field at 21 has its name in 21-32, its length in 33-36 and its value from
            // 37.
            while (paramStart < length)
            {
                if (paramStart + 16 > length) // the field header is 16 bytes
                    throw new Exception(AppContext.getResourceString(R.string.term_prot) + " (6)");
                // The timeout local is reused as a long cursor, since the method returns right
                // after this loop.
                timeout = paramStart;
                String name = (readAscii(buf, (int) timeout, 12)).trim();
                timeout += 12; // 12 bytes of name
                int vlen = parseHex(buf, (int) timeout, 4);
                timeout += 4; // 4 bytes of length
                paramStart = (int) timeout;
                timeout += vlen;
                if (timeout > length) // value runs past the end of the packet
                    throw new Exception(AppContext.getResourceString(R.string.term_prot) + " (6)");
                String value = readAscii(buf, paramStart, vlen);
                fields.put(name, value);
                paramStart = (int) timeout;
            }
            // Returns after the first frame that passes every check.
            return true;
        }
        while (true);
        // Reached only through break: either the deadline passed or no packet arrived during the
        // wait.
        return false;
    }

    /**
     * An ack must pass the same frame checks as any response, and it replaces status and fields.
     * If no ack comes within 5 seconds, throwIfClosed throws in every case.
     */
    private final void sendAndWait(byte cmd, int arg, byte[] data) throws Exception
    {
        sendPacket(cmd, arg, data);
        if (!waitForPacket(PACKET_ACK, 5L))
            throwIfClosed();
    }

    /**
     * An ack carries arg 0 and no fields but still uses the next sequence number.
     */
    private final void sendAck() throws IOException
    {
        sendPacket(PACKET_ACK, 0, null);
    }

    /**
     * Only sends; replies are read by waitForPacket from the receive queue. Anything exchange
     * returns for a chunk is recycled unread.
     */
    private final void sendPacket(byte command, int arg, byte[] data) throws IOException
    {
        // packet layout: byte 0 = command, 1-4 = length of the rest (hex), 5-6 = "03", 7 = "1",
        // 8-13 = session id (decimal), 14-16 = sequence number (decimal), 17-20 = arg (hex),
        // then the fields (12-char space-padded name, 4 hex digits of length, value),
        // then 4 hex digits of the byte-reversed CRC
        // the data is sent in chunks of at most 40952 bytes

        Channel.Packet pb = Channel.Packet.obtain();
        ByteArrayOutputStream out = new ByteArrayOutputStream(); // temporary accumulator
        Channel.Packet output = null;
        try
        {
            out.write(command);
            // 20 counts the 16 header bytes after the length field plus the 4 CRC digits, so a
            // packet with no data has length "0014".
            int length = 20;
            if (data != null)
                length += data.length;
            writeHex(out, length, 4);
            writeHex(out, 3, 2);
            writeDecimal(out, 1, 1);
            writeDecimal(out, sessionId, 6);
            // Post-increment, so the next packet, ack or command, gets the next number.
            writeDecimal(out, sequence++, 3);
            writeHex(out, arg, 4);
            if (data != null)
            {
                // copy the remaining fields
                out.write(data);
            }

            // Snapshot of header and data taken for the CRC. out keeps its contents, so the CRC
            // digits are appended after them.
            data = out.toByteArray();

            short cs = crc16(data, data.length, (short) 0);
            // The two CRC bytes are swapped before writing: a CRC of 0x1234 is sent as "3412".
            writeHex(out, Short.reverseBytes(cs), 4); // and the CRC
            data = out.toByteArray();

            // we may need to send the packet to the terminal in smaller chunks
            output = null;
            int inpos = 0;

            // Example: a 50000-byte frame goes out as 40952 bytes, then 9048. The same pb is
            // reused for each chunk.
            while (inpos < data.length)
            {
                pb.writePos = 0; // recycle the buffer in the loop
                int count = 40952;
                if (count > data.length - inpos)
                    count = data.length - inpos;
                pb.writeBytesRange(data, inpos, count);
                inpos += count;
                // we don't need to do anything with the reply here
                output = log.exchange(pb);
                // Set to null after recycling so the finally block does not recycle it a second
                // time.
                if(null != output)
                {
                    output.recycle();
                    output = null;
                }
            }
        } finally
        {
            // Runs also when exchange throws, so the send buffer and any pending reply are always
            // returned.
            pb.recycle();
            if (null != output)
                output.recycle();
        }
    }

    /**
     * Each response is acknowledged before it is handled. Status 3 returns, statuses 1, 2 and 4
     * throw, and statuses 5 and 7 update state and wait again. Each wait lasts up to five minutes.
     */
    private final void transact(int command, byte[] data) throws Exception
    {
        String errorInfo = null;
        try
        {
            receipt = null;
            status = 2;

            startSession();

            // first send the command (with the caller's fields)
            sendAndWait(PACKET_OFFLINE, command, data);

            while (true)
            {
	            // wait for a response
	            if (!waitForPacket(PACKET_OFFLINE, 5 * 60L))
	                throwIfClosed();
	
	            // acknowledge the response
	            sendAck();
	
	            // Statuses with no case here, such as 6, are skipped, and the loop waits for the
	            // next response.
	            switch (status)
	            {
	                // errorInfo holds the last message from a status 5 response, and it is
	                // appended here so the user sees why the terminal cancelled.
	                case 1: // cancelled
	                {
	                    if (errorInfo != null)
	                        throw new Exception(AppContext.getResourceString(R.string.term_canc_byterm) + "\n" + errorInfo);
	                    else
	                        throw new Exception(AppContext.getResourceString(R.string.term_canc_byterm));
	                }
	
	                case 2: // timeout
	                {
	                    throw new Exception(AppContext.getResourceString(R.string.term_timeout));
	                }
	
	                case 3: // success
	                {
	                    return;
	                }
	
	                // The local status shadows the int field and holds the terminal's own status
	                // text. Failure also clears the inherited retryPending flag.
	                case 4: // failure
	                {
	                    String status = (String) fields.get("status");
	                    retryPending = false;
	                    if (status != null)
	                        throw new Exception(AppContext.getResourceString(R.string.term_canc_byterm) + " - " + status);
	                    else
	                        throw new Exception(AppContext.getResourceString(R.string.term_canc_byterm) + " (1)");
	                }
	
	                // Title and body are joined and shown in the header. A body alone is shown as
	                // is. A title alone, for example "X" with no body, is stored in errorInfo but
	                // not shown, because break skips setHeaderText.
	                case 5: // message
	                {
	                    String status = (String) fields.get("msg_title");
	                    errorInfo = (String) fields.get("msg_body");
	                    if (status != null && errorInfo != null)
	                        errorInfo = status + "\n" + errorInfo;
	                    else if (errorInfo == null)
	                    {
	                        // title only: keep it, but don't show it
	                        errorInfo = status;
	                        break;
	                    }
	
	                    MainController.setHeaderText(errorInfo);
	                }
	                break;
	
	                // Kept in the receipt field for buildResult, because later packets may not
	                // carry it.
	                case 7: // receipt number
	                {
	                    receipt = (String) fields.get("receipt");
	                }
	                break;
	            }
            }
        } finally
        {
            // Resets the header whether the loop returned or threw, as long as a message was
            // stored.
            if (errorInfo != null)
                MainController.setHeaderText(null);
        }
    }

    /**
     * Picks a new id, then connects and sends a restart packet with no fields, which must be
     * acknowledged. The id is set before connect, so the restart packet already carries it.
     */
    private final void startSession() throws Exception
    {
        // generate a random 6-digit number
        Random r = new Random(System.currentTimeMillis());
        int newid;
        do
        {
            // Example: 0.4567891 gives 456789. The loop also rejects 0 and the id of the previous
            // session.
            newid = (int) (r.nextDouble() * 1000000.0); // value from 0 to 999999
        } while (newid == 0 || newid > 999999 || newid == sessionId);

        sessionId = newid;
        sequence = 1;
        fields.clear();

        connect(); // open the connection
        // The link is marked writable before the first packet of the session is sent.
        log.writable = true;
        sendAndWait(PACKET_RESTART, 0, null);
    }

    /**
     * Never returns normally. The message depends only on whether the link is still connected.
     */
    private final void throwIfClosed() throws DeviceCommands.TerminalDriver.TerminalException
    {
        if (log.connected)
            throw new DeviceCommands.TerminalDriver.TerminalException(AppContext.getResourceString(R.string.term_timeout));
        else
            throw new DeviceCommands.TerminalDriver.TerminalException(AppContext.getResourceString(R.string.term_closed));
    }

    /**
     * Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F'; 11 gives 'B'. Callers pass only the low four bits.
     */
    private final byte hexDigit(int value)
    {
        return (byte) (value > 9 ? (value - 10 + 'A') : (value + '0'));
    }


    /**
     * Most-significant-bit-first CRC-16 with polynomial 0x8005, no bit reflection and no final
     * XOR. Every call here starts from 0.
     */
    private final short crc16(byte[] data, int count, short init)
    {
        short crc16 = init;
        for (int i = 0; i < count; i++)
        {
            // Masking with 0xFF removes sign extension, so byte 0x80 enters as 0x8000.
            crc16 ^= (short) (((short) data[i] & 0xFF) << 8);
            for (int j = 0; j < 8; j++)
            {
                short flag = (short) (crc16 & 0x8000);
                crc16 <<= 1;
                if (flag != 0)
                {
                    crc16 ^= 0x8005;
                }
            }
        }
        return crc16;
    }

    /**
     * Descriptor with id 5. It enables network settings with default port 2000, plus print mode,
     * acquirer, merchant and profile options and their refund variants. There is no port list and
     * no terminal id. Each getDriver call returns a new driver.
     */
    static final AppContext.DeviceHandler createDescriptor()
    {
        return new AppContext.DeviceHandler(5, "Verifone Printec")
        {
            {
                hasScaleList = true;
                hasTerminalId = false;
                hasPortList = false;
                defaultNetPort = 2000;
                hasNetwork = true;
                hasNetPort = true;
                hasPrintMode = true;
                hasAcquirer = true;
                hasMerch = true;
                hasProfile = true;
                hasMerchOnRefund = true;
                hasProfileOnRefund = true;
                defaultMerchName = "";
            }

            @Override
            DeviceCommands.TerminalDriver getDriver()
            {
                return new VerifoneTerminal();
            }
        };
    }

    /**
     * Sends the reprint command with no fields. With printMode 0 it stops there. Otherwise it
     * prints the first receipt segment from the reply and the second one if present, or shows an
     * error if the reply has no print data. The amount is recorded as 0.
     */
    private final void printLast2(String reference) throws Exception
    {
        // 771 reprint request
        transact(PAYLINK_CMD_REPRINT, null);
        // no optional or required fields of any sort

        if (config.printMode == 0)
            return;
        TransactionRecord result = buildResult(0L);
        if (result.receiptText != null)
        {
            ReceiptPrinter.printWithRetry(buildReceipt(result, true));
            if (result.receiptTextAlt != null)
                ReceiptPrinter.printWithRetry(buildReceipt(result, false));
        }
        else
            Dialogs.showError(AppContext.getResourceString(R.string.term_prefix) + " " + AppContext.getResourceString(R.string.e_unexpected));
    }

    /**
     * runAction passes "1" as the report field. Only the first receipt segment is printed.
     */
    private final void printXReport(String profile) throws Exception
    {
        // 770 X report request
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeField(out, "report", profile);
        writeCommonFields(out);
        transact(PAYLINK_CMD_XREPORT, out.toByteArray());

        if (config.printMode == 0)
            return;

        TransactionRecord result = buildResult(0L);
        if (result.receiptText != null)
            ReceiptPrinter.printWithRetry(buildReceipt(result, true));
        else
            Dialogs.showError(AppContext.getResourceString(R.string.term_prefix) + " " + AppContext.getResourceString(R.string.e_unexpected));
    }

    /**
     * Same flow as the X report, but the request holds only the common fields.
     */
    private final void printZReport() throws Exception
    {
        // 769 Z report request
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeCommonFields(out);
        transact(PAYLINK_CMD_ZREPORT, out.toByteArray());

        if (config.printMode == 0)
            return;

        TransactionRecord result = buildResult(0L);
        if (result.receiptText != null)
            ReceiptPrinter.printWithRetry(buildReceipt(result, true));
        else
            Dialogs.showError(AppContext.getResourceString(R.string.term_prefix) + " " + AppContext.getResourceString(R.string.e_unexpected));
    }


    /**
     * OR with 0x20 lowercases 'A'-'F' and leaves digits as they are. Only the low four bits of
     * each result are kept, so other bytes produce a value without error. Example: "001F" gives
     * 31.
     */
    private final int parseHex(byte[] input, int pos, int maxlen)
    {
        int result = 0;
        while (maxlen > 0)
        {
            int digit = (input[pos] | (byte) 0x20);
            if (digit <= '9')
                digit -= '0';
            else
                digit -= 'a' - 10;
            result = (result << 4) | (digit & 15);
            --maxlen;
            ++pos;
        }
        return result;
    }

    /**
     * Fills a record from the last response's fields. The amount comes from the argument, not from
     * the terminal.
     */
    TransactionRecord buildResult(long reqamount)
    {
        TransactionRecord o = new TransactionRecord();
        o.acquirer = StringUtils.isBlank(config.acquirer) ? null : config.acquirer;
        o.rrn = (String) fields.get("rrn");
        o.amount = StringUtils.formatMoney(reqamount);
        o.receiptHead = fields.get("receipt") != null ? (String) fields.get("receipt") : receipt;
        // date_time is yyyyMMddHHmmss
        String timestamp = (String) fields.get("date_time");
        // A missing, short or non-numeric date_time, including null, is caught and leaves
        // receiptTail unset. Month is reduced by 1 because GregorianCalendar counts months from
        // zero.
        try
        {
            int year = Integer.valueOf(timestamp.substring(0, 4));
            int month = Integer.valueOf(timestamp.substring(4, 6));
            int day = Integer.valueOf(timestamp.substring(6, 8));
            int hour = Integer.valueOf(timestamp.substring(8, 10));
            int minute = Integer.valueOf(timestamp.substring(10, 12));
            int second = Integer.valueOf(timestamp.substring(12, 14));
                        GregorianCalendar cal = new GregorianCalendar(year, month - 1, day, hour, minute, second);
            o.receiptTail = StringUtils.formatDateTime(cal.getTimeInMillis());
        }
        catch (Exception ex)
        {
        }

        o.paySystem = (String) fields.get("card_type");
        o.pan = (String) fields.get("card_pan");
        o.authorization = (String) fields.get("approval");
        o.terminalInfo = (String) fields.get("merchant_id");
        o.terminalId = (String) fields.get("terminal_id");
        o.aid = (String) fields.get("emv_aid");

        // for reject operation, pack the "action" and "mtid" fields for later use
        String token = (String) fields.get("action");
        if (token == null)
            token = "";
        String token2 = (String) fields.get("mtid");
        // action and mtid are packed as "action:mtid", with missing parts left empty, so action
        // "A1" with no mtid gives "A1:". rejectPaymentImpl splits this back apart.
        o.tid = token + ":" + (token2 != null ? token2 : "");

        // receipt data
        String receiptData = (String) fields.get("print");
        if (receiptData != null && receiptData.length() > 0)
        {
            // receipts are separated by form feeds
            String[] segments = receiptData.split("\f");
            if (segments != null && segments.length > 0)
            {
                o.receiptText = segments[0];
                if (segments.length > 1)
                    o.receiptTextAlt = segments[1];
            }
            else
                o.receiptText = receiptData; // paranoia
        }
        return o;
    }

    /**
     * A second call keeps the existing PacketLink and skips super.open.
     */
    @Override
    void open() throws Exception
    {
        // If driver is already opened, no need to open it again
        if (log != null)
            return;
        log = new PacketLink();
        super.open();
    }

    /**
     * The prefix argument is not run here. The postfix runs only if the action did not throw.
     */
    @Override
    final void runAction(DeviceCommands.Action action, Runnable prefix, Runnable postfix, Object ... misc) throws Exception
    {
        switch (action)
        {
            // see supports method
            case printLast:
                printLast2(null);
                break;
            case zReport:
                printZReport();
                break;
            case xReport:
                printXReport("1");
                break;
            default:
                throw new Exception(AppContext.getResourceString(R.string.e_badaction));
        }

        if (postfix != null)
            postfix.run();
    }

    /**
     * A positive amount is a sale. Zero or a negative amount is a refund with the absolute value,
     * sending reference as rrn. The currency and amount follow, then the optional fields under the
     * refund flags.
     */
    @Override
    String runPayment(long amount, String reference) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int command;

        if (amount > 0L)
        {
            command = PAYLINK_CMD_NEWTRANS;
        }
        else // refund
        {
            amount = -amount;
            writeField(out, "rrn", reference);
            command = PAYLINK_CMD_REFTRANS;
        }

        writeField(out, "currency", PAYLINK_CURRENCY);
        writeField(out, "amount", String.valueOf(amount));
        writeOptionalFields(out, command == PAYLINK_CMD_REFTRANS);

        // send the request and wait for the response
        try
        {
            transact(command, out.toByteArray());
        } catch (Exception ex)
        {
            // print what we got, or offer to print the last receipt
            try
            {
                // Uses whatever fields the last accepted packet left, which may come from a
                // response before the failure.
                TransactionRecord tr = buildResult(amount);
                if (tr.receiptText != null) // at least we got something back
                {
                    ReceiptPrinter.printWithRetry(buildReceipt(tr, true));
                }
                else if (config.printMode != 0)
                {
                    // Loops until the reprint succeeds or the user cancels. If a reprint fails,
                    // its error replaces the prompt and the dialog appears again.
                    String prompt = StringUtils.errorMessage(ex);
                    do
                    {
                        final String[] result = new String[1];
                        Dialogs.showOkRetryDialog(prompt + "\n" + AppContext.getResourceString(R.string.term_printlast), new Dialogs.DialogCallback()
                        {
                            @Override
                            void onButton0()
                            {
                                synchronized (result)
                                {
                                    result.notify();
                                }
                            }

                            @Override
                            void onButton1()
                            {
                                result[0] = "";
                                synchronized (result)
                                {
                                    result.notify();
                                }
                            }
                        });

                        // The result array is both the lock and the answer slot. This worker
                        // thread blocks until a button callback notifies it.
                        synchronized (result)
                        {
                            result.wait();
                        }

                        // Only onButton1 (retry) sets result[0], so that choice means print the last
                        // receipt. onButton0 (cancel) leaves it null and ends the loop.
                        if (result[0] != null) // user chose to print the last receipt
                        {
                            try
                            {
                                printLast2(null);
                                break;
                            } catch (Exception ex2)
                            {
                                prompt = StringUtils.errorMessage(ex2);
                            }
                        }
                        else
                        {
                            break;
                        }
                    }
                    while (true);
                }
            } catch (Exception x0)
            {
                // ignore errors while printing, the original error is rethrown
            }

            // The exception from transact is always rethrown after the printing attempt, so the
            // caller sees the failure.
            throw ex;
        }

        TransactionRecord result = buildResult(amount);
        result.refundRrn = reference;

        // printMode 2 queues the receipt built with true, and printMode 3 queues both versions.
        if (config.printMode == 2 || config.printMode == 3)
            addPendingList(buildReceipt(result, true));
        if (config.printMode == 3)
            addPendingList(buildReceipt(result, false));

        return serializeRecord(result);
    }

    @Override
    final boolean supports(DeviceCommands.Action action)
    {
        // Matches the actions handled in runAction, which throws for any others.
        switch (action)
        {
            case printLast:
            case zReport:
            case xReport:
                return true;
            default:
                return false;
        }
    }

    /**
     * reference is the serialized record returned by runPayment. Without a receipt number the
     * reversal is refused before anything is sent.
     */
    @Override
    void rejectPaymentImpl(long amount, String reference) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransactionRecord rec = parseRecord(reference);
        String receipt = rec.receiptHead;
        if (receipt == null)
            throw new Exception(AppContext.getResourceString(R.string.term_cantreject));
        writeField(out, "receipt", receipt);
        writeField(out, "amount", String.valueOf(amount));
        writeField(out, "currency", PAYLINK_CURRENCY);

        String value = rec.authorization;
        if (value != null)
            writeField(out, "approval", value);
        value = rec.tid;
        if (value != null)
        {
            // pick up the value from prior call
            String[] tok = value.split(":", -1);
            if (tok != null && tok.length >= 2)
            {
                if (tok[0].length() > 0)
                    writeField(out, "action", tok[0]);
                if (tok[1].length() > 0)
                    writeField(out, "mtid", tok[1]);
            }
        }

        writeCommonFields(out);
        transact(PAYLINK_CMD_REJECT, out.toByteArray());
        if (config.printMode == 0)
            return;

        // Prints the stored original receipt with a cancellation line on top, not data from the
        // reversal reply.
        ArrayList data = buildReceipt(rec, true);
        data.add(0, new PrintLine(AppContext.getResourceString(R.string.term_canceled), true, true, false));
        this.addPendingList(data);
    }

    @Override
    void release()
    {
        super.release();
    }


    /**
     * Every override delegates to Channel. exchange also wraps any exception as a
     * TerminalException.
     */
    private static final class PacketLink extends Channel
    {
        @Override
        void signalReady()
        {
            super.signalReady();
        }

        @Override
        void stopIfConnected()
        {
            super.stopIfConnected();
        }

        @Override
        void close()
        {
            super.close();
        }

        @Override
        Channel.Packet enqueue(Channel.Packet msg)
        {
            return super.enqueue(msg);
        }

        @Override
        Channel.Packet exchange(Packet msg)
        {
            try
            {
                return super.exchange(msg);
            } catch (Exception ex)
            {
                // T is inferred as RuntimeException at this call, so a checked TerminalException
                // escapes a method that does not declare it. The outer throw is never reached; it
                // only lets the call sit in a throw statement.
                throw sneakyThrow(new DeviceCommands.TerminalDriver.TerminalException(StringUtils.errorMessage(ex)));
            }
        }

        // Throws a checked exception from a method that cannot declare it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
        {
            // The cast is erased at runtime, so the same exception object is thrown unchanged.
            throw (T) thrown;
        }
    }


    /**
     * Command codes are sent as the arg in bytes 17-20, for example 0x0103 as "0103".
     */
    private static final int PAYLINK_CMD_NEWTRANS = 0x0103;
    private static final int PAYLINK_CMD_REFTRANS = 0x0105;
    private static final int PAYLINK_CMD_REJECT = 0x0104;
    private static final int PAYLINK_CMD_REPRINT = 0x0303;
    private static final int PAYLINK_CMD_XREPORT = 0x0302;
    private static final int PAYLINK_CMD_ZREPORT = 0x0301;

    /**
     * Sent as the currency field in payment, refund and reversal requests.
     */
    private static final String PAYLINK_CURRENCY = "980";

    /**
     * First byte of each frame; waitForPacket uses it to find where a frame starts. Commands and
     * responses use 1, acks 6, and the session restart 5.
     */
    private static final byte PACKET_OFFLINE = 1;
    private static final byte PACKET_ACK = 6;
    private static final byte PACKET_RESTART = 5;
}
