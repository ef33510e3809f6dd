/*
 * Drives a fiscal printer over HTTP by sending hand-built HTTP/1.1 requests through a Channel and
 * parsing the replies byte by byte, with MD5 Digest authentication answered after a 401 challenge.
 * Driver calls such as reports, drawer, display and receipts go through
 * request/requestWithTimeout, which call sendRaw, which reads through readByte from the
 * HttpChannel receive queue. Receipt calls share checkJson and commands: startCheckType or
 * printStyledLine must create them before items, discounts, payments or lines are appended, and
 * closeCheck posts the whole document. The Digest challenge values and the nonce counter persist
 * between requests, so after one challenge later requests authenticate on their first attempt.
 */
package com.PRIDATIA.SMPos;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.bouncycastle.util.encoders.Hex;

class HttpFiscalPrinter extends PrinterDriver {
    /**
     * Outgoing bytes are written to this channel, and its transport is restarted for each request.
     * HttpChannel's stopIfConnected and close set it to null, after which sendRaw and readByte
     * throw e_fpdisconnected and onItem returns false.
     */
    private Channel connection;
    /**
     * Receipt document being built, with one key ("F", "R" or "P") whose value is the commands
     * array. Null means no document is open; closeCheck requires it to be set and clears it only
     * after a successful post.
     */
    private JSONObject checkJson = null;
    /**
     * realm, nonce and opaque come from the last Digest challenge. A non-null realm makes
     * buildAuthHeader produce a header, so every later request on this driver is authenticated
     * without waiting for another 401.
     */
    private String realm = null;
    private String nonce = null;
    private String opaque = null;
    /**
     * algorithm and qop are only validated after a challenge; the header itself always states
     * algorithm=MD5 and qop=auth.
     */
    private String algorithm = null;
    private String qop = null;
    /**
     * Used for Content-Length and for decoding bodies. Header lines are decoded with the platform
     * default charset instead.
     */
    private final Charset utf8 = Charset.forName("UTF-8");
    /**
     * Read cursor over the reply: the packet being consumed and, in packetIndex, the next unread
     * byte in its data, valid below writePos.
     */
    private Channel.Packet currentPacket = null;
    private int packetIndex = 0;
    /**
     * The same array object that is stored inside checkJson, so entries appended here become part
     * of the posted document.
     */
    private JSONArray commands = null;

    /**
     * Digest nonce count, static and therefore shared by all instances. It grows by one for each
     * header built while a realm is known.
     */
    private static int requestCounter = 0;

    /**
     * Serves as link: readByte takes reply packets from its receiveQueue under its queueLock, and
     * closing or stopping it also drops the outer connection.
     */
    private final class HttpChannel extends Channel {
        private HttpChannel() {
        }

        @Override
        void stopIfConnected() {
            // Clearing the outer field first makes any request in progress fail with
            // e_fpdisconnected on its next read.
            HttpFiscalPrinter.this.connection = null;
            super.stopIfConnected();
        }

        @Override
        void close() {
            HttpFiscalPrinter.this.connection = null;
            super.close();
        }

        @Override
        void startTransport() {
            // Only marks the channel connected; writes go through connection, not through this
            // channel.
            this.connected = true;
        }

        @Override
        Channel.Packet enqueue(Channel.Packet packet) {
            return super.enqueue(packet);
        }
    }

    /**
     * One parsed reply: the status line, its headers, and a body that stays null when no body was
     * read.
     */
    private static final class HttpResponse {
        /**
         * Header name to trimmed value, stored with the received case; a repeated name keeps only
         * the last value.
         */
        HashMap headers = new HashMap();
        String reason = null;
        /**
         * Stays 0 until the status line has been parsed.
         */
        int status = 0;
        String body = null;
        /**
         * True only when Content-Type, before any ';' parameters, is exactly application/json.
         */
        boolean json = false;

        private HttpResponse() {
        }
    }

    /**
     * Describes this driver to AppContext; handleEvent builds a new driver for each channel it is
     * given.
     */
    static final AppContext.DeviceHandler createDescriptor() {
        return new AppContext.DeviceHandler(13, "Help") {
            {
                this.supportsNetwork = true;
                // Port 80 is the default for the network connection.
                this.defaultPort = 80;
                this.hasNetwork = this.hasNetPort = this.usesPorts = true;
                this.exclusive = false;
                this.shared = false;
                this.autoOpen = true;
            }

            @Override
            boolean matchesIds(short vendorId, short productId) {
                // No USB vendor/product pair is matched by this descriptor.
                return false;
            }

            @Override
            Object handleEvent(Channel connection, Object newConfig) {
                return new HttpFiscalPrinter(connection, newConfig);
            }
        };
    }

    HttpFiscalPrinter(Channel connection, Object newConfig) {
        // link is a fresh HttpChannel that carries received packets, while the given channel is
        // used for writing and transport control.
        this.link = new HttpChannel();
        this.connection = connection;
        // newConfig must be a ZReportSettings, or the cast throws ClassCastException.
        this.config = (AppContext.ZReportSettings) newConfig;
    }

