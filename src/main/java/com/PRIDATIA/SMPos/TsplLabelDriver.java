/*
 * Drives a label printer by turning a JSON label template into a text command program and sending
 * it over a Channel. print picks the job's template or a built-in default. buildProgram walks the
 * template's items, fills each from its data index (a data-array entry or a value of the article
 * record, price or amount) and appends commands through the write helpers; transmit then sends the
 * result in 256-byte chunks. Text is never sent as printer text: layoutLines wraps and aligns it,
 * renderLines draws it onto a bitmap, binarize turns that into grey levels, and writeText packs
 * them into a 1-bit raster. readByte and transmit share the pending packet, its read position and
 * the response buffer.
 */
package com.PRIDATIA.SMPos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Session created by the descriptor's handleEvent; its connection is a DriverChannel, while
 * channel is the transport it was created with.
 */
class TsplLabelDriver extends PrinterManager2.PrinterSession
{
    /****************************************************************************************************************
     * attributes
     ****************************************************************************************************************/
    PrinterManager2 job;
    /**
     * Transport that requests are exchanged over; readByte and transmit treat null as disconnected
     * and throw.
     */
    private Channel channel;
    /**
     * Received packet being consumed by readByte; bufferPos is the next unread index in its data,
     * and writePos marks its end.
     */
    private Channel.Packet pending;
    /**
     * readCount is how many reply bytes the last transmit stored in buffer.
     */
    private int bufferPos, readCount;
    /**
     * Reply store for transmit; its length of 256 also caps a reply of unknown length.
     */
    private byte buffer[];

    /****************************************************************************************************************
     * private classes
     ****************************************************************************************************************/
    private final class DriverChannel extends Channel
    {
        /**
         * Both shutdown paths clear channel before the base teardown runs.
         */
        @Override
        void stopIfConnected()
        {
            channel = null;
            super.stopIfConnected();
        }

        @Override
        void close()
        {
            channel = null;
            super.close();
        }

        @Override
        Packet enqueue(Packet p)
        {
            return super.enqueue(p);
        }

        /**
         * Sets fixed link parameters on channel before starting it, so the transport opens with
         * them. Parity comes from the device manager's protocol for the address only when the link
         * type is 4 and a manager exists; otherwise it is 2.
         */
        @Override
        void startTransport() throws Exception
        {
            channel.params.parity = (byte) (((channel.params.type == 4) && (AppContext.deviceManager != null)) ? AppContext.deviceManager.protocolFor(channel.params.address) : 2);
            channel.params.dataBits = 0;
            channel.params.timeout = 10;
            channel.params.lastError = 20000;
            channel.startTransport();
            // connected is set only after channel.startTransport() returns without throwing.
            connected = true;
        }
    }

    /**
     * One laid-out line: the text without control characters, posX as its horizontal alignment
     * offset and posY as the top of the line, which renderLines turns into a baseline.
     */
    private static final class TextLine
    {
        /************************************************************************************************************
         * attributes
         ************************************************************************************************************/
        float posX, posY;
        String text;

        /************************************************************************************************************
         * constructors
         ************************************************************************************************************/
        TextLine(String text, float posX, float posY)
        {
            this.posX = posX;
            this.posY = posY;
            // new String gives a separate String object; a null text would throw here.
            this.text = new String(text);
        }
    }

    /****************************************************************************************************************
     * private methods
     ****************************************************************************************************************/
    private final int readByte(int timeout) throws Exception
    {
        // Returns the next received byte as 0–255, or -1 if none is available. When the current
        // packet is used up, it takes the head of connection.receiveQueue under queueLock. If that
        // queue is empty, it waits at most once, for timeout ms, and returns -1 if the queue is
        // still empty afterwards.
        Channel.Packet next;
        if (channel == null)
            throw new Exception (AppContext.getResourceString (R.string.e_fpdisconnected));
        // Either no packet is held yet, or every written byte of it has been read (bufferPos
        // reached writePos).
        if ((pending == null) || (pending.writePos <= bufferPos))
        {
            synchronized (connection.queueLock)
            {
                if (connection.receiveQueue == null) connection.queueLock.wait (timeout);
                if ((next = connection.receiveQueue) == null)
                    return -1;
                pending = next;
                connection.receiveQueue = next.next;
            }
            // Reading restarts at the beginning of the newly taken packet.
            bufferPos = 0;
        }
        // Masking with 0xff keeps byte values 128–255 positive, so they never collide with the -1
        // timeout result.
        return (int)(pending.data [bufferPos++]) & 0xff;
    }

