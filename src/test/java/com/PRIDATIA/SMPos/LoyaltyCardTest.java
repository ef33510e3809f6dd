package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.LoyaltyServer;
import standin.SelfSignedTls;

/**
 * A loyalty card at the till (ModeController, store code 2217- in the additional-functionality
 * setting) against the loyalty-API stand-in at its fixed address (hosts file, trust store with its
 * certificate): the typed card is looked up (card-user-info) and goes on the check; at payment the
 * pre-check gives the card's discount and the bonus the check may take, the "other" form pays it,
 * cash the rest, and the printed check is confirmed (check-confirm), which takes the bonus off the
 * card and accrues on the money paid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class LoyaltyCardTest {

    private LoyaltyServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void loyaltyCardIsLookedUpItsDiscountAndBonusApplyAndTheCheckIsConfirmed() throws Exception {
        File trustStore = new File("target/standin-truststore.p12");
        server = new LoyaltyServer(trustStore, "API_KEY_PLACEHOLDER_1", 443);
        SelfSignedTls.trust(trustStore);
        LoyaltyServer.Card card = new LoyaltyServer.Card();
        card.guid = "g-17";
        card.firstName = "Olena";
        card.lastName = "Koval";
        card.balance = 300;
        card.discountPercent = 10;
        card.accrualPercent = 10;
        server.cards.put("2217000000017", card);
        SaleAtTheTillTest.writeGoods(new int[] {1}, new String[] {"101"}, new String[] {"Bread"}, new int[] {1250});
        Application activity = AppHost.start();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);
        // the store code on the parameters page, stored and applied as settings are
        AppContext.profilePrefs.edit().putString(String.valueOf(SettingsFragment.SettingKeys.sAdditionalFunctionalityMask.code), "2217-123.4567").commit();
        AppContext.loadPreferences();
        ScreenLoader.updateMode();
        assertTrue(ModeController.isReady());
        AppHost.settle();
        // the same setting holds the feature activation code, which a store code is not: its error box
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);

        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        SaleAtTheTillTest.type("2217000000017");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.settle();
        AppHost.awaitRequests(server.received, 1);
        for (int i = 0; i < 100 && AppContext.checkSession.cardLine == null; i++) {
            Thread.sleep(50);
            AppHost.settle();
        }
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);
        assertEquals(17, AppContext.checkSession.cardLine.cardType);
        assertEquals(2217000000017L, AppContext.checkSession.cardLine.cardNumber);

        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.awaitRequests(server.received, 3);
        List<String> shown = SaleAtTheTillTest.texts(activity.findViewById(1));
        assertTrue(shown.toString(), shown.contains("Other 3.00") && shown.contains("Discount") && shown.contains("1.25"));
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.settle();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
        SaleAtTheTillTest.type("10");
        AppContext.currentScreen.onKey(R.id.key_cash);
        AppHost.settle();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_1);
        AppHost.awaitRequests(server.received, 6);

        assertFalse("check closed", AppContext.checkSession.isOpen);
        List<Map<String, String>> journal = SaleAtTheTillTest.journal();
        assertEquals("300", journal.get(SaleAtTheTillTest.indexOf(journal, "14")).get("sum"));
        assertTrue(server.received.get(5), server.received.get(5).startsWith("POST /v2/partner/operation/check-confirm"));
        // 12.50 less 10% is 11.25; 3.00 paid by bonus, 10% accrued on the 8.25 paid in money
        assertEquals(82L, card.balance);

        // the next check: two loaves, one taken off again (* opens the line's count, 1 and minus
        // remove one); the card's pre-check rebuilds the check and the removal stays on it
        SaleAtTheTillTest.type("2");
        AppContext.currentScreen.onKey(R.id.key_mul);
        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppContext.currentScreen.onKey(R.id.key_mul);
        SaleAtTheTillTest.type("1");
        AppContext.currentScreen.onKey(R.id.key_minus);
        AppHost.settle();
        assertEquals(1250, AppContext.checkSession.main.total);
        SaleAtTheTillTest.type("2217000000017");
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.settle();
        AppHost.awaitRequests(server.received, 7);
        for (int i = 0; i < 100 && AppContext.checkSession.cardLine == null; i++) {
            Thread.sleep(50);
            AppHost.settle();
        }
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);
        AppContext.currentScreen.onKey(R.id.key_enter);
        AppHost.awaitRequests(server.received, 9);
        assertTrue(server.received.get(8), server.received.get(8).startsWith("POST /v2/partner/operation/pre-check"));
        assertEquals("the loaf taken off stays off", 1250, AppContext.checkSession.main.total);
    }
}
