/*
 * Builds receipts as PDF pages and hands them to the Android print framework. addLine, beginBlock
 * and printRaw append text lines, a logo and QR bitmaps as PdfItems to the items list. flushBody
 * detaches that list and passes it to a new PdfPrintAdapter. The adapter stacks the items down the
 * page in columns and opens a new column when the height is used up. It starts a new page when no
 * further column fits the width, then draws each page in onWrite. The media size chosen during
 * layout is saved as "PdfParams" in the profile preferences, and flushBody reuses it to preset the
 * next job.
 */
package com.PRIDATIA.SMPos;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.text.TextPaint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

public final class PdfPrinter extends TextPrinter
{
    @Override
    final boolean isBusy() { return false; }

    /**
     * Holds the PdfItems waiting for the next flush; null means nothing is queued, and each adder
     * creates the list on first use.
     */
    ArrayList items = null;
    /**
     * Set before the load is attempted, so a logo that is missing or fails to load is not retried
     * for this printer instance.
     */
    private boolean logoLoaded = false;
    private Bitmap logoBitmap = null;

    /**
     * Holds either a bitmap or a line of text. For a bitmap, scaled means half width; for text, it
     * selects the bold paint. layoutItems fills in x, y and height.
     */
    static public final class PdfItem
    {
        Bitmap bitmap = null;
        boolean scaled;
        float x, y, height;
        boolean centered;
        String text;

        PdfItem(Bitmap bitmap, boolean scaled)
        {
            this.bitmap = bitmap;
            this.scaled = scaled;
        }

        PdfItem(String text, boolean centered, boolean doubleSize)
        {
            this.text = text;
            this.centered = centered;
            scaled = doubleSize;
        }
    }

    /**
     * Print adapter over one detached list of items; each onLayout rebuilds the PDF document and
     * the page split, and onWrite renders from them.
     */
    private final class PdfPrintAdapter extends PrintDocumentAdapter
    {
        ArrayList items;
        ArrayList pages;
        PrintedPdfDocument document;
        Rect contentRect = new Rect();
        TextPaint textPaint, boldPaint;
        Paint.FontMetrics fontMetrics;
        float lineSpacing, charWidth;
        int pageWidth, pageHeight;

        /**
         * Sets up an 8-point monospace paint and a fake-bold copy, then measures a string of
         * lineWidth 'W' characters. charWidth therefore holds the pixel width of a whole line,
         * which serves as the column width. With lineWidth 32, for example, 32 'W's are measured.
         */
        PdfPrintAdapter(ArrayList items)
        {
            try
            {
                this.items = items;

                textPaint = new TextPaint();
                textPaint.setTypeface(Typeface.MONOSPACE);
                textPaint.setColor(Color.BLACK);
                textPaint.setTextSize(8f);

                boldPaint = new TextPaint(textPaint);
                boldPaint.set(textPaint);
                boldPaint.setFakeBoldText(true);

                lineSpacing = textPaint.getFontSpacing();
                String test = StringUtils.repeat(lineWidth, 'W');
                textPaint.getTextBounds(test, 0, lineWidth, contentRect);
                charWidth = contentRect.right;

                fontMetrics = textPaint.getFontMetrics();
            } catch (Exception ex)
            {
                Dialogs.showErrorFromException(ex);
            }
        }

        private boolean isPageInRange(PageRange[] pageRanges, int page)
        {
            // Returns true for every page, so onWrite renders all of them.
            return true;
        }

        /**
         * Bitmaps are stretched into a rectangle one column wide, or half a column when scaled,
         * with the height from layout. Text is offset by -fontMetrics.top so that item.y marks the
         * top of the line rather than the baseline.
         */
        private void drawPage(ArrayList elements, PdfDocument.Page currentPage)
        {
            Canvas canvas = currentPage.getCanvas();
            for (int i = 0; i < elements.size(); i++)
            {
                PdfItem element = (PdfItem) elements.get(i);
                if (element.bitmap != null)
                {
                    Rect rc = new Rect((int)element.x, (int)element.y, (int)(element.x + (element.scaled ? charWidth / 2 : charWidth)), (int)(element.y + element.height));
                    canvas.drawBitmap(element.bitmap, null, rc, null);
                }
                else if ((element.text != null) && (!element.text.isEmpty()))
                {
                    canvas.drawText(element.text, element.x, element.y - fontMetrics.top, element.scaled ? boldPaint : textPaint);
                }
            }
        }

