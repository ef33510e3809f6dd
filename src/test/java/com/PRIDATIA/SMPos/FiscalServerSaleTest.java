/*
 * Drives one sale of 25.00 through the tax-server till helper and checks where it lands: the tax
 * server's log, the time-stamp service, the answer's reference and text, the receipt printer, the
 * check store and the session journal.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A sale through the JSON API on the tax-server register (fiscal-server type 1): the check, signed and
 * time-stamped, gets its fiscal number from the tax server (after the shift opening), is printed with
 * its QR line, stored for its check copy and journalled with the QR line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalServerSaleTest {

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
    public void saleGetsAFiscalNumberPrintsItsQrLineAndIsStoredForItsCopy() throws Exception {
        JSONObject answer = till.sale("Green tea", 2500);

        assertEquals(answer.toString(), "2", answer.getString("RcptFN"));
        assertFalse(answer.getBoolean("Offline"));
        // Each entry reads as number sent, then number given back; the shift opening sent ahead of
        // the check takes 1, which is why the check's fiscal number is "2".
        assertEquals(Arrays.asList("OPEN 1 -> 1", "CHECK 2 -> 2"), till.tax.received);
        // Two time-stamp requests are expected for one sale, matching the two documents the tax
        // server logged.
        assertEquals("time-stamped", 2, till.tsp.received.size());
        assertTrue(answer.getString("RcptRef"), answer.getString("RcptRef").contains("id=2&") && answer.getString("RcptRef").contains("&fn=" + FN));
        assertTrue(answer.toString(), answer.getJSONArray("RcptTxt").toString().contains("\"QR\":true"));
        // Printing is not awaited by the request, so the printer's received text is polled every
        // 20 ms for up to 10 seconds before the price 2500 is looked for as 25.00.
        long end = System.currentTimeMillis() + 10000;
        while (!till.printer.received().contains("Green tea") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(till.printer.received(), till.printer.received().contains("25.00"));
        // The lookup runs on its own thread and get waits at most 10 seconds; a timeout ends the
        // test with an exception rather than a failed assertion.
        FutureTask<Object> stored = new FutureTask<>(() -> AppContext.checkDatabase.getCheckDao().findById("2"));
        new Thread(stored).start();
        assertNotNull("stored for its copy", stored.get(10, TimeUnit.SECONDS));
        CacheSyncer.Barcode qr = null;
        // Keeps the last journal record of type 37 and subtype 5; the check below expects its text
        // to begin with the fiscal number 2 and a tab.
        for (CacheSyncer.Barcode b : AppContext.checkSession.records) {
            if (b.type == 37 && b.subtype == 5) {
                qr = b;
            }
        }
        assertNotNull("QR line journalled", qr);
        assertTrue(qr.text, qr.text.startsWith("2\t"));
    }
}
