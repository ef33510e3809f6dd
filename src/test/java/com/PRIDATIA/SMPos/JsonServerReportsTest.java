package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Report and cash requests to the till's JSON server on a till without a fiscal client: the X
 * report has nothing to print and changes nothing, cash in and cash out are journalled as records
 * 35 and 36, and a Z report with no printer set up closes the shift as the till's day close does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class JsonServerReportsTest {

    @After
    public void stopServer() {
        JsonTill.stop();
    }

    @Test
    public void reportsAndCashMovesKeepTheShiftJournalRight() throws Exception {
        int port = JsonTill.configure();
        AppHost.start();
        CacheSyncer journal = AppContext.checkSession;
        int before = journal.recordCount;

        JSONObject reply = JsonTill.raw(port, "{\"Req\":\"XREPORT\",\"Psw\":\"pw\",\"RetTxt\":true}");
        assertEquals("", reply.getString("Error"));
        assertEquals(before, journal.recordCount);

        assertEquals("", JsonTill.raw(port, "{\"Req\":\"INOUT\",\"Psw\":\"pw\",\"Sum\":5000}").getString("Error"));
        assertEquals("", JsonTill.raw(port, "{\"Req\":\"INOUT\",\"Psw\":\"pw\",\"Sum\":-2000}").getString("Error"));
        assertEquals(before + 2, journal.recordCount);
        assertEquals(35, journal.getRecord(before).type);
        assertEquals(5000, journal.getRecord(before).sum);
        assertEquals(36, journal.getRecord(before + 1).type);
        assertEquals(2000, journal.getRecord(before + 1).sum);

        reply = JsonTill.raw(port, "{\"Req\":\"ZREPORT\",\"Psw\":\"pw\"}");
        assertEquals("", reply.getString("Error"));
        assertFalse("the shift is closed and archived", CacheSyncer.currentFile().exists());
    }
}
