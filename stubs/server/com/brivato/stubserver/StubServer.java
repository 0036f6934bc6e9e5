package com.brivato.stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend, which can't be had: an in-memory HTTP server on a free
 * loopback port, serving every call of helpers/API (JSON replies, form and multipart bodies,
 * bearer tokens from login), the profile pictures, the reply videos, the pages and mails a user
 * would see, and Cloudinary's upload call and delivery URLs. start() runs it once per JVM and
 * points the app at it through the system property brivato.baseUrl, which ApiClient reads.
 */
public final class StubServer {

    /** The path under which the app's API lives, as in the app's base URL. */
    static final String ROOT = "/app";
    static final Gson GSON = new Gson();

    private static StubServer instance;

    final Store store = new Store();
    final String baseUrl;
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    private final HttpServer server;

    interface Handler {
        Reply handle(Request request) throws Exception;
    }

    private static final class Route {
        final boolean signedIn;
        final Handler handler;

        Route(boolean signedIn, Handler handler) {
            this.signedIn = signedIn;
            this.handler = handler;
        }
    }

    /** Starts the server unless it runs already; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (instance == null) {
            instance = new StubServer();
            System.setProperty("brivato.baseUrl", instance.baseUrl);
        }
        return instance.baseUrl;
    }

    private StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + ROOT;
        new AccountRoutes(this).register();
        new WorldRoutes(this).register();
        new QuestionRoutes(this).register();
        new ProfileRoutes(this).register();
    }

    /** Adds a route; a path ending in "/" also takes longer paths, whose rest is Request.tail. */
    void route(String method, String path, boolean signedIn, Handler handler) {
        routes.put(method + " " + path, new Route(signedIn, handler));
    }

    private void serve(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, Reply.fail("500", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(ROOT + "/")) {
            return Reply.status(404, Reply.fail("404", "Not found"));
        }
        path = path.substring(ROOT.length());
        String method = exchange.getRequestMethod();
        Route route = routes.get(method + " " + path);
        String tail = null;
        for (int slash = path.lastIndexOf('/'); route == null && slash >= 0; slash = path.lastIndexOf('/', slash - 1)) {
            route = routes.get(method + " " + path.substring(0, slash + 1));
            tail = path.substring(slash + 1);
        }
        if (route == null) {
            return Reply.status(404, Reply.fail("404", "Not found"));
        }
        Request request = new Request(tail);
        parseForm(exchange.getRequestURI().getRawQuery(), request.params);
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), request.params);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""), request);
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            request.user = store.userByToken(authorization.substring(7));
        }
        if (route.signedIn && request.user == null) {
            return Reply.status(401, Reply.fail("401", "Unauthorized"));
        }
        synchronized (store) {
            return route.handler.handle(request);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** Splits a multipart body at its boundary: text parts become params, file parts files. */
    private static void parseMultipart(byte[] body, String boundary, Request request) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = headerValue(headers, "name");
            if (headerValue(headers, "filename") != null) {
                request.files.put(name, content);
            } else if (name != null) {
                request.params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String headerValue(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int from = at + key.length() + 3;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** One call: its parameters (query, form or multipart text), files and signed-in user. */
    static final class Request {
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final Map<String, byte[]> files = new HashMap<String, byte[]>();
        final String tail;
        Store.User user;

        Request(String tail) {
            this.tail = tail;
        }

        String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        int getInt(String name, int fallback) {
            try {
                return Integer.parseInt(get(name));
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** An answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(Object value) {
            return new Reply(200, "application/json; charset=utf-8", GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply status(int status, Reply reply) {
            return new Reply(status, reply.contentType, reply.body);
        }

        static Reply html(String title, String text) {
            return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>"
                    + title + "</h1><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
        }

        static Reply bytes(String contentType, byte[] body) {
            return new Reply(200, contentType, body);
        }

        /** {"status":"success"} plus the given name/value pairs. */
        static Reply success(Object... namesAndValues) {
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("status", "success");
            for (int i = 0; i < namesAndValues.length; i += 2) {
                answer.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            return json(answer);
        }

        static Reply fail(String errorCode, String errorReason) {
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            answer.put("status", "fail");
            answer.put("errorCode", errorCode);
            answer.put("errorReason", errorReason);
            return json(answer);
        }
    }
}
