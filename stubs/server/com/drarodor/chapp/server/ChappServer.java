package com.drarodor.chapp.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend REST API and for Nominatim (neither can be had here): one HTTP
 * server on 127.0.0.1 at a free port, in this JVM, keeping its data in memory (Backend) and
 * writing sent messages into the Firebase Realtime Database stand-in. start() also points the app
 * at it through the system properties chapp.api.url and nominatim.url.
 */
public final class ChappServer {

    private static ChappServer instance;

    private final java.util.List<Route> routes = new java.util.ArrayList<>();
    final Gson gson = new Gson();
    final Backend backend = new Backend(this);
    final Places places = new Places(this);
    private final HttpServer server;

    private ChappServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the one server of this JVM (once) and points the app's clients at it. */
    public static synchronized ChappServer start() {
        if (instance == null) {
            try {
                instance = new ChappServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("chapp.api.url", instance.url());
            System.setProperty("nominatim.url", instance.url() + "nominatim/");
        }
        return instance;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public Backend backend() {
        return backend;
    }

    /** One request as the handlers see it. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        final byte[] body;
        final String[] groups;

        Request(HttpExchange exchange, byte[] body, String[] groups) {
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = body;
            this.groups = groups;
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(decode(key), decode(value));
                }
            }
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        <T> T json(Gson gson, Class<T> type) {
            return gson.fromJson(new String(body, StandardCharsets.UTF_8), type);
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }

    /** An answer: a status and a JSON value, or raw bytes. */
    static final class Response {
        final int status;
        final byte[] body;
        final String contentType;

        Response(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** A failed request, answered with its HTTP status. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    Response json(Object value) {
        JsonElement tree = value instanceof JsonElement ? (JsonElement) value : gson.toJsonTree(value);
        return new Response(200, gson.toJson(tree).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    Response ok() {
        return new Response(200, new byte[0], "text/plain");
    }

    interface Handler {
        Response handle(Request request);
    }

    private record Route(String method, Pattern pattern, Handler handler) {
    }

    /** Registers a handler; {x} in the path matches one segment, handed over in request.groups. */
    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path.replaceAll("\\{\\w+}", "([^/]+)")), handler));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            response = dispatch(exchange, body);
        } catch (HttpError e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", e.getMessage());
            response = new Response(e.status, gson.toJson(error).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            e.printStackTrace();
            response = new Response(500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response dispatch(HttpExchange exchange, byte[] body) {
        String path = exchange.getRequestURI().getPath();
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher matcher = route.pattern.matcher(path);
            if (!matcher.matches()) continue;
            pathKnown = true;
            if (!route.method.equals(exchange.getRequestMethod())) continue;
            String[] groups = new String[matcher.groupCount()];
            for (int i = 0; i < groups.length; i++) {
                groups[i] = URLDecoder.decode(matcher.group(i + 1), StandardCharsets.UTF_8);
            }
            synchronized (backend) {
                return route.handler.handle(new Request(exchange, body, groups));
            }
        }
        throw new HttpError(pathKnown ? 405 : 404, "No route for " + exchange.getRequestMethod() + " " + path);
    }

    /** The parts of a multipart/form-data body, by name, with their filenames. */
    static Map<String, Part> multipart(Request request) {
        Map<String, Part> parts = new HashMap<>();
        String contentType = request.header("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) return parts;
        byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = request.body;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher filename = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                parts.put(name.group(1), new Part(filename.find() ? filename.group(1) : null, content.toByteArray()));
            }
            start = next;
        }
        return parts;
    }

    record Part(String filename, byte[] content) {
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
