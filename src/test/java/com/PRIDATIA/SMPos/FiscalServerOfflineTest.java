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
 * The tax server unreachable: the check gets a local number and goes offline; once the server is
 * back, it is sent (idOffline) ahead of the next check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class FiscalServerOfflineTest {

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
    public void checkGoesOfflineWhileTheServerIsUnreachableAndIsSentWithTheNextDocument() throws Exception {
        till.sale("Green tea", 2500);
        till.tax.stop();
        JSONObject offline = till.sale("Black tea", 3000);
        assertTrue(offline.getBoolean("Offline"));
        assertEquals(FN + ".3", offline.getString("RcptFN"));

        till.tax.listen();
        JSONObject next = till.sale("White tea", 4000);
        assertFalse(next.getBoolean("Offline"));
        assertEquals(Arrays.asList("OPEN 1 -> 1", "CHECK 2 -> 2", "CHECK 3 offline " + FN + ".3 -> 3", "CHECK 4 -> 4"), till.tax.received);
        assertEquals("4", next.getString("RcptFN"));

        // a queued check the server refuses (it has already taken that local number, its answer
        // never came) is set aside and does not hold back the next sale
        till.tax.stop();
        assertTrue(till.sale("Milk tea", 3500).getBoolean("Offline"));
        till.tax.registers.get(FN).lastLocal = 5;
        till.tax.listen();
        JSONObject after = till.sale("Herbal tea", 4500);
        assertFalse(after.getBoolean("Offline"));
        assertEquals(Arrays.asList("CHECK 5 offline " + FN + ".5 -> ERROR_CHECK local number 5 after 5", "CHECK 6 -> 5"),
                till.tax.received.subList(4, till.tax.received.size()));
        assertEquals("5", after.getString("RcptFN"));
    }
}
