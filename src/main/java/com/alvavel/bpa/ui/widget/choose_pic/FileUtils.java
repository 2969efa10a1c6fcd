/*
 * Writes bitmaps as JPEG files into one folder under the app's external files directory, and later
 * removes those files and the folder. Each method rebuilds the path from getSDPath().
 */
package com.alvavel.bpa.ui.widget.choose_pic;

import android.graphics.Bitmap;

import com.alvavel.bpa.commonutils.ContextHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 已选图片压缩副本的临时目录：<应用外部文件目录>/formats/<名称>.JPEG。
 * The sender uploads these copies (others.FileUtils.getSDCard().createFile("/formats/..."))
 * and calls deleteDir() once the upload has answered.
 */
public class FileUtils {

	/**
	 * 临时目录（以 / 结尾）
	 */
	public static String getSDPath() {
		return ContextHolder.getContext().getExternalFilesDir(null).getPath() + "/formats/";
	}

	/**
	 * 把图片以 JPEG（quality 0-100）保存为 formats/picName.JPEG
	 */
	public static void saveBitmap(Bitmap bm, String picName, int quality) throws IOException {
		File dir = new File(getSDPath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// A file with the same name overwrites the earlier copy.
		File f = new File(dir, picName + ".JPEG");
		FileOutputStream out = new FileOutputStream(f);
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
			out.flush();
		} finally {
			// This is in finally so the stream closes even when compress or flush throws.
			out.close();
		}
	}

	/**
	 * 删除临时目录及其中的文件
	 */
	public static void deleteDir() {
		File dir = new File(getSDPath());
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isFile()) {
					file.delete();
				}
			}
		}
		// This fails without notice, leaving the folder in place, if it still holds a
		// subdirectory.
		dir.delete();
	}
}
