package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The customer display chosen in the settings (ICS, on the USB accessory the till is plugged
 * into, Robolectric's USB shadow: what the program writes to the accessory lands in its file) is
 * opened at the start and shows its idle lines, the date and the time; then, during a sale, the
 * sold line (the good's name, quantity and sum) and, on subtotal, the check's total to pay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CustomerDisplayTest {

    /** Per row: US $ 1 row CAN and the row's text. */
    private static final String ROW = "\u001f\\$\u0001";

    @Test
    public void theChosenDisplayShowsItsIdleLinesThenTheSoldLineAndTheTotal() throws Exception {
        SaleAtTheTillTest.writeGoods(new int[] {1}, new String[] {"101"}, new String[] {"Bread"}, new int[] {1250});
        Context app = RuntimeEnvironment.getApplication();
        UsbAccessory display = new UsbAccessory("ICS", "Display", "customer display", "1", null, "1");
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(display);
        shadowOf(usb).grantPermission(display);
        // other devices page: customer display ICS (id 2)
        app.getSharedPreferences(app.getString(R.string.sSettings), 0).edit()
                .putInt(String.valueOf(SettingsFragment.SettingKeys.displaySpinner.code), 2).commit();
        Application activity = AppHost.start();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0); // the first start's help message

        File wire = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
        // ESC t (code page), then the rows: the date, then the time
        String idle = "(?s)\u001bt.*" + ROW + "\u0001\u0018 *" + Pattern.quote(today) + ".*" + ROW + "\u0002\u0018 *\\d\\d:\\d\\d.*";
        readUntil(wire, idle);

        // three of the good: its name on row 1, quantity and sum on row 2
        SaleAtTheTillTest.type("3");
        AppContext.currentScreen.onKey(R.id.key_mul);
        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        readUntil(wire, "(?s).*" + ROW + "\u0001\u0018Bread.*" + ROW + "\u0002\u0018\\* 3 += 37\\.50.*");

        // subtotal: "To pay" on row 1, the check's total on row 2
        AppContext.currentScreen.onKey(R.id.key_subtotal);
        readUntil(wire, "(?s).*Bread.*" + ROW + "\u0001\u0018To pay.*" + ROW + "\u0002\u0018 *37\\.50.*");
    }

    /** Waits (up to 10 s) until what the display received matches. */
    private static void readUntil(File wire, String expected) throws Exception {
        String shown = "";
        long end = System.currentTimeMillis() + 10000;
        while (!shown.matches(expected) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            AppHost.settle();
            shown = wire.exists() ? new String(Files.readAllBytes(wire.toPath()), StandardCharsets.ISO_8859_1) : "";
        }
        assertTrue(shown, shown.matches(expected));
    }
}
