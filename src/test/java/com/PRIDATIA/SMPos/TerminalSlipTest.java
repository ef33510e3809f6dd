package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The terminal's slip on the receipt printer: a card payment of 5.00 voided at the Privat JSON
 * terminal (CardTerminal) with slip printing on, receipt printer 1 an ESC/POS network printer
 * (NetworkPrinter). The slip the program lays out itself prints its amount line whole: label and
 * sum on one line, in normal width.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class TerminalSlipTest {

    @Test
    public void theSlipPrintsTheAmountWithItsLabel() throws Exception {
        try (CardTerminal terminal = CardTerminal.approving(); NetworkPrinter printer = new NetworkPrinter()) {
            printer.configure(5, printer.port());
            Context app = RuntimeEnvironment.getApplication();
            // slip printing on for cashless terminal 1; paper feed 1000 skips QrPrinter's closing
            // command, whose bytes are blank in the tree
            app.getSharedPreferences(app.getString(R.string.sSettings), 0).edit()
                    .putInt("0_" + SettingsFragment.SettingKeys.clPrint.code, 1)
                    .putInt("0_" + SettingsFragment.SettingKeys.printersPaperFeed.code, 1000).commit();
            Application activity = CardTerminal.startWithTerminalAt(terminal.port());
            CardTerminal.sellTea();
            CardTerminal.payByCard(activity, "5");
            AppContext.currentScreen.onKey(R.id.key_reject);
            long end = System.currentTimeMillis() + 20000;
            while (!printer.received().contains("Amount") && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                AppHost.settle();
            }
            Thread.sleep(500);
            String slip = printer.received();
            assertTrue(slip, slip.matches("(?s).*Amount +5\\.00\n.*"));
        }
    }
}
