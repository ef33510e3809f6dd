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

/**
 * A cash sale registered on receipt printer 1 set up as the network fiscal register that speaks
 * HTTP and JSON (HttpFiscalPrinter, type 13), played by the test on 127.0.0.1.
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
        JSONObject answer = register.request(new JSONObject().put("Req", "SALE").put("Receipt", new JSONArray()
                .put(new JSONObject().put("Type", "ART").put("Code", 7).put("Name", "Green tea").put("Price", 1250).put("Qnty", 2000))
                .put(new JSONObject().put("Type", "PAYMENT").put("Sum", 2500).put("PaymentType", 0))));
        AppHost.settle();
        String requests = register.received();
        System.out.println("ANS " + answer + "\nREQ:\n" + requests + "\nDLG:\n" + NetworkPrinter.dialogTexts());
        assertEquals(answer.toString(), "", answer.getString("Error"));
    }
}