    // Builds the HTTP Digest (MD5, qop=auth) Authorization header once a challenge was received.
    private final String buildAuthHeader(String method, String uri) {
        try {
            // Before any challenge there is no realm, so the first request is sent without
            // Authorization.
            if (this.realm == null) {
                return "";
            }
            // The counter is formatted as eight lowercase hex digits: the first call gives
            // "00000001", the 26th gives "0000001a".
            int counter = requestCounter + 1;
            requestCounter = counter;
            String nc = String.format("%08x", Integer.valueOf(counter));
            String cnonce = "";
            // Builds a 16-character client nonce from random hex digits.
            for (int i = 0; i < 16; i++) {
                cnonce = cnonce + Integer.toHexString(new Random().nextInt(16));
            }
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The Digest username is the numeric user id, and 0 is sent as 1.
            int user = AppContext.userId;
            if (user == 0) {
                user++;
            }
            // HA1 hashes user:realm:password. MessageDigest.digest resets the digest after each
            // call, so the same instance can be reused for HA2 and the response.
            String ha1 = Hex.toHexString(md5.digest((String.valueOf(user) + ":" + this.realm + ":" + String.valueOf(AppContext.password)).getBytes()));
            String ha2 = Hex.toHexString(md5.digest((method + ":" + uri).getBytes()));
            // response = MD5(HA1:nonce:nc:cnonce:auth:HA2), the form used for qop=auth.
            String response = Hex.toHexString(md5.digest((ha1 + ":" + this.nonce + ":" + nc + ":" + cnonce + ":auth:" + ha2).getBytes()));
            String auth = "Authorization: Digest username=\"" + String.valueOf(user) + "\", realm=\"" + this.realm + "\", nonce=\"" + this.nonce + "\", uri=\"" + uri;
            // Ends with CRLF so that it can be appended after the other headers; sendRaw adds the
            // blank line that ends the header block.
            return auth + "\", algorithm=MD5, response=\"" + response + "\", opaque=\"" + this.opaque + "\", qop=auth, nc=" + nc + ", cnonce=\"" + cnonce + "\"\r\n";
        } catch (Exception e) {
            // Clearing realm makes later requests go out without Authorization until a new 401
            // supplies a realm again.
            this.realm = null;
            return "";
        }
    }

    private final HttpResponse sendRaw(String headers, String body, int timeout) throws Exception {
        Channel.Packet p = null;
        Channel.Packet packet = null;
        try {
            // Each request runs in its own transport session: an open one is stopped, a new one is
            // started here, and the finally block stops it again.
            Channel conn = this.connection;
            if (conn != null) {
                if (conn.connected) {
                    this.connection.stopTransport();
                }
                this.connection.startTransport();
                // The host is written with the port before the request bytes only when the network
                // port is selected in the configuration.
                if (this.config.isNetworkPort) {
                    String host = this.config.netIp;
                    if (host == null || host.isEmpty()) {
                        host = "";
                    }
                    // Host and port are written only when the network port is chosen; a null host is
                    // sent as an empty string.
                    this.connection.write(StringUtils.toAddressBytes(host), this.config.netPort);
                }
                // Drops queued packets and any partly read packet from a previous reply, so that
                // readByte starts on bytes of this reply.
                this.link.clearQueue();
                Channel.Packet packetBuffer = this.currentPacket;
                if (packetBuffer != null) {
                    packetBuffer.recycle();
                    this.currentPacket = null;
                }
                Channel printerConnection = this.link;
                // Marks the link as waiting before the request goes out, so that reply packets are
                // received into its queue.
                printerConnection.waiting = true;
                packet = Channel.Packet.obtain();
                // Adds the body headers. For the body {"L":[]} the UTF-8 length is 8, so
                // "Content-Length: 8" is sent, then an empty line, then the body.
                if (body != null) {
                    String withType = headers + "Content-Type: application/json\r\n";
                    String withLength = withType + "Content-Length: " + body.getBytes(this.utf8).length + "\r\n";
                    String withBlankLine = withLength + "\r\n";
                    headers = withBlankLine + body;
                } else {
                    // Without a body only the blank line that ends the headers is added.
                    headers = headers + "\r\n";
                }
                // Request line, headers and body are encoded as UTF-8.
                byte[] bytes = headers.getBytes(this.utf8);
                Channel sender = this.connection;
                if (sender != null) {
                    // The request goes out in chunks of at most 512 bytes
                    int offset = 0;
                    // A 1200-byte request is sent as chunks of 512, 512 and 176 bytes, reusing one
                    // packet, so packet.data must hold at least 512 bytes. Any packet returned by
                    // exchange is recycled at once.
                    while (offset < bytes.length) {
                        int chunk = bytes.length - offset;
                        if (chunk > 512) {
                            chunk = 512;
                        }
                        System.arraycopy(bytes, offset, packet.data, 0, chunk);
                        packet.writePos = chunk;
                        offset += chunk;
                        p = sender.exchange(packet);
                        if (p != null) {
                            p.recycle();
                            p = null;
                        }
                    }
                    ByteArrayOutputStream reader = new ByteArrayOutputStream();
                    HttpResponse result = null;
                    // Nesting level for reading a JSON body without Content-Length; it starts at 1
                    // because the opening bracket is read before the loop.
                    int depth = 1;
                    while (true) {
                        // Reads one line per pass up to CR, which must be followed by LF, or the
                        // reply is rejected with (1).
                        reader.reset();
                        byte b = readByte(timeout);
                        while (b != 13) {
                            reader.write(b);
                            b = readByte(timeout);
                        }
                        byte lf = readByte(timeout);
                        if (lf != 10) {
                            throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (1)");
                        }
                        byte[] buf = reader.toByteArray();
                        // A line of two bytes or fewer counts as the empty line that ends the
                        // headers; if it comes before a status line the reply is rejected with
                        // (5).
                        if (buf.length > 2) {
                            String line = new String(buf);
                            AppContext.logDebug(line);
                            if (result == null) {
                                result = new HttpResponse();
                                // Only HTTP/1.1 status lines are accepted. For "HTTP/1.1 401
                                // Unauthorized" characters 9 to 11 give 401 and the text from
                                // index 13 gives reason "Unauthorized".
                                if (!line.startsWith("HTTP/1.1 ")) {
                                    throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (2)");
                                }
                                try {
                                    result.status = Integer.valueOf(line.substring(9, 12)).intValue();
                                    if (line.length() > 13) {
                                        result.reason = line.substring(13);
                                    }
                                } catch (Exception e) {
                                    throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (3)");
                                }
                            } else {
                                // Each header is split on its first ':' only, so a value may itself
                                // contain colons; a line without a colon is rejected with (4). Names
                                // are stored as received and are looked up below with exact case.
                                String[] pair = line.split(":", 2);
                                if (pair.length != 2) {
                                    throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (4)");
                                }
                                result.headers.put(pair[0], pair[1].trim());
                            }
                        } else if (result == null) {
                            throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (5)");
                        } else {
                            // Blank line: headers are done, the body follows
                            String contentType = (String) result.headers.get("Content-Type");
                            // "application/json; charset=utf-8" is split at ';' to
                            // "application/json", so json becomes true.
                            result.json = contentType != null && contentType.split(";")[0].trim().equals("application/json");
                            int bodyOfs = 0;
                            int bodyLen = 0;
                            boolean hasContent = false;
                            try {
                                String contentLength = (String) result.headers.get("Content-Length");
                                if (contentLength != null) {
                                    // A Content-Length that is not a decimal integer rejects the
                                    // reply with (6).
                                    bodyLen = Integer.valueOf(contentLength).intValue();
                                    hasContent = true;
                                }
                            } catch (Exception e2) {
                                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (6)");
                            }
                            if (!hasContent) {
                                // A reply without a length that is not JSON returns with a null
                                // body and reads nothing more.
                                if (!result.json) {
                                    return result;
                                }
                                // Without a length the JSON body is read until its brackets balance
                                reader.reset();
                                byte open = readByte(timeout);
                                reader.write(open);
                                // The first byte picks the closing bracket: '{' (123) pairs with
                                // '}' (125), and any other first byte is closed by ']' (93).
                                byte close = open == 123 ? (byte) 125 : (byte) 93;
                                while (true) {
                                    byte next = readByte(timeout);
                                    reader.write(next);
                                    // Only brackets of the opening kind are counted, including
                                    // ones inside JSON strings. For {"a":{"b":1}} depth goes 1, 2,
                                    // 1, 0 and the body is returned at the last '}'.
                                    if (next == open) {
                                        depth++;
                                    } else if (next == close) {
                                        depth--;
                                        if (depth == 0) {
                                            result.body = new String(reader.toByteArray(), this.utf8);
                                            return result;
                                        }
                                    }
                                }
                            } else if (bodyLen <= 0) {
                                return result;
                            } else {
                                reader.reset();
                                // Reads exactly bodyLen bytes and decodes them as UTF-8; bytes
                                // beyond that are never read.
                                while (bodyOfs < bodyLen) {
                                    byte value = readByte(timeout);
                                    reader.write(value);
                                    bodyOfs++;
                                }
                                result.body = new String(reader.toByteArray(), this.utf8);
                                return result;
                            }
                        }
                    }
                } else {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
                }
            }
            throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
        } finally {
            // Runs on success and on every exception: packets are recycled, the link queue is
            // emptied and the transport is stopped.
            if (p != null) {
                p.recycle();
            }
            if (packet != null) {
                packet.recycle();
            }
            this.link.clearQueue();
            if (this.connection != null) {
                this.connection.stopTransport();
            }
        }
    }

