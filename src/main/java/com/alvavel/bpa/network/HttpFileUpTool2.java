package com.alvavel.bpa.network;

import com.alvavel.bpa.system.logs.MyLogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Map;

/**
 * 文件上传, multi-valued fields: every value of a key is sent as its own part under that name
 * (synchronous: call it off the UI thread). Files as in HttpFileUpTool.
 */
public class HttpFileUpTool2 {

    /**
     * @return the reply body, or null when the request failed
     */
    public static String postUploadFile(String url, Map<String, ArrayList<String>> params, Map<String, File> files) {
        HttpURLConnection conn = null;
        try {
            conn = HttpFileUpTool.openMultipart(url);
            OutputStream os = conn.getOutputStream();
            try {
                if (params != null) {
                    for (Map.Entry<String, ArrayList<String>> entry : params.entrySet()) {
                        if (entry.getValue() == null) {
                            continue;
                        }
                        for (String value : entry.getValue()) {
                            HttpFileUpTool.writeField(os, entry.getKey(), value);
                        }
                    }
                }
                HttpFileUpTool.writeFiles(os, files);
                HttpFileUpTool.writeEnd(os);
            } finally {
                os.close();
            }
            return NetUtil.readReply(conn);
        } catch (IOException e) {
            MyLogger.getLogger(HttpFileUpTool2.class.getName()).e(e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
