package com.alvavel.bpa.commonutils.security;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.system.logs.MyLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片与Base64互转 (handwritten signatures of flow opinions)
 */
public class ReadImgToBinary2 {
    /** 签名图片目录, relative to the FileUtils base folder */
    private static final String FLOW_DIR = "139cloudoa/upfile/flow/";

    /**
     * 图片转Base64: the JPEG form of bmp, or, when bmp is null, the bytes of the file at imgPath.
     *
     * @param dir unused by the callers (null); kept for the same shape as base64ToBitmap
     * @return the Base64 text (no line breaks), or "" when there is no image
     */
    public static String imgToBase64(String imgPath, Bitmap bmp, String dir) {
        byte[] data = null;
        if (bmp != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 60, out);
            data = out.toByteArray();
        } else if (imgPath != null && new File(imgPath).isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(imgPath);
                data = FileUtils.InputStreamTOByte(in);
            } catch (IOException e) {
                MyLogger.getLogger(ReadImgToBinary2.class.getName()).e(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        if (data == null) {
            return "";
        }
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Base64转图片: decodes the image and also writes it to dir + fileName under the FileUtils base
     * folder (dir null: "139cloudoa/upfile/flow/"), where the opinion views read it.
     *
     * @return the bitmap, or null when the text is not an image
     */
    public static Bitmap base64ToBitmap(String base64, String fileName, String dir) {
        if (base64 == null || base64.trim().equals("")) {
            return null;
        }
        byte[] data;
        try {
            data = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            MyLogger.getLogger(ReadImgToBinary2.class.getName()).e(e);
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        if (fileName != null) {
            OutputStream out = null;
            try {
                File file = FileUtils.getFileUtil().createFile((dir != null ? dir : FLOW_DIR) + fileName);
                if (file != null) {
                    out = new FileOutputStream(file);
                    out.write(data);
                }
            } catch (IOException e) {
                MyLogger.getLogger(ReadImgToBinary2.class.getName()).e(e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        // ignore
                    }
                }
            }
        }
        return bitmap;
    }
}