        /**
         * The first pass sizes and horizontally offsets each item. The second pass places items
         * top to bottom, wrapping into further columns and then onto new pages.
         */
        private final void layoutItems()
        {
            int i, j;
            float y, dx;
            for (i = 0; i < items.size(); i++)
            {
                PdfItem item = (PdfItem)items.get(i);
                // Reset on every layout because the paging pass adds the column offset to x, and
                // onLayout can run several times.
                item.x = 0;
                if (item.bitmap != null)
                {
                    // Scales the bitmap to the column width and keeps its aspect ratio; a 200×100
                    // bitmap with charWidth 150 gets height 75.
                    item.height = (float)item.bitmap.getHeight() * charWidth / (float)(item.bitmap.getWidth());
                    // Capped at two thirds of the page height using integer division. A capped
                    // image is squashed, because its width stays at one column.
                    if (item.height > (pageHeight * 2) / 3) item.height = (pageHeight * 2) / 3;
                    if (item.scaled)
                    {
                        // Half height plus a quarter-column indent, combined with the half-column
                        // width in drawPage, centres the image in its column.
                        item.height /= 2;
                        item.x = charWidth / 4;
                    }
                }
                else
                {
                    item.height = lineSpacing;
                    if ((item.text != null) && (!item.text.isEmpty()))
                    {
                        // Lines longer than lineWidth characters are cut to fit.
                        if (item.text.length() > lineWidth) item.text = item.text.substring(0, lineWidth);
                        if (item.centered) // center align
                        {
                            // Padding is counted in characters, then converted to pixels at
                            // charWidth/lineWidth per character. With lineWidth 32, a 20-character
                            // heading and charWidth 160, that gives 6 characters × 5 px = 30 px.
                            float padding = ((float)(lineWidth - item.text.length())) / 2;
                            if (padding > 0)
                            {
                                padding *= charWidth;
                                item.x = padding / lineWidth;
                            }
                        }
                    }
                }
            }
            pages = new ArrayList();

            // i moves forward by j, the number of items placed on the page just built.
            for (i = 0; i < items.size(); i += j)
            {
                ArrayList pg = new ArrayList();
                pages.add(pg);
                for (j = 0, dx = y = 0; (i + j) < items.size(); j++)
                {
                    PdfItem item = (PdfItem)items.get(i + j);
                    // An item that overflows the column goes to the top of a column 1.1 column
                    // widths further right. If that column would pass the page width, the loop
                    // breaks and the item starts the next page.
                    if ((y + item.height) > pageHeight)
                    {
                        y = 0;
                        dx += 1.1 * charWidth;
                        if ((dx + charWidth) > pageWidth) break;
                    }
                    pg.add(item);
                    item.x += dx;
                    item.y = y;
                    y += item.height;
                }
            }
        }

        @Override
        public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, android.os.CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle bundle)
        {
            try
            {
                // oldAttributes is non-null only on a relayout. The new media size is then stored
                // as id, label, width and height in mils, separated by tabs, in the order
                // flushBody reads them back. Any failure while saving is ignored.
                if((oldAttributes != null) && (oldAttributes.getMediaSize() != null))
                {
                    PrintAttributes.MediaSize store = newAttributes.getMediaSize();
                    SharedPreferences.Editor edit = AppContext.profilePrefs.edit();
                    edit.putString("PdfParams", store.getId() + '\t' + store.getLabel(AppContext.activity.getPackageManager())
                            + '\t' + store.getWidthMils() + '\t' + store.getHeightMils());
                    edit.apply();
                }
            } catch (Exception ex) {}

            try
            {
                // The document from a previous layout is closed before a new one is made for the
                // new attributes.
                if (document != null) document.close();
                document = new PrintedPdfDocument(AppContext.activity, newAttributes);
                Rect r = document.getPageContentRect();
                // The usable width is the content rect's right edge minus twice its left margin,
                // less one; the height is worked out the same way from the top margin.
                pageWidth = (r.right - r.left * 2) - 1;
                pageHeight = (r.bottom - r.top * 2) - 1;
                layoutItems();

                PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder("smprint.pdf");
                builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
                builder.setPageCount(pages.size());
                PrintDocumentInfo info = builder.build();
                // The layout is always reported as changed, with the page count from the new
                // split.
                callback.onLayoutFinished(info, true);
            } catch (Exception ex)
            {
                Dialogs.showErrorFromException(ex);
            }

            // Cancellation is checked only after the layout has already been reported finished.
            if (cancellationSignal.isCanceled()) callback.onLayoutCancelled();
        }

