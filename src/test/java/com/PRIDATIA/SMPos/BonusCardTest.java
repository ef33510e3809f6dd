package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BonusServer;

/**
 * A bonus card at the till, against the bonus-server stand-in at its fixed address (hosts file):
 * a code that matches the variable-discount barcode mask with card type 16 is looked up
 * (CheckBonuss) and its bonus sum shows on the check; at payment the server says how much bonus may
 * pay (CheckPaySumm), the "other" form pays that, cash the rest, and the printed check is confirmed
 * to the server (Paid), which takes the bonus off the card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class BonusCardTest {

    private BonusServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void bonusCardShowsItsBonusSumAndPaysWithIt() throws Exception {
        server = new BonusServer(707);
        server.balances.put("77161234", 500L);
        SaleAtTheTillTest.writeGoods(new int[] {1}, new String[] {"101"}, new String[] {"Bread"}, new int[] {1250});
        Application activity = AppHost.start();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);
        // the variable-discount barcode mask on the parameters page, stored and applied as settings are
        AppContext.profilePrefs.edit().putString(String.valueOf(SettingsFragment.SettingKeys.varDiscountBar.code), "77WWCCCC").commit();
        AppContext.loadPreferences();

        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        SaleAtTheTillTest.type("77161234");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.awaitRequests(server.received, 1);
        CacheSyncer.Barcode card = AppContext.checkSession.cardLine;
        assertEquals(77161234L, card.cardNumber);
        assertEquals(500L, card.amount);
        assertTrue(SaleAtTheTillTest.texts(activity.findViewById(1)).toString(), SaleAtTheTillTest.texts(activity.findViewById(1)).contains("5.00"));

        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.awaitRequests(server.received, 2);
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.settle();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
        SaleAtTheTillTest.type("10");
        AppContext.currentScreen.onKey(R.id.key_cash);
        AppHost.settle();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
        AppHost.awaitRequests(server.received, 3);

        assertFalse("check closed", AppContext.checkSession.isOpen);
        List<Map<String, String>> journal = SaleAtTheTillTest.journal();
        Map<String, String> bonus = journal.get(SaleAtTheTillTest.indexOf(journal, "14"));
        assertEquals("500", bonus.get("sum"));
        assertEquals("CheckPaySumm {CardNumber=77161234, CheckSum=12.50}", server.received.get(1));
        assertTrue(server.received.get(2), server.received.get(2).startsWith("Paid {CardNumber=77161234, CheckSum=12.50, PaidSum=5.00"));
        assertEquals(Long.valueOf(0), server.balances.get("77161234"));
    }
}
