package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Receipt copy from the terminal menu of a Saturn1000's built-in card terminal (driver
 * PosTerminal; the device is stubs/transaction/BuiltInTerminal): after a card payment the
 * terminal's last receipt is printed again on the receipt printer (played on 127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class BuiltInTerminalReceiptCopyTest {

    @Test
    public void receiptCopyPrintsTheLastReceiptAgain() throws Exception {
        try (NetworkPrinter printer = new NetworkPrinter()) {
            Application activity = CardTerminal.payOnASaturn(printer);

            CardTerminal.terminalMenu(activity, R.string.ids_printlast);
            assertTrue(printer.received(), CardTerminal.awaitPrinted(printer, "COPY"));
            assertTrue(printer.received(), printer.received().matches("(?s).*COPY.*SALE.*AMOUNT 12\\.50.*"));
            assertTrue("no error shown", CardTerminal.dialogs(activity).isEmpty());
        }
    }
}
