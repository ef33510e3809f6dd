/*
 * Runs a small request server that takes one connection at a time on AppContext.serverPort, over
 * plain TCP or over TLS with a self-signed certificate made on first start, and answers JSON
 * requests that arrive either as an HTTP POST body or as raw zero-terminated text in UTF-8 or
 * UTF-16. The server loop in serve reads and decodes each request, hands the text to
 * handleRequest, and writes the reply back in the same framing and encoding. handleRequest checks
 * the device state and the password, takes MainController's lock, and dispatches on the "Req"
 * field to handlers for receipts, reports, cash in and out, card terminal payments, the goods
 * list, stored protocols and on-screen dialogs. resume starts the server thread and records its id
 * in serverThreadId; onReset clears that id and closes the socket, and the loop and the first-run
 * IP prompt both stop once their own thread id no longer matches. The static click counters filled
 * by recordClick are reported and zeroed by the GETCLICKS request.
 */
package com.PRIDATIA.SMPos;

import android.app.Activity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hooks into the app's lifecycle through the resume and onReset overrides of TaskStages; all
 * request handlers below are private and are reached only through handleRequest.
 */
final class JsonServer extends TaskStages {
    /**
     * Number of recordClick calls since the last GETCLICKS request; getClicks reports it and then
     * resets it to zero, so each click is reported once.
     */
    private static int requestCount;
    /**
     * Coordinates passed to the latest recordClick call; getClicks returns them only while
     * requestCount is non-zero.
     */
    private static int lastX;
    private static int lastY;
    /**
     * Id of the thread that is allowed to run the server loop, with 0 meaning none. serve and
     * initSsl compare it against their own thread id, so setting it to 0 (onReset) or to a newer
     * thread's id makes an older loop return at its next check.
     */
    private long serverThreadId = 0L;
    /**
     * Listening socket shared between the server thread and onReset; closing it from onReset makes
     * a blocked accept throw, which ends the loop.
     */
    private ServerSocket serverSocket = null;
    private final Charset utf8Charset = Charset.forName("UTF-8");

    /**
     * Header values parsed by readHttpHeaders for one POST request. A contentLength of 0 means no
     * Content-Length header was seen; serve rejects such requests, and body stays null unless a
     * body of 1 to 999999 bytes was read.
     */
    private final class HttpMessage {
        Charset charset = utf8Charset;
        String charsetName = "UTF-8";
        int contentLength = 0;
        String contentType = null;
        String body = null;
    }

    /**
     * Only computes totals and prints nothing: the built CacheSyncer is dropped and the caller
     * sees just the SalesSum and ToPay fields that buildReceipt writes. The printer flag is true
     * unless printing is allowed and SecondPrinter is set; for example, with printing not allowed
     * it is always true.
     */
    private final CacheSyncer calcReceipt(JSONObject request, JSONObject response, boolean refund) throws Exception {
        boolean secondPrinter = request.optBoolean("SecondPrinter");
        return this.buildReceipt(request, response, refund, ReceiptPrinter.isPrintAllowed() ? !secondPrinter : true);
    }

    /**
     * Turns the request's "Receipt" array into a list of CacheSyncer.Barcode records, starting
     * with a type 32 header, checks them, and loads them into a new CacheSyncer whose totals are
     * copied into the response. Records are added in array order and any unknown "Type" aborts the
     * whole request. The returned session is what sale hands to the printer driver.
     */
    private final CacheSyncer buildReceipt(final JSONObject request, JSONObject response, final boolean refund, boolean primaryPrinter) throws Exception {
        final JSONArray records = request.getJSONArray("Receipt");
        ArrayList<CacheSyncer.Barcode> arrayList = new ArrayList<CacheSyncer.Barcode>();
        CacheSyncer.Barcode header = new CacheSyncer.Barcode();
        // The header record opens every receipt; checkType tells refund (1) from sale (0), and
        // getProtocol reports it back as CheckType.
        header.type = 32;
        header.checkType = refund ? (byte) 1 : (byte) 0;
        header.time = System.currentTimeMillis();
        arrayList.add(header);
        String refundParams = request.optString("RefundParams", null);
        // The refund details go in as a type 37 info record with infoType 3, only for a refund
        // with a non-empty RefundParams text; a sale ignores RefundParams.
        if (refund && refundParams != null && refundParams.length() > 0) {
            CacheSyncer.Barcode refundInfo = new CacheSyncer.Barcode();
            refundInfo.type = 37;
            refundInfo.infoType = 3;
            refundInfo.time = System.currentTimeMillis();
            refundInfo.text = refundParams;
            arrayList.add(refundInfo);
        }
        for (int index = 0; index < records.length(); index++) {
            JSONObject record = records.getJSONObject(index);
            String recordType = record.getString("Type");
            if (recordType.contentEquals("ART")) {
                CacheSyncer.Barcode article = new CacheSyncer.Barcode();
                article.type = 1;
                // The chained assignment makes article.item and sessionItem the same object, so
                // the fields set below land in the article record.
                Basket.ItemRecord sessionItem = article.item = new Basket.ItemRecord();
                int code = record.getInt("Code");
                sessionItem.id = code;
                article.localCode = code;
                // When the code exists in the stored goods list, each request field is optional
                // and falls back to the stored value; when it does not, Name and Price are
                // required and getString or getLong throws if they are missing.
                Basket.ItemRecord goodsItem = AppContext.sessionManager.findByCode(code);
                article.count = record.getLong("Qnty");
                if (goodsItem == null) {
                    sessionItem.name = record.getString("Name");
                    sessionItem.code = record.optLong("Barcode");
                    // The unit price is kept twice, as the record's price and as the item's stock
                    // field, which the goods list also uses for the price.
                    article.price = sessionItem.stock = record.getLong("Price");
                    // The value is cast to byte before the range check, so the check sees the low
                    // eight bits: Dep 20 becomes 0, while Dep 271 casts to 15 and is kept.
                    sessionItem.department = (byte) record.optInt("Dep", 0);
                    if (sessionItem.department < 0 || sessionItem.department > 15) {
                        sessionItem.department = 0;
                    }
                    // Tax indexes are limited to 0..7 the same way; any other value after the byte
                    // cast falls back to 0.
                    sessionItem.tax = (byte) record.optInt("Tax", 0);
                    if (sessionItem.tax < 0 || sessionItem.tax > 7) {
                        sessionItem.tax = 0;
                    }
                    sessionItem.label = record.optString("ClassCode");
                } else {
                    sessionItem.name = record.optString("Name", goodsItem.name);
                    sessionItem.code = record.optLong("Barcode", goodsItem.code);
                    article.price = sessionItem.stock = record.optLong("Price", goodsItem.stock);
                    sessionItem.department = (byte) record.optInt("Dep", goodsItem.department);
                    if (sessionItem.department < 0 || sessionItem.department > 15) {
                        sessionItem.department = 0;
                    }
                    sessionItem.tax = (byte) record.optInt("Tax", goodsItem.tax);
                    if (sessionItem.tax < 0 || sessionItem.tax > 7) {
                        sessionItem.tax = 0;
                    }
                    sessionItem.label = record.optString("ClassCode", goodsItem.label);
                }
                // The department check applies only while printing is allowed; otherwise any
                // department from 0 to 15 passes.
                if (ReceiptPrinter.isPrintAllowed()) {
                    // odd departments belong to the primary printer, even ones to the second printer
                    int department = sessionItem.department;
                    // Tracing the check: for the primary printer department 2 becomes 3 and passes
                    // while department 1 becomes 2 and throws; for the second printer the value is
                    // unchanged, so department 1 passes and department 2 throws.
                    if (primaryPrinter) {
                        department++;
                    }
                    if (department % 2 == 0) {
                        throw new Exception("Invalid department for selected printer");
                    }
                }
                arrayList.add(article);
            } else if (recordType.contentEquals("COMMENT")) {
                CacheSyncer.Barcode comment = new CacheSyncer.Barcode();
                comment.type = 37;
                comment.time = System.currentTimeMillis();
                comment.infoData = 0;
                comment.infoType = (byte) record.optInt("InfoType", 0);
                comment.text = record.getString("Text");
                arrayList.add(comment);
            } else if (recordType.contentEquals("DISCOUNT")) {
                // OnSubtotal inserts a type 7 record just before the discount, so the discount
                // that follows is applied to the receipt subtotal.
                if (record.optBoolean("OnSubtotal")) {
                    CacheSyncer.Barcode subtotal = new CacheSyncer.Barcode();
                    subtotal.type = 7;
                    arrayList.add(subtotal);
                }
                CacheSyncer.Barcode discount = new CacheSyncer.Barcode();
                // The discount record type comes from the sign of Sum, or of Percent when Sum is
                // 0, and the stored amount is always non-negative. Percent 10 gives type 5 with
                // 10, Percent -10 or 0 gives type 3 with 10 or 0, Sum 500 gives type 6, and Sum
                // -500 gives type 4 with 500.
                int discountType = 4;
                long sum = record.optLong("Sum");
                discount.sum = sum;
                if (sum == 0L) {
                    // Percent is only read, and required, when Sum is missing or zero; it is
                    // narrowed to a short.
                    short percent = (short) record.getInt("Percent");
                    discount.percent = percent;
                    if (percent > 0) {
                        discountType = 5;
                    } else {
                        discount.percent = (short) -percent;
                        discountType = 3;
                    }
                } else if (sum > 0L) {
                    discountType = 6;
                } else {
                    discount.sum = -sum;
                }
                discount.type = (byte) discountType;
                arrayList.add(discount);
            } else if (recordType.contentEquals("PAYMENT")) {
                CacheSyncer.Barcode payment = new CacheSyncer.Barcode();
                // Sum is required. PaymentType 1 maps to record type 12, 2 to 11, 3 to 13 and 4 to
                // 14; anything else, including a missing value read as 0, maps to 10.
                payment.sum = record.getLong("Sum");
                int paymentType = record.optInt("PaymentType");
                if (paymentType != 1) {
                    payment.type = paymentType != 2 ? paymentType != 3 ? paymentType != 4 ? (byte) 10 : (byte) 14 : (byte) 13
                            : (byte) 11;
                } else {
                    payment.type = 12;
                }
                // Only type 12 payments carry card terminal data. A PayData object, in the form
                // returned by CARDPAY, takes precedence over the flat RRN and PSName fields.
                if (payment.type == 12) {
                    DeviceCommands.TerminalDriver.TransactionRecord transactionRecord = new DeviceCommands.TerminalDriver.TransactionRecord();
                    JSONObject payData = record.optJSONObject("PayData");
                    if (payData != null) {
                        this.fillPayData(payData, transactionRecord);
                    } else {
                        transactionRecord.rrn = record.optString("RRN", null);
                        transactionRecord.paySystem = record.optString("PSName", null);
                    }
                    String rrn = transactionRecord.rrn;
                    // The formatted transaction text is attached only when an RRN is known;
                    // without one the payment record has no text.
                    if (rrn != null && !rrn.isEmpty()) {
                        payment.text = DeviceCommands.getRecordText((byte) 12, (byte) 0, transactionRecord);
                    }
                }
                // infoType marks which printer the payment belongs to: 0 for the primary, 1 for
                // the second.
                payment.infoType = (byte) (!primaryPrinter ? 1 : 0);
                arrayList.add(payment);
            } else {
                throw new Exception("Unknown record type - " + recordType);
            }
        }
        final CacheSyncer checkSession = new CacheSyncer();
        // loadRecords computes the totals for the whole list; when it reports failure the request
        // fails with a localized message and nothing is written to the response.
        if (!checkSession.loadRecords(arrayList)) {
            throw new Exception(AppContext.getResourceString(R.string.pd_checkloaderror));
        }
        // Both totals are written even for CALCRECEIPT, and sale uses ToPay to refuse a receipt
        // that is not fully paid.
        response.put("SalesSum", checkSession.totals.salesSum);
        response.put("ToPay", checkSession.totals.toPay);
        return checkSession;
    }

