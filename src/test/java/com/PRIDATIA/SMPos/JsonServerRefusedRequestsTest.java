package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Requests the till's JSON server refuses: a wrong password, an unknown request type, text that
 * is no JSON and a check that is not fully paid. Each gets a reply with the reason in "Error",
 * the journal stays as it was and the screen is not left locked.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class JsonServerRefusedRequestsTest {

    @After
    public void stopServer() {
        JsonTill.stop();
    }

    @Test
    public void refusedRequestsAnswerWithTheReasonAndChangeNothing() throws Exception {
        int port = JsonTill.configure();
        AppHost.start();
        int before = AppContext.checkSession.recordCount;
        String sale = "\"Receipt\":[{\"Type\":\"ART\",\"Code\":7,\"Name\":\"Tea\",\"Price\":1250,\"Qnty\":2000},"
                + "{\"Type\":\"PAYMENT\",\"Sum\":2000}]";

        JSONObject reply = JsonTill.raw(port, "{\"Req\":\"XREPORT\",\"Psw\":\"guess\",\"SID\":3}");
        assertEquals(AppContext.getResourceString(R.string.authorization_badpassword), reply.getString("Error"));
        assertEquals(3, reply.getLong("SID"));
        assertFalse(reply.has("Req"));

        reply = JsonTill.raw(port, "{\"Req\":\"SELLALL\",\"Psw\":\"pw\"}");
        assertEquals("Unknown request type", reply.getString("Error"));
        assertEquals("SELLALL", reply.getString("Req"));

        reply = JsonTill.raw(port, "{\"Req\":\"GETGL\",\"Psw\":\"pw\"");
        assertTrue(reply.getString("Error").length() > 0);
        assertFalse(reply.has("Req"));

        reply = JsonTill.raw(port, "{\"Req\":\"SALE\",\"Psw\":\"pw\"," + sale + "}");
        assertEquals("Check not paid", reply.getString("Error"));
        assertEquals(2500, reply.getLong("SalesSum"));
        assertEquals(500, reply.getLong("ToPay"));

        AppHost.settle();
        assertEquals(before, AppContext.checkSession.recordCount);
        assertFalse("screen left locked", MainController.isLocked());
    }
}
