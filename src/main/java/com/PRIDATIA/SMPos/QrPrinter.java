package com.PRIDATIA.SMPos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;

// ESC/POS receipt printer driver
class QrPrinter extends TextPrinter
{
    // Replacement bytes for characters from 0xC0 upwards
    private static final byte[] charMap = {};

    // Connection state
    private Channel connection;
    private Channel.Packet currentPacket = null;
    private int packetPos = 0;
    private byte[] statusBuf = new byte[256];
    private int statusCount;
    // Console dimensions
    private boolean highDensity = false;
    private int lineWidth2, lineHeight;
    private byte[] lineBuffer;
    // Fonts and paints
    private TextPaint fontNormal, fontBold;
    private Paint.FontMetrics fontMetrics;
    private int charHeight, charWidth;
    private boolean initialized = false;
    private int[] logoPixels = null;
    private int logoWidth, logoHeight;
    private long lastFeedNanos;
    private byte[] chunkBuf = new byte[512];

    // ------------------------------------------------------------------------

    QrPrinter (Channel connection, Object ob)
    {
        link = new ConnectionCallbacks();
        this.connection = connection;
        config = (AppContext.ZReportSettings) ob;
    }

    // Get single byte from connection with timeout
    private final int readByte(int timeout) throws Exception
    {
        if (connection == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
        }
        if (currentPacket != null && currentPacket.writePos > packetPos) {
            // We already have some data
        }
        else {
            // Get a first packet from queue
            synchronized (link.queueLock) {
                if (link.receiveQueue == null) {
                    link.queueLock.wait(timeout);
                }
                Channel.Packet packet = link.receiveQueue;
                if (packet == null) {
                    return -1;
                }
                currentPacket = packet;
                link.receiveQueue = packet.next;
            }
            packetPos = 0;
        }
        return (currentPacket.data[packetPos++] & 255);
    }

    // Encode string into bytes of the printer code page
    private static final byte[] encodeCodePage(String s)
    {
        byte[] data = s.getBytes(AppContext.defaultCharset);
        for (int i = 0; i < data.length; i++) {
            int c = (data[i] & 255);
            if (c < 0xa0) {
                continue;
            }
            if (c >= 0xc0) {
                data[i] = charMap[c - 0xc0];
                continue;
            }
            // Check few special characters
            switch (c) {
                case 0xa5:
                    data[i] = (byte) 0xbd;
                    break;
                case 0xa8:
                    data[i] = (byte) 0xb3;
                    break;
                case 0xaa:
                    data[i] = (byte) 0xb4;
                    break;
                case 0xaf:
                    data[i] = (byte) 0xb7;
                    break;
                case 0xb8:
                    data[i] = (byte) 0xa3;
                    break;
                case 0xba:
                    data[i] = (byte) 0xa4;
                    break;
                case 0xbf:
                    data[i] = (byte) 0xa7;
                    break;
                case 0xb2:
                    data[i] = (byte) 0xb6;
                    break;
                case 0xb3:
                    data[i] = (byte) 0xa6;
                    break;
                case 0xb4:
                    data[i] = (byte) 0xad;
                    break;
            }
        }
        return data;
    }

