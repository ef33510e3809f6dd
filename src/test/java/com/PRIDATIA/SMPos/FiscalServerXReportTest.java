/*
 * Makes one 25.00 sale, asks for an X report and checks three things: the tax server's log, the
 * report's text with the shift's sales total, and that the register's shift is still open on the
 * server.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The X report on the tax-server register: registered with the tax server, it gives the shift's
 * totals and leaves the shift open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalServerXReportTest {

    private static final String FN = TaxServerTill.FN;

    private TaxServerTill till;

    @Before
    public void setUp() throws Exception {
        till = new TaxServerTill();
    }

    @After
    public void tearDown() throws Exception {
        till.close();
    }

    @Test
    public void xReportGivesTheShiftsTotalsAndKeepsTheShiftOpen() throws Exception {
        till.sale("Green tea", 2500);
        JSONObject x = till.request("XREPORT", new JSONObject());

        // The X report is the third document numbered by the server, after the shift opening and
        // the check, so it gets 3.
        assertEquals(Arrays.asList("OPEN 1 -> 1", "CHECK 2 -> 2", "X 3 -> 3"), till.tax.received);
        String text = x.getJSONArray("RcptTxt").toString();
        assertTrue(text, text.contains("X report") && text.contains("Sales total") && text.contains("25.00"));
        // shiftOpen is read from the tax server's own state for this register, keyed by FN, so it
        // shows what the server holds after the report, not what the till believes.
        assertTrue("shift open", till.tax.registers.get(FN).shiftOpen);
    }
}