    /**
     * Handles XREPORT and ZREPORT. With a printer driver it prints the shift report and returns
     * its data; without one only a Z report is sent through ReceiptPrinter.sendZReport and the
     * response gets no report fields. A Z report on the primary printer then closes the shift in
     * both cases.
     */
    private final void printReport(JSONObject request, JSONObject response, boolean zReport) throws Exception {
        boolean returnXml = request.optBoolean("RetXML");
        boolean returnText = request.optBoolean("RetTxt");
        boolean doPrint = request.optBoolean("DoPrint");
        // The second printer can be chosen only while printing is allowed; otherwise the primary
        // printer is always used.
        boolean primary = !request.optBoolean("SecondPrinter");
        if (!ReceiptPrinter.isPrintAllowed()) {
            primary = true;
        }
        // Widths outside 20..200 are replaced by 0, meaning not given; the text output later falls
        // back to the driver's width and then to 32 columns.
        int lineWidth = request.optInt("LineWidth", 0);
        if (lineWidth < 20 || lineWidth > 200) {
            lineWidth = 0;
        }
        // A null driver means no printer driver is available for that printer, which switches to
        // the send-only path.
        RemotePrinter driver = ReceiptPrinter.getStatus(primary);
        RemotePrinter.Result result;
        if (driver == null) {
            if (zReport) {
                ReceiptPrinter.sendZReport(primary);
            }
            result = null;
        } else {
            result = driver.printShiftReport(zReport, lineWidth, false);
        }
        if (result != null) {
            if (zReport) {
                // Offline and the stored copy are produced only for Z reports; X reports just
                // return their text and numbers.
                response.put("Offline", result.offline);
                // The shift report is kept for the copy screens (type 4).
                AppContext.checkSession.storeCheck(result, (byte) 4, primary);
            }
            String fiscalNumber = result.fiscalNumber;
            if (fiscalNumber != null) {
                response.put("RcptFN", fiscalNumber);
            }
            if (returnXml) {
                String xml = result.xml;
                if (xml != null) {
                    response.put("XML", xml);
                }
            }
            // Width resolution, for example: LineWidth 10 is reset to 0, then the driver's width
            // is tried, and if that throws or gives 0 or less, 32 is used.
            if (returnText && result.lines != null) {
                if (lineWidth == 0) {
                    try {
                        lineWidth = driver.getWidth(false);
                    } catch (Exception exception) {}
                }
                int width = lineWidth <= 0 ? 32 : lineWidth;
                response.put("RcptTxt", this.buildTextLines(result.lines, width));
            }
            // PrintError is set to an empty string on success or to the error message; a print
            // failure does not fail the request.
            if (doPrint) {
                ArrayList lines = result.lines;
                if (lines != null) {
                    String printError;
                    try {
                        ReceiptPrinter.printListSynced(true, lines, false, result.fiscalNumber, true);
                        printError = "";
                    } catch (Exception exception) {
                        printError = StringUtils.errorMessage(exception);
                    }
                    response.put("PrintError", printError);
                }
            }
        }
        // Only a Z report on the primary printer closes the shift. The screen update is posted to
        // the main thread, and any failure there is ignored so it cannot affect the reply.
        if (zReport && primary) {
            AppContext.checkSession.closeShift();
            MainController.postToMain(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputScreen screen = AppContext.currentScreen;
                        if (screen instanceof TerminalScreen) {
                            ((TerminalScreen) screen).completeDayEnd(false);
                        }
                    } catch (Exception exception) {}
                }
            });
        }
    }

    /**
     * Always returns a JSON reply, indented by two spaces, with an "Error" key that is empty on
     * success and holds the message on any failure, including a request that is not valid JSON.
     * SID is echoed when it is 0 or more, and Req once it has been read. The device state and the
     * password are checked before the lock is taken, so a rejected request never holds it.
     */
    private final String handleRequest(String requestText) throws JSONException {
        JSONObject response = new JSONObject();
        boolean locked = false;
        try {
            JSONObject request = new JSONObject(requestText);
            long sid = request.optLong("SID", -1L);
            if (sid >= 0L) {
                response.put("SID", sid);
            }
            try {
                // The device state check comes first; its exception is rewrapped so that only its
                // message reaches the Error field.
                AppContext.screenHandler.verify();
            } catch (Exception exception) {
                throw new Exception(StringUtils.errorMessage(exception));
            }
            // A missing Psw is compared as an empty string, so it matches only when the configured
            // server password equals the empty string.
            if (!request.optString("Psw", "").contentEquals(AppContext.serverPassword)) {
                throw new Exception(AppContext.getResourceString(R.string.authorization_badpassword));
            }
            String requestType = request.getString("Req");
            response.put("Req", requestType);
            // The lock is held for the whole handler, including printing and card terminal calls;
            // the locked flag makes sure the catch block below releases it exactly once when a
            // handler throws.
            MainController.lock();
            locked = true;
            if (requestType.equals("CALCRECEIPT")) {
                this.calcReceipt(request, response, false);
            } else if (requestType.equals("SALE")) {
                this.sale(request, response, false);
            } else if (requestType.equals("REFUND")) {
                this.sale(request, response, true);
            } else if (requestType.equals("XREPORT")) {
                this.printReport(request, response, false);
            } else if (requestType.equals("ZREPORT")) {
                this.printReport(request, response, true);
            } else if (requestType.equals("TZREPORT")) {
                this.tzReport(request, response);
            } else if (requestType.equals("INOUT")) {
                this.inOut(request, response);
            } else if (requestType.equals("PREPORT")) {
                this.periodReport(request, response);
            } else if (requestType.equals("PRINT")) {
                this.printReceiptText(request, response);
            } else if (requestType.equals("CARDPAY")) {
                this.cardPay(request, response);
            } else if (requestType.equals("CARDREJECT")) {
                this.cardReject(request, response);
            } else if (requestType.equals("GETGL")) {
                this.getGoodsList(request, response);
            } else if (requestType.equals("SETGL")) {
                this.setGoodsList(request, response);
            } else if (requestType.equals("GETPROTFOLDERS")) {
                this.getProtFolders(request, response);
            } else if (requestType.equals("GETPROTS")) {
                this.getProtocols(request, response);
            } else if (requestType.equals("GETPROT")) {
                this.getProtocol(request, response);
            } else if (requestType.equals("GETCLICKS")) {
                this.getClicks(request, response);
            } else if (requestType.equals("MSGBOX")) {
                this.showMessage(request, response);
            } else if (requestType.equals("GETCONFIG")) {
                this.getConfig(request, response);
            } else {
                // GOBACK is checked last, and every other request name fails with "Unknown request
                // type".
                if (!requestType.equals("GOBACK")) {
                    throw new Exception("Unknown request type");
                }
                this.goBack(request, response);
            }
            MainController.unlock();
            locked = false;
            response.put("Error", "");
        } catch (Exception exception) {
            if (locked) {
                MainController.unlock();
            }
            response.put("Error", StringUtils.errorMessage(exception));
        }
        return response.toString(2);
    }

    /**
     * Replaces the stored goods list: builds a new Basket from the GoodsList array, saves it, then
     * loads a fresh Basket from storage and initializes it, so a list that cannot be read back
     * fails the request. Code and Name are required for each item and Name is trimmed.
     */
    private final void setGoodsList(final JSONObject request, JSONObject response) throws Exception {
        final JSONArray goodsList = request.getJSONArray("GoodsList");
        AppContext.sessionManager.size();
        Basket goodsStore = new Basket();
        goodsStore.setSnapshot(System.currentTimeMillis());
        for (int n = 0; n < goodsList.length(); n++) {
            Basket.ItemRecord itemRecord = new Basket.ItemRecord();
            JSONObject item = goodsList.getJSONObject(n);
            itemRecord.id = item.getInt("Code");
            itemRecord.name = item.getString("Name").trim();
            itemRecord.code = item.optLong("Barcode");
            itemRecord.counter = item.optLong("Qnty");
            itemRecord.stock = item.optLong("Price");
            // Department and tax are range-checked after the byte cast exactly as in buildReceipt,
            // falling back to 0.
            byte dep = (byte) item.optInt("Dep", 0);
            itemRecord.department = dep;
            if (dep < 0 || dep > 15) {
                itemRecord.department = 0;
            }
            byte tax = (byte) item.optInt("Tax", 0);
            itemRecord.tax = tax;
            if (tax < 0 || tax > 7) {
                itemRecord.tax = 0;
            }
            itemRecord.taxable = item.optBoolean("Div");
            itemRecord.label = item.optString("ClassCode");
            // Bit 1 of flags marks a folder entry; Folder holds the id of the parent folder in
            // linkId, and getGoodsList reads both back the same way.
            if (item.optBoolean("IsFolder")) {
                itemRecord.flags |= 1;
            }
            itemRecord.linkId = item.optInt("Folder");
            goodsStore.addRecord(itemRecord, true);
        }
        // The list is saved before it is reloaded; the reload and initializeLocked return an error
        // text, or null on success.
        goodsStore.saveData();
        Basket reloaded = new Basket();
        String loadError = reloaded.loadData();
        if (loadError != null) {
            throw new Exception(loadError);
        }
        String initError = reloaded.initializeLocked();
        if (initError != null) {
            throw new Exception(initError);
        }
    }

    /**
     * Adds nothing to the response, so the reply carries only the common Req, SID and Error fields
     * unless runZReport throws.
     */
    private final void tzReport(JSONObject request, JSONObject response) throws Exception {
        DeviceCommands.runZReport((byte) 12, (byte) 0);
    }

    /**
     * Parses day, month and year separated by any run of non-digit characters and returns 00:00:00
     * of that day in the default time zone, in milliseconds. A two-digit year n from 1 to 99
     * becomes 2000 + n; the result must fall between 2000 and 2100 and lie before the current
     * time. Any failure, including a leading separator that yields an empty first part, is
     * reported as "Invalid date".
     */
    private final long parseDate(String text) throws Exception {
        try {
            String[] parts = text.split("[^0-9]+");
            if (parts.length != 3) {
                throw new Exception("");
            }
            int day = Integer.valueOf(parts[0]);
            if (day < 1 || day > 31) {
                throw new Exception("");
            }
            int month = Integer.valueOf(parts[1]);
            if (month < 1 || month > 12) {
                throw new Exception("");
            }
            int parsedYear = Integer.valueOf(parts[2]);
            int year = parsedYear > 0 && parsedYear < 100 ? parsedYear + 2000 : parsedYear;
            if (year < 2000 || year > 2100) {
                throw new Exception("");
            }
            Calendar calendar = Calendar.getInstance();
            calendar.set(year, month - 1, day, 0, 0, 0);
            long time = calendar.getTimeInMillis();
            if (time >= System.currentTimeMillis()) {
                throw new Exception("");
            }
            return time;
        } catch (Exception exception) {
            throw new Exception("Invalid date");
        }
    }

    /**
     * Static so that code outside the server can record clicks without a server instance; the
     * values are read and cleared only by getClicks.
     */
    static final void recordClick(int x, int y) {
        ++requestCount;
        lastX = x;
        lastY = y;
    }

    /**
     * Prepares a TLS server socket from a PKCS12 keystore in the JSON data folder and returns
     * false when setup is abandoned. On first start it asks the user for the server's IPv4
     * address, creates an RSA key and a self-signed certificate for that address, stores both, and
     * offers the certificate file for saving so that clients can install it. Later starts only
     * load the keystore. The server thread blocks while the prompt is open.
     */
    private final boolean initSsl(long threadId) throws OperatorCreationException, IOException, InterruptedException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        File folder = AppContext.getProfileSubdir(AppContext.dataFolderName + "/JSON");
        File keystoreFile = new File(folder, "keystore");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (!keystoreFile.exists()) {
            // suggest the first non-loopback IPv4 address of this device
            String localAddress = "";
            // The first non-loopback IPv4 address found only pre-fills the prompt; if none exists
            // the prompt starts empty.
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress address = inetAddresses.nextElement();
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        localAddress = address.getHostAddress();
                        break;
                    }
                }
                if (!localAddress.isEmpty()) {
                    break;
                }
            }
            String serverAddress;
            while (true) {
                // The one-element array carries the answer out of the dialog callback and also
                // serves as the monitor the server thread waits on; it is created again on each
                // pass, so a rejected entry is prompted again with the original suggestion.
                final String[] ipHolder = {localAddress};
                Dialogs.promptTextInput(AppContext.getResourceString(R.string.idq_enter_IP), new Dialogs.DialogCallback() {
                    {
                        primaryValue = ipHolder[0];
                    }

                    @Override
                    void onButton0() {
                        // The first button cancels: a null answer makes initSsl return false and
                        // the server thread ends without a socket.
                        ipHolder[0] = null;
                        synchronized (ipHolder) {
                            ipHolder.notify();
                        }
                    }

                    @Override
                    void onButton1() {
                        try {
                            Object entered = primaryValue;
                            // Only a non-empty string is accepted; an empty entry sets handled to
                            // false and does not wake the waiting thread.
                            if (entered != null && entered instanceof String && !((String) entered).isEmpty()) {
                                ipHolder[0] = (String) primaryValue;
                                synchronized (ipHolder) {
                                    ipHolder.notify();
                                }
                                return;
                            }
                            handled = false;
                        } catch (Exception exception) {
                            handled = false;
                            AppContext.logError(exception);
                        }
                    }
                });
                synchronized (ipHolder) {
                    ipHolder.wait();
                }
                // While the thread waited, onReset or a newer server thread may have taken over,
                // so this thread stops without creating a keystore.
                if (threadId != this.serverThreadId) {
                    return false;
                }
                if (ipHolder[0] == null) {
                    return false;
                }
                // Entries that StringUtils.parseIp rejects loop back to a new prompt; only an
                // accepted address leaves the loop.
                if (StringUtils.parseIp(ipHolder[0]) != null) {
                    serverAddress = ipHolder[0];
                    break;
                }
            }
            // self-signed certificate for the entered address
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            // The validity period starts one day (86400000 ms) before now, which tolerates clocks
            // that are behind, and lasts 315360000000 ms, that is 3650 days.
            generator.initialize(1024);
            KeyPair pair = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=" + serverAddress + ",O=SMPos,OU=JSON");
            Date notBefore = new Date(System.currentTimeMillis() - 86400000L);
            Date notAfter = new Date(System.currentTimeMillis() + 315360000000L);
            SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded());
            // Subject and issuer are the same name, which makes the certificate self-signed; the
            // serial number is a random 32-bit value.
            X509v3CertificateBuilder builder = new X509v3CertificateBuilder(subject, new BigInteger(32, new SecureRandom()), notBefore, notAfter, subject, publicKeyInfo);
            // With BouncyCastle, BasicConstraints built from an integer marks the certificate as a
            // CA with that path length limit, so a client can import it as its own trust anchor.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(32));
            // General name tag 7 is the iPAddress choice, so the subject alternative name carries
            // the entered address as an IP address rather than a DNS name.
            DERSequence alternativeNames = new DERSequence(new ASN1Encodable[]{new GeneralName(7, serverAddress)});
            builder.addExtension(Extension.subjectAlternativeName, true, alternativeNames);
            X509CertificateHolder certificateHolder = builder.build(new JcaContentSignerBuilder("SHA1WithRSA").build(pair.getPrivate()));
            Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificateHolder.getEncoded()));
            // The certificate file name is the address with dots replaced by underscores plus
            // ".cer", leaving only the extension's dot in the name.
            String certificateName = serverAddress.replace('.', '_') + ".cer";
            File certificateFile = new File(folder, certificateName);
            FileOutputStream certificateOutput = new FileOutputStream(certificateFile);
            certificateOutput.write(certificate.getEncoded());
            certificateOutput.close();
            // Loading with null creates an empty keystore; the key and its one-certificate chain
            // are stored under the alias "JSON" with the same fixed password that is used when
            // loading later.
            keyStore.load(null);
            keyStore.setKeyEntry("JSON", pair.getPrivate(), "password".toCharArray(),
                    new Certificate[]{certificate});
            FileOutputStream keystoreOutput = new FileOutputStream(keystoreFile);
            keyStore.store(keystoreOutput, "password".toCharArray());
            keystoreOutput.close();
            Dialogs.saveFile("application/pkix-cert", certificateName, certificate.getEncoded(), null);
        } else {
            FileInputStream keystoreInput = new FileInputStream(keystoreFile);
            try {
                keyStore.load(keystoreInput, "password".toCharArray());
            } finally {
                keystoreInput.close();
            }
        }
        // The keystore serves both as the key source and as the trust store; since client
        // authentication is switched off below, only the key side is used in handshakes.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagerFactory.init(keyStore, "password".toCharArray());
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
        // The backlog is 1, the same as the plain socket, and only TLSv1.2 is enabled.
        SSLServerSocket socket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(AppContext.serverPort, 1);
        socket.setEnabledProtocols(new String[]{"TLSv1.2"});
        socket.setUseClientMode(false);
        socket.setWantClientAuth(false);
        socket.setNeedClientAuth(false);
        this.serverSocket = socket;
        return true;
    }

    /**
     * Writes the protocol's created, first receipt, last receipt and closed times; putDate skips
     * each one that is zero.
     */
    private final void putProtocolTimes(CacheSyncer cacheSyncer, JSONObject jSONObject) throws JSONException {
        this.putDate(StringUtils.toMillis(cacheSyncer.createdTime), "Created", jSONObject);
        this.putDate(StringUtils.toMillis(cacheSyncer.firstReceiptTime), "FirstReceipt", jSONObject);
        this.putDate(StringUtils.toMillis(cacheSyncer.lastReceiptTime), "LastReceipt", jSONObject);
        this.putDate(StringUtils.toMillis(cacheSyncer.closedTime), "Closed", jSONObject);
    }

    /**
     * Writes the time as whole seconds under key and as text in the form day.month.year
     * hours:minutes:seconds, in the default time zone, under key + "Txt". For example, time 1500
     * ms under "Closed" gives Closed = 1; a zero time writes nothing.
     */
    private final void putDate(long time, String key, JSONObject jSONObject) throws JSONException {
        if (time != 0L) {
            jSONObject.put(key, time / 1000L);
            jSONObject.put(key + "Txt", String.format("%td.%<tm.%<tY %<tH:%<tM:%<tS", Long.valueOf(time)));
        }
    }

    /**
     * Uses the same JSON keys as the PayData object built by cardPay, so a client can pass a
     * CARDPAY result back inside a SALE payment; each missing key leaves its field null.
     */
    private final void fillPayData(JSONObject jSONObject, DeviceCommands.TerminalDriver.TransactionRecord transactionRecord) {
        transactionRecord.rrn = jSONObject.optString("RRN", null);
        transactionRecord.amount = jSONObject.optString("Sum", null);
        transactionRecord.receiptHead = jSONObject.optString("Invoice", null);
        transactionRecord.receiptTail = jSONObject.optString("DateTime", null);
        transactionRecord.paySystem = jSONObject.optString("Issuer", null);
        transactionRecord.pan = jSONObject.optString("Pan", null);
        transactionRecord.authorization = jSONObject.optString("Autorization", null);
        transactionRecord.terminalInfo = jSONObject.optString("MerchId", null);
        transactionRecord.terminalId = jSONObject.optString("TermId", null);
        transactionRecord.signature = jSONObject.optString("VerifySign", null);
        transactionRecord.refundRrn = jSONObject.optString("RefundRrn", null);
        transactionRecord.aid = jSONObject.optString("Aid", null);
        transactionRecord.tid = jSONObject.optString("Tag", null);
        transactionRecord.cardEntry = jSONObject.optString("EntryMode", null);
    }

    /**
     * Called after the first four bytes "POST" have been consumed. Skips the rest of the request
     * line, then reads header lines that end in CR LF until an empty one, and reads the body when
     * Content-Length is between 1 and 999999. Running out of input, a CR not followed by LF, or a
     * header line without a colon throws "Bad header".
     */
    private final HttpMessage readHttpHeaders(InputStream stream) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        HttpMessage httpMessage = new HttpMessage();
        // skip the rest of the request line
        int read;
        do {
            read = stream.read();
            if (read < 0) {
                throw new Exception("Bad header");
            }
        } while (read != 10);
        while (true) {
            int current = stream.read();
            if (current < 0) {
                throw new Exception("Bad header");
            }
            if (current == 13) {
                // empty line: end of headers, read the body
                if (stream.read() != 10) {
                    throw new Exception("Bad header");
                }
                // Without a Content-Type header the reply is labelled application/json.
                if (httpMessage.contentType == null) {
                    httpMessage.contentType = "application/json";
                }
                int contentLength = httpMessage.contentLength;
                if (contentLength > 0 && contentLength < 1000000) {
                    byteArrayOutputStream.reset();
                    for (int remaining = httpMessage.contentLength; remaining > 0; remaining--) {
                        int bodyByte = stream.read();
                        if (bodyByte < 0) {
                            throw new Exception("Bad header");
                        }
                        byteArrayOutputStream.write(bodyByte);
                    }
                    // The body is decoded with the charset from Content-Type, or UTF-8 when none
                    // was given or the name was unknown.
                    httpMessage.body = new String(byteArrayOutputStream.toByteArray(), httpMessage.charset);
                }
                return httpMessage;
            }
            byteArrayOutputStream.reset();
            do {
                byteArrayOutputStream.write(current);
                current = stream.read();
                if (current < 0) {
                    throw new Exception("Bad header");
                }
            } while (current != 13);
            if (stream.read() != 10) {
                throw new Exception("Bad header");
            }
            // Splitting on every colon keeps only the text between the first and second colon as
            // the value, which holds the whole value for the two headers read here.
            String[] parts = new String(byteArrayOutputStream.toByteArray()).split(":");
            if (parts.length < 2) {
                break;
            }
            if (parts[0].equalsIgnoreCase("Content-Length")) {
                // A non-numeric Content-Length throws NumberFormatException, which fails the
                // request like a bad header.
                httpMessage.contentLength = Integer.valueOf(parts[1].trim());
                continue;
            }
            if (parts[0].equalsIgnoreCase("Content-Type")) {
                // For a value such as "application/json; charset=utf-16" the media type becomes
                // "application/json", and the text after "charset=" up to the next semicolon is
                // the charset name.
                int separator = parts[1].indexOf(";");
                httpMessage.contentType = separator >= 0 ? parts[1].substring(0, separator) : parts[1];
                httpMessage.contentType = httpMessage.contentType.trim();
                int charsetIndex = parts[1].toLowerCase(Locale.ENGLISH).indexOf("charset=");
                if (charsetIndex >= 0) {
                    String charsetText = parts[1].substring(charsetIndex + 8);
                    int end = charsetText.indexOf(";");
                    if (end > 0) {
                        charsetText = charsetText.substring(0, end);
                    }
                    String charsetName = charsetText.trim();
                    // An unknown charset name throws in Charset.forName; the catch leaves both the
                    // charset and charsetName as they were. A UTF-8 name only updates charsetName.
                    try {
                        if (!charsetName.equalsIgnoreCase("UTF-8")) {
                            httpMessage.charset = Charset.forName(charsetName);
                        }
                        httpMessage.charsetName = charsetName;
                    } catch (Exception exception) {}
                }
            }
        }
        throw new Exception("Bad header");
    }

    /**
     * Server loop for one thread. It opens the listening socket, then for each connection reads a
     * request, answers it and closes the socket before accepting the next. The thread id check at
     * the top of each pass and an accept failure after onReset closes the socket are what end it.
     * Setup failures are shown in an error dialog and end the thread.
     */
    private final void serve() {
        long threadId;
        try {
            threadId = Thread.currentThread().getId();
            if (AppContext.serverHttps) {
                if (!this.initSsl(threadId)) {
                    return;
                }
            } else {
                this.serverSocket = new ServerSocket(AppContext.serverPort, 1);
            }
        } catch (Exception exception) {
            Dialogs.showErrorFromException(exception);
            return;
        }
        while (true) {
            if (threadId != this.serverThreadId) {
                return;
            }
            Socket socket;
            try {
                socket = this.serverSocket.accept();
            } catch (SocketTimeoutException exception) {
                continue;
            } catch (Exception exception) {
                return;
            }
            Charset charset = AppContext.defaultCharset;
            HttpMessage httpMessage = null;
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                int timeout = AppContext.serverTimeout;
                // A read timeout of 0 would let a silent client block the thread, so a setting of
                // 0 or less becomes 1000 ms.
                if (timeout <= 0) {
                    timeout = 1000;
                }
                socket.setSoTimeout(timeout);
                inputStream = socket.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The first four bytes choose the framing and are kept in buffer, because in the
                // raw framing they are part of the request text.
                int read0 = inputStream.read();
                int read1 = inputStream.read();
                int read2 = inputStream.read();
                int read3 = inputStream.read();
                buffer.write(read0);
                buffer.write(read1);
                buffer.write(read2);
                buffer.write(read3);
                // "OPTI": CORS preflight request
                if (read0 == 79 && read1 == 80 && read2 == 84 && read3 == 73) {
                    try {
                        this.sendOptionsResponse(inputStream, socket.getOutputStream());
                    } catch (Exception exception) {}
                    // the reply says "Connection: close" and has no length: it ends when the socket closes
                    try {
                        socket.close();
                    } catch (Exception exception) {}
                    continue;
                }
                String requestText;
                int wideTerminator;
                byte[] data;
                int bomLength;
                // "POST": HTTP request, otherwise a raw zero-terminated JSON text
                if (read0 == 80 && read1 == 79 && read2 == 83 && read3 == 84) {
                    httpMessage = this.readHttpHeaders(inputStream);
                    // A POST without a Content-Length header is rejected before the JSON is
                    // handled.
                    if (httpMessage.contentLength == 0) {
                        throw new Exception("Bad header - Content-Length");
                    }
                    requestText = httpMessage.body;
                    wideTerminator = 0;
                    data = null;
                    bomLength = 0;
                } else {
                    // A zero or 0xFF in either of the first two bytes marks UTF-16 text: an
                    // opening brace encoded as UTF-16LE is 7B 00, and the byte order marks are FF
                    // FE and FE FF. A UTF-8 mark (EF BB BF) has neither, so it takes the byte
                    // path.
                    if (read0 == 0 || read1 == 0 || read0 == 255 || read1 == 255) {
                        // UTF-16 text terminated by two zero bytes
                        int count = 4;
                        while (true) {
                            int first = inputStream.read();
                            int second = inputStream.read();
                            count += 2;
                            if (first < 0 || second < 0 || count > 1000000) {
                                first = 0;
                                second = 0;
                            }
                            if (first == 0 && second == 0) {
                                wideTerminator = 1;
                                break;
                            }
                            buffer.write(first);
                            buffer.write(second);
                        }
                    } else {
                        // In the byte path a single zero byte ends the text; end of input or more
                        // than 1000000 bytes also ends it.
                        int count = 4;
                        while (true) {
                            int current = inputStream.read();
                            count++;
                            if (current < 0 || count > 1000000) {
                                current = 0;
                            }
                            if (current == 0) {
                                wideTerminator = 0;
                                break;
                            }
                            buffer.write(current);
                        }
                    }
                    data = buffer.toByteArray();
                    // Raw requests shorter than 20 bytes, byte order mark included, are rejected.
                    if (data.length < 20) {
                        throw new Exception("Bad data");
                    }
                    // detect the encoding from a byte order mark or the first character
                    if ((data[0] & 0xff) == 239 && (data[1] & 0xff) == 187 && (data[2] & 0xff) == 191) {
                        charset = this.utf8Charset;
                        bomLength = 3;
                    } else if ((data[0] & 0xff) == 255 && (data[1] & 0xff) == 254) {
                        charset = Charset.forName("UTF-16LE");
                        bomLength = 2;
                    } else if ((data[0] & 0xff) == 123 && (data[1] & 0xff) == 0) {
                        charset = Charset.forName("UTF-16LE");
                        bomLength = 0;
                    } else if ((data[0] & 0xff) == 254 && (data[1] & 0xff) == 255) {
                        charset = Charset.forName("UTF-16BE");
                        bomLength = 2;
                    } else if ((data[0] & 0xff) == 0 && (data[1] & 0xff) == 123) {
                        charset = Charset.forName("UTF-16BE");
                        bomLength = 0;
                    } else {
                        // use UTF-8 only if the text is valid UTF-8
                        int position = 0;
                        boolean validUtf8 = false;
                        while (true) {
                            if (position >= data.length - 4) {
                                validUtf8 = true;
                                break;
                            }
                            byte current = data[position];
                            if (current >= 0) {
                                position++;
                                continue;
                            }
                            if ((current & 0xe0) == 192) {
                                position++;
                                if ((data[position] & 0xc0) == 128) {
                                    position++;
                                    continue;
                                }
                            } else if ((current & 0xf0) == 224) {
                                if ((data[position + 1] & 0xc0) == 128) {
                                    position += 2;
                                    if ((data[position] & 0xc0) == 128) {
                                        position++;
                                        continue;
                                    }
                                }
                            } else if ((current & 0xf8) == 240
                                    && (data[position + 1] & 0xc0) == 128
                                    && (data[position + 2] & 0xc0) == 128) {
                                position += 3;
                                if ((data[position] & 0xc0) == 128) {
                                    position++;
                                    continue;
                                }
                            }
                            break;
                        }
                        if (validUtf8) {
                            charset = this.utf8Charset;
                        }
                        bomLength = 0;
                    }
                    requestText = new String(data, charset);
                }
                // handleRequest turns its own failures into a JSON reply, so the catch below
                // mostly sees framing and socket errors.
                String responseText = this.handleRequest(requestText);
                outputStream = socket.getOutputStream();
                // HTTP requests get an HTTP reply labelled with the request's media type.
                if (httpMessage != null) {
                    this.sendHttpResponse(outputStream, "200 OK", httpMessage.contentType, responseText);
                } else {
                    // answer in the request's encoding, with its byte order mark and terminator
                    buffer.reset();
                    if (bomLength != 0) {
                        buffer.write(data, 0, bomLength);
                    }
                    buffer.write(responseText.getBytes(charset));
                    buffer.write(0);
                    if (wideTerminator != 0) {
                        buffer.write(0);
                    }
                    outputStream.write(buffer.toByteArray());
                }
            } catch (Exception exception) {
                // Only HTTP requests get an error reply, as 400 with plain text; a failed raw
                // request is closed without an answer.
                if (httpMessage != null) {
                    try {
                        if (outputStream == null) {
                            outputStream = socket.getOutputStream();
                        }
                        this.sendHttpResponse(outputStream, "400 Bad Request", "text/plain", "Error: " + StringUtils.errorMessage(exception));
                    } catch (Exception exception2) {}
                }
            }
            // Reads up to two more bytes, waiting at most the socket timeout, before closing; any
            // error is ignored.
            try {
                inputStream.read(new byte[2]);
            } catch (Exception exception) {}
            try {
                socket.close();
            } catch (Exception exception) {}
        }
    }

    /**
     * Builds the whole reply in memory and writes it with one call. The body is always encoded as
     * UTF-8 and labelled so, whatever charset the request used. For an empty body the
     * Content-Length and Content-Type headers are left out, and the client sees the end of the
     * body when the connection closes.
     */
    private final void sendHttpResponse(OutputStream outputStream, String status, String contentType, String body) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] bodyBytes = body.getBytes(this.utf8Charset);
        byteArrayOutputStream.write(("HTTP/1.1 " + status + "\r\n").getBytes());
        // The Date header uses English day and month names in GMT, for example the form "Mon, 05
        // Jan 2026 10:00:00 GMT".
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String date = format.format(Long.valueOf(System.currentTimeMillis())) + " GMT";
        byteArrayOutputStream.write(("Date: " + date + "\r\n").getBytes());
        byteArrayOutputStream.write("Access-Control-Allow-Origin: *\r\n".getBytes());
        byteArrayOutputStream.write("Connection: close\r\n".getBytes());
        if (bodyBytes.length != 0) {
            byteArrayOutputStream.write(("Content-Length: " + bodyBytes.length + "\r\n").getBytes());
            byteArrayOutputStream.write(("Content-Type: " + contentType + "; charset=UTF-8\r\n").getBytes());
        }
        byteArrayOutputStream.write("\r\n".getBytes());
        if (bodyBytes.length != 0) {
            byteArrayOutputStream.write(bodyBytes);
        }
        outputStream.write(byteArrayOutputStream.toByteArray());
    }

    /**
     * Converts printed lines into the JSON form that printReceiptText accepts: QR lines stay whole
     * as {"QR": true, "Text": ...}, and the other lines are wrapped to width one line at a time,
     * each piece becoming one entry, with "Bold": true when the line is italic.
     */
    private final JSONArray buildTextLines(ArrayList<PrintLine> arrayList, int width) throws JSONException {
        JSONArray array = new JSONArray();
        for (PrintLine printLine : arrayList) {
            if (printLine.hidden) {
                array.put(new JSONObject().put("QR", true).put("Text", printLine.text));
                continue;
            }
            ArrayList<PrintLine> single = new ArrayList<PrintLine>();
            single.add(printLine);
            String[] wrapped = PrintLine.wrapLines(single, width);
            if (printLine.italic) {
                for (int i = 0; i < wrapped.length; i++) {
                    array.put(new JSONObject().put("Text", wrapped[i]).put("Bold", true));
                }
                continue;
            }
            for (int i = 0; i < wrapped.length; i++) {
                array.put(new JSONObject().put("Text", wrapped[i]));
            }
        }
        return array;
    }

    /**
     * Runs a card payment for Sum through the terminal, passing RRN or an empty string. The reply
     * carries RRN, PSName, the raw PayString that CARDREJECT expects, and a PayData object holding
     * only the non-null fields, under the keys fillPayData reads.
     */
    private final void cardPay(JSONObject request, JSONObject response) throws Exception {
        DeviceCommands.TerminalDriver.TransactionRecord transactionRecord = DeviceCommands.payNow((byte) 12, (byte) 0, request.getLong("Sum"), request.optString("RRN"));
        response.put("RRN", transactionRecord.rrn);
        if (transactionRecord.paySystem != null) {
            response.put("PSName", transactionRecord.paySystem);
        }
        response.put("PayString", transactionRecord.raw);
        JSONObject payData = new JSONObject();
        payData.put("RRN", transactionRecord.rrn);
        if (transactionRecord.amount != null) {
            payData.put("Sum", transactionRecord.amount);
        }
        if (transactionRecord.receiptHead != null) {
            payData.put("Invoice", transactionRecord.receiptHead);
        }
        if (transactionRecord.receiptTail != null) {
            payData.put("DateTime", transactionRecord.receiptTail);
        }
        if (transactionRecord.paySystem != null) {
            payData.put("Issuer", transactionRecord.paySystem);
        }
        if (transactionRecord.pan != null) {
            payData.put("Pan", transactionRecord.pan);
        }
        if (transactionRecord.authorization != null) {
            payData.put("Autorization", transactionRecord.authorization);
        }
        if (transactionRecord.terminalInfo != null) {
            payData.put("MerchId", transactionRecord.terminalInfo);
        }
        if (transactionRecord.terminalId != null) {
            payData.put("TermId", transactionRecord.terminalId);
        }
        if (transactionRecord.signature != null) {
            payData.put("VerifySign", transactionRecord.signature);
        }
        if (transactionRecord.refundRrn != null) {
            payData.put("RefundRrn", transactionRecord.refundRrn);
        }
        if (transactionRecord.aid != null) {
            payData.put("Aid", transactionRecord.aid);
        }
        if (transactionRecord.tid != null) {
            payData.put("Tag", transactionRecord.tid);
        }
        if (transactionRecord.cardEntry != null) {
            payData.put("EntryMode", transactionRecord.cardEntry);
        }
        response.put("PayData", payData);
    }

    /**
     * Cancels a card payment using the PayString and Sum from an earlier CARDPAY reply; nothing is
     * added to the response.
     */
    private final void cardReject(JSONObject request, JSONObject response) throws Exception {
        DeviceCommands.rejectNow((byte) 12, (byte) 0, request.getString("PayString"), request.getLong("Sum"));
    }

    /**
     * Handles SALE and REFUND: builds the receipt, refuses it while ToPay is above zero, then
     * prints it through the driver. Without a driver the check is sent through
     * ReceiptPrinter.sendCheck and recorded in the current session, and the reply has only
     * SalesSum and ToPay. With a driver the reply adds Offline, RcptFN, RcptRef, and optionally
     * XML, RcptTxt and PrintError.
     */
    private final void sale(final JSONObject request, JSONObject response, boolean refund) throws Exception {
        boolean returnXml = request.optBoolean("RetXML");
        boolean returnText = request.optBoolean("RetTxt");
        boolean doPrint = request.optBoolean("DoPrint");
        boolean primary = !request.optBoolean("SecondPrinter");
        if (!ReceiptPrinter.isPrintAllowed()) {
            primary = true;
        }
        int lineWidth = request.optInt("LineWidth", 0);
        if (lineWidth < 20 || lineWidth > 200) {
            lineWidth = 0;
        }
        CacheSyncer checkSession = this.buildReceipt(request, response, refund, primary);
        // ToPay above zero means the payments do not cover the receipt; a ToPay of 0 or less is
        // accepted.
        if (checkSession.totals.toPay > 0L) {
            throw new Exception("Check not paid");
        }
        RemotePrinter driver = ReceiptPrinter.getStatus(primary);
        RemotePrinter.Result result;
        if (driver == null) {
            ReceiptPrinter.sendCheck(checkSession.totals, primary);
            AppContext.checkSession.addReceipt(checkSession.totals.document, null, primary);
            result = null;
        } else {
            result = driver.printReceipt(checkSession.totals.document, lineWidth, false, true);
        }
        if (result == null) {
            return;
        }
        // The printed check is kept for the copy screens.
        checkSession.storeCheck(result, (byte) checkSession.mode, primary);
        // RcptRef is the check reference built from the printed check data; the same reference
        // feeds the QR image shown when Msg is given.
        response.put("Offline", result.offline);
        response.put("RcptFN", result.fiscalNumber);
        response.put("RcptRef", FiscalReportBase.buildCheckUrlFromLine(result.checkData));
        if (returnXml) {
            response.put("XML", result.xml);
        }
        if (returnText && result.lines != null) {
            if (lineWidth == 0) {
                try {
                    // This handler asks the driver for its receipt width with true, while the
                    // report handlers pass false.
                    lineWidth = driver.getWidth(true);
                } catch (Exception exception) {}
            }
            int width = lineWidth <= 0 ? 32 : lineWidth;
            response.put("RcptTxt", this.buildTextLines(result.lines, width));
        }
        if (doPrint && result.lines != null) {
            String message = request.optString("Msg", null);
            final String fiscalNumber = result.fiscalNumber;
            String printError = "";
            // With Msg the reply does not wait for the paper copy: PrintError is always empty, and
            // printing happens only when the dialog's first button is pressed, with errors shown
            // in a dialog. Delay is in seconds, so a missing Delay gives a timeout of 0.
            if (message != null) {
                final RemotePrinter.Result printed = result;
                Dialogs.showImageMessage(message, false, FiscalReportBase.makeQrBitmap(FiscalReportBase.buildCheckUrlFromLine(result.checkData)), new Dialogs.DialogCallback() {
                    {
                        dismissOnPause = true;
                        cancelable = true;
                        timeoutMillis = request.optLong("Delay") * 1000L;
                    }

                    @Override
                    void onButton0() {
                        try {
                            ReceiptPrinter.printListSynced(true, printed.lines, true, fiscalNumber, true);
                        } catch (Exception exception) {
                            Dialogs.showErrorFromException(exception);
                        }
                    }
                });
                response.put("PrintError", "");
                return;
            }
            try {
                ReceiptPrinter.printListSynced(true, result.lines, true, fiscalNumber, true);
            } catch (Exception exception) {
                printError = StringUtils.errorMessage(exception);
            }
            response.put("PrintError", printError);
        }
    }

    /**
     * Reports and clears the click counter, adds the seconds since the shift opened (0 without a
     * shift open record), and the device's local time. Time is UTC seconds plus the zone offset,
     * and DayTime is the remainder of a day: for example, a localTime of 90000 gives DayTime 3600,
     * that is 01:00.
     */
    private final void getClicks(JSONObject request, JSONObject response) throws JSONException {
        response.put("Count", requestCount);
        if (requestCount != 0) {
            response.put("LastX", lastX);
            response.put("LastY", lastY);
        }
        requestCount = 0;
        long now = System.currentTimeMillis() / 1000L;
        CacheSyncer.Barcode shiftOpen = AppContext.checkSession.shiftOpenRecord;
        if (shiftOpen == null) {
            response.put("ShiftTime", 0);
        } else {
            response.put("ShiftTime", now - shiftOpen.time / 1000L);
        }
        long localTime = now + TimeZone.getDefault().getOffset(1000L * now) / 1000;
        response.put("Time", localTime);
        response.put("DayTime", localTime - localTime / 86400L * 24L * 3600L);
    }

    /**
     * Returns the profile settings as one XML string under "Config".
     */
    private final void getConfig(JSONObject request, JSONObject response) throws JSONException {
        response.put("Config", SettingsFragment.buildXml(AppContext.profilePrefs));
    }

    /**
     * Writes the stored goods list with the same keys that setGoodsList reads; ClassCode and
     * Folder are left out when they are unset.
     */
    private final void getGoodsList(JSONObject request, JSONObject response) throws JSONException {
        JSONArray jSONArray = new JSONArray();
        int n = AppContext.sessionManager.size();
        for (int i = 0; i < n; ++i) {
            JSONObject item = new JSONObject();
            Basket.ItemRecord itemRecord = AppContext.sessionManager.readRecord(i);
            item.put("Code", itemRecord.id);
            item.put("Name", itemRecord.name);
            item.put("Barcode", itemRecord.code);
            item.put("Qnty", itemRecord.counter);
            item.put("Price", itemRecord.stock);
            item.put("Dep", itemRecord.department);
            item.put("Tax", itemRecord.tax);
            item.put("Div", itemRecord.taxable);
            if (itemRecord.label != null) {
                item.put("ClassCode", itemRecord.label);
            }
            item.put("IsFolder", (itemRecord.flags & 1) != 0);
            if (itemRecord.linkId != 0) {
                item.put("Folder", itemRecord.linkId);
            }
            jSONArray.put(item);
        }
        response.put("GoodsList", jSONArray);
    }

    /**
     * Returns records of a stored protocol, or of the live session when ProtName is missing or
     * empty. Folder and file names go through resolveInside, so they must stay inside the
     * processed data folder. FromRecord sets the first record index, which lets a client fetch
     * only records added since its last call.
     */
    private final void getProtocol(JSONObject request, JSONObject response) throws Exception {
        String protocolName = request.optString("ProtName", null);
        CacheSyncer protocol;
        if (protocolName != null && !protocolName.isEmpty()) {
            File folder = this.resolveInside(AppContext.getProfileSubdir(AppContext.dataFolderName + AppContext.processedName), request.getString("ProtFolder"));
            protocol = new CacheSyncer();
            File protocolFile = this.resolveInside(folder, protocolName);
            if (!protocolFile.exists()) {
                throw new Exception("Protocol not found");
            }
            String loadError = protocol.loadFile(protocolFile);
            if (loadError != null) {
                throw new Exception(loadError);
            }
        } else {
            protocol = AppContext.checkSession;
        }
        this.putProtocolTimes(protocol, response);
        JSONArray array = new JSONArray();
        for (int i = request.optInt("FromRecord"); i < protocol.recordCount; ++i) {
            CacheSyncer.Barcode barcode = protocol.getRecord(i);
            JSONObject record = new JSONObject();
            record.put("RecordId", i);
            // barcode.type is a signed byte, so the mask reports it as 0..255; the cases below
            // match only the listed positive values, and other types get just RecordId and
            // RecordType.
            record.put("RecordType", barcode.type & 0xff);
            switch (barcode.type) {
                case 1:
                case 2:
                case 66:
                    record.put("LocalCode", barcode.localCode);
                    record.put("Count", barcode.count);
                    record.put("Price", barcode.price);
                    break;
                case 3:
                case 5:
                    record.put("Percent", (int) barcode.percent);
                    break;
                case 4:
                case 6:
                    record.put("Sum", barcode.sum);
                    record.put("InfoType", barcode.infoType);
                    break;
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                    record.put("Sum", barcode.sum);
                    if (barcode.type == 10) {
                        record.put("OddMoney", barcode.oddMoney);
                    }
                    if (barcode.text != null && !barcode.text.isEmpty()) {
                        record.put("Text", barcode.text);
                    }
                    break;
                case 16:
                    record.put("CardId", barcode.cardId);
                    record.put("CardGroup", barcode.cardGroup);
                    break;
                // Type 32 is the receipt header written by buildReceipt; CheckType is 1 for a
                // refund.
                case 32:
                    this.putDate(barcode.time, "DateTime", record);
                    record.put("CheckType", (int) barcode.checkType);
                    break;
                case 33:
                    this.putDate(barcode.time, "DateTime", record);
                    record.put("CheckNumber", barcode.checkNumber);
                    break;
                // infoType packs the tax index in its low three bits and the department in the
                // next four. For example, infoType 42 (binary 101010) gives Tax 2 and Dep 5.
                case 34:
                    record.put("LocalCode", barcode.localCode);
                    record.put("Count", barcode.count);
                    record.put("Price", barcode.price);
                    record.put("DiscountSum", barcode.discountSum);
                    record.put("Sum", barcode.sum);
                    record.put("Tax", barcode.infoType & 7);
                    record.put("Dep", barcode.infoType >> 3 & 0xf);
                    break;
                // Types 35 and 36 are the cash in and cash out records that inOut appends.
                case 35:
                case 36:
                    this.putDate(barcode.time, "DateTime", record);
                    record.put("Sum", barcode.sum);
                    break;
                case 37:
                case 38:
                    this.putDate(barcode.time, "DateTime", record);
                    record.put("InfoType", barcode.infoType);
                    if (barcode.text != null && !barcode.text.isEmpty()) {
                        record.put("Text", barcode.text);
                    }
                    break;
                case 39:
                    record.put("CurrentCheck", barcode.currentCheck & 0xffff);
                    break;
                case 48:
                    this.putDate(barcode.time, "DateTime", record);
                    record.put("LoginId", barcode.loginId & 0xff);
                    break;
                case 49:
                case 50:
                case 51:
                    this.putDate(barcode.time, "DateTime", record);
                    break;
                case 64:
                    this.putDate(barcode.time, "DateTime", record);
                    record.put("DocType", barcode.docType);
                    if (barcode.text != null && !barcode.text.isEmpty()) {
                        record.put("Text", barcode.text);
                    }
                    break;
                case 70: {
                    Basket.ItemRecord itemRecord = barcode.item;
                    record.put("LocalCode", itemRecord.id);
                    record.put("Name", itemRecord.name);
                    record.put("Tax", itemRecord.tax);
                    record.put("Dep", itemRecord.department);
                    record.put("Div", itemRecord.taxable);
                    if (itemRecord.counter != 0L) {
                        record.put("Count", itemRecord.counter);
                    }
                    if (itemRecord.stock != 0L) {
                        record.put("Price", itemRecord.stock);
                    }
                    if (itemRecord.code != 0L) {
                        record.put("Barcode", itemRecord.code);
                    }
                    break;
                }
                case 127:
                    record.put("InfoType", barcode.infoType);
                    record.put("InfoData", barcode.infoData);
                    break;
                default:
                    break;
            }
            array.put(record);
        }
        response.put("Protocol", array);
    }

    /**
     * Lists only the subdirectory names of the processed data folder; plain files are skipped.
     */
    private final void getProtFolders(JSONObject request, JSONObject response) throws JSONException {
        JSONArray jSONArray = new JSONArray();
        File[] arrfile = AppContext.getProfileSubdir(AppContext.dataFolderName + AppContext.processedName).listFiles();
        for (int i = 0; i < arrfile.length; ++i) {
            if (arrfile[i].isDirectory()) {
                jSONArray.put(arrfile[i].getName());
            }
        }
        response.put("ProtFolders", jSONArray);
    }

    /**
     * Lists the protocols in one processed folder with their names and the four times from
     * putProtocolTimes.
     */
    private final void getProtocols(JSONObject request, JSONObject response) throws Exception {
        JSONArray jSONArray = new JSONArray();
        File folder = this.resolveInside(AppContext.getProfileSubdir(AppContext.dataFolderName + AppContext.processedName), request.getString("ProtFolder"));
        for (CacheSyncer protocol : CacheSyncer.listProtocols(folder, true)) {
            JSONObject item = new JSONObject();
            item.put("Name", protocol.name);
            this.putProtocolTimes(protocol, item);
            jSONArray.put(item);
        }
        response.put("Protocols", jSONArray);
    }

    /**
     * Resolves name under base and throws "Invalid path" unless the canonical result is base
     * itself or lies below it. The prefix ends in a separator, so a sibling directory whose name
     * starts with base's name does not pass, and a name such as "../x" is rejected.
     */
    private File resolveInside(File base, String name) throws IOException {
        File file = new File(base, name);
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
            throw new IOException("Invalid path");
        }
        return file;
    }

    /**
     * Moves the app's task to the background; the reply is sent whether or not an activity exists.
     */
    private final void goBack(JSONObject request, JSONObject response) {
        Activity activity = AppContext.activity;
        if (activity == null) {
            return;
        }
        activity.moveTaskToBack(true);
    }

    /**
     * Records a cash in (positive Sum) or cash out (zero or negative Sum) and prints it through
     * the driver when there is one, or sends the amount when there is not. The session record is
     * appended only after that call returns, so a failure there leaves no record. The reply fields
     * come only from the driver's result.
     */
    private final void inOut(JSONObject request, JSONObject response) throws Exception {
        boolean returnXml = request.optBoolean("RetXML");
        boolean returnText = request.optBoolean("RetTxt");
        boolean doPrint = request.optBoolean("DoPrint");
        boolean primary = !request.optBoolean("SecondPrinter");
        if (!ReceiptPrinter.isPrintAllowed()) {
            primary = true;
        }
        int lineWidth = request.optInt("LineWidth", 0);
        if (lineWidth < 20 || lineWidth > 200) {
            lineWidth = 0;
        }
        long sum = request.getLong("Sum");
        RemotePrinter driver = ReceiptPrinter.getStatus(primary);
        RemotePrinter.Result result;
        if (driver == null) {
            ReceiptPrinter.sendAmount(sum, primary);
            result = null;
        } else {
            result = driver.printCashInOut(sum, lineWidth, false);
        }
        CacheSyncer.Barcode barcode = new CacheSyncer.Barcode();
        int recordType;
        // The record keeps the absolute amount and the direction in its type: Sum 300 gives type
        // 35 with 300, and Sum -300 gives type 36 with 300.
        if (sum > 0L) {
            recordType = 35;
        } else {
            sum = -sum;
            recordType = 36;
        }
        barcode.type = (byte) recordType;
        barcode.sum = sum;
        // As with payments, infoType 0 marks the primary printer and 1 the second.
        barcode.infoType = (byte) (primary ? 0 : 1);
        barcode.time = System.currentTimeMillis();
        AppContext.checkSession.appendRecord(barcode);
        if (result != null) {
            response.put("Offline", result.offline);
            String fiscalNumber = result.fiscalNumber;
            if (fiscalNumber != null) {
                response.put("RcptFN", fiscalNumber);
            }
            if (returnXml) {
                String xml = result.xml;
                if (xml != null) {
                    response.put("XML", xml);
                }
            }
            if (returnText && result.lines != null) {
                if (lineWidth == 0) {
                    try {
                        lineWidth = driver.getWidth(false);
                    } catch (Exception exception) {}
                }
                int width = lineWidth <= 0 ? 32 : lineWidth;
                response.put("RcptTxt", this.buildTextLines(result.lines, width));
            }
            if (doPrint) {
                ArrayList lines = result.lines;
                if (lines != null) {
                    String printError;
                    try {
                        ReceiptPrinter.printListSynced(true, lines, false, result.fiscalNumber, true);
                        printError = "";
                    } catch (Exception exception) {
                        printError = StringUtils.errorMessage(exception);
                    }
                    response.put("PrintError", printError);
                }
            }
        }
    }

    /**
     * Shows Msg in a dialog and returns at once; the reply does not wait for the dialog. Delay is
     * in seconds, and a missing Delay gives a timeout of 0.
     */
    private final void showMessage(final JSONObject request, JSONObject response) {
        Dialogs.showMessageWithCallback(request.optString("Msg", ""), new Dialogs.DialogCallback() {
            {
                dismissOnPause = true;
                cancelable = true;
                timeoutMillis = request.optLong("Delay") * 1000L;
            }
        });
    }

    /**
     * Answers a CORS preflight so that browser pages from any origin may send POST with a
     * Content-Type header. The request headers are not read, and serve closes the socket right
     * after.
     */
    private final void sendOptionsResponse(InputStream inputStream, OutputStream outputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byteArrayOutputStream.write("HTTP/1.1 200 OK\r\n".getBytes());
        byteArrayOutputStream.write("Access-Control-Allow-Origin: *\r\n".getBytes());
        byteArrayOutputStream.write("Access-Control-Allow-Headers: Origin, Content-Type\r\n".getBytes());
        byteArrayOutputStream.write("Access-Control-Allow-Methods: POST\r\n".getBytes());
        byteArrayOutputStream.write("Connection: close\r\n".getBytes());
        byteArrayOutputStream.write("\r\n".getBytes());
        outputStream.write(byteArrayOutputStream.toByteArray());
    }

    /**
     * Prints a report for a date range on the primary printer only. Each bound comes from epoch
     * seconds (DateFrom, DateTo) or, when that is missing or 0 or less, from the required text
     * field parsed by parseDate. Without a driver the request fails with "No fiscal client".
     */
    private final void periodReport(JSONObject request, JSONObject response) throws Exception {
        boolean returnText = request.optBoolean("RetTxt");
        boolean doPrint = request.optBoolean("DoPrint");
        boolean shortForm = request.optBoolean("ShortForm");
        int lineWidth = request.optInt("LineWidth", 0);
        if (lineWidth < 20 || lineWidth > 200) {
            lineWidth = 0;
        }
        // Seconds are converted to milliseconds to match parseDate's result; for example, DateFrom
        // 60 becomes 60000.
        long dateFrom = request.optLong("DateFrom") * 1000L;
        if (dateFrom <= 0L) {
            dateFrom = this.parseDate(request.getString("DateFromTxt"));
        }
        long dateToValue = request.optLong("DateTo") * 1000L;
        long dateTo = dateToValue <= 0L ? this.parseDate(request.getString("DateToTxt")) : dateToValue;
        RemotePrinter driver = ReceiptPrinter.getStatus(true);
        if (driver == null) {
            throw new Exception("No fiscal client");
        }
        RemotePrinter.Result result = driver.printPeriodReport(shortForm, dateFrom, dateTo, lineWidth, false);
        if (returnText && result.lines != null) {
            if (lineWidth == 0) {
                try {
                    lineWidth = driver.getWidth(false);
                } catch (Exception exception) {}
            }
            int width = lineWidth <= 0 ? 32 : lineWidth;
            response.put("RcptTxt", this.buildTextLines(result.lines, width));
        }
        if (doPrint) {
            ArrayList lines = result.lines;
            if (lines != null) {
                String printError;
                try {
                    ReceiptPrinter.printListSynced(true, lines, false, result.fiscalNumber, true);
                    printError = "";
                } catch (Exception exception) {
                    printError = StringUtils.errorMessage(exception);
                }
                response.put("PrintError", printError);
            }
        }
    }

    /**
     * Prints client-supplied lines, taking the same JSON form that buildTextLines produces: Bold
     * maps to italic and QR to a hidden line. An empty spacer line always goes first. When any
     * line is a QR line, the last one's text is shown as a QR image and printing waits for the
     * dialog's first button; otherwise printing happens at once and its error goes into
     * PrintError.
     */
    private final void printReceiptText(final JSONObject request, JSONObject response) throws JSONException {
        boolean secondPrinter = request.optBoolean("SecondPrinter");
        // Equivalent to: primary unless printing is allowed and SecondPrinter is set.
        final boolean primary = !(!ReceiptPrinter.isPrintAllowed() ? false : secondPrinter);
        JSONArray jSONArray = request.getJSONArray("RcptTxt");
        final ArrayList<PrintLine> arrayList = new ArrayList<PrintLine>();
        String printError = "";
        PrintLine firstLine = new PrintLine("");
        firstLine.spacer = true;
        arrayList.add(firstLine);
        String qrText = null;
        for (int i = 0; i < jSONArray.length(); ++i) {
            JSONObject item = jSONArray.getJSONObject(i);
            String text = item.getString("Text");
            PrintLine printLine = new PrintLine(text);
            printLine.italic = item.optBoolean("Bold");
            if (printLine.hidden = item.optBoolean("QR")) {
                qrText = text;
            }
            arrayList.add(printLine);
        }
        if (qrText != null) {
            Dialogs.showImageMessage(request.optString("Msg", null), false, FiscalReportBase.makeQrBitmap(qrText), new Dialogs.DialogCallback() {
                {
                    dismissOnPause = true;
                    cancelable = true;
                    timeoutMillis = request.optLong("Delay") * 1000L;
                }

                @Override
                void onButton0() {
                    try {
                        ReceiptPrinter.printListSynced(primary, arrayList, false, null, true);
                    } catch (Exception exception) {
                        Dialogs.showErrorFromException(exception);
                    }
                }
            });
            response.put("PrintError", "");
            return;
        }
        try {
            ReceiptPrinter.printListSynced(primary, arrayList, false, null, true);
        } catch (Exception exception) {
            printError = StringUtils.errorMessage(exception);
        }
        response.put("PrintError", printError);
    }

    /**
     * Starts the server thread only when the server type setting is 2 or 4, admin mode is off and
     * no server thread is recorded. The id is stored before start, so serve's first check already
     * matches.
     */
    @Override
    final void resume() {
        try {
            int n = AppContext.serverType;
            if (n != 2 && n != 4 || SettingsFragment.adminMode) {
                return;
            }
            if (this.serverThreadId != 0L) {
                return;
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    JsonServer.this.serve();
                }
            });
            this.serverThreadId = thread.getId();
            thread.start();
        } catch (Exception exception) {
            Dialogs.showError("JSONServer: " + StringUtils.errorMessage(exception));
        }
    }

    /**
     * Clearing the id first retires the current loop; closing the socket then wakes a blocked
     * accept, so the thread sees the change and returns. A thread waiting in the IP prompt returns
     * false once the dialog wakes it.
     */
    @Override
    final void onReset() {
        this.serverThreadId = 0L;
        try {
            ServerSocket socket = this.serverSocket;
            this.serverSocket = null;
            if (socket != null) {
                socket.close();
            }
        } catch (Exception exception) {}
    }
}