        /**
         * Each page is started, checked for cancellation, drawn and finished in turn. A cancelled
         * job closes the document and reports the cancellation. The whole PDF is then written to
         * the destination descriptor.
         */
        @Override
        public void onWrite(final PageRange[] pageRanges, final ParcelFileDescriptor destination, CancellationSignal cancellationSignal, final WriteResultCallback callback)
        {
            try
            {
                for (int i = 0; i < pages.size(); i++) {
                    if (isPageInRange(pageRanges, i)) {
                        PdfDocument.Page page = document.startPage(i);

                        if (cancellationSignal.isCanceled()) {
                            callback.onWriteCancelled();
                            document.close();
                            document = null;
                            return;
                        }

                        drawPage((ArrayList) pages.get(i), page);
                        document.finishPage(page);
                    }
                }

                try
                {
                    document.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                } catch (Exception e)
                {
                    callback.onWriteFailed(e.toString());
                    return;
                } finally
                {
                    // The document is closed and cleared whether or not the write succeeds, so a
                    // later job needs onLayout to create a new one.
                    document.close();
                    document = null;
                }

                // Reports pages 0 to size−1 as written.
                callback.onWriteFinished(new PageRange[]{new PageRange(0, pages.size() - 1)});
            } catch (Exception ex)
            {
                Dialogs.showErrorFromException(ex);
            }
        }
    }

    /**
     * Detaches the queued items so that lines added afterwards start a new job while the adapter
     * keeps the old list. Saved "PdfParams" preset the media size. A malformed entry, such as
     * fewer than four fields or non-numeric sizes, falls into the catch, and the job is sent
     * without attributes so the dialog chooses.
     */
    @Override
    final void flushBody()
    {
        if (items == null) return;

        ArrayList items = this.items;
        this.items = null;

        final PrintManager printManager = (PrintManager)AppContext.activity.getSystemService(Context.PRINT_SERVICE);
        try
        {
            PrintAttributes.Builder pab = new PrintAttributes.Builder();
            String params = AppContext.profilePrefs.getString("PdfParams", "");
            if (params.length() > 0)
            {
                String[] parts = params.split("\t");
                PrintAttributes.MediaSize ms = new PrintAttributes.MediaSize(parts[0], parts[1],
                        Integer.valueOf(parts[2]), Integer.valueOf(parts[3]));
                pab.setMediaSize(ms);
                printManager.print("POS Document", new PdfPrintAdapter(items), pab.build());
            } else
            {
                printManager.print("POS Document", new PdfPrintAdapter(items), null); // show print dialog
            }
        } catch (Exception ex)
        {
            printManager.print("POS Document", new PdfPrintAdapter(items), null); // show print dialog
        }
    }

    @Override
    final void addLine(String text, boolean isHeading, boolean isBold, boolean isLarge)
    {
        if (items == null) items = new ArrayList();
        // A heading line is centred; a bold or large line is drawn with the bold paint. The line
        // is also passed on to TextPrinter.
        items.add(new PdfItem(text, isHeading, isLarge | isBold));
        super.addLine(text, isHeading, isBold, isLarge);
    }

    @Override
    final void kickDrawer()
    {
        try
        {
            // Pulses the drawer only when kickOnPrint is set; any error is ignored.
            if (config.kickOnPrint) AppContext.screenHandler.pulse(0, 200);
        } catch (Exception ex)
        {
        }
    }

    /**
     * Turns the code into a QR module matrix and paints it black on white with a 4-module border,
     * using the first index as the column. It then doubles the size with no filtering so the edges
     * stay sharp, and queues the result as a half-width item. For 21 modules, the border brings it
     * to 29 px, and doubling gives 58 px.
     */
    @Override
    final void printRaw(String code)
    {
        byte[][] qrCode = QrEncoder.encode(code, config.qrLevel);
        if (qrCode == null) return;

        int len = qrCode.length, border = 4, len2 = len + 2 * border;
        Bitmap qrBitmap = Bitmap.createBitmap(len2, len2, Bitmap.Config.ARGB_8888);

        int[] buffer = new int[len2 * len2];
        Arrays.fill(buffer, Color.WHITE);

        for (int i = 0; i < qrCode.length; i++)
        {
            for (int j = 0; j < qrCode.length; j++)
            {
                if (qrCode[i][j] != 0) buffer[(i + border) + (j + border) * len2] = Color.BLACK;
            }
        }

        qrBitmap.setPixels(buffer, 0, len2, 0, 0, len2, len2);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(qrBitmap, len2 * 2, len2 * 2, false);

        if (items == null) items = new ArrayList();
        items.add(new PdfItem(scaledBitmap, true));
    }

    @Override
    void beginBlock()
    {
        try
        {
            if (!logoLoaded)
            {
                logoLoaded = true;
                // With a zero line width the logo is never loaded, because logoLoaded is already
                // true.
                if (lineWidth == 0) return;

                Bitmap image;
                File logoPng;
                // Looks in the profile directory for logo.bmp, then logo.png, then logo.jpg, and
                // uses the first that exists and is readable.
                File logoFile = new File(AppContext.getProfileSubdir(""), "logo.bmp");
                if ((!logoFile.exists()) || (!logoFile.canRead())) logoFile = null;

                if (logoFile == null)
                {
                    logoPng = new File(AppContext.getProfileSubdir(""), "logo.png");
                    if ((!logoPng.exists()) || (!logoPng.canRead())) logoPng = null;
                }
                else
                {
                    logoPng = logoFile;
                }

                if (logoPng == null)
                {
                    logoPng = new File(AppContext.getProfileSubdir(""), "logo.jpg");
                    if ((!logoPng.exists()) || (!logoPng.canRead())) return;
                }

                FileInputStream logoStream = new FileInputStream(logoPng);
                try
                {
                    image = BitmapFactory.decodeStream(logoStream);
                } finally
                {
                    logoStream.close();
                }

                // Converts the decoded image to a mutable ARGB_8888 copy before it is kept.
                image = image.copy(Bitmap.Config.ARGB_8888, true);

                int w = image.getWidth();
                int h = image.getHeight();

                if ((w < 1) || (h < 1)) return;

                logoBitmap = image;
            }

            if (logoBitmap == null) return;
            if (items == null) items = new ArrayList();
            // After the first load, every block starts with the same cached logo at full column
            // width.
            items.add(new PdfItem(logoBitmap, false));
        }
        catch (Exception ex)
        {
            Dialogs.showErrorFromException(ex);
        }
    }

    @Override
    final void writeLine(int scale, String text)
    {
    }

    @Override
    boolean printDocument(ActionGate document, long number)
    {
        // Whole-document printing is not offered by this printer.
        return false;
    }

    @Override
    boolean supportsStatus()
    {
        // No device status is available for PDF output.
        return false;
    }

    /**
     * A textWidth of 1000 or more has 1000 taken off, and zero or less falls back to 32; so 1042
     * gives 42 and 0 gives 32.
     */
    PdfPrinter(Channel owner, Object params)
    {
        super();

        config = (AppContext.ZReportSettings)params;
        int width = config.textWidth;
        if (width >= 1000) width -= 1000;
        lineWidth = (width <= 0) ? 32 : width;
    }

    /**
     * Registers PDF output as handler 10, "Pdf". matchesDevice always returns false, so no USB
     * device ever selects it. Each handleEvent creates a new PdfPrinter from the settings it is
     * given.
     */
    static final AppContext.DeviceHandler createPdfMode()
    {
        return new AppContext.DeviceHandler(10, "Pdf")
        {
            @Override
            boolean matchesDevice(short vendor, short product, String serial) { return false; }

            {
                printable = true;
                graphical = true;
                paymentCapable = false;
                sessionBased = false;
            }

            @Override
            Object handleEvent(Channel owner, Object params)
            {
                return new PdfPrinter(owner, params);
            }
        };
    }

}
