package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.LoyaltyServer;
import standin.SelfSignedTls;

/**
 * Binding a loyalty card at the till: a card the loyalty-API stand-in issued but no client holds is
 * offered for registration; the cashier gives the client's phone and name, then the code of the SMS
 * the client got, and the card is bound to the new client and goes on the check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class LoyaltyCardBindingTest {

    private LoyaltyServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void anIssuedCardIsBoundToANewClientAndGoesOnTheCheck() throws Exception {
        File trustStore = new File("target/standin-truststore.p12");
        server = new LoyaltyServer(trustStore, "API_KEY_PLACEHOLDER_3", 443);
        SelfSignedTls.trust(trustStore);
        LoyaltyServer.Card card = new LoyaltyServer.Card();
        server.cards.put("9921000000024", card);
        SaleAtTheTillTest.writeGoods(new int[] {1}, new String[] {"101"}, new String[] {"Bread"}, new int[] {1250});
        Application activity = AppHost.start();
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);
        AppContext.profilePrefs.edit().putString(String.valueOf(SettingsFragment.SettingKeys.sAdditionalFunctionalityMask.code), "9921-123.4567").commit();
        AppContext.loadPreferences();
        ScreenLoader.updateMode();
        AppHost.settle();
        // the same setting holds the feature activation code, which a store code is not: its error box
        SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);

        SaleAtTheTillTest.type("101");
        AppContext.currentScreen.onKey(R.id.key_enter);
        SaleAtTheTillTest.type("9921000000024");
        AppContext.currentScreen.onKey(R.id.key_enter);
        answer(activity, "067 123-45-67");
        ModeController.RegisterClientDialog form = null;
        for (int i = 0; i < 100 && form == null; i++) {
            Thread.sleep(50);
            AppHost.settle();
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                if (f instanceof ModeController.RegisterClientDialog) {
                    form = (ModeController.RegisterClientDialog) f;
                }
            }
        }
        ((EditText) form.getDialog().findViewById(R.id.spp_name)).setText("Ivan");
        ((EditText) form.getDialog().findViewById(R.id.spp_family)).setText("Petrenko");
        form.getDialog().findViewById(R.id.btn_msgbox_1).performClick();
        for (int i = 0; i < 100 && server.lastSms == null; i++) {
            Thread.sleep(50);
            AppHost.settle();
        }
        answer(activity, server.lastSms.replaceAll("\\D", ""));
        for (int i = 0; i < 100 && AppContext.checkSession.cardLine == null; i++) {
            Thread.sleep(50);
            SaleAtTheTillTest.pressOnDialogs(activity, R.id.btn_msgbox_0);
        }

        assertEquals("g-380671234567", card.guid);
        assertEquals("Ivan", card.firstName);
        assertEquals("Petrenko", card.lastName);
        assertEquals(9921000000024L, AppContext.checkSession.cardLine.cardNumber);
        assertEquals(17, AppContext.checkSession.cardLine.cardType);
    }

    /** Waits for a message box with an input field, types the text and confirms. */
    private static void answer(Application activity, String text) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(50);
            AppHost.settle();
            for (Dialogs d : GoodsUi.dialogs(activity)) {
                EditText field = AppHost.find(d.getDialog().getWindow().getDecorView(), EditText.class);
                if (field != null) {
                    field.setText(text);
                    GoodsUi.press(d, 1);
                    return;
                }
            }
        }
        throw new AssertionError("no input box shown: " + GoodsUi.dialogs(activity).size());
    }
}
