/*
 * Lets the user sign in or out at their current location with a note and an optional photo, then
 * posts them to the server. getView reads flag (1 for sign-out, otherwise 0), wires the views and
 * starts a location client that updates every 1000 ms. Each fix is stored in location and its
 * address is shown. The capture button takes a photo into a fixed file; onActivityResult shrinks
 * and recompresses it and makes it the only attachment. Commit calls upload, which sends the
 * fields and file behind a waiting dialog. Success, cancel, the top-bar back button and the back
 * key all go through backAction, which reopens the location list with the same flag.
 */
package com.alvavel.oaclient.activity.location;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.alvavel.bpa.commonutils.ContextHolder;
import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpFileUpTool;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;
import com.alvavel.oaclient.adapter.file.AttachmentAdapter2;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Attach;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Title: 位置添加
 * </p>
 * 
 * <p>
 * Description: 签到和签退页面
 * </p>
 * <p>
 * flag: 1 签退 0 签到
 */
public class LocationAddActivity extends BaseActivity {
	private EditText edit_content;
	private Button btn_cancel;
	private Button captureBtn;
	private TextView location_address;
	/**
	 * Static, so the value outlives the activity and is shared by every instance. It is set from
	 * the note box on each commit.
	 */
	private static String locationInfo = "";
	private ListView attachmentList;
	private AttachmentAdapter2 adapter;
	/**
	 * Holds at most one photo, because each capture clears the list before adding.
	 */
	private List<Attach> filepathlist;
	private TopBar topbar_addLocation;
	private Button leftBtnBack;
	
	// 定位
	private BDLocation location;
	private LocationClient mLocClient;
	public MyLocationListenner myListener = new MyLocationListenner();
	
	private TopBar topbar;
	private TextView titleTv;
	private Button btn_commit;

	/**
	 * 1 means sign-out, 0 sign-in. Sent to the server and passed back to the list screen.
	 */
	private int flag=0;

