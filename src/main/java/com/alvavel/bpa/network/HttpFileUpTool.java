/*
 * Builds a multipart/form-data POST by hand over HttpURLConnection and returns the server's reply.
 * upload keeps a fixed order: openMultipart sets the headers, writeField writes one part per text
 * entry, writeFiles streams each file, writeEnd closes the body, and NetUtil.readReply reads the
 * answer. The package-private helpers and constants are shared with HttpFileUpTool2, which follows
 * the same order. Any IOException is logged and becomes a null result.
 */
package com.alvavel.bpa.network;

import com.alvavel.bpa.system.logs.MyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * 文件上传 (multipart/form-data, synchronous: call it off the UI thread)
 * <p>
 * Text fields are sent as UTF-8 parts; each file is a part whose field name and file name are the
 * map key.
 */
public class HttpFileUpTool {
    /**
     * Must not occur inside any part's content; each part opens with "--" + BOUNDARY, and the body
     * ends with "--" + BOUNDARY + "--".
     */
    static final String BOUNDARY = "----AlvavelFormBoundary7MA4YWxkTrZu0gW";
    static final String LINE_END = "\r\n";

    /**
     * 上传表单与文件 (files may be null)
     *
     * @return the reply body, or null when the request failed
     */
    public static String postUploadFile(String url, Map<String, String> params, Map<String, File> files) {
        return upload(url, params, files);
    }

    /**
     * 可视化模块(CRM)表单提交: the module add/edit pages take the same multipart form.
     */
    public static String crmPostUploadFile(String url, Map<String, String> params, Map<String, File> files) {
        return upload(url, params, files);
    }

    private static String upload(String url, Map<String, String> params, Map<String, File> files) {
        HttpURLConnection conn = null;
        try {
            conn = openMultipart(url);
            OutputStream os = conn.getOutputStream();
            try {
                if (params != null) {
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        writeField(os, entry.getKey(), entry.getValue());
                    }
                }
                writeFiles(os, files);
                writeEnd(os);
            } finally {
                os.close();
            }
            return NetUtil.readReply(conn);
        } catch (IOException e) {
            MyLogger.getLogger(HttpFileUpTool.class.getName()).e(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    static HttpURLConnection openMultipart(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(NetUtil.CONNECT_TIMEOUT);
        conn.setReadTimeout(NetUtil.READ_TIMEOUT * 2);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        // Chunked streaming sends the body in 8 KB chunks without a Content-Length, so large files
        // need not be buffered in memory first.
        conn.setChunkedStreamingMode(8192);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        return conn;
    }

    static void writeField(OutputStream os, String name, String value) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(BOUNDARY).append(LINE_END);
        // A text part is "--" plus the boundary, then Content-Disposition with the quoted name,
        // the content type line, an empty line, and the value followed by CRLF; a null value is
        // sent as empty.
        sb.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_END);
        sb.append("Content-Type: text/plain; charset=UTF-8").append(LINE_END);
        sb.append(LINE_END);
        sb.append(value == null ? "" : value).append(LINE_END);
        os.write(sb.toString().getBytes("UTF-8"));
    }

    static void writeFiles(OutputStream os, Map<String, File> files) throws IOException {
        if (files == null) {
            return;
        }
        for (Map.Entry<String, File> entry : files.entrySet()) {
            File file = entry.getValue();
            // Null entries and paths that are not regular files, such as missing files or folders,
            // are skipped without error, so the request still goes out without them.
            if (file == null || !file.isFile()) {
                continue;
            }
            // The MIME type is guessed from the file's own name; a name that gives no type falls
            // back to application/octet-stream.
            String contentType = URLConnection.guessContentTypeFromName(file.getName());
            if (contentType == null) {
                contentType = "application/octet-stream";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("--").append(BOUNDARY).append(LINE_END);
            // The server sees the map key as both the field name and the filename, not the file's
            // name on disk.
            sb.append("Content-Disposition: form-data; name=\"").append(entry.getKey())
                    .append("\"; filename=\"").append(entry.getKey()).append("\"").append(LINE_END);
            sb.append("Content-Type: ").append(contentType).append(LINE_END);
            sb.append(LINE_END);
            os.write(sb.toString().getBytes("UTF-8"));
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            // The CRLF after the raw bytes ends the part before the next boundary line.
            os.write(LINE_END.getBytes("UTF-8"));
        }
    }

    static void writeEnd(OutputStream os) throws IOException {
        os.write(("--" + BOUNDARY + "--" + LINE_END).getBytes("UTF-8"));
        os.flush();
    }
}