    /**
     * Converts each ARGB pixel to a grey level 0–255 in which transparency counts as white: (r + g
     * + b + 3·(255 − alpha)) / 3. An opaque 128,128,128 pixel gives 384/3 = 128, and a fully
     * transparent black one gives 765/3 = 255. The result is row-major (index y·width + x), and an
     * empty bitmap gives null.
     */
    private int [] binarize(Bitmap bm)
    {
        int width, height, pixels[], i, pixel, threshold;
        if (((width = bm.getWidth()) < 1) || ((height = bm.getHeight()) < 1))
            return null;
        pixels = new int [width * height];
        bm.getPixels (pixels, 0, width, 0, 0, width, height);
        for (i = 0; i < pixels.length; i++)
        {
            pixel = pixels[i];
            threshold = ((pixel >> 16) & 0xff) + ((pixel >> 8) & 0xff) + (pixel & 0xff) + (255 - ((pixel >> 24) & 0xff)) * 3;
            threshold /= 3;
            // Any transparency on a light pixel pushes the level above 255 (up to 1530/3 = 510),
            // so it is clamped.
            pixels[i] = (threshold < 0) ? 0 : (threshold > 255) ? 255 : threshold;
        }
        return pixels;
    }

    /****************************************************************************************************************
     * constructors
     ****************************************************************************************************************/
    TsplLabelDriver(Channel channel, Object job)
    {
        this.job = null;
        this.pending = null;
        this.bufferPos = 0;
        // 256 bytes is the most a reply of unknown length can fill.
        this.buffer = new byte [256];
        // job must be null or a PrinterManager2; any other object makes the cast throw.
        this.job = (PrinterManager2) job;
        // readByte and transmit use connection for the receive queue, its lock and the waiting
        // flag.
        this.connection = new DriverChannel();
        this.channel = channel;
    }

    /****************************************************************************************************************
     * methods
     ****************************************************************************************************************/
    static final AppContext.DeviceHandler createDescriptor()
    {
        // The handler accepts a device only by exact vendor and product ids plus a capability
        // string prefix. It creates one driver per event, passing the event parameter as the job.
        return new AppContext.DeviceHandler (1, "XPrinter")
        {
            {
                usesLink = true;
            }

            @Override
            Object handleEvent(Channel channel, Object param)
            {
                return new TsplLabelDriver (channel, param);
            }

            @Override
            boolean matchesDevice(short vid, short pid, String capabilities)
            {
                // A null capability string never matches.
                return ((vid == 0x0483) && (pid == (short) 0x5743) && (capabilities != null) && (capabilities.startsWith ("Printer\\BAR PRINTER")));
            }
        };
    }

    /**
     * Emits the header from the item's x, y, width, height and mode (each missing one becomes 0),
     * then the data bytes exactly as given, then CRLF. data must already hold the packed image;
     * nothing is converted here.
     */
    private void writeBitmap(ByteArrayOutputStream output, JSONObject item, byte [] data) throws IOException
    {
        int x, y, width, height, mode;
        x = item.optInt("x", 0);
        y = item.optInt("y", 0);
        width = item.optInt("width", 0);
        height = item.optInt("height", 0);
        mode = item.optInt("mode", 0);
        output.write(String.format ("BITMAP %d,%d,%d,%d,%d,", x, y, width, height, mode).getBytes(AppContext.defaultCharset));
        output.write(data);
        output.write (new byte [] {0x0D, 0x0A} );
    }

    /**
     * Emits one barcode command with the code between quotes; readable is written between height
     * and rotation.
     */
    private void writeBarcode(ByteArrayOutputStream output, JSONObject item, byte [] data) throws IOException
    {
        int x, y, height, rot, narrow, wide, readable;
        String type;
        x = item.optInt("x", 0);
        y = item.optInt("y", 0);
        type = item.optString("type", "EAN13");
        height = item.optInt("height", 0);
        // height, narrow and wide below 1, including a missing key (read as 0), are raised to 1.
        height = (height < 1) ? 1 : height;
        narrow = item.optInt("narrow", 0);
        narrow = (narrow < 1) ? 1 : narrow;
        wide = item.optInt("wide", 0);
        wide = (wide < 1) ? 1 : wide;
        readable = item.optInt("readable", 0);
        // Rotations other than 0, 90, 180 and 270 fall back to 0.
        rot = item.optInt("rotation", 0);
        if ((rot != 0) && (rot != 90) && (rot != 180) && (rot != 270))
            rot = 0;
        // For the default template's barcode item and code 123, this writes BARCODE
        // 10,175,"EAN13",55,1,0,2,2,"123" and CRLF.
        output.write(String.format ("BARCODE %d,%d,\"%s\",%d,%d,%d,%d,%d,\"", x, y, type, height, readable, rot, narrow, wide).getBytes(AppContext.defaultCharset));
        output.write(data);
        output.write (new byte [] {'\"', 0x0D, 0x0A} );
    }

