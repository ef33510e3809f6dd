package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

/**
 * Job: pay a check by card on a Saturn1000, whose card terminal is built in (driver PosTerminal,
 * through the vendor SDK; the device is stubs/transaction/BuiltInTerminal). The cashier sells an
 * item and presses F10; the terminal's screen comes up and goes, and the check closes with a card
 * record carrying the terminal's RRN, the amount and its receipt number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class BuiltInTerminalPaymentTest {

    @Test
    public void theBuiltInTerminalPaysTheCheck() throws Exception {
        ShadowBuild.setModel("Saturn1000");
        Application activity = CardTerminal.startWithTerminal(0xF, 0);
        CardTerminal.sellTea();
        CardTerminal.payByCard(activity, null);

        assertTrue("no error shown", CardTerminal.dialogs(activity).isEmpty());
        assertFalse("check closed", AppContext.checkSession.isOpen);
        String journal = CardTerminal.journal();
        // rrn, amount, receipt number
        assertTrue(journal, journal.matches("(?s).*\ntype=12\ttext=\\d{12}\\\\t1250\\\\t1\\\\t[^\n]*\tamount=1250\t[^\n]*deviceId=15\t.*"));
    }
}
