/*
 * Drives a fiscal printer over a Channel with a framed binary protocol. Each command goes out as a
 * frame that starts with ESC and carries a two-byte length, the command, the data and a CRC. The
 * reply is read back byte by byte from a receive queue that the PortSession link fills.
 * sendCommandChecked runs one exchange at a time on the driver's monitor, retries once, and turns
 * reply status bytes and printer error codes into exceptions with localized messages. On connect,
 * PortSession sets up the port, may write a network address, reads the model string and picks a
 * MiniProtocolPrinter delegate and a printer type. MiniProtocolPrinter encodes receipts, payments,
 * reports and table reads and writes as little-endian payloads, and the outer class forwards most
 * PrinterDriver calls to it.
 */
package com.PRIDATIA.SMPos;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;

/**
 * Owns the port, the receive cursor and the reply buffer, and does the framing, CRC and status
 * checks; receipt and report commands live in MiniProtocolPrinter, which calls back into
 * sendCommand and sendCommandChecked.
 */
class MiniFiscalDriver extends PrinterDriver
{
  /**
   * delegate is set only in PortSession.startTransport once the model is known, so the forwarding
   * methods need a connected session.
   */
  private PrinterDriver delegate;
  /**
   * Identification text from the reply to command 22064, read at connect time; the delegate's
   * methods test it by prefix to skip or add steps for some models.
   */
  String model;
  /**
   * Byte count of the frame in responseBuffer after exchangePacket; on a status-6 reply
   * sendCommandChecked overwrites it with the payload length (frame length minus 7).
   */
  private int responseLength;
  /**
   * Passed to every ReceiptPrinter call; startTransport sets it to 16 or 20 according to the model
   * prefix.
   */
  private int printerType;
  /**
   * Packet from the receive queue that readByte is consuming; exchangePacket recycles and clears
   * it before and after each exchange, so bytes left over from one reply never leak into the next.
   */
  private Channel.Packet currentPacket = null;
  private int packetOffset = 0;
  /**
   * Holds one reply frame: status byte, two length bytes, two command bytes, data and two CRC
   * bytes; exchangePacket rejects lengths above 250, so a frame never exceeds 255 bytes and fits
   * here.
   */
  private byte[] responseBuffer = new byte[256];
  /**
   * Null after close or stop; readByte, writePacket, exchangePacket and sendCommandChecked check
   * it and report a disconnected error instead of touching the port.
   */
  private Channel port;

  /**
   * The link is an inner PortSession, so connect, stop and close events on it update this driver's
   * port and delegate; settings must be a ZReportSettings or the cast fails.
   */
  MiniFiscalDriver(Channel port, Object settings)
  {
    this.link = new PortSession();
    this.port = port;
    this.config = (AppContext.ZReportSettings) settings;
  }

  /**
   * Counts bytes up to maxLength or the first zero byte and decodes that many with the default
   * charset; a leading zero gives "". data must hold offset+maxLength bytes unless a zero comes
   * earlier, otherwise the scan runs past the end.
   */
  private final String readString(byte[] data, int offset, int maxLength)
  {
    int i;
    for (i = 0; i < maxLength && data[offset + i] != 0; i++)
    {
    }
    if (i < 1)
      return "";
    return new String(data, offset, i, AppContext.defaultCharset);
  }

  /**
   * Factory for the device handler: handler id 7 named "Mini", with network support, default port
   * 21700, and a new MiniFiscalDriver per connection.
   */
  static final AppContext.DeviceHandler createMiniModel()
  {
    return new AppContext.DeviceHandler(7, "Mini")
    {
      {
        supportsNetwork = true;
        defaultPort = 21700;
        hasNetwork = hasNetPort = usesPorts = true;
      }

      @Override
      Object handleEvent(Channel connection, Object settings)
      {
        return new MiniFiscalDriver(connection, settings);
      }

      // Matches only one vendor and product id pair, and then only when the description equals the
      // expected string exactly; any other id pair returns false without looking at the
      // description.
      @Override
      boolean matchesDevice(short vendorId, short productId, String description)
      {
        if (vendorId == 1003 && productId == 24857)
          return description.equals("KHz\\xUSB(CDC)\\007");
        return false;
      }
    };
  }

  /**
   * Called back from the delegate's onItem; hands this outer driver to ReceiptPrinter.printItem
   * with the fixed argument 2 and the model's printerType.
   */
  private final boolean sendReceipt(CacheSyncer.Barcode barcode, long value)
  {
    return ReceiptPrinter.printItem(this, barcode, value, 2, this.printerType);
  }

  /**
   * Builds "header + space + text". Codes 1-8 also include the numeric code, for example code 4
   * gives header, "4 - " and the string-length text. Unlisted codes give the unknown text followed
   * by the code and a period, for example " 200.".
   */
  private final String errorMessage(int code)
  {
    String str = AppContext.getResourceString(R.string.e_fpmsg_header) + " ";
    switch (code)
    {
    case 1:
    case 2:
    case 8:
      return str + code + " - " + AppContext.getResourceString(R.string.e_fprejectcmd);
    case 3:
    case 6:
    case 7:
      return str + code + " - " + AppContext.getResourceString(R.string.e_fpmsg_badcommand);
    case 4:
    case 5:
      return str + code + " - " + AppContext.getResourceString(R.string.e_fpmsg_string_length);
    case 11:
      return str + AppContext.getResourceString(R.string.e_fpmsg_need_zreport);
    case 12:
      return str + AppContext.getResourceString(R.string.e_fpmsg_nodiscount);
    case 13:
      return str + AppContext.getResourceString(R.string.e_fpmsg_sumoverflow);
    case 14:
      return str + AppContext.getResourceString(R.string.e_fpmsg_badcommand);
    case 18:
      return str + AppContext.getResourceString(R.string.e_fpmsg_24hours);
    case 19:
      return str + AppContext.getResourceString(R.string.e_fpmsg_payment_type);
    case 22:
      return str + AppContext.getResourceString(R.string.e_fpmsg_artchanged);
    case 34:
      return str + AppContext.getResourceString(R.string.e_fpmsg_safeunderflow);
    case 44:
      return str + AppContext.getResourceString(R.string.e_fpmsg_need_zreport);
    case 45:
    case 57:
    case 58:
      return str + AppContext.getResourceString(R.string.e_fpmsg_pass);
    case 55:
      return str + AppContext.getResourceString(R.string.e_fpmsg_nofiskdata);
    case 83:
      return str + AppContext.getResourceString(R.string.e_fpmsg_clock_error);
    case 86:
      return str + AppContext.getResourceString(R.string.e_fpmsg_display);
    case 97:
      return str + AppContext.getResourceString(R.string.e_fpmsg_outofpaper);
    default:
      return str + AppContext.getResourceString(R.string.e_fpmsg_unknown) + " " + code + ".";
    }
  }

  /**
   * Sends command 22064 without data and takes the first 32 bytes up to a zero as the model; a
   * payload shorter than 32 bytes throws a bad-response error.
   */
  private final void readSerialNumber()
    throws Exception
  {
    byte[] arrayOfByte = sendCommand((short)22064, null, 0);
    if (arrayOfByte.length < 32)
      throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
    this.model = readString(arrayOfByte, 0, 32);
  }

