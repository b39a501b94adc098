package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the servers the app calls: the inventory API (under /api/), the drug-data API (under /pd/) and the
 * file host of the products and inventory files (/products/, /inventories/, reached through the JVM's http proxy
 * setting). One JDK HTTP server on 127.0.0.1 that keeps its own state, loaded from a seed file: each table is a JSON
 * array of rows in the shape the app reads and writes.
 */
public class StubServer {

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public String body;
        public com.sun.net.httpserver.Headers headers;

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        /** The part of the path after the route's prefix, e.g. "5" for DELETE /api/Products/5. */
        public String rest;
    }

    public static class Response {
        public final int status;
        public final String body;
        public final String contentType;

        public Response(int status, String body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        public static Response json(JsonElement element) {
            return new Response(200, element.toString(), "application/json; charset=utf-8");
        }

        public static Response text(String text) {
            return new Response(200, text, "text/plain; charset=utf-8");
        }

        public static Response status(int status) {
            return new Response(status, "", "text/plain");
        }
    }

    private static class Route {
        final String method;
        final String prefix;
        final Handler handler;

        Route(String method, String prefix, Handler handler) {
            this.method = method;
            this.prefix = prefix;
            this.handler = handler;
        }
    }

    public final JsonObject state;
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;

    public StubServer(String seedFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(Paths.get(seedFile), StandardCharsets.UTF_8)) {
            state = JsonParser.parseReader(reader).getAsJsonObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        // each part of the API registers its routes here
        PharmaDataApi.register(this);
        SignupApi.register(this);
        UsersApi.register(this);
        RxApi.register(this);
        LoginApi.register(this);
        ProductsApi.register(this);
        ReportApi.register(this);
        InventoryApi.register(this);
        SalesApi.register(this);
    }

    public static StubServer start(String seedFile) throws IOException {
        StubServer stub = new StubServer(seedFile);
        stub.server.start();
        return stub;
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** Base of the inventory API, for Constant.API_URL. */
    public String apiUrl() {
        return "http://127.0.0.1:" + port() + "/api/";
    }

    /** Base of the drug-data API, for Constant.API_URL_PD. */
    public String pdUrl() {
        return "http://127.0.0.1:" + port() + "/pd/";
    }

    /** Routes requests whose path starts with prefix (e.g. "/api/account/login"); the longest prefix wins. */
    public void route(String method, String prefix, Handler handler) {
        routes.add(new Route(method, prefix, handler));
    }

    public synchronized JsonArray table(String name) {
        if (!state.has(name)) state.add(name, new JsonArray());
        return state.getAsJsonArray(name);
    }

    /** The next free id of a table: one more than the largest value of idField. */
    public synchronized int nextId(String table, String idField) {
        int max = 0;
        for (JsonElement row : table(table)) {
            JsonObject o = row.getAsJsonObject();
            if (o.has(idField)) max = Math.max(max, o.get(idField).getAsInt());
        }
        return max + 1;
    }

    /** The first row of a table whose field equals value (compared as text), or null. */
    public synchronized JsonObject find(String table, String field, Object value) {
        for (JsonElement row : table(table)) {
            JsonObject o = row.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equals(String.valueOf(value))) return o;
        }
        return null;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                    request.query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            request.headers = exchange.getRequestHeaders();
            request.body = readAll(exchange.getRequestBody());
            Route best = null;
            for (Route route : routes) {
                if (route.method.equalsIgnoreCase(request.method) && request.path.startsWith(route.prefix)
                        && (best == null || route.prefix.length() > best.prefix.length())) {
                    best = route;
                }
            }
            if (best == null) {
                response = Response.status(404);
            } else {
                request.rest = request.path.substring(best.prefix.length());
                synchronized (this) {
                    response = best.handler.handle(request);
                }
            }
        } catch (Exception e) {
            response = new Response(500, String.valueOf(e), "text/plain");
        }
        byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }
}
