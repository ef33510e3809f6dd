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
 * A cash sale of a goods item printed on receipt printer 1, an ESC/POS network printer
 * (QrPrinter, type 5) that the test plays on 127.0.0.1. The sale comes in through the program's
 * JSON LAN API (SALE), which hands the closed check to the printer (ReceiptPrinter.sendCheck).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class ReceiptPrinterNetworkTest {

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
    public void cashSaleIsPrintedWithTheItemNameTheTotalAndTheCashPaid() throws Exception {
        AppHost.start();
        JSONObject answer = printer.request(new JSONObject().put("Req", "SALE").put("Receipt", new JSONArray()
                .put(new JSONObject().put("Type", "ART").put("Code", 7).put("Name", "Green tea").put("Price", 1250).put("Qnty", 2000))
                .put(new JSONObject().put("Type", "PAYMENT").put("Sum", 2500).put("PaymentType", 0))));
        assertEquals(answer.toString(), "", answer.getString("Error"));

        String receipt = awaitReceipt("(?s).*Cash +25\\.00.*");
        assertTrue(receipt, receipt.contains("Green tea"));
        assertTrue(receipt, receipt.matches("(?s).*12\\.50 x 2 = +25\\.00.*"));
        assertTrue(receipt, receipt.matches("(?s).*Total +25\\.00.*"));
        assertTrue(receipt, receipt.matches("(?s).*Cash +25\\.00.*"));

        // the last check again (function 3): the copy lists the item once, as the check did
        SaleAtTheTillTest.type("3");
        AppContext.currentScreen.onKey(R.id.key_perc);
        String copyTitle = AppContext.getResourceString(R.string.p_checkcopy);
        String all = awaitReceipt("(?s).*" + copyTitle + ".*Cash +25\\.00.*");
        assertTrue(all, all.contains(copyTitle));
        String copy = all.substring(all.indexOf(copyTitle));
        assertEquals(copy, 1, copy.split("Green tea", -1).length - 1);
    }

    /** What the printer received once it matches the pattern, or after 10 s. */
    private String awaitReceipt(String pattern) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!printer.received().matches(pattern) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return printer.received();
    }
}
