/*
 * Lets the user compose a file-case entry with a title, content and attachments, and send it to
 * the server. Attachments reach onActivityResult along two paths. Request 0 returns a file picked
 * in FileBrowserListActivity. Request 1 follows a camera capture and forwards the photo to
 * CompressImageActivity, whose reply comes back as request 2 and is re-encoded and added. The
 * attachments list backs the adapter and is read by upload, while imageDir and imageFileName, set
 * when capture is pressed, are how the camera steps find the photo. Back, by button or key, goes
 * to MainActivity or FileCaseActivity depending on the isMain extra.
 */
package com.alvavel.oaclient.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.AttachAdapter2;
import com.alvavel.oaclient.bean.Attach;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.BitmapUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnFocusChangeListener so that the title field can be checked when it loses focus.
 */
public class AddFileCaseActivity extends BaseActivity implements View.OnFocusChangeListener {
	private EditText titleEdit;
	private EditText contentEdit;
	
	private Button captureButton;
	private Button attachmentButton;
	private Button addButton;
	private ListView attachList;
	
	private String dirCode;
	private TopBar topBar;
	private ImageButton backButton;

	/**
	 * Each Attach keeps the file's full path as its name, and upload turns that path back into a
	 * File.
	 */
	private List<Attach> attachments;
	private AttachAdapter2 attachAdapter;
	Map<String, String> uploadParams;
	private boolean isMain;

	private String imageFileName;
	private String imageDir;
	ArrayList<String> dirCodes = new ArrayList<String>();
 
	private void initViews(View v) {
		titleEdit = (EditText) v.findViewById(R.id.title);
		contentEdit = (EditText) v.findViewById(R.id.content);
		
		captureButton = (Button) v.findViewById(R.id.capture);
		attachmentButton = (Button) v.findViewById(R.id.attachment);
		addButton = (Button) v.findViewById(R.id.addBtn);
		attachList = (ListView) v.findViewById(R.id.list);
		attachList.setFocusable(false);
		attachList.setFocusableInTouchMode(false);

		topBar = (TopBar) v.findViewById(R.id.top_update_filecase);
		backButton = topBar.getLeftBtn();

		attachments = new ArrayList<Attach>();
		attachAdapter = new AttachAdapter2(attachments,this);
		// The intent must carry a "dircode" extra, since it is dereferenced below; "dircodes" is
		// only read and logged here.
		dirCode = this.getIntent().getStringExtra("dircode");
		Bundle b = getIntent().getExtras();
		dirCodes = b.getStringArrayList("dircodes");
		isMain = this.getIntent().getBooleanExtra("isMain", false);
		Log.i("AddFileCaseActivity", "dirCodes=" + dirCodes);
		titleEdit.setOnFocusChangeListener(this);
		
		// For the "camera" dir code, the title is prefilled with the camera title constant, a
		// space and the current time as yyyy-MM-dd HH:mm:ss.
		if (dirCode.equals("camera")){
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String date = dateformat.format(new java.util.Date());
			titleEdit.setText(com.alvavel.oaclient.util.AppConstants.CAMERA_TITLE + " " + date);
		}
		contentEdit.requestFocus();
	}
	
	/**
	 * Sends the text fields plus the session skey as plain parameters and each attachment as a
	 * file part keyed by its base name, then hands everything to FileCaseUploadTask on a
	 * RequestTask.
	 */
	final void upload(String dircode,String title,String content) {
        final String url1 = com.alvavel.oaclient.util.SessionUtil.getServerUrl(this) + "/public/android/filecase/upload";
        
        Map<String,String> otherParams = new java.util.HashMap<String,String>();
        otherParams.put("dircode", dircode);
		otherParams.put("skey", com.alvavel.oaclient.util.SessionUtil.getSkey(this));
		otherParams.put("title",title);
		otherParams.put("content",content);
		
		Map<String,java.io.File> fileParams = new java.util.HashMap<String,java.io.File>();
		for(int i=0;i<attachments.size();i++){
			// The key is the part after the last slash, so "/a/b/photo.jpg" gives "photo.jpg", and
			// a path with no slash keeps its whole name because lastIndexOf returns -1. Two
			// attachments with the same base name share a key, and the later one replaces the
			// earlier in the map.
			fileParams.put(attachments.get(i).getName().substring(attachments.get(i).getName().lastIndexOf("/")+1), new File(attachments.get(i).getName().toString()));
		}
      
        RequestTask.create(this, new FileCaseUploadTask(this, url1, otherParams, fileParams, dircode, title, content)).start();
        
   }

