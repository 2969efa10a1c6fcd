/*
 * Previews the loaded selected images in a ViewPager built over local copies of Bimp's bitmaps and
 * paths, so deletions touch only the copies until save() writes them back. Paths past Bimp.max
 * have no bitmap yet; they stay out of the preview and are appended again on save.
 */
package com.alvavel.bpa.ui.widget.choose_pic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.alvavel.oaclient.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片预览：左右翻看，"删除"去掉当前图片，"完成"保存删除结果，"取消"放弃。
 * Started with the int extra "ID", the position of the image to show first. Deleting works on a
 * copy; only "完成" writes it back to Bimp (removing the last image does so at once).
 */
public class PhotoActivity extends Activity {

	private final List<Bitmap> bmp = new ArrayList<Bitmap>();
	private final List<String> drr = new ArrayList<String>();
	private ViewPager pager;
	private PhotoPagerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo);

		bmp.addAll(Bimp.bmp);
		// Only the first Bimp.max paths pair with loaded bitmaps, and min caps the copy at drr's
		// size. For example, max 3 with 5 paths copies 3, and max 5 with 3 paths copies 3.
		drr.addAll(Bimp.drr.subList(0, Math.min(Bimp.max, Bimp.drr.size())));

		pager = (ViewPager) findViewById(R.id.viewpager);
		adapter = new PhotoPagerAdapter();
		pager.setAdapter(adapter);
		int id = getIntent().getIntExtra("ID", 0);
		if (id >= 0 && id < bmp.size()) {
			pager.setCurrentItem(id);
		}

		((Button) findViewById(R.id.photo_bt_exit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((Button) findViewById(R.id.photo_bt_del)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bmp.isEmpty()) {
					return;
				}
				int position = pager.getCurrentItem();
				bmp.remove(position);
				// drr is copied separately and can hold fewer entries than bmp, so a path is
				// removed only if one exists at this position.
				if (position < drr.size()) {
					drr.remove(position);
				}
				if (bmp.isEmpty()) {
					// With no images left, the empty result is written back before closing, so
					// Bimp keeps only the pending paths.
					save();
					finish();
					return;
				}
				adapter.notifyDataSetChanged();
			}
		});
		((Button) findViewById(R.id.photo_bt_enter)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
				finish();
			}
		});
	}

	/**
	 * 把预览中的结果写回 Bimp（未载入完的路径保留在末尾）
	 */
	private void save() {
		List<String> pending = new ArrayList<String>();
		// Paths past Bimp.max have no bitmap yet. For example, max 2 with 4 paths keeps paths 2
		// and 3 to append after the kept ones.
		if (Bimp.max < Bimp.drr.size()) {
			pending.addAll(Bimp.drr.subList(Bimp.max, Bimp.drr.size()));
		}
		Bimp.bmp.clear();
		Bimp.bmp.addAll(bmp);
		Bimp.drr.clear();
		Bimp.drr.addAll(drr);
		Bimp.drr.addAll(pending);
		// max becomes the kept bitmap count, which again matches the leading drr entries.
		Bimp.max = Bimp.bmp.size();
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return bmp.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(PhotoActivity.this);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			image.setImageBitmap(bmp.get(position));
			image.setTag(bmp.get(position));
			container.addView(image, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * 删除后让翻页重新生成页面
		 */
		@Override
		public int getItemPosition(Object object) {
			// A deleted page's bitmap is no longer in bmp, so it gets POSITION_NONE and is
			// destroyed. Surviving pages report their new index after the shift.
			Object bitmap = ((View) object).getTag();
			int index = bmp.indexOf(bitmap);
			return index >= 0 ? index : POSITION_NONE;
		}
	}
}
