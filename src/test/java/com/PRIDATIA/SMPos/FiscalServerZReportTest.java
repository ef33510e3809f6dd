/*
 * Makes a sale, closes the shift with a Z report and checks three things: its fiscal number, its
 * text and that the server's shift is closed. A second sale then shows the server logging a fresh
 * shift opening ahead of that check.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
 * The Z report on the tax-server register closes the register's shift on the tax server; the next
 * check opens a new one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalServerZReportTest {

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
    public void zReportClosesTheRegistersShiftAndTheNextCheckOpensAnother() throws Exception {
        till.sale("Green tea", 2500);
        JSONObject z = till.request("ZREPORT", new JSONObject());

        // The Z report follows the opening and the check, so the server gives it 3; its text names
        // it as the register's first Z report.
        assertEquals("3", z.getString("RcptFN"));
        assertTrue(z.toString(), z.getJSONArray("RcptTxt").toString().contains("Z report 1"));
        assertFalse("shift closed", till.tax.registers.get(FN).shiftOpen);
        till.sale("Black tea", 3000);
        // Numbering runs on across shifts: after the Z report, the new opening takes 4 and the
        // second check 5, with no reset to 1.
        assertEquals(Arrays.asList("OPEN 1 -> 1", "CHECK 2 -> 2", "Z 3 -> 3", "OPEN 4 -> 4", "CHECK 5 -> 5"), till.tax.received);
    }
}
