/*
 * Connects the cart to a remote HTTP server that checks typed codes and answers with discounts,
 * certificates, orders or info messages. onGood prompts for a code. An empty entry queues an
 * info-request record through queueInfoRequest. A non-empty one runs sendCheckRequest on a new
 * thread, which fetches JSON through fetchJson and posts handleServerResponse back to the main
 * thread to change the cart and log the event. Cart entries of type 37, kind 4 and owner equal to
 * this handler's type are decoded by ServerMessage, and that decoding drives the duplicate checks,
 * the combining rules, labels, tooltips and the label request sent from onRelease.
 */
package com.PRIDATIA.SMPos;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * The constructor sets the inherited type field to 1, and every cart scan below compares
 * item.owner with that value, so only entries owned by this handler are looked at.
 */
class DefaultInputHandler extends ScreenLoader.ServerTask {

    DefaultInputHandler() {
        this.type = 1;
    }

    /**
     * Decoded view of one cart entry's parts array. parse overwrites only the fields its layout
     * sets, so an instance reused across loop iterations can keep values from an earlier entry in
     * the fields the current layout leaves alone.
     */
    private final static class ServerMessage {
        int type;
        String title, code, baseUrl, apiKey;

        /**
         * Returns true only when parts holds a numeric type, a non-empty base URL and whatever the
         * type's layout needs. Types 1, 2 and 3 need five parts: code at index 2, optional title
         * at 5 and key at 6. Type 5 needs six parts, with title at 6 and key at 7. Any other type
         * takes only an optional key at index 2. Example: parts {"3","B","C1","x","y"} gives type
         * 3, code C1 and an empty title and key. Any exception inside yields false.
         */
        boolean parse(CacheSyncer.Barcode item) {
            try {
                if (item.parts != null && item.parts.length >= 2) {

                    // parseLong reports a bad number through the StringUtils.error flag rather
                    // than by throwing, so the flag is read right after the call.
                    this.type = (int) StringUtils.parseLong(item.parts[0]);
                    if (StringUtils.error) {
                        return false;
                    }

                    this.baseUrl = item.parts[1];
                    if (this.baseUrl == null || this.baseUrl.length() == 0) {
                        return false;
                    }

                    if (this.type == 1) {
                        if (item.parts.length < 5) {
                            return false;
                        }
                        this.code = item.parts[2];
                        // Missing trailing parts become empty strings, not null, so labelOf sees
                        // an empty title and fetchJson sees an empty key and sends no key header.
                        this.title = item.parts.length < 6 ? "" : item.parts[5];
                        this.apiKey = item.parts.length < 7 ? "" : item.parts[6];

                    } else if (this.type == 2) {
                        if (item.parts.length < 5) {
                            return false;
                        }
                        this.code = item.parts[2];
                        this.title = item.parts.length < 6 ? "" : item.parts[5];
                        this.apiKey = item.parts.length < 7 ? "" : item.parts[6];

                    } else if (this.type == 3) {
                        if (item.parts.length < 5) {
                            return false;
                        }
                        this.code = item.parts[2];
                        this.title = item.parts.length < 6 ? "" : item.parts[5];
                        this.apiKey = item.parts.length < 7 ? "" : item.parts[6];

                    } else if (this.type == 5) {
                        if (item.parts.length < 6) {
                            return false;
                        }
                        this.code = item.parts[2];
                        this.title = item.parts.length < 7 ? "" : item.parts[6];
                        this.apiKey = item.parts.length < 8 ? "" : item.parts[7];

                    } else {
                        // For any other type, 4 included, index 2 holds only the key; code and
                        // title keep whatever value they already had.
                        this.apiKey = item.parts.length < 3 ? "" : item.parts[2];
                    }

                    return true;
                }

            } catch (Exception ex) {
            }

            return false;
        }

    }

