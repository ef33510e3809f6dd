package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job: cash in and cash out on the main page with no check open: an amount then + (or -), then
 * Enter. Each is printed on printer 1 (a network ESC/POS printer played on 127.0.0.1), then goes
 * into the journal (record 35 money in, 36 money out, sums in cents) and into the totals of the
 * current session's info screen (service menu, cur_prot).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CashInOutTest {

    private NetworkPrinter printer;

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void cashInAndOutArePrintedJournalledAndCounted() throws Exception {
        printer = new NetworkPrinter();
        printer.configure(5, printer.port());
        // paper feed 1000 skips QrPrinter's closing command, whose bytes are blank in the tree
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.sSettings), 0)
                .edit().putInt("0_" + SettingsFragment.SettingKeys.printersPaperFeed.code, 1000).commit();
        Application activity = ReportsUi.start();

        GoodsUi.type("100");
        GoodsUi.key(R.id.key_plus);
        GoodsUi.key(R.id.key_enter);
        ReportsUi.awaitJournal("(?s).*\ntype=35\t.*");
        GoodsUi.type("30");
        GoodsUi.key(R.id.key_minus);
        GoodsUi.key(R.id.key_enter);
        ReportsUi.awaitJournal("(?s).*\ntype=36\t.*");
        assertTrue(printer.received(), printer.received().matches("(?s).*Cash in.*Cash out.*"));

        String journal = ReportsUi.journal();
        assertTrue(journal, journal.matches("(?s).*\ntype=35\t[^\n]*\tsum=10000\t.*\ntype=36\t[^\n]*\tsum=3000\t.*"));

        GoodsUi.key(R.id.cur_prot);
        String info = ReportsUi.screenTexts();
        assertTrue(info, info.contains(activity.getString(R.string.safe_money) + "\n70.00\n"));
        assertTrue(info, info.contains(activity.getString(R.string.money_put) + "\n100.00\n"));
        assertTrue(info, info.contains(activity.getString(R.string.money_took) + "\n30.00\n"));
        assertTrue("no error shown", GoodsUi.dialogs(activity).isEmpty());
    }
}
