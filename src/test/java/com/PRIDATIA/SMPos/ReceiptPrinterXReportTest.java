package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The X report, function code 1 typed on the main page (1 then %), on receipt printer 1 set up as
 * an ESC/POS network printer (QrPrinter). A text printer keeps no fiscal memory: the program says
 * the action is not supported and the printer gets no report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ReceiptPrinterXReportTest {

    private NetworkPrinter printer;

    @Before
    public void setUp() throws Exception {
        printer = new NetworkPrinter();
        printer.configure(5, printer.port());
    }

    @After
    public void tearDown() throws Exception {
        printer.close();
    }

    @Test
    public void functionCode1OnATextPrinterIsRefusedAsNotSupported() throws Exception {
        AppHost.start();
        String before = NetworkPrinter.dialogTexts();
        assertFalse(before, before.contains(AppContext.getResourceString(R.string.e_badaction)));
        CheckEntryScreen screen = (CheckEntryScreen) AppContext.currentScreen;
        screen.onChar('1');
        screen.onKey(R.id.key_perc);
        assertTrue(NetworkPrinter.dialogTexts(), NetworkPrinter.awaitDialog(AppContext.getResourceString(R.string.e_badaction)));
        assertFalse(printer.received(), printer.received().contains("-----"));
    }
}
