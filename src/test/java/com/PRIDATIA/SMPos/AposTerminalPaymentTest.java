package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alnolix.aecr.PaymentApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job: pay a check by card on an Ingenico APOS A8, whose card terminal is built in (driver
 * IngenicoDriver, through the payment app's bound services; the app is
 * stubs/com/alnolix/aecr/PaymentApp). The cashier sells an item and presses F10; the app's screen
 * comes up and goes, and the check closes with a card record carrying the amount and the
 * transaction's UUID (the key a void uses).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class AposTerminalPaymentTest {

    @Test
    public void theBuiltInTerminalPaysTheCheck() throws Exception {
        Application activity = CardTerminal.startOnAnAposA8(new PaymentApp(RuntimeEnvironment.getApplication()));
        CardTerminal.sellTea();
        CardTerminal.payByCard(activity, null);

        assertTrue("no error shown", CardTerminal.dialogs(activity).isEmpty());
        assertFalse("check closed", AppContext.checkSession.isOpen);
        String journal = CardTerminal.journal();
        // rrn (none for a purchase), amount, transaction UUID
        assertTrue(journal, journal.matches("(?s).*\ntype=12\ttext=[^\t\n]*\\\\t12\\.50\\\\t[0-9a-f-]{36}\\\\t[^\n]*\tamount=1250\t[^\n]*deviceId=6\t.*"));
    }
}
