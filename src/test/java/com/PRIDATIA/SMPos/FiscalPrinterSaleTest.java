package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * A cash sale registered on receipt printer 1 set up as the network fiscal register that speaks
 * HTTP and JSON (HttpFiscalPrinter, type 13), played by the test on 127.0.0.1. The sale comes in
 * through the JSON LAN API (SALE) and goes to the register as one check document: the item with
 * its name, quantity and price, and the cash payment; then the drawer is opened.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalPrinterSaleTest {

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
    public void cashSaleIsSentToTheRegisterAsOneCheck() throws Exception {
        AppHost.start();
        int dialogs = ShadowDialog.getShownDialogs().size();
        JSONObject answer = register.request(new JSONObject().put("Req", "SALE").put("Receipt", new JSONArray()
                .put(new JSONObject().put("Type", "ART").put("Code", 7).put("Name", "Green tea").put("Price", 1250).put("Qnty", 2000))
                .put(new JSONObject().put("Type", "PAYMENT").put("Sum", 2500).put("PaymentType", 0))));
        assertEquals(answer.toString(), "", answer.getString("Error"));

        String requests = register.received();
        assertTrue(requests, requests.startsWith("GET /cgi/state HTTP/1.1\r\n"));
        int post = requests.indexOf("POST /cgi/chk HTTP/1.1\r\n");
        assertTrue(requests, post > 0);
        int body = requests.indexOf("{", post);
        JSONArray check = new JSONObject(requests.substring(body, requests.indexOf('\n', body))).getJSONArray("F");
        assertEquals(2, check.length());
        JSONObject item = check.getJSONObject(0).getJSONObject("S");
        assertEquals("Green tea", item.getString("name"));
        assertEquals(2, item.getDouble("qty"), 0);
        assertEquals(12.5, item.getDouble("price"), 0);
        JSONObject cash = check.getJSONObject(1).getJSONObject("P");
        assertEquals(1, cash.getInt("no"));
        assertEquals(25, cash.getDouble("sum"), 0);
        // a cash payment opens the drawer after the check
        assertTrue(requests, requests.indexOf("GET /cgi/proc/openbox HTTP/1.1\r\n") > post);
        AppHost.settle();
        assertEquals("no error shown: " + NetworkPrinter.dialogTexts(), dialogs, ShadowDialog.getShownDialogs().size());
    }
}
