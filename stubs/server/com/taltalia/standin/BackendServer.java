// Stand-in for the app's backend (no server of it can be had): a small HTTP server on a loopback
// port. Its state lives in memory, seeded from seed.json; each route does its request's work on it.
package com.taltalia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

    /** A request's work: returns what goes into {"result":{"data":...}}, or throws a Refusal. */
    public interface Route {
        Object handle(Call call) throws Refusal, JSONException;
    }

    /** A failed request: its HTTP status and, where the app tells finer codes apart, the code. */
    public static class Refusal extends Exception {
        final int status;
        final String code;

        public Refusal(int status, String code) {
            super(status + " " + code);
            this.status = status;
            this.code = code;
        }
    }

    public final JSONObject db;
    /** Uploaded files and the seed's images by name, served back under /files/. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer http;

    private BackendServer(int port) throws IOException, JSONException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // "{server}" in the seed (image and download addresses) becomes this server's address.
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            String seed = new String(readAll(in), StandardCharsets.UTF_8);
            db = new JSONObject(seed.replace("{server}", url()));
            // Each image file the seed names is held from the start, served like uploads.
            Matcher image = Pattern.compile("\\{server}/files/([\\w-]+)\\.(jpg|png)").matcher(seed);
            while (image.find()) {
                files.put(image.group(1) + "." + image.group(2), plainImage(image.group(1), image.group(2)));
            }
        }
        CoreRoutes.register(this);
        ActivityRoutes.register(this);
        AccountRoutes.register(this);
        GymRoutes.register(this);
        http.createContext("/", this::serve);
        http.start();
    }

    /** Starts a server on the given port of the loopback address; 0 takes a free one. */
    public static BackendServer start(int port) throws IOException, JSONException {
        return new BackendServer(port);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** A table of the state: a JSON array under its name, made empty when absent. */
    public JSONArray table(String name) {
        JSONArray table = db.optJSONArray(name);
        if (table == null) {
            table = new JSONArray();
            try {
                db.put(name, table);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return table;
    }

    /** The first row of a table whose field equals the value, or null. */
    public JSONObject find(String table, String field, Object value) {
        JSONArray rows = table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null && String.valueOf(value).equals(row.opt(field) == null ? null : String.valueOf(row.opt(field)))) {
                return row;
            }
        }
        return null;
    }

    /** One request as a route sees it: its form fields and files, and its session. */
    public class Call {
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> uploads = new HashMap<>();
        private final HttpExchange exchange;
        private final String session;

        Call(HttpExchange exchange, String session) {
            this.exchange = exchange;
            this.session = session;
        }

        /** The signed-in user's id; a call with no session is refused with 401. */
        public int uid() throws Refusal {
            Integer uid = session == null ? null : sessions.get(session);
            if (uid == null) {
                throw new Refusal(401, "DAY_DATA_NOT_LOGIN");
            }
            return uid;
        }

        /** Opens a session for the user: the cookie that later calls carry. */
        public void login(int uid) {
            String token = UUID.randomUUID().toString();
            sessions.put(token, uid);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + token + "; Path=/");
        }

        public void logout() {
            if (session != null) {
                sessions.remove(session);
            }
        }

        /** A required field; missing, it is a format error (400). */
        public String param(String name) throws Refusal {
            String value = params.get(name);
            if (value == null) {
                throw new Refusal(400, "DAY_DATA_FORMAT_INCORRECT");
            }
            return value;
        }

        public int intParam(String name) throws Refusal {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                throw new Refusal(400, "DAY_DATA_FORMAT_INCORRECT");
            }
        }

        public long longParam(String name) throws Refusal {
            try {
                return Long.parseLong(param(name));
            } catch (NumberFormatException e) {
                throw new Refusal(400, "DAY_DATA_FORMAT_INCORRECT");
            }
        }

        /** Keeps an uploaded file and returns the address it is served at. */
        public String store(String field) throws Refusal {
            byte[] data = uploads.get(field);
            if (data == null) {
                throw new Refusal(400, "DAY_DATA_FORMAT_INCORRECT");
            }
            String name = UUID.randomUUID() + ".jpg";
            files.put(name, data);
            return url() + "/files/" + name;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        try {
            if (path.startsWith("/files/")) {
                body = files.get(path.substring("/files/".length()));
                if (body == null) {
                    status = 404;
                    body = new byte[0];
                }
            } else {
                body = call(exchange, path);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            body = ("{\"result\":{\"error\":" + JSONObject.quote(refusal.code) + "}}").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = "{\"result\":{\"error\":\"DAY_DATA_FAIL\"}}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] call(HttpExchange exchange, String path) throws Exception {
        Route route = routes.get(path);
        if (route == null) {
            throw new Refusal(404, "DAY_DATA_FAIL");
        }
        Call call = new Call(exchange, cookie(exchange, "session"));
        readForm(exchange, call);
        Object data;
        synchronized (this) {
            data = route.handle(call);
        }
        return new JSONObject().put("result", new JSONObject().put("data", data == null ? JSONObject.NULL : data))
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String cookie(HttpExchange exchange, String name) {
        String header = exchange.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /** Reads an urlencoded query and body, or a multipart body's fields and files. */
    private static void readForm(HttpExchange exchange, Call call) throws IOException {
        decode(exchange.getRequestURI().getRawQuery(), call.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                int nameAt = part.indexOf("name=\"");
                if (split < 0 || nameAt < 0 || nameAt > split) {
                    continue;
                }
                String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
                String content = part.substring(split + 4, part.length() - 2);
                byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
                if (part.substring(0, split).contains("filename=")) {
                    call.uploads.put(name, bytes);
                } else {
                    call.params.put(name, new String(bytes, StandardCharsets.UTF_8));
                }
            }
        } else {
            decode(new String(body, StandardCharsets.UTF_8), call.params);
        }
    }

    private static void decode(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** A small image of one solid colour, picked by the name, in the file's format. */
    private static byte[] plainImage(String name, String format) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 256f, 0.5f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format.equals("png") ? "png" : "jpeg", out);
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts the stand-in alone: the port is the first argument, 8080 by default. */
    public static void main(String[] args) throws Exception {
        BackendServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + server.url());
    }
}
