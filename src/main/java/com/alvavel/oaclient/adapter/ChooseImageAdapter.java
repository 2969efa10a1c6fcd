/*
 * Keeps a grid in step with the shared picture state of Bimp: drr holds the chosen paths, bmp the
 * bitmaps loaded so far, and max how many paths have been loaded. update starts a background load
 * of the remaining paths and hands the results to the main thread; the grid shows bmp followed by
 * the add cell. Only one load runs at a time, and a load that finds new paths when it finishes
 * starts another.
 */
package com.alvavel.oaclient.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.ui.widget.choose_pic.Bimp;
import com.alvavel.bpa.ui.widget.choose_pic.FileUtils;
import com.alvavel.oaclient.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片的网格：Bimp.bmp 中的图片加上末尾一个"添加"格（选满 9 张时不显示）。
 * update() loads the paths in Bimp.drr that have no bitmap yet: each is decoded at a reduced
 * size and a compressed copy is saved as formats/<name>.JPEG (choose_pic.FileUtils), which is
 * what the sender uploads. The given handler gets what == 1 whenever the grid should refresh.
 */
public class ChooseImageAdapter extends BaseAdapter {

	/** 未设置服务器参数时的缩小长边（像素）和 JPEG 质量 */
	private static final int DEFAULT_MAX_SIDE = 1000;
	private static final int DEFAULT_QUALITY = 90;

	private LayoutInflater inflater;
	private Handler handler;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean loading;
	private int maxSide = DEFAULT_MAX_SIDE;
	private int quality = DEFAULT_QUALITY;

	public ChooseImageAdapter(Context context, Handler handler) {
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
		// 登录时服务器下发的图片尺寸和质量
		SharedPreferencesUtil sp = new SharedPreferencesUtil(context);
		// Stored values out of range keep the defaults: a max side of zero or less, or a quality
		// outside 1 to 100.
		if (sp.getPhotoMaxSize() > 0) {
			maxSide = sp.getPhotoMaxSize();
		}
		if (sp.getPhotoQuality() > 0 && sp.getPhotoQuality() <= 100) {
			quality = sp.getPhotoQuality();
		}
	}

	public void update() {
		loading();
	}

	@Override
	public int getCount() {
		// Example: with 3 pictures this is min(4, MAX_COUNT), where positions 0 to 2 are bitmaps
		// and 3 is the add cell. Once bmp holds MAX_COUNT pictures the min drops the add cell,
		// because getView shows it only at position bmp.size().
		return Math.min(Bimp.bmp.size() + 1, Bimp.MAX_COUNT);
	}

	@Override
	public Object getItem(int position) {
		return position < Bimp.bmp.size() ? Bimp.bmp.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_published_grida, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.item_grida_image);
		if (position < Bimp.bmp.size()) {
			image.setImageBitmap(Bimp.bmp.get(position));
		} else {
			image.setImageResource(R.drawable.icon_addpic_unfocused);
		}
		return convertView;
	}

	/**
	 * 在后台载入 Bimp.drr 中尚未载入的图片，完成后在主线程追加到 Bimp.bmp。
	 * Paths that are not readable images are dropped from Bimp.drr.
	 */
	private void loading() {
		// While a load is running, or when drr has nothing new, this only asks for a refresh; the
		// running load checks for new paths itself when it ends.
		if (loading || Bimp.max >= Bimp.drr.size()) {
			handler.sendEmptyMessage(1);
			return;
		}
		loading = true;
		// A copy of the unloaded tail, since drr can change on the main thread while the worker
		// runs.
		final List<String> paths = new ArrayList<String>(Bimp.drr.subList(Bimp.max, Bimp.drr.size()));
		new Thread() {
			@Override
			public void run() {
				final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				final List<String> failed = new ArrayList<String>();
				for (String path : paths) {
					// A null bitmap means the path could not be read as an image; the path is
					// removed from drr later, on the main thread.
					Bitmap bm = Bimp.revitionImageSize(path, maxSide);
					if (bm == null) {
						failed.add(path);
						continue;
					}
					try {
						// The copy is named with baseName so that the sender can find it. If the
						// save fails, the picture is dropped just like an unreadable one.
						FileUtils.saveBitmap(bm, baseName(path), quality);
						bitmaps.add(bm);
					} catch (IOException e) {
						e.printStackTrace();
						failed.add(path);
					}
				}
				// The shared lists and the loading flag are changed only on the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						for (String path : failed) {
							Bimp.drr.remove(path);
						}
						Bimp.bmp.addAll(bitmaps);
						// Failed paths have already been removed from drr, so drr's first max
						// entries match bmp, and the next load starts at the first path not yet
						// loaded.
						Bimp.max = Bimp.bmp.size();
						loading = false;
						handler.sendEmptyMessage(1);
						// 载入期间又选了图片
						if (Bimp.max < Bimp.drr.size()) {
							loading();
						}
					}
				});
			}
		}.start();
	}

	/**
	 * 路径中最后一个 "/" 与最后一个 "." 之间的文件名，与发送时读取副本所用的名称一致
	 */
	private static String baseName(String path) {
		int start = path.lastIndexOf("/") + 1;
		int end = path.lastIndexOf(".");
		// Example: /sdcard/DCIM/a.jpg gives a. With /x.y/file the last dot comes before the last
		// slash, so the whole last segment, file, is used.
		return end > start ? path.substring(start, end) : path.substring(start);
	}
}