    /**
     * Builds QRCODE x,y,level,scale,mode,rotation,"data" and CRLF. level defaults to L and mode to
     * A, both written unquoted as given. A scale below 1 becomes 1, and an unlisted rotation
     * becomes 0.
     */
    private void writeQrCode(ByteArrayOutputStream output, JSONObject item, byte [] data) throws IOException
    {
        int x, y, scale, rot;
        String level, mode;
        x = item.optInt("x", 0);
        y = item.optInt("y", 0);
        level = item.optString("level", "L");
        scale = item.optInt("scale", 0);
        scale = (scale < 1) ? 1 : scale;
        mode = item.optString("mode", "A");
        rot = item.optInt("rotation", 0);
        if ((rot != 0) && (rot != 90) && (rot != 180) && (rot != 270))
            rot = 0;
        output.write(String.format ("QRCODE %d,%d,%s,%d,%s,%d,\"", x, y, level, scale, mode, rot).getBytes(AppContext.defaultCharset));
        output.write(data);
        output.write (new byte [] {'\"', 0x0D, 0x0A} );
    }

    /**
     * Renders the text itself and emits it as a raster command, so whatever the font can draw is
     * printed. width and height give the area on the label, and rotation turns the rendered text
     * within that area.
     */
    private void writeText(ByteArrayOutputStream output, JSONObject item, byte [] data) throws IOException
    {
        ArrayList lines;
        Bitmap bmp;
        int x, y, width, height, swn, swx, rot;
        int size, bitWidth, bitHeight, pixels[], row, col, bits;
        Object[] args;
        boolean bold;
        byte bdata[], alignH, alignV;
        String text;
        x = item.optInt("x", 0);
        y = item.optInt("y", 0);
        width = item.optInt("width", 0);
        height = item.optInt("height", 0);
        size = item.optInt("size", 0);
        // Font size is 8 pixels per size step: 3 gives 24, while 0, a negative value or a missing
        // key gives 8.
        size = ((size < 1) ? 1 : size) * 8;
        // bold accepts a JSON boolean or a number. The string "1" used in the default template is
        // not true for optBoolean, whose string coercion only knows true and false, but optInt
        // catches it.
        bold = item.optBoolean("bold", false) || item.optInt("bold", 0) != 0;
        // Alignment codes: 1 means right or bottom, 2 means centered, and anything else means left
        // or top (see layoutLines).
        alignH = (byte) item.optInt("alignH", 0);
        alignV = (byte) item.optInt("alignV", 0);
        rot = item.optInt("rotation", 0);
        rot = ((rot == 0) || (rot == 90) || (rot == 180) || (rot == 270)) ? rot : 0;
        text = new String(data, AppContext.defaultCharset);
        // Text is laid out and drawn unrotated, so for 90 and 270 the drawing area is height wide
        // and width tall. swn is the drawing width and swx its height.
        if ((rot == 0) || (rot == 180))
        {
            swn = width;
            swx = height;
        }
        else
        {
            swn = height;
            swx = width;
        }
        // Empty text makes layoutLines return null, and then the item emits nothing.
        if ((lines = layoutLines(text, size, bold, alignH, alignV, swn, swx)) == null)
            return;
        else if ((bmp = renderLines(lines, size, bold, swn, swx)) == null)
            return;
        if ((pixels = binarize(bmp)) == null)
            return;
        // the text is rendered to a bitmap and sent as a 1-bit raster
        args = new Object []
        {
            x,
            y,
            ((width + 7) >> 3),
            height,
            1
        };
        output.write(String.format ("BITMAP %d,%d,%d,%d,%d,", args).getBytes(AppContext.defaultCharset));
        // Each raster row packs 8 columns per byte, most significant bit first. Width 452 gives
        // (452+7)>>3 = 57 bytes per row, and a 90-high area gives 57·90 = 5130 bytes.
        bitWidth = (width + 7) >> 3;
        bitHeight = height;
        bdata = new byte [bitWidth * bitHeight];
        // In this loop, bitWidth is reused as the bit accumulator for the current byte and size as
        // the grey level of the current pixel; bits is the write index into bdata.
        for (row = bits = bitWidth = 0;  row < bitHeight;  row++)
        {
            for (col = 0;  col < width;  col++)
            {
                // Maps the output position (col, row) to a pixel of the unrotated bitmap. Its row
                // stride is bitHeight for 90 and 270 and width otherwise; rotation 180, for
                // example, reads the pixel mirrored in both directions.
                switch (rot)
                {
                case 90:
                    size = pixels [(width - col - 1) * bitHeight + row];
                    break;

                case 180:
                    size = pixels [width * (bitHeight - 1 - row) + (width - 1 - col)];
                    break;

                case 270:
                    size = pixels [col * bitHeight + (bitHeight - 1 - row)];
                    break;

                default:
                    size = pixels [row * width + col];
                    break;
                }
                // Grey levels below 127 count as ink. Bytes are inverted when stored, so ink ends
                // up as 0 bits and paper as 1 bits.
                if (size < 127)
                {
                    bitWidth |= 1 << (7 - (col & 7));
                }
                // Every eighth column completes a byte.
                if ((col & 7) == 7)
                {
                    bdata [bits++] = (byte) (~bitWidth & 0xff);
                    bitWidth = 0;
                }
            }
            // A row whose width is not a multiple of 8 flushes its partial byte here. Its unused
            // low bits were 0 in the accumulator and become 1 after inversion, the same as paper.
            // With width 10, columns 8–9 fill a second byte that is flushed once col reaches 10.
            if ((col & 7) != 0)
            {
                bdata [bits++] = (byte) (~bitWidth & 0xff);
                bitWidth = 0;
            }
        }
        output.write(bdata);
        output.write (new byte [] {0x0D, 0x0A} );
    }