  /**
   * Returns the next reply byte as 0..255, or -1 when nothing arrives in time. When the current
   * packet is used up, it takes the head of link.receiveQueue under queueLock. If the queue is
   * empty it waits at most once for timeout milliseconds and returns -1 if it is still empty.
   */
  private final int readByte(int timeout)
    throws Exception
  {
    if (this.port == null)
      throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
    Channel.Packet packet = this.currentPacket;
    if (packet == null || packet.writePos <= this.packetOffset)
    {
      synchronized (this.link.queueLock)
      {
        if (this.link.receiveQueue == null)
          this.link.queueLock.wait(timeout);
        Channel.Packet next = this.link.receiveQueue;
        if (next == null)
          return -1;
        this.currentPacket = next;
        this.link.receiveQueue = next.next;
      }
      // A newly taken packet is read from its first byte; writePos marks how many of its bytes are
      // valid.
      this.packetOffset = 0;
    }
    return this.currentPacket.data[this.packetOffset++] & 0xFF;
  }

  private final byte[] sendCommand(short command, byte[] data, int length)
  {
    return sendCommandChecked(command, data, length, false);
  }

  /**
   * Sends one command and checks the reply. A status-6 reply returns the data bytes after the
   * echoed command. With allowBusy, a status-4 reply carrying code 43 returns null. Every other
   * outcome throws, either a localized exchange error or a printer error text from errorMessage.
   */
  private final byte[] sendCommandChecked(short command, byte[] data, int length, boolean allowBusy)
  {
    try
    {
      synchronized (this)
      {
        int attempt = 0;
        while (true)
        {
          if (this.port == null)
            throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
          // exchangePacket returns 0 or a string resource id; with attempt starting at 0, the loop
          // makes at most two exchanges and throws the message of the second failure.
          int result = exchangePacket(command, data, length);
          if (result == 0 || attempt >= 1)
          {
            if (result != 0)
              throw new Exception(AppContext.getResourceString(result));
            break;
          }
          // a timeout has already waited, other errors pause before the single retry
          if (result != R.string.e_fptimeout)
          {
            synchronized (this)
            {
              wait(350L);
            }
          }
          attempt++;
        }
        byte[] response = this.responseBuffer;
        byte status = response[0];
        // Status 21 is a rejection: a frame of at least 8 bytes whose command bytes are 69 and 82
        // carries an error code in byte 5; any other rejection is reported as a bad response.
        if (status == 21)
        {
          if (this.responseLength >= 8 && response[3] == 69 && response[4] == 82)
            throw new Exception(errorMessage(this.responseBuffer[5] & 0xFF));
          throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
        }
        if (status != 4)
        {
          if (status != 6)
            throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
          // The reply must echo the command, high byte first, or it is treated as a reply to
          // something else.
          if (response[3] != (byte)(command >> 8) || response[4] != (byte)command)
            throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
          // Example: a 11-byte frame (length field 6: two command bytes plus 4 data bytes) gives
          // dataLength 11 - 7 = 4, copied from index 5.
          int dataLength = this.responseLength - 7;
          this.responseLength = dataLength;
          if (dataLength < 0)
            throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
          byte[] result = new byte[dataLength];
          if (dataLength > 0)
            System.arraycopy(response, 5, result, 0, dataLength);
          return result;
        }
        // Any status other than 6 and 21 reaching here is 4, an error reply, which needs at least
        // the echoed command plus one code byte (8 bytes).
        int received = this.responseLength;
        if (received < 8 || response[3] != (byte)(command >> 8) || response[4] != (byte)command)
          throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
        if (received != 8)
        {
          // Longer error frames carry a 16-bit little-endian code in bytes 5-6; for example bytes
          // 0x2B 0x00 form code 43, the only code that allowBusy accepts.
          if (!allowBusy || response[5] != 43 || response[6] != 0)
            throw new Exception(errorMessage(this.responseBuffer[6] << 8 & 0xFF00 | this.responseBuffer[5] & 0xFF));
          return null;
        }
        // An 8-byte frame has a one-byte code; with allowBusy and code 43 execution falls through
        // to the null return after the block.
        if (!allowBusy || response[5] != 43)
          throw new Exception(errorMessage(this.responseBuffer[5] & 0xFF));
      }
      return null;
    }
    catch (Throwable t)
    {
      // Re-raises the original exception unchanged, checked or not, so callers see the localized
      // message.
      throw sneakyThrow(t);
    }
  }

  // Frame: ESC, length (command + data), command, data, CRC
  private final void writePacket(short command, byte[] data, int length)
    throws Exception
  {
    // Packets come from a pool; every path below recycles this one, and the reply packet too when
    // there is one.
    Channel.Packet packet = Channel.Packet.obtain();
    Channel.Packet response = null;
    try
    {
      byte[] buffer = packet.data;
      buffer[0] = 27;
      // The length field counts the two command bytes plus the data, stored little-endian, for
      // example 5 data bytes give 7 (0x07, 0x00).
      int frameLength = length + 2;
      buffer[1] = (byte)frameLength;
      buffer[2] = (byte)(frameLength >> 8);
      buffer[3] = (byte)(command >> 8);
      buffer[4] = (byte)command;
      int i = 5;
      int j = 0;
      // Data starts at index 5; the check after each byte stops at index 248, so at most 243 data
      // bytes fit before the CRC.
      while (length > 0)
      {
        int k = i + 1;
        buffer[i] = data[j];
        if (k >= 249)
          throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        j++;
        length--;
        i = k;
      }
      // The CRC covers everything written so far, including the ESC byte and the header, and is
      // appended low byte first.
      short crc = crc16(buffer, i, (short)0);
      int n = i + 1;
      buffer[i] = (byte)crc;
      buffer[n] = (byte)(crc >> 8);
      packet.writePos = n + 1;
      Channel port = this.port;
      if (port == null)
        throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
      // The exchange call is made only when the port type is not 2.
      if (port.params.type != 2)
        response = port.exchange(packet);
    }
    catch (Throwable t)
    {
      packet.recycle();
      throw t;
    }
    if (response != null)
      response.recycle();
    packet.recycle();
  }

  /**
   * Sends the frame and reads a complete, CRC-checked reply into responseBuffer, returning 0 on
   * success or a string resource id describing the failure. Status 22 frames are checked and then
   * skipped, and reading goes on with a longer wait.
   */
  private final int exchangePacket(short command, byte[] data, int length)
    throws Exception
  {
    try
    {
      if (this.port == null)
        return R.string.e_fpdisconnected;
      // Dropping queued packets and the half-read packet first ensures the first byte read belongs
      // to the reply to this command.
      this.link.clearQueue();
      if (this.currentPacket != null)
      {
        this.currentPacket.recycle();
        this.currentPacket = null;
      }
      this.link.waiting = true;
      writePacket(command, data, length);
      // The first reply byte may take up to 350 ms; bytes within a frame must follow within 50 ms
      // each.
      int timeout = 350;
      while (true)
      {
        int j = readByte(timeout);
        if (j < 0)
          return R.string.e_fptimeout;
        // Four more bytes are expected at first: the two length bytes plus the two CRC bytes; the
        // length value is added once both length bytes are in.
        int remaining = 4;
        if (j != 4 && j != 6 && j != 21 && j != 22)
          return R.string.e_fpbadresponse;
        this.responseLength = 1;
        this.responseBuffer[0] = (byte)j;
        for (; remaining > 0; remaining--)
        {
          int next = readByte(50);
          if (next < 0)
            return R.string.e_fptimeout;
          this.responseBuffer[this.responseLength++] = (byte)next;
          if (this.responseLength == 3)
          {
            // Example: length bytes 0x06 0x00 make remaining 3 + 6 before the loop decrement, so 8
            // more bytes are read and the frame totals 11. A sum above 253 (length above 250) is
            // rejected.
            remaining += this.responseBuffer[2] << 8 & 0xFF00 | this.responseBuffer[1] & 0xFF;
            if (remaining > 253)
              return R.string.e_fpbadresponse;
          }
        }
        // The CRC is computed over the whole frame except its last two bytes, status byte
        // included, and compared low byte first.
        short crc = crc16(this.responseBuffer, this.responseLength - 2, (short)0);
        if (this.responseBuffer[this.responseLength - 2] != (byte)crc)
          return R.string.e_fpbadcrc;
        if (this.responseBuffer[this.responseLength - 1] != (byte)(crc >> 8))
          return R.string.e_fpbadcrc;
        if (this.responseBuffer[0] != 22)
          return 0;
        // the printer is still busy, wait longer for the actual answer
        timeout = 1000;
      }
    }
    finally
    {
      this.link.clearQueue();
      if (this.currentPacket != null)
      {
        this.currentPacket.recycle();
        this.currentPacket = null;
      }
    }
  }

