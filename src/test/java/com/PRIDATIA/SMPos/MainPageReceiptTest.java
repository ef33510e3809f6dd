package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A cash sale on the main page prints its receipt on printer 1, a network ESC/POS printer that
 * the test plays on 127.0.0.1, and the screen is back on a new empty check; a refund check
 * ("minus, code", the price kept) is printed under the refund heading.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class MainPageReceiptTest {

    private NetworkPrinter printer;

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void aPaidCheckIsPrintedAndTheScreenStartsTheNextCheckAndARefundPrintsItsHeading() throws Exception {
        printer = new NetworkPrinter();
        printer.configure(5, printer.port());
        // paper feed 1000 skips QrPrinter's closing command, whose bytes are blank in the tree
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.sSettings), 0)
                .edit().putInt("0_" + SettingsFragment.SettingKeys.printersPaperFeed.code, 1000).commit();
        SaleAtTheTillTest.writeGoods(new int[] {1}, new String[] {"101"}, new String[] {"Bread"}, new int[] {1250});
        // with limited mode off (as the printer needs) the goods data folder is the external one
        Context app = RuntimeEnvironment.getApplication();
        File external = new File(app.getExternalFilesDir(null), app.getString(R.string.s_defaultsection));
        external.mkdirs();
        Files.copy(new File(new File(app.getFilesDir(), app.getString(R.string.s_defaultsection)), app.getString(R.string.sGoods)).toPath(),
                new File(external, app.getString(R.string.sGoods)).toPath());
        Application activity = AppHost.start();

        SaleAtTheTillTest.type("2");
        AppContext.currentScreen.onKey(R.id.key_mul);
        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppContext.currentScreen.onKey(R.id.key_cash);
        AppHost.settle();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);

        long end = System.currentTimeMillis() + 10000;
        while (!printer.received().matches("(?s).*Cash +25\\.00.*") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            AppHost.settle();
        }
        AppHost.settle();
        String receipt = printer.received();
        assertTrue(receipt, receipt.contains("Bread"));
        assertTrue(receipt, receipt.matches("(?s).*Total +25\\.00.*"));
        assertTrue(receipt, receipt.matches("(?s).*Cash +25\\.00.*"));
        assertFalse("check closed", AppContext.checkSession.isOpen);
        assertFalse("the screen takes input again", SaleAtTheTillTest.texts(activity.findViewById(1)).contains("Bread"));

        String refundHeading = activity.getString(R.string.p_refundcaps);
        assertFalse(receipt, receipt.contains(refundHeading));
        AppContext.currentScreen.onKey(R.id.key_minus);
        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppContext.currentScreen.onKey(R.id.key_enter); // the refund asks for the price; Enter keeps 12.50
        AppContext.currentScreen.onKey(R.id.key_cash);
        AppHost.settle();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
        end = System.currentTimeMillis() + 10000;
        while (!printer.received().substring(receipt.length()).matches("(?s).*Cash +12\\.50.*") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            AppHost.settle();
        }
        String refund = printer.received().substring(receipt.length());
        assertTrue(refund, refund.matches("(?s).*" + refundHeading + ".*Bread.*Cash +12\\.50.*"));
    }
}
