package com.alvavel.bpa.commonutils.file;

import com.alvavel.bpa.commonutils.ContextHolder;
import com.alvavel.bpa.system.logs.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载 (synchronous: call it off the UI thread)
 */
public class HttpDownloader {
    private static final int SUCCESS = 0;
    private static final int ERROR = -1;

    /**
     * 下载 url 到 getExternalFilesDir(null)/relDir/fileName (an existing file is replaced).
     *
     * @return 0 when the file was saved, -1 on any failure
     */
    public int downFile(String url, String relDir, String fileName) {
        HttpURLConnection conn = null;
        try {
            File dir = new File(ContextHolder.getContext().getExternalFilesDir(null), relDir);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File target = new File(dir, fileName);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                return ERROR;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                out.close();
                in.close();
            }
            return SUCCESS;
        } catch (IOException e) {
            MyLogger.getLogger(HttpDownloader.class.getName()).e(e);
            return ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
