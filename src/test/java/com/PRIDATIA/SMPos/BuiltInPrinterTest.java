package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Printer type 1, the payment device's built-in printer, on a Saturn1000 (Build.MODEL): the
 * program finds the printer service "android.binder.printer" (DeviceManager.selectConfig gives the
 * slot PosTerminal.PrinterDriver), asks its status and sends a cash sale's receipt as rows of
 * bitmap bands. The service is played in the test process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BuiltInPrinterTest {

    /** The device's printer service: status 0 (ready), keeps the bands it is sent. */
    static final class PrinterService extends PosTerminal.PrinterDriver.PrinterService.Stub {
        final ByteArrayOutputStream bands = new ByteArrayOutputStream();
        int statusAsked;

        @Override
        public synchronized int writeBitmap(byte[] data) {
            bands.write(data, 0, data.length);
            return 0;
        }

        @Override
        public synchronized int getStatus() {
            statusAsked++;
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aCashSaleIsPrintedOnTheSaturnsOwnPrinter() throws Exception {
        ShadowBuild.setModel("Saturn1000");
        PrinterService service = new PrinterService();
        // the service under its name and interface descriptor (ShadowServiceManager offers no
        // public way to name the descriptor)
        Class<?> binderService = Class.forName(ShadowServiceManager.class.getName() + "$BinderService");
        Class binderType = Class.forName(ShadowServiceManager.class.getName() + "$BinderType");
        Constructor<?> make = binderService.getDeclaredConstructor(Class.class, String.class, binderType, Object.class);
        make.setAccessible(true);
        Field services = ShadowServiceManager.class.getDeclaredField("binderServices");
        services.setAccessible(true);
        ((Map<String, Object>) services.get(null)).put("android.binder.printer", make.newInstance(
                PosTerminal.PrinterDriver.PrinterService.class, "android.binder.aidl.IPrinterAPI", Enum.valueOf(binderType, "CONCRETE"), service));

        SaleAtTheTillTest.writeGoods(new int[] {1, 2}, new String[] {"101", "102"}, new String[] {"Bread", "Milk"}, new int[] {1250, 3400});
        Context app = RuntimeEnvironment.getApplication();
        // printer 1: the payment device's printer (type 1); limited mode off
        app.getSharedPreferences(app.getString(R.string.sSettings), 0).edit()
                .putInt("0_" + SettingsFragment.SettingKeys.printerSpinner.code, 1)
                .putBoolean(String.valueOf(SettingsFragment.SettingKeys.bLimitedMode.code), false).commit();
        File external = new File(app.getExternalFilesDir(null), app.getString(R.string.s_defaultsection));
        external.mkdirs();
        Files.copy(new File(new File(app.getFilesDir(), app.getString(R.string.s_defaultsection)), app.getString(R.string.sGoods)).toPath(),
                new File(external, app.getString(R.string.sGoods)).toPath());
        Application activity = AppHost.start();

        SaleAtTheTillTest.type("2");
        AppContext.currentScreen.onKey(R.id.key_mul);
        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        SaleAtTheTillTest.type("102");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppContext.currentScreen.onKey(R.id.key_cash);
        AppHost.settle();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
        long end = System.currentTimeMillis() + 10000;
        while (AppContext.checkSession.isOpen && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            AppHost.settle();
        }
        assertFalse("check closed: " + service.statusAsked + " " + service.bands.size() + " " + SettingsDriver.messages(activity) + AppContext.zReportSettings.printerType + AppContext.zReportSettings.driver, AppContext.checkSession.isOpen);
        assertTrue("status asked", service.statusAsked > 0);
        // a receipt of several text lines: each line is three 8-row bands of 384 dots (48 bytes)
        assertTrue("bands printed: " + service.bands.size(), service.bands.size() >= 4 * 3 * 48);

        // the last check again (function 3): RECEIPT COPY, then the check's own lines
        byte[] receipt = service.bands.toByteArray();
        SaleAtTheTillTest.type("3");
        AppContext.currentScreen.onKey(R.id.key_perc);
        end = System.currentTimeMillis() + 10000;
        while (service.bands.size() <= 2 * receipt.length && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            AppHost.settle();
        }
        assertEquals("no error", "", SettingsDriver.messages(activity));
        byte[] all = service.bands.toByteArray();
        assertTrue("copy printed: " + receipt.length + " then " + all.length, all.length > 2 * receipt.length);
        // the check's bands, both goods among them, come again within the copy's
        String copy = new String(all, receipt.length, all.length - receipt.length, StandardCharsets.ISO_8859_1);
        assertTrue("the copy has the check's lines", copy.contains(new String(receipt, StandardCharsets.ISO_8859_1)));
    }
}