    /**
     * Logs a type-4 request through ScreenLoader.logEvent with the server address and key. If any
     * owned entry of type 37 and kind 4 already exists, whatever its parsed type, it returns
     * without logging. Failures are shown in an error dialog.
     */
    private final void queueInfoRequest(String serverAddress, String apiKey) {

        try {

            for (CacheSyncer.Barcode item : AppContext.checkSession.cart.items) {
                if (item.type == 37) {
                    if (item.kind == 4 && item.owner == this.type) {
                        return;
                    }
                }
            }

            ScreenLoader.logEvent(DefaultInputHandler.this, 4, serverAddress, apiKey);

        } catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }

    /**
     * Runs on the main thread with the parsed reply to the check request. An error object shows
     * its message. Otherwise result selects info-msg, add-discount, add-certificate or add-order,
     * and any other value throws. The outer catch turns every failure into an error dialog, and
     * each branch that does not throw ends by redrawing the cart.
     */
    private final void handleServerResponse(JSONObject json, String serverAddress, String code, String apiKey) {

        ServerMessage message = new ServerMessage();

        try {

            JSONObject err = json.optJSONObject("error");
            if (err == null) {

                String result = json.optString("result");

                if (result.equalsIgnoreCase("info-msg")) {

                    String text = json.optString("msg");

                    if (text.isEmpty()) {
                        throw new Exception("Неизвестный формат ответа от сервера.");
                    }

                    Dialogs.showMessage(text);

                } else if (result.equalsIgnoreCase("add-discount")) {

                    // A discount is refused when the cart already holds an owned entry parsed as a
                    // discount (type 1 or 2) or as a certificate (type 3).
                    for (CacheSyncer.Barcode item : AppContext.checkSession.cart.items) {
                        if (item.type == 37) {
                            if (item.kind == 4 && item.owner == this.type && message.parse(item)) {
                                if (message.type == 2 || message.type == 1) {
                                    throw new Exception("Повторная скидка невозможна");

                                } else if (message.type == 3) {
                                    throw new Exception("Скидка после сертификата невозможна");
                                }
                            }
                        }
                    }

                    JSONObject dic = json.optJSONObject("discount");
                    if (dic == null) {
                        throw new Exception("Неизвестный формат ответа от сервера.");
                    }

                    String title = dic.optString("description");
                    long customerId = dic.optLong("customer_id");
                    // Amounts arrive as decimals and are scaled by 100: a percent of 12.5 becomes
                    // 1250 and a value of 150.75 becomes 15075. The casts truncate, so 0.129
                    // percent gives 12. optDouble yields NaN for a missing key and the casts turn
                    // NaN into 0, so a reply without percent falls through to the value branch.
                    short percent = (short) (dic.optDouble("percent") * 100);
                    long newValue = (long) (dic.optDouble("value") * 100);

                    // A non-zero percent takes precedence; the value field is used only when the
                    // percent is 0.
                    if (percent != 0) {

                        // The accepted range is 1 to 9999, that is up to 99.99 percent; 100
                        // percent scales to 10000 and is rejected.
                        if (percent < 0 || percent > 9999) {
                            throw new Exception("Неизвестный формат ответа от сервера.");
                        }

                        // The session's last item decides the next step. When it is not type 7,
                        // tryOpen must succeed first, and a failure aborts before the cart is
                        // changed.
                        CacheSyncer.Barcode lastItem = AppContext.checkSession.peekItem();
                        if (lastItem == null) {
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                        }

                        if (lastItem.type != 7) {
                            if (!AppContext.checkSession.tryOpen()) {
                                throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                            }
                        }

                        // When applying fails, tryOpen is called again and the cart is redrawn, so
                        // the screen shows the session state before the error is raised.
                        if (!AppContext.checkSession.applyPercent(percent, null)) {
                            AppContext.checkSession.tryOpen();
                            MainController.showItem(AppContext.checkSession.cart);
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                        }

                        // Logging comes last. If it fails, the session is rolled back after the
                        // percent was already applied, and the cart is redrawn.
                        if (!ScreenLoader.logEvent(DefaultInputHandler.this, 1, serverAddress, code, customerId, percent, title, apiKey)) {
                            AppContext.checkSession.rollback();
                            MainController.showItem(AppContext.checkSession.cart);
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                        }

                    } else {

                        // Zero and negative values are both rejected, so only positive amounts
                        // reach the cart.
                        if (newValue == 0) {
                            throw new Exception("Неизвестный формат ответа от сервера.");

                        } else if (newValue < 0) {
                            throw new Exception("Неизвестный формат ответа от сервера.");
                        }

                        CacheSyncer.Barcode lastItem = AppContext.checkSession.peekItem();
                        if (lastItem == null) {
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                        }

                        if (lastItem.type != 7) {
                            if (!AppContext.checkSession.tryOpen()) {
                                throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                            }
                        }

                        // The applied amount is capped, the logged one is the server's value
                        long appliedValue = Math.min(newValue, AppContext.checkSession.cart.balance - 100);
                        // Example: a server value of 50000 on a balance of 30000 applies 29900,
                        // leaving 100 on the balance, while the log call below still receives
                        // 50000.
                        if (!AppContext.checkSession.applyValue(appliedValue, (byte) 0, null, 0L, 0L)) {
                            AppContext.checkSession.tryOpen();
                            MainController.showItem(AppContext.checkSession.cart);
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                        }

                        if (!ScreenLoader.logEvent(DefaultInputHandler.this, 2, serverAddress, code, customerId, newValue, title, apiKey)) {
                            AppContext.checkSession.rollback();
                            MainController.showItem(AppContext.checkSession.cart);
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                        }
                    }

                } else if (result.equalsIgnoreCase("add-certificate")) {

                    // Certificates read the same discount object but have no percent. Only a
                    // repeat of the same code in an owned type-3 entry is refused, so different
                    // certificates can be stacked and can follow a discount.
                    JSONObject dic = json.optJSONObject("discount");
                    if (dic == null) {
                        throw new Exception("Неизвестный формат ответа от сервера.");
                    }

                    String title = dic.optString("description");
                    long customerId = dic.optLong("customer_id");
                    long newValue = (long) (dic.optDouble("value") * 100);

                    for (CacheSyncer.Barcode item : AppContext.checkSession.cart.items) {
                        if (item.type == 37) {
                            if (item.kind == 4 && item.owner == this.type && message.parse(item)) {
                                if (message.type == 3 && message.code.equals(code)) {
                                    throw new Exception("Повторное использование сертификата невозможно");
                                }
                            }
                        }
                    }

                    if (newValue == 0) {
                        throw new Exception("Неизвестный формат ответа от сервера.");

                    } else if (newValue < 0) {
                        throw new Exception("Неизвестный формат ответа от сервера.");

                    } else {

                        CacheSyncer.Barcode lastItem = AppContext.checkSession.peekItem();
                        if (lastItem == null) {
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                        }

                        if (lastItem.type != 7) {
                            if (!AppContext.checkSession.tryOpen()) {
                                throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                            }
                        }

                        // The applied amount is capped, the logged one is the server's value
                        long appliedValue = Math.min(newValue, AppContext.checkSession.cart.balance - 100);
                        // Same cap as for fixed discounts: a certificate can bring the balance
                        // down to 100 at most.
                        if (!AppContext.checkSession.applyValue(appliedValue, (byte) 0, null, 0L, 0L)) {
                            AppContext.checkSession.tryOpen();
                            MainController.showItem(AppContext.checkSession.cart);
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                        }

                        if (!ScreenLoader.logEvent(DefaultInputHandler.this, 3, serverAddress, code, customerId, newValue, title, apiKey)) {
                            AppContext.checkSession.rollback();
                            MainController.showItem(AppContext.checkSession.cart);
                            throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                        }
                    }

                } else if (result.equalsIgnoreCase("add-order")) {

                    // Orders change no amount. The order id, date, customer and description are
                    // only logged as kind 5, and a failed log still triggers rollback and a
                    // redraw.
                    JSONObject dic = json.optJSONObject("order");
                    if (dic == null) {
                        throw new Exception("Неизвестный формат ответа от сервера.");
                    }

                    String title = dic.optString("description");
                    long customerId = dic.optLong("customer_id");
                    String orderId = dic.optString("order_id");
                    String orderDate = dic.optString("order_date");

                    if (!ScreenLoader.logEvent(DefaultInputHandler.this, 5, serverAddress, code, customerId, orderId, orderDate, title, apiKey)) {
                        AppContext.checkSession.rollback();
                        MainController.showItem(AppContext.checkSession.cart);
                        throw new Exception(AppContext.getResourceString(R.string.e_unexpected));
                    }

                } else {
                    throw new Exception("Неизвестный формат ответа от сервера.");
                }
                // Reached only when a branch finishes without throwing; exceptions skip this
                // redraw and go to the dialog in the catch below.
                MainController.showItem(AppContext.checkSession.cart);

            } else {
                // A server error object is shown as sent, and the cart is left unchanged.
                Dialogs.showError(err.optString("message"));
            }

        } catch (Exception ex) {
            Dialogs.showErrorFromException(ex);
        }
    }

