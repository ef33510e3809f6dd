/*
 * Sends hand-built bytes through JsonTill.exchange and checks that each reply keeps the form of
 * its request. Each reply is read until the server closes the connection, not up to a zero byte.
 * The server is configured before the program starts and stopped after the test, so each run gets
 * its own free port.
 */
package com.PRIDATIA.SMPos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The forms a request to the till's JSON server may take besides UTF-8 text: a browser's CORS
 * preflight (OPTIONS), an HTTP POST the server cannot read, and raw UTF-16 text, which is
 * answered in the same encoding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
public class JsonServerWireFormatsTest {

    @After
    public void stopServer() {
        JsonTill.stop();
    }

    @Test
    public void preflightBadPostAndUtf16AreAnsweredInTheirOwnForm() throws Exception {
        int port = JsonTill.configure();
        AppHost.start();

        // the preflight reply has no length, so it must end with the connection
        String preflight = new String(JsonTill.exchange(port, ("OPTIONS / HTTP/1.1\r\nHost: till\r\nOrigin: http://shop\r\n"
                + "Access-Control-Request-Method: POST\r\n\r\n").getBytes(StandardCharsets.US_ASCII), false), StandardCharsets.US_ASCII);
        // A browser sends the real POST only after a 200 preflight reply that carries these CORS
        // headers.
        assertTrue(preflight, preflight.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(preflight, preflight.contains("Access-Control-Allow-Origin: *\r\n"));
        assertTrue(preflight, preflight.contains("Access-Control-Allow-Methods: POST\r\n"));

        // This POST has no Content-Length header, and the server answers 400 with the missing
        // header named in the body.
        String badPost = new String(JsonTill.exchange(port, "POST / HTTP/1.1\r\nHost: till\r\n\r\n".getBytes(StandardCharsets.US_ASCII), false),
                StandardCharsets.UTF_8);
        assertTrue(badPost, badPost.startsWith("HTTP/1.1 400 Bad Request\r\n"));
        assertTrue(badPost, badPost.endsWith("\r\n\r\nError: Bad header - Content-Length"));

        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Raw UTF-16 text starts with the little-endian byte-order mark FF FE and ends with a
        // two-byte zero, one UTF-16 null character.
        request.write(new byte[] {(byte) 0xFF, (byte) 0xFE});
        request.write("{\"Req\":\"GETCLICKS\",\"Psw\":\"pw\",\"SID\":9}".getBytes(StandardCharsets.UTF_16LE));
        request.write(new byte[] {0, 0});
        byte[] reply = JsonTill.exchange(port, request.toByteArray(), false);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFE}, Arrays.copyOfRange(reply, 0, 2));
        assertArrayEquals(new byte[] {0, 0}, Arrays.copyOfRange(reply, reply.length - 2, reply.length));
        // Example: a reply of n bytes holds its JSON in bytes 2 to n-3, between the two-byte mark
        // and the two-byte end, hence length minus 4.
        JSONObject answer = new JSONObject(new String(reply, 2, reply.length - 4, StandardCharsets.UTF_16LE));
        assertEquals("", answer.getString("Error"));
        assertEquals("GETCLICKS", answer.getString("Req"));
        assertEquals(9, answer.getLong("SID"));
    }
}
