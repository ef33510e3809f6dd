/*
 * Puts a QR record into the open check session and walks the UI to the current protocol's record
 * list, then taps that record. It checks the clipboard, the single new dialog's text and the
 * dialog's QR image, decoded with ZXing, against a URL the test builds itself.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;
import java.util.Locale;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The check's QR code and tax URL: the fiscal register left the check's QR line (check number,
 * time, fiscal number, serial, MAC) in the journal; the user opens the current protocol's records
 * and taps that line. The program must copy the tax office's check URL to the clipboard and show
 * it as a QR code that reads back as the same URL.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CheckQrTest {

    @Test
    public void tappedQrLineShowsTheTaxUrlAsAQrCode() throws Exception {
        Application activity = AppHost.start();
        List<Dialogs> before = FiscalKeys.dialogs(activity);
        // The time is in epoch milliseconds; the record's tab-separated fields are in the order
        // the URL below uses them: check id, time, fn, sm and mac.
        long time = 1765886400000L;
        AppContext.checkSession.addText((byte) 5, "1234\t" + time + "\t4000123456\t3000123\tA1B2");
        // %tY%<tm%<td formats the same time argument as yyyyMMdd and %<tH%<tM%<tS as HHmmss, both
        // in the JVM's default time zone.
        String url = String.format(Locale.US, "https://cabinet.tax.gov.ua/cashregs/check?id=1234&date=%tY%<tm%<td&time=%<tH%<tM%<tS", time)
                + "&fn=4000123456&sm=3000123&mac=A1B2";

        activity.findViewById(R.id.cur_prot).performClick();
        AppHost.settle();
        activity.findViewById(R.id.prot_openprot).performClick();
        AppHost.settle();
        ListView records = Application.Screen.find(ProtocolDataFragment.class.getName()).getScreenView().findViewById(R.id.protlist);
        Adapter adapter = records.getAdapter();
        int position = -1;
        // The loop keeps the last record of type 37 and subtype 5, so position stays -1 when no
        // such record is listed.
        for (int i = 0; i < adapter.getCount(); i++) {
            CacheSyncer.Barcode record = (CacheSyncer.Barcode) adapter.getItem(i);
            if (record.type == 37 && record.subtype == 5) {
                position = i;
            }
        }
        assertTrue("QR line listed", position >= 0);
        records.performItemClick(null, position, position);
        AppHost.settle();

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        List<Dialogs> shown = FiscalKeys.dialogs(activity);
        // Removing the dialogs that were open before the tap leaves only the ones the tap opened.
        shown.removeAll(before);
        assertEquals("dialogs after the tap", 1, shown.size());
        assertEquals(activity.getString(R.string.fsua_nogotoserver, 1, "1234"), FiscalKeys.text(shown.get(0)));
        ImageView image = shown.get(0).getView().findViewById(R.id.msgbox_imageview);
        Bitmap qr = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertNotNull(qr);
        // getPixels fills ARGB ints row by row with a stride equal to the width, the layout
        // RGBLuminanceSource expects; HybridBinarizer then turns it into black and white for
        // QRCodeReader.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        assertEquals(url, new QRCodeReader().decode(read).getText());
    }
}
