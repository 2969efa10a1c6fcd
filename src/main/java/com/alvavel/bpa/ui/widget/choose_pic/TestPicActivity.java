/*
 * Reads every image path from the media store into buckets, then swaps the whole content view
 * between an album grid and one album's image grid; both layouts use the same gridview and topbar
 * ids. currentImages marks which screen is shown, and the top-bar button and the back key both go
 * through goBack(). Picks are held in selected and appended to Bimp.drr only on the finish button,
 * so the total stays within Bimp.MAX_COUNT. Thumbnails are decoded in getView on the UI thread and
 * kept in an LRU cache.
 */
package com.alvavel.bpa.ui.widget.choose_pic;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册选图：先列出相册（按图片所在目录分组），点开一个相册后多选图片，"完成"把所选路径追加到
 * Bimp.drr（总数不超过 Bimp.MAX_COUNT）并关闭。The calling screen loads the new paths when it
 * comes back (ChooseImageAdapter.update() in its onRestart).
 */
public class TestPicActivity extends Activity {

	/** 缩略图长边（像素） */
	private static final int THUMB_SIDE = 200;

	/** 相册名 -> 图片路径（按时间倒序） */
	private final Map<String, List<String>> buckets = new LinkedHashMap<String, List<String>>();
	/**
	 * sizeOf is not overridden, so the cache counts entries and keeps up to 60 thumbnails whatever
	 * their byte size.
	 */
	private final LruCache<String, Bitmap> thumbCache = new LruCache<String, Bitmap>(60);

	/** 正在浏览的相册，null 表示相册列表 */
	private List<String> currentImages;
	private final List<String> selected = new ArrayList<String>();
	private Button finishButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadBuckets();
		showBuckets();
	}

	/**
	 * 从媒体库读取全部图片，按所在相册分组
	 */
	private void loadBuckets() {
		buckets.clear();
		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (cursor == null) {
				return;
			}
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				String bucket = cursor.getString(1);
				if (path == null) {
					continue;
				}
				if (bucket == null) {
					// Images with no album name share one bucket under an empty name.
					bucket = "";
				}
				List<String> images = buckets.get(bucket);
				if (images == null) {
					images = new ArrayList<String>();
					buckets.put(bucket, images);
				}
				images.add(path);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void showBuckets() {
		currentImages = null;
		// Returning to the album list drops any unconfirmed picks.
		selected.clear();
		setContentView(R.layout.activity_image_bucket);
		TopBar topBar = (TopBar) findViewById(R.id.topbar_album);
		topBar.getTitle().setText(R.string.album);
		setBack(topBar);

		// The names are copied into a list so grid positions are fixed. Each bucket gets a path
		// when it is created, so images.get(0) always finds a cover.
		final List<String> names = new ArrayList<String>(buckets.keySet());
		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return names.size();
			}

			@Override
			public Object getItem(int position) {
				return names.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(TestPicActivity.this).inflate(
							R.layout.item_image_bucket, parent, false);
				}
				String name = names.get(position);
				List<String> images = buckets.get(name);
				((TextView) convertView.findViewById(R.id.name)).setText(name);
				((TextView) convertView.findViewById(R.id.count)).setText(String.valueOf(images.size()));
				showThumb((ImageView) convertView.findViewById(R.id.image), images.get(0));
				return convertView;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showImages(names.get(position));
			}
		});
	}

	private void showImages(String bucketName) {
		currentImages = buckets.get(bucketName);
		selected.clear();
		setContentView(R.layout.activity_image_grid);
		TopBar topBar = (TopBar) findViewById(R.id.topbar_album);
		topBar.getTitle().setText(bucketName);
		setBack(topBar);

		finishButton = (Button) findViewById(R.id.bt);
		updateFinishButton();
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picks are already capped at MAX_COUNT minus drr's size. This check still stops
				// drr from growing past MAX_COUNT if it changed in the meantime.
				for (String path : selected) {
					if (Bimp.drr.size() < Bimp.MAX_COUNT) {
						Bimp.drr.add(path);
					}
				}
				// Only paths are added; Bimp.bmp and Bimp.max are left for the caller to fill.
				finish();
			}
		});

		GridView gridView = (GridView) findViewById(R.id.gridview);
		final BaseAdapter adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return currentImages.size();
			}

			@Override
			public Object getItem(int position) {
				return currentImages.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(TestPicActivity.this).inflate(
							R.layout.item_image_grid, parent, false);
				}
				String path = currentImages.get(position);
				showThumb((ImageView) convertView.findViewById(R.id.image), path);
				convertView.findViewById(R.id.isselected).setVisibility(
						selected.contains(path) ? View.VISIBLE : View.GONE);
				return convertView;
			}
		};
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String path = currentImages.get(position);
				if (selected.contains(path)) {
					selected.remove(path);
				} else if (Bimp.drr.size() + selected.size() < Bimp.MAX_COUNT) {
					selected.add(path);
				} else {
					Toast.makeText(TestPicActivity.this,
							"最多选择" + Bimp.MAX_COUNT + "张图片", Toast.LENGTH_SHORT).show();
				}
				// Refreshes the check marks and the count label after every tap, including a
				// refused one.
				adapter.notifyDataSetChanged();
				updateFinishButton();
			}
		});
	}

	private void updateFinishButton() {
		// Shows existing plus picked over the cap, for example 7/9.
		finishButton.setText("完成(" + (Bimp.drr.size() + selected.size()) + "/" + Bimp.MAX_COUNT + ")");
	}

	private void setBack(TopBar topBar) {
		Button back = topBar.getLeftBtn();
		back.setText(R.string.back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	/**
	 * 图片列表返回相册列表，相册列表返回则关闭
	 */
	private void goBack() {
		if (currentImages != null) {
			showBuckets();
		} else {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			// Consumes the back key, so it steps back from an album to the list instead of closing
			// the screen.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void showThumb(ImageView imageView, String path) {
		Bitmap thumb = thumbCache.get(path);
		// On a miss, the file is decoded with its long side at most THUMB_SIDE. Failures are not
		// cached, so an unreadable file is decoded again on every bind.
		if (thumb == null) {
			thumb = Bimp.revitionImageSize(path, THUMB_SIDE);
			if (thumb != null) {
				thumbCache.put(path, thumb);
			}
		}
		if (thumb != null) {
			imageView.setImageBitmap(thumb);
		} else {
			// A recycled row needs an image set either way, or it would keep showing the previous
			// row's picture.
			imageView.setImageResource(R.drawable.default_loading_photo);
		}
	}
}
