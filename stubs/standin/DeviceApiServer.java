// Stand-in for the back-office device API (https://pos-server.example/deviceapi) that SyncWorker
// talks to; written from what SyncWorker sends and expects. It keeps each device's files in
// <folder>/<section>/<device>/: goods, prices, counts, status.json, prt/<name>, settings/<profile>.xml
// (the default profile is settings/default.xml). A file's date is its modification time.
// Start: java -cp <classpath> standin.DeviceApiServer <folder> <trust store to write> [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceApiServer {
    private final File root;
    private final HttpsServer server;

    public DeviceApiServer(File root, File trustStore, int port) throws Exception {
        this.root = root;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SelfSignedTls.serverContext(trustStore,
                "pos-server.example", "dev.pos-server.example")));
        server.createContext("/deviceapi", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new DeviceApiServer(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 443);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        JSONObject reply;
        try {
            String boundary = type.substring(type.indexOf("boundary=") + 9);
            byte[] json = part(body, boundary, "json");
            JSONObject request = new JSONObject(new String(json, StandardCharsets.UTF_8));
            System.out.println("deviceapi: " + request + (part(body, boundary, "data") != null ? " + data" : ""));
            reply = answer(exchange, request, part(body, boundary, "data"));
        } catch (Exception e) {
            reply = error(1, "bad request: " + e.getMessage());
        }
        if (reply != null) {
            send(exchange, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
        exchange.close();
    }

    /** The JSON reply, or null when a file was sent. */
    private JSONObject answer(HttpExchange exchange, JSONObject request, byte[] data) throws Exception {
        File device = new File(new File(root, request.getString("section")), request.getString("device"));
        if (request.getString("device").isEmpty() || !device.isDirectory()) {
            return error(2, "unknown device " + request.getString("device"));
        }
        File password = new File(device, "password");
        if (password.exists() && !new String(Files.readAllBytes(password.toPath()), StandardCharsets.UTF_8).trim().equals(request.getString("psw"))) {
            return error(3, "wrong password");
        }
        switch (request.getInt("reqType")) {
            case 1:
                Files.write(new File(device, "status.json").toPath(), request.toString().getBytes(StandardCharsets.UTF_8));
                return ok();
            case 4:
                return ok().put("size", named(device, "prt", request.getString("prt")).length());
            case 5:
                return store(named(device, "prt", request.getString("prt")), data);
            case 2:
            case 10:
            case 13:
                return ok().put("dateTime", dateOf(new File(device, fileOf(request.getInt("reqType")))));
            case 3:
            case 11:
            case 14:
                return sendFile(exchange, new File(device, fileOf(request.getInt("reqType"))));
            case 12:
                return store(new File(device, "goods"), data);
            case 9:
                JSONArray list = new JSONArray();
                File[] profiles = new File(device, "settings").listFiles();
                if (!new File(device, "settings/default.xml").exists()) {
                    list.put(new JSONObject().put("name", "").put("dateTime", 0));
                }
                for (File f : profiles == null ? new File[0] : profiles) {
                    String name = f.getName().substring(0, f.getName().length() - 4);
                    list.put(new JSONObject().put("name", name.equals("default") ? "" : name).put("dateTime", dateOf(f)));
                }
                return ok().put("list", list);
            case 8:
                File profile = profileFile(device, request.getString("profile"));
                store(profile, data);
                return ok().put("dateTime", dateOf(profile));
            case 7:
                return sendFile(exchange, profileFile(device, request.getString("profile")));
            default:
                return error(1, "unknown request type " + request.getInt("reqType"));
        }
    }

    private static String fileOf(int reqType) {
        return reqType <= 3 ? "goods" : reqType <= 11 ? "counts" : "prices";
    }

    private static File profileFile(File device, String name) throws Exception {
        return named(device, "settings", (name.isEmpty() ? "default" : name) + ".xml");
    }

    /** A file named by the request, kept inside the device's subfolder. */
    private static File named(File device, String folder, String name) throws Exception {
        File file = new File(new File(device, folder), name);
        if (!file.getName().equals(name) || name.startsWith(".")) {
            throw new Exception("bad name " + name);
        }
        return file;
    }

    private static long dateOf(File file) {
        return file.exists() ? file.lastModified() / 1000 : 0;
    }

    private static JSONObject store(File file, byte[] data) throws Exception {
        if (data == null) {
            return error(5, "no data");
        }
        file.getParentFile().mkdirs();
        // written aside and moved in whole, so a reader never finds the file created but still empty
        File part = new File(file.getParentFile(), "." + file.getName() + ".part");
        Files.write(part.toPath(), data);
        Files.move(part.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING, java.nio.file.StandardCopyOption.ATOMIC_MOVE);
        return ok();
    }

    private static JSONObject sendFile(HttpExchange exchange, File file) throws Exception {
        if (!file.exists()) {
            return error(4, "no file " + file.getName());
        }
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("X-PGL-Size", String.valueOf(data.length));
        exchange.getResponseHeaders().add("X-PGL-Datetime", String.valueOf(dateOf(file)));
        send(exchange, "application/octet-stream", data);
        return null;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("code", 0);
    }

    private static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    /** The content of the multipart part with this name, or null. */
    static byte[] part(byte[] body, String boundary, String name) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String p : text.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int head = p.indexOf("\r\n\r\n");
            if (head > 0 && p.substring(0, head).contains("name=\"" + name + "\"")) {
                String content = p.substring(head + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