  /**
   * Zero-fills length bytes at offset, then copies as many encoded bytes as fit; longer text is
   * cut at length bytes, and null or empty text leaves only zeros. length is a byte count, so
   * callers that pass a character count cut multibyte text short.
   */
  private final void writePaddedString(String value, byte[] buffer, int offset, int length)
  {
    int j = 0;
    for (int i = 0; i < length; i++)
      buffer[offset + i] = 0;
    if (value != null && !value.isEmpty())
    {
      byte[] bytes = value.getBytes(AppContext.defaultCharset);
      for (; j < length && j < bytes.length; j++)
        buffer[offset + j] = bytes[j];
    }
  }

  /**
   * Updates the running 16-bit CRC one byte at a time without a table; the masks undo the sign
   * extension that Java applies when shifting short values. Callers start from 0 and store the
   * result low byte first.
   */
  private final short crc16(byte[] data, int length, short crc)
  {
    for (int i = 0; i < length; i++)
    {
      short x = (short)(crc ^ (short)(data[i] & 0xFF));
      short y = (short)((x << 4 ^ x) & 0xFF);
      crc = (short)(x >> 8 & 0xFF ^ y << 8 ^ y << 3 ^ y >> 4 & 0xFFF);
    }
    return crc;
  }

  /**
   * Forwarding call: delegate is null until startTransport has chosen a model, so calling this or
   * any forwarder below earlier throws a NullPointerException.
   */
  @Override
  final void printItem(Basket.ItemRecord item, long count, long price)
  {
    this.delegate.printItem(item, count, price);
  }

  @Override
  final void printItemWithTags(Basket.ItemRecord item, long count, long price, ArrayList tags)
  {
    this.delegate.printItemWithTags(item, count, price, tags);
  }

  @Override
  final void writeLine(int index, String text)
    throws Exception
  {
    this.delegate.writeLine(index, text);
  }

