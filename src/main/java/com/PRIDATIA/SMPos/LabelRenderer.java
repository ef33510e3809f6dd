/*
 * Renders a product label from a JSON template into a bitmap and prints it as a series of 24-dot
 * bit-image strips over a printer channel. The handler from descriptor() builds a LabelRenderer
 * for matching USB ids. LabelConnection.startTransport configures and opens the wrapped channel,
 * then initPaint allocates printBuffer. print chooses a template and renderLabel draws its items
 * onto the shared labelBitmap/labelCanvas. sendBitmap then cuts the result into strips that
 * buildBitmapCommand encodes and sendCommand transmits. buildBitmapCommand writes into printBuffer
 * without checking it, so startTransport has to run before print.
 */
package com.PRIDATIA.SMPos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import org.bouncycastle.util.encoders.Hex;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The inherited connection field is replaced by a LabelConnection wrapper, while the real
 * transport is held in connection2.
 */
class LabelRenderer extends PrinterManager2.PrinterSession {

    /**
     * The handler's handleEvent casts nothing itself, but the constructor casts sessionContext to
     * PrinterManager2, so the context passed in must be one.
     */
    static final AppContext.DeviceHandler descriptor() {
        return new AppContext.DeviceHandler(2, "ESC Label") {
            {
                usesLink = true;
            }

            @Override
            Object handleEvent(Channel conn, Object sessionContext) {
                return new LabelRenderer(conn, sessionContext);
            }

            @Override
            boolean matchesIds(short vendorId, short productId) {
                if (vendorId == 0x0619 && productId == 0x0127) return true;
                if (vendorId == 0x0416 && productId == 0x5011) return true;
                if (vendorId == 0x0483 && productId == 0x5743) return true;
                if (vendorId == (short) 0x4348 && productId == 0x5584) return true;
                if (vendorId == (short) 0xFFFF && productId == (short) 0xFFE0) return true;
                return false;
            }
        };
    }

    /**
     * Holds one wrapped line of text with its left offset and the top of its line box; renderLines
     * turns that top into a baseline.
     */
    private static final class TextLine {
        String text;
        float x;
        float y;

        TextLine(String text, float x, float y) {
            this.x = x;
            this.y = y;
            this.text = new String(text);
        }
    }

    /**
     * labelBitmap is the label currently being drawn, and renderLabel replaces it for each label.
     * Every draw method paints through labelCanvas, and the Invert box reads a snapshot of this
     * bitmap.
     */
    Bitmap labelBitmap;
    Canvas labelCanvas;
    private int charWidth;
    private int charsPerLine;
    /**
     * Holds one complete strip command: 8 header bytes, 3 bytes per column and 3 trailing feed
     * bytes. initPaint sizes it as printWidth*3+12, so 480 dots give 1452 bytes, and renderLabel
     * derives the column limit back from this length.
     */
    private byte[] printBuffer;
    private Paint.FontMetrics fontMetrics;
    private TextPaint textPaint;
    private TextPaint boldTextPaint;
    private int lineSpacing;
    /**
     * Maximum strip width in dots. initPaint sets it to 480, renderLabel may lower it to the
     * template width, and sendBitmap scales wider bitmaps down to it.
     */
    private int printWidth;
    /**
     * Session context; its templateData, when present, replaces the built-in label template.
     */
    PrinterManager2 core;
    /**
     * The real channel. It becomes null when the wrapper is stopped or closed, and sendCommand and
     * readByteWithTimeout then throw the disconnected error.
     */
    private Channel connection2;

    /**
     * The packet being consumed by readByteWithTimeout and the index of its next unread byte;
     * sendCommand recycles and drops the packet before each command so stale bytes are never read
     * as a reply.
     */
    private Channel.Packet readBuffer;
    private int readPos;
    /**
     * Reply bytes collected by sendCommand; afterwards dataIndex holds how many were stored. A
     * positive reply length is limited by this 256-byte array.
     */
    private byte[] readBytes;
    private int dataIndex;
    private boolean hasPendingFlag;
    /**
     * Every write to the printer goes through this array, so no sendCommand call from
     * buildBitmapCommand carries more than 512 bytes.
     */
    private byte[] stripBuffer;

    /**
     * Sent together with '.' as the two-byte command that startTransport issues for link types 1
     * and 2.
     */
    private static final byte CMD_INIT = 0x1C;
    private static final byte CMD_LINE_SPACING = 0x33;    // Esc 3 n
    private static final byte CMD_BITIMAGE = 0x2A;        // Esc * m nl nh d...
    /**
     * initPaint sets this to 24, matching the 24 rows per strip that sendBitmap and
     * buildBitmapCommand use.
     */
    private int stripHeight;

    LabelRenderer(Channel conn, Object sessionContext) {
        readBuffer = null;
        readPos = 0;
        readBytes = new byte[256];
        hasPendingFlag = false;
        stripBuffer = new byte[512];

        // The renderer's receive queue and lock live on this wrapper, while outgoing bytes go
        // through connection2.exchange.
        connection = new LabelConnection();
        connection2 = conn;
        core = (PrinterManager2) sessionContext;
    }

    /**
     * Wraps the real channel. stopIfConnected and close clear connection2 before the base
     * behaviour runs, so later commands fail fast instead of using a closing transport.
     */
    private final class LabelConnection extends Channel {
        @Override
        void stopIfConnected() {
            connection2 = null;
            super.stopIfConnected();
        }

        @Override
        void close() {
            connection2 = null;
            super.close();
        }

        @Override
        Packet enqueue(Packet packet) {
            return super.enqueue(packet);
        }

