package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * A label printed for a goods document: the label printer chosen in the settings (other devices
 * page) on the USB accessory the till is plugged into (Robolectric's USB shadow: what the program
 * writes lands in the accessory's file). An item entered in a label document (type 10) is printed
 * on it as a picture (its name, price and code drawn by LabelRenderer).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPrintTest {

    @Test
    public void theItemsLabelReachesThePrinter() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UsbAccessory printer = new UsbAccessory("Label", "Printer", "label printer", "1", null, "1");
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(printer);
        shadowOf(usb).grantPermission(printer);
        // other devices page: label printer ESC Label (id 2)
        app.getSharedPreferences(app.getString(R.string.sSettings), 0).edit()
                .putInt(String.valueOf(SettingsFragment.SettingKeys.labelsSpinner.code), 2).commit();
        Application activity = GoodsUi.startUnlimited();

        GoodsUi.key(R.id.key_checks);
        GoodsUi.key(R.id.key_doc);
        ((ListView) ((DocParamsFragment) GoodsUi.top()).getScreenView()).performItemClick(null, 8, 8);
        AppHost.settle();
        assertEquals(10, AppContext.printQueue.header.docType);
        // a new item: the product editor opens, and saving it adds the line
        GoodsUi.type("4820000000017");
        GoodsUi.key(R.id.key_enter);
        View editor = ((ProductEditFragment) GoodsUi.top()).getScreenView();
        ((EditText) editor.findViewById(R.id.fr1text1)).setText("Bread");
        ((EditText) editor.findViewById(R.id.fr1text5)).setText("12.50");
        GoodsUi.back(activity);
        GoodsUi.press(GoodsUi.dialog(activity), 0);
        // the item again: its label is printed
        GoodsUi.type("4820000000017");
        GoodsUi.key(R.id.key_enter);

        File wire = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        String sent = "";
        long end = System.currentTimeMillis() + 10000;
        while (sent.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            AppHost.settle();
            sent = wire.exists() ? new String(Files.readAllBytes(wire.toPath()), StandardCharsets.ISO_8859_1) : "";
        }
        // the label as a picture: line spacing (ESC 3), then 24-dot bitmap strips (ESC * 33)
        assertTrue(NetworkPrinter.dialogTexts(), sent.startsWith("\u001b3"));
        assertTrue(sent.contains("\u001b*\u0021"));
    }
}