	/**
	 * Allows one session-key retry per commit press. Cleared on each commit and set before the
	 * retry, so a second -2 reply ends in a message, not a loop.
	 */
	private boolean skeyRetried = false;
	
	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_location_add, null);
		
		flag = this.getIntent().getIntExtra("flag", 0);
		
		findViewById(view);
		// 定位配置
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 1000 ms, so the shown address keeps updating. The "all" address
		// type lets getAddrStr return text.
		option.setScanSpan(1000);
		option.setAddrType("all");
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		setlisener();
		return view;
	}
	
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation receivedLocation) {
			// Null fixes are ignored, so the last good fix is kept.
			if (receivedLocation == null)
				return;
			location = receivedLocation;
			location_address.setText(location.getAddrStr());
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	private void findViewById(View view) {
		
		topbar = (TopBar) view.findViewById(R.id.topbar_location_add);
		titleTv = topbar.getTitle();
		// Only flag 1 changes the title; any other value keeps the layout's title.
		if(flag == 1) {
			titleTv.setText("定位签退");
		}
		
		edit_content = (EditText) view.findViewById(R.id.location_add_info);
		btn_commit = (Button) view.findViewById(R.id.location_add_btn);
		btn_cancel = (Button) view.findViewById(R.id.location_cancel_btn);
		captureBtn = (Button) view.findViewById(R.id.location_capture_btn);
		location_address = (TextView) view.findViewById(R.id.location_address);
		attachmentList = (ListView) view.findViewById(R.id.att_list);
		attachmentList.setFocusable(false);
		attachmentList.setFocusableInTouchMode(false);
		
		// Same top bar as above, held in a second field; its left button acts as back.
		topbar_addLocation = (TopBar) view.findViewById(R.id.topbar_location_add);
		leftBtnBack = topbar_addLocation.getLeftBtn();
		
		filepathlist = new ArrayList<Attach>();
		adapter = new AttachmentAdapter2(LocationAddActivity.this, filepathlist);
		attachmentList.setAdapter(adapter);
	}

	public void setlisener() {
		btn_commit.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		captureBtn.setOnClickListener(this);
		leftBtnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == btn_commit) {
			locationInfo = edit_content.getText().toString();
			// toString never returns null, so only the empty check matters here. Whitespace-only
			// text still passes.
			if (locationInfo != null && !"".equals(locationInfo)) {
				skeyRetried = false;
				upload();
			} else {
				Toast.makeText(this, "信息不能为空", Toast.LENGTH_SHORT).show();
			}
		} else if (v == btn_cancel) {
			backAction();
		} else if (v == leftBtnBack) {
			backAction();
		} else if (v == captureBtn) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
			// The camera writes the full-size image to cws_image.jpg in the app's external files
			// folder. onActivityResult reads it back under request code 1.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(ContextHolder.getContext().getExternalFilesDir(null), "cws_image.jpg")));
			startActivityForResult(intent, 1);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		FileOutputStream out = null;
		File fileP = null;
		try {
			if (1 == requestCode) {
				if (resultCode != RESULT_OK) {
					return;
				}
				// Without mounted external storage, no attachment is added.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					return;
				}
				DateFormat df = new DateFormat();
				// Names the saved copy after the current time, so successive photos get separate
				// files.
				String filename = df.format("yyyyMMdd_kkmmss", Calendar.getInstance(Locale.CHINA)) + ".jpg";

				SharedPreferencesUtil sp = new SharedPreferencesUtil(LocationAddActivity.this);
				int photoMaxSize = sp.getPhotoMaxSize();
				int photoSize = sp.getPhotoQuality();

				BitmapFactory.Options opts = new BitmapFactory.Options();
				// This first decode reads only the image size, not the pixels.
				opts.inJustDecodeBounds = true;
				String imgPath = ContextHolder.getContext().getExternalFilesDir(null) + "/cws_image.jpg";
				BitmapFactory.decodeFile(imgPath, opts);

				int sampleSize = Math.max(opts.outHeight, opts.outWidth);
				// For example, a longer side of 4000 with photoMaxSize 1024 gives ceil(4000/1024)
				// = 4, and the decoder may round that down to a power of two. A side at or under
				// the limit gives 1, meaning no shrink.
				sampleSize = sampleSize > photoMaxSize ? (int) Math.ceil((float) sampleSize / photoMaxSize) : 1;
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = sampleSize;
				imgPath = ContextHolder.getContext().getExternalFilesDir(null) + "/cws_image.jpg";
				Bitmap b = BitmapFactory.decodeFile(imgPath, opts);
				FileUtils.makeRootDirectory(Constant.FILE_CASE_PATH);
				fileP = new File(Constant.FILE_CASE_PATH + "/location_" + filename);
				if (!fileP.exists())
					fileP.createNewFile();
				out = new FileOutputStream(fileP);
				// photoSize is the JPEG quality (0 to 100) from preferences. The bitmap is
				// recycled once written, because only the file is needed.
				b.compress(Bitmap.CompressFormat.JPEG, photoSize, out);
				b.recycle();

				// 照片信息集合
				Attach attach = new Attach(System.currentTimeMillis(), fileP.getAbsolutePath());
				// Replaces any earlier photo, so only the newest capture is sent.
				filepathlist.clear();
				filepathlist.add(attach);

				// 刷新附件列表
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			MyLogger.getLogger(LoginActivity.class.getName()).e(e);
			// On any failure, the partly written copy is deleted; the stream is closed in finally
			// whether or not an error occurred.
			if (null != fileP) {
				fileP.delete();
			}
			Toast.makeText(this, "拍照失败！", Toast.LENGTH_SHORT).show();
		} finally {
			if (null != out) {
				try {
					out.close();
				} catch (IOException e) {
					MyLogger.getLogger(LoginActivity.class.getName()).e(e);
				}
			}
		}
	}

	public void backAction() {
		Intent intent = new Intent(this, LocationListActivity.class);
		intent.putExtra("flag", flag);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true after backAction, so the superclass never sees the back key.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void upload() {
		// Without a fix nothing is sent; the user must wait and press commit again.
		if (location == null) {
			Toast.makeText(LocationAddActivity.this, "定位未成功，请等待！", Toast.LENGTH_SHORT).show();
			return;
		}
		final String url = MethodUtil.readWebUrl(this) + "/public/android_do/location_signin.jsp";
		// 参数设置
		final Map<String, String> map = new HashMap<String, String>();
		map.put("skey", MethodUtil.readSkey(this));
		map.put("latitude", String.valueOf(location.getLatitude()));
		// Keys are sent exactly as spelled here, lontitude included. A missing address becomes an
		// empty string.
		map.put("lontitude", String.valueOf(location.getLongitude()));
		map.put("address", location.getAddrStr() != null ? location.getAddrStr() : "");
		map.put("locationInfo", StrUtil.getNullStr(edit_content.getText().toString()));
		map.put("flag", String.valueOf(flag));

		final Map<String, File> filesattach = new HashMap<String, File>();
		for (int i = 0; i < filepathlist.size(); i++) {
			// Each file is keyed by the text after the last slash of its path, so
			// ".../location_X.jpg" is sent as "location_X.jpg".
			filesattach.put(filepathlist.get(i).getImgUrl().substring(filepathlist.get(i).getImgUrl().lastIndexOf("/") + 1), new File(filepathlist.get(i).getImgUrl().toString()));
		}

		ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {

			String jsonStr = "";

			@Override
			public int doInBackground() {
				// The raw response, which may be null, is kept in jsonStr for OnComplete; the
				// returned 0 carries no meaning.
				String result = HttpFileUpTool.postUploadFile(url, map, filesattach);
				this.jsonStr = result;

				if (result != null) {
					Log.i("LocationAddActivity", result);
				} else {
					Log.i("LocationAddActivity", "postUploadFile result jsonStr is null");
				}

				return 0;
			}

			@Override
			public void OnComplete(int ret) {
				try {
					if (this.jsonStr != null) {
						JSONObject jsonObj = new JSONObject(this.jsonStr);

						// "1" means success. "-2" on the first try calls getSkeyFromService and
						// then upload again, which reads the key afresh. Any other code shows the
						// server's msg. A non-JSON reply, or a missing res or msg, falls into the
						// catch and shows a failure toast.
						String res = (String) jsonObj.get("res");
						if ("1".equals(res)) {
							ToastUtil.showShortMessage(LocationAddActivity.this, "上传成功!");
							backAction();
						} else if ("-2".equals(res) && !skeyRetried) {
							skeyRetried = true;
							MethodUtil.getSkeyFromService(LocationAddActivity.this);
							upload();
						} else {
							Toast.makeText(LocationAddActivity.this, jsonObj.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(LocationAddActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(LocationAddActivity.this, "上传失败！", Toast.LENGTH_SHORT).show();
				}
			}
		}).Show();
	}

	@Override
	protected void onDestroy() {
		// Stops location updates when the screen is destroyed, so the listener no longer writes to
		// its views.
		if (mLocClient.isStarted()) {
			mLocClient.stop();
			mLocClient = null;
		}
		super.onDestroy();
	}
}