    /**
     * Runs off the main thread. If an owned type-4 entry already exists, the screen is resumed and
     * no request is sent. Otherwise the UI is locked for the blocking fetch and unlocked
     * afterwards. The reply is then posted to handleServerResponse on the main thread, so the cart
     * edits and dialogs happen there.
     */
    private final void sendCheckRequest(final String serverAddress, final String code, final String apiKey) {

        ServerMessage message = new ServerMessage();

        try {

            for (CacheSyncer.Barcode item : AppContext.checkSession.cart.items) {
                if (item.type == 37) {
                    if (item.kind == 4 && item.owner == this.type && message.parse(item)) {
                        if (message.type == 4) {
                            MainController.resumeScreen();
                            return;
                        }
                    }
                }
            }

            MainController.lock();
            // The code is URL-encoded as UTF-8, so spaces and symbols in a typed code cannot break
            // the query string; for example, "A B" is sent as "A+B".
            JSONObject json = DefaultInputHandler.fetchJson(serverAddress + "/index.php?route=api/smpos/check&code=" + URLEncoder.encode(code, "UTF-8"), apiKey);

            MainController.unlock();
            MainController.postToMain(new Runnable() {
                @Override
                public void run() {
                    handleServerResponse(json, serverAddress, code, apiKey);
                }
            });

        } catch (Exception ex) {
            // Unlock is repeated here because an exception from the fetch skips the unlock above;
            // without it the UI would stay locked.
            MainController.unlock();
            Dialogs.showErrorFromException(ex);
        }
    }

