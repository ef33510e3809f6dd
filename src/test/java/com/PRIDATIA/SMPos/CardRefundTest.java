/*
 * Builds a refund check and pays it by card through the approving terminal, then reads the last
 * request the terminal got and the journal lines the program wrote. The minus key pressed before
 * the item code turns the check into a refund, which shows as mode 1. After the card key's
 * confirmation, the program asks for the original payment's RRN in a second message box. Once that
 * is answered, a worker talks to the terminal while the main page is locked.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Refund by card: a refund check ("minus, code", Enter keeps the price) paid with F10. The program
 * asks for the RRN of the original payment, pads it with zeros to 12 digits, asks the terminal
 * for a Refund with it, and closes the check with a card record whose refund-RRN slot (the 11th
 * field) holds it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class CardRefundTest {

    @Test
    public void refundByCardSendsTheOriginalRrnPaddedToTwelveDigits() throws Exception {
        try (CardTerminal terminal = CardTerminal.approving()) {
            Application activity = CardTerminal.startWithTerminalAt(terminal.port());
            AppContext.currentScreen.onKey(R.id.key_minus);
            CardTerminal.sellTea();
            // With nothing typed, Enter keeps the item's price of 1250; afterwards the check must
            // be in mode 1.
            AppContext.currentScreen.onKey(R.id.key_enter);
            AppHost.settle();
            assertEquals(1, AppContext.checkSession.mode);

            AppContext.currentScreen.onKey(R.id.key_card);
            AppHost.settle();
            CardTerminal.dialogs(activity).get(0).getDialog().findViewById(R.id.btn_msgbox_1).performClick();
            long end = System.currentTimeMillis() + 10000;
            // The RRN prompt comes up only after the confirmation is handled, so this polls for up
            // to 10 s until a message box is showing.
            while (CardTerminal.dialogs(activity).isEmpty() && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                AppHost.settle();
            }
            Dialogs prompt = CardTerminal.dialogs(activity).get(0);
            assertEquals(activity.getString(R.string.term_enterrrn), CardTerminal.message(prompt));
            // Eleven digits are typed, so padding to 12 adds one leading zero and gives
            // 034512345678.
            AppHost.find(prompt.getDialog().getWindow().getDecorView(), EditText.class).setText("34512345678");
            prompt.getDialog().findViewById(R.id.btn_msgbox_1).performClick();
            end = System.currentTimeMillis() + 20000;
            // Waits for up to 20 s while the payment worker holds the main page locked, as
            // awaitTerminal does but without its pause and resume steps.
            do {
                Thread.sleep(100);
                AppHost.settle();
            } while (MainController.isLocked() && System.currentTimeMillis() < end);

            assertEquals("Refund", terminal.methods().get(terminal.methods().size() - 1));
            JSONObject refund = terminal.requests.get(terminal.requests.size() - 1).getJSONObject("params");
            assertEquals("12.50", refund.getString("amount"));
            assertEquals("034512345678", refund.getString("rrn"));
            assertFalse("check closed", AppContext.checkSession.isOpen);
            assertTrue("no error shown", CardTerminal.dialogs(activity).isEmpty());
            String journal = CardTerminal.journal();
            // The approving terminal answers a Refund with its Purchase answer renamed, so the
            // first field is that answer's RRN, 634512345678. After nine more fields comes the
            // 11th field, which holds the padded RRN that was sent.
            assertTrue(journal, journal.matches("(?s).*\ntype=12\ttext=634512345678(\\\\t[^\t\n]*){9}\\\\t034512345678\\\\t.*"));
            // The check's type=33 record must carry mode=1, the refund mode set by the minus key.
            assertTrue(journal, journal.matches("(?s).*\ntype=33\t[^\n]*mode=1\\b.*"));
        }
    }
}
