package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Cancelling a card payment voids it at the terminal: part of the check (5.00 of 12.50) is paid
 * by card, then the cashier rejects the last line (the payment). The program sends the terminal
 * a Withdrawal with the invoice number the terminal gave the purchase, read back from the
 * payment record of the check, and the sum is due again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CardPaymentVoidTest {

    @Test
    public void rejectingACardPaymentVoidsItAtTheTerminal() throws Exception {
        try (CardTerminal terminal = CardTerminal.approving()) {
            Application activity = CardTerminal.startWithTerminalAt(terminal.port());
            CardTerminal.sellTea();
            CardTerminal.payByCard(activity, "5");
            assertEquals(CardTerminal.TEA_PRICE - 500, AppContext.checkSession.main.due);

            AppContext.currentScreen.onKey(R.id.key_reject);
            long end = System.currentTimeMillis() + 20000;
            do {
                Thread.sleep(100);
                AppHost.settle();
            } while (MainController.isLocked() && System.currentTimeMillis() < end);

            assertEquals("Withdrawal", terminal.methods().get(terminal.methods().size() - 1));
            JSONObject withdrawal = terminal.requests.get(terminal.requests.size() - 1).getJSONObject("params");
            assertEquals("000042", withdrawal.getString("invoiceNumber"));
            assertTrue("no error shown", CardTerminal.dialogs(activity).isEmpty());
            assertTrue("check still open", AppContext.checkSession.isOpen);
            assertEquals(CardTerminal.TEA_PRICE, AppContext.checkSession.main.due);
            String journal = CardTerminal.journal();
            assertTrue(journal, journal.matches("(?s).*\ntype=12\t[^\n]*\n.*\ntype=8\t.*"));
        }
    }
}
