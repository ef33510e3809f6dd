package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * Void on a Saturn1000's built-in card terminal (driver PosTerminal; the device is
 * stubs/transaction/BuiltInTerminal): part of the check is paid by card, the cashier rejects the
 * payment, the terminal reverses it by its receipt number and the sum is due again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class BuiltInTerminalVoidTest {

    @Test
    public void rejectingACardPaymentReversesItAtTheTerminal() throws Exception {
        ShadowBuild.setModel("Saturn1000");
        Application activity = CardTerminal.startWithTerminal(0xF, 0);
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
