package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: cash in and cash out on the main page with no check open: an amount then + (or -), then
 * Enter. Each goes into the journal (record 35 money in, 36 money out, sums in cents) and into
 * the totals of the current session's info screen (service menu, cur_prot).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CashInOutTest {

    @Test
    public void cashInAndOutAreJournalledAndCounted() throws Exception {
        Application activity = ReportsUi.start();

        GoodsUi.type("100");
        GoodsUi.key(R.id.key_plus);
        GoodsUi.key(R.id.key_enter);
        GoodsUi.type("30");
        GoodsUi.key(R.id.key_minus);
        GoodsUi.key(R.id.key_enter);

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