    /**
     * Performs a blocking GET with 10-second connect and read timeouts. It reads the whole body
     * into a growing byte array, decodes it as UTF-8 and parses it as one JSON object. An empty
     * body or a not-found response throws, and on any failure the connection is disconnected
     * before the exception is rethrown.
     */
    private final static JSONObject fetchJson(String url, String apiKey) throws Exception {
        HttpURLConnection con = null;
        int bytemaxcapacity = 16;
        byte[] buffer = new byte[bytemaxcapacity];
        int bytecount = 0;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setUseCaches(false);
            con.setAllowUserInteraction(false);
            con.setDoInput(true);
            con.setDoOutput(false);
            con.setRequestMethod("GET");
            if (apiKey != null && !apiKey.isEmpty()) {
                // The key is sent as a request header only when it is non-empty, so the empty keys
                // that ServerMessage.parse produces send no header.
                con.setRequestProperty("cc_api_key", apiKey);
            }

            con.connect();
            InputStream in = null;

            try {
                in = con.getInputStream();

            } catch (FileNotFoundException ex) {
                // HttpURLConnection throws FileNotFoundException from getInputStream for a 404 or
                // 410 status, and that is turned into a plain no-reply error.
                throw new Exception("Нет ответа от сервера");
            }

            while (true) {

                // Each read fills at most the free tail of the buffer; a return of -1 at end of
                // stream ends the loop.
                int read = in.read(buffer, bytecount, bytemaxcapacity - bytecount);
                if (read <= 0) {
                    break;

                } else {
                    bytecount += read;
                    // Capacity doubles as soon as the buffer is full, so the next read always has
                    // room. A 40-byte body fills 16 bytes, grows to 32, fills that, grows to 64,
                    // and ends at a count of 40.
                    if (bytecount == bytemaxcapacity) {
                        int bytenewcapacity = bytemaxcapacity * 2;
                        byte[] bytenewbuffer = new byte[bytenewcapacity];
                        System.arraycopy(buffer, 0, bytenewbuffer, 0, bytemaxcapacity);
                        bytemaxcapacity = bytenewcapacity;
                        buffer = bytenewbuffer;
                    }
                }
            }

            // Walks through all response header keys before disconnecting
            for (int i = 0; true; i++) {
                String fieldKey = con.getHeaderFieldKey(i);
                if (fieldKey == null) {
                    break;
                }
            }

            con.disconnect();

        } catch (Throwable ex) {
            // Throwable is caught so that errors also release the connection. The header walk has
            // its own try so it cannot replace the original exception, which is rethrown.
            if (con != null) {
                try {
                    for (int i = 0;; i++) {
                        String fieldKey = con.getHeaderFieldKey(i);
                        if (fieldKey == null) {
                            break;
                        }
                    }
                } catch (Exception ign) {
                }
                con.disconnect();
            }
            throw ex;
        }

