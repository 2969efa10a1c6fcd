package officeserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * One request to the office-server stand-in (see {@link OfficeServer}), and the reply helpers.
 *
 * <p>Params: query string, form-urlencoded body and multipart text fields, one value per name (the
 * app's RequestParams keeps one; {@link #params(String)} gives every value of a repeated name). File parts of a multipart body: {@link #file(String)} /
 * {@link #files()}. The logged-in user: {@link #user()} (null when {@code skey} is absent or
 * unknown/expired) or {@link #requireUser()} (answers {@code res:-2} by itself).</p>
 *
 * <p>Reply shape of the app: {@code {res, msg, result:{returnCode, ...}}}: res 0 = ok, -1 = error,
 * -2 = session expired; returnCode 0 = success, others per endpoint.</p>
 * <ul>
 * <li>{@link #okResult(Object...)}: {@code {res:0, msg:"", result:{returnCode:0, k1:v1, ...}}} — the usual success.</li>
 * <li>{@link #refuse(int, String, Object...)}: {@code {res:0, msg, result:{returnCode, ...}}} — a handled "no".</li>
 * <li>{@link #ok(Object)}: {@code {res:0, msg:"", result}} with the result as given.</li>
 * <li>{@link #fail(String)}: {@code {res:-1, msg}}.</li>
 * <li>{@link #reply(int, String, Object...)}: {@code {res, msg, k1:v1, ...}} for replies whose fields
 * stand at the top level (pass "result" as a key to have both).</li>
 * <li>{@link #map(Object...)}: an ordered map from key/value pairs.</li>
 * </ul>
 */
public class Req {

    /** A file part of a multipart/form-data body. */
    public static class Part {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        public Part(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    private final OfficeServer server;
    private final String method;
    private final String path;
    private final Map<String, String> params;
    private final List<Part> files;
    private final Map<String, String> headers;
    private final String body;

    Req(OfficeServer server, String method, String path, Map<String, String> params, List<Part> files,
        Map<String, String> headers, String body) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.params = params;
        this.files = files;
        this.headers = headers;
        this.body = body;
    }

    public OfficeServer server() {
        return server;
    }

    public Store store() {
        return server.store();
    }

    /** GET, POST, ... */
    public String method() {
        return method;
    }

    /** The request path with the app's context path dropped, e.g. {@code /public/android/x}. */
    public String path() {
        return path;
    }

    /** The param, or null when it was not sent. */
    public String param(String name) {
        return params.get(name);
    }

    /** The param, or {@code def} when it was not sent or is blank. */
    public String param(String name, String def) {
        String v = params.get(name);
        return v == null || v.trim().isEmpty() ? def : v;
    }

    /** The param as an int, or {@code def} when absent, blank or not a number. */
    public int intParam(String name, int def) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** The param as a long, or {@code def} when absent, blank or not a number. */
    public long longParam(String name, long def) {
        try {
            return Long.parseLong(params.get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /** Every value sent under this name, in order (a multipart form may repeat a name); empty when none. */
    public List<String> params(String name) {
        List<String> all = params instanceof OfficeServer.Params ? ((OfficeServer.Params) params).all.get(name) : null;
        if (all == null) {
            String v = params.get(name);
            return v == null ? new ArrayList<>() : new ArrayList<>(Collections.singletonList(v));
        }
        return new ArrayList<>(all);
    }

    public Map<String, String> params() {
        return Collections.unmodifiableMap(params);
    }

    /** The first file part with this field name, or null. */
    public Part file(String name) {
        return first(files, p -> p.name.equals(name));
    }

    public List<Part> files() {
        return Collections.unmodifiableList(files);
    }

    /** A request header (name in any case), or null. */
    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    /** The raw body when it was neither a form nor multipart (e.g. JSON), else null. */
    public String body() {
        return body;
    }

    /** The {@code skey} param. */
    public String skey() {
        return params.get("skey");
    }

    /** The logged-in user for the {@code skey} param; null if absent, unknown or expired. */
    public Store.User user() {
        return server.store().session(skey());
    }

    /** The logged-in user; throws {@link OfficeServer.SessionExpired} (answered {@code res:-2}) if none. */
    public Store.User requireUser() {
        Store.User u = user();
        if (u == null) {
            throw new OfficeServer.SessionExpired("登录已过期，请重新登录");
        }
        return u;
    }

    // ------------------------------------------------------------------ replies

    /** An ordered map from key/value pairs: {@code map("a", 1, "b", "x")}. */
    public static Map<String, Object> map(Object... kv) {
        if (kv.length % 2 != 0) {
            throw new IllegalArgumentException("map needs key/value pairs");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> replyOf(int res, String msg, Object... kv) {
        Map<String, Object> m = map("res", res, "msg", msg == null ? "" : msg);
        m.putAll(map(kv));
        return m;
    }

    /** {@code {res, msg, k1:v1, ...}}. */
    public Map<String, Object> reply(int res, String msg, Object... kv) {
        return replyOf(res, msg, kv);
    }

    /** {@code {res:0, msg:"", result}}. */
    public Map<String, Object> ok(Object result) {
        return replyOf(0, "", "result", result);
    }

    /** {@code {res:0, msg:"", result:{returnCode:0, k1:v1, ...}}}. */
    public Map<String, Object> okResult(Object... kv) {
        Map<String, Object> result = map("returnCode", 0);
        result.putAll(map(kv));
        return ok(result);
    }

    /** {@code {res:0, msg, result:{returnCode, k1:v1, ...}}}: a handled refusal (or another code). */
    public Map<String, Object> refuse(int returnCode, String msg, Object... kv) {
        Map<String, Object> result = map("returnCode", returnCode);
        result.putAll(map(kv));
        return replyOf(0, msg, "result", result);
    }

    /** {@code {res:-1, msg}}. */
    public Map<String, Object> fail(String msg) {
        return replyOf(-1, msg);
    }

    /** The time now as the server writes it, {@code yyyy-MM-dd HH:mm:ss}. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    /** The first item that passes the test, or null. */
    public static <T> T first(Iterable<T> items, Predicate<? super T> test) {
        for (T item : items) {
            if (test.test(item)) {
                return item;
            }
        }
        return null;
    }

    /** A list copy, handy for paging: items {@code [from, from+size)} of {@code all} (page numbers from 1). */
    public static <T> List<T> page(List<T> all, int pagenum, int pagesize) {
        if (pagesize <= 0) {
            return new ArrayList<>(all);
        }
        int from = Math.max(0, (Math.max(1, pagenum) - 1) * pagesize);
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + pagesize)));
    }
}
