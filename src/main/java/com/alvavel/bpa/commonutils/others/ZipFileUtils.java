/*
 * Extracts a zip archive entry by entry into a folder, keeping each entry's relative path.
 */
package com.alvavel.bpa.commonutils.others;

import com.alvavel.bpa.system.logs.MyLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 压缩包工具
 */
public class ZipFileUtils {

    /**
     * 解压 zipFile 到 destDir (created if missing; existing files are overwritten). Entries that
     * would land outside destDir are skipped. Errors are logged.
     */
    public static void Unzip(String zipFile, String destDir) {
        ZipInputStream zis = null;
        try {
            File dest = new File(destDir);
            if (!dest.exists()) {
                dest.mkdirs();
            }
            // The trailing separator makes the prefix test exact: with destPath "/data/out/", an
            // entry resolving to "/data/out2/a" or to "../a" fails startsWith and is skipped.
            String destPath = dest.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry entry;
            byte[] buffer = new byte[4096];
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dest, entry.getName());
                if (!out.getCanonicalPath().startsWith(destPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Archives may list files without their folder entries, so each file's parent
                // folder is created here.
                File parent = out.getParentFile();
                if (parent != null && !parent.exists()) {
                    parent.mkdirs();
                }
                OutputStream os = new FileOutputStream(out);
                try {
                    int len;
                    // read returns -1 at the end of the current entry, not the archive, so each
                    // file gets only its own bytes.
                    while ((len = zis.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    // The file is closed even when copying throws, before the error reaches the
                    // outer catch.
                    os.close();
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            // An IOException ends the whole extraction; files already written stay in place.
            MyLogger.getLogger(ZipFileUtils.class.getName()).e(e);
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }
}