    // Returns the next byte of the reply, waiting for the next received packet when needed.
    private final byte readByte(int timeout) throws Exception {
        // Fails at once once the connection has been dropped.
        if (this.connection == null) {
            throw new Exception(AppContext.getResourceString(R.string.e_fpdisconnected));
        }
        Channel.Packet packet = this.currentPacket;
        // A new packet is taken only when the current one is missing or all bytes below writePos
        // have been read.
        if (packet == null || packet.writePos <= this.packetIndex) {
            synchronized (this.link.queueLock) {
                if (this.link.receiveQueue == null) {
                    // Waits at most once for up to timeout milliseconds. The timeout covers each
                    // wait for a packet, not the whole reply, so a reply arriving in many packets
                    // can take longer in total.
                    this.link.queueLock.wait((long) timeout);
                }
                if (this.link.receiveQueue == null) {
                    // A queue that is still empty after the wait ends the request with
                    // e_fptimeout.
                    throw new Exception(AppContext.getResourceString(R.string.e_fptimeout));
                }
                this.currentPacket = this.link.receiveQueue;
                Channel printerConnection = this.link;
                // The receive queue is a linked list; its head becomes the current packet and is
                // unlinked while the lock is held.
                printerConnection.receiveQueue = printerConnection.receiveQueue.next;
            }
            this.packetIndex = 0;
        }
        byte[] data = this.currentPacket.data;
        int index = this.packetIndex;
        this.packetIndex = index + 1;
        // Returns the byte at the cursor and advances it by one.
        return data[index];
    }

    /**
     * Uses timeout 0, which requestWithTimeout replaces with its 2000 ms default.
     */
    private final synchronized HttpResponse request(String method, String uri, String requestHeaders, String body) {
        return requestWithTimeout(method, uri, requestHeaders, body, 0);
    }