  /**
   * Prints the date and time through ReceiptPrinter when a port is open; any failure is ignored so
   * that an idle refresh never interrupts the caller. startTransport calls this as its last step.
   */
  @Override
  final void onIdle()
  {
    try
    {
      if (this.port == null)
        return;
      ReceiptPrinter.printDateTime(this, 2, this.printerType);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Returns false rather than throwing when there is no port or the delegate fails; the delegate's
   * onItem calls back into sendReceipt.
   */
  @Override
  final boolean onItem(CacheSyncer.Barcode barcode, long value)
  {
    try
    {
      if (this.port == null)
        return false;
      return this.delegate.onItem(barcode, value);
    }
    catch (Exception e)
    {
      return false;
    }
  }

  /**
   * Groups are not handled by this driver and always report false.
   */
  @Override
  boolean onGroup(CacheSyncer.CheckTotals totals, long value)
  {
    return false;
  }

  @Override
  final void cancelCheck()
    throws Exception
  {
    this.delegate.cancelCheck();
  }

  @Override
  final void cashInOut(long amount)
    throws Exception
  {
    this.delegate.cashInOut(amount);
  }

  @Override
  final void closeCheck()
  {
    this.delegate.closeCheck();
  }

  @Override
  final void printLine(String text)
  {
    this.delegate.printLine(text);
  }

  @Override
  final void runAction(PrintAction action, Runnable onCancel, Runnable onDone, Object... args)
    throws Exception
  {
    this.delegate.runAction(action, onCancel, onDone, args);
  }

  @Override
  final int getLineWidth()
  {
    return this.delegate.getLineWidth();
  }

  @Override
  final int getWidthFor(boolean wide)
  {
    return this.delegate.getWidthFor(wide);
  }

  @Override
  final void addDiscount(long amount, boolean percent, boolean discount, String text)
  {
    this.delegate.addDiscount(amount, percent, discount, text);
  }

  @Override
  final boolean supportsAction(PrintAction action)
  {
    return this.delegate.supportsAction(action);
  }

  @Override
  final boolean isReady()
  {
    return this.delegate.isReady();
  }

  @Override
  final void finish()
  {
    this.delegate.finish();
  }

  @Override
  final void startCheckType(String text, int type)
  {
    this.delegate.startCheckType(text, type);
  }

  @Override
  final void kickDrawer()
  {
    this.delegate.kickDrawer();
  }

  @Override
  final void addPayment(long amount, PrinterDriver.PaymentType type, String info)
  {
    this.delegate.addPayment(amount, type, info);
  }

  @Override
  final void printRaw(String text)
    throws Exception
  {
    this.delegate.printRaw(text);
  }

  @Override
  final void printStyledLine(String text, boolean center, boolean bold, boolean wide)
    throws InterruptedException, JSONException
  {
    this.delegate.printStyledLine(text, center, bold, wide);
  }

  // Lets checked exceptions pass through methods that do not declare them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    throw (T)thrown;
  }

  /**
   * Channel subclass used as this driver's link; its lifecycle hooks keep the outer port and
   * delegate in step with the connection.
   */
  private final class PortSession extends Channel
  {
    @Override
    void stopIfConnected()
    {
      // finish runs before port is cleared, because the delegate's finish sends a command and
      // needs the port.
      if (MiniFiscalDriver.this.delegate != null)
        MiniFiscalDriver.this.finish();
      MiniFiscalDriver.this.port = null;
      super.stopIfConnected();
    }

    @Override
    void close()
    {
      MiniFiscalDriver.this.port = null;
      super.close();
    }

    /**
     * Sets up and opens the port, then identifies the printer. The session is marked connected
     * before the first command so that command can be sent. An unknown model makes the connection
     * fail with an exception.
     */
    @Override
    void startTransport()
      throws Exception
    {
      // Port parameters must be set before the transport starts.
      MiniFiscalDriver.this.port.params.parity = 6;
      MiniFiscalDriver.this.port.params.dataBits = 0;
      MiniFiscalDriver.this.port.params.timeout = 10;
      MiniFiscalDriver.this.port.startTransport();
      AppContext.ZReportSettings config = MiniFiscalDriver.this.config;
      if (config.isNetworkPort)
      {
        String host = config.netIp;
        String str = host == null || host.isEmpty() ? "127.0.0.1" : host;
        MiniFiscalDriver.this.port.write(StringUtils.toAddressBytes(str), MiniFiscalDriver.this.config.netPort);
      }
      this.connected = true;
      // Cleared before the read so that a failed identification leaves no model from an earlier
      // connection.
      MiniFiscalDriver.this.model = null;
      MiniFiscalDriver.this.readSerialNumber();
      // All recognized prefixes use the same protocol class; the first gives printer type 16 and
      // the other two give 20. The delegate's methods test the same prefixes again: waitReady acts
      // only for the second, while closeCheck and addPayment skip work for the third.
      if (MiniFiscalDriver.this.model.startsWith("MINI-FP5"))
      {
        MiniFiscalDriver.this.delegate = MiniFiscalDriver.this.new MiniProtocolPrinter(MiniFiscalDriver.this.config);
        MiniFiscalDriver.this.printerType = 16;
      }
      else if (MiniFiscalDriver.this.model.startsWith("MINI-FP8"))
      {
        MiniFiscalDriver.this.delegate = MiniFiscalDriver.this.new MiniProtocolPrinter(MiniFiscalDriver.this.config);
        MiniFiscalDriver.this.printerType = 20;
      }
      else
      {
        if (!MiniFiscalDriver.this.model.startsWith("MINI-T400ME"))
          throw new Exception(AppContext.getResourceString(R.string.e_fpunknownmodel));
        MiniFiscalDriver.this.delegate = MiniFiscalDriver.this.new MiniProtocolPrinter(MiniFiscalDriver.this.config);
        MiniFiscalDriver.this.printerType = 20;
      }
      MiniFiscalDriver.this.onIdle();
    }
  }

  /**
   * Encodes each PrinterDriver operation as a command for the outer driver's sendCommand. Most
   * operations first log in through setPassword, and long-running ones end with waitReady.
   */
  final class MiniProtocolPrinter extends PrinterDriver
  {
    /**
     * Last value written by setMode; it is not updated when setMode finds the printer already in
     * the requested setting. printLine uses it to choose its flag byte.
     */
    private boolean mode;
    /**
     * -1 when idle, 0 or 1 for the check type from startCheckType, and -2 after printStyledLine
     * has printed text; addPayment and printStyledLine read it.
     */
    private int state = -1;
    /**
     * First 20-byte half of a two-line display text, stored by writeLine index 1 and sent with
     * index 2.
     */
    private byte[] lineBuffer = new byte[20];

    MiniProtocolPrinter(AppContext.ZReportSettings config)
    {
      this.config = config;
    }

    /**
     * Packs a date into one day number: ((year - 2000) * 12 + zero-based month) * 31 + day - 1.
     * Example: 15 March 2024 gives (24 * 12 + 2) * 31 + 14 = 9004.
     */
    private final short dateCode(long time)
    {
      Calendar localCalendar = Calendar.getInstance();
      localCalendar.setTimeInMillis(time);
      int day = localCalendar.get(Calendar.DAY_OF_MONTH) - 1 & 0x1F;
      int month = localCalendar.get(Calendar.MONTH) & 0xF;
      return (short)(((localCalendar.get(Calendar.YEAR) - 2000 & 0xFF) * 12 + month) * 31 + day);
    }

    /**
     * For one model prefix only, polls command 22064 every 100 ms while it returns null (busy code
     * 43), then sends command 20564. Any other error reply ends the wait by throwing.
     */
    private final void waitReady()
      throws InterruptedException
    {
      if (!MiniFiscalDriver.this.model.contains("MINI-FP8"))
        return;
      while (MiniFiscalDriver.this.sendCommandChecked((short)22064, null, 0, true) == null)
      {
        synchronized (this)
        {
          wait(100L);
        }
      }
      MiniFiscalDriver.this.sendCommand((short)20564, null, 0);
    }

    /**
     * Sends command 13105 with the single byte 0x82; only the first byte of the buffer is sent.
     */
    private final void resetCounter()
    {
      byte[] arrayOfByte = new byte[5];
      arrayOfByte[0] = -126;
      MiniFiscalDriver.this.sendCommand((short)13105, arrayOfByte, 1);
    }

    /**
     * Logs in as the current operator and reads the 7-byte clock reply: second, minute, hour, day,
     * month (1-based) and a little-endian 16-bit year. Any other length throws.
     */
    private final long readClock()
      throws Exception
    {
      setPassword(0, -1L);
      byte[] arrayOfByte = MiniFiscalDriver.this.sendCommand((short)14641, null, 0);
      if (arrayOfByte.length != 7)
        throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
      byte hour = arrayOfByte[2];
      byte minute = arrayOfByte[1];
      byte second = arrayOfByte[0];
      byte day = arrayOfByte[3];
      int month = arrayOfByte[4] - 1;
      int year = arrayOfByte[5] & 0xFF | arrayOfByte[6] << 8 & 0xFF00;
      Calendar localCalendar = Calendar.getInstance();
      // Calendar.set leaves the millisecond field at its current value, so the result is accurate
      // only to the second.
      localCalendar.set(year, month, day, hour, minute, second);
      return localCalendar.getTimeInMillis();
    }

    /**
     * Logs in, sends command 14128 with argument 1, and expects a 64-byte reply whose first 8
     * bytes form a little-endian 64-bit amount, for example 10 27 00 00 00 00 00 00 gives 10000.
     */
    private final long readCashSum()
      throws Exception
    {
      byte[] arrayOfByte1 = new byte[1];
      setPassword(0, -1L);
      arrayOfByte1[0] = 1;
      byte[] arrayOfByte2 = MiniFiscalDriver.this.sendCommand((short)14128, arrayOfByte1, 1);
      if (arrayOfByte2.length != 64)
        throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
      int low = arrayOfByte2[0] & 0xFF;
      // The 0xFF000000L mask makes the low word a long without sign extension; the high word is
      // shifted 32 bits up, so its int sign bits fall off.
      long l = arrayOfByte2[1] << 8 & 0xFF00 | low | arrayOfByte2[2] << 16 & 0xFF0000 | arrayOfByte2[3] << 24 & 0xFF000000L;
      return (long)(arrayOfByte2[4] & 0xFF | arrayOfByte2[5] << 8 & 0xFF00 | arrayOfByte2[6] << 16 & 0xFF0000 | arrayOfByte2[7] << 24 & ~0xFFFFFF) << 32 | l;
    }

    // -1 selects the current operator and access code
    private final void setPassword(int operator, long code)
    {
      byte[] arrayOfByte = new byte[5];
      if (code == -1L)
      {
        code = AppContext.accessCode;
        operator = AppContext.operatorId;
        if (operator == 0)
          operator = 1;
        if (operator == 0)
          operator = 1;
      }
      arrayOfByte[0] = (byte)operator;
      arrayOfByte[1] = (byte)(0xFFL & code);
      arrayOfByte[2] = (byte)(code >> 8);
      arrayOfByte[3] = (byte)(code >> 16);
      arrayOfByte[4] = (byte)(code >> 24);
      // After the login command, a status with bit 0x80 clear triggers resetCounter; readStatus
      // does not log in itself, so this does not recurse.
      MiniFiscalDriver.this.sendCommand((short)20290, arrayOfByte, 5);
      if ((readStatus() & 0x80) == 0)
        resetCounter();
    }

    /**
     * Sends command 20291 with report kind 10, the access code and from/to as 32-bit values, all
     * little-endian, once checkReportFlag accepts the code. Otherwise it asks for the admin number
     * and calls itself again on a new thread, and returns as soon as the prompt is shown.
     */
    final void printAReport(int accessCode, long from, long to)
      throws Exception
    {
      if (checkReportFlag(accessCode))
      {
        byte[] arrayOfByte = { 10, (byte)accessCode, (byte)(accessCode >> 8), (byte)(accessCode >> 16), (byte)(accessCode >> 24), (byte)from, (byte)(from >> 8), (byte)(from >> 16), (byte)(from >> 24), (byte)to, (byte)(to >> 8), (byte)(to >> 16), (byte)(to >> 24) };
        MiniFiscalDriver.this.sendCommand((short)20291, arrayOfByte, 13);
        waitReady();
        return;
      }
      // Each wrong number leads to another prompt until the code matches or the dialog is
      // cancelled.
      Dialogs.promptSecretNumber(AppContext.getResourceString(R.string.idq_adminpassword), new Dialogs.DialogCallback()
      {
        {
          cancelable = true;
        }

        @Override
        void onButton1()
        {
          try
          {
            new Thread(new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  MiniProtocolPrinter.this.printAReport(((Long)primaryValue).intValue(), from, to);
                }
                catch (Exception localException)
                {
                  Dialogs.showErrorFromException(localException);
                }
              }
            }).start();
          }
          catch (Exception localException)
          {
            Dialogs.showErrorFromException(localException);
          }
        }
      });
    }

    private final void printLastReceipt()
      throws InterruptedException
    {
      setPassword(0, -1L);
      MiniFiscalDriver.this.sendCommand((short)20294, null, 0);
      waitReady();
    }

    /**
     * Like printAReport, but runs onDone itself after the report command and runs onCancel when
     * the prompt is cancelled or the retried report fails; runAction passes kind 0, 1 or 2.
     */
    final void printSectionReport(Runnable onCancel, Runnable onDone, int kind, int accessCode)
      throws Exception
    {
      if (checkReportFlag(accessCode))
      {
        byte[] arrayOfByte = { (byte)kind, (byte)accessCode, (byte)(accessCode >> 8), (byte)(accessCode >> 16), (byte)(accessCode >> 24) };
        MiniFiscalDriver.this.sendCommand((short)20291, arrayOfByte, 5);
        // Kind 1 returns without polling waitReady; the other kinds wait for the printer first.
        if (kind != 1)
          waitReady();
        if (onDone != null)
          onDone.run();
        return;
      }
      Dialogs.promptSecretNumber(AppContext.getResourceString(R.string.idq_adminpassword), new Dialogs.DialogCallback()
      {
        {
          cancelable = true;
        }

        @Override
        void onButton0()
        {
          if (onCancel != null)
            onCancel.run();
        }

        @Override
        void onButton1()
        {
          try
          {
            new Thread(new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  MiniProtocolPrinter.this.printSectionReport(onCancel, onDone, kind, ((Long)primaryValue).intValue());
                }
                catch (Exception localException)
                {
                  Dialogs.showErrorFromException(localException);
                  if (onCancel != null)
                    onCancel.run();
                }
              }
            }).start();
          }
          catch (Exception localException)
          {
            Dialogs.showErrorFromException(localException);
          }
        }
      });
    }

    /**
     * Sends period report kind 16, or 17 for the short form, with the code and the two dates
     * packed by dateCode. A code of 0 always prompts first, and runAction always passes 0. The
     * code is not checked locally; the printer's reply decides.
     */
    final void printPeriodReport(int accessCode, long from, long to, boolean shortForm)
      throws InterruptedException
    {
      if (accessCode != 0)
      {
        byte[] arrayOfByte = new byte[9];
        arrayOfByte[0] = (byte)(shortForm ? 17 : 16);
        arrayOfByte[1] = (byte)accessCode;
        arrayOfByte[2] = (byte)(accessCode >> 8);
        arrayOfByte[3] = (byte)(accessCode >> 16);
        arrayOfByte[4] = (byte)(accessCode >> 24);
        short s1 = dateCode(from);
        arrayOfByte[5] = (byte)s1;
        arrayOfByte[6] = (byte)(s1 >> 8);
        short s2 = dateCode(to);
        arrayOfByte[7] = (byte)s2;
        arrayOfByte[8] = (byte)(s2 >> 8);
        MiniFiscalDriver.this.sendCommand((short)20291, arrayOfByte, 9);
        waitReady();
        return;
      }
      Dialogs.promptSecretNumber(AppContext.getResourceString(R.string.idq_adminpassword), new Dialogs.DialogCallback()
      {
        {
          cancelable = true;
        }

        @Override
        void onButton1()
        {
          try
          {
            new Thread(new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  MiniProtocolPrinter.this.printPeriodReport(((Long)primaryValue).intValue(), from, to, shortForm);
                }
                catch (Exception localException)
                {
                  Dialogs.showErrorFromException(localException);
                }
              }
            }).start();
          }
          catch (Exception localException)
          {
            Dialogs.showErrorFromException(localException);
          }
        }
      });
    }

    /**
     * Builds the 70-byte item record for command 13104: 32-bit id, tax byte, department, 4 zero
     * bytes, 64-bit code, 48-byte name and 4 zero bytes. printItemWithTags sends it before every
     * sale line.
     */
    private final void sendItemDefinition(Basket.ItemRecord item)
    {
      byte[] arrayOfByte = new byte[70];
      int id = item.id;
      arrayOfByte[0] = (byte)id;
      arrayOfByte[1] = (byte)(id >> 8);
      arrayOfByte[2] = (byte)(id >> 16);
      arrayOfByte[3] = (byte)(id >> 24);
      byte b = (byte) item.taxGroup;
      // Tax groups 0-4 are kept and any other value becomes 5; then bit 8 is added, so group 7 is
      // sent as 13 and group 2 as 10.
      if (b != 0 && b != 1 && b != 2 && b != 3 && b != 4)
        arrayOfByte[4] = 5;
      else
        arrayOfByte[4] = b;
      arrayOfByte[4] |= 8;
      arrayOfByte[5] = (byte)(item.department & 0x1F);
      arrayOfByte[6] = 0;
      arrayOfByte[7] = 0;
      arrayOfByte[8] = 0;
      arrayOfByte[9] = 0;
      long l = item.code;
      // Codes of 1000 or less are sent as 0.
      if (l <= 1000L)
        l = 0L;
      arrayOfByte[10] = (byte)l;
      arrayOfByte[11] = (byte)(l >> 8);
      arrayOfByte[12] = (byte)(l >> 16);
      arrayOfByte[13] = (byte)(l >> 24);
      arrayOfByte[14] = (byte)(l >> 32);
      arrayOfByte[15] = (byte)(l >> 40);
      arrayOfByte[16] = (byte)(l >> 48);
      arrayOfByte[17] = (byte)(l >> 56);
      String str1 = item.name;
      String str2 = item.label;
      // A non-empty label is put before the name with a "#" separator, and the result is cut to 48
      // bytes.
      String str = str2 != null && !str2.isEmpty() ? item.label + "#" + item.name : str1;
      MiniFiscalDriver.this.writePaddedString(str, arrayOfByte, 18, 48);
      arrayOfByte[66] = 0;
      arrayOfByte[67] = 0;
      arrayOfByte[68] = 0;
      arrayOfByte[69] = 0;
      MiniFiscalDriver.this.sendCommand((short)13104, arrayOfByte, 70);
    }

    /**
     * Reads the printer clock and asks whether to set it, showing the printer time and the device
     * time as HH:mm. On yes, syncClock runs on a new thread, and this method returns before the
     * user answers.
     */
    private final void setTime2()
      throws Exception
    {
      String str1 = StringUtils.formatDateTime(readClock());
      String str2 = new SimpleDateFormat("HH:mm").format(Long.valueOf(System.currentTimeMillis()));
      Dialogs.showChoiceYesNo(String.format(AppContext.getResourceString(R.string.ids_currenttime), str1, str2), new Dialogs.DialogCallback()
      {
        {
          cancelable = true;
        }

        @Override
        void onButton1()
        {
          try
          {
            new Thread(new Runnable()
            {
              @Override
              public void run()
              {
                try
                {
                  MiniProtocolPrinter.this.syncClock((int) AppContext.accessCode);
                }
                catch (Exception localException)
                {
                  Dialogs.showErrorFromException(localException);
                }
              }
            }).start();
          }
          catch (Exception localException)
          {
            Dialogs.showErrorFromException(localException);
          }
        }
      });
    }

    /**
     * Sends only hour, minute and second (command 14640), masked to 5 and 6 bits, and shows any
     * error in a dialog instead of throwing; the accessCode argument is not used.
     */
    private final void syncClock(int accessCode)
    {
      try
      {
        Calendar localCalendar = Calendar.getInstance();
        byte[] arrayOfByte = new byte[3];
        arrayOfByte[2] = (byte)(localCalendar.get(Calendar.HOUR_OF_DAY) & 0x1F);
        arrayOfByte[1] = (byte)(localCalendar.get(Calendar.MINUTE) & 0x3F);
        arrayOfByte[0] = (byte)(localCalendar.get(Calendar.SECOND) & 0x3F);
        MiniFiscalDriver.this.sendCommand((short)14640, arrayOfByte, 3);
      }
      catch (Exception localException)
      {
        Dialogs.showErrorFromException(localException);
      }
    }

    private final void readSafeSum()
      throws Exception
    {
      Dialogs.showMessage(AppContext.getResourceString(R.string.ids_insafe) + " " + StringUtils.formatMoney(readCashSum()));
    }

    /**
     * Sends command 18259 with argument 0 and returns the first two reply bytes as a little-endian
     * 16-bit status. A reply shorter than 22 bytes throws, rethrown unchecked through sneakyThrow.
     */
    private final int readStatus()
    {
      try
      {
        byte[] arrayOfByte1 = { 0 };
        byte[] arrayOfByte2 = MiniFiscalDriver.this.sendCommand((short)18259, arrayOfByte1, 1);
        if (arrayOfByte2.length < 22)
          throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
        int i = arrayOfByte2[0] & 0xFF;
        return arrayOfByte2[1] << 8 & 0xFF00 | i;
      }
      catch (Throwable t)
      {
        throw sneakyThrow(t);
      }
    }

    /**
     * Reads table 33, field 0 and compares its 32-bit little-endian value with the given code, for
     * example bytes 39 30 00 00 equal 12345; a reply that is not exactly 4 bytes throws.
     */
    private final boolean checkReportFlag(int value)
      throws Exception
    {
      byte[] arrayOfByte = readData(33, 0);
      if (arrayOfByte.length != 4)
        throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse));
      int i = arrayOfByte[0] & 0xFF | arrayOfByte[1] << 8 & 0xFF00 | arrayOfByte[2] << 16 & 0xFF0000;
      return (arrayOfByte[3] << 24 & ~0xFFFFFF | i) == value;
    }

    /**
     * Logs in, then sends command 12337 with the table and field numbers as 32-bit little-endian
     * values, and returns the payload.
     */
    private final byte[] readData(int table, int field)
    {
      byte[] arrayOfByte = new byte[8];
      setPassword(0, -1L);
      arrayOfByte[0] = (byte)table;
      arrayOfByte[1] = (byte)(table >> 8);
      arrayOfByte[2] = (byte)(table >> 16);
      arrayOfByte[3] = (byte)(table >> 24);
      arrayOfByte[4] = (byte)field;
      arrayOfByte[5] = (byte)(field >> 8);
      arrayOfByte[6] = (byte)(field >> 16);
      arrayOfByte[7] = (byte)(field >> 24);
      return MiniFiscalDriver.this.sendCommand((short)12337, arrayOfByte, 8);
    }

    /**
     * Sends each tag as its own command 17717: length byte, a zero byte, then the text cut to 10
     * characters. Empty tags are skipped and a null list does nothing.
     */
    private final void writeLines(ArrayList list)
    {
      if (list == null)
        return;
      byte[] arrayOfByte = new byte[100];
      for (String str : (ArrayList<String>)list)
      {
        if (str.length() > 10)
          str = str.substring(0, 10);
        if (str.length() == 0)
          continue;
        // The length is the character count, and writePaddedString copies at most that many bytes,
        // so multibyte text is cut short. Only length + 2 bytes of the reused buffer are sent.
        byte length = arrayOfByte[0] = (byte)str.length();
        arrayOfByte[1] = 0;
        MiniFiscalDriver.this.writePaddedString(str, arrayOfByte, 2, length);
        int total = 2 + arrayOfByte[0];
        MiniFiscalDriver.this.sendCommand((short)17717, arrayOfByte, total);
      }
    }

    /**
     * true selects value 0 and false selects 11 in table 18, field 3. The value is read first and
     * written only when it differs, which saves a write on every check start.
     */
    private final void setMode(boolean mode)
    {
      byte[] arrayOfByte1 = new byte[1];
      if (mode)
        arrayOfByte1[0] = 0;
      else
        arrayOfByte1[0] = 11;
      byte[] arrayOfByte2 = readData(18, 3);
      if (arrayOfByte2.length == 1 && arrayOfByte2[0] == arrayOfByte1[0])
        return;
      sendData(18, 3, arrayOfByte1);
      this.mode = mode;
    }

    /**
     * Writes a value to a table field with command 12336: table and field as 32-bit little-endian
     * numbers, followed by the raw value bytes.
     */
    private final void sendData(int table, int field, byte[] value)
    {
      int length = value.length + 8;
      byte[] arrayOfByte = new byte[length];
      arrayOfByte[0] = (byte)table;
      arrayOfByte[1] = (byte)(table >> 8);
      arrayOfByte[2] = (byte)(table >> 16);
      arrayOfByte[3] = (byte)(table >> 24);
      arrayOfByte[4] = (byte)field;
      arrayOfByte[5] = (byte)(field >> 8);
      arrayOfByte[6] = (byte)(field >> 16);
      arrayOfByte[7] = (byte)(field >> 24);
      System.arraycopy(value, 0, arrayOfByte, 8, value.length);
      MiniFiscalDriver.this.sendCommand((short)12336, arrayOfByte, length);
    }

    @Override
    final void printItem(Basket.ItemRecord item, long count, long price)
    {
      printItemWithTags(item, count, price, null);
    }

    /**
     * Defines the item, then sends the 13-byte sale record: byte 4, count, item id and price, each
     * cut to 32 bits little-endian, and then the tag lines. The definition must come first so that
     * the id is known.
     */
    @Override
    final void printItemWithTags(Basket.ItemRecord item, long count, long price, ArrayList tags)
    {
      byte[] arrayOfByte = new byte[13];
      sendItemDefinition(item);
      arrayOfByte[0] = 4;
      arrayOfByte[1] = (byte)count;
      arrayOfByte[2] = (byte)(count >> 8);
      arrayOfByte[3] = (byte)(count >> 16);
      arrayOfByte[4] = (byte)(count >> 24);
      int id = item.id;
      arrayOfByte[5] = (byte)id;
      arrayOfByte[6] = (byte)(id >> 8);
      arrayOfByte[7] = (byte)(id >> 16);
      arrayOfByte[8] = (byte)(id >> 24);
      arrayOfByte[9] = (byte)price;
      arrayOfByte[10] = (byte)(price >> 8);
      arrayOfByte[11] = (byte)(price >> 16);
      arrayOfByte[12] = (byte)(price >> 24);
      MiniFiscalDriver.this.sendCommand((short)20273, arrayOfByte, 13);
      writeLines(tags);
    }

    /**
     * Index 1 only stores the first 20-byte half. Index 2 sends byte 40 plus both halves, with
     * zero padding turned into spaces. Any other index is ignored, so the index 1 call has to come
     * first.
     */
    @Override
    final void writeLine(int index, String text)
    {
      byte[] arrayOfByte = new byte[41];
      int i = 1;
      if (index == 1)
      {
        MiniFiscalDriver.this.writePaddedString(text, this.lineBuffer, 0, 20);
        return;
      }
      if (index != 2)
        return;
      arrayOfByte[0] = 40;
      System.arraycopy(this.lineBuffer, 0, arrayOfByte, 1, 20);
      MiniFiscalDriver.this.writePaddedString(text, arrayOfByte, 21, 20);
      for (; i < 41; i++)
        if (arrayOfByte[i] == 0)
          arrayOfByte[i] = 32;
      MiniFiscalDriver.this.sendCommand((short)17225, arrayOfByte, 41);
    }

    @Override
    final void onIdle()
    {
    }

    /**
     * Sends the item back through the outer driver's sendReceipt.
     */
    @Override
    final boolean onItem(CacheSyncer.Barcode barcode, long value)
    {
      return MiniFiscalDriver.this.sendReceipt(barcode, value);
    }

    @Override
    boolean onGroup(CacheSyncer.CheckTotals totals, long value)
    {
      return false;
    }

    /**
     * Resets state even when nothing is open. The cancel command 20276 and the wait are sent only
     * when a bit of 0x60 is set in the status.
     */
    @Override
    final void cancelCheck()
      throws InterruptedException
    {
      this.state = -1;
      if ((readStatus() & 0x60) == 0)
        return;
      MiniFiscalDriver.this.sendCommand((short)20276, null, 0);
      waitReady();
    }

    /**
     * The flag byte is 0x80 for negative amounts, sent as their magnitude. The amount goes as 40
     * bits little-endian: -1500 becomes 0x80, DC 05 00 00 00.
     */
    @Override
    final void cashInOut(long amount)
      throws InterruptedException
    {
      setPassword(0, -1L);
      byte[] arrayOfByte = new byte[6];
      if (amount < 0L)
      {
        amount = -amount;
        arrayOfByte[0] = -128;
      }
      else
      {
        arrayOfByte[0] = 0;
      }
      arrayOfByte[1] = (byte)amount;
      arrayOfByte[2] = (byte)(amount >> 8);
      arrayOfByte[3] = (byte)(amount >> 16);
      arrayOfByte[4] = (byte)(amount >> 24);
      arrayOfByte[5] = (byte)(amount >> 32);
      MiniFiscalDriver.this.sendCommand((short)20278, arrayOfByte, 6);
      waitReady();
    }

    /**
     * Resets state; the third model prefix returns at once. For other models a set 0x60 status bit
     * throws the close-check error, otherwise the method waits for the printer.
     */
    @Override
    final void closeCheck()
    {
      try
      {
        this.state = -1;
        if (MiniFiscalDriver.this.model.startsWith("MINI-T400ME"))
          return;
        if ((readStatus() & 0x60) != 0)
          throw new Exception(AppContext.getResourceString(R.string.e_fpclosecheck));
        waitReady();
      }
      catch (Throwable t)
      {
        throw sneakyThrow(t);
      }
    }

    /**
     * Sends up to 240 characters with command 20277. The second byte is 0 after setMode(true) and
     * 72 otherwise. Null or empty text sends nothing.
     */
    @Override
    final void printLine(String text)
    {
      byte[] arrayOfByte = new byte[242];
      if (text != null && !text.isEmpty())
      {
        int length = text.length();
        if (length > 240)
          length = 240;
        arrayOfByte[0] = (byte)length;
        if (this.mode)
          arrayOfByte[1] = 0;
        else
          arrayOfByte[1] = 72;
        MiniFiscalDriver.this.writePaddedString(text, arrayOfByte, 2, length);
        MiniFiscalDriver.this.sendCommand((short)20277, arrayOfByte, length + 2);
      }
    }

    /**
     * Runs the printer action. Report actions that go through printSectionReport return early
     * because that method runs onDone or onCancel itself. The other actions run onDone after their
     * call returns, even when it only opened a dialog.
     */
    @Override
    final void runAction(PrintAction action, Runnable onCancel, Runnable onDone, Object... args)
      throws Exception
    {
      switch (action)
      {
      case printLast:
        printLastReceipt();
        break;
      case sectionReport:
        printSectionReport(onCancel, onDone, 2, (int) AppContext.accessCode);
        return;
      case getSafeSum:
        readSafeSum();
        break;
      case zReport:
        printSectionReport(onCancel, onDone, 1, (int) AppContext.accessCode);
        return;
      case xReport:
        printSectionReport(onCancel, onDone, 0, (int) AppContext.accessCode);
        return;
      case setTime:
        setTime2();
        break;
      case aReport:
        printAReport((int) AppContext.accessCode, (Long)args[0], (Long)args[1]);
        break;
      case periodReportShort:
      case periodReport:
        printPeriodReport(0, (Long)args[0], (Long)args[1], action == PrintAction.periodReportShort);
        break;
      default:
        throw new Exception(AppContext.getResourceString(R.string.e_badaction));
      }
      if (onDone != null)
        onDone.run();
    }

    /**
     * Fixed character widths used for this printer.
     */
    @Override
    final int getLineWidth()
    {
      return 29;
    }

    @Override
    final int getWidthFor(boolean wide)
    {
      return 22;
    }

    /**
     * Bit 0x80 is set for non-negative amounts, negative ones are sent as their magnitude, 0x40
     * marks a percent and bit 1 marks a non-discount. Example: 500 as a percent discount gives
     * 0xC0 and amount F4 01 00 00 00. Any text is then printed as a line.
     */
    @Override
    final void addDiscount(long amount, boolean percent, boolean discount, String text)
    {
      byte[] arrayOfByte = new byte[6];
      if (amount < 0L)
      {
        amount = -amount;
        arrayOfByte[0] = 0;
      }
      else
      {
        arrayOfByte[0] = -128;
      }
      if (percent)
        arrayOfByte[0] |= 0x40;
      if (!discount)
        arrayOfByte[0] |= 1;
      arrayOfByte[1] = (byte)amount;
      arrayOfByte[2] = (byte)(amount >> 8);
      arrayOfByte[3] = (byte)(amount >> 16);
      arrayOfByte[4] = (byte)(amount >> 24);
      arrayOfByte[5] = (byte)(amount >> 32);
      MiniFiscalDriver.this.sendCommand((short)20275, arrayOfByte, 6);
      if (text != null && !text.isEmpty())
        printLine(text);
    }

    /**
     * True for exactly the actions that runAction handles without throwing.
     */
    @Override
    final boolean supportsAction(PrintAction action)
    {
      switch (action)
      {
      case printLast:
      case sectionReport:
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

    /**
     * Always reports not ready.
     */
    @Override
    final boolean isReady()
    {
      return false;
    }

    /**
     * Logs in with operator 0 and code 0 and ignores any failure; PortSession.stopIfConnected
     * calls it through the outer driver before dropping the port.
     */
    @Override
    final void finish()
    {
      try
      {
        setPassword(0, 0L);
      }
      catch (Exception localException)
      {
      }
    }

    /**
     * Cancels any open check, logs in and selects mode value 11 before opening the check with
     * command 20280. Type 0 or 1 is sent as is, and any other type throws after state has already
     * been set.
     */
    @Override
    final void startCheckType(String text, int type)
    {
      try
      {
        byte[] arrayOfByte = new byte[1];
        cancelCheck();
        setPassword(0, -1L);
        setMode(false);
        this.state = type;
        if (type != 0)
        {
          if (type != 1)
            throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
          arrayOfByte[0] = 1;
        }
        else
        {
          arrayOfByte[0] = 0;
        }
        MiniFiscalDriver.this.sendCommand((short)20280, arrayOfByte, 1);
      }
      catch (Throwable t)
      {
        throw sneakyThrow(t);
      }
    }

    @Override
    final void kickDrawer()
    {
      setPassword(0, -1L);
      MiniFiscalDriver.this.sendCommand((short)17487, null, 0);
    }

    /**
     * Sends command 20274: payment type byte, 40-bit amount, then for card payments a tagged block
     * read from the terminal record. The third model prefix sends nothing. Types outside the
     * switch keep type byte 0.
     */
    @Override
    final void addPayment(long amount, PrinterDriver.PaymentType type, String info)
    {
      if (MiniFiscalDriver.this.model.startsWith("MINI-T400ME"))
        return;
      byte[] arrayOfByte = new byte[150];
      switch (type)
      {
      case Cash:
        arrayOfByte[0] = 0;
        break;
      case Card:
        arrayOfByte[0] = 2;
        break;
      case Check:
        arrayOfByte[0] = 1;
        break;
      case Credit:
        arrayOfByte[0] = 3;
        break;
      case Ext1:
        arrayOfByte[0] = 4;
        break;
      case Ext2:
        arrayOfByte[0] = 5;
        break;
      case Ext3:
        arrayOfByte[0] = 6;
        break;
      default:
        break;
      }
      arrayOfByte[1] = (byte)amount;
      arrayOfByte[2] = (byte)(amount >> 8);
      arrayOfByte[3] = (byte)(amount >> 16);
      arrayOfByte[4] = (byte)(amount >> 24);
      arrayOfByte[5] = (byte)(amount >> 32);
      // Non-card payments send 8 bytes, with bytes 6 and 7 left at zero.
      int pos = 8;
      if (type == PrinterDriver.PaymentType.Card && info != null && !info.isEmpty())
      {
        String[] arrayOfString = info.split("\t");
        // The last tab-separated field of info must parse as a byte; it selects the terminal
        // record, for example info ending in "\t3" looks up 3.
        DeviceCommands.TerminalDriver.TransactionRecord record = DeviceCommands.findRecord((byte)12, Byte.valueOf(arrayOfString[arrayOfString.length - 1]), info);
        // Tag 0x81 with length 8 always follows for card info; a found record also sets bits 0xC0
        // in the type byte.
        arrayOfByte[6] = -127;
        arrayOfByte[7] = 8;
        String holder;
        if (record != null)
        {
          holder = record.acquirer;
          arrayOfByte[0] |= 0xC0;
        }
        else
        {
          holder = null;
        }
        if (holder != null && !holder.isEmpty())
        {
          MiniFiscalDriver.this.writePaddedString(holder, arrayOfByte, 8, 8);
          pos = 16;
        }
        else
        {
          // The holder field stays zero-filled, so the 8 announced bytes still follow.
          pos = 16;
        }
        // Each following field is a tag byte (0x82 to 0x86, then 0x07), a length byte and the
        // value cut to 16 bytes; the 150-byte buffer holds all of them at their maximum.
        if (record != null)
        {
          byte fieldLength;
          arrayOfByte[pos++] = -126;
          fieldLength = (byte)(record.pan.length() <= 16 ? record.pan.length() : 16);
          arrayOfByte[pos++] = fieldLength;
          MiniFiscalDriver.this.writePaddedString(record.pan, arrayOfByte, pos, fieldLength);
          pos += fieldLength;
          String label = record.paySystem;
          if (label != null && !label.isEmpty())
          {
            arrayOfByte[pos++] = -125;
            fieldLength = (byte)(record.paySystem.length() <= 16 ? record.paySystem.length() : 16);
            arrayOfByte[pos++] = fieldLength;
            MiniFiscalDriver.this.writePaddedString(record.paySystem, arrayOfByte, pos, fieldLength);
            pos += fieldLength;
          }
          else
          {
            // Without a pay system the field is a single "-".
            arrayOfByte[pos++] = -125;
            arrayOfByte[pos++] = 1;
            MiniFiscalDriver.this.writePaddedString("-", arrayOfByte, pos, 8);
            pos += 1;
          }
          arrayOfByte[pos++] = -124;
          fieldLength = (byte)(record.authorization.length() <= 16 ? record.authorization.length() : 16);
          arrayOfByte[pos++] = fieldLength;
          MiniFiscalDriver.this.writePaddedString(record.authorization, arrayOfByte, pos, fieldLength);
          pos += fieldLength;
          // The caption field 0x85 is added only for sale (0) or refund (1) checks, with its
          // length taken from the string and not capped.
          int state = this.state;
          if (state == 0)
          {
            arrayOfByte[pos++] = -123;
            fieldLength = (byte)AppContext.getResourceString(R.string.p_paymentcaps).length();
            arrayOfByte[pos++] = fieldLength;
            MiniFiscalDriver.this.writePaddedString(AppContext.getResourceString(R.string.p_paymentcaps), arrayOfByte, pos, fieldLength);
            pos += fieldLength;
          }
          else if (state == 1)
          {
            arrayOfByte[pos++] = -123;
            fieldLength = (byte)AppContext.getResourceString(R.string.p_refundcaps).length();
            arrayOfByte[pos++] = fieldLength;
            MiniFiscalDriver.this.writePaddedString(AppContext.getResourceString(R.string.p_refundcaps), arrayOfByte, pos, fieldLength);
            pos += fieldLength;
          }
          arrayOfByte[pos++] = -122;
          fieldLength = (byte)(record.terminalId.length() <= 16 ? record.terminalId.length() : 16);
          arrayOfByte[pos++] = fieldLength;
          MiniFiscalDriver.this.writePaddedString(record.terminalId, arrayOfByte, pos, fieldLength);
          pos += fieldLength;
          arrayOfByte[pos++] = 7;
          fieldLength = (byte)(record.terminalInfo.length() <= 16 ? record.terminalInfo.length() : 16);
          arrayOfByte[pos++] = fieldLength;
          MiniFiscalDriver.this.writePaddedString(record.terminalInfo, arrayOfByte, pos, fieldLength);
          pos += fieldLength;
        }
      }
      MiniFiscalDriver.this.sendCommand((short)20274, arrayOfByte, pos);
    }

    /**
     * Sends up to 240 encoded bytes after a length byte and a zero flag with command 20818; the
     * limit counts bytes, not characters.
     */
    @Override
    final void printRaw(String text)
    {
      byte[] arrayOfByte1 = new byte[242];
      byte[] arrayOfByte2 = text.getBytes(AppContext.defaultCharset);
      int length = arrayOfByte2.length;
      if (length > 240)
        length = 240;
      int k = 0;
      arrayOfByte1[0] = (byte)length;
      arrayOfByte1[1] = 0;
      int j = 2;
      while (k < length)
      {
        arrayOfByte1[j] = arrayOfByte2[k];
        k++;
        j++;
      }
      MiniFiscalDriver.this.sendCommand((short)20818, arrayOfByte1, j);
    }

    /**
     * Prints text with command 20277. The first styled line after other output selects mode value
     * 11 and uses flag 16, and later consecutive lines use flag 0. Empty or null text ends the
     * styled block and waits for the printer.
     */
    @Override
    final void printStyledLine(String text, boolean center, boolean bold, boolean wide)
      throws InterruptedException
    {
      byte[] arrayOfByte = new byte[242];
      if (text != null && !text.isEmpty())
      {
        // Centering pads with half of the free width of 22, for example "TOTAL" gets (22 - 5) / 2
        // = 8 leading spaces.
        if (center && text.length() + 1 < getWidthFor(false))
          text = StringUtils.repeat((getWidthFor(false) - text.length()) / 2, ' ') + text;
        int length = text.length();
        if (length > 240)
          length = 240;
        arrayOfByte[0] = (byte)length;
        if (this.state != -2)
        {
          setMode(false);
          arrayOfByte[1] = 16;
        }
        else
        {
          arrayOfByte[1] = 0;
        }
        MiniFiscalDriver.this.writePaddedString(text, arrayOfByte, 2, length);
        MiniFiscalDriver.this.sendCommand((short)20277, arrayOfByte, length + 2);
        this.state = -2;
        return;
      }
      // An empty line sends the 3-byte payload 1, 4, 0 and resets state so that the next styled
      // line sets the mode again.
      this.state = -1;
      arrayOfByte[0] = 1;
      arrayOfByte[1] = 4;
      arrayOfByte[2] = 0;
      MiniFiscalDriver.this.sendCommand((short)20277, arrayOfByte, 3);
      waitReady();
    }
  }
}
