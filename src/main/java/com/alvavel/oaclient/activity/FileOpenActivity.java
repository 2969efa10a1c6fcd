/*
 * Dialog-style screen that opens the file whose path arrives in the "fileName" extra with another
 * installed app. The file type is chosen from the path's ending, compared against suffix arrays in
 * resources in a fixed order, and each type maps to its own IntentUtil intent. The confirm and
 * cancel buttons both end the activity. An optional background image path is read from preferences
 * before the buttons are wired.
 */
package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.util.CloudOAApp;
import com.alvavel.oaclient.util.IntentUtil;
import com.alvavel.oaclient.util.PrefsUtil;

import java.io.File;
import java.io.IOException;

/**
 * 打开某种类型文件的选择对话框
 */
public class FileOpenActivity extends Activity implements OnClickListener{
	
	private LinearLayout bgLayout;
	
	/**
	 * If getCanonicalPath throws, only a console message is printed; if the image can't be
	 * decoded, the drawable is null and the current background stays.
	 */
	private void setBackground(String fileName){ 
		File file = new File(fileName); 
		try { 
			Drawable drawable = BitmapDrawable.createFromPath(file.getCanonicalPath()); 
			
			if (drawable!= null) {
				bgLayout.setBackgroundDrawable(drawable);
			}
		} catch (IOException e){ 
			System.out.println("设置背景出错"); 
		} 
	}
	
	private String filePath;
	
	/**
	 * Case-sensitive suffix test that stops at the first match; an empty array returns false. For
	 * example, "a.PDF" does not match ".pdf".
	 */
	public static boolean endsWithAny(String filename, String[] suffixes) {
		boolean endsWith = false;
        for (String suffix : suffixes) {
            if (filename.endsWith(suffix)) {
            	endsWith = true;
            	break;
            }
        }
        return endsWith;
    }

	@Override
	public void onClick(View v) {		
		if(v.getId() == R.id.okbtn) {
			// 打开文件
			Intent i = null;
			// The first array that matches decides the type, so a suffix listed in two arrays
			// follows the earlier branch. Both the pack and apk arrays lead to the same apk
			// intent.
			if (filePath != null) {
				File file = new File(filePath);
				// A path that is not a regular file (missing or a directory) gets no message, and
				// the activity just finishes below.
				if (file.isFile()) {
					if (endsWithAny(filePath, getResources().getStringArray(R.array.imageSuffix))) {
						i = IntentUtil.getImageFileIntent(file);
					} else if (endsWithAny(filePath, getResources().getStringArray(R.array.webSuffix))) {
						i = IntentUtil.getHtmlFileIntent(file);
					} else if (endsWithAny(filePath, getResources().getStringArray(R.array.packSuffix))) {
						i = IntentUtil.getApkFileIntent(file);
					} else if (endsWithAny(filePath, getResources().getStringArray(R.array.audioSuffix))) {
						i = IntentUtil.getAudioFileIntent(file);
					} else if (endsWithAny(filePath, getResources().getStringArray(R.array.videoSuffix))) {
						i = IntentUtil.getVideoFileIntent(file);
					} else if (endsWithAny(filePath, getResources().getStringArray(R.array.textSuffix))) {
						i = IntentUtil.getTextFileIntent(file);
					} else if (endsWithAny(filePath, getResources().getStringArray(R.array.pdfSuffix))) {
				     	i = IntentUtil.getPdfFileIntent(file);
					}  else if (endsWithAny(filePath, getResources().getStringArray(R.array.wordSuffix))) {
				     	i = IntentUtil.getWordFileIntent(file);
					}  else if (endsWithAny(filePath, getResources().getStringArray(R.array.excelSuffix))) {
				     	i = IntentUtil.getExcelFileIntent(file);
					}  else if (endsWithAny(filePath, getResources().getStringArray(R.array.pptSuffix))) {
				     	i = IntentUtil.getPptFileIntent(file);
					}  else if (endsWithAny(filePath, getResources().getStringArray(R.array.apkSuffix))) {
				     	i = IntentUtil.getApkFileIntent(file);
					}
					
					// An unmatched suffix (null intent) and a failed startActivity, such as when
					// no app handles the intent, show the same message.
					try {
						if (i != null) {
							startActivity(i);
						} else {
							Toast.makeText(this, "无法打开，请安装相应的软件！", 1).show();
						}
					} catch (Exception e) {
						Toast.makeText(this, "无法打开，请安装相应的软件！", 1).show();
					}									
				}
			} else {
				Toast.makeText(this, "对不起，错误的文件！", 1).show();
			}

			// Reached on every confirm path, so the dialog closes whether or not the file opened.
			finish();
		} else if (v.getId() == R.id.cancelbtn) {
			finish();
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		setContentView(R.layout.file_open_11);
		
		Button okbtn = (Button) findViewById(R.id.okbtn);
		Button cancelbtn = (Button) findViewById(R.id.cancelbtn);	
		
		bgLayout = (LinearLayout) findViewById(R.id.file_bg);
		
		// The preference defaults to an empty string, so the trim check skips the background when
		// none is stored or it is only spaces.
		String bg = (String) PrefsUtil.get(this, "dialog_bg", "");
		if (!bg.trim().equals("")) {
			//设置屏幕背景图
			setBackground(bg);
		}
		
		Intent intent = getIntent();
		filePath = intent.getStringExtra("fileName");
		
		okbtn.setOnClickListener(this);
		cancelbtn.setOnClickListener(this);
		
		// Registers this activity with the application object alongside the other screens.
		CloudOAApp.getInstance().addActivity(this);
	}	
}
