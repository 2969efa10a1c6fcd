package officeserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the office server the app talks to (not part of the app; the README describes it).
 * Plain Java on the JDK's {@code com.sun.net.httpserver}, listening on 127.0.0.1, holding users,
 * sessions and records in memory ({@link Store}), seeded from {@code stubs/officeserver/data/*.json}.
 *
 * <h3>Use</h3>
 * <ul>
 * <li>In a test: {@code OfficeServer s = OfficeServer.start(0);} then give the app {@code s.baseUrl()}
 * (e.g. {@code http://127.0.0.1:PORT/oa}) as its server address; {@code s.stop()} at the end.</li>
 * <li>By hand: {@code java -cp target/classes:<gson.jar> officeserver.OfficeServer [port]}
 * (default port 8088; blocks until killed).</li>
 * </ul>
 *
 * <h3>Routing</h3>
 * One HttpContext on "/". A route is registered with {@link #route(String, Route)} under the path the
 * app appends to its server address, normally a {@code Constant} value such as
 * {@code /public/android/...} (a trailing "?" or query part is dropped). Whatever stands before
 * the route in the request path is the app's context path (e.g. "/oa"): the dispatcher drops
 * leading segments of the request path until a route matches, so {@code /oa/public/android/x},
 * {@code /public/android/x} and {@code /weixin/...} pages all find their route. A route ending in
 * {@code "/*"} matches every path below it ({@link Req#path()} tells which).
 * GET and POST both reach a route; params come from the query string, a form-urlencoded body and
 * multipart/form-data (text fields as params, file parts as {@link Req.Part}).
 *
 * <h3>Replies</h3>
 * A route returns an object serialised by Gson as JSON ({@code application/json; charset=utf-8}),
 * normally built with {@link Req#ok}, {@link Req#okResult}, {@link Req#refuse}, {@link Req#fail}
 * or {@link Req#reply} in the app's shape {@code {res, msg, result:{returnCode, ...}}}; or a
 * {@link Raw} for HTML, plain text or file bytes. {@link Req#requireUser()} throws
 * {@link SessionExpired} when the {@code skey} is unknown or expired, which answers
 * {@code {res:-2, msg}}. Any other exception answers {@code {res:-1, msg}}; an unknown path answers
 * HTTP 404 with {@code {res:-1, msg}} (and is printed to stderr).
 * Route handlers run one at a time (the dispatcher holds a lock), so areas may keep plain lists.
 *
 * <h3>Areas</h3>
 * One class per area, each with {@code static void register(OfficeServer s)}, called from
 * {@link #start}: it loads its seed with {@code s.store().seed("<area>")} (file
 * {@code data/<area>.json}), keeps its records (e.g. in an instance of the area class) and adds its
 * routes: {@code s.route(Constant.X, req -> { Store.User u = req.requireUser(); ...; return req.okResult("datas", list); });}
 */
public class OfficeServer {

    /** Default port of a start by hand. */
    public static final int DEFAULT_PORT = 8088;
    /** The context path in {@link #baseUrl()}; any other prefix works too. */
    public static final String CONTEXT_PATH = "/oa";

    /** Gson for replies (nulls left out, no HTML escaping). */
    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final ExecutorService pool;
    private final Store store;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Object lock = new Object();

    private OfficeServer(int port) throws IOException {
        store = new Store();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "officeserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
    }

    /** Starts a server on 127.0.0.1 ({@code port} 0 = a free port) with every area registered. */
    public static OfficeServer start(int port) throws IOException {
        OfficeServer s = new OfficeServer(port);
        s.store.registerFileRoutes(s);
        LoginApi.register(s);
        MainApi.register(s);
        FlowApi.register(s);
        FormApi.register(s);
        MailApi.register(s);
        NoticeApi.register(s);
        FileApi.register(s);
        ScheduleApi.register(s);
        WorkApi.register(s);
        LocationApi.register(s);
        CrmApi.register(s);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The server address to give the app, e.g. {@code http://127.0.0.1:PORT/oa} (no trailing "/"). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + CONTEXT_PATH;
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Registers (or replaces) the route for {@code path}; see the class comment. */
    public void route(String path, Route r) {
        routes.put(normalize(path), r);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        OfficeServer s = start(port);
        System.out.println("office server stand-in: " + s.baseUrl()
                + " (users: " + s.store.users().size() + ")");
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ dispatch

    /** A route handler. */
    @FunctionalInterface
    public interface Route {
        /** @return a reply object (Map/List/bean, serialised as JSON) or a {@link Raw}. */
        Object handle(Req req) throws Exception;
    }

    /** Thrown by {@link Req#requireUser()}; answered as {@code {res:-2, msg}}. */
    public static class SessionExpired extends RuntimeException {
        public SessionExpired(String msg) {
            super(msg);
        }
    }

    static String normalize(String path) {
        String p = path;
        int q = p.indexOf('?');
        if (q >= 0) {
            p = p.substring(0, q);
        }
        p = p.replaceAll("/{2,}", "/");
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /** Finds the route for a request path: drops leading segments until a route (exact or "/*") matches. */
    Map.Entry<String, Route> find(String requestPath) {
        String p = normalize(requestPath);
        while (true) {
            Route r = routes.get(p);
            if (r != null) {
                return Map.entry(p, r);
            }
            // prefix routes: the longest "/a/b/*" whose "/a/b/" starts p
            String best = null;
            for (String k : routes.keySet()) {
                if (k.endsWith("/*") && p.startsWith(k.substring(0, k.length() - 1))
                        && (best == null || k.length() > best.length())) {
                    best = k;
                }
            }
            if (best != null) {
                return Map.entry(p, routes.get(best));
            }
            int next = p.indexOf('/', 1);
            if (next < 0) {
                return null;
            }
            p = p.substring(next);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Object reply;
        int status = 200;
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            String path = URLDecoder.decode(rawPath.replace("+", "%2B"), StandardCharsets.UTF_8);
            Map.Entry<String, Route> hit = find(path);
            if (hit == null) {
                System.err.println("officeserver: no route for " + ex.getRequestMethod() + " " + ex.getRequestURI());
                status = 404;
                reply = Req.replyOf(-1, "no such endpoint: " + path);
            } else {
                Req req = parse(ex, hit.getKey());
                try {
                    synchronized (lock) {
                        reply = hit.getValue().handle(req);
                    }
                } catch (SessionExpired e) {
                    reply = Req.replyOf(-2, e.getMessage());
                } catch (Exception e) {
                    System.err.println("officeserver: " + path + ": " + e);
                    e.printStackTrace();
                    reply = Req.replyOf(-1, e.getMessage() == null ? e.toString() : e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 400;
            reply = Req.replyOf(-1, String.valueOf(e));
        }
        send(ex, status, reply);
    }

    private void send(HttpExchange ex, int status, Object reply) throws IOException {
        Raw raw = reply instanceof Raw ? (Raw) reply : Raw.json(GSON.toJson(reply));
        if (raw.status != 0) {
            status = raw.status;
        }
        ex.getResponseHeaders().set("Content-Type", raw.contentType);
        if (raw.fileName != null) {
            String enc = java.net.URLEncoder.encode(raw.fileName, StandardCharsets.UTF_8).replace("+", "%20");
            ex.getResponseHeaders().set("Content-Disposition",
                    "attachment; filename=\"" + enc + "\"; filename*=UTF-8''" + enc);
        }
        byte[] body = raw.bytes;
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(body);
                }
            }
        }
        ex.close();
    }

    // ------------------------------------------------------------------ request parsing

    /** Request params that also keep every value of a repeated name ({@link Req#params(String)}). */
    static class Params extends LinkedHashMap<String, String> {
        final Map<String, List<String>> all = new LinkedHashMap<>();

        @Override
        public String put(String key, String value) {
            all.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
            return super.put(key, value);
        }
    }

    private Req parse(HttpExchange ex, String path) throws IOException {
        Map<String, String> params = new Params();
        List<Req.Part> files = new ArrayList<>();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), params);
        byte[] body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String lower = type == null ? "" : type.toLowerCase();
        String text = null;
        if (lower.startsWith("multipart/form-data")) {
            parseMultipart(body, boundary(type), params, files);
        } else if (lower.startsWith("application/x-www-form-urlencoded") || (type == null && body.length > 0)) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), params);
        } else if (body.length > 0) {
            text = new String(body, StandardCharsets.UTF_8);
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
        }
        return new Req(this, ex.getRequestMethod(), path, params, files, headers, text);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseUrlEncoded(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.startsWith("\"") && b.endsWith("\"") && b.length() > 1) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        throw new IllegalArgumentException("multipart without boundary");
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, List<Req.Part> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break; // closing delimiter
            }
            // skip CRLF after the delimiter
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            int dataEnd = next;
            if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') {
                dataEnd -= 2;
            }
            String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            String name = null;
            String filename = null;
            String ctype = null;
            for (String line : headers.split("\r\n")) {
                String l = line.toLowerCase();
                if (l.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    filename = headerParam(line, "filename");
                } else if (l.startsWith("content-type:")) {
                    ctype = line.substring("content-type:".length()).trim();
                }
            }
            if (name != null) {
                if (filename != null) {
                    files.add(new Req.Part(name, filename, ctype, data));
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    /** Value of {@code key="..."} in a Content-Disposition line (not confusing name with filename). */
    private static String headerParam(String line, String key) {
        for (String part : line.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.startsWith("\"") && v.endsWith("\"") && v.length() > 1) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
