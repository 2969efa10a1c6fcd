/*
 * Previews a picked image before it is used: it shows the file's size and a compressed bitmap of
 * it, and a check box lets the user mark it as a large picture. The done button returns the path
 * and that flag only when the "type" extra is 1, and the back key returns an empty path. Both
 * recycle the preview bitmap before finishing.
 */
package com.alvavel.oaclient.activity.file;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.file.FileUtil;
import com.alvavel.bpa.commonutils.others.PictureUtils;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.base.BaseActivity;

import java.io.File;
import java.io.IOException;

/**
 * @ClassName: CompressImageActivity
 * @Description: 图片压缩预览界面
 */
public class CompressImageActivity extends BaseActivity {

	private Intent intent;

	// 预览的图片
	private ImageView capture_image;

	// 图片的大小
	private TextView file_size;

	// 完成
	private ImageButton complete;

	// 大图
	private CheckBox large_picture_cb;

	private Bitmap bmp;

	private String imgSrc;

	private boolean large_picture;

	/**
	 * Read from the "type" extra with a default of 0, so callers that omit the extra get no result
	 * data from the done button.
	 */
	private int type; // 为1时返回所选图片

	@Override
	public View getView() {
		View rootView = (View) this.getLayoutInflater().inflate(
				R.layout.activity_compress_image, null);
		large_picture = false; // 默认相片不是高清晰大图
		findViewById(rootView);
		setListener();
		return rootView;
	}

	private void findViewById(View v) {
		capture_image = (ImageView) v.findViewById(R.id.capture_image);
		file_size = (TextView) v.findViewById(R.id.file_size);
		complete = (ImageButton) v.findViewById(R.id.complete);
		large_picture_cb = (CheckBox) v.findViewById(R.id.large_picture_cb);
		large_picture_cb.setChecked(large_picture);

		intent = this.getIntent();
		imgSrc = intent.getStringExtra("imgSrc"); // 选择的图片的路径
		type = intent.getIntExtra("type", 0);
		try {
			File file = new File(imgSrc);
			// A missing file leaves the size text and the preview empty and bmp null. An
			// IOException while loading is only printed.
			if (file.exists()) {
				String size = FileUtil.getFileSize(file.length());
				file_size.setText(size);
				// 压缩图片
				bmp = PictureUtils.compressImage(imgSrc);
				BitmapDrawable drawable = new BitmapDrawable(bmp);
				capture_image.setBackgroundDrawable(drawable);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setListener() {

		/**
		 * 完成按钮
		 */
		complete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (type == 1) {
					Intent intent = new Intent(CompressImageActivity.this,
							AddFileCaseActivity.class);
					intent.putExtra("large_picture",
							large_picture_cb.isChecked());
					intent.putExtra("imgSrc", imgSrc);
					// The result intent names AddFileCaseActivity, but setResult only hands it
					// back to whichever activity started this one for a result.
					CompressImageActivity.this.setResult(Activity.RESULT_OK,
							intent);
				} 
				if (bmp != null && !bmp.isRecycled()) {
					// The drawable is detached before recycle, so the view never draws a recycled
					// bitmap. bmp is set to null so that a later close skips this block.
					capture_image.setBackgroundDrawable(null);
					bmp.recycle();
					bmp = null;
				}
				finish();
			}
		});
	}

	/**
	 * @param keyCode
	 * @param event
	 * @return boolean @Description: 点击返回键时，返回空的图片路径
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The back key reuses the launching intent, overwrites imgSrc with an empty string and
			// still reports RESULT_OK, so callers must treat an empty path as a cancel.
			this.intent.putExtra("imgSrc", "");
			CompressImageActivity.this.setResult(Activity.RESULT_OK, intent);
			if (bmp != null && !bmp.isRecycled()) {
				capture_image.setBackgroundDrawable(null);
				bmp.recycle();
				bmp = null;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
