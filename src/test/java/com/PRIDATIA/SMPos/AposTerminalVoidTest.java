package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alnolix.aecr.PaymentApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Void on an Ingenico APOS A8's built-in card terminal (driver IngenicoDriver; the payment app is
 * stubs/com/alnolix/aecr/PaymentApp): part of the check is paid by card, the cashier rejects the
 * payment, the app voids it by the transaction UUID kept in the payment record and the sum is due
 * again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AposTerminalVoidTest {

    @Test
    public void rejectingACardPaymentVoidsItByItsUuid() throws Exception {
        Application activity = CardTerminal.startOnAnAposA8(new PaymentApp(RuntimeEnvironment.getApplication()));
        CardTerminal.sellTea();
        CardTerminal.payByCard(activity, "5");
        assertEquals(CardTerminal.TEA_PRICE - 500, AppContext.checkSession.main.due);

        AppContext.currentScreen.onKey(R.id.key_reject);
        AppHost.settle();
        CardTerminal.awaitTerminal(activity);

        assertTrue("no error shown", CardTerminal.dialogs(activity).isEmpty());
        assertEquals(CardTerminal.TEA_PRICE, AppContext.checkSession.main.due);
        String journal = CardTerminal.journal();
        assertTrue(journal, journal.matches("(?s).*\ntype=12\t[^\n]*\n.*\ntype=8\t.*"));
    }
}
