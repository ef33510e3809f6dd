package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A network scale (Midl_WiFi) set up on the other devices page of the settings, at 127.0.0.1 on
 * the port the test plays it on (UDP, as CashSession opens it). Weighing an item (%, its code,
 * Enter) sends the scale the item's number (command 11), and Enter asks for the weight (command
 * 10: six digits, command 14: the status with the decimal position); the weight is the item's
 * quantity in the check. The item is sold by weight: marked "dividable" in the product editor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ScaleSaleTest {

    @Test
    public void theScalesWeightGoesIntoTheCheck() throws Exception {
        sellApplesByWeight(false);
    }

    /** The scale sends its weight reply in two datagrams, back to back: the first three digits, then the rest. */
    @Test
    public void aWeightInTwoDatagramsGoesIntoTheCheck() throws Exception {
        sellApplesByWeight(true);
    }

    private void sellApplesByWeight(boolean split) throws Exception {
        ByteArrayOutputStream commands = new ByteArrayOutputStream();
        try (DatagramSocket scale = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            Thread player = new Thread(() -> {
                byte[] buf = new byte[64];
                try {
                    while (true) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        scale.receive(p);
                        synchronized (commands) {
                            commands.write(buf[0]);
                        }
                        // 1.375 kg: digits lowest first; status: stable, decimal position 3
                        byte[] answer = buf[0] == 10 ? new byte[] {5, 7, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
                                : buf[0] == 14 ? new byte[] {0, 3, 0, 0} : new byte[] {0, 0};
                        Thread.sleep(20);
                        if (split && buf[0] == 10) {
                            scale.send(new DatagramPacket(answer, 3, p.getSocketAddress()));
                            scale.send(new DatagramPacket(answer, 3, answer.length - 3, p.getSocketAddress()));
                            continue;
                        }
                        scale.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            player.setDaemon(true);
            player.start();

            SaleAtTheTillTest.writeGoods(new int[] {1}, new String[] {"101"}, new String[] {"Apples"}, new int[] {2000});
            Context app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences(app.getString(R.string.sSettings), 0).edit().putBoolean("111", false).commit();
            // with limited mode off the goods data folder is the external one
            File external = new File(app.getExternalFilesDir(null), app.getString(R.string.s_defaultsection));
            external.mkdirs();
            Files.copy(new File(new File(app.getFilesDir(), app.getString(R.string.s_defaultsection)), app.getString(R.string.sGoods)).toPath(),
                    new File(external, app.getString(R.string.sGoods)).toPath());
            Application activity = AppHost.start();
            SettingsDriver.answerStartMessages(activity);

            View page = SettingsDriver.openPage(SettingsDriver.openSettings(activity), 8);
            SettingsDriver.select((Spinner) page.findViewById(R.id.scalesspinner), "Midl_WiFi");
            SettingsDriver.select((Spinner) page.findViewById(R.id.scalesportspinner), "Network");
            ((EditText) page.findViewById(R.id.sc_netIp)).setText("127.0.0.1");
            ((EditText) page.findViewById(R.id.sc_netPort)).setText(String.valueOf(scale.getLocalPort()));
            SettingsDriver.pressBack(activity);
            SettingsDriver.press(SettingsDriver.shown(activity, Dialogs.class).get(0), 1);
            assertEquals("no error shown", "", SettingsDriver.messages(activity));
            GoodsUi.key(R.id.key_goods);
            ListView rows = (ListView) GoodsUi.top().getScreenView().findViewById(R.id.list);
            rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
            AppHost.settle();
            ((CheckBox) GoodsUi.top().getScreenView().findViewById(R.id.di_dividable)).setChecked(true);
            GoodsUi.back(activity);
            GoodsUi.press(GoodsUi.dialog(activity), 1);
            GoodsUi.back(activity);

            AppContext.currentScreen.onKey(R.id.key_perc);
            SaleAtTheTillTest.type("101");
            AppContext.currentScreen.onKey(R.id.key_enter);
            CheckEntryScreen screen = (CheckEntryScreen) AppContext.currentScreen;
            long end = System.currentTimeMillis() + 10000;
            // the main looper runs without its clock: a typed code is dropped after a pause
            while (!screen.weighing && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AppContext.currentScreen.onKey(R.id.key_enter);
            while (AppContext.checkSession.lastLine() == null && System.currentTimeMillis() < end) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            AppHost.settle();
            assertEquals("no error shown", "", SettingsDriver.messages(activity));
            CacheSyncer.Barcode line = AppContext.checkSession.lastLine();
            assertTrue("a line was added", line != null);
            assertEquals(1375, line.quantity);
            assertEquals(2750, line.amount);
            synchronized (commands) {
                assertEquals("[11, 10, 14]", java.util.Arrays.toString(commands.toByteArray()));
            }
        }
    }
}

