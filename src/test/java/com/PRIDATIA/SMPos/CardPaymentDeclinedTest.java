/*
 * Runs one sale through the terminal from CardTerminal.declining(): the program starts with
 * cashless terminal 1 pointed at that terminal's local port, and the card key is pressed with no
 * amount, so the whole check is sent as a Purchase. The terminal answers with response code 1005
 * and errorDescription "Declined". The test then checks that exactly one message box shows that
 * code and text, that the check stays open with TEA_PRICE due, and what the journal holds.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Card payment refused by the terminal: the bank declines (response code 1005). The program
 * shows the terminal's code and text, records no payment, and the check stays open with its sum
 * still due.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CardPaymentDeclinedTest {

    @Test
    public void declinedPaymentLeavesTheCheckOpenAndUnpaid() throws Exception {
        try (CardTerminal terminal = CardTerminal.declining()) {
            Application activity = CardTerminal.startWithTerminalAt(terminal.port());
            CardTerminal.sellTea();
            CardTerminal.payByCard(activity, null);

            assertTrue(terminal.methods().toString(), terminal.methods().contains("Purchase"));
            List<Dialogs> shown = CardTerminal.dialogs(activity);
            assertEquals(1, shown.size());
            assertTrue(CardTerminal.message(shown.get(0)), CardTerminal.message(shown.get(0)).contains("1005 Declined"));
            assertTrue("check still open", AppContext.checkSession.isOpen);
            assertEquals(CardTerminal.TEA_PRICE, AppContext.checkSession.main.due);
            String journal = CardTerminal.journal();
            // An approved payment writes a type=12 card record followed by a type=33 record; a
            // decline must leave neither.
            assertFalse(journal, journal.contains("\ntype=12\t"));
            assertFalse(journal, journal.contains("\ntype=33\t"));
            // The decline leaves a type=38 line instead, whose text joins the terminal's response
            // code and its errorDescription.
            assertTrue(journal, journal.matches("(?s).*\ntype=38\t[^\n]*text=Terminal: 1005 Declined\t.*"));
        }
    }
}
