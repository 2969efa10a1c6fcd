/*
 * Shows a picture from the path in the "imgSrc" extra, together with its file size and a
 * large-picture checkbox set from stored preferences, then returns the path to the caller. The
 * complete button sends back the path and the "type" extra. The back key sends back an empty path.
 * Both exits use result code -1, the value of Activity.RESULT_OK, and recycle the preview bitmap
 * before finishing.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.util.BitmapUtil;
import com.alvavel.oaclient.util.PrefsUtil;
import com.alvavel.oaclient.util.StorageUtil;

import java.io.File;
import java.io.IOException;

public class CompressImageActivity extends BaseActivity {

	String imagePath;
	Bitmap bitmap;
	private Intent intent;
	private ImageView previewImage;
	private boolean largePicture;
	CheckBox largePictureBox;
	private TextView fileSizeText;
	private ImageButton completeButton;
	int imageType;

	private void bindViews(View view) {
		previewImage = (ImageView) view.findViewById(R.id.capture_image);
		fileSizeText = (TextView) view.findViewById(R.id.file_size);
		completeButton = (ImageButton) view.findViewById(R.id.complete);
		largePictureBox = (CheckBox) view.findViewById(R.id.large_picture_cb);
		// largePicture must be read from preferences before bindViews runs, as createView does.
		largePictureBox.setChecked(largePicture);

		intent = this.getIntent();
		imagePath = intent.getStringExtra("imgSrc");
		imageType = intent.getIntExtra("type", 0);
		// 显示图片
		try {
			File file = new File(imagePath);
			// A missing file leaves both the size text and the preview empty; a load failure is
			// only logged.
			if (file.exists()) {
				// 计算文件大小
				String sizeText = StorageUtil.formatFileSize(file.length());
				fileSizeText.setText(sizeText);
				bitmap = BitmapUtil.loadBitmap(imagePath);
				BitmapDrawable bd = new BitmapDrawable(bitmap);
				previewImage.setBackgroundDrawable(bd);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void setListeners() {
		completeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent retIntent = new Intent();
				retIntent.putExtra("imgSrc", imagePath);
				retIntent.putExtra("type", imageType);
				CompressImageActivity.this.setResult(-1, retIntent);
				// Recycling frees the bitmap's pixels once the screen closes; the null and
				// isRecycled checks keep the second exit path from touching an already freed
				// bitmap.
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
					bitmap = null;
				}
				finish();
			}

		});
	}

	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_compress_image, null);
		largePicture = (Boolean) PrefsUtil.get(this, "large_picture", false);
		bindViews(view);
		setListeners();
		return view;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// Reuses the incoming intent, so the caller gets back its original "type" extra with
			// "imgSrc" set to an empty string.
			intent.putExtra("imgSrc", "");
			setResult(-1, intent);
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.recycle();
				bitmap = null;
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
