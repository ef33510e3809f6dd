package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Receipt printer 1 set up as a network ESC/POS printer at an address where nothing listens: the
 * program shows the connection failure at start and again for a sale, and the sale that came in
 * through the JSON LAN API is still answered and kept in the check journal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ReceiptPrinterUnreachableTest {

    private NetworkPrinter api;

    @Before
    public void setUp() throws Exception {
        api = new NetworkPrinter();
        api.configure(5, NetworkPrinter.freePort());
    }

    @After
    public void tearDown() throws Exception {
        api.close();
    }

    @Test
    public void aSaleIsKeptAndThePrinterFailureIsShown() throws Exception {
        AppHost.start();
        assertEquals("failure shown at start", 1, failuresShown());
        JSONObject answer = api.request(new JSONObject().put("Req", "SALE").put("Receipt", new JSONArray()
                .put(new JSONObject().put("Type", "ART").put("Code", 7).put("Name", "Green tea").put("Price", 1250).put("Qnty", 2000))
                .put(new JSONObject().put("Type", "PAYMENT").put("Sum", 2500).put("PaymentType", 0))));
        AppHost.settle();

        assertEquals(answer.toString(), "", answer.getString("Error"));
        assertEquals(2500, AppContext.checkSession.lastCheck.sum);
        assertEquals("failure shown for the sale", 2, failuresShown());
    }

    private static int failuresShown() {
        return NetworkPrinter.dialogTexts().split("Connection refused", -1).length - 1;
    }
}
