package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job: pay a check by card through the payment terminal. Cashless terminal 1 is a Privat JSON
 * terminal on the network (played by the test on 127.0.0.1); the cashier sells an item, presses
 * F10 (key_card) and confirms the sum. The program greets the terminal (PingDevice, identify),
 * asks it for a Purchase of the check's sum, and on approval closes the check with a card
 * payment record (type 12) whose text carries the terminal's answer in TransactionRecord order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CardPaymentTest {

    @Test
    public void approvedPaymentClosesTheCheckWithTheTerminalsAnswerInTheJournal() throws Exception {
        try (CardTerminal terminal = CardTerminal.approving()) {
            Application activity = CardTerminal.startWithTerminalAt(terminal.port());
            CardTerminal.sellTea();
            CardTerminal.payByCard(activity, null);

            assertEquals(Arrays.asList("PingDevice", "ServiceMessage", "Purchase"), terminal.methods());
            JSONObject purchase = terminal.requests.get(2).getJSONObject("params");
            assertEquals("12.50", purchase.getString("amount"));
            assertFalse("check closed", AppContext.checkSession.isOpen);
            assertTrue("no error shown", CardTerminal.dialogs(activity).isEmpty());

            String journal = CardTerminal.journal();
            // rrn, amount, invoice, date/time, issuer, PAN, authorization, merchant, terminal id, signature
            assertTrue(journal, journal.matches("(?s).*\ntype=12\ttext=634512345678\\\\t12\\.50\\\\t000042\\\\t16\\.12\\.2026 12:30:05"
                    + "\\\\tVISA\\\\tXXXXXXXXXXXX1234\\\\tA7B8C9\\\\tS1\\\\tT0000001\\\\t0[^\n]*\tamount=1250\t[^\n]*deviceId=10\t.*"));
            assertTrue(journal, journal.matches("(?s).*\ntype=12\t[^\n]*\ntype=33\tamount=1250\t.*"));
        }
    }
}