    /**
     * Sends packet in chunks, then optionally reads a reply into buffer and sets readCount. A
     * responseLength of 0 reads nothing, a positive value requires that many bytes, and a negative
     * value means unknown length. synchronized allows only one exchange at a time per driver.
     */
    private final synchronized void transmit(byte[] packet, int packetLength, int responseLength) throws Exception
    {
        Channel.Packet response, request;
        int position, chunk;
        response = request = null;
        try
        {
            AppContext.logBytes("->", packet, packetLength);
            if (channel == null)
                throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
            // Stale received data is dropped and any half-read packet is recycled, so reading
            // starts with this request's reply.
            connection.clearQueue();
            if (pending != null)
            {
                pending.recycle();
                pending = null;
            }
            // The waiting flag is raised only when a reply is expected.
            if (responseLength != 0)
                connection.waiting = true;
            request = Channel.Packet.obtain();
            // For example, 600 bytes go out as 256, 256 and 88. channel is checked again for each
            // chunk because it can be cleared while sending.
            for (position = 0; packetLength > 0; packetLength -= chunk, position += chunk)
            {
                chunk = (packetLength > 256) ? 256 : packetLength;
                System.arraycopy(packet, position, request.data, 0, chunk);
                request.writePos = chunk;
                if (channel != null)
                    response = channel.exchange(request);
                else
                    throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
            }
            if (responseLength != 0)
            {
                if (responseLength < 0)
                {
                    // unknown length: read until no more bytes arrive or the buffer is full
                    if ((position = readByte(50)) < 0)
                        throw new Exception(AppContext.getResourceString(R.string.e_fptimeout));
                    buffer[0] = (byte) position;
                    // After the first byte, bytes are collected until a 50 ms gap or until all 256
                    // bytes of buffer are full. A missing first byte is reported as a timeout
                    // instead.
                    for (readCount = 1; readCount < buffer.length; )
                    {
                        if ((position = readByte(50)) >= 0)
                        {
                            buffer[readCount++] = (byte) position;
                            continue;
                        }
                        break;
                    }
                }
                else
                {
                    // Each byte of a fixed-length reply must arrive within 1000 ms; the first one
                    // that does not ends the call with a timeout error.
                    for (readCount = 0; readCount < responseLength; )
                    {
                        if ((position = readByte(1000)) >= 0)
                        {
                            buffer[readCount++] = (byte) position;
                            continue;
                        }
                        throw new Exception(AppContext.getResourceString(R.string.e_fptimeout));
                    }
                }
            }
        }
        finally
        {
            // Packets are recycled and the queue cleared on success and failure alike, so a late
            // reply does not carry into the next call.
            if (response != null)
                response.recycle();
            if (request != null)
                request.recycle();
            connection.clearQueue();
        }
    }

