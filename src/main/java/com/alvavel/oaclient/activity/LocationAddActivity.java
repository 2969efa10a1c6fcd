/*
 * Records a location sign-in with an optional photo. onCreate starts the app-wide location client
 * from CloudOAApp, or asks it for a fresh fix if it is already running. The static lastLocation
 * and addressView let other code hand over the latest fix and show it through showLocation. A
 * photo goes from the capture button to the camera (request 1), then to CompressImageActivity
 * (request 3), and comes back as a re-encoded JPEG added to attachList. submitSignin sends the
 * text, the coordinates and address from lastLocation, and every attached file through RequestTask
 * with SigninCallback. It refuses to send while lastLocation is null.
 */
package com.alvavel.oaclient.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.AttachAdapter2;
import com.alvavel.oaclient.bean.Attach;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.BitmapUtil;
import com.alvavel.oaclient.util.CloudOAApp;
import com.alvavel.oaclient.util.SessionUtil;
import com.alvavel.oaclient.util.StorageUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationAddActivity extends BaseActivity {
	LocationClient locationClient;
	public static BDLocation lastLocation; // 上次定位到的位置，包括位置坐标、周边poi信息
	private EditText infoInput;
	private ImageButton leftButton;
	private Button addButton;
	private Button captureButton; // 签到时拍照按钮
	/**
	 * Static so that getLocationInfo can return it without an instance; it holds the text stored
	 * by the last add-button click, not the live contents of infoInput.
	 */
	private static String locationInfo = "";
	/**
	 * Static so that showLocation can reach it without an instance; onDestroy clears it only when
	 * it belongs to this activity.
	 */
	private static TextView addressView; // 定位的地址
	private ListView attachListView;
	private TopBar topBar;
	private boolean fromMain;
	private Button cancelButton;

	private List<Attach> attachList;
	private AttachAdapter2 attachAdapter;
	/**
	 * imageName and imageDir are set together on each capture click and together name the file
	 * that the camera writes and onActivityResult later reads.
	 */
	private String imageName;
	private String imageDir;
	Handler handler = new LocationAddHandler(this);

	public void bindListeners() {
		addButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		captureButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
	}

	/**
	 * Does nothing while no view is registered; a null result shows only the success text,
	 * otherwise the nearby place is appended.
	 */
	public static void showLocation(String result) {
		if (addressView != null) {
			if (result == null)
				addressView.setText("定位成功");
			else
				addressView.setText("定位成功，附近位置：" + result);
		}
	}

	public static String getLocationInfo() {
		return locationInfo;
	}

	/**
	 * 配置定位SDK参数
	 */
	private void configureLocationOption() {

		LocationClientOption option = new LocationClientOption();

		option.setOpenGps(true);
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
		option.setOpenGps(true); // 打开gps
		option.setAddrType("all");// 返回的定位结果包含地址信息
		option.setScanSpan(800); // 设置发起定位请求的间隔时间为800ms
		// Options take effect only once passed to the client; locationClient must already have
		// been assigned by createView, or this throws NullPointerException.
		locationClient.setLocOption(option);

	}

	@Override
	public View createView() {
		View view = this.getLayoutInflater().inflate(
				R.layout.activity_location_add, null);

		initViews(view);
		// The client is the shared instance held by CloudOAApp, not one created here, so stopping
		// it in onDestroy stops that shared instance.
		locationClient = CloudOAApp.instance.locationClient;
		this.bindListeners();
		return view;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == this.addButton) {
			// Stored in the static field because submitSignin reads it back through
			// getLocationInfo; empty text shows a toast and sends nothing.
			locationInfo = infoInput.getText().toString();
			if (locationInfo == null || "".equals(locationInfo)) {
				Toast.makeText(this, "信息不能为空", Toast.LENGTH_SHORT).show();
			} else {
				submitSignin();
			}
		} else if (v == this.cancelButton) {
			Intent intent = null;
			if (fromMain) {
				intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			} else {
				intent = new Intent(this, LocationListActivity.class);
				startActivity(intent);
			}
			finish();

		} else if (v == leftButton) {
			// Unlike the cancel button, the top-bar button starts the target screen without
			// finishing this one.
			if (fromMain) {
				Intent intent = null;
				intent = new Intent(this, MainActivity.class);
				startActivity(intent);
			} else {
				Intent intent = null;
				intent = new Intent(this, LocationListActivity.class);
				startActivity(intent);
			}

		} else if (v == this.captureButton) {// 拍照签到
			imageDir = StorageUtil.getImageDir();
			Calendar c = Calendar.getInstance();
			c.setTime(Calendar.getInstance().getTime());
			// The name carries the current time in milliseconds, e.g. 1234567890123 gives
			// DWQD_1234567890123.jpg, so each capture gets its own name.
			imageName = "DWQD_" + String.valueOf(c.getTimeInMillis()) + ".jpg";
			String sdcardState = Environment.getExternalStorageState();
			// The camera is launched only when external storage is mounted; otherwise a toast is
			// shown and nothing else happens.
			if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {// 如果有SD卡
				try {
					File f = new File(imageDir);
					// Creates the image directory if needed so the camera app can write into it.
					if (!f.exists())
						f.mkdirs();
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					Uri photoUri = Uri.fromFile(new File(f, imageName));
					intent.putExtra("orientation", 0);
					// EXTRA_OUTPUT makes the camera write the full photo to imageDir/imageName,
					// which the request-1 branch of onActivityResult then checks for.
					intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					intent.putExtra("return-data", true);
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(LocationAddActivity.this, "没有找到储存目录",
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(LocationAddActivity.this, "没有储存卡",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureLocationOption();
		// locationClient is assigned only in createView, so that must already have run during
		// super.onCreate. A running client gets the options again plus a new request; a stopped
		// one is started.
		if (locationClient.isStarted()) {
			configureLocationOption();
			locationClient.requestLocation();
		} else
			locationClient.start();
		Toast.makeText(this, "开始定位，请稍侯", Toast.LENGTH_SHORT).show();

	}

	@Override
	protected void onDestroy() {

		// Only a started client is stopped and the field dropped; otherwise the field keeps its
		// reference.
		if (locationClient.isStarted()) {
			locationClient.stop();
			locationClient = null;
		}
		// Cleared only when the view belongs to this activity, so a view registered by a later
		// instance of this screen stays available to showLocation.
		if (addressView != null && addressView.getContext() == this) {
			addressView = null;
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Both results land here. The request-3 branch from CompressImageActivity runs only when
		// resultCode is 1, and the request-1 branch from the camera runs only when it is not 1.
		if (resultCode == 1) {
			if (requestCode == 3) {// 此时从图片压缩过来
				// imgSrc is the compressed file's path. A true large_picture decodes the whole
				// file with BitmapFactory; false loads it through BitmapUtil.loadBitmap.
				String imgSrc = data.getStringExtra("imgSrc");
				boolean large_picture = data.getBooleanExtra("large_picture",
						false);
				File output = new File(imgSrc);
				if (output != null) {
					try {
						if (output.exists() && output.isFile()) {
							Bitmap bitmapSource = null;
							if (large_picture) {// 原图
								bitmapSource = BitmapFactory
										.decodeFile(imgSrc);
							} else {
								bitmapSource = BitmapUtil.loadBitmap(output
										.getAbsolutePath());
							}
							try {
								FileOutputStream fos = new FileOutputStream(
										output);
								// Overwrites the compressed file with a JPEG at quality 95. The
								// stream is flushed only when compress returns true, and is always closed.
								try {
									if (bitmapSource.compress(
											Bitmap.CompressFormat.JPEG, 95, fos)) {
										fos.flush();
									}
								} finally {
									fos.close();
								}
								Log.e("add file", "take picture path:"
										+ output.getAbsolutePath());
								// The attachment keeps the decoded bitmap and a name built from
								// imageDir plus imageName; submitSignin later turns that name back
								// into the file to upload.
								Attach a = new Attach(imageDir + imageName,
										bitmapSource);
								attachList.add(a);
								attachAdapter.notifyDataSetChanged();
								// The adapter is set here, after the notify, because initViews
								// never attaches it to the list view; without this the first photo
								// would not show.
								attachListView.setAdapter(attachAdapter);

							} catch (FileNotFoundException e) {
								// A FileNotFoundException when opening the output is only printed:
								// no toast is shown and no attachment is added.
								e.printStackTrace();
							}
						}
					} catch (IOException e) {
						Toast.makeText(this, "读取照片失败", Toast.LENGTH_SHORT).show();
						Log.e("add file", "拍照图片读取失败");
						Log.e("add file", "IOException：" + e.getMessage());
					} catch (Exception e) {
						Toast.makeText(this, "读取照片失败", Toast.LENGTH_SHORT).show();
						Log.e("add file", "拍照图片读取失败");
						Log.e("add file", "exception：" + e.getMessage());
					}
				}

			}
		} else if (requestCode == 1) {
			// Returns when the capture click has not set both fields, since there is no file to
			// look for.
			if (imageDir == null || imageDir.trim().equals("") || imageName == null
					|| imageName.trim().equals("")) {
				return;
			}

			File file = new File(imageDir, imageName);
			if (file != null) {
				// Only a photo the camera actually wrote is passed on to CompressImageActivity,
				// whose result comes back as request 3.
				if (file.exists() && file.isFile()) {
					Intent intent = new Intent(this,
							CompressImageActivity.class);
					intent.putExtra("imgSrc", file.getAbsolutePath());
					startActivityForResult(intent, 3);
				}

			}
		}
	}

	final void submitSignin() {
		if (lastLocation != null) {// 尚未定位成功时为空
			// The server receives the session skey, latitude, longitude under the key lontitude,
			// the address or an empty string, and the text from getLocationInfo.
			String url = SessionUtil.getServerUrl(this)
					+ "/public/android_do/location_signin.jsp";
			Map<String, Object> requestDataMap = new HashMap<String, Object>();
			requestDataMap.put("skey", SessionUtil.getSkey(this));
			requestDataMap.put("latitude",
					String.valueOf(lastLocation.getLatitude()));
			requestDataMap.put("lontitude",
					String.valueOf(lastLocation.getLongitude()));
			requestDataMap
					.put("address",
							lastLocation.getAddrStr() != null ? lastLocation
									.getAddrStr() : "");
			requestDataMap.put("locationInfo", getLocationInfo());
			Map<String, File> fileMap = new HashMap<String, File>();
			// Each attachment is keyed by its name after the last slash and sent as the File at
			// its full name, e.g. /x/img/DWQD_1.jpg gives the key DWQD_1.jpg. Two attachments with
			// the same file name share one key, so only the later one stays.
			for (int i = 0; i < attachList.size(); i++) {
				fileMap.put(
						attachList
								.get(i)
								.getName()
								.substring(
										attachList
												.get(i)
												.getName()
												.lastIndexOf("/") + 1), new File(
								attachList.get(i).getName().toString()));
			}
			// The request and its reply are handled by RequestTask and SigninCallback.
			RequestTask.create(this, new SigninCallback(this, url,
					requestDataMap, fileMap)).execute();
		} else {
			Toast.makeText(LocationAddActivity.this, "定位未成功，请等待！", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Returns to MainActivity when the screen was opened with isMain set, otherwise to
	 * LocationListActivity, and finishes this screen.
	 */
	public void goBack() {
		Intent intent = null;
		if (fromMain) {
			intent = new Intent(LocationAddActivity.this, MainActivity.class);
			startActivity(intent);
		} else {
			intent = new Intent(LocationAddActivity.this,
					LocationListActivity.class);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed and routed to goBack, so the default back handling never runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initViews(View rootView) {
		infoInput = (EditText) rootView.findViewById(R.id.location_add_info);
		addButton = (Button) rootView.findViewById(R.id.location_add_btn);
		cancelButton = (Button) rootView.findViewById(R.id.location_cancel_btn);
		captureButton = (Button) rootView
				.findViewById(R.id.location_capture_btn);
		addressView = (TextView) rootView.findViewById(R.id.location_address);
		attachListView = (ListView) rootView.findViewById(R.id.att_list);
		// The list never takes focus by key or by touch.
		attachListView.setFocusable(false);
		attachListView.setFocusableInTouchMode(false);
		this.topBar = (TopBar) rootView.findViewById(R.id.topbar_location_add);
		leftButton = topBar.getLeftBtn();
		// attachList starts empty and is the same list the adapter shows, so onActivityResult adds
		// to it and then notifies the adapter.
		attachList = new ArrayList<Attach>();
		attachAdapter = new AttachAdapter2(attachList, this);
		// Without the isMain extra, as when LocationListActivity opens this screen, back and
		// cancel both lead to LocationListActivity.
		fromMain = this.getIntent().getBooleanExtra("isMain", false);

	}

}
