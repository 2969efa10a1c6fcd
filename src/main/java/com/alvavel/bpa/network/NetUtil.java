/*
 * Sends a form-encoded POST synchronously and returns the reply text. post joins the configured
 * server address with the request path, encodes each map entry as key=value separated by '&', and
 * streams the bytes with a fixed length. It then hands the open connection to readReply, which
 * returns the UTF-8 body for 2xx statuses only. Any IOException is logged and becomes null, and
 * the connection is disconnected on every exit, so callers get either text or null.
 */
package com.alvavel.bpa.network;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.bean.RequestVo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 同步网络请求 (call it off the UI thread, e.g. in ZyOnProcessListener.doInBackground)
 */
public class NetUtil {
    /**
     * Connect and read timeouts in milliseconds (15 s and 30 s), applied to each connection opened
     * in post.
     */
    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 30000;

    /**
     * POST vo.requestDataMap (form, UTF-8) to the server address + vo.requestUrl.
     *
     * @return the reply body, or null when the request failed
     */
    public static String post(RequestVo vo) {
        // Declared outside the try so the finally block can disconnect it; it stays null when the
        // failure comes before the connection opens, and disconnect is then skipped.
        HttpURLConnection conn = null;
        try {
            String url = MethodUtil.readWebUrl(vo.context) + vo.requestUrl;
            StringBuilder body = new StringBuilder();
            if (vo.requestDataMap != null) {
                for (Map.Entry<String, String> entry : vo.requestDataMap.entrySet()) {
                    // '&' goes only between pairs, so a map {a=1, b="x y"} gives "a=1&b=x+y"
                    // (URLEncoder writes a space as '+'); pair order follows the map's iteration
                    // order.
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    // A null value is sent as an empty one, so key "k" with a null value becomes
                    // "k=".
                    body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
                }
            }
            // The byte count, not the character count, is what fixed-length mode declares; "名" is
            // one char but three UTF-8 bytes.
            byte[] data = body.toString().getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Must be set before getOutputStream; it sends a Content-Length instead of chunks, so
            // the body written must be exactly data.length bytes.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream os = conn.getOutputStream();
            try {
                os.write(data);
            } finally {
                // Closing the stream completes the request body before the status is read.
                os.close();
            }
            // readReply returns null for a non-2xx status, and that null is passed straight
            // through as post's result.
            return readReply(conn);
        } catch (IOException e) {
            // Timeouts arrive here too, since SocketTimeoutException is an IOException.
            MyLogger.getLogger(NetUtil.class.getName()).e(e);
            return null;
        } finally {
            if (conn != null) {
                // This runs after the return value is computed, so the body has already been fully
                // read when the connection is dropped.
                conn.disconnect();
            }
        }
    }

    /**
     * 读取应答: the body of a 2xx reply as UTF-8 text; null for any other status.
     */
    static String readReply(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        // For example, 204 continues to the read and yields "", while 302 or 500 is logged with
        // the URL and gives null.
        if (code < 200 || code >= 300) {
            MyLogger.getLogger(NetUtil.class.getName()).e("HTTP " + code + " " + conn.getURL());
            return null;
        }
        InputStream in = conn.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            // read returns -1 only at end of stream; the whole body is collected in memory 4096
            // bytes at a time.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding happens once, after all the bytes are collected, so a multi-byte character
            // split across two chunks still decodes correctly.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even if read throws; that IOException then reaches post's
            // catch.
            in.close();
        }
    }
}
