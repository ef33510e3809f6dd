/*
 * Sends raw zero-ended requests to the till's JSON server through JsonTill and checks the
 * program's own state in between. configure() runs before AppHost.start so the server comes up
 * with the program. The journal's record count and drawer balance are noted first, so later checks
 * measure only what this test adds, and GETPROT reads the journal back from that noted record.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A sale and a refund made over the LAN: the refund check takes its cash back out of the drawer
 * in the shift's account, the session journal read back with GETPROT lists both checks with their
 * check types, and a protocol path leading out of the protocol folder is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class JsonServerJournalTest {

    @After
    public void stopServer() {
        // Runs even when an assertion fails, so the server thread and its port do not outlive the
        // test.
        JsonTill.stop();
    }

    @Test
    public void refundTakesCashBackAndTheJournalReadsBackBothChecks() throws Exception {
        int port = JsonTill.configure();
        AppHost.start();
        int before = AppContext.checkSession.recordCount;
        long drawer = AppContext.checkSession.getAccountState().balance;

        // Quantity is in thousandths: 2000 is two units at 1250, a sale of 2500, which the payment
        // covers in full.
        assertEquals("", JsonTill.raw(port, "{\"Req\":\"SALE\",\"Psw\":\"pw\",\"Receipt\":["
                + "{\"Type\":\"ART\",\"Code\":7,\"Name\":\"Tea\",\"Price\":1250,\"Qnty\":2000},"
                + "{\"Type\":\"PAYMENT\",\"Sum\":2500}]}").getString("Error"));
        assertEquals("", JsonTill.raw(port, "{\"Req\":\"REFUND\",\"Psw\":\"pw\",\"Receipt\":["
                + "{\"Type\":\"ART\",\"Code\":7,\"Name\":\"Tea\",\"Price\":1250,\"Qnty\":1000},"
                + "{\"Type\":\"PAYMENT\",\"Sum\":1250}]}").getString("Error"));

        CacheSyncer.AccountState account = AppContext.checkSession.getAccountState();
        assertEquals(1, account.slots[0].count);
        assertEquals(1, account.slots[1].count);
        // Example: the sale puts 2500 in and the refund takes 1250 out, so the drawer ends 1250
        // above where it started.
        assertEquals(drawer + 2500 - 1250, account.balance);

        JSONObject reply = JsonTill.raw(port, "{\"Req\":\"GETPROT\",\"Psw\":\"pw\",\"FromRecord\":" + before + "}");
        assertEquals("", reply.getString("Error"));
        JSONArray records = reply.getJSONArray("Protocol");
        // Each check is journalled as four records (header 32, item 1, payment 10, closing 33), so
        // two checks give eight.
        int[] types = {32, 1, 10, 33, 32, 1, 10, 33};
        assertEquals(types.length, records.length());
        for (int i = 0; i < types.length; i++) {
            assertEquals("record " + i, types[i], records.getJSONObject(i).getInt("RecordType"));
        }
        assertEquals(0, records.getJSONObject(0).getInt("CheckType"));
        assertEquals(2000, records.getJSONObject(1).getLong("Count"));
        assertEquals(1250, records.getJSONObject(1).getLong("Price"));
        assertEquals(2500, records.getJSONObject(2).getLong("Sum"));
        // Index 4 is the second check's header, the refund's.
        assertEquals(1, records.getJSONObject(4).getInt("CheckType"));

        reply = JsonTill.raw(port, "{\"Req\":\"GETPROT\",\"Psw\":\"pw\",\"ProtFolder\":\"../..\",\"ProtName\":\"settings.xml\"}");
        assertEquals("Invalid path", reply.getString("Error"));
    }
}
