package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The X report, function code 1 typed on the main page (1 then %), on receipt printer 1 set up as
 * the network fiscal register that speaks HTTP and JSON (HttpFiscalPrinter, type 13), played by
 * the test on 127.0.0.1: the register is asked for its state and then for report 10 (X).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalPrinterXReportTest {

    private NetworkPrinter register;

    @Before
    public void setUp() throws Exception {
        register = new NetworkPrinter(true);
        register.configure(13, register.port());
    }

    @After
    public void tearDown() throws Exception {
        register.close();
    }

    @Test
    public void functionCode1AsksTheRegisterForTheXReport() throws Exception {
        AppHost.start();
        int dialogs = ShadowDialog.getShownDialogs().size();
        CheckEntryScreen screen = (CheckEntryScreen) AppContext.currentScreen;
        screen.onChar('1');
        screen.onKey(R.id.key_perc);
        long end = System.currentTimeMillis() + 20000;
        while (!register.received().contains("GET /cgi/proc/printreport?10 ") && System.currentTimeMillis() < end) {
            AppHost.settle();
        }
        String requests = register.received();
        assertTrue(requests, requests.matches("(?s).*GET /cgi/state .*GET /cgi/proc/printreport\\?10 HTTP/1.1\r\n.*"));
        AppHost.settle();
        assertEquals("no error shown: " + NetworkPrinter.dialogTexts(), dialogs, ShadowDialog.getShownDialogs().size());
    }
}
