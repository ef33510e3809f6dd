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
 * opened at the start and shows its idle lines, the date and the time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CustomerDisplayTest {

    @Test
    public void theChosenDisplayIsOpenedAndShowsItsLines() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        UsbAccessory display = new UsbAccessory("ICS", "Display", "customer display", "1", null, "1");
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        shadowOf(usb).setAttachedUsbAccessory(display);
        shadowOf(usb).grantPermission(display);
        // other devices page: customer display ICS (id 2)
        app.getSharedPreferences(app.getString(R.string.sSettings), 0).edit()
                .putInt(String.valueOf(SettingsFragment.SettingKeys.displaySpinner.code), 2).commit();
        AppHost.start();

        File wire = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
        String today = new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(new Date());
        String shown = "";
        long end = System.currentTimeMillis() + 10000;
        while (!shown.contains(today) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
            AppHost.settle();
            shown = wire.exists() ? new String(Files.readAllBytes(wire.toPath()), StandardCharsets.ISO_8859_1) : "";
        }
        // ESC t (code page), then per row US $ 1 row CAN and the text: the date, then the time
        assertTrue(shown, shown.matches("(?s)\u001bt.\u001f\\$\u0001\u0001\u0018 *" + Pattern.quote(today) + ".*\u001f\\$\u0001\u0002\u0018 *\\d\\d:\\d\\d.*"));
    }
}
