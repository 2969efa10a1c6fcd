package com.alvavel.bpa.ui.widget.choose_pic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片的共享状态：drr 为选中的图片路径（最多 MAX_COUNT 张），bmp 为其中已载入的缩小图，
 * max 为已载入的张数（drr 的前 max 项与 bmp 一一对应）。
 */
public class Bimp {

	/** 一次最多选择的图片数 */
	public static final int MAX_COUNT = 9;

	public static int max = 0;

	public static List<Bitmap> bmp = new ArrayList<Bitmap>();

	public static List<String> drr = new ArrayList<String>();

	/**
	 * 按 2 的幂缩小载入图片，使长边不超过 maxSide 像素。Returns null when the file is not a
	 * readable image.
	 */
	public static Bitmap revitionImageSize(String path, int maxSide) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > maxSide) {
			sampleSize *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
