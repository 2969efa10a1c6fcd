/*
 * Hosts two child activities, IndexActivity and HomeActivity, as swipeable pages of a ViewPager,
 * and handles updating the app itself. onCreate wires the top bar and the two page indicators,
 * registers a download-complete receiver, builds the page list and then asks the server for an
 * upgrade. The upgrade callback, the download receiver, the page adapter and the page listener are
 * each given this activity. downloadApk queues the APK through DownloadManager. installApk checks
 * the archive's package name and signatures against the running app before handing it to the
 * system installer. A second back press within two seconds exits the whole app.
 */
package com.alvavel.oaclient.activity;

import android.app.ActivityGroup;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.net.HttpClient;
import com.alvavel.oaclient.util.AppConstants;
import com.alvavel.oaclient.util.AppUtil;
import com.alvavel.oaclient.util.CloudOAApp;
import com.alvavel.oaclient.util.PrefsUtil;
import com.alvavel.oaclient.util.SessionUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Extends ActivityGroup so its local activity manager can start the page activities whose window
 * views become pager pages; clicks on the indicators and the top bar's right button come back
 * here.
 */
public class MainActivity extends ActivityGroup implements OnClickListener {

	private String[] tabNames = { "A", "B" };
	private ViewPager viewPager;

	/**
	 * Filled by setupTabs before the adapter is attached; list order decides which activity is the
	 * first page.
	 */
	ArrayList<View> pageViews;
	private ImageView indicator1, indicator2;
	private TopBar topBar;
	private ImageButton rightButton;
	private TextView titleView;
	private String appName;
	private final int requestCode = 70;
	private DownloadManager downloadManager;
	private DownloadCompleteReceiver downloadReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature and orientation are requested before super.onCreate and
		// setContentView, since a window feature must be requested before content is added.
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main3);
		indicator1 = (ImageView) findViewById(R.id.select1);
		indicator2 = (ImageView) findViewById(R.id.select2);
		indicator1.setOnClickListener(this);
		indicator2.setOnClickListener(this);
		this.topBar = (TopBar) findViewById(R.id.top_main);
		this.rightButton = this.topBar.getRightBtn();
		this.rightButton.setOnClickListener(this);

		this.titleView = this.topBar.getTitle();
		// An empty stored appName leaves the title as the top bar already has it.
		appName = (String) PrefsUtil.get(this, "appName", "");
		if (!"".equals(appName)) {
			this.titleView.setText(appName);
		}

		viewPager = (ViewPager) findViewById(R.id.pager);
		// Starts with the first indicator focused, to match the pager's first page.
		updateIndicator(R.id.select1);
		this.downloadManager = (DownloadManager) this
				.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadReceiver = new DownloadCompleteReceiver(this);
		// Registered here and unregistered in onDestroy, so the two calls stay paired over the
		// activity's life.
		registerReceiver(downloadReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// The pages must exist before the adapter is attached at the end of onCreate.
		setupTabs();
		checkUpdate();
		viewPager.setAdapter(new PageAdapter(this));
		viewPager.clearAnimation();
		viewPager.setOnPageChangeListener(new PageChangeListener(this));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(downloadReceiver);
	}

	/**
	 * Id returned by enqueue for the latest update download; 0 until one has been queued.
	 */
	long downloadId = 0;

	/**
	 * Requests serverUrl + "/" + path, so a path of x/app.apk becomes serverUrl/x/app.apk; nothing
	 * is queued unless external storage is mounted.
	 */
	private void downloadApk(String path) {

		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(SessionUtil.getServerUrl(MainActivity.this) + "/" + path));

		if (Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			// Creates the public directory the request writes into; the boolean result is not
			// checked.
			ensureDirectory("139cloudoa/download/");
			File file = new File(Environment.getExternalStorageDirectory()
					+ AppConstants.APK_PATH);
			// 如果文件已经存在
			if (file.exists() && file.isFile()) {
				file.delete(); // 删除已有文件
			}
			// The file lands under the external public directory and the download is hidden from
			// the system downloads UI.
			request.setDestinationInExternalPublicDir("139cloudoa/download/",
					"yimioa.apk");
			request.setTitle(getResources().getString(R.string.app_name));
			request.setDescription("downloading");
			request.setVisibleInDownloadsUi(false); // 不显示系统下载的界面
			request.setMimeType("application/cn.trinea.download.file");

			// 将下载请求放入队列
			downloadId = downloadManager.enqueue(request);

		} else {
			Toast.makeText(this, "SD卡不存在，无法更新！", Toast.LENGTH_LONG).show();

		}
	}

	/**
	 * True when the path already exists as a directory; otherwise whatever mkdirs returns, which
	 * is false if the directory cannot be made.
	 */
	private boolean ensureDirectory(String path) {
		File dir = Environment.getExternalStoragePublicDirectory(path);

		return (dir.exists() && dir.isDirectory()) ? true : dir.mkdirs();
	}

	/**
	 * When storage is not mounted the path stays empty, isSignedLikeSelf returns false and only
	 * the failure toast shows; otherwise the file is opened with ACTION_VIEW and the
	 * package-archive MIME type in a new task, for the system installer.
	 */
	final void installApk() {
		AppUtil.prepareInstall();
		try {
			PackageInfo selfInfo = getPackageManager().getPackageInfo(
					this.getPackageName(), PackageManager.GET_SIGNATURES);

			String path = "";
			if (Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				path = Environment.getExternalStorageDirectory()
						+ AppConstants.APK_PATH;

			}
			if (!isSignedLikeSelf(path, selfInfo)) {
				Toast.makeText(this, "安装包校验失败，无法更新！", Toast.LENGTH_LONG)
						.show();
				return;
			}
			Intent intent1 = new Intent();
			// 设置intent的Action属性
			intent1.setAction(Intent.ACTION_VIEW);
			// 设置intent的data和Type属性。
			intent1.setDataAndType(
					Uri.fromFile(new File(path)),
					"application/vnd.android.package-archive");
			// 跳转
			intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent1);
			Toast.makeText(this, "安装成功 ！", Toast.LENGTH_LONG).show();

		} catch (NameNotFoundException e) {
			// Failing to look up this app's own package is only printed; nothing is installed.
			e.printStackTrace();
		}
	}

	/**
	 * True only when the archive parses, has this app's package name and has a signature array
	 * equal to this app's, element by element and in the same order; a null or empty input gives
	 * false.
	 */
	private boolean isSignedLikeSelf(String apkPath, PackageInfo selfInfo) {
		if (apkPath == null || "".equals(apkPath) || selfInfo == null
				|| selfInfo.signatures == null
				|| selfInfo.signatures.length == 0) {
			return false;
		}
		PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(
				apkPath, PackageManager.GET_SIGNATURES);
		if (archiveInfo == null || archiveInfo.signatures == null
				|| !selfInfo.packageName.equals(archiveInfo.packageName)) {
			return false;
		}
		return Arrays.equals(selfInfo.signatures, archiveInfo.signatures);
	}

	/**
	 * Starts both page activities under fixed ids and uses their decor views as pages;
	 * choose_main_interface 1 puts HomeActivity first, and any other value, 0 by default, puts
	 * IndexActivity first.
	 */
	void setupTabs() {

		pageViews = new ArrayList<View>();
		View view1 = getLocalActivityManager()
				.startActivity("activity01",
						new Intent(this, IndexActivity.class)).getDecorView();
		View view2 = getLocalActivityManager()
				.startActivity("activity02",
						new Intent(this, HomeActivity.class)).getDecorView();
		int choose_main_interface = (Integer) PrefsUtil.get(this,
				"choose_main_interface", 0);
		if (choose_main_interface == 1) {
			pageViews.add(view2);
			pageViews.add(view1);

		} else {
			pageViews.add(view1);
			pageViews.add(view2);

		}

	}

	/**
	 * 更新滑动指示器
	 */
	public void updateIndicator(int tabId) {
		// select1 focuses the first dot; any other id, including select2, focuses the second.
		if (tabId == R.id.select1) {
			indicator1.setBackgroundResource(R.drawable.page_indicator_focused);
			indicator2
					.setBackgroundResource(R.drawable.page_indicator_unfocused);
		} else {
			indicator1
					.setBackgroundResource(R.drawable.page_indicator_unfocused);
			indicator2.setBackgroundResource(R.drawable.page_indicator_focused);
		}
	}

	/**
	 * Sends this app's versionName and client=android to the upgrade endpoint; UpgradeCallback
	 * handles the reply.
	 */
	public void checkUpdate() {
		String url = SessionUtil.getServerUrl(MainActivity.this)
				+ "/public/android/system/upgrade";
		RequestParams params = new RequestParams();
		params.put("version", getVersionName());
		params.put("client", "android");
		HttpClient.get(url, params, new UpgradeCallback(MainActivity.this));
	}

	/**
	 * Returns this app's versionName, or "0" when the package lookup fails.
	 */
	public String getVersionName() {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		String versionName = "0";
		PackageInfo packInfo;
		try {
			packInfo = packageManager.getPackageInfo(getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	public void onClick(View v) {
		// The right button opens PersonSettingActivity and finishes this screen; every other
		// registered view is an indicator, so its id picks the focused dot.
		if (v == rightButton) {
			Intent i = new Intent(MainActivity.this,
					PersonSettingActivity.class);
			startActivity(i);
			finish();
		} else {
			updateIndicator(v.getId());
		}
	}

	/**
	 * Time of the last back press that showed the exit hint; at 0 the first press shows the hint.
	 */
	private long lastBackPressTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Example: a hint at 10000 ms and a second press at 11500 ms differ by 1500, not over
			// 2000, so the app exits; a press at 12500 ms only shows the hint again and restarts
			// the window.
			if (System.currentTimeMillis() - lastBackPressTime > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackPressTime = System.currentTimeMillis();
			} else {
				// Clears the running flag and finishes the registered activities before ending the
				// process.
				AppConstants.isRunning = false;
				CloudOAApp.getInstance().finishAllActivities();
				System.exit(0);
			}
		} else {
			// Only back key-down events are consumed; all other keys get default handling.
			return super.onKeyDown(keyCode, event);
		}
		return true;

	}
}