    /**
     * Splits text into lines for a box of width × height at the given font size. Each TextLine
     * gets an x offset for horizontal alignment and a y position shifted for vertical alignment.
     * Null or empty text gives null.
     */
    private ArrayList layoutLines(String text, int size, boolean bold, byte align, byte valign, int width, int height)
    {
        int i, length, idx2, col, idx3;
        float charWidth, advance, posY, widthMax, widthLine, widthBreak, spacing, widthLeft, offset, offsetMin, shift;
        char ch;
        String text2;
        Rect bounds;
        Paint paint;
        ArrayList lines;
        bounds = new Rect();
        lines = new ArrayList();
        if ((text == null) || ((length = text.length()) == 0))
            return null;
        // These paint settings must stay equal to those in renderLines, or the measured widths
        // will not match the drawn text.
        paint = new TextPaint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setFakeBoldText(bold);
        // Sixteen glyphs are measured together and averaged, so the per-character width is less
        // affected by rounding of a single glyph's bounds.
        paint.getTextBounds(StringUtils.repeat(16, 'W'), 0, 16, bounds);
        spacing = paint.getFontSpacing();
        // the font is monospaced, so one averaged glyph width serves for every character
        charWidth = (bounds.right - bounds.left) / 16f;
        offsetMin = width;
        posY = 0;
        widthMax = 0;
        i = 0;
        while (i < length)
        {
            // the line ends at a line feed, or at the last space before the width is exceeded
            widthLeft = width;
            widthLine = 0;
            widthBreak = 0;
            col = 0;
            for (idx2 = i;  idx2 < length;  idx2++)
            {
                ch = text.charAt(idx2);
                // Control characters such as \r take no width and are later dropped from the line
                // text.
                advance = (ch < 0x20) ? 0 : charWidth;
                widthLeft -= advance;
                widthLine += advance;
                if (ch == '\n')
                {
                    col = idx2 - i;
                    widthBreak = widthLine;
                    break;
                }
                // A space is a break candidate. The width up to it, without the space itself, is
                // what the line occupies if it breaks there.
                if (ch == ' ')
                {
                    col = idx2 - i;
                    widthBreak = widthLine - advance;
                }
                else if ((widthLeft < 0) && (col != 0))
                {
                    break;
                }
            }
            // Running off the end makes the rest of the text the last line, keeping its full
            // measured width.
            if (idx2 >= length)
            {
                col = length - i;
            }
            else
            {
                widthLine = widthBreak;
            }
            // Centering a 200-wide line in a width of 452 gives an offset of 126; right alignment
            // gives 252.
            if (align == 2)
                offset = (width - widthLine) / 2f;
            else if (align == 1)
                offset = (float)(width - widthLine);
            else
                offset = 0;
            // Copies the line's characters except control ones. For "A\r\nB", the first line spans
            // "A\r" and is stored as "A".
            for (text2 = new String(), idx3 = 0;  idx3 < col;  idx3++)
            {
                ch = text.charAt(i + idx3);
                if (ch >= 0x20)
                {
                    text2 += ch;
                }
            }
            lines.add(new TextLine(text2, offset, posY));
            // Skips the line's break character (space or line feed). After the last line this goes
            // past length, which ends the loop.
            i += col + 1;
            posY += spacing;
            if (widthMax < widthLine + offset)
                widthMax = widthLine + offset;
            if (offset < offsetMin)
                offsetMin = offset;
        }
        // posY now equals the total height of all lines. With two lines of spacing 28, a 90-high
        // box centers them with shift (90 − 56) / 2 = 17, while bottom alignment gives 34.
        if (valign == 2)
            shift = (height - posY) / 2f;
        else if (valign == 1)
            shift = (float)(height - posY);
        else
            shift = 0;
        if (shift != 0)
        {
            for (idx3 = 0;  idx3 < lines.size();  idx3++)
                ((TextLine) lines.get(idx3)).posY += shift;
        }
        return lines;
    }

    /**
     * Draws the lines in black on a white ARGB bitmap of the given size. Each posY is the top of
     * its line; subtracting the negative fontMetrics.top moves the baseline down so glyph tops sit
     * at posY. Anything past the bitmap's edges is clipped.
     */
    private Bitmap renderLines(ArrayList lines, int size, boolean bold, int width, int height)
    {
        TextLine line;
        Paint paint;
        Bitmap bitmap;
        Canvas canvas;
        int i;
        Rect bounds;
        Paint.FontMetrics fontMetrics;
        bounds = new Rect();
        paint = new TextPaint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setFakeBoldText(bold);
        fontMetrics = paint.getFontMetrics();
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        for (i = 0; i < lines.size(); i++)
        {
            line = (TextLine) lines.get(i);
            if ((line.text == null) || line.text.isEmpty())
                continue;
            canvas.drawText(line.text, line.posX, line.posY - fontMetrics.top, paint);
        }
        return bitmap;
    }

