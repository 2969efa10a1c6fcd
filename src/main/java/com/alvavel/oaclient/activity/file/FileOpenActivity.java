/*
 * Small activity shown after a download that offers to open the file. It reads a file path from
 * the "fileName" extra. On OK it matches the path's extension against suffix arrays in resources,
 * builds an OpenFiles intent for the first match and starts it. Both buttons finish the activity.
 */
package com.alvavel.oaclient.activity.file;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.file.OpenFiles;
import com.alvavel.oaclient.R;

import java.io.File;

/**
 *
 * 用户在文件管理模块，下载文件后，用户可以在对话框中选择打开该文件或者不打开
 *
 */
public class FileOpenActivity extends Activity implements View.OnClickListener {

	/**
	 * Path of the downloaded file, taken from the "fileName" extra; null when the extra is
	 * missing.
	 */
	private String fileName;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// 保持竖屏
		setContentView(R.layout.file_open_11);
		Button okbtn = (Button) findViewById(R.id.okbtn);
		Button cancelbtn = (Button) findViewById(R.id.cancelbtn);
		fileName = getIntent().getStringExtra("fileName");
		okbtn.setOnClickListener(this);
		cancelbtn.setOnClickListener(this);
		
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.okbtn) {
			/**
			 * 按文件后缀选择对应的打开方式
			 */

			if (fileName != null) {
				File file = new File(fileName);
				// A path that is not an existing regular file shows no message and only finishes.
				if (file.isFile()) {
					// Stays null when no array matches, which leads to the install-software toast.
					Intent intent = null;
					// Arrays are tried in order and the first match wins. packSuffix opens the file
					// as an archive, apkSuffix as a package.
					if (checkEndsWithInStringArray(fileName, getResources()
							.getStringArray(R.array.imageSuffix))) {
						intent = OpenFiles.getImageFileIntent(file);
					} else if (checkEndsWithInStringArray(fileName,
							getResources().getStringArray(R.array.webSuffix))) {
						intent = OpenFiles.getHtmlFileIntent(file);
					} else if (checkEndsWithInStringArray(fileName,
							getResources().getStringArray(R.array.packSuffix))) {
						intent = OpenFiles.getZipFileIntent(file);
					} else if (checkEndsWithInStringArray(fileName,
							getResources().getStringArray(R.array.audioSuffix))) {
						intent = OpenFiles.getAudioFileIntent(file);
					} else if (checkEndsWithInStringArray(fileName,
							getResources().getStringArray(R.array.videoSuffix))) {
						intent = OpenFiles.getVideoFileIntent(file);
					} else if (checkEndsWithInStringArray(fileName,
							getResources().getStringArray(R.array.textSuffix))) {
						intent = OpenFiles.getTextFileIntent(file);
					} else if (checkEndsWithInStringArray(fileName,
							getResources().getStringArray(R.array.pdfSuffix))) {
						intent = OpenFiles.getPdfFileIntent(file);
					} else if (checkEndsWithInStringArray(fileName,
							getResources().getStringArray(R.array.wordSuffix))) {
						intent = OpenFiles.getWordFileIntent(file);
					} else if (checkEndsWithInStringArray(fileName,
							getResources().getStringArray(R.array.excelSuffix))) {
						intent = OpenFiles.getExcelFileIntent(file);
					} else if (checkEndsWithInStringArray(fileName,
							getResources().getStringArray(R.array.pptSuffix))) {
						intent = OpenFiles.getPPTFileIntent(file);
					} else if (checkEndsWithInStringArray(fileName,
							getResources().getStringArray(R.array.apkSuffix))) {
						intent = OpenFiles.getApkFileIntent(file);
					}
					// startActivity throws when no installed app handles the intent; the catch
					// shows the same toast as an unmatched suffix.
					try {

						if (intent != null) {
							startActivity(intent);
						} else {
							Toast.makeText(FileOpenActivity.this, "无法打开，请安装相应的软件！",
									Toast.LENGTH_LONG).show();
						}
					} catch (Exception e) {
						Toast.makeText(FileOpenActivity.this, "无法打开，请安装相应的软件！",
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(FileOpenActivity.this, "对不起，错误的文件！",
						Toast.LENGTH_LONG).show();
			}
			// Runs after every OK outcome, so the dialog closes whether or not the file opened.
			finish();
		} else if (v.getId() == R.id.cancelbtn) {

			finish();
		}
	}

	/**
	 * 判断文件名的后缀是否以数组中的某一项结尾
	 *
	 * @param checkItsEnd 文件名
	 * @param fileEndings 后缀数组
	 * @return 匹配时返回true
	 */
	public static boolean checkEndsWithInStringArray(String checkItsEnd,
			String[] fileEndings) {
		// Takes the text after the last dot and lowercases it, so "Report.PDF" gives "pdf"; a name
		// without a dot uses the whole name. Entries match as tails of that text, e.g. "xhtml"
		// matches "html", so array entries must be lowercase. An empty array returns false.
		String tempEnd = checkItsEnd.substring(checkItsEnd.lastIndexOf(".") + 1, checkItsEnd.length()).toLowerCase();
		for (String aEnd : fileEndings) {
			if (tempEnd.endsWith(aEnd))
				return true;
		}
		return false;
	}

}
