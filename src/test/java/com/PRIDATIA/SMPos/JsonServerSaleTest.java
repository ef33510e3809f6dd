package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Remote control of the till over the LAN: with the exchange-server type "JSON server" set, the
 * program listens on the port of the settings, and a back office's HTTP POST of a SALE request
 * closes a paid check in the session journal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class JsonServerSaleTest {

    @After
    public void stopServer() {
        JsonTill.stop();
    }

    @Test
    public void saleRequestOverHttpClosesAPaidCheckInTheJournal() throws Exception {
        int port = JsonTill.configure();
        AppHost.start();
        CacheSyncer journal = AppContext.checkSession;
        int before = journal.recordCount;

        JSONObject reply = JsonTill.post(port, "{\"Req\":\"SALE\",\"Psw\":\"pw\",\"SID\":7,\"Receipt\":["
                + "{\"Type\":\"ART\",\"Code\":7,\"Name\":\"Tea\",\"Price\":1250,\"Qnty\":2000},"
                + "{\"Type\":\"PAYMENT\",\"PaymentType\":0,\"Sum\":2500}]}");

        assertEquals("", reply.getString("Error"));
        assertEquals("SALE", reply.getString("Req"));
        assertEquals(7, reply.getLong("SID"));
        assertEquals(2500, reply.getLong("SalesSum"));
        assertEquals(0, reply.getLong("ToPay"));
        // check header, the item (2 x 12.50), the cash payment and the closing record with the sum
        assertEquals(before + 4, journal.recordCount);
        assertEquals(32, journal.getRecord(before).type);
        CacheSyncer.Barcode item = journal.getRecord(before + 1);
        assertEquals(1, item.type);
        assertEquals("Tea", item.item.name);
        assertEquals(2500, item.amount);
        CacheSyncer.Barcode cash = journal.getRecord(before + 2);
        assertEquals(10, cash.type);
        assertEquals(2500, cash.sum);
        CacheSyncer.Barcode end = journal.getRecord(before + 3);
        assertEquals(33, end.type);
        assertEquals(2500, end.sum);
    }
}