    // Render a QR code with the following text lines placed beside it
    private final void layoutLabeledQr(ArrayList lines, PrintLine lineItem) throws WriterException
    {
        BitMatrix matrix = encodeQr(lineItem.text);
        BarcodeEncoder renderer = new BarcodeEncoder();
        Bitmap bitmap = renderer.createBitmap(matrix);
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * 3, bitmap.getHeight() * 3, false);
        int size = bitmap.getWidth() / 3;
        // Calculate maximum size that is supported
        int size2 = bitmap.getWidth();
        int sz = lineWidth2 - size2;
        int height = ((lineHeight + size2 - 1) / lineHeight) * lineHeight;
        int top = (height - size2 + 1) / 2;
        // Check out next line items
        int y = lineHeight;
        ArrayList<PrintLine> qrLines = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            // Check if we have place for another line
            if (y > height) {
                // No, let's exit
                break;
            }
            PrintLine li2 = (PrintLine) lines.get(i);
            if (li2.hidden || li2.width != lineItem.width) {
                continue;
            }
            if (li2.text == null || li2.text.isEmpty()) {
                continue;
            }
            // Check if string is ok in existing box
            if (li2.text.length() * 12 <= sz) {
                // Insert item and move on
                qrLines.add(li2);
                y += lineHeight;
            }
            else {
                // Need to split string
                String[] words = li2.text.split(" ");
                // Join short words to the following ones
                for (int j = 0; j < words.length - 1; j++) {
                    if (words[j].length() < 5) {
                        words[j + 1] = words[j] + " " + words[j + 1];
                        words[j] = null;
                    }
                }
                for (int j = 0; j < words.length; j++) {
                    if (words[j] != null) {
                        y += lineHeight;
                    }
                }
                // Stop, if no longer fits
                if (y > height) {
                    break;
                }
                for (int j = 0; j < words.length; j++) {
                    if (words[j] != null) {
                        qrLines.add(new PrintLine(words[j], li2.centered, li2.bold, li2.italic));
                    }
                }
            }
            // Finally, remove item from main collection
            lines.remove(i);
            i--;
        }
        // Stop, if no layouts to process
        if (qrLines.size() == 0) {
            lineItem.width = 0;
            return;
        }
        // Render a listing image
        Bitmap imageComposite = Bitmap.createBitmap(lineWidth2, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imageComposite);
        canvas.drawColor(0xffffffff);
        // Insert QR code and text lines
        canvas.drawBitmap(bitmap, 0, top, null);
        y = (height - qrLines.size() * lineHeight) / 2;
        for (PrintLine li2 : qrLines) {
            String ln = li2.text;
            int left;
            if (li2.centered) {
                left = (sz - ln.length() * 12) / 2;
            } else {
                left = 0;
            }
            left += size2;
            canvas.drawText(ln, left, y - fontMetrics.top,
                    (!li2.bold && !li2.italic) ? fontNormal : fontBold);
            y += lineHeight;
        }
        lineItem.image = imageComposite;
        lineItem.width = 0;
    }

    // Get device handler
    static final AppContext.DeviceHandler createModel()
    {
        return new AppContext.DeviceHandler(5, "") {
            {
                hasStatus = true;
                supportsNetwork = true;
                defaultPort = 9100;
                hasNetwork = hasNetPort = hasBluetooth = hasSerialPorts = true;
                supportsQr = true;
                supportsBitmap = true;
                supportsBarcodes = true;
                supportsCut = true;
                supportsDrawer = true;
                supportsCodePage = true;
                supportsSound = true;

                autoFeed = false;
            }

            @Override
            Object handleEvent(Channel src, Object sender)
            {
                return new QrPrinter(src, sender);
            }

            @Override
            boolean matchesIds(short vendorId, short productId)
            {
                boolean matched;

                if (vendorId == 0x0619 && productId == 0x0127) {
                    matched = true;
                }
                else if (vendorId == 0x0416 && productId == 0x5011) {
                    matched = true;
                }
                else if (vendorId == 0x0483 && productId == 0x5743) {
                    matched = true;
                }
                else if (vendorId == 0x4348 && productId == 0x5584) {
                    matched = true;
                }
                else if (vendorId == -1 && productId == -32) {
                    matched = true;
                }
                else {
                    matched = false;
                }
                return matched;
            }
        };
    }

    // Bitonal Bitmap conversion
    private final void ditherFloyd(int[] pixels, int width, int height)
    {
        for (int x = 0; x < width; x++) {
            // Process a column of pixels
            int y = 0;
            while (y < height) {
                int pos = y * width + x;
                int error = pixels[pos];
                // Assign black or white pixel
                if (error > 127) {
                    pixels[pos] = 255;
                    error = -(255 - error);
                }
                else {
                    pixels[pos] = 0;
                }
                // Update pixels around this one
                if (x + 1 < width) {
                    int pos0 = pos + 1;
                    int v = pixels[pos0] + (error * 4375 / 10000);
                    if (v < 0) {
                        v = 0;
                    }
                    else if (v > 255) {
                        v = 255;
                    }
                    pixels[pos0] = v;
                    if (y + 1 < height) {
                        int pos1 = pos0 + width;
                        v = pixels[pos1] + (error * 625 / 10000);
                        if (v < 0) {
                            v = 0;
                        }
                        else if (v > 255) {
                            v = 255;
                        }
                        pixels[pos1] = v;
                    }
                }
                // Left/bottom
                if (++y < height) {
                    int pos1 = y * width + x;
                    int v = pixels[pos1] + (error * 3125 / 10000);
                    if (v < 0) {
                        v = 0;
                    }
                    else if (v > 255) {
                        v = 255;
                    }
                    pixels[pos1] = v;
                    // Bottom/left
                    if (x > 0) {
                        pos1 -= 1;
                        v = pixels[pos1] + (error * 1875 / 10000);
                        if (v < 0) {
                            v = 0;
                        }
                        else if (v > 255) {
                            v = 255;
                        }
                        pixels[pos1] = v;
                    }
                }
            }
        }
    }

    // Create a QR code matrix
    private final BitMatrix encodeQr(String data) throws WriterException
    {
        HashMap<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.MARGIN, 4);
        MultiFormatWriter writer = new MultiFormatWriter();
        return writer.encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
    }

    // Initialize console fonts and dimensions
    private final void initFonts()
    {
        if (!config.printGraphics) return;

        // Setup sizes
        lineWidth = getWidthFor(false);
        lineWidth2 = 12 * lineWidth;
        lineHeight = 24;
        lineBuffer = new byte[8 + lineWidth2 * 3 + 3];
        Rect r = new Rect();
        // Setup text renderer
        fontNormal = new TextPaint();
        fontNormal.setTypeface(Typeface.MONOSPACE);
        fontNormal.setColor(0xff000000);
        AppContext.appContext.getResources().getDisplayMetrics();
        fontNormal.setTextSize(20.0f);
        // Setup bold font
        fontBold = new TextPaint(fontNormal);
        fontBold.set(fontNormal);
        fontBold.setFakeBoldText(true);
        // Setup main variables
        charHeight = (int) (fontNormal.getFontSpacing() + 0.9f);
        String ss = StringUtils.repeat(lineWidth, 'W');
        fontNormal.getTextBounds(ss, 0, lineWidth, r);
        charWidth = r.right;
        fontMetrics = fontNormal.getFontMetrics();
    }

    // Figure out how many characters can fit onto single specified line
    private final void updateGeometry()
    {
        if (config.printGraphics) return;

        highDensity = (config.compact && config.savePaper);
        lineWidth = getWidthFor(highDensity);
        lineWidth2 = 12 * lineWidth;
        lineHeight = 24;
        if (highDensity) {
            lineWidth2 = 9 * lineWidth;
        }
        lineBuffer = new byte[8 + lineWidth2 * 3 + 3];
    }

    // Print a downloaded bit image in mode 3
    private final void printRasterLow(int[] pixels, int width, int height)
    {
        printRasterMode(pixels, width, height, (byte) 0x03);
    }

    // Print a downloaded bit image in the given mode
    private final void printRasterMode(int[] pixels, int width, int height, byte mode)
    {
        // Select maximum dots per line
        int max = lineWidth * 6 - 1;
        // Limit width
        int width_0 = width;
        if (width_0 > max) {
            width_0 = max;
        }
        // Adjust offset to fit at least 8 vertical dots
        int offset = 8 - (width_0 % 8);
        if (offset == 8) {
            offset = 0;
        }
        width_0 += offset;
        if (width_0 <= max) {
            max = width_0;
        } else {
            // Over the limit: cropped to whole bytes, with no padding
            max -= max % 8;
            offset = 0;
        }
        width_0 = max;
        // Width in bytes
        width_0 /= 8;
        // Prepare buffer to hold bitmap data
        int height_0 = (height + 7) / 8;
        byte[] buf = new byte[8 * width_0 * height_0 + 4];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = 0;
        }
        // Prepare header and offset
        buf[0] = (byte) 0x1D;
        buf[1] = (byte) '*';
        buf[2] = (byte) width_0;
        buf[3] = (byte) height_0;
        int pos = 4 + height_0 * offset;
        // Cycle through columns of source bitmap
        int w = max - offset;
        for (int x = 0; x < w; x++) {
            // Cycle through rows of source bitmap
            byte b1 = (byte) 0x80;
            for (int y = 0; y < height; y++) {
                // Check if we have a black dot here
                int c = pixels[x + y * width];
                if (c < 127) {
                    buf[pos] |= b1;
                }
                // Advance row of 8 bits
                b1 = (byte) ((b1 & 0xFF) >> 1);
                if (b1 == 0) {
                    // Avoid line feeds
                    if (buf[pos] == 10) {
                        buf[pos] = 9;
                    }
                    // Avoid EOTs
                    if (buf[pos] == 4) {
                        buf[pos] = 8;
                    }
                    pos++;
                    b1 = (byte) 0x80;
                }
            }
            // Avoid line feeds at last incomplete row
            if (pos < buf.length) {
                // Avoid line feeds
                if (buf[pos] == 10) {
                    buf[pos] = 9;
                }
                // Avoid EOTs
                if (buf[pos] == 4) {
                    buf[pos] = 8;
                }
            }
            // Advance next after colum if current is not complete
            if (b1 != (byte) 0x80) {
                pos++;
            }
        }
        // Send in chunks
        byte[] buf1 = new byte[512];
        for (int i = 0; i < pos; i += buf1.length) {
            int j = pos - i;
            if (j > buf1.length) {
                j = buf1.length;
            }
            System.arraycopy(buf, i, buf1, 0, j);
            sendBytes(buf1, j, 0);
        }
        // Finalize image output
        buf[0] = (byte) 0x1D;
        buf[1] = (byte) '/';
        buf[2] = mode;
        sendBytes(buf, 3, 0);
    }

    // Print a bit image in 24-dot column mode
    private final void printRasterHigh(int[] pixels, int width, int height)
    {
        // Limit horizontal dots
        int max = lineWidth * 12 - 1;
        int w = width;
        if (w > max) {
            w = max;
        }
        // Prepare line buffer
        byte lineBuffer[] = new byte[8 + w * 3 + 1];
        // Set line spacing to 8 dots
        lineBuffer[0] = (byte) 0x1b;
        lineBuffer[1] = '3';
        lineBuffer[2] = 8;
        sendBytes(lineBuffer, 3, 0);
        byte[] buf = new byte[512];
        // Print bitmap
        int y = 0;
        while (y < height) {
            // Initialize line
            lineBuffer[0] = (byte) 0x1b;
            lineBuffer[1] = '*';
            lineBuffer[2] = 33;
            lineBuffer[3] = (byte) w;
            lineBuffer[4] = (byte) (w >> 8);
            for (int i = 0; i < w * 3; i++) {
                lineBuffer[5 + i] = 0;
            }
            // Send a row of 24 dots
            byte b1 = (byte) 0x80;
            for (int x = 0; x < w; x++) {
                // Check black pixels
                if (pixels[x + width * y] <= 127) {
                    lineBuffer[5 + x * 3] |= b1;
                }
                if (y + 8 < height) {
                    if (pixels[(y + 8) * width + x] <= 127) {
                        lineBuffer[5 + x * 3 + 1] |= b1;
                    }
                }
                if (y + 16 < height) {
                    if (pixels[x + width * (y + 16)] <= 127) {
                        lineBuffer[5 + x * 3 + 2] |= b1;
                    }
                }
                // Advance to next bit
                if (x + 1 == w) {
                    b1 = (byte) ((b1 & 0xFF) >> 1);
                    y++;
                    if (b1 == 0 || y >= height) {
                        break;
                    }
                    x = -1;
                }
            }
            // Avoid line feeds and EOTs
            for (int i = 0; i < w * 3; i++) {
                int pos = 5 + i;
                if (lineBuffer[pos] == 10) {
                    lineBuffer[pos] = 9;
                }
                if (lineBuffer[pos] == 4) {
                    lineBuffer[pos] = 8;
                }
            }
            // Send line and advance to next one
            y += 16;
            int pos = 5 + w * 3;
            lineBuffer[pos++] = 0x1B;
            lineBuffer[pos++] = 'J';
            lineBuffer[pos++] = 24;
            for (int i = 0; i < pos; i += buf.length) {
                int j = pos - i;
                if (j > buf.length) {
                    j = buf.length;
                }
                System.arraycopy(lineBuffer, i, buf, 0, j);
                sendBytes(buf, j, 0);
            }
        }
        // Reset line feed mode
        lineBuffer[0] = 0x1B;
        lineBuffer[1] = '2';
        sendBytes(lineBuffer, 2, 0);
    }

    // Print a QR code as a bitmap at the given scale
    private final void printQrText(String text, int ncs, boolean center) throws WriterException
    {
        BitMatrix matrix = encodeQr(text);
        BarcodeEncoder renderer = new BarcodeEncoder();
        Bitmap image = renderer.createBitmap(matrix);
        if (ncs > 1) {
            image = Bitmap.createScaledBitmap(image, image.getWidth() * ncs, image.getHeight() * ncs, false);
        }
        if (center) {
            int y = 24;
            int sz = image.getWidth();
            int left = (lineWidth2 - sz) / 2;
            if (left > 0) {
                int height = ((sz + y - 1) / y) * y;
                int top = (height - sz + 1) / 2;
                // Render a listing image
                Bitmap imageComposite = Bitmap.createBitmap(left + sz, top + sz, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(imageComposite);
                canvas.drawColor(0xffffffff);
                canvas.drawBitmap(image, left, top, null);
                image = imageComposite;
            }
        }
        printBitmap(image);
    }

    // Print a line of text using current fonts
    private final void printTextLine(String s, boolean centered, boolean wide, boolean online)
    {
        if (s == null || s.isEmpty()) {
            // Feed line
            lineBuffer[0] = 0x1B;
            lineBuffer[1] = 'J';
            lineBuffer[2] = (byte) lineHeight;
            sendBytes(lineBuffer, 3, 0);
            return;
        };
        // Limit line length
        if (s.length() > lineWidth) {
            s = s.substring(0, lineWidth);
        }
        // Render a line image
        float indent = 0;
        if (centered) {
            indent = (lineWidth - s.length()) / 2.0f;
            if (indent > 0) {
                indent = charWidth * indent / lineWidth;
            }
            else {
                indent = 0;
            }
        }
        Bitmap imageRaw = Bitmap.createBitmap(charWidth, charHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imageRaw);
        canvas.drawColor(0xffffffff);
        canvas.drawText(s, indent, 0 - fontMetrics.top,
                (!wide && !online) ? fontNormal : fontBold);
        Bitmap image = imageRaw;
        // Resize image to single line if needed
        if (charHeight != lineHeight || charWidth != lineWidth2) {
            image = Bitmap.createScaledBitmap(image, lineWidth2, lineHeight, false);
        }
        // Convert to single line to bitmap
        int[] pixels = new int[lineWidth2 * lineHeight];
        image.getPixels(pixels, 0, lineWidth2, 0, 0, lineWidth2, lineHeight);
        sendRasterStrip(pixels, lineWidth2, lineHeight, 0, 0);
    }

    // Print a QR code with printer commands
    private final void printQrCode(String text)
    {
        byte[] buf;

        if (text == null || text.isEmpty()) {
            return;
        }
        // Center alignment
        buf = new byte[] { 27, 97, 49 };
        sendBytes(buf, 3, 0);
        // Send setup commands
        buf = new byte[] { };
        sendBytes(buf, 8, 0);
        // Store QR code data
        byte[] data = text.getBytes(AppContext.defaultCharset);
        int pos, len = data.length;
        if (len > 250) {
            len = 250;
        }
        buf = new byte[8 + len];
        pos = 0;
        buf[pos++] = (byte) 0x1D;
        buf[pos++] = (byte) '(';
        buf[pos++] = (byte) 'k';
        buf[pos++] = (byte) (3 + len);
        buf[pos++] = 0;
        buf[pos++] = '1';
        buf[pos++] = 'P';
        buf[pos++] = '0';
        // Place Qr code data
        for (int i = 0; i < len; i++) {
            buf[pos++] = data[i];
        }
        // Send data
        sendBytes(buf, pos, 0);
        // Send postfix
        buf = new byte[] { };
        sendBytes(buf, 6 + 3, 0);
        // Left alignment
        buf = new byte[] { 27, 97, 48 };
        sendBytes(buf, 3, 0);
    }

    // Print DataMatrix barcode
    private final void printDataMatrix(String text) throws Exception
    {
        // Compile matrix
        byte[][] m = QrEncoder.encodeMatrix(text, highDensity);
        if (m == null) {
            return;
        }
        // Copy into a bit grid with a blank border
        int adj = 8;
        BitGrid grid = new BitGrid(m.length + adj, m.length + adj);
        for (int y = 0; y < m.length; y++) {
            for (int x = 0; x < m.length; x++) {
                if (m[y][x] == 0) {
                    continue;
                }
                grid.set2(y + adj / 2, x + adj / 2);
            }
        }
        // Print bit grid
        int mode = config.barPrint;
        if (mode == 1 || mode == 2) {
            printBitGridHigh(grid);
        }
        else {
            printBitGridLow(grid);
        }
    }

    // Print bit grid as bitmap image
    private final void printBitGridLow(BitGrid grid) throws Exception
    {
        // Adjust sizes
        int lineWidth2 = lineWidth * 6;
        if (highDensity) {
            lineWidth2 = (int)((double) lineWidth * 4.5);
        }
        // Check if we have enough space for three dots per cell
        if (lineWidth2 < grid.width * 3) {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }
        // Center the grid horizontally
        int sz1 = (lineWidth2 - grid.width * 3) / 2;
        int sz2 = grid.width * 3 + sz1;
        // Print the grid
        byte[] buf = new byte[8 + sz2 + 1];
        // Set line spacing to 8 dots
        buf[0] = 0x1b;
        buf[1] = '3';
        buf[2] = 8;
        sendBytes(buf, 3, 0);
        // Cycle through rows of cells, four per printed line
        for (int y = 0; y < grid.height; y++) {
            // Init row
            buf[0] = 0x1B;
            buf[1] = '*';
            buf[2] = 0;
            buf[3] = (byte) sz2;
            buf[4] = (byte) (sz2 >> 8);
            // Clear left margin
            int pos = 5;
            int x = 0;
            while (x < sz1) {
                buf[pos] = 0;
                pos++;
                x++;
            }
            // Clean rectangle
            for (x = 0; x < grid.width * 3; x++) {
                buf[pos + x] = 0;
            }
            // Cycle horizontally and vertically
            byte b = (byte) 0x3fc0;
            for (;;) {
                // Cycle through cells
                for (x = 0; x < grid.width; x++) {
                     // Check black pixel
                    if (grid.cells[x + y * grid.width]) {
                        buf[pos + x * 3] |= b;
                        buf[pos + x * 3 + 1] |= b;
                        buf[pos + x * 3 + 2] |= b;
                    }
                }
                // Advance to next 2 dots
                b = (byte) (((int) b & 0xFF) >> 2);
                if (b == 0) {
                    break;
                }
                // Try next line of pixels
                y++;
                if (y >= grid.height) {
                    break;
                }
            }
            // End row
            pos += grid.width * 3;
            buf[pos++] = 0x1B;
            buf[pos++] = 'J';
            byte b1 = 8;
            buf[pos++] = b1;
            // Send row data
            sendBytes(buf, pos, 0);
        }
        // Finalize
        if (!highDensity) {
            buf[0] = 0x1B;
            buf[1] = '2';
            sendBytes(buf, 2, 0);
        }
        else {
            // Set line spacing to 16 dots
            buf[0] = 0x1b;
            buf[1] = '3';
            buf[2] = 16;
            sendBytes(buf, 3, 0);
        }
    }

    // Print bit grid as bitmap image
    private final void printBitGridHigh(BitGrid grid) throws Exception
    {
        // Adjust sizes
        int lineWidth2 = lineWidth * 6;
        // Check if we can use 2:1 horizontal scale
        if (lineWidth2 < grid.width * 2) {
            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
        }
        // Setup offset to center graphics
        int margin = 0;
        if (config.barPrint == 2) {
            margin = (lineWidth2 - grid.width * 2) / 2;
        }
        // Print grid
        int sz1 = 2 * grid.width + margin;
        int offset = 8 - (sz1 % 8);
        if (offset == 8) {
            offset = 0;
        }
        int sz2 = offset + margin + 2 * grid.width;
        // Width in bytes
        int w1 = sz2 / 8;
        int w2 = 4 * grid.height;
        w2 = (w2 + 7) / 8;
        // Prepare buffer
        byte[] buf = new byte[8 * w1 * w2 + 4];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = 0;
        }
        // Prepare header and offset
        buf[0] = (byte) 0x1D;
        buf[1] = (byte) '*';
        buf[2] = (byte) w1;
        buf[3] = (byte) w2;
        // Cycle through columns, two per cell
        int pos = 4 + w2 * (margin + offset);
        for (int x = 0; x < grid.width * 2; x += 1) {
            int xx = x / 2;
            // Each cell is four dots high
            byte b1 = (byte) 0xff0;
            for (int y = 0; y < grid.height; y++) {
                // Check black pixel
                if (grid.cells[xx + y * grid.width]) {
                    buf[pos] |= b1;
                }
                // Advance to next bit
                b1 = (byte) ((b1 & 0xFF) >> 4);
                if (b1 == 0) {
                    pos++;
                    b1 = (byte) 0xff0;
                }
            }
            // Advance to next BYTE if needed
            if (b1 != (byte) 0xff0) {
                pos++;
            }
        }
        // Send bitmap
        byte[] buf1 = new byte[512];
        for (int i = 0; i < pos; i += buf1.length) {
            int j = pos - i;
            if (j > buf1.length) {
                j = buf1.length;
            }
            System.arraycopy(buf, i, buf1, 0, j);
            sendBytes(buf1, j, 0);
        }
        // Print buffer
        buf[0] = (byte) 0x1D;
        buf[1] = (byte) '/';
        buf[2] = (byte) 1;
        sendBytes(buf, 3, 0);
    }

    // Send a bit raster strip of up to 24 dots
    private final void sendRasterStrip(int[] pixels, int lineWidth2, int lineHeight,
                                       int imageOffset, int strWidth)
    {
        if (lineHeight <= 0) {
            return;
        }
        int height = 24;
        if (lineHeight > height) {
            lineHeight = height;
        }
        // Line spacing: given explicitly or the strip height
        if (strWidth == 0) {
            if (lineHeight != 0) {
                height = lineHeight;
            }
        }
        else {
            height = strWidth;
        }
        // Clear output buffer
        Arrays.fill(lineBuffer, (byte) 0);
        // Init header
        byte[] buf = lineBuffer;
        buf[0] = (byte) 0x1B;
        buf[1] = '3';
        buf[2] = (byte) height;
        buf[3] = (byte) 0x1B;
        buf[4] = '*';
        buf[5] = 33;
        buf[6] = (byte) lineWidth2;
        buf[7] = (byte) (lineWidth2 >> 8);
        // Render three bands of 8 dots each
        int src = imageOffset * lineWidth2;
        for (int band = 0; band < 3; band++) {
            for (byte b = (byte) 0x80; b != 0 && lineHeight > 0; b = (byte) ((b >> 1) & 0x7f), lineHeight--) {
                for (int i = 0; i < lineWidth2; i++, src++) {
                    int clr = pixels[src];
                    clr = (((clr >> 16) & 255) + ((clr >> 8) & 255) + (clr & 255) +
                            (255 - ((clr >> 24) & 255)) * 3) / 3;
                    if (clr < 0) {
                        clr = 0;
                    }
                    else if (clr > 255) {
                        clr = 255;
                    }
                    // Check non-white pixel
                    if (clr < 200) {
                        buf[8 + i * 3 + band] |= b;
                    }
                }
            }
        }
        // Feed after the strip
        int pos = 8 + lineWidth2 * 3;
        buf[pos++] = 0x1B;
        buf[pos++] = 'J';
        int ch = config.textWidth;
        if (ch >= 1000) {
            buf[pos++] = 0;
        }
        else {
            buf[pos++] = (byte) height;
        }
        // Send buffer in chunks
        for (int i = 0; i < pos;) {
            int j = pos - i;
            if (j > chunkBuf.length) {
                j = chunkBuf.length;
            }
            System.arraycopy(buf, i, chunkBuf, 0, j);
            sendBytes(chunkBuf, j, 0);
            i += j;
        }
    }

    // Send packet
    // - statusRead > 0 reads that many status bytes, waiting up to 1s for each
    // - statusRead < 0 reads whatever arrives, waiting up to 50ms for each byte
    private final synchronized void sendBytes(byte[] data, int count, int statusRead)
    {
        try {
            Channel.Packet packet = null, reply = null;
            try {
                if (connection == null) {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
                }
                // Discard current queue
                link.clearQueue();
                if (currentPacket != null) {
                    currentPacket.recycle();
                    currentPacket = null;
                }
                // We'll be either waiting for a response or checking status
                if (statusRead != 0) {
                    link.waiting = true;
                }
                // Prepare packet for sending
                packet = Channel.Packet.obtain();
                System.arraycopy(data, 0, packet.data, 0, count);
                packet.writePos = count;
                // Send packet
                if (connection != null) {
                    reply = connection.exchange(packet);
                }
                else {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
                }
                // Return now if no response is needed
                if (statusRead == 0) {
                    return;
                }
                // Try to get a response
                if (statusRead < 0) {
                    // Wait for data to arrive
                    int ch = readByte(50);
                    if (ch < 0) {
                        // Got no data from FP
                        throw new Exception(AppContext.getResourceString(R.string.e_fptimeout));
                    }
                    statusBuf[0] = (byte) ch;
                    statusCount = 1;
                    while (statusCount < 256) {
                        ch = readByte(50);
                        if (ch < 0) {
                            // Got no data from FP
                            break;
                        }
                        statusBuf[statusCount] = (byte) ch;
                        statusCount++;
                    };
                    return;
                }
                // Check status
                statusCount = 0;
                while (statusCount < statusRead) {
                    int ch = readByte(1000);
                    if (ch < 0) {
                        // Got no data from FP
                        throw new Exception(AppContext.getResourceString(R.string.e_fptimeout));
                    }
                    statusBuf[statusCount] = (byte) ch;
                    statusCount++;
                }
            }
            finally {
                if (reply != null) {
                    reply.recycle();
                }
                if (packet != null) {
                    packet.recycle();
                }
                // Drop receive queue
                link.clearQueue();
            }
        }
        catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // ------------------------------------------------------------------------

    // PrintDriver project specific overrides
    //

    // Lay out QR codes with their labels in graphic mode
    @Override
    final ArrayList prepareLines(ArrayList lines) throws WriterException
    {
        if (!config.printGraphics) {
            return lines;
        }
        boolean repeat;
        do {
            repeat = false;
            for (int i = 0; i < lines.size(); i++) {
                PrintLine li = (PrintLine) lines.get(i);
                if (!li.hidden || li.width == 0 || li.image != null) {
                    continue;
                }
                // Process QR code
                layoutLabeledQr(lines, li);
                // Force item re-parse
                repeat = true;
                break;
            }
        }
        while (repeat);
        // Return processed
        return lines;
    }

    // Check if printer is busy
    @Override
    final boolean isBusy()
    {
        return false;
    }

    // Feed paper before cut
    @Override
    final void flushBody()
    {
        int n = config.paperFeed;
        if (n >= 1000) {
            n -= 1000;
        }
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                if (i >= 20) {
                    break;
                }
                addTextLine(" ");
            }
        }
        else {
            addTextLine("");
            addTextLine("");
            addTextLine("");
            addTextLine("");
            Channel.ConnectionParams params = connection.params;
            if (params.baudRate == 1 || params.baudRate == 2) {
                addTextLine("");
            }
            if (config.printGraphics || highDensity) {
                addTextLine("");
            }
        }
        if (config.paperFeed < 1000) {
            // Send finishing command
            byte[] buf = new byte[] {
            };
            sendBytes(buf, 3, 0);
        }
        lastFeedNanos = 0;
        config.compact = false;
    }

    // Not supported by this printer
    @Override
    boolean onGroup(CacheSyncer.CheckTotals group, long object)
    {
        return false;
    }

    // Print a line set by current printer plugin
    @Override
    final void addLine(String text, boolean centered, boolean bold, boolean wide)
    {
        try {
            PrintLine item = new PrintLine(text, centered, bold, wide);
            if (inCheck) {
                checkLines.add(item);
            }
            else {
                reportLines.add(item);
            }
            if (config.printGraphics) {
                printTextLine(text, centered, wide, bold);
                return;
            }
            int ncs;
            byte[] lineBuffer = new byte[64];
            // Check paper status if configured
            int check = config.checkPaper;
            if (check == 1) {
                lineBuffer[0] = 0x1D;
                lineBuffer[1] = 'r';
                lineBuffer[2] = 1;
                synchronized (this) {
                    wait(1);
                }
                sendBytes(lineBuffer, 3, 1);
                if ((statusBuf[0] & 0x0F) != 0) {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpmsg_header) +
                            " " + AppContext.getResourceString(R.string.e_fpmsg_outofpaper));
                }
            }
            else if (check == 2) {
                lineBuffer[0] = 0x10;
                lineBuffer[1] = 0x04;
                lineBuffer[2] = 0x04;
                sendBytes(lineBuffer, 3, 1);
                if ((statusBuf[0] & 0x6C) != 0) {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpmsg_header) +
                            " " + AppContext.getResourceString(R.string.e_fpmsg_outofpaper));
                }
            }
            if (System.nanoTime() > lastFeedNanos + 1000000000L) {
                updateGeometry();
                // Set code page if we can handle that
                ncs = config.codePage;
                int pos = 0;
                if (ncs >= 1000) {
                    ncs -= 1000;
                    if (!config.printGraphics) {
                        lineBuffer[pos++] = 0x1c;
                        lineBuffer[pos++] = 0x2e;
                    }
                }
                if (ncs >= 256) {
                    ncs = 0;
                }
                lineBuffer[pos++] = 0x1B;
                lineBuffer[pos++] = 't';
                lineBuffer[pos++] = (byte) ncs;
                // Set line spacing
                if (!highDensity) {
                    lineBuffer[pos++] = 0x1b;
                    lineBuffer[pos++] = '2';
                }
                else {
                    lineBuffer[pos++] = 0x1b;
                    lineBuffer[pos++] = '3';
                    lineBuffer[pos++] = 16;
                }
                // Left alignment
                lineBuffer[pos++] = 0x1b;
                lineBuffer[pos++] = 'a';
                lineBuffer[pos++] = 0x30;
                sendBytes(lineBuffer, pos, 0);
            }
            lastFeedNanos = System.nanoTime();
            // Adjust width
            int w = lineWidth;
            if (wide) {
                w /= 2;
            }
            // Get binary representation of text
            byte[] data;
            if (config.codePage == 256) {
                data = encodeCodePage(text);
            }
            else if (config.autoCodePage) {
                data = text.getBytes(AppContext.defaultCharset);
            }
            else {
                data = StringUtils.toBytes(text);
            }
            int sz = (data == null) ? 0 : data.length;
            // Center text
            int indent = 0;
            if (sz <= w) {
                if (centered) {
                    indent = (w - sz) / 2;
                    w = sz;
                }
            }
            else {
                sz = w;
            }
            // Prepare title
            byte[] buf1 = new byte[3 + sz + indent + 2 + 5];
            int pos = 0;
            buf1[pos++] = 0x1B;
            buf1[pos++] = '!';
            buf1[pos++] = 0;
            if (!highDensity) {
                if (wide) {
                    buf1[2] |= 32;
                }
                if (bold) {
                    buf1[2] |= 16;
                }
            }
            else {
                buf1[2] |= 1;
                if (wide) {
                    buf1[2] |= 32;
                }
                if (bold) {
                    buf1[2] |= 8;
                }
            }
            // Indent if needed
            for (int i = 0; i < indent; i++) {
                buf1[pos++] = ' ';
            }
            // Print parsed data
            for (int i = 0; i < sz; i++) {
                int c = data[i];
                if (c < 32 && c >= 0) {
                    c = 32;
                }
                buf1[pos++] = (byte) c;
            }
            // End the line
            buf1[pos++] = '\n';
            sendBytes(buf1, pos, 0);
        }
        catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Not used
    @Override
    final void writeLine(int w, String text)
    {
    }

    // Return line width in characters for specific printer
    @Override
    int getWidthFor(boolean compacted)
    {
        int width = config.textWidth;
        if (width >= 1000) {
            width -= 1000;
        }
        if (width <= 16) {
            width = 32;
        }
        if (!config.printGraphics && !compacted) {
            if (config.savePaper) {
                width = 9 * width / 12;
            }
        }
        return width;
    }

    // Check if printer is in ready state
    @Override
    boolean isReady()
    {
        return !config.printGraphics;
    }

    // Print a PDF417 barcode
    final void printPdf(String text)
    {
        byte[] buf;

        if (text == null || text.isEmpty()) {
            return;
        }
        // Send setup commands
        buf = new byte[] { };
        sendBytes(buf, 3, 0);
        // Prepare header
        byte[] data = text.getBytes(AppContext.defaultCharset);
        int pos, len = data.length;
        if (len > 250) {
            len = 250;
        }
        buf = new byte[7 + len];
        pos = 0;
        buf[pos++] = 0x1B;
        buf[pos++] = 'Z';
        buf[pos++] = 0;
        buf[pos++] = (highDensity) ? (byte) 'L' : (byte) 'M';
        buf[pos++] = 4;
        buf[pos++] = (byte) len;
        buf[pos++] = 0;
        // Place PDF data
        for (int i = 0; i < len; i++) {
            buf[pos++] = data[i];
        }
        // Send data
        sendBytes(buf, pos, 0);
    }

    // Kick cash drawer
    @Override
    final void kickDrawer()
    {
        try {
            AppContext.screenHandler.pulse(0, 200);
        }
        catch (Exception ex) {
            // Ignore
        }
        try {
            Channel.ConnectionParams params = connection.params;
            if (params.type != 0 || params.subtype != 0) {
                if (params.baudRate != 1 && params.baudRate != 2) {
                    // Send a command to cash drawer
                    byte[] data = new byte[] { };
                    sendBytes(data, 5, 0);
                }
            }
        }
        catch (Exception ex) {
            // Ignore
        }
    }

    // Render and send bar codes and graphics
    @Override
    final void printRaw(String text) throws Exception
    {
        if (config.printGraphics) {
            // QR code at 3x scale
            printQrText(text, 3, true);
        }
        else {
            switch (config.barPrint) {
                case 1:
                case 2:
                case 6:
                    printDataMatrix(text);
                    break;
                case 4:
                    printQrCode(text);
                    break;
                case 5:
                    printQrText(text, 4, true);
                    break;
                case 3:
                    printPdf(text);
                    break;
                default:
                    // Normal at 3x scale
                    printQrText(text, 3, true);
                    break;
            }
        }
    }

    // Send bitmap image to print
    @Override
    final void printBitmap(Bitmap bitmap)
    {
        // Resize bitmap to maximum width
        int w = bitmap.getWidth();
        if (w > lineWidth2) {
            w = lineWidth2;
            int h = bitmap.getHeight();
            h = h * lineWidth2 / bitmap.getWidth();
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
        }
        // Render bitmap into a mono array and convert to strip
        int w2 = w = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[w * height];
        bitmap.getPixels(pixels, 0, w2, 0, 0, w, height);
        // Send raster strip by line
        for (int i = 0; i < height; i += 24) {
            int j = height - i;
            if (j > 24) {
                j = 24;
            }
            sendRasterStrip(pixels, w, j, i, 0);
        }
    }

    // Print logo image
    @Override
    void beginBlock()
    {
        try {
            if (!initialized) {
                updateGeometry();
                initialized = true;
                if (lineWidth == 0) {
                    return;
                }
                // Try to load logo
                File file = StringUtils.findFile(AppContext.getProfileSubdir(""), "logo");
                if (file == null) {
                    return;
                }
                FileInputStream logoStream = new FileInputStream(file);
                Bitmap bitmap;
                try {
                    bitmap = BitmapFactory.decodeStream(logoStream);
                } finally {
                    logoStream.close();
                }
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                logoWidth = bitmap.getWidth();
                logoHeight = bitmap.getHeight();
                // Skip if empty
                if (logoWidth < 1 || logoHeight < 1) {
                    return;
                }
                // Adjust this to a maximum width
                if (logoWidth > lineWidth * 12) {
                    logoHeight = logoHeight * lineWidth * 12 / logoWidth;
                    logoWidth = lineWidth * 12;
                    bitmap = Bitmap.createScaledBitmap(bitmap, logoWidth, logoHeight, false);
                }
                // Convert into a printable buffer
                int[] pixels = new int[logoWidth * logoHeight];
                bitmap.getPixels(pixels, 0, logoWidth, 0, 0, logoWidth, logoHeight);
                int min = logoWidth * logoHeight;
                int m = 0, c = 0, d = 0;
                for (int i = 0; i < min; i++) {
                    int v = pixels[i];
                    // Desaturate
                    int clr = (((v >> 16) & 255) + ((v >> 8) & 255) + (v & 255) +
                            (255 - ((v >> 24) & 255)) * 3) / 3;
                    // Clamp
                    if (clr < 0) {
                        clr = 0;
                    }
                    if (clr > 255) {
                        clr = 255;
                    }
                    pixels[i] = clr;
                    // Count gradient
                    if (clr > 225) {
                        m++;
                    }
                    else if (clr < 30) {
                        c++;
                    }
                    else {
                        d++;
                    }
                }
                // Check if we'll have to dither
                if (Math.min(m, c) < d) {
                    ditherFloyd(pixels, logoWidth, logoHeight);
                }
                // All set: render logo to bitmap buffer
                logoPixels = pixels;
            }
            if (logoPixels == null) {
                return;
            }
            if (logoWidth <= lineWidth * 6) {
                printRasterLow(logoPixels, logoWidth, logoHeight);
            }
            else {
                printRasterHigh(logoPixels, logoWidth, logoHeight);
            }
        }
        catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }

    // Rethrow any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    // Helper class for bit grid data
    private static final class BitGrid
    {
        // Constructor
        BitGrid(int w, int h)
        {
            width = w;
            height = h;
            cells = new boolean[width * height];
            for (int i = 0; i < width * height; i++) {
                cells[i] = false;
            }
        }

        // Dimensions of the table
        int width, height;
        // 2-dimensional array of booleans
        boolean[] cells;

        // Set cell
        void set2(int x, int y)
        {
            cells[x + y * width] = true;
        }
    };

    // Connection class to reset printer's field when connection closes
    private final class ConnectionCallbacks extends Channel
    {
        // Stop and close current connection safely
        @Override
        void stopIfConnected()
        {
            connection = null;
            super.stopIfConnected();
        }

        @Override
        void close()
        {
            connection = null;
            super.close();
        }

        @Override
        Channel.Packet enqueue(Channel.Packet item)
        {
            return super.enqueue(item);
        }

        @Override
        void startTransport() throws Exception
        {
            // Set up connection parameters
            byte parity = 2;
            if (connection.params.type == 4 &&
                    AppContext.deviceManager != null) {
                parity = AppContext.deviceManager.protocolFor(connection.params.address);
            }
            connection.params.parity = parity;
            connection.params.dataBits = 0;
            connection.params.timeout = 10;
            connection.params.lastError = 20000;
            connection.startTransport();
            if (config.isNetworkPort) {
                // Network printer: open the TCP connection to the configured host and port
                String s = config.netIp;
                if (s == null || s.isEmpty()) {
                    s = "";
                }
                connection.write(StringUtils.toAddressBytes(s), config.netPort);
            }
            connected = true;
            initFonts();
            // Cancel double-byte character mode
            if (connection.params.baudRate == 1 ||
                    connection.params.baudRate == 2) {
                sendBytes(new byte[] { 0x1C, 0x2E }, 2, 0);
            }
        }
    }

}
