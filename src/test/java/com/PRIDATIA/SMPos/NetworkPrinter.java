package com.PRIDATIA.SMPos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The test's part for receipt-printer tests: a network receipt printer played on 127.0.0.1 that
 * keeps every byte it is sent, the program's settings written as its settings pages store them
 * (printer 1: type, the network port entry, address and port; the JSON LAN API on a free port with
 * limited mode off), a LAN API client and the texts of the dialogs the program shows.
 */
final class NetworkPrinter implements AutoCloseable {

    static final String PASSWORD = "pw";

    private final ServerSocket server;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final boolean http;
    private final Device device;
    final int jsonPort;

    /** A device's side of the conversation: reads the driver's frames and writes its answers. */
    interface Device {
        void serve(InputStream in, OutputStream out) throws Exception;
    }

    /** A device that answers what the driver sends, as the device does; received() keeps what it read. */
    NetworkPrinter(Device device) throws Exception {
        this(false, device);
    }

    /** A printer that only takes bytes (ESC/POS). */
    NetworkPrinter() throws Exception {
        this(false);
    }

    /**
     * With http, a fiscal register on HTTP (HttpFiscalPrinter): each request on a connection is
     * kept and answered 200 with a Date header and the JSON body {} (application/json; charset=utf-8).
     */
    NetworkPrinter(boolean http) throws Exception {
        this(http, null);
    }

    private NetworkPrinter(boolean http, Device device) throws Exception {
        this.http = http;
        this.device = device;
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
        jsonPort = freePort();
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    Thread reader = new Thread(() -> record(s));
                    reader.setDaemon(true);
                    reader.start();
                }
            } catch (Exception closed) {
                // the test closed the printer
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void record(Socket s) {
        if (http) {
            answer(s);
            return;
        }
        if (device != null) {
            try (Socket c = s) {
                device.serve(new java.io.FilterInputStream(c.getInputStream()) {
                    @Override
                    public int read() throws java.io.IOException {
                        int b = super.read();
                        if (b >= 0) {
                            synchronized (bytes) {
                                bytes.write(b);
                            }
                        }
                        return b;
                    }
                }, c.getOutputStream());
            } catch (Exception closed) {
                // connection dropped
            }
            return;
        }
        try (InputStream in = s.getInputStream()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                synchronized (bytes) {
                    bytes.write(buf, 0, n);
                }
            }
        } catch (Exception closed) {
            // connection dropped
        }
    }

    private void answer(Socket s) {
        try (Socket c = s; InputStream in = c.getInputStream(); OutputStream out = c.getOutputStream()) {
            while (true) {
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                int length = 0;
                String line;
                while (!(line = readLine(in, request)).isEmpty()) {
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                for (int i = 0; i < length; i++) {
                    request.write(in.read());
                }
                synchronized (bytes) {
                    bytes.write(request.toByteArray());
                    bytes.write('\n');
                }
                // A device takes a moment to answer. An answer sent at once can come before the
                // program listens for it: the TCP transport (ConnectionOpener) lets replies in
                // only after its write returns, and drops what arrives earlier.
                Thread.sleep(50);
                // As a real device answers: a Date header (its value holds colons) and the
                // charset parameter on the content type.
                out.write(("HTTP/1.1 200 OK\r\nDate: Wed, 16 Dec 2026 14:05:00 GMT\r\n"
                        + "Content-Type: application/json; charset=utf-8\r\nContent-Length: 2\r\n\r\n{}")
                        .getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        } catch (Exception closed) {
            // the driver closes the connection after each request
        }
    }

    private static String readLine(InputStream in, ByteArrayOutputStream copy) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new java.io.EOFException();
            }
            copy.write(c);
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        copy.write('\n');
        return sb.toString();
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    int port() {
        return server.getLocalPort();
    }

    /** What the printer received, byte for char. */
    String received() {
        synchronized (bytes) {
            return new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
    }

    /**
     * Stores the settings before the program starts: printer 1 of the given type on the network
     * entry of its port list at 127.0.0.1:printerPort, the way OptionsSection.save stores a port
     * chosen by name, and the JSON LAN API (server type 2) on jsonPort.
     */
    void configure(int printerType, int printerPort) {
        String p = "0_";
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(RuntimeEnvironment.getApplication().getString(R.string.sSettings), 0)
                .edit()
                .putInt(p + SettingsFragment.SettingKeys.printerSpinner.code, printerType)
                .putInt(p + SettingsFragment.SettingKeys.portSpinner.code, 0)
                .putString(p + SettingsFragment.SettingKeys.printerSpacer.code, "Network")
                .putString(p + SettingsFragment.SettingKeys.prNetIp.code, "127.0.0.1")
                .putInt(p + SettingsFragment.SettingKeys.prNetPort.code, printerPort)
                .putInt(String.valueOf(SettingsFragment.SettingKeys.serverType.code), 2)
                .putInt(String.valueOf(SettingsFragment.SettingKeys.serverPort.code), jsonPort)
                .putString(String.valueOf(SettingsFragment.SettingKeys.serverPassword.code), PASSWORD)
                .putBoolean(String.valueOf(SettingsFragment.SettingKeys.bLimitedMode.code), false)
                .commit();
    }

    /** Posts a request to the program's JSON LAN API, running the main looper while it waits. */
    JSONObject request(JSONObject request) throws Exception {
        request.put("Psw", PASSWORD);
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        AtomicReference<Object> answer = new AtomicReference<>();
        Thread client = new Thread(() -> {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), jsonPort)) {
                s.setSoTimeout(20000);
                OutputStream out = s.getOutputStream();
                out.write(("POST / HTTP/1.1\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(body);
                out.flush();
                ByteArrayOutputStream in = new ByteArrayOutputStream();
                InputStream is = s.getInputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = is.read(buf)) > 0; ) {
                    in.write(buf, 0, n);
                }
                answer.set(in.toString("UTF-8"));
            } catch (Exception e) {
                answer.set(e);
            }
        });
        client.start();
        long end = System.currentTimeMillis() + 20000;
        while (answer.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        Object a = answer.get();
        if (a instanceof Exception) {
            throw (Exception) a;
        }
        if (a == null) {
            throw new AssertionError("the JSON LAN API did not answer in 20 s");
        }
        String text = (String) a;
        return new JSONObject(text.substring(text.indexOf('{')));
    }

    /** Runs the main looper until a shown dialog holds the text, at most 20 s. */
    static boolean awaitDialog(String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (dialogTexts().contains(text)) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The texts of every dialog shown so far. */
    static String dialogTexts() {
        StringBuilder sb = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.getWindow() != null) {
                texts(d.getWindow().getDecorView(), sb);
            }
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
