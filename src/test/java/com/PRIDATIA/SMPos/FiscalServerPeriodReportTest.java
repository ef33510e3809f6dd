package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertTrue;


import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The period report of the tax-server register over the archived days: the shift closed by the Z
 * report is summed with its Z number.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalServerPeriodReportTest {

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
    public void periodReportSumsTheArchivedDays() throws Exception {
        till.sale("Green tea", 2500);
        till.request("ZREPORT", new JSONObject());
        long today = System.currentTimeMillis() / 1000;
        JSONObject report = till.request("PREPORT", new JSONObject().put("DateFrom", today - 86400).put("DateTo", today));

        String text = report.getJSONArray("RcptTxt").toString();
        assertTrue(text, text.contains("Sales total") && text.contains("25.00") && text.contains("From Z report 1"));
    }
}
