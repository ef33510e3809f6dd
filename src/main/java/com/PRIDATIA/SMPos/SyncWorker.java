/*
 * Runs a background thread that exchanges data with an HTTPS server. It uploads device status and
 * protocol files, downloads goods, price and counter data files, and synchronises per-profile
 * settings in both directions. postRequest posts each JSON request, built from profile
 * preferences, as a multipart form with an optional binary part, and returns either parsed JSON or
 * raw bytes. start stores the new thread's id in workerId, and each step compares its own id with
 * workerId, returning once stop or a newer start has replaced it. The thread sleeps on lock and is
 * woken by syncNow, document or session events, or a timer; each wake runs one full runSync pass
 * in a fixed order.
 */
package com.PRIDATIA.SMPos;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Random;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class SyncWorker extends TaskStages {
    /**
     * One server reply. For JSON replies, json is the parsed body. For binary replies, json is a
     * new object carrying "size" and "date" taken from headers, and data holds the bytes; data
     * stays null otherwise.
     */
    private static final class Response {
        JSONObject json;
        byte[] data = null;
    }

    /**
     * Monitor the worker thread waits on; wakeRequested, running and the final clearing of
     * workerId are changed while holding it, and event methods notify it.
     */
    private final Object lock = new Object();
    /**
     * Id of the thread that owns the work, with 0 meaning none. A worker whose id no longer
     * matches stops at its next check, and postStatus drops its messages.
     */
    private long workerId = 0;
    /**
     * Lets a wake-up that arrives while a pass is running survive: the loop skips waiting when
     * this is already true and clears it before the next pass.
     */
    private boolean wakeRequested = false;
    /**
     * True while a pass runs after a wait; syncNow only requests a wake when this is false.
     */
    private boolean running = false;
    private int callCount = 0;
    private boolean pendingCurrentSend = true;
    private Dialogs progressDialog = null;
    private String serverUrl = null;
    /**
     * Snapshot of the CacheSyncer counts taken in sendCurrentPrt; a zero fiscalCount skips the
     * upload.
     */
    private int fiscalCount, fiscalLimit;
    /**
     * Per-pass flags reset at the start of runSync. goodsFetched makes downloadCounters skip its
     * date check, paramsChanged triggers a session reload in runSync, and goodsDownloaded selects
     * the final status text.
     */
    private boolean restartFlag, goodsFetched, paramsChanged, goodsDownloaded;

    private static final Charset utf8 = Charset.forName("UTF-8");

    /**
     * Takes the text after "charset=" up to the next semicolon, so "application/json;
     * charset=ISO-8859-1; x=y" yields ISO-8859-1. Falls back to UTF-8 when there is no charset,
     * the content type is null, or Charset.forName rejects the name, because the exception is
     * swallowed.
     */
    private static Charset parseCharset(String contentType) {
        try {
            if (contentType.contains("charset=")) {
                String ct = contentType.substring(contentType.indexOf("charset=") + 8);
                if (ct.contains(";")) {
                    ct = ct.substring(0, ct.indexOf(";"));
                }
                if (ct.equals("UTF-8")) {
                    return utf8;
                }
                return Charset.forName(ct);
            }
        } catch (Exception ex) {
        }
        return utf8;
    }

    /**
     * Reads to end of stream into a buffer that starts at 1024 bytes and doubles whenever it is
     * full, then trims to the bytes read. A ProtocolException ends reading but keeps what was
     * already received. Returns null rather than an empty array when nothing was read. Example:
     * 2500 bytes fill 1024, grow to 2048, fill, grow to 4096, then end with off at 2500.
     */
    private static byte[] readAll(InputStream is) throws IOException {
        int sz = 1024, l;
        byte[] buf = new byte[sz];
        int off = 0;
        do {
            try {
                l = is.read(buf, off, sz - off);
            } catch (ProtocolException pe) {
                break;
            }
            if (l <= 0)
                break;
            off += l;
            if (off == sz) {
                // sz is doubled before the copy, so sz / 2 is the old size, which equals the
                // number of bytes held.
                byte[] nb = new byte[sz *= 2];
                System.arraycopy(buf, 0, nb, 0, sz / 2);
                buf = nb;
            }
        } while (true);
        if (off == 0)
            return null;
        byte[] ret = new byte[off];
        System.arraycopy(buf, 0, ret, 0, off);
        return ret;
    }

    private JSONObject createRequest(int reqType) throws JSONException {
        return createRequestWithPrefs(reqType, AppContext.profilePrefs);
    }

    /**
     * Every request carries reqType plus UID, the lowercased section, the password, the device
     * name and the license from prefs; each missing setting becomes an empty string.
     */
    private JSONObject createRequestWithPrefs(int reqType, SharedPreferences prefs) throws JSONException {
        JSONObject jo = new JSONObject();
        jo.put("reqType", reqType);
        jo.put("UID", prefs.getString(String.valueOf(SettingsFragment.SettingKeys.serverUid.code), ""));
        jo.put("section", prefs.getString(String.valueOf(SettingsFragment.SettingKeys.serverSection.code), "").toLowerCase());
        jo.put("psw", prefs.getString(String.valueOf(SettingsFragment.SettingKeys.serverPassword.code), ""));
        jo.put("device", prefs.getString(String.valueOf(SettingsFragment.SettingKeys.serverDevName.code), ""));
        jo.put("lic", prefs.getString(String.valueOf(SettingsFragment.SettingKeys.dsLicense.code), ""));
        return jo;
    }

    // request type:
    // 1 - printer status
    // 2 - goods list (date)
    // 3 - goods list (data)
    // 4 - prt status on server (size)
    // 5 - prt upload
    // 7 - parameters
    // 8 - parameters (upload)
    // 9 - parameter list
    // 10 - sales counters (date)
    // 11 - sales counters (data)
    // 12 - goods list (upload)
    // 13 - goods prices (date)
    // 14 - goods prices (data)

    private Response postRequest(String request, byte[] b_data) throws Exception {
        // Builds the whole multipart body in memory before connecting: a "json" part with the
        // request text, a "data" part when b_data is non-null, then the closing boundary. On 2xx,
        // a JSON body must parse and hold code 0, and an octet-stream body is returned as data;
        // any other content type or status throws. Errors are kept in mex so that streams and the
        // connection are closed before rethrowing.
        HttpsURLConnection conn = null;
        InputStream response = null;
        OutputStream out = null;
        Response r = null;
        Exception mex = null;
        ByteArrayOutputStream bbs = new ByteArrayOutputStream();
        byte[] buf;

        try {
            // The URL is chosen once and then cached in the field; the debug endpoint is used only
            // while a file named httpdebug exists in the data directory.
            if (serverUrl==null) {
                serverUrl = new File(AppContext.getDataDirectory(),"httpdebug").exists() ?
                        "https://dev.pos-server.example/deviceapi" : "https://pos-server.example/deviceapi";
            }

            URL url = new URL(serverUrl);
            conn = (HttpsURLConnection) url.openConnection();

            conn.setConnectTimeout(AppContext.serverTimeout);
            conn.setReadTimeout(AppContext.serverTimeout);
            conn.setUseCaches(false);
            conn.setAllowUserInteraction(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");

            // The boundary is "+-+-+" followed by 10 random bytes in unpadded Base64, which makes
            // it unlikely to occur inside the payload.
            byte rnd[] = new byte[10];
            new Random().nextBytes(rnd);
            String boundary = "+-+-+" + Base64.encodeToString(rnd, Base64.NO_PADDING | Base64.NO_WRAP), ds;
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            ds = "--" + boundary + "\r\n" +
                    "Content-Disposition: form-data; name=\"json\"\r\n";
            ds += "Content-type: application/json\r\n\r\n";
            bbs.write((ds + request + "\r\n").getBytes(AppContext.defaultCharset));
            if (b_data != null) {
                ds = "--" + boundary + "\r\n" +
                        "Content-Disposition: form-data; name=\"data\"; filename=\"data.dat\"\r\n";
                ds += "Content-type: application/octet-stream\r\n";
                bbs.write((ds + "\r\n").getBytes(AppContext.defaultCharset));
                bbs.write(b_data);
                bbs.write("\r\n".getBytes(AppContext.defaultCharset));
            }
            ds = "--" + boundary + "--";
            bbs.write(ds.getBytes(AppContext.defaultCharset));

            int statusCode;
            String contentType;
            try {
                conn.connect();
                out = conn.getOutputStream();
                out.write(bbs.toByteArray());
                statusCode = conn.getResponseCode();
                contentType = conn.getContentType();
            } catch (SocketTimeoutException ex1) {
                throw new Exception(AppContext.getResourceString(R.string.e_timeout));
            }
            if (contentType == null) contentType = "";

            String msg = null;
            // Any status from 200 to 299 counts as success; an empty success body makes readAll
            // return null and is reported as a bad server answer.
            if (statusCode / 100 == 2) {
                response = conn.getInputStream();
                if ((buf = readAll(response)) == null)
                    throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));

                if (contentType.contains("application/json")) {
                    r = new Response();
                    // Read text message from server
                    String json = new String(buf, parseCharset(contentType));
                    int code;
                    try {
                        r.json = new JSONObject(json);
                        code = r.json.getInt("code");
                    } catch (Exception ex) {
                        throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer) + " (json)");
                    }
                    // A nonzero code is a server-side failure; for example, code 3 with message
                    // "x" throws "x (3)".
                    if (code != 0)
                        throw new Exception(r.json.optString("message",
                                "Unknown error") + " (" + code + ")");
                } else if (contentType.contains("application/octet-stream")) {
                    r = new Response();
                    r.data = buf;
                    r.json = new JSONObject();
                    int dataSize = 0;
                    try {
                        // The size header is optional, and 0 or absent skips the length check
                        // below. A missing or non-numeric date header leaves "date" unset, so
                        // callers read 0 through optLong.
                        dataSize = conn.getHeaderFieldInt("X-PGL-Size", 0);
                        r.json.put("size", dataSize);
                        r.json.put("date", Long.valueOf(conn.getHeaderField("X-PGL-Datetime")));
                    } catch (Exception ex) {
                    }
                    if (dataSize != 0 && dataSize != buf.length)
                        throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer) + " (data size)");
                } else {
                    new String(buf, parseCharset(contentType));
                    throw new Exception(AppContext.getResourceString(R.string.eet_err_server_answer));
                }
            } else { //Error
                // The body is read as the error text only for text/plain; otherwise the HTTP
                // reason phrase is used, giving e.g. "Https error 404 Not Found".
                if (contentType.contains("text/plain"))
                    try {
                        byte[] errb = readAll(response = conn.getErrorStream());
                        msg = new String(errb, parseCharset(contentType));
                    } catch (Exception ex) {
                    }
                if (msg == null)
                    msg = conn.getResponseMessage();
                if (msg != null)
                    msg = " " + msg;
                throw new Exception("Https error " + statusCode + (msg != null ? msg : ""));
            }
        } catch (Exception ex) {
            mex = ex;
        } finally {
            // response may be the error stream assigned above, so it is closed here as well.
            if (response != null) {
                try {
                    response.close();
                } catch (Exception ex) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ex) {
                }
            }
            if (conn != null)
                try {
                    conn.disconnect();
                } catch (Exception ex) {
                }
        }
        if (mex != null)
            throw mex;
        return r;
    }

    /**
     * A length of 0 means use the file's current size, and when that is also 0 no request is made.
     * With ifNewer false, the server is first asked (type 4) for its stored size. With ifNewer
     * true that check is skipped. Only length bytes are read and sent (type 5), so bytes appended
     * afterwards wait for a later pass.
     */
    private void uploadFile(File file, long length, boolean ifNewer) throws Exception {
        if (length == 0)
            length = file.length();
        if (length == 0)
            return;
        JSONObject jo;
        byte[] b;
        if (!ifNewer) { // skip if the server copy is not smaller
            jo = createRequest(4);
            jo.put("prt", file.getName());
            Response r = postRequest(jo.toString(), null);
            if (r.json.getLong("size") >= length)
                return;
        }
        b = new byte[(int) length];
        InputStream fi = null;
        try {
            fi = new FileInputStream(file);
            fi.read(b);
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (Exception ex) {
                }
            }
        }
        jo = createRequest(5);
        jo.put("prt", file.getName());
        postRequest(jo.toString(), b);
    }

    /**
     * The rename with an added 's' runs only after uploadFile returns, so a failed upload leaves
     * the name unchanged and the file is retried on the next pass. The new 13-character name drops
     * out of the sendPrtFiles filter and is what findPendingError looks for.
     */
    private void sendPendingFile(long id, File fromDir, String name) throws Exception {
        if (workerId != id)
            return;
        File file = new File(fromDir, name);
        uploadFile(file, 0, false);
        postStatus(id, AppContext.getResourceString(R.string.ids_protsent) + " - " + fromDir.getName() + "/" + name);
        file.renameTo(new File(fromDir, name + 's')); //mark as sent
    }

    /**
     * Sends only names of exactly 12 characters whose bytes 8 to 11, after case folding, equal
     * mask; other names are skipped. It checks workerId before each file.
     */
    private void sendPrtFiles(long id, File fromDir) throws Exception {
        byte[] mask = new byte[]{46, 112, 114, 116}, fext;
        for (String fn : fromDir.list()) {
            if (workerId != id)
                return;
            // *.prt pass only
            if (fn.length() != 12)
                continue;
            fext = fn.getBytes(AppContext.defaultCharset);
            // OR-ing 0x20 sets the ASCII lowercase bit, so uppercase letters in the name still
            // match the lowercase mask.
            for (int i = 0; i < 12; i++)
                fext[i] |= 0x20;
            if (!(fext[8] == mask[0] && fext[9] == mask[1] && fext[10] == mask[2] && fext[11] == mask[3]))
                continue;
            sendPendingFile(id, fromDir, fn);
        }
    }

    /**
     * Walks each subdirectory of the processed folder and sends its pending files; plain files at
     * that level are ignored.
     */
    private void sendAllDirs(long id) throws Exception {
        File prtdir = AppContext.getProfileSubdir(AppContext.dataFolderName + AppContext.processedName);
        for (File f : prtdir.listFiles()) {
            if (workerId != id)
                return;
            if (!f.isDirectory())
                continue;
            sendPrtFiles(id, f);
        }
    }

    /**
     * The Runnable runs on the main thread, and the workerId check there drops messages from a
     * worker that was stopped or replaced after posting. It updates the manual-sync dialog when
     * one is open, then shows the "conn" dialog; exceptions are swallowed so a status update
     * cannot throw on the main thread.
     */
    private void postStatus(final long id, final String text) {
        MainController.postToMain(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        if (workerId == id) {
                            if (progressDialog != null)
                                progressDialog.setProgressMessage(text);
                            MainController.showDialog("conn", text);
                        }
                    }
                } catch (Exception ex) {
                }
            }
        });
    }

    /**
     * Unless goods were fetched in this pass, it asks for the server date (type 10, seconds
     * converted to milliseconds) and returns unless it is later than sessionManager.lastCode.
     * After a goods download the check is skipped, because downloadGoods deleted the counts file.
     * The data (type 11) is then written to the counts file and the goods basket is reloaded from
     * disk.
     */
    private void downloadCounters(long id) throws Exception {
        if (workerId != id)
            return;
        // Check date
        Response r;
        long locDate = 0, dataDate = 0;
        if (!goodsFetched) {
            postStatus(id, AppContext.getResourceString(R.string.ids_loadcounts));
            r = postRequest(createRequest(10).toString(), null);
            if (workerId != id)
                return;
            locDate = r.json.getLong("dateTime") * 1000;
            dataDate = AppContext.sessionManager.lastCode;
            if (locDate <= dataDate)
                return;
        }
        // Download data
        r = postRequest(createRequest(11).toString(), null);
        // Set modified dates
        long srvDate = r.json.optLong("date") * 1000;
        // Keeps the later of the check date and the header date; when the check was skipped,
        // locDate is 0 and the header date wins. Example: check 1000 s gives 1000000 ms, header
        // 900 s gives 900000 ms, so 1000000 is kept.
        locDate = srvDate > locDate ? srvDate : locDate;
        // Writes the timestamp little-endian into bytes 8 to 15 of the data, lowest byte first, so
        // 0x0102 puts 0x02 at byte 8, 0x01 at byte 9 and zeros after; the data must be at least 16
        // bytes long.
        for (int i = 8; i < 16; i++) {
            r.data[i] = (byte) locDate;
            locDate >>= 8;
        }
        File datFile = new File(AppContext.sessionManager.getDataDirectory(), AppContext.countsName);
        OutputStream of = null;
        try {
            datFile.delete();
            of = new FileOutputStream(datFile);
            of.write(r.data);
        } finally {
            if (of != null)
                try {
                    of.close();
                } catch (Exception ex) {
                }
        }
        Basket goods = new Basket();

        // Reaching this point clears paramsChanged, so runSync reloads session data only when
        // counters were not downloaded.
        paramsChanged = false;
        // A recorded error for an already-sent file fails the pass here, after the counts file has
        // already been replaced.
        String emsg = findPendingError();
        if (emsg != null)
            throw new Exception(emsg);
        if ((emsg = goods.loadData()) != null)
            throw new Exception(emsg);
        goods.loadIcons();
        if ((emsg = goods.initializeLocked()) != null)
            throw new Exception(emsg);
    }

    /**
     * Scans the data folder for 13-character names whose bytes 8 to 12, after case folding, equal
     * mask, which are the files renamed after upload. Returns the first error text CacheSyncer
     * reports for one of them, or null.
     */
    private String findPendingError() {
        byte[] mask = new byte[]{46, 112, 114, 116, 115}, fext;
        File dir = AppContext.getProfileSubdir(AppContext.dataFolderName);
        for (String fn : dir.list()) {
            if (fn.length() != 13)
                continue;
            fext = fn.getBytes(AppContext.defaultCharset);
            for (int i = 0; i < 13; i++)
                fext[i] |= 0x20;
            if (!(fext[8] == mask[0] && fext[9] == mask[1] && fext[10] == mask[2] && fext[11] == mask[3] && fext[12] == mask[4]))
                continue;
            String errtext = CacheSyncer.getFileError(fn);
            if (errtext != null)
                return errtext;
        }
        return null;
    }

    /**
     * A server date of 0 means the server holds no goods list. In that case the device sends every
     * processed directory and then uploads its own data file (type 12) instead of downloading,
     * doing nothing more if that file does not exist. Otherwise data (type 3) is downloaded only
     * when the server date in milliseconds is later than sessionManager.timestamp.
     */
    private void downloadGoods(long id) throws Exception {
        if (workerId != id)
            return;
        byte[] b;
        OutputStream of = null;
        long locDate = 0, dataDate = 0;
        Response r;
        // Check date
        postStatus(id, AppContext.getResourceString(R.string.ids_loadgoods));
        r = postRequest(createRequest(2).toString(), null);
        if (workerId != id)
            return;
        long date = r.json.getLong("dateTime");
        if ((locDate = date * 1000) == 0) {
            sendAllDirs(id);
            File f = AppContext.sessionManager.getDataFile();
            if (!f.exists())
                return;
            b = new byte[(int) f.length()];
            InputStream fi = null;
            try {
                fi = new FileInputStream(f);
                fi.read(b);
            } finally {
                if (fi != null) {
                    try {
                        fi.close();
                    } catch (Exception ex) {
                    }
                }
            }
            postRequest(createRequest(12).toString(), b);
            return;
        }
        if (locDate <= (dataDate = AppContext.sessionManager.timestamp))
            return;

        // Download data
        r = postRequest(createRequest(3).toString(), null);
        // Makes downloadCounters fetch counters without comparing dates, since the counts file is
        // deleted below.
        goodsFetched = true;
        // Set modified date
        long srvDate = r.json.optLong("date") * 1000;
        locDate = srvDate > locDate ? srvDate : locDate;
        for (int i = 8; i < 16; i++) {
            r.data[i] = (byte) locDate;
            locDate >>= 8;
        }
        // Removes the old counts file so counters matching the previous goods data are not kept
        // beside the new data.
        new File(AppContext.sessionManager.getDataDirectory(), AppContext.countsName).delete();
        File datFile = new File(AppContext.sessionManager.getDataDirectory(), AppContext.goodsFolderName);
        try {
            datFile.delete();
            of = new FileOutputStream(datFile);
            of.write(r.data);
        } finally {
            if (of != null)
                try {
                    of.close();
                } catch (Exception ex) {
                }
        }
        goodsDownloaded = true;
    }

    /**
     * Follows the same check-then-download pattern with types 13 and 14, comparing against
     * sessionManager.pricesDate. Bytes 8 to 15 receive the check date only, with no header date,
     * and paramsChanged asks runSync to reload the session data.
     */
    private void downloadPrices(long id) throws Exception {
        if (workerId != id)
            return;
        OutputStream of = null;
        long locDate = 0;
        Response r;
        // Check date
        postStatus(id, AppContext.getResourceString(R.string.ids_loadgoods));
        r = postRequest(createRequest(13).toString(), null);
        if (workerId != id)
            return;
        long date = r.json.getLong("dateTime");
        locDate = date * 1000;
        if (locDate <= AppContext.sessionManager.pricesDate)
            return;
        // Download data
        r = postRequest(createRequest(14).toString(), null);
        for (int i = 8; i < 16; i++) {
            r.data[i] = (byte) locDate;
            locDate >>= 8;
        }
        File datFile = new File(AppContext.sessionManager.getDataDirectory(), AppContext.pricesFileName);
        try {
            datFile.delete();
            of = new FileOutputStream(datFile);
            of.write(r.data);
        } finally {
            if (of != null)
                try {
                    of.close();
                } catch (Exception ex) {
                }
        }
        paramsChanged = true;
    }

    /**
     * Skipped until onCurrentChanged or start sets pendingCurrentSend again. It is cleared when
     * the counts are saved and set again if the upload fails, so a failed pass retries next time.
     */
    private void sendCurrentPrt(long id) throws Exception {
        if (workerId != id)
            return;
        if (!pendingCurrentSend)
            return;
        CacheSyncer cs = AppContext.checkSession;
        File file = new File(AppContext.sessionManager.getDataDirectory(), AppContext.currentProtocolName);
        long fileSize;
        // The flag is cleared and the counts and file size are read while holding cs's monitor;
        // the upload afterwards sends only fileSize bytes even if the file has grown.
        synchronized (cs) {
            // Save counts
            pendingCurrentSend = false;
            fiscalLimit = cs.fiscalLimit;
            fiscalCount = cs.fiscalCount;
            fileSize = file.length();
        }
        try {
            // With a zero fiscal count nothing is uploaded, yet the flag stays cleared and the
            // sent status is still posted.
            if (fiscalCount != 0)
                uploadFile(file, fileSize, true);
        } catch (Exception ex) {
            pendingCurrentSend = true;
            throw ex;
        }
        postStatus(id, AppContext.getResourceString(R.string.ids_curprotsent));
    }

    /**
     * Compares the profile's ParamsTimeLong with remoteDate. Newer local settings are exported and
     * uploaded (type 8), then stamped with the dateTime the server returns. Older ones are
     * replaced by the server copy (type 7) and stamped with remoteDate. Equal dates do nothing. A
     * null or empty name uses the global preferences.
     */
    private void syncParam(String name, long remoteDate, SharedPreferences gPrefs, File root) throws Exception {
        // empty name: default profile
        SharedPreferences prefs = gPrefs;
        if (name != null && !name.isEmpty()) {
            prefs = AppContext.getProfilePrefs(name);
            // A remoteDate of -1 marks a profile the server does not list: no directory is made
            // for it, and any local date of 0 or more causes an upload.
            if (remoteDate >= 0)
                new File(root, name).mkdirs();
        }
        long localDate = prefs.getLong("ParamsTimeLong", 0);
        if (localDate > remoteDate) {
            // upload local changes
            JSONObject jo = createRequest(8); //Send
            jo.put("profile", name);
            byte[] bb = SettingsFragment.exportBytes(prefs);
            Response r = postRequest(jo.toString(), bb);
            // set dateTime according to r.json.dateTime
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("ParamsTimeLong", r.json.getLong("dateTime"));
            edit.apply();
            return;
        } else if (localDate < remoteDate && remoteDate > 0) {
            // download out-of-date params from server
            JSONObject jo = createRequest(7); //Get
            jo.put("profile", name);
            Response r = postRequest(jo.toString(), null);
            // A reply without binary data leaves the local settings and their date untouched.
            if (r.data == null)
                return;
            SettingsFragment.importXml(r.data, prefs);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("ParamsTimeLong", remoteDate);
            edit.apply();
            AppContext.loadPreferences(); // engine reloads params here
        }
    }

    /**
     * Fetches the server's profile list using the global preferences (type 9) and syncs each entry
     * in order. It then uploads every local profile directory whose name matches no entry,
     * ignoring case. That second loop does not check workerId.
     */
    private void syncParamList(long id) throws Exception {
        postStatus(id, AppContext.getResourceString(R.string.ids_loadParams));
        SharedPreferences globalPrefs = AppContext.getProfilePrefs(null);
        JSONObject jo = createRequestWithPrefs(9, globalPrefs);
        Response r = postRequest(jo.toString(), null);
        JSONArray pList = r.json.getJSONArray("list");

        File root = AppContext.getProfilesDir();
        for (int i = 0; i < pList.length(); i++) {
            if (workerId != id) {
                return;
            }
            JSONObject pi = pList.getJSONObject(i);
            syncParam(pi.getString("name"), pi.getLong("dateTime"), globalPrefs, root);
        }
        for (File fi : root.listFiles()) {
            if (fi.isDirectory()) {
                String curName = fi.getName();
                int i;
                for (i = 0; i < pList.length(); i++) {
                    if (curName.equalsIgnoreCase(pList.getJSONObject(i).getString("name"))) {
                        break;
                    }
                }
                if (i == pList.length()) { // not in list
                    syncParam(curName, -1, globalPrefs, root);
                }
            }
        }
    }

    /**
     * Opens a progress dialog, then requests a wake only when no pass is running; during a running
     * pass no wake is recorded, and the dialog shows that pass's messages.
     */
    @Override
    void syncNow() {
        // An open progress dialog means a manual sync is already showing, so repeated calls do
        // nothing until its onButton0 clears the field.
        if (!AppContext.serverSpacer || progressDialog != null)
            return;
        if (SettingsFragment.adminMode)
            return;
        progressDialog = Dialogs.showProgressDialog(AppContext.getResourceString(R.string.ids_workerstart),
                new Dialogs.DialogCallback() {
                    @Override
                    void onButton0() {
                        progressDialog = null;
                    }
                });
        synchronized (lock) {
            if (!running) {
                wakeRequested = true;
                lock.notifyAll();
            }
        }
    }

    /**
     * callCount grows on every event, even with syncing switched off; the worker is woken only
     * when serverConnectByCheck is set.
     */
    @Override
    void onDocumentEvent() {
        callCount++;
        if (!AppContext.serverSpacer)
            return;
        if (AppContext.serverConnectByCheck)
            synchronized (lock) {
                wakeRequested = true;
                lock.notifyAll();
            }
    }

    /**
     * Only marks the current protocol for the next pass; it does not wake the worker.
     */
    @Override
    void onCurrentChanged() {
        pendingCurrentSend = true;
        Context context = AppContext.appContext;
    }

    /**
     * Wakes the worker on session events only when serverConnectBySession is set.
     */
    @Override
    void onSessionEvent() {
        if (!AppContext.serverSpacer)
            return;
        if (AppContext.serverConnectBySession)
            synchronized (lock) {
                wakeRequested = true;
                lock.notifyAll();
            }
    }

    /**
     * Resets per-run state and starts a new thread. Storing its id in workerId before th.start
     * lets the new thread pass its own checks at once, while any older worker sees a different id
     * and ends.
     */
    @Override
    void start() {
        if (!AppContext.serverSpacer || SettingsFragment.adminMode)
            return;
        callCount = 0;
        pendingCurrentSend = true;
        restartFlag = false;
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                runWorker();
            }
        });
        workerId = th.getId();
        th.start();
    }

    /**
     * First waits up to 2 seconds, or until notified, and may run an initial pass. Each loop then
     * waits for the timer interval, or indefinitely when the timer is off. A pending wake skips
     * the wait. The loop exits when workerId no longer matches.
     */
    private void runWorker() {
        final long myId = Thread.currentThread().getId();
        try {
            synchronized (lock) {
                lock.wait(2000);
            }
            if (AppContext.serverConnectWorkBegin || started)
                runSync(myId);
            while (true) {
                long t0 = System.currentTimeMillis();
                // Check if qualified
                if (myId != workerId) {
                    break; // terminate
                }
                synchronized (lock) {
                    running = false;
                    if (!wakeRequested)
                        if (AppContext.serverConnectByTime && AppContext.serverConnectByTimeEt > 0) {
                            // t0 is taken just before the wait, so with a 5-minute setting ustime
                            // is about 300000 ms counted from the end of the previous pass.
                            long ustime = t0 + AppContext.serverConnectByTimeEt * 60000L - System.currentTimeMillis();
                            if (ustime > 0)
                                lock.wait(ustime);
                        } else
                            lock.wait();
                    // Re-checked after waking because stop also notifies the lock to end a waiting
                    // worker.
                    if (myId != workerId) {
                        break;
                    }
                    wakeRequested=false;
                    running = true;
                }
                runSync(myId);
            }
        } catch (Exception ex) {
            // Reached when waiting is interrupted or the initial wait fails; runSync catches its
            // own exceptions, so sync errors do not end the loop.
            postStatus(myId, AppContext.getResourceString(R.string.ids_server_error) + " " + StringUtils.errorMessage(ex));
        }
        synchronized (lock) {
            // Clears workerId only if it still holds this thread's id, so a newer worker started
            // meanwhile keeps its id.
            if (workerId == myId) {
                running = false;
                workerId = 0;
            }
        }
    }

    /**
     * Runs one pass in a fixed order: device status, pending protocol files, current protocol,
     * then goods, prices and counters, and finally settings. workerId is checked between steps.
     * Any exception ends only this pass with an error status and clears done.
     */
    private void runSync(final long id) {
        try {
            goodsDownloaded = goodsFetched = paramsChanged = false;
            postStatus(id, AppContext.getResourceString(R.string.ids_workerstart));
            if (workerId != id)
                return;

            sendFiscalServers();
            if (workerId != id)
                return;
            sendPrtFiles(id, AppContext.getProfileSubdir(AppContext.dataFolderName));
            if (workerId != id)
                return;
            sendCurrentPrt(id);
            if (workerId != id)
                return;

            // Downloads run on every pass unless goods are limited to explicit requests; then they
            // run only while done is set, and it is cleared first so one request gives one
            // download.
            if (!AppContext.serverConnectGoodsOnlyByRequest || done) {
                done = false;
                downloadGoods(id);
                if (workerId != id)
                    return;
                downloadPrices(id);
                if (workerId != id)
                    return;
                downloadCounters(id);
                // Reloads session data and refreshes the status after new prices, unless
                // downloadCounters cleared the flag.
                if (paramsChanged) {
                    AppContext.sessionManager.loadData();
                    MainController.refreshStatus();
                }
            }
            if (workerId != id)
                return;
            syncParamList(id);
            postStatus(id, AppContext.serverConnectGoodsOnlyByRequest && goodsDownloaded ?
                    AppContext.getResourceString(R.string.ids_goodsdownloaded) :
                    AppContext.getResourceString(R.string.ids_connectcomplete));
        } catch (Exception ex) {
            done = false;
            postStatus(id, AppContext.getResourceString(R.string.ids_server_error) + " " + StringUtils.errorMessage(ex));
        }
    }

    /**
     * Setting workerId to 0 and notifying makes a waiting worker wake, see the mismatch and exit;
     * a running pass stops at its next workerId check.
     */
    @Override
    void stop() {
        synchronized (lock) {
            workerId = 0;
            lock.notifyAll();
        }
    }

    /**
     * Reports both receipt printers in one type 1 request, adding each status key only when that
     * printer and its status JSON are available. Beyond the success check in postRequest, the
     * reply is not used.
     */
    private void sendFiscalServers() throws Exception {
        JSONObject jo = createRequest(1);
        RemotePrinter fp;
        JSONObject status;
        if ((fp = ReceiptPrinter.getStatus(true)) != null && (status = fp.statusJson()) != null)
            jo.put("fiscalServer", status);
        if ((fp = ReceiptPrinter.getStatus(false)) != null && (status = fp.statusJson()) != null)
            jo.put("fiscalServer2", status);
        Response r = postRequest(jo.toString(), null);
        r.json = null;
    }
}
