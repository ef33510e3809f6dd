package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * X report and close of day from the terminal menu of a Saturn1000's built-in card terminal
 * (driver PosTerminal; the device is stubs/transaction/BuiltInTerminal): after a card payment the
 * X report prints the day's totals on the receipt printer (played on 127.0.0.1), the close of day
 * (confirmed) prints and clears them, and the next X report shows none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class BuiltInTerminalReportsTest {

    @Test
    public void reportsPrintTheDaysTotalsAndTheCloseOfDayClearsThem() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Application activity = CardTerminal.payOnASaturn(printer);

            CardTerminal.terminalMenu(activity, R.string.ids_xreport);
            assertTrue(printer.received(), CardTerminal.awaitPrinted(printer, "SALES 1 12.50"));
            assertTrue(printer.received(), printer.received().contains("X REPORT"));
            assertFalse("a report is no void", printer.received().contains(activity.getString(R.string.term_canceled)));

            CardTerminal.terminalMenu(activity, R.string.ids_zreport);
            GoodsUi.press(GoodsUi.dialog(activity), 1);
            CardTerminal.awaitTerminal(activity);
            assertTrue(printer.received(), CardTerminal.awaitPrinted(printer, "CLOSE OF DAY"));
            CardTerminal.terminalMenu(activity, R.string.ids_xreport);
            assertTrue(printer.received(), CardTerminal.awaitPrinted(printer, "SALES 0 0.00"));
            assertTrue("no error shown", CardTerminal.dialogs(activity).isEmpty());
        }
    }
}
