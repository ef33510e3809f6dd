/*
 * Runs the till against a local DeviceApiServer whose device folder holds the goods, sales counts
 * and password that the app downloads. The test sets the exchange settings in shared preferences,
 * starts the app and waits for files to appear in that folder. It then edits the uploaded settings
 * file, sells one item for cash and waits for the protocol upload and for the changed setting to
 * reach the app. waitFor and the polling loops pump the main looper between sleeps, because the
 * sync runs off the main thread.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.DeviceApiServer;
import standin.SelfSignedTls;

/**
 * Back-office sync (exchange-server type 3, SyncWorker) against the device-API stand-in, reached at
 * its fixed address through the test JVM's hosts file and a trust store with the stand-in's
 * certificate. At start the goods the back office holds for the till come down and sell; the
 * settings go up; the closed check sends the day's protocol up, and the settings the back office
 * changed meanwhile come back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class BackOfficeSyncTest {

    private DeviceApiServer server;

    /**
     * The sync is reset before the server stops. dataSync is null if the test failed before the
     * app started.
     */
    @After
    public void stop() {
        if (AppContext.dataSync != null) {
            AppContext.dataSync.onReset();
        }
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void goodsComeDownAndSellTheProtocolGoesUpAndSettingsGoUpAndComeBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory("deviceapi").toFile();
        // Folder main/till1 matches the section "Main" (lowercased) and the device name "till1"
        // set below. The password file holds the same "pw" as serverPassword.
        File device = new File(root, "main/till1");
        device.mkdirs();
        Files.write(new File(device, "password").toPath(), "pw".getBytes(StandardCharsets.UTF_8));
        // the back office's goods file and sales counters (version 3: id and count pairs)
        SaleAtTheTillTest.writeGoods(new int[] {1}, new String[] {"101"}, new String[] {"Bread"}, new int[] {1250});
        File tillGoods = new File(new File(context.getFilesDir(), context.getString(R.string.s_defaultsection)), context.getString(R.string.sGoods));
        // The goods file is moved, not copied, so the till starts without local goods and finds
        // "101" only after a download. The assertion catches a failed rename, which returns false.
        assertTrue(tillGoods.renameTo(new File(device, "goods")));
        ByteBuffer counts = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        // The puts add up to 1+1+2+2+2+8+4+4 = 24 bytes, so the buffer is exactly full and array()
        // carries no trailing bytes.
        counts.put((byte) 'M').put((byte) 'P').putShort((short) 7).putShort((short) 3).putShort((short) 0).putLong(0).putInt(1).putInt(5);
        Files.write(new File(device, "counts").toPath(), counts.array());

        File trustStore = new File("target/standin-truststore.p12");
        server = new DeviceApiServer(root, trustStore, 443);
        SelfSignedTls.trust(trustStore);
        // Keys are the settings' numeric codes as strings, via key(). commit() writes
        // synchronously, so the app reads these values when it starts.
        context.getSharedPreferences(context.getString(R.string.sSettings), Context.MODE_PRIVATE).edit()
                .putInt(key(SettingsFragment.SettingKeys.serverType), 3)
                .putString(key(SettingsFragment.SettingKeys.serverDevName), "till1")
                .putString(key(SettingsFragment.SettingKeys.serverSection), "Main")
                .putString(key(SettingsFragment.SettingKeys.serverPassword), "pw")
                .putString(key(SettingsFragment.SettingKeys.serverUid), "u1")
                .putInt(key(SettingsFragment.SettingKeys.serverTimeout), 10000)
                .putBoolean(key(SettingsFragment.SettingKeys.serverConnectByCheck), true)
                .putBoolean(key(SettingsFragment.SettingKeys.bConfirmPayment), true)
                .putBoolean(key(SettingsFragment.SettingKeys.bLimitedMode), false)
                .putBoolean(context.getString(R.string.sfirstStart), false)
                .putLong("ParamsTimeLong", System.currentTimeMillis() / 1000 - 100)
                .commit();

        Application activity = AppHost.start();
        // Any dialog open after start is answered with its first button.
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);
        File settings = new File(device, "settings/default.xml");
        waitFor(settings);
        assertNotNull("the goods came down", AppContext.sessionManager.findByText("101"));
        String sent = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
        // The uploaded XML names each setting by its code; the check looks for the device name and
        // one boolean set to true.
        assertTrue(sent, sent.contains("<string name=\"39\">till1</string>") && sent.contains("<boolean name=\"83\">true</boolean>"));

        // the back office turns payment confirmation off
        Files.write(settings.toPath(), sent.replace("<boolean name=\"83\">true</boolean>", "<boolean name=\"83\">false</boolean>")
                .getBytes(StandardCharsets.UTF_8));
        // The file's time moves one minute past its write time. Later the test expects the edited
        // boolean to be back in the app as confirmPayment false.
        assertTrue(settings.setLastModified(settings.lastModified() + 60000));

        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        SaleAtTheTillTest.type("20");
        AppContext.currentScreen.onKey(R.id.key_cash);
        AppHost.settle();
        // Confirmation was still on when the sale was paid, so exactly one dialog has to be
        // answered, with its second button.
        assertEquals("the payment asks for confirmation", 1, SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1));
        assertFalse("check closed", AppContext.checkSession.isOpen);

        File protocol = new File(device, "prt/" + AppContext.currentProtocolName);
        waitFor(protocol);
        // Up to 300 rounds of settle plus 50 ms, so at least 15 s. The loop ends early once the
        // returned setting has switched confirmPayment off.
        for (int i = 0; i < 300 && AppContext.confirmPayment; i++) {
            AppHost.settle();
            Thread.sleep(50);
        }
        String text = new String(Files.readAllBytes(protocol.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Bread") && text.contains("type=33"));
        assertFalse("the back office's setting came back", AppContext.confirmPayment);
        assertFalse(AppContext.profilePrefs.getBoolean(key(SettingsFragment.SettingKeys.bConfirmPayment), true));
        // The status upload carries the serverUid "u1" set above.
        assertTrue(new String(Files.readAllBytes(new File(device, "status.json").toPath()), StandardCharsets.UTF_8).contains("\"UID\":\"u1\""));
    }

    /**
     * Up to 300 rounds of settle plus 50 ms. On failure the message lists the screen's texts, so
     * an error dialog shows in the report.
     */
    private static void waitFor(File file) throws Exception {
        for (int i = 0; i < 300 && !file.exists(); i++) {
            AppHost.settle();
            Thread.sleep(50);
        }
        assertTrue("the stand-in received " + file.getName() + ": " + GoodsUi.texts(AppContext.activity.getWindow().getDecorView()), file.exists());
    }

    /**
     * Preferences key each setting by its code, so a key with code 7 becomes "7".
     */
    private static String key(SettingsFragment.PrefKey key) {
        return String.valueOf(key.code);
    }
}