    /**
     * synchronized, like request, so one driver instance runs one exchange at a time and the read
     * cursor and challenge fields are not shared between two requests.
     */
    private final synchronized HttpResponse requestWithTimeout(String method, String uri, String requestHeaders, String body, int timeout) {
        try {
            try {
                // A zero timeout becomes 2000 ms; the zero never reaches readByte, where wait(0)
                // would block without limit.
                if (timeout == 0) {
                    timeout = 2000;
                }
                // Host is the configured IP. Any extra requestHeaders must each end with CRLF,
                // because they are joined directly before the auth header.
                String headers = method + " " + uri + " HTTP/1.1\r\nHost: " + this.config.netIp + "\r\nUser-Agent: SMPos\r\n";
                if (requestHeaders != null) {
                    headers = headers + requestHeaders;
                }
                // The first attempt carries Authorization only if an earlier challenge left a
                // realm.
                HttpResponse response = sendRaw(headers + buildAuthHeader(method, uri), body, timeout);
                int code = 0;
                // A 401 is answered only with a Digest challenge; any other scheme or a missing
                // header gives (7).
                if (response.status == 401) {
                    String auth = (String) response.headers.get("WWW-Authenticate");
                    if (auth != null && auth.startsWith("Digest ")) {
                        // The challenge is split at commas into key=value parts.
                        String[] parts = auth.substring(7).split(",");
                        for (int i = 0; i < parts.length; i++) {
                            try {
                                String part = parts[i].trim();
                                int at = part.indexOf("=");
                                // Values are taken as quoted: the character after '=' and the last
                                // character are dropped. For realm="x", at is 5, quoted is x" and
                                // value is x. Any part that fails to parse gives (8).
                                String quoted = part.substring(at + 2);
                                String key = part.substring(0, at);
                                String value = quoted.substring(0, quoted.length() - 1);
                                if (key.equals("realm")) {
                                    this.realm = value;
                                } else if (key.equals("nonce")) {
                                    this.nonce = value;
                                } else if (key.equals("opaque")) {
                                    this.opaque = value;
                                } else if (key.equals("algorithm")) {
                                    // The algorithm token may be sent with or without quotes.
                                    this.algorithm = part.substring(at + 1).replace("\"", "").trim();
                                } else if (key.equals("qop")) {
                                    this.qop = value;
                                }
                            } catch (Exception e) {
                                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (8)");
                            }
                        }
                        // realm, nonce and opaque must all be present, or the challenge is
                        // rejected with (9).
                        if (this.realm == null || this.nonce == null || this.opaque == null) {
                            throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (9)");
                        }
                        String str = this.algorithm;
                        // Only MD5 (any case) or no algorithm is accepted, with qop exactly
                        // "auth"; otherwise (10) or (11). The request is then sent again once with
                        // the new credentials.
                        if (str == null || str.equalsIgnoreCase("MD5")) {
                            String str2 = this.qop;
                            if (str2 == null || !str2.equals("auth")) {
                                throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (11)");
                            }
                            response = sendRaw(headers + buildAuthHeader(method, uri), body, timeout);
                        } else {
                            throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (10)");
                        }
                    } else {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (7)");
                    }
                }
                // Any final status other than 200, including a second 401, is thrown as its code
                // and reason.
                if (response.status != 200) {
                    throw new Exception(String.valueOf(response.status) + " " + response.reason);
                } else if (response.json) {
                    // A null body, a body of up to two characters, or one not starting with '{'
                    // (for example a JSON array) counts as success without error checking.
                    if (response.body == null || response.body.length() <= 2 || !response.body.startsWith("{")) {
                        return response;
                    }
                    JSONObject errorObject;
                    String text;
                    try {
                        JSONObject error = new JSONObject(response.body);
                        // "err" may be an array (its first object is used), an object (its "e"
                        // string, which optString gives as "" when missing), or a plain string. No
                        // "err" key leaves both null and the request succeeds.
                        JSONObject val = error.optJSONObject("err");
                        JSONArray list = error.optJSONArray("err");
                        if (list != null) {
                            errorObject = list.length() > 0 ? list.getJSONObject(0) : null;
                            text = null;
                        } else {
                            text = val != null ? val.optString("e") : error.optString("err", null);
                            errorObject = null;
                        }
                    } catch (Exception e3) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (13)");
                    }
                    // An empty err array also ends here and counts as success.
                    if (errorObject == null && text == null) {
                        return response;
                    }
                    if (errorObject != null) {
                        // An error object without "e" is reported as e_unexpected followed by the
                        // object's JSON.
                        text = errorObject.optString("e", null);
                        if (text == null) {
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected) + " " + errorObject.toString());
                        }
                    }
                    // A three-character code is read as hex from its last two characters: "E8C"
                    // gives 0x8C = 140, which maps to e_fpmsg_memoryoverflow. Any other length
                    // leaves code 0, which maps to e_unexpected.
                    if (text.length() == 3) {
                        try {
                            code = Integer.valueOf(text.substring(1), 16).intValue();
                        } catch (Exception e2) {
                            // an unparsable code is reported as unexpected
                        }
                    }
                    throw new Exception(errorMessage(code));
                } else {
                    throw new Exception(AppContext.getResourceString(R.string.e_fpbadresponse) + " (12)");
                }
            } catch (Exception e4) {
                // Every failure, including printer errors, becomes one exception whose message
                // starts with the printer resource string.
                throw new Exception(AppContext.getResourceString(R.string.printer) + ": " + StringUtils.errorMessage(e4));
            }
        } catch (Throwable th) {
            // Rethrows the wrapped exception unchanged, although this method declares no checked
            // exceptions.
            throw sneakyThrow(th);
        }
    }

    // Maps a printer error code to its message.
    String errorMessage(int code) {
        // Codes that are not listed fall to e_unexpected. Some messages are shared: 37 and 139
        // both give outofpaper, and 223 and 225 both give Invalidpaymentamount.
        switch (code) {
            case 1:
                return AppContext.getResourceString(R.string.e_fpmsg_noprice);
            case 2:
                return AppContext.getResourceString(R.string.e_fpmsg_nocount);
            case 3:
                return AppContext.getResourceString(R.string.e_fpmsg_nodepartment);
            case 4:
                return AppContext.getResourceString(R.string.e_fpmsg_nogroup);
            case 37:
                return AppContext.getResourceString(R.string.e_fpmsg_outofpaper);
            case 49:
                return AppContext.getResourceString(R.string.e_fpmsg_useralreadyexists);
            case 50:
                return AppContext.getResourceString(R.string.e_fpmsg_wrongpassword);
            case 51:
                return AppContext.getResourceString(R.string.e_fpmsg_wrongtablenumber);
            case 52:
                return AppContext.getResourceString(R.string.e_fpmsg_tableaccessdenied);
            case 53:
                return AppContext.getResourceString(R.string.e_fpmsg_defaultnotfound);
            case 54:
                return AppContext.getResourceString(R.string.e_fpmsg_wrongindex);
            case 55:
                return AppContext.getResourceString(R.string.e_fpmsg_wrongfield);
            case 56:
                return AppContext.getResourceString(R.string.e_fpmsg_tableoverflown);
            case 57:
                return AppContext.getResourceString(R.string.e_fpmsg_wrongdatalen);
            case 58:
                return AppContext.getResourceString(R.string.e_fpmsg_readonly);
            case 59:
                return AppContext.getResourceString(R.string.e_fpmsg_wrongfieldvalue);
            case 60:
                return AppContext.getResourceString(R.string.e_fpmsg_productalreadyexists);
            case 61:
                return AppContext.getResourceString(R.string.e_fpmsg_salesexist);
            case 62:
                return AppContext.getResourceString(R.string.e_fpmsg_equestdenied);
            case 63:
                return AppContext.getResourceString(R.string.e_fpmsg_wrongbookmark);
            case 64:
                return AppContext.getResourceString(R.string.e_fpmsg_nokey);
            case 65:
                return AppContext.getResourceString(R.string.e_fpmsg_rocedurealreadyinprogress);
            case 66:
                return AppContext.getResourceString(R.string.e_fpmsg_quantitynegative);
            case 67:
                return AppContext.getResourceString(R.string.e_fpmsg_memoryredirect);
            case 68:
                return AppContext.getResourceString(R.string.e_fpmsg_501notempty);
            case 135:
                return AppContext.getResourceString(R.string.e_fpmsg_fiscalmemoryerror);
            case 136:
                return AppContext.getResourceString(R.string.e_fpmsg_sderror);
            case 137:
                return AppContext.getResourceString(R.string.e_fpmsg_sdfull);
            case 139:
                return AppContext.getResourceString(R.string.e_fpmsg_outofpaper);
            case 140:
                return AppContext.getResourceString(R.string.e_fpmsg_memoryoverflow);
            case 141:
                return AppContext.getResourceString(R.string.e_fpmsg_changeprohibited);
            case 163:
                return AppContext.getResourceString(R.string.e_fpmsg_operationterminatedbydevice);
            case 165:
                return AppContext.getResourceString(R.string.e_fpmsg_nozreport);
            case 167:
                return AppContext.getResourceString(R.string.e_fpmsg_mmcprohbited);
            case 168:
                return AppContext.getResourceString(R.string.e_fpmsg_Incorrectfiscalmemorynumber);
            case 169:
                return AppContext.getResourceString(R.string.e_fpmsg_Fiscalmemoryisnotempty);
            case 187:
                return AppContext.getResourceString(R.string.e_fpmsg_Tapenotempty);
            case 188:
                return AppContext.getResourceString(R.string.e_fpmsg_Trainingmode);
            case 189:
                return AppContext.getResourceString(R.string.e_fpmsg_wrongdate);
            case 190:
                return AppContext.getResourceString(R.string.e_fpmsg_timechangeforbidden);
            case 191:
                return AppContext.getResourceString(R.string.e_fpmsg_Servicetimerexpired);
            case 192:
                return AppContext.getResourceString(R.string.e_fpmsg_ErrorNSMEP);
            case 193:
                return AppContext.getResourceString(R.string.e_fpmsg_Invalidtaxnumber);
            case 194:
                return AppContext.getResourceString(R.string.e_fpmsg_Invalidprocedureparameter);
            case 195:
                return AppContext.getResourceString(R.string.e_fpmsg_Fiscalprintermodenotactive);
            case 196:
                return AppContext.getResourceString(R.string.e_fpmsg_Changedproductnameortax);
            case 197:
                return AppContext.getResourceString(R.string.e_fpmsg_Needspersonalization);
            case 198:
                return AppContext.getResourceString(R.string.e_fpmsg_72hours);
            case 199:
                return AppContext.getResourceString(R.string.e_fpmsg_eclresetforbidden);
            case 200:
                return AppContext.getResourceString(R.string.e_fpmsg_gprsforbidden);
            case 204:
                return AppContext.getResourceString(R.string.e_fpmsg_refundstarted);
            case 207:
                return AppContext.getResourceString(R.string.e_fpmsg_noz1report);
            case 208:
                return AppContext.getResourceString(R.string.e_fpmsg_nocashcollection);
            case 209:
                return AppContext.getResourceString(R.string.e_fpmsg_Safenotclosed);
            case 210:
                return AppContext.getResourceString(R.string.e_fpmsg_Ribbonprintinginterrupted);
            case 211:
                return AppContext.getResourceString(R.string.e_fpmsg_24hours);
            case 212:
                return AppContext.getResourceString(R.string.e_fpmsg_nodefaultpercentdiscount);
            case 213:
                return AppContext.getResourceString(R.string.e_fpmsg_Nodefaultdiscount);
            case 214:
                return AppContext.getResourceString(R.string.e_fpmsg_zreportnotdisplayed);
            case 215:
                return AppContext.getResourceString(R.string.e_fpmsg_Dailyreportdisplayedempty);
            case 216:
                return AppContext.getResourceString(R.string.e_fpmsg_canceldiscountfirst);
            case 217:
                return AppContext.getResourceString(R.string.e_fpmsg_productwasnotsoldinreceipt);
            case 218:
                return AppContext.getResourceString(R.string.e_fpmsg_Nothingtocancel);
            case 219:
                return AppContext.getResourceString(R.string.e_fpmsg_Negativeitemsalesamount);
            case 220:
                return AppContext.getResourceString(R.string.e_fpmsg_Wrongpercentage);
            case 221:
                return AppContext.getResourceString(R.string.e_fpmsg_nosalesincheck);
            case 222:
                return AppContext.getResourceString(R.string.e_fpmsg_Discountsprohibited);
            case 223:
            case 225:
                return AppContext.getResourceString(R.string.e_fpmsg_Invalidpaymentamount);
            case 224:
                return AppContext.getResourceString(R.string.e_fpmsg_paymenttypenotrequireclientcode);
            case 226:
                return AppContext.getResourceString(R.string.e_fpmsg_Checkpaymentinprogress);
            case 227:
                return AppContext.getResourceString(R.string.e_fpmsg_productoutofstock);
            case 228:
                return AppContext.getResourceString(R.string.e_fpmsg_groupnumbercannotbechanged);
            case 229:
                return AppContext.getResourceString(R.string.e_fpmsg_Wronggroup);
            case 230:
                return AppContext.getResourceString(R.string.e_fpmsg_departmentnumbercannotbechanged);
            case 231:
                return AppContext.getResourceString(R.string.e_fpmsg_Wrongdepartment);
            case 232:
                return AppContext.getResourceString(R.string.e_fpmsg_Zeromultiplicationofquantityandprice);
            case 233:
                return AppContext.getResourceString(R.string.e_fpmsg_Overflowinternalsums);
            case 234:
                return AppContext.getResourceString(R.string.e_fpmsg_Fractionalquantityprohibited);
            case 235:
                return AppContext.getResourceString(R.string.e_fpmsg_Wrongamount);
            case 236:
                return AppContext.getResourceString(R.string.e_fpmsg_pricecannotbechanged);
            case 237:
                return AppContext.getResourceString(R.string.e_fpmsg_Wrongprice);
            case 238:
                return AppContext.getResourceString(R.string.e_fpmsg_Productdoesnotexist);
            case 239:
                return AppContext.getResourceString(R.string.e_fpmsg_Starteddepositwithdrawalcheck);
            case 240:
                return AppContext.getResourceString(R.string.e_fpmsg_checkcontainssales);
            case 241:
                return AppContext.getResourceString(R.string.e_fpmsg_Nonexistentprohibitedpaymenttype);
            case 242:
                return AppContext.getResourceString(R.string.e_fpmsg_Fieldinlineoverflowed);
            case 243:
                return AppContext.getResourceString(R.string.e_fpmsg_Negativedailyreportamount);
            case 244:
                return AppContext.getResourceString(R.string.e_fpmsg_Negativecheckamount);
            case 245:
                return AppContext.getResourceString(R.string.e_fpmsg_checkoverflowed);
            case 246:
                return AppContext.getResourceString(R.string.e_fpmsg_Dailyreportfull);
            case 247:
                return AppContext.getResourceString(R.string.e_fpmsg_Receiptforcopynotfound);
            case 248:
                return AppContext.getResourceString(R.string.e_fpmsg_Checkpaymentnotcompleted);
            case 249:
                return AppContext.getResourceString(R.string.e_fpmsg_Cashiernotregistered);
            case 250:
                return AppContext.getResourceString(R.string.e_fpmsg_Thecashierdoesnothaverightstothisoperation);
            case 251:
                return AppContext.getResourceString(R.string.e_fpmsg_Nonfiscalreceiptnotopened);
            case 252:
                return AppContext.getResourceString(R.string.e_fpmsg_Checknotopened);
            case 253:
                return AppContext.getResourceString(R.string.e_fpmsg_Nonfiscalcheckisalreadyopen);
            case 254:
                return AppContext.getResourceString(R.string.e_fpmsg_Checkisalreadyopen);
            case 255:
                return AppContext.getResourceString(R.string.e_fpmsg_tapeoverflow);
            default:
                return AppContext.getResourceString(R.string.e_unexpected);
        }
    }

    private final void sendPrintLast() {
        // Like the other printing commands, a GET of /cgi/state comes first; its reply is
        // discarded, but an error there stops the following POST.
        request("GET", "/cgi/state", null, null);
        requestWithTimeout("POST", "/cgi/chk", null, "{\"L\":[]}", 20000);
    }

    private final void sendAReport(long start, long end) {
        request("GET", "/cgi/state", null, null);
        // The start and end arguments do not enter the request. The report call gets 30 s to
        // complete.
        requestWithTimeout("GET", "/cgi/proc/printreport?20", null, null, 30000);
    }

    private final void sendSafeSum() throws JSONException {
        // A 200 JSON array is returned without err checking, and its body must be a non-empty
        // array whose first object has "sum".
        HttpResponse response = requestWithTimeout("GET", "/cgi/rep/pay", null, null, 2000);
        JSONObject safe = new JSONArray(response.body).getJSONObject(0);
        // The sum is in major units and is scaled to minor units: 150.5 becomes 15050 before
        // formatting.
        Dialogs.showMessage(AppContext.getResourceString(R.string.ids_insafe) + " " + StringUtils.formatMoney((long) (safe.getDouble("sum") * 100.0d)));
    }

    private final void sendZReport() {
        request("GET", "/cgi/state", null, null);
        requestWithTimeout("GET", "/cgi/proc/printreport?0", null, null, 20000);
    }

    private final void sendXReport() {
        request("GET", "/cgi/state", null, null);
        requestWithTimeout("GET", "/cgi/proc/printreport?10", null, null, 20000);
    }

    private final void sendPeriodReport(long start, long end, boolean shortReport) {
        request("GET", "/cgi/state", null, null);
        // start and end are epoch milliseconds, each formatted as year-month-day with four-digit
        // years and two-digit months and days; the short report sends mode 3, the full one mode 1.
        requestWithTimeout("GET", ("/cgi/proc/printfmreport?" + (shortReport ? "3" : "1") + "&" + String.format(Locale.getDefault(), "%tY-%<tm-%<td", Long.valueOf(start))) + "&" + String.format(Locale.getDefault(), "%tY-%<tm-%<td", Long.valueOf(end)) + "&1&1", null, null, 30000);
    }

    @Override
    final void runAction(PrintAction action, Runnable onFail, Runnable onDone, Object... params) throws Exception {
        // Must handle the same actions for which supportsAction returns true; anything else throws
        // e_badaction.
        switch (action) {
            case printLast:
                sendPrintLast();
                break;
            case getSafeSum:
                sendSafeSum();
                break;
            case zReport:
                sendZReport();
                break;
            case xReport:
                sendXReport();
                break;
            case aReport:
                // aReport and both period reports need params[0] and params[1] as Long values.
                sendAReport(((Long) params[0]).longValue(), ((Long) params[1]).longValue());
                break;
            case periodReportShort:
            case periodReport:
                sendPeriodReport(((Long) params[0]).longValue(), ((Long) params[1]).longValue(), action == PrintAction.periodReportShort);
                break;
            default:
                throw new Exception(AppContext.getResourceString(R.string.e_badaction));
        }
        // onDone runs only after the action completed without an exception.
        if (onDone != null) {
            onDone.run();
        }
    }

    @Override
    final void startCheckType(String number, int typeOfCheck) {
        try {
            // Replaces any open document. An invalid type still leaves an empty checkJson and
            // commands behind when the exception is thrown.
            this.checkJson = new JSONObject();
            this.commands = new JSONArray();
            switch (typeOfCheck) {
                // Type 0 stores the commands under "F" and type 1 under "R".
                case 0:
                    this.checkJson.put("F", this.commands);
                    return;
                case 1:
                    this.checkJson.put("R", this.commands);
                    return;
                default:
                    throw new Exception(AppContext.getResourceString(R.string.e_fpbadchecktype));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    final void finish() {
    }

    @Override
    final void kickDrawer() {
        // Uses the 2 s default timeout and sends no state request first.
        request("GET", "/cgi/proc/openbox", null, null);
    }

    @Override
    final void addDiscount(long value, boolean total, boolean isSum, String item) {
        try {
            JSONObject disc = new JSONObject();
            // A sum discount is negated and scaled by 100: value 250 gives "sum": -2.5. A percent
            // discount is only scaled: 1000 gives "prc": 10.0.
            if (isSum) {
                double amount = -value;
                disc.put("sum", amount / 100.0d);
            } else {
                double amount = value;
                disc.put("prc", amount / 100.0d);
            }
            if (total) {
                // "all": 1 marks a discount applied to the whole receipt instead of the last item.
                disc.put("all", 1);
            }
            JSONObject entry = new JSONObject();
            entry.put("D", disc);
            this.commands.put(entry);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    final void addPayment(long sum, PrinterDriver.PaymentType paymentType, String paymentExtra) {
        int type;
        try {
            JSONObject pay = new JSONObject();
            // Payment types map to printer numbers 1 to 7, and any other type is sent as 0.
            switch (paymentType) {
                case Cash:
                    type = 1;
                    break;
                case Check:
                    type = 2;
                    break;
                case Credit:
                    type = 3;
                    break;
                case Card:
                    type = 4;
                    // A card payment requires paymentExtra; it is split at tabs, and its last
                    // field must parse as a byte for the record lookup.
                    if (paymentExtra == null || paymentExtra.isEmpty()) {
                        throw new Exception(AppContext.getResourceString(R.string.e_fpmsg_unknown));
                    }
                    String[] extra = paymentExtra.split("\t");
                    DeviceCommands.TerminalDriver.TransactionRecord rec = DeviceCommands.findRecord((byte) 12, Byte.valueOf(extra[extra.length - 1]), paymentExtra);
                    // Without a matching record the card payment is sent with only its number and
                    // sum.
                    if (rec != null) {
                        if (rec.rrn != null && rec.rrn.length() > 0) {
                            pay.put("rrn", rec.rrn);
                        }
                        if (rec.pan != null && rec.pan.length() > 0) {
                            pay.put("card", rec.pan);
                        }
                        if (rec.authorization != null && rec.authorization.length() > 0) {
                            pay.put("authcode", rec.authorization);
                        }
                        // bank is always sent, as "-" when the record has no acquirer.
                        pay.put("bank", (rec.acquirer == null || rec.acquirer.length() <= 0) ? "-" : rec.acquirer);
                        if (rec.terminalId != null && rec.terminalId.length() > 0) {
                            pay.put("term", rec.terminalId);
                        }
                    }
                    break;
                case Ext1:
                    type = 5;
                    break;
                case Ext2:
                    type = 6;
                    break;
                case Ext3:
                    type = 7;
                    break;
                default:
                    type = 0;
                    break;
            }
            pay.put("no", type);
            // Sums are in minor units: 1999 is sent as 19.99.
            pay.put("sum", sum / 100.0d);
            JSONObject item = new JSONObject();
            item.put("P", pay);
            this.commands.put(item);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    final void closeCheck() {
        try {
            // Closing without an open document throws e_unexpected.
            if (this.checkJson == null) {
                throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
            }
            request("GET", "/cgi/state", null, null);
            // Gets 20 s, since the printer prints the receipt before it replies.
            requestWithTimeout("POST", "/cgi/chk", null, this.checkJson.toString(), 20000);
            // Cleared only after success, so after a failure the same document is still open for
            // another closeCheck or a cancelCheck.
            this.checkJson = null;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    final void cancelCheck() {
        // Drops the document locally; nothing is sent to the printer.
        this.checkJson = null;
    }

    @Override
    final void printStyledLine(String text, boolean truncate, boolean doubleWidth, boolean doubleHeight) throws JSONException {
        // Without an open document a non-null line opens a "P" document; a null line with no
        // document does nothing.
        if (this.checkJson == null) {
            if (text == null) {
                return;
            }
            this.checkJson = new JSONObject();
            this.commands = new JSONArray();
            this.checkJson.put("P", this.commands);
        }
        // A null line closes the open document and posts it through closeCheck.
        if (text == null) {
            closeCheck();
            return;
        }
        JSONObject command = new JSONObject();
        if (truncate) {
            // Truncation width is 31 characters, halved with integer division to 15 for double
            // width.
            int width = getWidthFor(false);
            if (doubleWidth) {
                width /= 2;
            }
            text = StringUtils.truncate(text, width);
        }
        command.put("cm", text);
        String attr = "";
        // Attributes combine as "h", "w" or "hw" and are left out when empty.
        if (doubleHeight) {
            attr = attr + "h";
        }
        if (doubleWidth) {
            attr = attr + "w";
        }
        if (attr.length() > 0) {
            command.put("attr", attr);
        }
        JSONObject item = new JSONObject();
        item.put("N", command);
        this.commands.put(item);
    }

    @Override
    final void printLine(String text) {
        // Appends a plain line without truncation; commands must already exist from startCheckType
        // or printStyledLine.
        try {
            JSONObject command = new JSONObject();
            command.put("cm", text);
            JSONObject item = new JSONObject();
            item.put("N", command);
            this.commands.put(item);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    final void printItem(Basket.ItemRecord item, long quantity, long price) {
        printItemWithTags(item, quantity, price, null);
    }

    @Override
    final void printItemWithTags(Basket.ItemRecord item, long quantity, long price, ArrayList codes) {
        try {
            JSONObject command = new JSONObject();
            // Quantity is in thousandths and price in hundredths: 1500 and 2500 are sent as qty
            // 1.5 and price 25.0.
            command.put("qty", quantity / 1000.0d);
            command.put("price", price / 100.0d);
            command.put("name", item.name);
            command.put("code", item.id);
            int tax;
            // Tax groups 0 to 4 are sent as 1 to 5; any other group is sent as 0.
            switch (item.taxGroup) {
                case 0:
                    tax = 1;
                    break;
                case 1:
                    tax = 2;
                    break;
                case 2:
                    tax = 3;
                    break;
                case 3:
                    tax = 4;
                    break;
                case 4:
                    tax = 5;
                    break;
                default:
                    tax = 0;
                    break;
            }
            command.put("tax", tax);
            // A non-empty label is sent under "uktzed".
            if (item.label != null && !item.label.isEmpty()) {
                command.put("uktzed", item.label);
            }
            // Each code becomes one {"stamp": code} entry; the list elements must be Strings.
            if (codes != null && codes.size() > 0) {
                JSONArray excise = new JSONArray();
                for (String code : (ArrayList<String>) codes) {
                    JSONObject tag = new JSONObject();
                    tag.put("stamp", code);
                    excise.put(tag);
                }
                command.put("excise", excise);
            }
            JSONObject entry = new JSONObject();
            entry.put("S", command);
            this.commands.put(entry);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    @Override
    final void printRaw(String raw) {
    }

    @Override
    final void writeLine(int type, String text) {
        // Posts a single display line; JSONObject.quote escapes the text. The 1 s timeout is
        // passed to requestWithTimeout.
        requestWithTimeout("POST", "/cgi/scr", null, "[{\"id\":" + type + ", \"str\":" + JSONObject.quote(text) + "}]", 1000);
    }

    @Override
    final boolean isReady() {
        // Always reports not ready.
        return false;
    }

    @Override
    final void onIdle() {
    }

    @Override
    final int getWidthFor(boolean doubleWidth) {
        // Returns 31 whether or not double width is asked for; printStyledLine halves it itself.
        return 31;
    }

    @Override
    final int getLineWidth() {
        return 32;
    }

    @Override
    final void cashInOut(long sum) throws JSONException {
        // A zero sum sends nothing. Other sums keep their sign: -5000 is sent as -50.0.
        if (sum == 0) {
            return;
        }
        // Builds {"IO":[{"IO":{"sum":...}}]}, a separate document that does not touch checkJson.
        JSONObject check = new JSONObject();
        JSONObject item = new JSONObject();
        JSONArray ios = new JSONArray();
        check.put("IO", ios);
        item.put("sum", sum / 100.0d);
        JSONObject cmd = new JSONObject();
        cmd.put("IO", item);
        ios.put(cmd);
        request("GET", "/cgi/state", null, null);
        requestWithTimeout("POST", "/cgi/chk", null, check.toString(), 10000);
    }

    @Override
    final boolean onItem(CacheSyncer.Barcode barcode, long qty) {
        try {
            if (this.connection == null) {
                return false;
            }
            // Any exception from printing the item is turned into false.
            return ReceiptPrinter.printItem(this, barcode, qty, 2, 20);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    boolean onGroup(CacheSyncer.CheckTotals groupTotal, long discount) {
        // Group totals are not handled by this driver.
        return false;
    }

    @Override
    final boolean supportsAction(PrintAction action) {
        // Lists the same actions that runAction dispatches.
        switch (action) {
            case printLast:
            case getSafeSum:
            case zReport:
            case xReport:
            case aReport:
            case periodReportShort:
            case periodReport:
                return true;
            default:
                return false;
        }
    }

    // Rethrows a checked exception from methods that cannot declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable, checked or not, is
        // thrown unchanged; the RuntimeException return type only lets callers write "throw
        // sneakyThrow(th)".
        throw (T) thrown;
    }
}
