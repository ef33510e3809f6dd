/*
 * Shared base for fiscal printer classes: it installs, loads and deletes the key and certificate
 * folders, builds check URLs and QR images, and renders receipts to a PNG that is then shared.
 * TaxSettings packs eight tax slots into a Base64 string kept as the last tab field of a session's
 * fiscal record. prepareSettings loads that table and writes the record, and nextZid hands out the
 * report number from a counter file. printPeriodReport walks cached sessions, groups runs that
 * share one tax table, and sums payment and tax totals into print lines. XmlWriter and XmlNode are
 * a small streaming writer and a hook-based pull parser for subclasses.
 */
package com.PRIDATIA.SMPos;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import com.PRIDATIA.SMPos.database.model.Check;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Static helpers work without an instance; the instance members rely on the inherited device
 * together with fiscalNumber, orgName and taxSettings.
 */
abstract class FiscalReportBase extends RemotePrinter {

    /**
     * Opens a file picker for the key file. The picked bytes arrive in secondaryValue and go to
     * installCertificate as keyData, with no certificate data and no callback.
     */
    static final void loadCert(boolean primary, final String password) {

        Dialogs.pickFile("*/*", new Dialogs.DialogCallback() {
            @Override
            void onButton1() {
                try {
                    // With certData and callback null, installCertificate asks for a password when
                    // none was given, and asks for a certificate file when the key bytes need one.
                    installCertificate(primary, (byte[]) secondaryValue, password, null, null);
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Runs as a chain of dialogs. Each missing input (the password, then the certificate file) is
     * asked for, and the method is called again with it, so the work below runs only once every
     * input is present. Example: loadCert with no password, then a prompt, then re-entry with the
     * typed text, then a yes/no for the certificate, then a picker, then CertLoadCallback
     * re-enters with certData.
     */
    static final void installCertificate(final boolean primary, final byte[] keyData, String password, final byte[] certData, final Dialogs.DialogCallback callback) {
        boolean encrypted = false;

        try {
            // An empty or missing answer from the prompt comes back here and prompts again.
            if (password == null || password.isEmpty()) {

                Dialogs.promptTextInput(AppContext.getResourceString(R.string.sec_getCertPassword), new Dialogs.DialogCallback() {
                    @Override
                    void onButton1() {
                        try {
                            // primaryValue holds the entered text; the call starts over with it
                            // and keeps every other argument.
                            installCertificate(primary, keyData, (String) primaryValue, certData, callback);
                        } catch (Exception ex) {
                            Dialogs.showErrorFromException(ex);
                        }

                    }
                });
                return;
            }

            // keyData that begins with the bytes FE ED FE ED sets encrypted. Such input needs no
            // separate certificate file and is read with loadTrustedKeys below. Any other input
            // goes through loadEncryptedKeys plus readCertificate. Arrays of four bytes or fewer
            // are not flagged.
            if (keyData.length > 4 && keyData[0] == (byte) 0xFE && keyData[1] == (byte) 0xED && keyData[2] == (byte) 0xFE && keyData[3] == (byte) 0xED) {
                encrypted = true;
            }

            if (!encrypted) {

                if (certData == null) {
                    // The confirming button (onButton1) of CertFilePickCallback opens the picker;
                    // the stored arguments let the call resume with the file bytes.
                    Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.sec_promtToLoadCert), new CertFilePickCallback(primary, keyData, password, callback));
                    return;
                }
            }

            ByteArrayInputStream bis = new ByteArrayInputStream(keyData);

            KeyStoreLoader ks = new KeyStoreLoader();

            try {

                if (!encrypted) {
                    ks.loadEncryptedKeys(bis, password, true);
                } else {
                    ks.loadTrustedKeys(bis, password, true);
                }

            } catch (Exception ex) {
                // Key and certificate failures are rethrown with distinct localized prefixes and
                // end in the error dialog of the outer catch.
                throw new Exception(AppContext.getResourceString(R.string.sec_keyLoadError) + " - " + StringUtils.errorMessage(ex));
            }

            if (!encrypted) {
                try {

                    bis = new ByteArrayInputStream(certData);
                    ks.readCertificate(bis, true);

                } catch (Exception ex) {
                    throw new Exception(AppContext.getResourceString(R.string.sec_certLoadError) + " - " + StringUtils.errorMessage(ex));
                }
            }

            // The primary slot uses certFileName and the secondary uses the same name with a 2
            // suffix. The whole folder is deleted before the new files are written, so a failure
            // in saveKeyFiles leaves that slot without a certificate.
            File folderPrimary = new File(AppContext.getProfileDir(), AppContext.certFileName + (primary ? "" : "2"));

            StringUtils.deleteRecursive(folderPrimary);

            // Files go into a dat subfolder; loadKeyStore later takes the first entry it lists
            // under the slot folder.
            File certsDirPrimary = new File(AppContext.getProfileDir(), AppContext.certFileName + (primary ? "" : "2") + "/" + "dat");

            certsDirPrimary.mkdirs();

            // certData is still null here when the key bytes carried the prefix.
            ks.saveKeyFiles(certsDirPrimary, keyData, certData, null);

            Dialogs.showInfo(AppContext.getResourceString(R.string.sec_certInstalled));

            // On success the callback receives the password in primaryValue and onButton1 runs, so the caller can go on
            // without asking again.
            if (callback != null) {
                callback.primaryValue = password;
                callback.onButton1();
            }

        } catch (Exception ex) {
            // Any failure, including a null keyData, shows the error. Its button is
            // forwarded to the caller's onButton0.
            Dialogs.showErrorFromExceptionWithCallback(ex, new Dialogs.DialogCallback() {
                @Override
                void onButton0() {
                    if (callback != null) {
                        callback.onButton0();
                    }
                }
            });
        }
    }

    /**
     * Finds the installed certificate folder for the slot and loads it into ks, asking for a
     * password when none is given and allow_PasswordInput is set. With no folder, force_40MinCert
     * switches to a fallback load with fixed arguments and marks ks initialized instead of
     * failing.
     */
    static final void loadKeyStore(KeyStoreLoader ks, boolean primary, String password, boolean force_40MinCert, boolean allow_PasswordInput) throws Exception {
        // Look for certificate

        String certSubdir = AppContext.certFileName + (primary ? "" : "2");

        File src = new File(AppContext.getProfileDir(), certSubdir);

        // listFiles returns null when the folder is missing, and its order is not specified. Only
        // the first entry is used and it must be a directory, which matches the single dat
        // subfolder that installCertificate creates.
        File[] subdirs = src.listFiles();

        if (subdirs == null || subdirs.length < 1 || !subdirs[0].isDirectory()) {
            if (!force_40MinCert) {
                throw new Exception(AppContext.getResourceString(R.string.sec_keyLoadError) + " - " + AppContext.getResourceString(R.string.sec_fileNotFound));
            } else {
                ks.loadKeyStore(null, "Key-6.3-demo_stamp", "TEST_KEY_PASSWORD", true);
                ks.initialized = true;
                return;
            }
        }

        // When password input is not allowed, a missing password is reported as a cancelled task
        // instead of prompting.
        if (password == null || password.isEmpty()) {
            if (!allow_PasswordInput) {
                throw new Exception(AppContext.getResourceString(R.string.e_taskcancelled));
            }

            // A one-slot array lets the dialog callbacks hand the password back to this thread,
            // and it also serves as the monitor for wait and notify.
            final String passwordHolder[] = new String[1];

            Dialogs.promptTextInput(AppContext.getResourceString(R.string.sec_getCertPassword), new Dialogs.DialogCallback() {
                @Override
                void onButton0() {
                    try {

                        synchronized (passwordHolder) {
                            passwordHolder.notify();
                        }

                    } catch (Exception ex) {
                        Dialogs.showErrorFromException(ex);
                    }
                }

                @Override
                void onButton1() {
                    try {

                        passwordHolder[0] = (String) primaryValue;
                        synchronized (passwordHolder) {
                            passwordHolder.notify();
                        }

                    } catch (Exception ex) {
                        Dialogs.showErrorFromException(ex);
                    }
                }
            });

            // Blocks until either callback notifies. onButton0 (cancel) notifies without a value, so
            // that path ends as a cancelled task.
            synchronized (passwordHolder) {
                passwordHolder.wait();
            }

            password = passwordHolder[0];

            // An OK with empty text is treated the same as cancel.
            if (password == null || password.isEmpty()) {
                throw new Exception(AppContext.getResourceString(R.string.e_taskcancelled));
            }
        }

        // Loads from the first listed subfolder and uses certFileName as the store name.
        ks.loadKeyStore(subdirs[0], AppContext.certFileName, password, true);
    }

    /**
     * Shows the check's QR code and URL in a dialog whose buttons depend on the functionality mask
     * and on whether the device can open the URL. line is the tab-separated check record read by
     * buildCheckUrlFromLine. fiscalOriginalLines, when given, can be rendered to an image from the
     * dialog.
     */
    static final void showCheckQr(String line, final boolean forSinglePrinter, final boolean isCopy2, final ArrayList fiscalOriginalLines) {
        final String checkNumber;

        try {
            // Taken before the URL is built, so a null line shows an error and returns here.
            checkNumber = line.split("\t")[0];
        } catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
            return;
        }

        final String url = buildCheckUrlFromLine(line);

        // buildCheckUrlFromLine has already shown the parse error.
        if (url == null) {
            return;
        }

        // The URL goes to the clipboard before any dialog, in every branch.
        AppContext.copyToClipboard(url);

        Bitmap b = makeQrBitmap(url);
        final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        boolean canViewUrlOnDevice = true;

        // Before Android 11 resolveActivity decides whether any activity can view the URL; from
        // Android 11 queryIntentActivities with MATCH_ALL decides it. When none can, the dialogs
        // shown have no open-URL button.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
            canViewUrlOnDevice = i.resolveActivity(AppContext.activity.getPackageManager()) != null;
        } else {
            List<ResolveInfo> list = AppContext.activity.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_ALL);

            if (list == null || list.size() == 0) {
                canViewUrlOnDevice = false;
            }
        }

        // With this mask prefix, both dialogs add a reprint button as button 0.
        if (AppContext.additionalFunctionalityMask.startsWith("2217-")) {

            if (canViewUrlOnDevice) {
                // The format receives 1 for a second copy and 2 otherwise, followed by the check
                // number.
                String msg = String.format(Locale.getDefault(), AppContext.getResourceString(R.string.fsua_gotoserver), isCopy2 ? 1 : 2, checkNumber);

                // onButton0 reprints the stored check found by its number. onButton1
                // opens the URL. onButton2 renders the original fiscal lines as an image, or
                // shares the URL text when there are none.
                Dialogs.showDatePromptImage(msg, true, b, new Dialogs.DialogCallback() {
                    {
                        try {
                            // Labels are set in the instance initializer, so they are in place
                            // before the callback is passed to the dialog. Label 2 is replaced
                            // only when fiscalOriginalLines exist.
                            labels[0] = "Роздрукувати";

                            if (fiscalOriginalLines != null) {
                                labels[2] = AppContext.getResourceString(R.string.fserver_sendgraphics);
                            }
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    void onButton0() {
                        try {

                            String[] lines = line.split("\t");

                            // The first tab field is the id used to look up the stored check.
                            loadCheckById(lines[0]);

                        } catch (Exception ex) {
                            Dialogs.showErrorFromException(ex);
                        }
                    }

                    @Override
                    void onButton1() {
                        try {
                            AppContext.activity.startActivity(i);
                        } catch (Exception ex) {
                            Dialogs.showErrorFromException(ex);
                        }
                    }

                    @Override
                    void onButton2() {
                        if (fiscalOriginalLines != null) {
                            printReceipts(fiscalOriginalLines);
                        } else {
                            shareText(url);
                        }
                    }
                });

            } else {
                String msg = String.format(Locale.getDefault(), AppContext.getResourceString(R.string.fsua_nogotoserver), isCopy2 ? 1 : 2, checkNumber);

                // Without a URL viewer, button 0 reprints, and button 1 renders the lines or
                // shares the URL.
                Dialogs.showImageMessage(msg, true, b, new Dialogs.DialogCallback() {
                    {
                        try {
                            labels[0] = "Роздрукувати";
                        } catch (Exception ex) {
                        }
                    }

                    @Override
                    void onButton0() {
                        try {

                            String[] lines = line.split("\t");
                            loadCheckById(lines[0]);

                        } catch (Exception ex) {
                            Dialogs.showErrorFromException(ex);
                        }
                    }

                    @Override
                    void onButton1() {
                        if (fiscalOriginalLines != null) {
                            printReceipts(fiscalOriginalLines);
                        } else {
                            shareText(url);
                        }
                    }
                });
            }
        } else {

            final Locale activeLocale = Locale.getDefault();

            if (canViewUrlOnDevice) {

                String msg = String.format(activeLocale, AppContext.getResourceString(R.string.fsua_gotoserver), isCopy2 ? 1 : 2, checkNumber);

                // Same layout as the masked branch but without the reprint button, shown through
                // showDatePromptImageNow.
                Dialogs.showDatePromptImageNow(msg, true, b, new Dialogs.DialogCallback() {
                    {
                        if (fiscalOriginalLines != null) {
                            try {
                                labels[2] = AppContext.getResourceString(R.string.fserver_sendgraphics);
                            } catch (Exception ex) {
                            }
                        }
                    }

                    @Override
                    void onButton1() {

                        try {
                            AppContext.activity.startActivity(i);
                        } catch (Exception ex) {
                            Dialogs.showErrorFromException(ex);
                        }
                    }

                    @Override
                    void onButton2() {
                        if (fiscalOriginalLines != null) {
                            printReceipts(fiscalOriginalLines);
                        } else {
                            shareText(url);
                        }
                    }
                });

            } else {
                String msg = String.format(activeLocale, AppContext.getResourceString(R.string.fsua_nogotoserver), isCopy2 ? 1 : 2, checkNumber);

                // Only button 1 has an action here: it renders fiscalOriginalLines, or shares the
                // URL text when there are none.
                Dialogs.showImageMessage(msg, true, b, new Dialogs.DialogCallback() {
                    @Override
                    void onButton1() {
                        if (fiscalOriginalLines != null) {
                            printReceipts(fiscalOriginalLines);
                        } else {
                            shareText(url);
                        }
                    }
                });
            }
        }

    }

    /**
     * Runs the database lookup on the AsyncTask executor, then passes two Runnables to
     * ReceiptPrinter.runOnSelectedPrinter. The first prints with printCheck(check, true) and the
     * second with printCheck(check, false). A missing check is only logged.
     */
    private static void loadCheckById(final String checkId) {

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                final Check check = AppContext.checkDatabase.getCheckDao().findById(checkId);
                if (check != null) {
                    Log.d("SMPos DB", "Found check with Id " + checkId);

                    ReceiptPrinter.runOnSelectedPrinter(new Runnable() {
                        @Override
                        public void run() {
                            // Each print runs on a fresh thread; its exceptions go to
                            // AppContext.logError and are not shown to the user.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ReceiptPrinter.printCheck(check, true);
                                    } catch (Exception ex) {
                                        AppContext.logError(ex);
                                    }
                                }
                            }).start();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        ReceiptPrinter.printCheck(check, false);
                                    } catch (Exception ex) {
                                        AppContext.logError(ex);
                                    }
                                }
                            }).start();
                        }
                    });

                } else
                    Log.d("SMPos DB", "Check record not found. CheckId: " + checkId);
            }
        });
    }

    /**
     * Removes every element of the given tag together with its content, looping until no opening
     * or no closing tag is found. Example with tag b: x<b>y</b>z becomes xz. The cut skips
     * tag.length() + 3 characters past the start of the closing tag, which covers the two leading
     * characters and the final bracket. Tags with attributes are not matched, since the search is
     * for the exact opening form.
     */
    static String removeTag(String text, String tag) {
        while (true) {
            int start = text.indexOf("<" + tag + ">");

            if (start < 0) {
                return text;
            }

            int end = text.indexOf("</" + tag + ">");

            if (end < 0) {
                return text;
            }

            // Drop the element together with its content
            text = text.substring(0, start) + text.substring(end + tag.length() + 3);
        }
    }

    /**
     * TextPrinter target that draws receipts as an image. Text lines and bitmaps collect in lines,
     * and flushBody draws them onto one bitmap, saves it as a PNG and opens the share sheet. The
     * device-facing methods report not ready and not busy, and do nothing.
     */
    static final class ReceiptRenderer extends TextPrinter {

        /**
         * One entry of a body; each constructor sets either text or bitmap. drawLines fills
         * drawWidth and drawHeight: the scaled size for a bitmap, and the left offset for centered
         * text.
         */
        private static final class ReceiptLine {
            String text;
            Bitmap bitmap;
            boolean bold;
            boolean centered;
            int drawWidth;
            int drawHeight;

            ReceiptLine(Bitmap bmp) {
                bitmap = bmp;
            }

            ReceiptLine(String _text, boolean _centered, boolean _bold) {
                text = _text;
                centered = _centered;
                bold = _bold;
            }
        }

        /**
         * Raw list of ReceiptLine, created on the first add and detached by flushBody.
         */
        ArrayList lines = null;

        /**
         * Last rendered image, replaced on each flush.
         */
        Bitmap receiptBitmap = null;

        ReceiptRenderer() {
            // lineWidth is also the character count that the margin and centering math in
            // drawLines divides by.
            lineWidth = 32;        // Normal centered text width
        }

        @Override
        boolean onGroup(CacheSyncer.CheckTotals group, long groupDate) {
            // Ignored
            return false;
        }

        @Override
        boolean isReady() {
            return false;
        }

        @Override
        final void kickDrawer() {
            // Ignored
        }

        @Override
        final boolean isBusy() {
            return false;
        }

        @Override
        final void writeLine(int lineNumber, String lineData) {
            // do nothing
        }

        @Override
        final void printRaw(String data) {

            // Raw data becomes a QR code added as a bitmap line; the text itself is not drawn. A
            // null encoding adds nothing.
            byte qr[][] = QrEncoder.encode(data, true);

            if (qr == null) {
                return;
            }

            // width serves as both the quiet border in modules and the final scale factor.
            // Example: a 25-module code gives dstWidth 33 and a 132 by 132 pixel bitmap.
            int width = 4;
            int dstWidth = qr.length + width * 2;

            Bitmap bmp = Bitmap.createBitmap(dstWidth, dstWidth, Bitmap.Config.ARGB_8888);

            int[] pixels = new int[dstWidth * dstWidth];
            Arrays.fill(pixels, 0xFFFFFFFF);

            for (int y = 0; y < qr.length; y++) {
                for (int x = 0; x < qr.length; x++) { // qr code is square
                    if (qr[y][x] != 0) {
                        // qr[y][x] is written at pixel row x + width, column y + width, the same
                        // placement makeQrBitmap uses.
                        pixels[y + width + (x + width) * dstWidth] = 0xFF000000;
                    }
                }
            }

            bmp.setPixels(pixels, 0, dstWidth, 0, 0, dstWidth, dstWidth);
            // Filtering is off so module edges stay sharp after scaling.
            bmp = Bitmap.createScaledBitmap(bmp, dstWidth * width, dstWidth * width, false);

            if (lines == null) {
                lines = new ArrayList();
            }

            lines.add(new ReceiptLine(bmp));
        }

        @Override
        final void addLine(String aText, boolean centered, boolean bold, boolean hollowBorder) {

            if (lines == null) {
                lines = new ArrayList();
            }

            // hollowBorder has no look of its own here and is drawn bold.
            lines.add(new ReceiptLine(aText, centered, bold || hollowBorder));

            super.addLine(aText, centered, bold, hollowBorder);
        }

        @Override
        final void flushBody() {

            // The list is detached before drawing, so lines added later start a new body, and an
            // empty body draws nothing.
            ArrayList body = lines;
            lines = null;

            if (body == null) {
                return;
            }

            drawLines(body);
        }

        static boolean strictModeSet = false;

        /**
         * Makes two passes over the lines. The first sums heights so the output bitmap can be
         * allocated, shrinking bitmaps to the text width w while keeping their aspect ratio. The
         * second draws onto it. The result is written as PNG and offered through an ACTION_SEND
         * intent, and any Throwable is rethrown unchecked.
         */
        private final void drawLines(ArrayList lines) {
            try {
                Rect rect;

                rect = new Rect();

                TextPaint pntText = new TextPaint();
                pntText.setTypeface(Typeface.MONOSPACE);
                pntText.setColor(Color.BLACK);
                pntText.setTextSize(24);

                TextPaint pntBold = new TextPaint(pntText);
                pntBold.set(pntText);
                pntBold.setFakeBoldText(true);

                // Font spacing plus 0.9, truncated: 28.2 becomes 29, while 28.05 stays 28.
                int textH = (int) (pntText.getFontSpacing() + 0.9f);

                // w is the pixel width of lineWidth monospace W characters, and marginX is one
                // character of it. Example: if 32 W measure 480 pixels, marginX is 15 and the
                // image is 510 pixels wide.
                pntText.getTextBounds(StringUtils.repeat(lineWidth, 'W'), 0, lineWidth, rect);
                int marginX = rect.right / lineWidth;

                int textOffset = marginX;
                int lineY = 0;
                int w = rect.right;

                int x1;
                float percent;

                Paint.FontMetrics fm = pntText.getFontMetrics();

                ReceiptLine line;

                for (int n = 0; n < lines.size(); n++) {
                    line = (ReceiptLine) lines.get(n);

                    if (line.bitmap != null) {

                        line.drawWidth = line.bitmap.getWidth();
                        line.drawHeight = line.bitmap.getHeight();

                        if (line.drawWidth > w) {
                            // Example: a 600 by 300 logo with w 480 is drawn at 480 by 240.
                            line.drawHeight = line.drawHeight * w / line.drawWidth;
                            line.drawWidth = w;
                        }

                        // Cannot draw on canvas yet, need bitmap size first
                        lineY += line.drawHeight;

                    } else if (line.text != null) {

                        lineY += textH;
                    }
                }

                // marginX pads all four sides, which is why drawing restarts at lineY = marginX.
                receiptBitmap = Bitmap.createBitmap(w + marginX * 2, lineY + marginX * 2, Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(receiptBitmap);
                c.drawColor(Color.WHITE);

                lineY = marginX;

                for (int n = 0; n < lines.size(); n++) {

                    line = (ReceiptLine) lines.get(n);

                    if (line.bitmap != null) {

                        // Bitmaps are centered within w and shifted right by the left margin.
                        x1 = (w - line.drawWidth) / 2 + marginX;

                        rect = new Rect(x1, lineY, x1 + line.drawWidth, lineY + line.drawHeight);
                        c.drawBitmap(line.bitmap, null, rect, null);

                        lineY += line.drawHeight;

                    } else if (line.text != null) {

                        line.drawWidth = 0;

                        if (line.centered) {
                            // Simplified centering
                            percent = (lineWidth - line.text.length()) / 2.0f;

                            // percent is the number of spare characters on each side, turned into
                            // pixels by the per-character width. Example: 12 characters in 32 with
                            // w 480 gives 10 and an offset of 150 pixels. Text of lineWidth
                            // characters or more gets no offset.
                            if (percent > 0) {
                                line.drawWidth = (int) (w * percent / lineWidth);
                            }
                        }

                        // fm.top is negative, so subtracting it puts the tops of the glyphs at
                        // lineY.
                        c.drawText(line.text, line.drawWidth + textOffset, lineY - fm.top, line.bold ? pntBold : pntText);
                        lineY += textH;
                    }
                }

                OutputStream out;
                Uri imageUri;

                // From Android 10 the image is inserted through MediaStore under DCIM/PRRO with a
                // time-stamped name. Earlier versions overwrite receipt.png in the profile folder
                // and share a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver resolver = AppContext.activity.getContentResolver();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, "receipt" + System.currentTimeMillis() + ".png");
                    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                    contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/PRRO");
                    Uri imageUriCreated = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);

                    out = resolver.openOutputStream(imageUriCreated);

                    imageUri = imageUriCreated;
                } else {
                    File f = new File(AppContext.getProfileSubdir(""), "receipt.png");
                    out = new FileOutputStream(f);

                    imageUri = Uri.fromFile(f);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !strictModeSet) {

                        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                        StrictMode.setVmPolicy(builder.build());

                        strictModeSet = true;
                    }
                }

                // PNG is lossless, so the quality argument 50 has no effect.
                receiptBitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                out.close();

                Intent intent = new Intent();
                // The read grant lets the receiving app open the MediaStore or file URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/png");
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                AppContext.activity.startActivity(intent);
            } catch (Throwable ex) {
                // Turns any Throwable, checked or not, into an unchecked throw, so drawLines needs
                // no throws clause.
                throw sneakyThrow(ex);
            }
        }

        /**
         * Adds the logo bitmap to the body when a block begins. logoLoaded is set before loading,
         * so a missing, empty or unreadable file is not tried again by this renderer, and later
         * blocks get no logo. A zero lineWidth also leaves the logo off.
         */
        @Override
        void beginBlock() {

            try {
                if (!logoLoaded) {
                    logoLoaded = true;

                    if (lineWidth == 0) {
                        return;
                    }

                    // The file is looked up by the name logo in the profile folder through
                    // StringUtils.findFile.
                    File logoFile = StringUtils.findFile(AppContext.getProfileSubdir(""), "logo");

                    if (logoFile == null) {
                        return;
                    }

                    FileInputStream logoIn = new FileInputStream(logoFile);
                    Bitmap bmp;
                    try {
                        bmp = BitmapFactory.decodeStream(logoIn);
                    } finally {
                        logoIn.close();
                    }
                    // copy gives a mutable ARGB_8888 bitmap. A file BitmapFactory cannot decode
                    // leaves bmp null, and the result ends in the error dialog below.
                    bmp = bmp.copy(Bitmap.Config.ARGB_8888, true);

                    int w, h;

                    w = bmp.getWidth();
                    h = bmp.getHeight();

                    if (w < 1 || h < 1) {
                        return;
                    }

                    logo = bmp;
                }

                if (logo == null) {
                    return;
                }

                if (lines == null) {
                    lines = new ArrayList();
                }

                lines.add(new ReceiptLine(logo));

            } catch (Exception ex) {
                Dialogs.showErrorFromException(ex);
            }
        }

        /**
         * Per-renderer cache; printReceipts creates a new renderer on each call, so the file is
         * read again every time.
         */
        private boolean logoLoaded = false;
        private Bitmap logo = null;

        /**
         * The generic cast erases to Throwable at runtime, so checked exceptions pass without a
         * declared throws clause. The return type only lets callers write throw sneakyThrow(ex).
         */
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Feeds the lines to TextPrinter.printLines with a fresh ReceiptRenderer as the target;
     * exceptions reaching here are shown in a dialog.
     */
    static final void printReceipts(ArrayList lines) {
        try {
            ReceiptRenderer r = new ReceiptRenderer();
            TextPrinter.printLines(lines, r, false);

        } catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }

    /**
     * Opens the system share flow for plain text; a failure to start it is shown as an error.
     */
    static final void shareText(String text) {
        try {

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

            AppContext.activity.startActivity(sendIntent);

        } catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }

    /**
     * Inserts a template line at position, centered, with the template's double height and width.
     * A null or empty template adds nothing and leaves the list size unchanged.
     */
    static final void addReceiptLine(int position, AppContext.ZReportSettings.PrintTemplates.TemplateField tf, ArrayList lines) {
        if (tf == null) {
            return;
        }

        if (tf.text == null || tf.text.isEmpty()) {
            return;
        }

        lines.add(position, new PrintLine(tf.text, true, tf.doubleHeight, tf.doubleWidth));
    }

    static final void addSummaryLines(AppContext.ZReportSettings.PrintTemplates tpls, ArrayList summaryLines) {
        // Each header line is inserted at 0, in reverse order, so the final order is header,
        // upper2, upper3, upper4. Footers are appended as footer, lower2, lower3.
        addReceiptLine(0, tpls.upper4, summaryLines);
        addReceiptLine(0, tpls.upper3, summaryLines);
        addReceiptLine(0, tpls.upper2, summaryLines);
        addReceiptLine(0, tpls.header, summaryLines);
        addReceiptLine(summaryLines.size(), tpls.footer, summaryLines);
        addReceiptLine(summaryLines.size(), tpls.lower2, summaryLines);
        addReceiptLine(summaryLines.size(), tpls.lower3, summaryLines);
    }

    /**
     * Throws when either fiscal record has been open 24 hours or more, that is 86,400,000 ms past
     * openedAt. The primary is checked first, so only its error shows when both have expired.
     */
    final static void checkPeriodExpired() throws Exception {

        if (AppContext.checkSession.fiscalPrimary != null && System.currentTimeMillis() >= AppContext.checkSession.fiscalPrimary.openedAt + 1000l * 60 * 60 * 24) {
            throw new Exception(AppContext.getResourceString(R.string.fserver_FiscalServer) + ": " + AppContext.getResourceString(R.string.e_fpmsg_24hours));
        }

        if (AppContext.checkSession.fiscalSecondary != null && System.currentTimeMillis() >= AppContext.checkSession.fiscalSecondary.openedAt + 1000l * 60 * 60 * 24) {
            throw new Exception(AppContext.getResourceString(R.string.fserver_FiscalServer) + " 2: " + AppContext.getResourceString(R.string.e_fpmsg_24hours));
        }
    }

    /**
     * Builds a QR bitmap with a two-module white border, scaled to about a third of the screen's
     * shorter side. Returns null when QrEncoder gives no code.
     */
    static final Bitmap makeQrBitmap(String data) {

        Bitmap bmp = null;

        byte[][] qr = QrEncoder.encode(data, false);

        if (qr == null) {
            return null;
        }

        int width = qr.length + 4;

        bmp = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);

        // Fill bitmap
        int[] pixels = new int[width * width];
        Arrays.fill(pixels, 0xFFFFFFFF);

        for (int y = 0; y < qr.length; y++) {
            for (int x = 0; x < qr.length; x++) { // qr code is square
                if (qr[y][x] != 0) {
                    // As in printRaw, qr[y][x] lands in row x + 2, column y + 2.
                    int offset = (y + 2) + (x + 2) * width;
                    pixels[offset] = 0xFF000000;
                }
            }
        }

        bmp.setPixels(pixels, 0, width, 0, 0, width, width);

        // Scale bitmap

        DisplayMetrics dm = AppContext.activity.getResources().getDisplayMetrics();
        // Use the shorter screen side so orientation does not matter
        int screenW = Math.min(dm.heightPixels, dm.widthPixels);

        // Integer rounding of screenW / (3 * width). Example: screenW 1080 and a 29-module code
        // (width 33): 108000 / 33 = 3272, / 3 = 1090, + 50 = 1140, / 100 = 11, so the image is 363
        // pixels square.
        int ratio = (screenW * 100 / width / 3 + 50) / 100;

        int scaledWidth = ratio * width;

        bmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledWidth, false);

        return bmp;
    }

    /**
     * Asks for confirmation, then removes the whole certificate folder of the slot: primary, or
     * the secondary with the 2 suffix.
     */
    static final void deleteCert(final boolean primary) {

        Dialogs.showChoiceYesNo(AppContext.getResourceString(R.string.sec_delCert), new Dialogs.DialogCallback() {
            @Override
            void onButton1() {
                try {
                    String path = AppContext.certFileName + (primary ? "" : "2");

                    StringUtils.deleteRecursive(new File(AppContext.getProfileDir(), path));
                    Dialogs.showInfo(AppContext.getResourceString(R.string.sec_certDeleted));
                } catch (Exception ex) {
                    Dialogs.showErrorFromException(ex);
                }
            }
        });
    }

    /**
     * Prefix of this device's files: the fiscal number plus -t. in test mode or -w. otherwise. For
     * example, the counter file becomes the fiscal number followed by -t.zid.
     */
    final protected String filePrefix() {
        return fiscalNumber + (device.settings.testMode ? "-t." : "-w.");
    }

    final protected File prroDir() {

        return AppContext.getProfileSubdir(AppContext.dataFolderName + "/PRRO");
    }

    /**
     * The %<t conversions reuse dateTime, giving the date as four-digit year, month and day, and
     * the time as hours, minutes and seconds in the default time zone. fn, sn and crc become the
     * fn, sm and mac parameters only when non-null, and they are appended as they are, without URL
     * encoding.
     */
    final static String buildCheckUrl(long dateTime, String checkNumber, String fn, String sn, String crc) {

        String s = "https://cabinet.tax.gov.ua/cashregs/check?id=%s&date=%tY%<tm%<td&time=%<tH%<tM%<tS";
        s = String.format(s, checkNumber, dateTime);

        if (fn != null) {
            s += "&fn=" + fn;
        }

        if (sn != null) {
            s += "&sm=" + sn;
        }

        if (crc != null) {
            s += "&mac=" + crc;
        }

        return s;
    }

    /**
     * Parses a tab-separated line: check number, then time in ms (through Long.decode, so decimal
     * or 0x hex), then fn, sn and crc when there are five or more fields. With fewer than five
     * fields all three stay null. Any parse error is shown and null is returned.
     */
    final static String buildCheckUrlFromLine(String line) {
        try {
            final String[] params = line.split("\t");
            final String checkNumber = params[0];
            final long dateTime = Long.decode(params[1]);

            String fn = null;
            String sn = null;
            String crc = null;

            if (params.length >= 5) {
                fn = params[2];
                sn = params[3];
                crc = params[4];
            }

            return buildCheckUrl(dateTime, checkNumber, fn, sn, crc);

        } catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }

        return null;
    }

    /**
     * The fiscal record for this device's slot in the current session, or null when the session
     * holds none.
     */
    final CacheSyncer.Barcode activeCounter() {
        return device.isPrimary ? AppContext.checkSession.fiscalPrimary : AppContext.checkSession.fiscalSecondary;
    }

    /**
     * Returns the text before the first tab; a null text comes back unchanged because the split
     * failure is caught.
     */
    final static String firstField(String text) {
        try {
            text = text.split("\t")[0];
        } catch (Exception ex) {
        }

        return text;
    }

    /**
     * With labelMode 0 the resource string is returned. Otherwise the custom labels in
     * zReportSettings replace the card, check, credit and other strings when they are not blank.
     */
    static final String labelFor(int resId) {
        AppContext.ZReportSettings s = AppContext.zReportSettings;

        if (s.labelMode == 0) {
            return AppContext.getResourceString(resId);
        }

        if (resId == R.string.card && !StringUtils.isBlank(s.cardLabel)) {
            return s.cardLabel;
        }

        if (resId == R.string.check && !StringUtils.isBlank(s.chequeLabel)) {
            return s.chequeLabel;
        }

        if (resId == R.string.credit && !StringUtils.isBlank(s.creditLabel)) {
            return s.creditLabel;
        }

        if (resId == R.string.other && !StringUtils.isBlank(s.otherLabel)) {
            return s.otherLabel;
        }

        return AppContext.getResourceString(resId);
    }

    /**
     * Builds one line with data centered and the company name from resources after it. If the name
     * would overflow, data moves left to make room. Example: width 20, data 10 and name 6
     * characters: startPos 5 overflows (5 + 10 + 1 + 6 = 22), so startPos becomes 3 and one space
     * separates them, 20 characters in all.
     */
    final void addCenteredLine(int width, ArrayList lines, String data) {

        String companyName = AppContext.getResourceString(R.string.sSMPos);

        int dateLen = data.length();
        int availWidth = width - dateLen;
        int nameLen = companyName.length();

        int startPos = availWidth / 2;

        if (startPos + dateLen + 1 + nameLen > width) {
            startPos = availWidth - 1 - nameLen;
        }

        String s = "";

        if (startPos > 0) {

            String sp = StringUtils.repeat(startPos, ' ');
            s += sp + data;
        } else {
            s = data;
        }

        // The remaining spaces push the name to end at width. At least one space is kept, even
        // when the line must then run past width.
        availWidth = width - startPos - dateLen - nameLen;

        if (availWidth < 1) {
            availWidth = 1;
        }

        s += StringUtils.repeat(availWidth, ' ') + companyName;

        lines.add(new PrintLine(s, true, false, true));
    }

    /**
     * Index order matches the payment slots summed in printPeriodReport: 0 cash, 1 card, 2 cheque, 3
     * credit, any other value other. Custom labels come from device.settings, not from
     * AppContext.zReportSettings.
     */
    final String paymentTypeName(int type) {
        String s;
        AppContext.ZReportSettings settings = device.settings;

        switch (type) {

            case 0:
                s = AppContext.getResourceString(R.string.fss_cash);
                break;

            case 1:
                s = StringUtils.isBlank(settings.cardLabel) ? AppContext.getResourceString(R.string.fss_card) : settings.cardLabel;
                break;

            case 2:
                s = StringUtils.isBlank(settings.chequeLabel) ? AppContext.getResourceString(R.string.fss_cheque) : settings.chequeLabel;
                break;

            case 3:
                s = StringUtils.isBlank(settings.creditLabel) ? AppContext.getResourceString(R.string.fss_credit) : settings.creditLabel;
                break;

            default:
                s = StringUtils.isBlank(settings.otherLabel) ? AppContext.getResourceString(R.string.fss_other) : settings.otherLabel;

        }

        return s;
    }

    // Tax

    static final class TaxSettings {

        /**
         * One tax slot. Rates are in hundredths of a percent, as calcPart divides by rate + 10000,
         * so 2000 means 20%. groupId above 0 carries PDV; 0 carries no PDV though excise can
         * apply; a negative group carries neither. included sets the order: when true, PDV comes
         * from the full amount and excise from the rest; when false, excise comes first and PDV
         * from the rest.
         */
        static final class TaxRate {
            int groupId = 0;
            int pdvPercent = 0;
            int exciseRate = 0;
            boolean included = true;

            TaxRate(int group, int pdv, int excise, boolean saleWithVat) {
                groupId = group;
                pdvPercent = pdv;
                exciseRate = excise;
                included = saleWithVat;
            }

            /**
             * Share of a gross amount that a rate included in it accounts for: amount × rate /
             * (rate + 10000), rounded half up. Example: 12000 at 2000 gives 24,000,000 / 12000 =
             * 2000. The product is formed in long before the division.
             */
            long calcPart(long amount, int rate) {

                amount *= rate;
                double dAmount = amount;

                dAmount /= rate + 10000;

                amount = (long) (dAmount + 0.5);

                return amount;
            }

            long pdvOf(long amount) {

                if (groupId <= 0) {
                    return 0;
                }

                if (!included) {
                    // Example with the default slot 3 (PDV 2000, excise 500, not included) and
                    // 12600: the excise part is 12600 × 500 / 10500 = 600, leaving 12000, whose
                    // PDV part is 2000.
                    amount -= calcPart(amount, exciseRate);
                }

                return calcPart(amount, pdvPercent);
            }

            long exciseOf(long amount) {

                // Group 0 still yields excise; only negative groups skip it.
                if (groupId < 0) {
                    return 0;
                }

                if (included) {
                    amount -= calcPart(amount, pdvPercent);
                }

                return calcPart(amount, exciseRate);
            }

            /**
             * The low four bits hold the group and bit 0x10 holds the included flag. Group -1
             * packs to 0xF, which the packed constructor maps back to -1; groups above 15 lose
             * their upper bits.
             */
            byte packed() {
                byte n = (byte) (groupId & 0xF);

                if (included) {
                    n |= 0x10;
                }

                return n;
            }

            /**
             * Inverse of packed(); included is true only when bit 0x10 is set.
             */
            TaxRate(int packed, int aPdvPercent, int aExciseRate) {
                groupId = packed & 0xF;

                if (groupId == 0xF) {
                    groupId = -1;
                }

                pdvPercent = aPdvPercent;
                exciseRate = aExciseRate;

                included = false;

                if ((packed & 0x10) != 0) {
                    included = true;
                }
            }
        }

        /**
         * Eight slots indexed like the tax letters; setDefaults or load must fill all of them
         * before use.
         */
        final TaxRate[] rates = new TaxRate[8];
        /**
         * Time of the table in ms. It is stored in seconds, so anything below a second is lost
         * through encode and load.
         */
        long updatedAt = 0;

        /**
         * Values of 8 or more fall back to slot 0; negative values are not checked.
         */
        final int groupOf(int taxGroup) {
            if (taxGroup >= rates.length) {
                taxGroup = 0;
            }

            return rates[taxGroup].groupId;
        }

        /**
         * Returns the slot holding that groupId, or 0 when no slot matches, so a missing group
         * maps to slot 0.
         */
        final int indexOfGroup(int taxGroup) {

            for (int i = 0; i < rates.length; i++) {
                if (rates[i].groupId == taxGroup) {
                    return i;
                }
            }

            return 0;
        }

        /**
         * Six taxed groups come first, then group 0 in slot 6 and group -1 in slot 7. Only slots 0
         * and 3 carry PDV 2000, and only slot 3 adds excise 500 with included false.
         */
        final void setDefaults() {
            rates[0] = new TaxRate(1, 2000, 0, true);
            rates[1] = new TaxRate(2, 0, 0, true);
            rates[2] = new TaxRate(3, 0, 0, true);
            rates[3] = new TaxRate(4, 2000, 500, false);
            rates[4] = new TaxRate(5, 0, 0, false);
            rates[5] = new TaxRate(6, 0, 0, false);
            rates[6] = new TaxRate(0, 0, 0, true);
            rates[7] = new TaxRate(-1, 0, 0, true);

            updatedAt = System.currentTimeMillis();
        }

        /**
         * Reads the table from the last tab field, so a whole fiscal record line can be passed. A
         * null or empty input loads defaults. Any decoding fault, such as a short or bad Base64
         * string, becomes the localized bad-tax-settings error.
         */
        final void load(String cacheData) throws Exception {

            if (cacheData == null || cacheData.isEmpty()) {
                setDefaults();
                return;
            }

            try {
                String fs[] = cacheData.split("\t");
                String b64 = fs[fs.length - 1];

                class ByteReader {
                    byte[] data;
                    int pos = 0;

                    final int readInt() {

                        // Little-endian, matching ByteWriter in encode.
                        int n0 = data[pos++] & 0xFF;
                        int n1 = (data[pos++] << 8) & 0xFF00;
                        int n2 = (data[pos++] << 16) & 0xFF0000;
                        int n3 = (data[pos++] << 24) & 0xFF000000;

                        return n3 | n2 | n1 | n0;
                    }

                    final int readUnsignedShort() {
                        int n0 = data[pos++] & 0xFF;
                        int n1 = (data[pos++] << 8) & 0xFF00;

                        return n1 | n0;
                    }

                    final int readUnsignedByte() {
                        return (int) (data[pos++] & 0xFF);
                    }
                }

                ByteReader reader = new ByteReader();
                reader.data = Base64.decode(b64, Base64.NO_PADDING);
                reader.pos = 0;

                // The seconds are read as unsigned 32 bits before scaling to ms.
                updatedAt = 1000l * (reader.readInt() & 0xFFFFFFFFL);

                for (int i = 0; i < 8; i++) {
                    // Each slot takes 5 bytes: the packed group byte, then PDV and excise as
                    // unsigned 16-bit values, for 4 + 8 × 5 = 44 bytes in all.
                    rates[i] = new TaxRate(reader.readUnsignedByte(), reader.readUnsignedShort(), reader.readUnsignedShort());
                }

            } catch (Exception ex) {
                throw new Exception(AppContext.getResourceString(R.string.fsua_badtaxsettings));
            }
        }

        /**
         * Writes the same 44-byte layout that load reads and returns it as unpadded, unwrapped
         * Base64. Rates above 65535 are cut to 16 bits. A zero updatedAt is replaced by the
         * current time in the output only; the field itself does not change.
         */
        final String encode() {

            class ByteWriter {
                byte[] data = new byte[4 + 8 * 5];
                int pos = 0;

                final void writeInt(long n) {
                    data[pos++] = (byte) n;
                    data[pos++] = (byte) (n >> 8);
                    data[pos++] = (byte) (n >> 16);
                    data[pos++] = (byte) (n >> 24);
                }

                final void writeShort(int n) {
                    data[pos++] = (byte) n;
                    data[pos++] = (byte) (n >> 8);
                }

                final void writeByte(int n) {
                    data[pos++] = (byte) n;
                }
            }

            ByteWriter writer = new ByteWriter();

            writer.writeInt((updatedAt != 0 ? updatedAt : System.currentTimeMillis()) / 1000);

            for (int i = 0; i < 8; i++) {
                writer.writeByte(rates[i].packed());
                writer.writeShort(rates[i].pdvPercent);
                writer.writeShort(rates[i].exciseRate);
            }

            return Base64.encodeToString(writer.data, 0, writer.pos, Base64.NO_PADDING | Base64.NO_WRAP);
        }
    }

    /**
     * Letters indexed by tax slot, used in the reports and in errorText.
     */
    String taxLetters = AppContext.getResourceString(R.string.fsua_taxletters);
    String orgName = null;
    String fiscalNumber = null;

    /**
     * Loaded lazily by prepareSettings.
     */
    TaxSettings taxSettings = null;

    /**
     * When true, a new counter file starts at 1 instead of the session's defaultZid.
     */
    boolean useDefaultZid = false;

    final Charset charset = Charset.forName("Windows-1251");

    /**
     * Returns this device's report number, cached in checkSession. When the cache is 0 it reads
     * the counter file, adds one, writes the result back and caches it, so later calls return the
     * same number without touching the file. Example: a file holding 41 yields 42 and then holds
     * 42.
     */
    final int nextZid() throws IOException {

        int z = device.isPrimary ? AppContext.checkSession.primaryZid : AppContext.checkSession.secondaryZid;

        if (z != 0) {
            return z;
        }

        int result = 1;
        RandomAccessFile raf = null;

        try {
            File f = new File(prroDir(), filePrefix() + "zid");
            // In rws mode every update to content and metadata is written to storage
            // synchronously.
            raf = new RandomAccessFile(f, "rws");

            // RandomAccessFile ints are big-endian. seek(0) makes the write below replace the old
            // value instead of appending after it.
            if (raf.length() >= 4) {
                result += raf.readInt();
                raf.seek(0);
            } else {
                // A new or short file starts from defaultZid, or from 1 when useDefaultZid is set.
                if (!useDefaultZid) {
                    result = AppContext.checkSession.defaultZid;
                }
            }

            raf.writeInt(result);
            raf.close();

        } catch (Exception ex) {

            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ex1) {
                }
            }

            // The file is closed on failure and the error goes to the caller; the session cache
            // stays unchanged.
            throw ex;
        }

        if (device.isPrimary) {
            AppContext.checkSession.primaryZid = result;
        } else {
            AppContext.checkSession.secondaryZid = result;
        }

        // Also stored as session option 7 for the primary device or 8 for the secondary.
        AppContext.checkSession.setOption((byte) (device.isPrimary ? 7 : 8), result);
        return result;
    }

    /**
     * Loads taxSettings once, preferring the tax data in this slot's fiscal record over
     * device.settings.taxTableData. With load set, it also writes the fiscal record when none
     * exists, after AppContext.checkValidity(true), and reserves the report number through
     * nextZid.
     */
    final void prepareSettings(boolean load) throws Exception {

        if (taxSettings == null) {
            String cacheData = device.settings.taxTableData;
            CacheSyncer.Barcode b = activeCounter();

            if (b != null) {
                cacheData = b.data;
            }

            // Assigned only after a successful load, so a failed parse leaves taxSettings null and
            // the next call tries again.
            TaxSettings loaded = new TaxSettings();
            loaded.load(cacheData);
            taxSettings = loaded;
        }

        if (!load) {
            return;
        }

        if (activeCounter() == null) {
            AppContext.checkValidity(true);

            String tle = this.orgName == null ? "" : orgName;

            // The record holds the fiscal number, the org name (empty when null) and the encoded
            // tax table, separated by tabs; TaxSettings.load and printPeriodReport read its last
            // field.
            AppContext.checkSession.saveFiscalRecord(device.isPrimary, fiscalNumber + "\t" + tle + "\t" + taxSettings.encode());
        }

        nextZid();
    }

    /**
     * Builds a period report from cached sessions between fromDT and the end of toDT's day.
     * Consecutive sessions whose fiscal record for this slot carries the same tax table form one
     * group. Each group is printed with its Z range, its sales and refund totals by payment type
     * and by tax slot, and the date of its table. Sessions without a record for this slot are
     * skipped.
     */
    @Override
    Result printPeriodReport(boolean short_report, long fromDT, long toDT, int lineLen, boolean dryRun) throws Exception {

        Result result = new Result();

        // Moves toDT to the last millisecond of its day, given that it arrives at midnight:
        // 00:00:00.000 becomes 23:59:59.999.
        toDT += 24 * 3600 * 1000l;
        toDT -= 1;

        if (lineLen <= 0) {
            lineLen = getWidth(false);
        }

        result.lines = new ArrayList();

        ArrayList items = CacheSyncer.findBetween(fromDT, toDT);
        new CacheSyncer.CheckRef();

        final String taxLetters = AppContext.getResourceString(R.string.fsua_taxletters);

        // A null or empty org name adds no line.
        if (orgName != null) {
            if (!orgName.isEmpty()) {
                result.lines.add(new PrintLine(orgName, true, false, false));
            }
        }

        result.lines.add(new PrintLine(AppContext.getResourceString(short_report ? R.string.fss_periodicreport : R.string.fss_fullperiodicreport), true, true, true));
        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_From) + " " + new SimpleDateFormat(AppContext.getResourceString(R.string.fss_datetime), Locale.getDefault()).format(fromDT), true, false, false));
        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_To) + " " + new SimpleDateFormat(AppContext.getResourceString(R.string.fss_datetime), Locale.getDefault()).format(toDT), true, false, false));
        result.lines.add(new PrintLine("-"));

        final int ncash = 5;

        // A trailing null acts as a sentinel: it forces the last group to be printed and then ends
        // the loop.
        items.add(null);

        long[] sales_cash = null, refunds_cash = null, sales_tax = null, sales_tax_pdv = null, sales_tax_excise = null, refunds_tax = null, refunds_tax_pdv = null, refunds_tax_excise = null;
        long salesSum, refundsSum;
        int i, from_Z = 0, to_Z = 0;
        long from_T = 0, to_T = 0;

        TaxSettings tx = null;

        String lastData = "";
        String data = "";
        long sales_checks = 0, refunds_checks = 0;

        for (Object o : items) {

            CacheSyncer c = (CacheSyncer) o;

            if (c != null) {

                CacheSyncer.Barcode z = device.isPrimary ? c.fiscalPrimary : c.fiscalSecondary;

                if (z == null) {
                    continue;
                }

                // The tax table is the last tab field of the record; any change in it starts a new
                // group.
                String[] zf = z.data.split("\t");

                data = zf[zf.length - 1];
            }

            if (c == null || !lastData.contentEquals(data)) {

                // Skipped before the first group is summed. This also covers a period in which no
                // session had a record, which then prints only the header and footer lines.
                if (from_Z != 0 || from_T != 0) {

                    // The Z number is printed only when both ends have one; otherwise only the
                    // dates appear.
                    if (from_Z != 0 && to_Z != 0) {
                        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_fromZreport) + " " + from_Z + " " + new SimpleDateFormat(AppContext.getResourceString(R.string.fss_datetime), Locale.getDefault()).format(from_T), true, false, false));
                    } else {
                        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_fromZreport) + " " + new SimpleDateFormat(AppContext.getResourceString(R.string.fss_datetime), Locale.getDefault()).format(from_T), true, false, false));
                    }

                    if (from_Z != 0 && to_Z != 0) {
                        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_toZreport) + " " + to_Z + " " + new SimpleDateFormat(AppContext.getResourceString(R.string.fss_datetime), Locale.getDefault()).format(to_T), true, false, false));
                    } else {
                        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_toZreport) + " " + new SimpleDateFormat(AppContext.getResourceString(R.string.fss_datetime), Locale.getDefault()).format(to_T), true, false, false));
                    }

                    result.lines.add(new PrintLine("-"));

                    salesSum = 0;

                    for (i = 0; i < ncash; i++) {
                        salesSum += sales_cash[i];
                    }

                    // The sales block appears only when the summed payments are positive; the
                    // refunds block below follows the same rule.
                    if (salesSum > 0) {
                        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_salessum), StringUtils.formatMoney(salesSum)));

                        for (i = 0; i < ncash; i++) {
                            if (sales_cash[i] != 0) {
                                result.lines.add(new PrintLine(paymentTypeName(i), StringUtils.formatMoney(sales_cash[i])));
                            }
                        }

                        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_salechecks), String.valueOf(sales_checks)));

                        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_taxrates), true, false, false));

                        char ltr;
                        long tSum, pdvSum, exciseSum;

                        final String nPDV = AppContext.getResourceString(R.string.fss_PDV);
                        final String nExcise = AppContext.getResourceString(R.string.fss_excise);

                        // For each slot: the turnover line, then nothing more for negative groups;
                        // for positive groups a PDV line when nonzero, or for group 0 a
                        // without-PDV line; then an excise line when nonzero. Rates come from the
                        // group's own tx, not from taxSettings.
                        for (i = 0; i < tx.rates.length; i++) {

                            tSum = sales_tax[i];

                            if (tSum == 0) {
                                continue;
                            }

                            result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_turnover) + " " + taxLetters.charAt(i), StringUtils.formatMoney(tSum)));

                            if (tx.groupOf(i) < 0) {
                                continue;
                            }

                            if (tx.groupOf(i) > 0) {

                                pdvSum = sales_tax_pdv[i];
                                ltr = taxLetters.charAt(i);

                                if (pdvSum != 0) {
                                    result.lines.add(new PrintLine(nPDV + " " + ltr + " = " + StringUtils.formatPercent(tx.rates[i].pdvPercent) + "%", StringUtils.formatMoney(pdvSum)));
                                }

                            } else {
                                result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_withoutPDV), ""));
                            }

                            ltr = taxLetters.charAt(i);
                            exciseSum = sales_tax_excise[i];

                            if (exciseSum != 0) {
                                result.lines.add(new PrintLine(nExcise + " " + ltr + " = " + StringUtils.formatPercent(tx.rates[i].exciseRate) + "%", StringUtils.formatMoney(exciseSum)));
                            }
                        }
                    }

                    refundsSum = 0;

                    for (i = 0; i < ncash; i++) {
                        refundsSum += refunds_cash[i];
                    }

                    // A blank line separates refunds from sales only when both appear.
                    if (refundsSum > 0) {

                        if (salesSum > 0) {
                            result.lines.add(new PrintLine(" "));
                        }

                        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_refundssum), StringUtils.formatMoney(refundsSum)));

                        for (i = 0; i < ncash; i++) {
                            if (refunds_cash[i] != 0) {
                                result.lines.add(new PrintLine(paymentTypeName(i), StringUtils.formatMoney(refunds_cash[i])));
                            }
                        }

                        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_refunchecks), String.valueOf(refunds_checks)));

                        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_taxrates), true, false, false));

                        long tSum, pdvSum, exciseSum;

                        final String nPDV = AppContext.getResourceString(R.string.fss_PDV);
                        final String nExcise = AppContext.getResourceString(R.string.fss_excise);

                        char ltr;

                        for (i = 0; i < tx.rates.length; i++) {

                            tSum = refunds_tax[i];

                            if (tSum == 0) {
                                continue;
                            }

                            result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_turnover) + " " + taxLetters.charAt(i), StringUtils.formatMoney(tSum)));

                            if (tx.groupOf(i) < 0) {
                                continue;
                            }

                            if (tx.groupOf(i) > 0) {

                                pdvSum = refunds_tax_pdv[i];
                                ltr = taxLetters.charAt(i);

                                if (pdvSum != 0) {
                                    result.lines.add(new PrintLine(nPDV + " " + ltr + " = " + StringUtils.formatPercent(tx.rates[i].pdvPercent) + "%", StringUtils.formatMoney(pdvSum)));
                                }

                            } else {
                                result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_withoutPDV), ""));
                            }

                            ltr = taxLetters.charAt(i);
                            exciseSum = refunds_tax_excise[i];

                            if (exciseSum != 0) {
                                result.lines.add(new PrintLine(nExcise + " " + ltr + " = " + StringUtils.formatPercent(tx.rates[i].exciseRate) + "%", StringUtils.formatMoney(exciseSum)));
                            }
                        }
                    }

                    // tx.updatedAt is the time stored in this group's table.
                    result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_established) + " " + new SimpleDateFormat(AppContext.getResourceString(R.string.fss_date), Locale.getDefault()).format(tx.updatedAt), true, false, false));
                    result.lines.add(new PrintLine("-"));
                }

                if (c == null) {
                    break;
                }

                // Totals are reset for each group. to_Z and to_T are not reset, because every
                // session overwrites them.
                sales_cash = new long[ncash];
                refunds_cash = new long[ncash];
                sales_tax = new long[8];
                sales_tax_pdv = new long[8];
                sales_tax_excise = new long[8];
                refunds_tax = new long[8];
                refunds_tax_pdv = new long[8];
                refunds_tax_excise = new long[8];

                tx = new TaxSettings();

                // A malformed table stops the whole report with the bad-tax-settings error.
                tx.load(data);

                sales_checks = refunds_checks = 0;
                from_T = 0;
                from_Z = 0;

                lastData = data;
            }

            int zid = device.isPrimary ? c.primaryZid : c.secondaryZid;
            int z = zid;

            // Sessions with no Z number for this slot fall back to the session's defaultZid.
            if (z == 0) {
                z = c.defaultZid;
            }

            if (from_Z == 0 && from_T == 0) {
                // Times are cut to the start of day: the group runs from its first session's
                // opening day to its last session's closing day.
                from_T = StringUtils.startOfDay(c.openedAt);
                from_Z = z;
            }

            to_T = StringUtils.startOfDay(c.closedAt);
            to_Z = z;

            CacheSyncer.AccountState a = c.getAccountState(device.isPrimary);
            CacheSyncer.AccountState.AccountSlot sales, refunds;

            sales = a.slots[0];
            refunds = a.slots[1];

            sales_checks += sales.checks;
            refunds_checks += refunds.checks;

            int cash_num = 0;

            sales_cash[cash_num] += sales.cash;
            sales_cash[cash_num + 1] += sales.card;
            sales_cash[cash_num + 2] += sales.cheque;
            sales_cash[cash_num + 3] += sales.credit;
            sales_cash[cash_num + 4] += sales.other;

            refunds_cash[cash_num] += refunds.cash;
            refunds_cash[cash_num + 1] += refunds.card;
            refunds_cash[cash_num + 2] += refunds.cheque;
            refunds_cash[cash_num + 3] += refunds.credit;
            refunds_cash[cash_num + 4] += refunds.other;

            for (i = 0; i < 8; i++) {
                // Slots with no sales and no refunds in this session are skipped. The others add
                // their turnover plus PDV and excise parts computed per session with the group's
                // rates, so rounding happens once per session.
                if (sales.byTax[i] == 0 && refunds.byTax[i] == 0) {
                    continue;
                }

                TaxSettings.TaxRate tr = tx.rates[i];

                sales_tax[i] += sales.byTax[i];
                refunds_tax[i] += refunds.byTax[i];

                sales_tax_pdv[i] += tr.pdvOf(sales.byTax[i]);
                refunds_tax_pdv[i] += tr.pdvOf(refunds.byTax[i]);

                sales_tax_excise[i] += tr.exciseOf(sales.byTax[i]);
                refunds_tax_excise[i] += tr.exciseOf(refunds.byTax[i]);
            }
        }

        // Template headers are inserted at index 0, above the org name, and footers go after the
        // last group.
        addSummaryLines(device.settings.templates, result.lines);

        result.lines.add(new PrintLine(StringUtils.formatDateTime(System.currentTimeMillis()), true, false, false));

        result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_fnprro) + " " + fiscalNumber, true, false, false));

        // Test mode adds two extra centered lines from resources.
        if (device.settings.testMode) {
            result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_test1), true, false, true));
            result.lines.add(new PrintLine(AppContext.getResourceString(R.string.fss_test2), true, false, true));
        }

        // The last line holds the service-check label with the company name after it.
        addCenteredLine(lineLen, result.lines, AppContext.getResourceString(R.string.fss_servicecheck));
        return result;
    }

    /**
     * Codes 0 to 7 describe a tax slot: its letter, then PDV (or without-PDV for group 0), plus
     * excise when it is above zero, with excise first for included slots. Negative groups give
     * only the letter. Example: code 3 with defaults gives the letter, then PDV with 2000, then
     * excise with 500, each formatted by formatPercent. Other codes, and any failure while loading
     * the table, give the code plus one.
     */
    @Override
    String errorText(int errorCode) {

        if (errorCode < 0 || errorCode >= 8) {
            return String.format("%d", errorCode + 1);
        }

        String err;

        try {

            prepareSettings(false);

            err = taxLetters.substring(errorCode, errorCode + 1);
            int group = taxSettings.groupOf(errorCode);

            if (group < 0) {
                return err;
            }

            err += " ";

            String pdv;

            if (group == 0) {
                pdv = AppContext.getResourceString(R.string.fss_withoutPDV);
            } else {
                pdv = AppContext.getResourceString(R.string.fss_PDV) + " " + StringUtils.formatPercent(taxSettings.rates[errorCode].pdvPercent) + "%";
            }

            String excise;

            if (taxSettings.rates[errorCode].exciseRate > 0) {
                excise = AppContext.getResourceString(R.string.fss_excise) + " " + StringUtils.formatPercent(taxSettings.rates[errorCode].exciseRate) + "%";

                if (taxSettings.rates[errorCode].included) {
                    err = err + excise + " " + pdv;
                } else {
                    err = err + pdv + " " + excise;
                }
            } else {
                err = err + pdv;
            }

        } catch (Exception ex1) {
            err = String.format("%d", errorCode + 1);
        }

        return err;
    }

    /**
     * Streaming XML builder on a StringWriter. A start tag is left open after its name so
     * attribute can append to it, and the next startTag, text or endTag writes the closing
     * bracket. Open tags live on a stack, and toXmlString closes any still open before returning
     * the text.
     */
    abstract static class XmlWriter {
        private final StringWriter buf = new StringWriter();

        final String toXmlString() {
            while (tagStack.size() != 0) {
                endTag();
            }

            return buf.toString();
        }

        private final ArrayList tagStack = new ArrayList();
        private boolean startTagOpen = false;

        private final void closeStartTag() {
            if (!startTagOpen) {
                return;
            }

            startTagOpen = false;
            buf.write('>');
        }

        /**
         * Nesting follows the stack: each endTag closes the most recent startTag.
         */
        final XmlWriter startTag(String name) {
            closeStartTag();
            tagStack.add(new String(name));

            buf.write('<');
            buf.write(name);

            startTagOpen = true;
            return this;
        }

        /**
         * Valid only straight after startTag or another attribute, while the start tag is still
         * open; otherwise the output lands in element text. A value containing a double quote is
         * wrapped in single quotes, and the chosen quote is passed to writeEscaped.
         */
        final XmlWriter attribute(String name, String value) {

            buf.write(' ');
            buf.write(name);
            buf.write('=');

            int q = '"';

            if (value.indexOf(q) != -1) {
                q = '\'';
            }

            buf.write(q);

            StringUtils.writeEscaped(buf, value, q);

            buf.write(q);

            return this;
        }

        final XmlWriter attributeLong(String name, long value) {
            return attribute(name, String.valueOf(value));
        }

        /**
         * Text passes -1 in place of a quote character, since it is not inside an attribute.
         */
        final XmlWriter text(String text) {
            closeStartTag();

            StringUtils.writeEscaped(buf, text, -1);

            return this;
        }

        /**
         * Always writes a separate closing tag, so an empty element comes out as an opening and
         * closing pair. Calling it with no open tag throws from the empty stack.
         */
        final XmlWriter endTag() {
            closeStartTag();

            String tag = (String) tagStack.remove(tagStack.size() - 1);

            buf.write('<');
            buf.write('/');
            buf.write(tag);
            buf.write('>');

            return this;
        }
    }

    /**
     * Base node for pull-parsing into a typed tree. Subclasses override the hooks to store
     * attributes, text and children, and to supply child nodes by element name. The base hooks do
     * nothing, so unknown elements are parsed and dropped.
     */
    static class XmlNode {

        XmlNode parent;

        /**
         * root acts as a virtual parent of the document element: the first start tag becomes
         * root's child, and its end tag hands it to root.addChild. A new element is looked up
         * first with findChildByName on the current element's parent, then with findChildByTag on
         * the current element, and otherwise becomes a plain XmlNode. Any parse or nesting error
         * becomes the localized XML parse error, rethrown unchecked.
         */
        static final void parseXml(String xml, XmlNode root) {
            try {
                try {
                    root.parent = null;

                    XmlPullParser xpp = Xml.newPullParser();
                    XmlNode n, n1, n2;

                    xpp.setInput(new StringReader(xml));
                    n2 = root;

                    int event = xpp.getEventType();

                    while (event != XmlPullParser.END_DOCUMENT) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // Child element
                                if (n2 == null) throw new Exception();

                                n1 = n2.parent;

                                // First ask the parent
                                if (n1 != null) {
                                    n = n1.findChildByName(xpp.getName());
                                } else {
                                    n = null;
                                }

                                // Then ask the current element
                                if (n == null) {
                                    n = n2.findChildByTag(xpp.getName());
                                }

                                // Unknown element, just add it
                                if (n == null) {
                                    n = new XmlNode();
                                }

                                n.parent = n2;
                                n2 = n;

                                // Set all attributes of new child element
                                int attrCount = xpp.getAttributeCount();

                                for (int i = 0; i < attrCount; i++) {
                                    n.setAttribute(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                                }
                                break;

                            case XmlPullParser.TEXT:

                                if (n2 == null) throw new Exception();
                                // Whitespace between tags also arrives as text events, so setText
                                // can be called several times for one node.
                                n2.setText(xpp.getText());
                                break;

                            case XmlPullParser.END_TAG:
                                if (n2 == null) throw new Exception();

                                // Each finished node gets endElement before it is added to its
                                // parent.
                                n2.endElement();
                                n = n2.parent;

                                if (n != null) n.addChild(n2);

                                n2 = n;
                                break;
                        }

                        event = xpp.next();
                    }

                    // Unbalanced input leaves the cursor somewhere other than root.
                    if (n2 != root) {
                        throw new Exception();
                    }

                    root.endElement();

                } catch (Exception ex) {
                    throw new Exception(AppContext.getResourceString(R.string.fsua_errxmlparse));
                }
            } catch (Throwable ex) {
                throw sneakyThrow(ex);
            }
        }

        void setAttribute(String name, String value) {
        }

        void setText(String value) {
        }

        void addChild(XmlNode n) {
        }

        void endElement() {
        }

        XmlNode findChildByName(String name) {
            return null;
        }

        XmlNode findChildByTag(String tag) {
            return null;
        }

        /**
         * Reads a yyyyMMdd prefix as local midnight. Calendar months start at 0, hence the minus
         * one. Strings shorter than 8 characters throw.
         */
        final long parseDate(String s) {
            int y = parseInt(s.substring(0, 4));
            int m = parseInt(s.substring(4, 6)) - 1;
            int d = parseInt(s.substring(6, 8));

            Calendar c = Calendar.getInstance();
            c.set(y, m, d, 0, 0, 0);
            c.set(Calendar.MILLISECOND, 0);

            return c.getTimeInMillis();
        }

        /**
         * Same for yyyyMMddHHmmss, at whole seconds in the local time zone; strings shorter than
         * 14 characters throw.
         */
        final long parseDateTime(String s) {
            int y = parseInt(s.substring(0, 4));
            int m = parseInt(s.substring(4, 6)) - 1;
            int d = parseInt(s.substring(6, 8));
            int hh = parseInt(s.substring(8, 10));
            int mm = parseInt(s.substring(10, 12));
            int ss = parseInt(s.substring(12, 14));

            Calendar c = Calendar.getInstance();
            c.set(y, m, d, hh, mm, ss);
            c.set(Calendar.MILLISECOND, 0);

            return c.getTimeInMillis();
        }

        final int parseInt(String s) {
            return Integer.parseInt(s);
        }

        final double parseDouble(String s) {
            return Double.parseDouble(s);
        }

        final long parseLong(String s) {
            return Long.parseLong(s);
        }

        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