    /**
     * Default label template, split just before the value of the second data entry so print can
     * insert the organization name there. It has no "size" object, so no SIZE command is emitted
     * for it. Its numbers are JSON strings, which optInt converts.
     */
    private final String labelJsonHead = "{"
        + "\t\"name\": \"Label 58x40\",\n"
        + "\t\"direction\":\"0\",\n"
        + "\t\"data\":[\n"
        + "\t\t{\"text\":\"Дякуємо за покупку!\\r\\nЗаходьте ще!\"},\n"
        + "\t\t{\"text\":\"";
    /**
     * Used in place of the organization name when the header text is null or empty.
     */
    private final String placeholderText = "[Назва організації]";
    /**
     * Item data values point at data entries 0–7 or at article values as buildProgram maps them:
     * -1 name, -2 id, -3 barcode, -4 amount, -5 unit price, -6 total.
     */
    private final String labelJsonTail = "\"},\n"
        + "\t\t{\"text\":\"Код: \"},\n"
        + "\t\t{\"text\":\"Упаковано\"},\n"
        + "\t\t{\"text\":\"Вжити до\"},\n"
        + "\t\t{\"text\":\"Вага\"},\n"
        + "\t\t{\"text\":\"Ціна\"},\n"
        + "\t\t{\"text\":\"Сума\"},\n"
        + "\t],\n"
        + "\t\"items\" : [\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"6\", \"y\":\"6\", \n"
        + "\t\t\"width\":\"452\", \"height\":\"90\", \"size\":\"3\", \"bold\":\"0\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"-1\"},\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"0\", \"y\":\"100\", \n"
        + "\t\t\"width\":\"458\", \"height\":\"14\", \"size\":\"2\", \"bold\":\"1\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"1\"},\n"
        + "\t\t{\"item\":\"Box\", \"x\":\"0\", \"y\":\"115\",\n"
        + "\t\t\"width\":\"464\", \"height\":\"3\", \"mode\":\"Fill\", \"thickness\":\"2\"},\n"
        + "\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"6\", \"y\":\"118\", \n"
        + "\t\t\"width\":\"80\", \"height\":\"22\", \"size\":\"2\", \"bold\":\"0\", \"alignH\":\"0\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"2\"},\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"50\", \"y\":\"118\", \n"
        + "\t\t\"width\":\"90\", \"height\":\"22\", \"size\":\"2\", \"bold\":\"0\", \"alignH\":\"0\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"-2\"},\n"
        + "\n"
        + "\t\t{\"item\":\"Box\", \"x\":\"149\", \"y\":\"117\",\n"
        + "\t\t\"width\":\"2\", \"height\":\"24\", \"mode\":\"Fill\", \"thickness\":\"2\"},\n"
        + "\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"153\", \"y\":\"118\", \n"
        + "\t\t\"width\":\"100\", \"height\":\"22\", \"size\":\"2\", \"bold\":\"0\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"3\"},\n"
        + "\n"
        + "\t\t{\"item\":\"Box\", \"x\":\"255\", \"y\":\"117\",\n"
        + "\t\t\"width\":\"2\", \"height\":\"24\", \"mode\":\"Fill\", \"thickness\":\"2\"},\n"
        + "\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"259\", \"y\":\"118\", \n"
        + "\t\t\"width\":\"100\", \"height\":\"22\", \"size\":\"2\", \"bold\":\"0\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"4\"},\n"
        + "\n"
        + "\t\t{\"item\":\"Box\", \"x\":\"361\", \"y\":\"117\",\n"
        + "\t\t\"width\":\"2\", \"height\":\"24\", \"mode\":\"Fill\", \"thickness\":\"2\"},\n"
        + "\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"365\", \"y\":\"118\", \n"
        + "\t\t\"width\":\"90\", \"height\":\"22\", \"size\":\"2\", \"bold\":\"0\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"5\"},\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"365\", \"y\":\"144\", \n"
        + "\t\t\"width\":\"90\", \"height\":\"22\", \"size\":\"2\", \"bold\":\"0\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"-5\"},\n"
        + "\n"
        + "\n"
        + "\t\t{\"item\":\"BarCode\", \"x\":\"10\", \"y\":\"175\",\n"
        + "\t\t\"type\":\"EAN13\", \"height\":\"55\", \"narrow\":\"2\", \"wide\":\"2\", \"readable\":\"1\", \"rotation\":\"0\", \"data\":\"-3\"},\n"
        + "\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"224\", \"y\":\"180\", \n"
        + "\t\t\"width\":\"104\", \"height\":\"47\", \"size\":\"2\", \"bold\":\"0\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"-4\"},\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"224\", \"y\":\"227\", \n"
        + "\t\t\"width\":\"104\", \"height\":\"34\", \"size\":\"3\", \"bold\":\"0\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"6\"},\n"
        + "\n"
        + "\t\t{\"item\":\"Box\", \"x\":\"328\", \"y\":\"180\",\n"
        + "\t\t\"width\":\"136\", \"height\":\"47\", \"mode\":\"Frame\", \"thickness\":\"2\"},\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"330\", \"y\":\"180\", \n"
        + "\t\t\"width\":\"130\", \"height\":\"47\", \"size\":\"3\", \"bold\":\"0\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"-6\"},\n"
        + "\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"330\", \"y\":\"227\", \n"
        + "\t\t\"width\":\"130\", \"height\":\"34\", \"size\":\"3\", \"bold\":\"0\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"7\"},\n"
        + "\t\t{\"item\":\"Box\", \"x\":\"330\", \"y\":\"227\",\n"
        + "\t\t\"width\":\"134\", \"height\":\"34\", \"mode\":\"Invert\", \"thickness\":\"2\"},\n"
        + "\t\t\n"
        + "\t\t{\"item\":\"Box\", \"x\":\"0\", \"y\":\"261\",\n"
        + "\t\t\"width\":\"464\", \"height\":\"3\", \"mode\":\"Fill\", \"thickness\":\"2\"},\n"
        + "\t\t{\"item\":\"Text\", \"x\":\"0\", \"y\":\"265\", \n"
        + "\t\t\"width\":\"464\", \"height\":\"55\", \"size\":\"3\", \"bold\":\"0\", \"alignH\":\"2\", \"alignV\":\"2\", \"rotation\":\"0\", \"data\":\"0\"}\n"
        + "\t]\n"
        + "}\n";

