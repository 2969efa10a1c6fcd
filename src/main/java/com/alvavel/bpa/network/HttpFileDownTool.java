/*
 * Downloads one URL to a file on its own thread, writing into a ".part" file that replaces the
 * target only after the body has been read fully. run performs the download, then closes the
 * optional dialog and reports the outcome to the optional handler, so both happen after download
 * returns, whether it succeeded or failed.
 */
package com.alvavel.bpa.network;

import android.app.ProgressDialog;
import android.os.Handler;

import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载线程: saves url to dir + fileName (dir ends with "/"), shows the progress in the given
 * dialog and closes it, then sends Constant.DOWNLOAD_FILE_SUCESS or DOWNLOAD_FILE_ERROR to the
 * handler.
 */
public class HttpFileDownTool extends Thread {
    private String url;
    private String dir;
    private String fileName;
    private Handler handler;
    private ProgressDialog dialog;

    /**
     * Without a dialog, no progress is shown.
     */
    public HttpFileDownTool(String url, String dir, String fileName, Handler handler) {
        this(url, dir, fileName, handler, null);
    }

    public HttpFileDownTool(String url, String dir, String fileName, Handler handler, ProgressDialog dialog) {
        this.url = url;
        this.dir = dir;
        this.fileName = fileName;
        this.handler = handler;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        boolean ok = download();
        if (dialog != null) {
            dialog.dismiss();
        }
        if (handler != null) {
            handler.sendEmptyMessage(ok ? Constant.DOWNLOAD_FILE_SUCESS : Constant.DOWNLOAD_FILE_ERROR);
        }
    }

    private boolean download() {
        HttpURLConnection conn = null;
        // Both paths are built from dir and fileName, so the partial file sits beside the target.
        File target = new File(dir, fileName);
        File part = new File(dir, fileName + ".part");
        try {
            File folder = target.getParentFile();
            if (folder != null && !folder.exists()) {
                folder.mkdirs();
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(NetUtil.CONNECT_TIMEOUT);
            conn.setReadTimeout(NetUtil.READ_TIMEOUT);
            int code = conn.getResponseCode();
            // Any status outside 200–299 fails here before the partial file is opened, so nothing
            // is left on disk.
            if (code < 200 || code >= 300) {
                MyLogger.getLogger(HttpFileDownTool.class.getName()).e("HTTP " + code + " " + url);
                return false;
            }
            // getContentLength is -1 when the length is unknown; the dialog then keeps its default
            // maximum and gets no progress.
            int total = conn.getContentLength();
            if (dialog != null && total > 0) {
                dialog.setMax(total);
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int len;
                int done = 0;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    done += len;
                    if (dialog != null && total > 0) {
                        dialog.setProgress(done);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // How renameTo treats an existing destination depends on the platform, so the old file
            // is removed first; the rename's result becomes the download result.
            if (target.exists()) {
                target.delete();
            }
            return part.renameTo(target);
        } catch (IOException e) {
            MyLogger.getLogger(HttpFileDownTool.class.getName()).e(e);
            // The partial file is removed so that a failed attempt leaves nothing beside the
            // target.
            part.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
