/*
 * Collects a title, content and a list of attachments for a new file-case entry in the folder
 * named by the dircode extra, then uploads them in one request. Attachments come from two sources:
 * the file browser (request code 0) returns a chosen path, and the camera (request code 1) returns
 * a bitmap that is saved as a JPEG under Constant.FILE_CASE_PATH. Both add an Attach to
 * filepathlist, which the list adapter displays. The upload runs under a waiting dialog and passes
 * its parsed reply through the resultMap field. On success it reopens FileCaseActivity with the
 * same dircode and parentMap.
 */
package com.alvavel.oaclient.activity.file;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpFileUpTool;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.file.AttachmentAdapter2;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Attach;
import com.alvavel.oaclient.parser.FileCaseParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddFileCaseActivity extends BaseActivity implements
		View.OnFocusChangeListener {

	private EditText title;
	private EditText content;

	// 相机
	private Button captureBtn;
	// 附件
	private Button attachmentBtn;
	// 添加上传
	private Button addFileBtn;
	private Button leftBtn;
	private TopBar top_update_filecase;
	private ListView attachmentList;

	/**
	 * Holds one Attach per added file. The adapter is given this same list object, so every add
	 * must be followed by notifyDataSetChanged.
	 */
	private List<Attach> filepathlist;
	private AttachmentAdapter2 adapter;
	private String dircode; // 文件夹的code
	private Map<String, String> resultMap;
	/**
	 * Limits the res -2 skey refresh to one retry per press of the upload button; onClick resets
	 * it before each new upload.
	 */
	private boolean skeyRetried;
	/**
	 * 父目录的数据
	 */
	private HashMap<String, String> parentMaps = new HashMap<String, String>();

	@Override
	public View getView() {

		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		dircode = intent.getStringExtra("dircode");
		// Expects the launching intent to carry extras that include parentMap. parentMaps is only
		// sent back to FileCaseActivity after a successful upload.
		parentMaps = (HashMap<String, String>) bundle
				.getSerializable("parentMap");
		View rootView = (View) LayoutInflater.from(this).inflate(
				R.layout.activity_add_filecase, null);
		findViewById(rootView);
		setListener();
		return rootView;
	}

	/**
	 * @methodsName: findViewById @Description: 功能：从布局中查找控件
	 * @param v
	 */
	private void findViewById(View v) {
		title = (EditText) v.findViewById(R.id.filecase_title);
		content = (EditText) v.findViewById(R.id.filecase_content);
		captureBtn = (Button) v.findViewById(R.id.capture);
		attachmentBtn = (Button) v.findViewById(R.id.attachment);
		addFileBtn = (Button) v.findViewById(R.id.addBtn);
		attachmentList = (ListView) v.findViewById(R.id.list);
		attachmentList.setFocusable(false);
		attachmentList.setFocusableInTouchMode(false);
		
		// 顶部栏
		top_update_filecase = (TopBar) v.findViewById(R.id.top_update_filecase);
		leftBtn = top_update_filecase.getLeftBtn();

		filepathlist = new ArrayList<Attach>();
		adapter = new AttachmentAdapter2(AddFileCaseActivity.this, filepathlist);
		attachmentList.setAdapter(adapter);
		
		title.setOnFocusChangeListener(this);
		content.requestFocus();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Validation runs only when the title loses focus. An empty title gets an error whose span
		// from 0 to 5 covers all five characters of the message and draws them black; any text in
		// the title clears the error.
		if (v == title && !hasFocus) {
			if ("".equals(title.getText().toString())) {
				SpannableStringBuilder ssb = new SpannableStringBuilder("不能为空!");
				ssb.setSpan(new ForegroundColorSpan(Color.BLACK), 0, 5, 0);
				title.setError(ssb);

			} else {
				title.setError(null);
			}

		}

	}

	/**
	 * @methodsName: setListener @Description: 功能：设置控件的点击监听
	 */
	private void setListener() {
		captureBtn.setOnClickListener(this);
		attachmentBtn.setOnClickListener(this);
		addFileBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs first for every click. The branches below then match the view by
		// identity, not by id.
		super.onClick(v);

		// 启动摄像机
		if (v == captureBtn) {
			Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			startActivityForResult(intent, 1);
		} else if (v == leftBtn) {
			startActivity(new Intent(AddFileCaseActivity.this, FileCaseActivity.class));
			finish();
		}else if (v == attachmentBtn) {
			startActivityForResult(new Intent(this, FileBrowserListActivity.class), 0);
		} else if (v == addFileBtn) {
			String filecase_title = title.getText().toString();
			// Only an empty title blocks the upload; the content and the attachment list may both
			// be empty.
			if("".equals(filecase_title))
			{
				Toast.makeText(this, "标题不能为空", Toast.LENGTH_LONG).show();
				return;
			}
			String filecase_content = content.getText().toString();
			skeyRetried = false;
			uploadFileCase(dircode,filecase_title,filecase_content);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 0) {
			// Request code 0 is the FileBrowserListActivity result, and the picked path arrives in
			// its "filepath" extra. resultCode is not checked, and the intent is null when the
			// browser closes without a pick.
			if (intent != null) {
				Bundle bundle = intent.getExtras();
				Bitmap bitmap = (Bitmap) bundle.get("data");
				String path = bundle.getString("filepath");
				if (path == null || "".equals(path)) {
					Toast.makeText(AddFileCaseActivity.this, "文件路径获取失败 ！", 0)
							.show();
				} else {
					Attach attach = new Attach(System.currentTimeMillis(), path);
					filepathlist.add(attach);
					adapter.notifyDataSetChanged();
					Toast.makeText(this, "添加成功", 0).show();
				}
			}
		} else if (requestCode == 1) {
			// Request code 1 is the camera. A cancelled capture gives no intent or no extras, and
			// nothing is saved unless external storage is mounted.
			if (intent == null) {
				return;
			}

			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				return;
			} 

			FileOutputStream fos = null;
			if (!Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				return;
			}
			DateFormat df = new DateFormat();
			// The file name is built from the current time, so two photos taken within the same
			// second share a name. In that case createNewFile is skipped and the new JPEG
			// overwrites the earlier file.
			String name = df.format("yyyyMMdd_kkmmss",
					Calendar.getInstance(Locale.CHINA)) + ".jpg";
			Bitmap bm = (Bitmap) bundle.get("data");
			try {
				FileUtils.makeRootDirectory(Constant.FILE_CASE_PATH);
				File file = new File(Constant.FILE_CASE_PATH + "/" + name);
				if (!file.exists()) {
					file.createNewFile();
				}

				fos = new FileOutputStream(file);
				// Without EXTRA_OUTPUT the camera puts only a small bitmap in the "data" extra. It
				// is written at JPEG quality 100, and the Attach records the saved file's absolute
				// path.
				bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				Attach attach = new Attach(System.currentTimeMillis(),
						file.getAbsolutePath());
				filepathlist.add(attach);
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				MyLogger.getLogger(AddFileCaseActivity.class.getName()).e(e);
			} finally {
				try {
					if (fos != null) {
						fos.close();
						fos = null;
					}
				} catch (IOException e) {
					MyLogger.getLogger(AddFileCaseActivity.class.getName()).e(e);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * 上传文件
	 */
	private void uploadFileCase(final String dircode,
			final String title, final String content) {

		final String url = MethodUtil.readWebUrl(this)
				+ "/public/android/filecase/upload";
		final Map<String, String> params = new HashMap<String, String>();
		params.put("dircode", dircode);
		params.put("skey", MethodUtil.readSkey(this));
		params.put("title", title);
		params.put("content", content);

		final Map<String, File> attachFiles = new HashMap<String, File>();
		 // Each file is keyed by the text after its last slash, so "/sdcard/a/b.jpg" becomes
		 // "b.jpg". Two attachments with the same name in different folders share a key, and only
		 // the later one is sent.
		 for (int i = 0; i < filepathlist.size(); i++) {
			 // 以文件名为键
		 attachFiles.put(filepathlist.get(i).getImgUrl().toString().substring(filepathlist.get(i).getImgUrl().toString().lastIndexOf("/") + 1), new File(filepathlist.get(i).getImgUrl() .toString())); 
		 }

		ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {

			@Override
			public int doInBackground() {
				// doInBackground returns a fixed 0 that OnComplete does not use. The parsed reply
				// travels through the resultMap field instead, and a null map shows the failure
				// toast.
				resultMap = FileCaseParser.parseFileUpload(HttpFileUpTool
						.postUploadFile(url, params, attachFiles));
				return 0;
			}

			@Override
			public void OnComplete(int result) {
				if (null != resultMap) {
					String res = resultMap.get("res");
					// res "0" reopens FileCaseActivity with dircode and parentMap, and "-1" shows
					// the server's msg text. A second "-2", or any other value, shows nothing.
					if ("0".equals(res)) {
						Toast.makeText(AddFileCaseActivity.this, "文件上传成功", Toast.LENGTH_LONG).show();
						Intent intent = new Intent(AddFileCaseActivity.this,FileCaseActivity.class);
						Bundle bundle=new Bundle();  
					    bundle.putSerializable("parentMap", parentMaps);  
					    bundle.putString("dircode", dircode); //传值
					    intent.putExtras(bundle);  
						startActivity(intent);
						finish();
					} else if ("-1".equals(res)) {
						String msg = resultMap.get("msg");
						Toast.makeText(AddFileCaseActivity.this, msg, Toast.LENGTH_SHORT).show();
					} else if ("-2".equals(res) && !skeyRetried) {
						// Res -2 fetches the skey again and repeats the whole upload once with the
						// same title, content and attachments.
						skeyRetried = true;
						MethodUtil.getSkeyFromService(AddFileCaseActivity.this);
						uploadFileCase(dircode, title, content);
					}

				} else {
					Toast.makeText(AddFileCaseActivity.this, "文件上传失败！", Toast.LENGTH_SHORT).show();
				}

			}
		}).Show();

	}

	/**
	 * @param keyCode
	 * @param event
	 * @return boolean @Description: 当返回按钮出触发时
	 */
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// The back key also leads to FileCaseActivity, but without the dircode and parentMap
		// extras that the success path sends.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(AddFileCaseActivity.this, FileCaseActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);

	}

}