    /**
     * Turns a JSON template into a command program: optional SIZE, optional DIRECTION, CLS, the
     * commands for each item, then PRINT 1. It throws when "items" is missing or the JSON does not
     * parse.
     */
    byte[] buildProgram(String payload, Basket.ItemRecord ctx, long price, long amount) throws Exception
    {
        int width = 0, height = 0, jsize, direction, dsize, itemsize, idx;
        String text2;
        JSONObject entry, jdata;
        JSONArray data, items;
        byte text[];

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        JSONObject root = new JSONObject(payload);
        if ((items = root.optJSONArray("items")) == null)
            throw new Exception();

        jdata = root.optJSONObject("size");
        if (jdata != null)
        {
            width = jdata.optInt("width");
            height = jdata.optInt("height");
        }
        // SIZE is written only when both size.width and size.height are positive.
        if ((width > 0) && (height > 0)) output.write(String.format("SIZE %d,%d\r\n", width, height).getBytes(AppContext.defaultCharset));

        direction = root.optInt("direction", -1);
        // Only direction 0 or 1 is emitted; any other or missing value omits the command.
        direction = (direction == 0) || (direction == 1) ? direction : -1;
        if (direction >= 0) output.write(String.format("DIRECTION %d\r\n", direction).getBytes(AppContext.defaultCharset));

        // CLS precedes every drawing command.
        output.write("CLS\r\n".getBytes(AppContext.defaultCharset));

        data = root.optJSONArray("data");
        dsize = (data != null) ? data.length() : 0;

        itemsize = items.length();
        for (idx = 0; idx < itemsize; idx++)
        {
            text = null;

            jdata = items.getJSONObject(idx);
            if (jdata == null) continue;

            // negative indices select article values, the others an entry of the "data" array
            jsize = jdata.optInt("data", dsize);
            // An item without "data" gets dsize, which fails this check and leaves text null.
            // Negative values always pass, since dsize is at least 0.
            if (jsize < dsize)
            {
                if (jsize < 0)
                    switch (jsize)
                    {
                    case -1:
                        text = ctx.name.getBytes(AppContext.defaultCharset);
                        break;

                    case -2:
                        text = String.format ("%d", ctx.id).getBytes(AppContext.defaultCharset);
                        break;

                    case -3:
                        // A code of 0 or less gives no text, and the BarCode case then skips the
                        // item.
                        if (ctx.code > 0)
                            text = String.format("%d", ctx.code).getBytes(AppContext.defaultCharset);
                        break;

                    case -4:
                        text = StringUtils.formatMoney(amount).getBytes(AppContext.defaultCharset);
                        break;

                    case -5:
                        // price is held in thousandths: 12345 prints as 12.345.
                        text = String.format(Locale.getDefault(), "%d.%03d", price / 1000, price % 1000).getBytes(AppContext.defaultCharset);
                        break;

                    case -6:
                        // The total is price × amount in thousandths, rounded half up. Price 12345
                        // and amount 2000 give (24690000 + 500) / 1000 = 24690 before formatting.
                        text = StringUtils.formatMoney((price * amount + 500) / 1000).getBytes(AppContext.defaultCharset);
                        break;

                    case -7:
                        text = StringUtils.formatTime (System.currentTimeMillis()).getBytes(AppContext.defaultCharset);
                        break;

                    case -8:
                        // Cases -8, -10 and -12 use this fixed day.month.year time pattern; -7, -9
                        // and -11 use StringUtils.formatTime instead.
                        text = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(System.currentTimeMillis()).getBytes(AppContext.defaultCharset);
                        break;

                    case -9:
                        text = StringUtils.formatTime (StringUtils.toMillis (ctx.receivedAt)).getBytes(AppContext.defaultCharset);
                        break;

                    case -10:
                        text = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(StringUtils.toMillis (ctx.receivedAt)).getBytes(AppContext.defaultCharset);
                        break;

                    case -11:
                        text = StringUtils.formatTime (StringUtils.toMillis (ctx.expiresAt)).getBytes(AppContext.defaultCharset);
                        break;

                    case -12:
                        text = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(StringUtils.toMillis (ctx.expiresAt)).getBytes(AppContext.defaultCharset);
                        break;

                    case -13:
                        text = ctx.article.getBytes(AppContext.defaultCharset);
                        break;

                    case -14:
                        text = ctx.label.getBytes(AppContext.defaultCharset);
                        break;

                    // Any other negative index leaves text null.
                    default:
                        break;
                    }
                else if ((entry = data.optJSONObject(jsize)) != null)
                {
                    // A data entry's "text" takes precedence over its "hex"; an entry with neither
                    // gives no text.
                    if ((text2 = entry.optString("text", null)) != null)
                    {
                        text = text2.getBytes(AppContext.defaultCharset);
                    }
                    else if ((text2 = entry.optString("hex", null)) != null)
                    {
                        text = StringUtils.hexToBytes(text2);
                    }
                }
            }

            // Unknown or missing item kinds produce no command.
            switch (jdata.optString("item"))
            {
            case "Text":
                writeText(output, jdata, text);
                break;
            case "Box":
                writeBox(output, jdata);
                break;
            case "BarCode":
                if (text != null)
                    writeBarcode(output, jdata, text);
                break;
            case "QRCode":
                writeQrCode(output, jdata, text);
                break;
            case "Bitmap":
                writeBitmap(output, jdata, text);
                break;
            default:
                break;
            }
        }

        // One copy is printed after all items are placed.
        output.write("PRINT 1\r\n".getBytes(AppContext.defaultCharset));
        return output.toByteArray();
    }