        @Override
        void startTransport() throws Exception {
            // Type 4 takes its mode from deviceManager when one is present; every other case uses
            // mode 2.
            if (connection2.params.type == 4 &&
                    AppContext.deviceManager != null) {
                connection2.params.parity = AppContext.deviceManager.protocolFor(connection2.params.address);
            } else {
                connection2.params.parity = 2;
            }
            // The remaining parameters are fixed before the wrapped channel is started, because
            // startTransport on connection2 reads them.
            connection2.params.dataBits = 0;
            connection2.params.timeout = 10;
            connection2.params.lastError = 20000;
            connection2.startTransport();
            // connected is set only after the real transport has started without throwing.
            // initPaint then allocates printBuffer and the paints, which the print path needs.
            connected = true;
            initPaint();
            // No reply is awaited here (retLen 0), so a printer that answers nothing does not
            // block startup.
            if (connection2.params.type == 1 || connection2.params.type == 2) {
                sendCommand(new byte[]{CMD_INIT, '.'}, 2, 0);
            }
        }
    }

    /**
     * Returns the next received byte as 0..255, or -1 when none arrives. Bytes come from the
     * current packet until writePos is reached; then the next packet is taken from the wrapper's
     * receiveQueue under queueLock. The method waits at most once, for up to timeoutMs, and only
     * when the queue is empty.
     */
    private final int readByteWithTimeout(int timeoutMs) throws Exception {
        if (connection2 == null)
            throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));

        if (readBuffer == null || readBuffer.writePos <= readPos) {
            synchronized (connection.queueLock) {
                if (connection.receiveQueue == null) {
                    connection.queueLock.wait(timeoutMs);
                }
                Channel.Packet next = connection.receiveQueue;
                if (next == null) return -1;
                readBuffer = next;
                connection.receiveQueue = next.next;
            }
            readPos = 0;
        }
        return (readBuffer.data[readPos++] & 0xFF);
    }

    /**
     * Rotates through a Matrix with filtering into a new bitmap; for 90 or 270 degrees the width
     * and height are swapped, so a 100x40 input gives 40x100.
     */
    static Bitmap rotateBitmap(Bitmap bmp, float degrees){
        Bitmap result;
        Matrix mat = new Matrix();
        mat.postRotate(degrees);
        result = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);

        return result;
    }

    /**
     * Draws one 1D barcode. getString makes "type" mandatory and throws JSONException when it is
     * missing. Any type containing "EAN" gets a check digit appended to the data. "EAN8", "39",
     * "93" and "128" choose their formats, and every other type, including "EAN13", encodes as
     * EAN-13.
     */
    private void drawBarcode(JSONObject obj, String data) throws JSONException, FormatException, WriterException {
        String contents;
        String type;
        int readablePos;
        int bcRotation;
        byte bcWide;
        byte bcNarrow;
        int bcWidth;
        int bcHeight;
        int bcY;
        int bcX;

        bcX = obj.optInt("x", 0);
        bcY = obj.optInt("y", 0);
        bcWidth = obj.optInt("width", 0);
        bcHeight = obj.optInt("height", 0);
        bcWide = (byte) obj.optInt("wide", 0);
        bcNarrow = (byte) obj.optInt("narrow", 0);
        type = obj.getString("type");
        bcRotation = obj.optInt("rotation", 0);
        readablePos = obj.optInt("readable", 0);

        if (bcRotation != 90 && bcRotation != 180 && bcRotation != 270) bcRotation = 0;

        contents = type.contains("EAN") ? StringUtils.appendCheckDigit(data) : data;

        BarcodeFormat eanType = BarcodeFormat.EAN_13;
        switch (type) {
            case "EAN8":
                eanType = BarcodeFormat.EAN_8;
                break;
            case "39":
                eanType = BarcodeFormat.CODE_39;
                break;
            case "93":
                eanType = BarcodeFormat.CODE_93;
                break;
            case "128":
                eanType = BarcodeFormat.CODE_128;
                break;
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        // bcWidth and bcHeight are minimum sizes for the encoder. A width of 0, as in the built-in
        // template, gives the code's natural module width at one pixel per module.
        BitMatrix bitMatrix = writer.encode(contents, eanType, bcWidth, bcHeight);
        Bitmap bcBitmap = new BarcodeEncoder().createBitmap(bitMatrix);

        // For EAN codes, a white band covering the bottom third is painted between the side
        // margins, which leave 6% of the width for EAN-13 and 7% for others. On a 200-pixel-wide,
        // 90-high bitmap that whitens x 12..188 over the last 30 rows. The outer bars keep full
        // length, and with readable text the bottom 15 rows are also whitened full width.
        if (type.contains("EAN")) {
            Canvas bmp = new Canvas(bcBitmap);

            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setStyle(Paint.Style.FILL);

            float quietZone = (float) (bmp.getWidth() * (type.contains("13") ? 0.06 : 0.07));
            int barBandHeight = bcHeight / 3;

            float bTop = bmp.getHeight() - barBandHeight / 2.f;

            if (readablePos != 0) {
                bmp.drawRect(0, bTop, bmp.getWidth(), bmp.getHeight(), p);
            }

            bmp.drawRect(quietZone, bmp.getHeight() - barBandHeight,
                    bmp.getWidth() - quietZone, bmp.getHeight(), p);
        }

        // The larger of narrow and wide becomes an integer horizontal stretch without filtering.
        // The template's narrow 2 / wide 1 gives factor 2, so each module becomes 2 pixels while
        // the height is reset to bcHeight.
        int barWeight = (bcNarrow > bcWide) ? bcNarrow : bcWide;

        if (barWeight > 1) {
            bcBitmap = Bitmap.createScaledBitmap(bcBitmap, bitMatrix.getWidth() * barWeight, bcHeight, false);
        }

        // Human-readable digits are rendered into the bottom third of the barcode, with
        // readablePos reused as the horizontal alignment.
        if (readablePos != 0) {
            TextPaint p = new TextPaint();
            int textBandHeight = bcHeight / 3;
            int barcodeWidth = bcBitmap.getWidth();

            p.setTypeface(Typeface.MONOSPACE);
            p.setColor(Color.BLACK);
            p.setFakeBoldText(true);

            // Grow the font until the text is wider than the barcode
            int fontSize = 1;
            double textWidth = 1.0;
            while (textWidth < barcodeWidth) {
                p.setTextSize(fontSize);
                textWidth = p.measureText(contents, 0, contents.length());
                // The measured width is inflated by 1.5 before the comparison. fontSize is
                // incremented after each measurement, so the size passed on is one larger than the
                // last size measured.
                textWidth *= 1.5;
                fontSize++;
            }

            if (type.contains("EAN"))
                barcodeWidth *= 0.8;

            ArrayList<TextLine> lines = wrapText(contents, fontSize, false, (byte) readablePos, (byte) 2, barcodeWidth, textBandHeight);
            // fillBg is true so the white background hides any bars behind the digits; the digits
            // are centred vertically in their band.
            Bitmap b = renderLines(lines, fontSize, false, barcodeWidth, textBandHeight, true);

            Canvas c = new Canvas(bcBitmap);

            c.drawBitmap(b, (bcBitmap.getWidth() - barcodeWidth) / 2, bcHeight - textBandHeight, null);
        }

        // Rotation happens after the digits are added, so they turn with the bars. bcX and bcY
        // then place the top-left corner of the rotated bitmap.
        if (bcRotation != 0)
            bcBitmap = rotateBitmap(bcBitmap, bcRotation);

        labelCanvas.drawBitmap(bcBitmap, bcX, bcY, null);
    }

    /**
     * Draws raw pixels: "data" is hex text decoded into ARGB_8888 bytes, which
     * copyPixelsFromBuffer needs to be at least width*height*4 long. For example, a 10x10 image
     * needs 800 hex characters.
     */
    private void drawImage(JSONObject obj, String data) {
        int mode;
        byte[] bmpData;
        Bitmap imgBitmap;
        Bitmap scaledBitmap;
        int imgHeight;
        int imgWidth;
        int imgY;
        int imgX;

        imgX = obj.optInt("x", 0);
        imgY = obj.optInt("y", 0);
        imgWidth = obj.optInt("width", 0);
        imgHeight = obj.optInt("height", 0);

        bmpData = Hex.decode(data);
        imgBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        imgBitmap.copyPixelsFromBuffer(ByteBuffer.wrap(bmpData));

        mode = obj.optInt("mode", 0);

        scaledBitmap = Bitmap.createScaledBitmap(imgBitmap, imgWidth, imgHeight, false);

        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // Mode 0 and any unknown mode use SRC, which replaces label pixels including transparency.
        // Mode 1 uses XOR, and mode 2 uses SRC_OVER, which blends normally.
        switch (mode) {
            case 0:
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                break;
            case 1:
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
                break;
            case 2:
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                break;
        }

        labelCanvas.drawBitmap(scaledBitmap, imgX, imgY, p);
    }

    /**
     * Modes: Frame strokes the outline, Fill paints black, Erase paints white, and Invert negates
     * the area. Any other mode draws nothing. Thickness is raised to at least 1 and only matters
     * for the stroked frame.
     */
    private void drawBox(JSONObject obj) {
        int boxX;
        int boxY;
        int boxWidth;
        int boxHeight;
        String mode;
        int lineWidth;

        boxX = obj.optInt("x", 0);
        boxY = obj.optInt("y", 0);
        boxWidth = obj.optInt("width", 0);
        boxHeight = obj.optInt("height", 0);
        mode = obj.optString("mode", "Frame");
        lineWidth = obj.optInt("thickness", 0);

        if (lineWidth < 1) lineWidth = 1;

        Paint p = new Paint();
        p.setStrokeWidth(lineWidth);
        p.setColor(Color.BLACK);
        switch (mode) {
            case "Frame":
                p.setStyle(Paint.Style.STROKE);
                break;

            case "Invert":
                // Each colour channel becomes 255 minus its value while alpha is kept, so black 0
                // turns to 255 (white) and white turns black.
                float[] negArray = {
                        -1.0f, 0, 0, 0, 255,
                        0, -1.0f, 0, 0, 255,
                        0, 0, -1.0f, 0, 255,
                        0, 0, 0, 1.0f, 0
                };
                ColorMatrix negMatrix = new ColorMatrix(negArray);

                ColorMatrixColorFilter negFilter = new ColorMatrixColorFilter(negMatrix);
                p.setColorFilter(negFilter);
                // The area is redrawn from a copy of the label through the negative filter.
                Rect area = new Rect(boxX, boxY, boxX + boxWidth, boxY + boxHeight);
                // The source has to be a separate snapshot because labelCanvas writes into
                // labelBitmap itself.
                labelCanvas.drawBitmap(labelBitmap.copy(Bitmap.Config.ARGB_8888, false), area, area, p);
                return;
            case "Fill":
                p.setStyle(Paint.Style.FILL);
                break;

            case "Erase":
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.WHITE);
                break;
            default:
                return;
        }

        labelCanvas.drawRect(boxX, boxY, boxX + boxWidth, boxY + boxHeight, p);
    }

    /**
     * Draws a QR code. An empty level falls back to "L", and letters other than L/M/Q/H leave the
     * error-correction hint unset.
     */
    private void drawQrCode(JSONObject obj, String data) throws WriterException {
        int rotation;
        String errorLevel;
        int qrScale;
        int qrY;
        int qrX;

        qrX = obj.optInt("x", 0);
        qrY = obj.optInt("y", 0);
        errorLevel = obj.optString("level");
        if (errorLevel == null || errorLevel.length() == 0)
            errorLevel = "L";
        qrScale = obj.optInt("scale", 1);
        obj.optString("mode");

        rotation = obj.optInt("rotation", 0);
        if (rotation != 90 && rotation != 180 && rotation != 270) rotation = 0;

        Map<EncodeHintType, Object> hints = new HashMap<>();

        switch (errorLevel) {
            case "L":
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
                break;
            case "M":
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
                break;
            case "Q":
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.Q);
                break;
            case "H":
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
                break;
        }

        // The quiet zone is 4 modules, shrinking to 1 module when the scale exceeds 4. This keeps
        // large codes from wasting label width: at scale 5 the margin costs 10 pixels instead of
        // 40.
        hints.put(EncodeHintType.MARGIN, qrScale > 4 ? 1 : 4);

        MultiFormatWriter writer = new MultiFormatWriter();
        // A requested size of 0x0 gives one pixel per module including the margin; a 21-module
        // code with margin 4 is 29 pixels square.
        BitMatrix bitMatrix = writer.encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
        Bitmap qrBitmap = new BarcodeEncoder().createBitmap(bitMatrix);

        // Integer scaling without filtering keeps modules sharp; the 29-pixel example at scale 3
        // becomes 87 pixels.
        if (qrScale > 1) {
            qrBitmap = Bitmap.createScaledBitmap(qrBitmap,
                    qrBitmap.getWidth() * qrScale,
                    qrBitmap.getHeight() * qrScale,
                    false);
        }

        if (rotation != 0)
            qrBitmap = rotateBitmap(qrBitmap, rotation);

        labelCanvas.drawBitmap(qrBitmap, qrX, qrY, null);
    }

    /**
     * Draws wrapped text into a width x height box. size counts in units of 8 pixels, so size 2
     * gives 16 and a missing or zero size gives 8. bold accepts true or any nonzero number; the
     * template's string "1" is caught by the optInt check.
     */
    private void drawText(JSONObject obj, String content) {
        boolean bold;
        byte aHor;
        byte aVert;
        int tRotation;
        int textHeight;
        int textBandWidth;
        int ty;
        int tx;
        int textSize;

        tx = obj.optInt("x", 0);
        ty = obj.optInt("y", 0);
        textBandWidth = obj.optInt("width", 0);
        textHeight = obj.optInt("height", 0);
        textSize = obj.optInt("size", 0);
        if (textSize < 1) textSize = 1;
        textSize *= 8;
        bold = obj.optBoolean("bold", false) || obj.optInt("bold", 0) != 0;
        aHor = (byte) obj.optInt("alignH", 0);
        aVert = (byte) obj.optInt("alignV", 0);
        tRotation = obj.optInt("rotation", 0);

        if (tRotation != 90 && tRotation != 180 && tRotation != 270) tRotation = 0;

        // For 90 or 270 degrees, width and height are swapped so the text is laid out in the
        // unrotated band. A 40-wide, 200-tall box is therefore laid out 200 wide and 40 tall, then
        // rotated into place.
        if (tRotation != 0 && tRotation != 180) {
            int t = textHeight;
            textHeight = textBandWidth;
            textBandWidth = t;
        }

        ArrayList<TextLine> lines = wrapText(content, textSize, bold, aHor, aVert, textBandWidth, textHeight);
        // wrapText returns null for empty content, so an empty field draws nothing.
        if (lines == null) return;

        Bitmap textBitmap = renderLines(lines, textSize, bold, textBandWidth, textHeight, false);
        if (textBitmap == null) return;

        if (tRotation != 0)
            textBitmap = rotateBitmap(textBitmap, tRotation);

        labelCanvas.drawBitmap(textBitmap, tx, ty, null);
    }

    /**
     * Fixes the strip width at 40 x 12 = 480 dots and sizes printBuffer for that width. A later,
     * smaller template width does not shrink printBuffer.
     */
    private void initPaint() {
        charsPerLine = 40;
        printWidth = charsPerLine * 12;
        stripHeight = 24;

        printBuffer = new byte[printWidth * 3 + 12];

        Rect bounds = new Rect();
        textPaint = new TextPaint();
        textPaint.setTypeface(Typeface.MONOSPACE);
        textPaint.setColor(Color.BLACK);

        AppContext.appContext.getResources().getDisplayMetrics();
        textPaint.setTextSize(20);

        boldTextPaint = new TextPaint(textPaint);
        boldTextPaint.set(textPaint);
        boldTextPaint.setFakeBoldText(true);

        // Adding 0.9 before truncating rounds the font spacing up unless its fraction is at most
        // 0.1: 23.2 gives 24, while 23.05 gives 23.
        lineSpacing = (int) (textPaint.getFontSpacing() + .9f);
        textPaint.getTextBounds(StringUtils.repeat(charsPerLine, 'W'), 0,
                charsPerLine, bounds);
        // Holds the right edge of forty 'W' glyphs, which is the width of a full line rather than
        // of one character.
        charWidth = bounds.right;
        fontMetrics = textPaint.getFontMetrics();
    }

    /**
     * Sends dataLen bytes of cmd and optionally collects a reply into readBytes. synchronized
     * keeps concurrent callers from interleaving commands and replies. The queue is cleared both
     * before and after, so leftovers from one command never become another's reply.
     */
    private final synchronized void sendCommand(byte[] cmd, int dataLen, int retLen) throws Exception {
        Channel.Packet tmBuf = null;
        Channel.Packet reply = null;
        try {
            if (connection2 == null)
                throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));

            connection.clearQueue();
            if (readBuffer != null) {
                readBuffer.recycle();
                readBuffer = null;
            }
            if (retLen != 0) connection.waiting = true;

            // The pooled packet must hold dataLen bytes; cmd is copied because callers reuse their
            // arrays, such as stripBuffer.
            tmBuf = Channel.Packet.obtain();
            System.arraycopy(cmd, 0, tmBuf.data, 0, dataLen);
            tmBuf.writePos = dataLen;
            if (connection2 != null)
                reply = connection2.exchange(tmBuf);
            else
                throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));

            // If retLen is negative, at least one byte must arrive within 1 s, and reading then
            // continues until a 1-second gap or until 256 bytes. If retLen is positive, exactly
            // retLen bytes are needed, each within 1 s, or a timeout exception is thrown.
            if (retLen != 0) {
                if (retLen < 0) {
                    int c = readByteWithTimeout(1000);
                    if (c < 0) throw new Exception(AppContext.getResourceString(R.string.e_fptimeout));
                    readBytes[0] = (byte) c;
                    for (dataIndex = 1; dataIndex < readBytes.length; dataIndex++) {
                        if ((c = readByteWithTimeout(1000)) < 0) {
                            break;
                        }
                        readBytes[dataIndex] = (byte) c;
                    }
                }
                else {
                    for (dataIndex = 0; dataIndex < retLen; dataIndex++) {
                        int c = readByteWithTimeout(1000);
                        if (c < 0) {
                            throw new Exception(AppContext.getResourceString(R.string.e_fptimeout));
                        }
                        readBytes[dataIndex] = (byte) c;
                    }
                }
            }
        } finally {
            if (reply != null) reply.recycle();
            if (tmBuf != null) tmBuf.recycle();
            connection.clearQueue();
        }
    }

    /**
     * Encodes up to 24 rows of pixels as one strip: line spacing, a bit-image header with
     * little-endian column count, 3 bytes per column, then a paper feed. The feed is the row count
     * unless lineHeight overrides it. For example, the last strip of a 250-row label has 250 -
     * 10*24 = 10 rows and feeds 10.
     */
    private final void buildBitmapCommand(int[] pixels, int width, int height, int yStart, int lineHeight) throws Exception {
        int data;

        if (height <= 0) return;

        int feed = 24;
        if (height > 24) height = 24;
        if (lineHeight == 0) {
            if (height != 0) feed = height;
        } else feed = lineHeight;

        Arrays.fill(printBuffer, (byte) 0);

        // Line spacing, then the bit image header
        printBuffer[0] = 0x1B;
        printBuffer[1] = CMD_LINE_SPACING;
        printBuffer[2] = (byte) feed;
        printBuffer[3] = 0x1B;
        printBuffer[4] = CMD_BITIMAGE;
        printBuffer[5] = 33; // 24-dot double density
        printBuffer[6] = (byte) width;
        printBuffer[7] = (byte) (width >> 8);

        // pixels is row-major, so the index simply advances through successive rows while the mask
        // moves down one bit per row.
        int pixelIndex = width * yStart;

        // Three bytes per column, one for each group of eight rows
        for (int band = 0; band < 3; band++) {
            for (byte pixelMask = (byte) 0x80; pixelMask != 0 && height > 0;
                 pixelMask = (byte) ((pixelMask >> 1) & 0x7f), height--) {
                for (int lineX = 0; lineX < width && pixelIndex != pixels.length; lineX++, pixelIndex++) {
                    // Brightness is the RGB average plus (255 - alpha), so transparent pixels
                    // count as white. An opaque grey of 128 prints a dot because it is below 200,
                    // while a fully transparent black pixel gives 255 and prints nothing.
                    data = ((pixels[pixelIndex] >> 16 & 0xff) +
                            (pixels[pixelIndex] >> 8 & 0xff) +
                            (pixels[pixelIndex] & 0xff) +
                            3 * (255 - (pixels[pixelIndex] >> 24 & 0xff))) / 3;

                    if (data < 0)
                        data = 0;
                    else if (data > 255) data = 255;

                    if (data < 200) {
                        // Row r of the strip lands in byte r/8 of its column at bit 0x80 >> (r %
                        // 8).
                        printBuffer[8 + lineX * 3 + band] |= pixelMask;
                    }
                }
            }
        }

        // Sending line feed to complete data printing
        int end = 8 + width * 3;
        printBuffer[end++] = 0x1B;
        printBuffer[end++] = 0x4A;
        printBuffer[end++] = (byte) feed;

        // Sending PrintBuffer data
        for (int offset = 0; offset < end;) {
            // The command is sent in stripBuffer-sized pieces; a 448-column strip is 8 + 1344 + 3
            // = 1355 bytes, sent as 512, 512 and 331.
            int chunk = end - offset;
            if (chunk > stripBuffer.length) chunk = stripBuffer.length;
            System.arraycopy(printBuffer, offset, stripBuffer, 0, chunk);
            sendCommand(stripBuffer, chunk, 0);
            offset += chunk;
        }
    }

    /**
     * Splits text into lines that fit maxWidth and positions them in a maxWidth x maxHeight box;
     * it returns null for null or empty text. Every printable character advances by the average
     * width of a 16-'W' sample, while control characters take no width and are dropped from the
     * output.
     */
    private ArrayList<TextLine> wrapText(String text, int fontSize, boolean bold,
                                         byte hAlign, byte vAlign, int maxWidth, int maxHeight) {
        Rect bounds = new Rect();
        ArrayList<TextLine> answer = new ArrayList<>();

        if (text == null || text.length() == 0) return null;
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        paint.setFakeBoldText(bold);

        String sample = StringUtils.repeat(16, 'W');
        paint.getTextBounds(sample, 0, sample.length(), bounds);
        float lineSpacing = paint.getFontSpacing();
        float avgWidth = 1.f * (bounds.right - bounds.left) / sample.length();

        int len = text.length();
        float roomLeft;
        float xOffset = 0;
        float yOffset = 0;
        float maxLeft = maxWidth;
        float lineWidth;
        float wordWidth;
        float maxRight = 0;

        for (int pos = 0; pos < len; ) {
            roomLeft = maxWidth;
            int breakPos = 0;
            float breakWidth = 0;
            lineWidth = 0;
            int linePos = pos;
            // A newline always ends the line, and each space records a possible break. A line
            // breaks at the last space once a following character overflows. A word with no
            // earlier space on its line is never split and may run past maxWidth.
            for (; linePos < len; linePos++) {
                char c = text.charAt(linePos);
                wordWidth = 0;
                if (c >= 32) {
                    wordWidth = avgWidth;
                }
                roomLeft -= wordWidth;
                lineWidth += wordWidth;
                if (c == '\n') {
                    breakPos = linePos - pos;
                    breakWidth = lineWidth;
                    break;
                }
                if (c == ' ') {
                    breakPos = linePos - pos;
                    breakWidth = lineWidth - wordWidth;
                } else if (roomLeft < 0 && breakPos != 0) {
                    break;
                }
            }

            // When the text ran out, the whole remainder forms the last line with its full
            // measured width. Otherwise the width up to the break is used, excluding the breaking
            // space.
            if (linePos >= len) {
                breakPos = len - pos;
            } else {
                lineWidth = breakWidth;
            }

            // hAlign 1 right-aligns and 2 centres; others left-align. With maxWidth 100 and a
            // 60-wide line, centre gives x 20 and right gives x 40.
            switch (hAlign) {
                case 1:
                    xOffset = maxWidth - lineWidth;
                    break;
                case 2:
                    xOffset = (maxWidth - lineWidth) / 2;
                    break;
                default:
                    xOffset = 0;
            }

            String line = new String();
            for (int i = 0; i < breakPos; i++) {
                char c = text.charAt(i + pos);
                if (c >= 32) line = line + c;
            }

            answer.add(new TextLine(line, xOffset, yOffset));
            // The +1 skips the space or newline at the break. In "\r\n" the '\r' has no width and
            // is not copied, so it disappears.
            pos += breakPos + 1;
            yOffset += lineSpacing;

            if (maxRight < xOffset + lineWidth)
                maxRight = xOffset + lineWidth;
            if (xOffset < maxLeft) maxLeft = xOffset;
        }

        // yOffset now holds the total height of all lines. vAlign 1 aligns to the bottom and 2
        // centres, so one 19-pixel line in a 22-pixel box is shifted down 1.5. Text taller than
        // the box gets a negative shift and is clipped at both ends when centred.
        switch (vAlign) {
            case 1:
                yOffset = maxHeight - yOffset;
                break;
            case 2:
                yOffset = (maxHeight - yOffset) / 2;
                break;
            default:
                yOffset = 0;
                break;
        }
        if (yOffset != 0) {
            for (int i = 0; i < answer.size(); i++) {
                TextLine line = answer.get(i);
                line.y += yOffset;
            }
        }
        return answer;
    }

    /**
     * Draws the lines into a new maxWidth x maxHeight bitmap. Without fillBg the background stays
     * transparent, so text laid over earlier label content does not erase it.
     */
    private Bitmap renderLines(ArrayList<TextLine> lines, int size, boolean bold, int maxWidth, int maxHeight, boolean fillBg) {
        Rect bounds = new Rect();
        Bitmap bitmap;
        Canvas canvas;
        TextPaint paint = new TextPaint();
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        paint.setFakeBoldText(bold);
        Paint.FontMetrics metrics = paint.getFontMetrics();

        bitmap = Bitmap.createBitmap(maxWidth, maxHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        if (fillBg) canvas.drawColor(Color.WHITE);

        for (int i = 0; i < lines.size(); i++) {
            TextLine line = lines.get(i);
            if (line.text == null || line.text.isEmpty()) continue;
            // metrics.top is negative, so subtracting it moves the baseline down until the tallest
            // glyphs start at line.y.
            canvas.drawText(line.text, line.x, line.y - metrics.top, paint);
        }
        return bitmap;
    }

    /**
     * Uses the session template decoded as Windows-1251 when one exists; otherwise it builds the
     * built-in template around the organisation name. The result is then rendered and printed.
     */
    @Override
    void print(Basket.ItemRecord item, long userTime, long cost) throws Exception {
        String label;

        String orgName;
        if (core != null && core.templateData != null)
            label = new String(core.templateData, Charset.forName("Windows-1251"));
        else {

            // The organisation name is the first header line of the main printer's receipts.
            orgName = AppContext.zReportSettings.templates.header.text;
            // An empty or missing header is replaced by a fixed placeholder so the template still
            // parses.
            if (orgName == null || orgName.isEmpty()) {
                orgName = "[Назва організації]";
            }
            // quote escapes quotes, backslashes and control characters and adds surrounding
            // quotes. Dropping the outer quotes inserts the escaped name into the open string
            // where the head ends: A"B becomes A\"B.
            String quoted = JSONObject.quote(orgName);
            label = labelTemplateHead + quoted.substring(1, quoted.length() - 1) + labelTemplateTail;
        }
        labelBitmap = renderLabel(label, item, userTime, cost);
        sendBitmap(labelBitmap);
    }

    /**
     * Bitmaps wider than printWidth are scaled down with their aspect kept; 600x250 at printWidth
     * 480 becomes 480x200. The result is then sent in 24-row strips with a shorter final strip.
     * The pixels array is reused, and each strip only reads the rows it filled.
     */
    final void sendBitmap(Bitmap bmp) throws Exception {
        Bitmap scaled;

        if (bmp.getWidth() <= printWidth)
            scaled = bmp;
        else
            scaled = Bitmap.createScaledBitmap(bmp, printWidth, bmp.getHeight() * printWidth / bmp.getWidth(), false);

        int width = scaled.getWidth();
        int totalHeight = scaled.getHeight();
        int[] pixels = new int[width * 24];
        int y = 0;
        int h = 24;
        while (y < totalHeight) {
            if (y + h > totalHeight) h = totalHeight - y;
            scaled.getPixels(pixels, 0, width, 0, y, width, h);
            buildBitmapCommand(pixels, width, h, 0, 0);
            y += h;
        }
    }

    /**
     * Parses the template and draws its items, in array order, onto a fresh white labelBitmap, so
     * later items paint over earlier ones and Invert boxes act on what is already drawn. A missing
     * "items" array throws. A missing "size" leaves 0x0, which createBitmap rejects.
     */
    Bitmap renderLabel(String template, Basket.ItemRecord item, long userTime, long cost) throws Exception {
        int height;
        JSONObject root;
        JSONArray data, items;
        Rect bounds = new Rect();
        root = new JSONObject(template);

        int count = 0;
        int width = 0;
        int rotation;

        items = root.optJSONArray("items");
        if (items == null) throw new Exception();

        JSONObject size = root.optJSONObject("size");
        if (size != null) {
            width = size.optInt("width");
            // printWidth follows the template, up to what printBuffer holds, and sendBitmap later
            // scales to it.
            printWidth = printBuffer == null ? width : Math.min(width, (printBuffer.length - 11) / 3);
            height = size.optInt("height");
        } else height = width = 0;

        // Only direction 1 has an effect: it turns the finished label by 180 degrees.
        rotation = root.optInt("direction", -1);
        if (rotation != 0 && rotation != 1)
            rotation = -1;

        data = root.optJSONArray("data");
        if (data != null) count = data.length();

        labelBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        labelCanvas = new Canvas(labelBitmap);

        labelCanvas.drawColor(Color.WHITE);

        for (int i = 0, itemLimit = items.length(); i < itemLimit; i++) {
            JSONObject obj = items.getJSONObject(i);
            if (obj == null) continue;

            // An item without "data" defaults to count and so gets empty content. Negative
            // references always pass the count check, so item fields work even when the template
            // has no "data" array.
            int refIndex = obj.optInt("data", count);
            String content = "";

            if (refIndex < count) {
                if (refIndex < 0)
                    switch (refIndex) {
                        case -1:
                            content = item.name;
                            break;
                        case -2:
                            content = String.format(Locale.getDefault(),
                                    "%d", item.id);
                            break;
                        case -3:
                            // A code of 0 or below leaves the content empty, which makes a BarCode
                            // item skip drawing.
                            if (item.code > 0)
                                content = String.format(Locale.getDefault(),
                                        "%d", item.code);
                            break;
                        case -4:
                            content = StringUtils.formatMoney(cost);
                            break;
                        case -5:
                            // userTime is shown with three decimals, so 1250 becomes "1.250".
                            content = String.format(Locale.getDefault(), "%d.%03d",
                                    userTime / 1000, userTime % 1000);
                            break;
                        case -6:
                            // The amount is rounded to the nearest thousandth of the product;
                            // userTime 1250 and cost 2000 give (2500000 + 500) / 1000 = 2500.
                            content = StringUtils.formatMoney((userTime * cost + 500) / 1000);
                            break;
                        case -7:
                            content = StringUtils.formatTime(System.currentTimeMillis());
                            break;
                        case -8:
                            content = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(
                                    System.currentTimeMillis());
                            break;
                        case -9:
                            content = StringUtils.formatTime(StringUtils.toMillis(item.createdAt));
                            break;
                        case -10:
                            content = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(
                                    StringUtils.toMillis(item.createdAt));
                            break;
                        case -11:
                            content = StringUtils.formatTime(StringUtils.toMillis(item.updatedAt));
                            break;
                        case -12:
                            content = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(
                                    StringUtils.toMillis(item.updatedAt));
                            break;
                        case -13:
                            content = item.article;
                            break;
                        case -14:
                            content = item.label;
                            break;
                        default:
                            break;
                    }
                else {
                    // Non-negative references take the entry's "text" or, failing that, its "hex"
                    // string unchanged, which drawImage later decodes.
                    JSONObject iobj = data.optJSONObject(refIndex);
                    if (iobj != null) {
                        String t = iobj.optString("text", null);
                        if (t != null)
                            content = t;
                        else {
                            t = iobj.optString("hex", null);
                            if (t != null) {
                                StringUtils.hexToBytes(t);
                                content = t;
                            }
                        }
                    }
                }
            }
            // Unknown item kinds are ignored.
            switch (obj.optString("item")) {
                case "Text":
                    drawText(obj, content);
                    break;

                case "QRCode":
                    drawQrCode(obj, content);
                    break;

                case "BarCode":
                    if (!content.isEmpty())
                        drawBarcode(obj, content);
                    break;

                case "Box":
                    drawBox(obj);
                    break;

                case "Bitmap":
                    drawImage(obj, content);
                    break;
            }
        }

        if (rotation == 1)
            return rotateBitmap(labelBitmap, 180);

        return labelBitmap;
    }

    /**
     * The built-in 448x250 template is split so that the head ends inside the text string of data
     * entry 1, where print inserts the organisation name.
     */
    private static final String labelTemplateHead = "{"
            + "\"name\": \"Label 58x40\","
            + "\"size\": {"
            + "\"width\": \"448\","
            + "\"height\": \"250\""
            + "},"
            + "\"direction\":\"0\","
            + "\"data\":["
            + "{"
            + "\"text\":\"Дякуємо за покупку!\\r\\nЗаходьте ще!\""
            + "},"
            + "{"
            + "\"text\":\"";

    /**
     * The tail closes that string and adds the remaining data entries and the item layout, whose
     * data fields refer to entries 2, 3, 5, 6 and 7 and to item fields -1 to -7.
     */
    private static final String labelTemplateTail = "\""
            + "},"
            + "{"
            + "\"text\":\"Код: \""
            + "},"
            + "{"
            + "\"text\":\"Упаковано\""
            + "},"
            + "{"
            + "\"text\":\"Вжити до\""
            + "},"
            + "{"
            + "\"text\":\"Вага\""
            + "},"
            + "{"
            + "\"text\":\"Ціна\""
            + "},"
            + "{"
            + "\"text\":\"Сума\""
            + "},"
            + "],"
            + "\"items\" : ["
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"0\","
            + "\"y\" : \"0\","
            + "\"width\" : \"452\","
            + "\"height\" : \"79\","
            + "\"size\" : \"3\","
            + "\"bold\" : \"1\","
            + "\"alignH\" : \"2\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"-1\""
            + "},"
            + "{"
            + "\"item\" : \"Box\","
            + "\"x\" : \"0\","
            + "\"y\" : \"84\","
            + "\"width\" : \"464\","
            + "\"height\" : \"3\","
            + "\"mode\" : \"Fill\","
            + "\"thickness\" : \"2\""
            + "},"
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"6\","
            + "\"y\" : \"85\","
            + "\"width\" : \"80\","
            + "\"height\" : \"22\","
            + "\"size\" : \"2\","
            + "\"bold\" : \"0\","
            + "\"alignH\" : \"0\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"2\""
            + "},"
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"50\","
            + "\"y\" : \"85\","
            + "\"width\" : \"90\","
            + "\"height\" : \"22\","
            + "\"size\" : \"2\","
            + "\"bold\" : \"0\","
            + "\"alignH\" : \"0\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"-2\""
            + "},"
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"250\","
            + "\"y\" : \"85\","
            + "\"width\" : \"100\","
            + "\"height\" : \"22\","
            + "\"size\" : \"2\","
            + "\"bold\" : \"0\","
            + "\"alignH\" : \"2\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"3\""
            + "},"
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"250\","
            + "\"y\" : \"105\","
            + "\"width\" : \"100\","
            + "\"height\" : \"22\","
            + "\"size\" : \"2\","
            + "\"bold\" : \"0\","
            + "\"alignH\" : \"2\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"-7\""
            + "},"
            + "{"
            + "\"item\" : \"Box\","
            + "\"x\" : \"350\","
            + "\"y\" : \"84\","
            + "\"width\" : \"2\","
            + "\"height\" : \"24\","
            + "\"mode\" : \"Fill\","
            + "\"thickness\" : \"2\""
            + "},"
            + "{"
            + "\"item\" : \"Box\","
            + "\"x\" : \"246\","
            + "\"y\" : \"84\","
            + "\"width\" : \"2\","
            + "\"height\" : \"24\","
            + "\"mode\" : \"Fill\","
            + "\"thickness\" : \"2\""
            + "},"
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"350\","
            + "\"y\" : \"85\","
            + "\"width\" : \"90\","
            + "\"height\" : \"22\","
            + "\"size\" : \"2\","
            + "\"bold\" : \"0\","
            + "\"alignH\" : \"2\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"5\""
            + "},"
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"350\","
            + "\"y\" : \"105\","
            + "\"width\" : \"90\","
            + "\"height\" : \"22\","
            + "\"size\" : \"2\","
            + "\"bold\" : \"0\","
            + "\"alignH\" : \"2\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"-5\""
            + "},"
            + "{"
            + "\"item\" : \"BarCode\","
            + "\"x\" : \"5\","
            + "\"y\" : \"110\","
            + "\"type\" : \"EAN13\","
            + "\"height\" : \"90\","
            + "\"narrow\" : \"2\","
            + "\"wide\" : \"1\","
            + "\"readable\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"-3\""
            + "},"
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"199\","
            + "\"y\" : \"190\","
            + "\"width\" : \"125\","
            + "\"height\" : \"34\","
            + "\"size\" : \"3\","
            + "\"bold\" : \"0\","
            + "\"alignH\" : \"2\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"-4\""
            + "},"
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"204\","
            + "\"y\" : \"155\","
            + "\"width\" : \"105\","
            + "\"height\" : \"22\","
            + "\"size\" : \"2\","
            + "\"bold\" : \"0\","
            + "\"alignH\" : \"2\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"6\""
            + "},"
            + "{"
            + "\"item\" : \"Box\","
            + "\"x\" : \"324\","
            + "\"y\" : \"185\","
            + "\"width\" : \"110\","
            + "\"height\" : \"47\","
            + "\"mode\" : \"Frame\","
            + "\"thickness\" : \"2\""
            + "},"
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"326\","
            + "\"y\" : \"190\","
            + "\"width\" : \"105\","
            + "\"height\" : \"34\","
            + "\"size\" : \"3\","
            + "\"bold\" : \"1\","
            + "\"alignH\" : \"2\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"-6\""
            + "},"
            + "{"
            + "\"item\" : \"Text\","
            + "\"x\" : \"329\","
            + "\"y\" : \"155\","
            + "\"width\" : \"90\","
            + "\"height\" : \"22\","
            + "\"size\" : \"2\","
            + "\"bold\" : \"0\","
            + "\"alignH\" : \"2\","
            + "\"alignV\" : \"2\","
            + "\"rotation\" : \"0\","
            + "\"data\" : \"7\""
            + "}"
            + "]}";
}
