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
 * Cash in and out through the JSON API on the tax-server register: each is registered with the tax
 * server and answered with its fiscal number and lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalServerCashInOutTest {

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
    public void cashInAndOutAreRegistered() throws Exception {
        till.request("INOUT", new JSONObject().put("Sum", 10000));
        JSONObject out = till.request("INOUT", new JSONObject().put("Sum", -4000));

        assertEquals(Arrays.asList("OPEN 1 -> 1", "IN 2 -> 2", "OUT 3 -> 3"), till.tax.received);
        assertEquals("3", out.getString("RcptFN"));
        String text = out.getJSONArray("RcptTxt").toString();
        assertTrue(text, text.contains("Cash out") && text.contains("40.00"));
    }
}