    /**
     * Maps the item's mode to one command. Frame gives BOX with corner coordinates (x+width,
     * y+height) and thickness; Fill, Erase and Invert give BAR, ERASE and REVERSE with width and
     * height. The template's frame at 328,180 of 136×47 becomes BOX 328,180,464,227,2. Unknown
     * modes write nothing, and thickness is used only by Frame.
     */
    private void writeBox(ByteArrayOutputStream output, JSONObject item) throws IOException
    {
        int x, y, width, height, th;
        String type;
        String factory;
        x = item.optInt("x", 0);
        y = item.optInt("y", 0);
        width = item.optInt("width", 0);
        height = item.optInt("height", 0);
        type = item.optString("mode", "Frame");
        th = item.optInt("thickness", 0);
        th = (th < 1) ? 1 : th;
        switch (type)
        {
        case "Frame":
            factory = String.format("BOX %d,%d,%d,%d,%d\r\n", x, y, x + width, y + height, th);
            break;
        case "Fill":
            factory = String.format("BAR %d,%d,%d,%d\r\n", x, y, width, height);
            break;
        case "Erase":
            factory = String.format("ERASE %d,%d,%d,%d\r\n", x, y, width, height);
            break;
        case "Invert":
            factory = String.format("REVERSE %d,%d,%d,%d\r\n", x, y, width, height);
            break;
        default:
            factory = null;
            break;
        }
        if (factory != null) output.write(factory.getBytes(AppContext.defaultCharset));
    }

    /****************************************************************************************************************
     * overridden methods
     ****************************************************************************************************************/
    @Override
    final void print(Basket.ItemRecord printCtx, long price, long sum) throws Exception
    {
        byte bytes[];
        String lbl;
        // The job's template bytes take precedence; without a job or a template, the built-in
        // default is used.
        if ((job != null) && ( ( bytes = job.templateData ) != null ))
        {
            lbl = new String (bytes, AppContext.defaultCharset);
        }
        else
        {
            // JSONObject.quote escapes the name for a JSON string. Cutting its first and last
            // character removes the added quotes, because the name lands inside quotes already
            // present in labelJsonHead; A "B" becomes A \"B\".
            String orgTitle = AppContext.zReportSettings.templates.header.text;
            // The organization name (the first header line of the main printer's receipts), or
            // the placeholder, becomes the second "data" entry, which the template item with
            // "data":"1" shows.
            lbl = labelJsonHead + (((orgTitle != null) && !orgTitle.isEmpty()) ? JSONObject.quote(orgTitle).substring(1, JSONObject.quote(orgTitle).length() - 1) : placeholderText) + labelJsonTail;
        }

        // A responseLength of 0 means the program is sent and no reply is read.
        byte[] program = buildProgram (lbl, printCtx, price, sum);
        transmit (program, program.length, 0);
    }

}