	@Override
	public View createView() {
		View v = LayoutInflater.from(this).inflate(R.layout.activity_add_filecase, null);

		// initViews must run first, because bindListeners attaches listeners to the buttons it
		// looks up.
		initViews(v);
		bindListeners();

		return v;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 0 comes from the file browser. Its reply must carry a "filepath" extra; a null
		// or empty path only shows an error toast.
		if(0 == requestCode) {
			if(null != data){
				Bundle b = data.getExtras();
				Bitmap bitmap = (Bitmap)b.get("data");
				String path = b.getString("filepath");
				if(null != path && !"".equals(path)){
					Attach attach = new Attach(path,bitmap);
					attachments.add(attach);
					attachAdapter.notifyDataSetChanged();
					// No adapter is set on the list in initViews, so the first added attachment is
					// what attaches it; later results set the same adapter again.
					attachList.setAdapter(attachAdapter);
					Toast.makeText(AddFileCaseActivity.this, "添加成功", Toast.LENGTH_SHORT).show();
				}
				else{
					Toast.makeText(AddFileCaseActivity.this, "文件路径获取失败 ！", Toast.LENGTH_SHORT).show();
				}
			}
		}
		else if (requestCode == 1) {
			// 压缩照片在进行上传
			if(imageDir == null || imageDir.trim().equals("") || imageFileName == null || imageFileName.trim().equals("")) {
				// Without the directory and name chosen when capture was pressed, the photo cannot
				// be located, so the result is ignored.
				return;
			}
						
			// The photo is read from the file the camera was told to write to, not from the result
			// intent. If that file exists, it is sent to CompressImageActivity with type 1, and
			// the result comes back as request 2.
			File imgFile = new File(imageDir, imageFileName);
			if(imgFile!= null && imgFile.exists() && imgFile.isFile()) {
				Intent intent = new Intent(this, CompressImageActivity.class);
				intent.putExtra("imgSrc", imgFile.getAbsolutePath());
				// type=1，为拍摄的照片；
				intent.putExtra("type", 1);
				startActivityForResult(intent, 2);
			}
		}
		else if(requestCode == 2 && data != null) {
			String imgFilePath = data.getStringExtra("imgSrc");
			// CompressImageActivity returns the image path and a large_picture flag. A large
			// picture is decoded directly with BitmapFactory; anything else goes through
			// BitmapUtil.loadBitmap.
			boolean is_large_picture = data.getBooleanExtra("large_picture", false);

			File imgFile = new File(imgFilePath);
			if(imgFile!= null) {
		        try {
		        	if(imgFile.exists() && imgFile.isFile()) {
		        		android.graphics.Bitmap bitmap;			        	
			        	if(is_large_picture) {
			        		bitmap = BitmapFactory.decodeFile(imgFilePath);
			        	}
			        	else {
			        		bitmap = BitmapUtil.loadBitmap(imgFile.getAbsolutePath());
			        	}            

			            try {
			    			// Re-encodes the bitmap as JPEG at quality 95, overwriting the file
			    			// that was read. The stream is always closed.
			    			FileOutputStream out = new FileOutputStream(imgFile);
			    			try {
			    				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
			    					out.flush();
			    				}
			    			} finally {
			    				out.close();
			    			}
			    			Log.e("add file", "take picture path:" + imgFile.getAbsolutePath());
					          
					        // The attachment is recorded under imageDir joined with imageFileName,
					        // the name chosen at capture time, together with the decoded bitmap.
					        Attach attach = new Attach(imageDir+imageFileName,bitmap);
					        
							attachments.add(attach);
							attachAdapter.notifyDataSetChanged();
							attachList.setAdapter(attachAdapter);		        
			        	} catch (FileNotFoundException e) {
			        		e.printStackTrace();
			        	}
		        	}
		        } catch (IOException e) {
		        	Toast.makeText(this, "读取照片失败", Toast.LENGTH_SHORT).show();
		        	Log.e("add file", "拍照图片读取失败");
		        	Log.e("add file", "IOException：" + e.getMessage());
				}catch (Exception e) {
					Toast.makeText(this, "读取照片失败", Toast.LENGTH_SHORT).show();
		        	Log.e("add file", "拍照图片读取失败");
		        	Log.e("add file", "exception：" + e.getMessage());
				}
			}
		}
	}
	
	private void bindListeners() {
		captureButton.setOnClickListener(this);
		attachmentButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if (v == captureButton) {	
			// 调用系统相机。
			imageDir = com.alvavel.oaclient.util.StorageUtil.getImageDir();
			Calendar c = Calendar.getInstance();
			c.setTime(Calendar.getInstance().getTime());
			imageFileName = "XCPZ_" + String.valueOf(c.getTimeInMillis()) + ".jpg";
			
			// The camera is launched only when external storage is mounted. EXTRA_OUTPUT makes it
			// write the full image to the chosen file, and request code 1 routes the result to the
			// compression step.
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				try {
					// 调用系统相机
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					Uri uri = Uri.fromFile(new File(imageDir, imageFileName));
					intent.putExtra(MediaStore.Images.ImageColumns.ORIENTATION, 0);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); 
					intent.putExtra("return-data", true);
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(AddFileCaseActivity.this, "没有找到储存目录", 1).show();
				}
			} else {
				Toast.makeText(AddFileCaseActivity.this, "没有储存卡", 1).show();
			}
		}
		else if (v == backButton) {
			if(isMain) {
				startActivity(new Intent(AddFileCaseActivity.this,MainActivity.class));
				finish();
			}
			else {
				startActivity(new Intent(AddFileCaseActivity.this,FileCaseActivity.class));
				finish();
			}
		}
		else if(v == attachmentButton){
			startActivityForResult(new Intent(AddFileCaseActivity.this,FileBrowserListActivity.class),0);
		}
		else if(v == addButton){
			String title = titleEdit.getText().toString();
			// Only an exactly empty title is rejected; a title made of spaces is not trimmed and
			// passes through to upload.
			if("".equals(title)){
				Toast.makeText(AddFileCaseActivity.this, "标题不能为空", Toast.LENGTH_LONG).show();
			}else{
				String content = contentEdit.getText().toString();
				upload(dirCode,title,content);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// When the title loses focus, an empty value sets an error drawn in black and any text
		// clears it. The check runs only on blur, not while typing.
		if (v == titleEdit && !hasFocus) {
			if ("".equals(titleEdit.getText().toString())) {
				SpannableStringBuilder ssb = new SpannableStringBuilder("不能为空!");
				ssb.setSpan(new ForegroundColorSpan(Color.BLACK), 0,
						"不能为空!".length(), 0);
				titleEdit.setError(ssb);
			} else
				titleEdit.setError(null);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key mirrors the back button, then still passes the event to the base class.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(isMain) {
				startActivity(new Intent(AddFileCaseActivity.this,MainActivity.class));
				finish();
			}
			else {
				startActivity(new Intent(AddFileCaseActivity.this,FileCaseActivity.class));
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
