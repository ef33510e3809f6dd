package com.PRIDATIA.SMPos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * The other side of the till's JSON server (JsonServer) for the tests: a client on the test's own
 * machine. configure() stores the exchange-server settings the way the settings pages save them,
 * before the program starts; the requests go to 127.0.0.1 on that port while the main looper
 * keeps running, every wait bounded.
 */
final class JsonTill {

    static final String PASSWORD = "pw";

    private JsonTill() {
    }

    /**
     * Server type 2 (JSON server), a free port, plain mode and the password on the exchange-server
     * page; limited mode off on the dock page (the JSON server does not run in limited mode).
     * Returns the port.
     */
    static int configure() throws Exception {
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.sSettings), Context.MODE_PRIVATE).edit()
                .putInt(key(SettingsFragment.SettingKeys.serverType), 2)
                .putInt(key(SettingsFragment.SettingKeys.serverPort), port)
                .putBoolean(key(SettingsFragment.SettingKeys.serverHttps), false)
                .putString(key(SettingsFragment.SettingKeys.serverPassword), PASSWORD)
                .putBoolean(key(SettingsFragment.SettingKeys.bLimitedMode), false)
                .commit();
        return port;
    }

    private static String key(SettingsFragment.PrefKey key) {
        return String.valueOf(key.code);
    }

    /** Stops the server thread the program started (closes its socket). */
    static void stop() {
        JsonServer server = AppContext.dataSyncAlt;
        if (server != null) {
            server.onReset();
        }
    }

    /** A raw request: UTF-8 JSON ended by a zero byte; the reply up to its zero byte. */
    static JSONObject raw(int port, String json) throws Exception {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(json.getBytes(StandardCharsets.UTF_8));
        request.write(0);
        byte[] reply = exchange(port, request.toByteArray(), true);
        return new JSONObject(new String(reply, StandardCharsets.UTF_8));
    }

    /** An HTTP POST of the JSON text as a web page or back office sends it. */
    static JSONObject post(final int port, final String json) throws Exception {
        return new JSONObject(call(new Callable<String>() {
            @Override
            public String call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
                if (connection.getResponseCode() != 200) {
                    throw new AssertionError("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream()) {
                    return new String(readAll(in, false), StandardCharsets.UTF_8);
                } finally {
                    connection.disconnect();
                }
            }
        }));
    }

    /**
     * Sends the bytes and reads the reply: up to the first zero byte, or else until the server
     * closes the connection. A reply the server does not end within 5 s fails.
     */
    static byte[] exchange(final int port, final byte[] request, final boolean toZero) throws Exception {
        return call(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                try (Socket socket = connect(port)) {
                    socket.setSoTimeout(5000);
                    socket.getOutputStream().write(request);
                    socket.getOutputStream().flush();
                    return readAll(socket.getInputStream(), toZero);
                }
            }
        });
    }

    private static byte[] readAll(InputStream in, boolean toZero) throws Exception {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try {
            int c;
            while ((c = in.read()) >= 0 && !(toZero && c == 0)) {
                reply.write(c);
            }
        } catch (SocketTimeoutException e) {
            throw new AssertionError("reply not ended after 5 s: " + new String(reply.toByteArray(), StandardCharsets.UTF_8));
        }
        return reply.toByteArray();
    }

    /** The server starts on its own thread: connecting is retried for up to 10 s. */
    private static Socket connect(int port) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
                return socket;
            } catch (ConnectException e) {
                socket.close();
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    /** Runs the client off the main thread while the main looper runs (the server posts to it). */
    private static <T> T call(Callable<T> client) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<T> result = executor.submit(client);
            long deadline = System.currentTimeMillis() + 20000;
            while (!result.isDone() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(5);
            }
            T value = result.get(1, TimeUnit.SECONDS);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return value;
        } finally {
            executor.shutdownNow();
        }
    }
}
