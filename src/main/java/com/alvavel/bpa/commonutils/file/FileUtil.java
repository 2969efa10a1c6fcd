package com.alvavel.bpa.commonutils.file;

import android.app.Activity;

import com.alvavel.bpa.commonutils.ContextHolder;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.oaclient.bean.FileInfo;

import java.io.File;
import java.util.List;

/**
 * 下载目录与文件工具
 */
public class FileUtil {
    /** 下载目录, relative to the app's external files folder */
    private static final String DATA_DIR = "139cloudoa/download/";

    /**
     * 下载(及拍照)目录的完整路径, created if missing; it ends with "/" so callers append the name.
     */
    public static String createNewFile() {
        File dir = new File(ContextHolder.getContext().getExternalFilesDir(null), DATA_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath() + "/";
    }

    /**
     * 下载目录的相对路径 ("139cloudoa/download/")
     */
    public static String getDataDir() {
        return DATA_DIR;
    }

    /**
     * 文件大小的显示形式, e.g. 1536 -> "1.50KB"
     */
    public static String getFileSize(long size) {
        return FileUtils.getMemory().formatFileSize(size);
    }

    /**
     * 目录下的文件 (folders first); null when the folder cannot be read.
     */
    public static List<FileInfo> getFiles(Activity activity, String path) {
        return FileUtils.getFiles(activity, path);
    }
}
