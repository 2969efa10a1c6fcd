package officeserver;

import java.nio.charset.StandardCharsets;

/**
 * A reply of the office-server stand-in that is not a JSON object built by Gson: HTML pages for the
 * WebView screens, plain text, ready JSON text, file bytes for downloads, or a bare status.
 * A route returns one of these instead of a Map/List/bean (see {@link OfficeServer}).
 */
public class Raw {

    final String contentType;
    final byte[] bytes;
    /** Sent as a Content-Disposition attachment name when not null. */
    final String fileName;
    /** HTTP status, 0 = 200. */
    final int status;

    private Raw(String contentType, byte[] bytes, String fileName, int status) {
        this.contentType = contentType;
        this.bytes = bytes == null ? new byte[0] : bytes;
        this.fileName = fileName;
        this.status = status;
    }

    public static Raw html(String html) {
        return new Raw("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), null, 0);
    }

    public static Raw text(String text) {
        return new Raw("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null, 0);
    }

    /** JSON text as it is (for a reply that is not an object, or built by hand). */
    public static Raw json(String json) {
        return new Raw("application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8), null, 0);
    }

    /** File bytes; {@code fileName} (may be null) goes into Content-Disposition. */
    public static Raw file(byte[] bytes, String contentType, String fileName) {
        return new Raw(contentType == null ? "application/octet-stream" : contentType, bytes, fileName, 0);
    }

    /** A stored file as a download; 404 when there is none. */
    public static Raw blob(Store.Blob b) {
        if (b == null) {
            return status(404, "no such file");
        }
        return file(b.bytes, b.contentType, b.name);
    }

    /** Text made safe for an HTML page or attribute (null gives ""). */
    public static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A bare status with a short text body, e.g. {@code Raw.status(404, "no such file")}. */
    public static Raw status(int status, String text) {
        return new Raw("text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null, status);
    }
}
