package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * A label printed for a goods document: the label printer chosen on the settings' other devices
 * page, on the USB accessory the till is plugged into (Robolectric's USB shadow: what the program
 * writes lands in the accessory's file) or on a paired Bluetooth printer (what it writes comes out
 * of the shadow socket). An item entered in a label document (type 10) is printed on it as a
 * picture (its name and price drawn by the printer's driver); three of it give three labels, one
 * after another with the label delay typed on that page, and the till is free afterwards. Each
 * other label printer has its subclass, so that each starts in a process of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LabelPrintTest {

    private final String printerName;
    private final String pairedName;
    private final String sentPattern;

    /** ESC Label on the USB accessory: line spacing (ESC 3), then 24-dot bitmap strips (ESC * 33). */
    public LabelPrintTest() {
        this("ESC Label", null, "(?s)\\u001b3.*\\u001b\\*!.*");
    }

    /** pairedName: the Bluetooth printer's name, or null for the USB accessory. */
    LabelPrintTest(String printerName, String pairedName, String sentPattern) {
        this.printerName = printerName;
        this.pairedName = pairedName;
        this.sentPattern = sentPattern;
    }

    @Test
    public void theItemsLabelReachesThePrinter() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UsbAccessory printer = new UsbAccessory("Label", "Printer", "label printer", "1", null, "1");
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(printer);
        shadowOf(usb).grantPermission(printer);
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(paired).setName(pairedName);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Application activity = GoodsUi.startUnlimited();
        SettingsDriver.answerStartMessages(activity);
        SettingsFragment settings = SettingsDriver.openSettings(activity);
        // the organisation's name, which the label shows: header line 1 of receipt printer 1, quotes and all
        ((EditText) SettingsDriver.openPage(settings, 3).findViewById(R.id.printers_1stupperstringtext)).setText("ТОВ \"Хліб\"");
        View page = SettingsDriver.openPage(settings, 8);
        SettingsDriver.select((Spinner) page.findViewById(R.id.labelsspinner), printerName);
        if (pairedName != null) {
            SettingsDriver.select((Spinner) page.findViewById(R.id.labelsportspinner), pairedName);
        }
        ((EditText) page.findViewById(R.id.labeldelayet)).setText("1500");
        SettingsDriver.pressBack(activity);
        SettingsDriver.press(SettingsDriver.shown(activity, Dialogs.class).get(0), 1);

        GoodsUi.key(R.id.key_checks);
        GoodsUi.key(R.id.key_doc);
        ((ListView) ((DocParamsFragment) GoodsUi.top()).getScreenView()).performItemClick(null, 8, 8);
        AppHost.settle();
        assertEquals(10, AppContext.printQueue.header.docType);
        // a new item: the product editor opens, and saving it adds the line and prints its label
        GoodsUi.type("4820000000017");
        GoodsUi.key(R.id.key_enter);
        View editor = ((ProductEditFragment) GoodsUi.top()).getScreenView();
        ((EditText) editor.findViewById(R.id.fr1text1)).setText("Bread");
        ((EditText) editor.findViewById(R.id.fr1text5)).setText("12.50");
        // sold by the piece: a label a piece
        ((CheckBox) editor.findViewById(R.id.di_dividable)).setChecked(false);
        GoodsUi.back(activity);
        GoodsUi.press(GoodsUi.dialog(activity), 1);
        File wire = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        InputStream socket = shadowOf(paired.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream fromSocket = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            while (true) {
                try {
                    for (int b = socket.read(); b >= 0; b = socket.read()) {
                        fromSocket.write(b);
                    }
                    return;
                } catch (IOException writerGone) {
                    // each label is written from a thread of its own, which has ended: read on
                }
            }
        });
        reader.setDaemon(true);
        reader.start();
        // the item again, three of it: three labels
        int before = settled(fromSocket, wire).length();
        // the label shows the time of day to the minute: the three start early in a minute, so all show the same
        long second = System.currentTimeMillis() / 1000 % 60;
        if (second > 30) {
            Thread.sleep((61 - second) * 1000);
        }
        GoodsUi.type("3");
        AppContext.currentScreen.onKey(R.id.key_mul);
        GoodsUi.type("4820000000017");
        AppContext.currentScreen.onKey(R.id.key_enter);
        String sent = settled(fromSocket, wire).substring(before);
        AppHost.settle();
        int third = sent.length() / 3;
        assertTrue(NetworkPrinter.dialogTexts() + sent, sent.length() % 3 == 0 && sent.substring(0, third).matches(sentPattern));
        assertEquals("three whole labels", sent.substring(0, third) + sent.substring(0, third) + sent.substring(0, third), sent);
        assertFalse("the till is free", MainController.isLocked());
    }

    /** What the printer received once nothing more came for two seconds, the main looper's clock going with the real one. */
    private String settled(ByteArrayOutputStream fromSocket, File wire) throws Exception {
        String sent = "";
        for (int quiet = 0, i = 0; quiet < 40 && i < 400; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String now = pairedName != null ? fromSocket.toString("ISO-8859-1")
                    : wire.exists() ? new String(Files.readAllBytes(wire.toPath()), StandardCharsets.ISO_8859_1) : "";
            quiet = now.equals(sent) && !now.isEmpty() ? quiet + 1 : 0;
            sent = now;
        }
        return sent;
    }
}