        // Zero bytes means the server sent nothing, and this is reported as a server-answer error
        // instead of leaving the JSON parser to fail.
        if (bytecount == 0) {
            throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));
        }

        // StringUtils.normalize is applied to the decoded text first; the JSONObject constructor
        // throws if the text is not a single JSON object.
        final String reply = StringUtils.normalize(new String(buffer, 0, bytecount, Charset.forName("UTF-8")));
        return new JSONObject(reply);
    }

    /**
     * Decides whether a new item may join the last entry. A last entry parsed as type 1 accepts
     * items of type 3, and types 2 and 3 accept items of type 4. Every other case returns false,
     * including a last entry that cannot be parsed.
     */
    @Override
    boolean onCombine(CacheSyncer.Barcode last, CacheSyncer.Barcode item) {

        ServerMessage message = new ServerMessage();
        if (!message.parse(last)) {
            return false;
        }

        if (message.type == 1) {
            if (item.type == 3) {
                return true;
            }
        }

        if (message.type == 2 || message.type == 3) {
            if (item.type == 4) {
                return true;
            }
        }

        return false;
    }

    @Override
    boolean onGood(final Basket.ItemRecord ctx) {

        // Requires an open check with a balance of at least 100; otherwise no prompt is shown and
        // false is returned.
        if (!AppContext.checkSession.open || AppContext.checkSession.cart.balance < 100) {
            return false;
        }

        // An empty description returns false without a prompt; a non-empty one holds the server
        // address and may carry a key.
        if (!(ctx.description == null || ctx.description.length() == 0)) {

            Dialogs.promptTextInput("Введите код для запроса сервера", new Dialogs.DialogCallback() {
                @Override
                void onButton1() {

                    try {

                        // Example: "ADDR\tKEY" splits into address ADDR and key KEY. With no tab
                        // the key is null, and fetchJson then sends no key header.
                        final String[] parts = ctx.description.split("\t");
                        final String apiKey = parts.length > 1 ? parts[1] : null;

                        // An empty or non-string entry queues an info request instead of a code
                        // check.
                        if (this.primaryValue == null || !(this.primaryValue instanceof String) || ((String) this.primaryValue).length() <= 0) {
                            DefaultInputHandler.this.queueInfoRequest(parts[0], apiKey);
                            return;
                        }

                        // The check runs on its own thread because fetchJson blocks for up to its
                        // connect and read timeouts.
                        final String code = (String) this.primaryValue;

                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DefaultInputHandler.this.sendCheckRequest(parts[0], code, apiKey);
                            }
                        })).start();

                    } catch (Exception ex) {
                        AppContext.logError(ex);
                    }
                }
            });
            // True is returned as soon as the prompt is shown; the request itself happens later in
            // the callback.
            return true;
        }

        return false;
    }

    /**
     * Asks the server what to print for an owned entry. The print_labels URL carries the message
     * type, the cart total and discount in whole units, and the code, or 0 for type 4. A print
     * result is stored in item.reply, which tooltipOf shows for type-4 entries. Success calls
     * requestReleased, and any failure shows the error and calls requestPending. Returns true once
     * the thread starts, or false when the entry cannot be parsed.
     */
    @Override
    boolean onRelease(final CacheSyncer.Barcode item) {

        final ServerMessage message = new ServerMessage();
        if (!message.parse(item)) {
            return false;
        }

        (new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url, apiKey;

                    if (message.type == 4) {
                        // Total and discount use integer division by 100, so 12345 becomes 123 and
                        // the fraction is dropped.
                        url = message.baseUrl + "/index.php?route=api/smpos/print_labels&type=" + message.type + "&total=" + (AppContext.checkSession.cart.total / 100) + "&discount=" + (AppContext.checkSession.cart.discount / 100) + "&code=0";
                        apiKey = message.apiKey;

                    } else {
                        url = message.baseUrl + "/index.php?route=api/smpos/print_labels&type=" + message.type + "&total=" + (AppContext.checkSession.cart.total / 100) + "&discount=" + (AppContext.checkSession.cart.discount / 100) + "&code=" + URLEncoder.encode(message.code, "UTF-8");
                        apiKey = message.apiKey;
                    }

                    JSONObject json = DefaultInputHandler.fetchJson(url, apiKey);

                    String result = json.optString("result");
                    if (result.equalsIgnoreCase("info-msg")) {
                        String text = json.optString("msg");
                        if (!text.isEmpty()) {
                            Dialogs.showMessage(text);
                        }

                    } else if (result.equalsIgnoreCase("print")) {
                        // Any other result, or an info-msg with empty text, is ignored, and the
                        // release still goes ahead.
                        item.reply = json.optString("msg");
                    }

                    DefaultInputHandler.this.requestReleased();

                } catch (Exception ex) {
                    Dialogs.showErrorFromException(ex);
                    DefaultInputHandler.this.requestPending();
                }
            }
        })).start();
        return true;
    }

    /**
     * Nothing is done once a release completes; false is returned for every item.
     */
    @Override
    boolean onReleaseComplete(CacheSyncer.Barcode item) {
        return false;
    }

    /**
     * An unparsable entry keeps its own label. Type 4 gets a fixed request label and type 5 shows
     * title and code. Other types show the title, or item.label when the title is empty or null;
     * the title stays null for types that set no title, because each call uses a fresh
     * ServerMessage.
     */
    @Override
    String labelOf(CacheSyncer.Barcode item) {

        ServerMessage message = new ServerMessage();
        if (!message.parse(item)) {
            return item.label;
        }

        if (message.type == 4) {
            return "Запрос к серверу";
        }
        if (message.type == 5) {
            return message.title + ": " + message.code;
        }

        return (message.title == null || message.title.isEmpty()) ? item.label : message.title;
    }

    /**
     * Works like labelOf, except that type 4 shows the reply stored by onRelease, and an empty or
     * missing title gives null instead of the item's label.
     */
    @Override
    String tooltipOf(CacheSyncer.Barcode item) {

        ServerMessage message = new ServerMessage();
        if (!message.parse(item)) {
            return item.label;
        }

        if (message.type == 4) {
            return item.reply;
        }
        if (message.type == 5) {
            return message.title + ": " + message.code;
        }

        return (message.title == null || message.title.isEmpty()) ? null : message.title;
    }

}
