package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A document the tax server answers with a refusal (here a check while the server knows no open
 * shift for the register, as after its state was lost) fails with the server's message: it gets
 * no fiscal number and does not go to the offline queue, unlike a document that gets no reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalServerRefusalTest {

    private TaxServerTill till;
    private TaxServer restarted;

    @Before
    public void setUp() throws Exception {
        till = new TaxServerTill();
    }

    @After
    public void tearDown() throws Exception {
        restarted.stop();
        till.tsp.stop();
        till.printer.close();
    }

    @Test
    public void refusedCheckFailsWithTheServersMessageAndIsNotQueued() throws Exception {
        till.sale("Green tea", 2500);
        till.tax.stop();
        restarted = TaxServer.start();

        JSONObject answer = till.printer.request(new JSONObject().put("Req", "SALE").put("Receipt", new JSONArray()
                .put(new JSONObject().put("Type", "ART").put("Code", 7).put("Name", "Black tea").put("Price", 3000).put("Qnty", 1000))
                .put(new JSONObject().put("Type", "PAYMENT").put("Sum", 3000).put("PaymentType", 0))));

        assertTrue(answer.toString(), answer.getString("Error").endsWith("no open shift"));
        assertFalse(answer.toString(), answer.has("RcptFN"));
        assertEquals(Arrays.asList("CHECK 3 -> ERROR_NOT_OPEN_SHIFT no open shift"), restarted.received);
        File[] queued = AppContext.getProfileSubdir(AppContext.dataFolderName + "/PRRO").listFiles((dir, name) -> name.contains(".q"));
        assertEquals("offline queue", 0, queued.length);
    }
}
