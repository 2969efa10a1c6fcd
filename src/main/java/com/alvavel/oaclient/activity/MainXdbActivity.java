/*
 * Hosts the app's main screen. A bottom bar of four radio buttons uses each button's tag to choose
 * which content fragment replaces the single container, while the add button opens a popup
 * instead. Each tab's data is either fetched over HTTP (the message list with its unread count, or
 * the user profile) or read from the shared application object. The fragment is built and given
 * its arguments and callbacks only after that data arrives, and the chosen tab is kept in the
 * application object so a new instance reopens it. The activity also asks the server for a newer
 * version and downloads it through the system download manager; a receiver registered in onCreate
 * and removed in onDestroy verifies and launches the package when the matching download finishes.
 */
package com.alvavel.oaclient.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.ContextHolder;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.action.ApplicationAction;
import com.alvavel.oaclient.action.LoginAction;
import com.alvavel.oaclient.activity.main.AddWindow;
import com.alvavel.oaclient.activity.module.ModuleWebviewActivity;
import com.alvavel.oaclient.activity.user.ChangePwdActivity;
import com.alvavel.oaclient.activity.user.PersonalDeatilActivity;
import com.alvavel.oaclient.base.BaseFragmentActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.bean.ApprovalNews;
import com.alvavel.oaclient.bean.IconModule;
import com.alvavel.oaclient.bean.ShareContent;
import com.alvavel.oaclient.bean.XddUsers;
import com.alvavel.oaclient.fragment.ApplicationFragment;
import com.alvavel.oaclient.fragment.ApplicationGridFragment;
import com.alvavel.oaclient.fragment.MyFragment;
import com.alvavel.oaclient.fragment.XddFragment;
import com.alvavel.oaclient.service.PlanService;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主框架；
 */

public class MainXdbActivity extends BaseFragmentActivity implements
		ApplicationFragment.MyAppModuleListItemClick, ApplicationGridFragment.MyAppModuleListItemClick,
		MyFragment.MyClickListener, XddFragment.MyXddListItemClick,
		MyFragment.MyPersonalInfo, MyFragment.IPushListerner {
	// 底部菜单RadioGroup
	private RadioGroup bottomRadioGroup;
	// 底部菜单按钮 4个按钮
	private RadioButton addRadioBtn, xddRadioButton, appRadioButton, myRadioButton;

	/**
	 * Tag values stored on the bottom buttons in initView and switched on in onClick, so each
	 * button's tag decides which handler runs.
	 */
	public static final int BOTTOM_ADD = 1;
	public static final int BOTTOM_XDD = 4;
	public static final int BOTTOM_APP = 2;
	public static final int BOTTOM_MY = 3;

	// 记录app模块
	private ApplicationAction applicationAction;
	// 登录业务
	private LoginAction loginAction;
	// 消息fragment
	private XddFragment xddFragment;
	// 用户登录信息
	private XddUsers xddUsers;
	// 本地记录工具类
	private SharedPreferencesUtil spUtil;
	// 返回键点击时间记录
	private long exitTime = 0;
	// 消息未读数量标识
	private TextView unread_xdd_tv;
	// 快捷菜单弹出window
	private AddWindow mAddWindow;

	/*
	 * 应用程序模块
	 */
	private ApplicationFragment applicationFragment;

	/**
	 * Which of this and applicationFragment gets created depends on myApplication.isGrid() at the
	 * moment the application tab opens.
	 */
	private ApplicationGridFragment applicationGridFragment;
	/*
	 * 我
	 */
	private MyFragment myFragment;
	/**
	 * Shown by the handler when a share item arrives whose id is not yet in the stored list of
	 * seen ids, and hidden again in onActivityResult.
	 */
	private ImageView new_share_icon;

	/**
	 * Latest share item delivered through the handler; it stays null until that message arrives,
	 * so before then the share menu entry does nothing and MyFragment gets no share title.
	 */
	private ShareContent share = null;

	/**
	 * Shared application object holding the current tab id, the unread message count, the module
	 * lists and the first-version-check flag across activity instances.
	 */
	private MyApplication myApplication;
	// 记录未读消息数量
	private int unReadCount = 0;

	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	/**
	 * Requested together whenever write access to external storage is missing.
	 */
	private static String[] PERMISSIONS_STORAGE = { Manifest.permission.READ_EXTERNAL_STORAGE,
		Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO };

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Only the write permission is checked; the other two entries in PERMISSIONS_STORAGE are
	 * requested only alongside it.
	 */
	public static void verifyStoragePermissions(Activity activity) {
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}

	// 文件下载
	private long downloadId = 0;
	/**
	 * The id returned by enqueue is kept in downloadId so the receiver can ignore completions of
	 * other downloads.
	 */
	private DownloadManager downloadManager;
	private CompleteReceiver completeReceiver;

	/**
	 * Given to ApplicationAction; a message with what 0 carries the share item in its data bundle
	 * under "share".
	 */
	private Handler mHandler;

	/**
	 * The "bottom_id" extra overrides the stored tab and falls back to the value already in the
	 * application object; initView reads it, so it must be copied first. The version check runs
	 * only while FIRST_CHECK_VERSION is set and then clears it, so it happens once until logout or
	 * a double-back exit sets it again.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_xdd_main);
		myApplication = MyApplication.getInstance();
		// 注册广播，监听下载状态
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		completeReceiver = new CompleteReceiver();
		// Registered for the activity's whole lifetime and unregistered in onDestroy, so a
		// download started here is caught even after the user changes tabs.
		registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

		spUtil = new SharedPreferencesUtil(this);
		myApplication.bottom_id = getIntent().getIntExtra("bottom_id", myApplication.bottom_id);
		initView();

		verifyStoragePermissions(this);

		// Created before ApplicationAction, which receives it, so the share content requested by
		// getShareContent can come back through it.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 0) {
					share = (ShareContent) msg.getData().getSerializable("share");
					// Seen share ids are stored as a comma-separated string; with "3,7" stored,
					// share id 7 keeps the icon hidden and id 9 shows it.
					if (share != null && !Arrays.asList(spUtil.getShareIds().split(",")).contains(String.valueOf(share.getId())))
						new_share_icon.setVisibility(View.VISIBLE);
				}
			}
		};
		applicationAction = new ApplicationAction(this, mHandler);
		loginAction = new LoginAction(this);
		applicationAction.getShareContent();

		/** 初始化应用模块中全部数据 */
		applicationAction.initApplicationData();
		/** 初始化快捷菜单栏中模块数据 */
		applicationAction.initAddData();
		startService(new Intent(this, PlanService.class)); // 日程提醒

		if (MyApplication.getInstance().FIRST_CHECK_VERSION) {
			checkNewVersion(0);
			MyApplication.getInstance().FIRST_CHECK_VERSION = false;
		}
	}

	/**
	 * 替换fragment布局
	 * 
	 * @param to
	 *            需要替换的fragment
	 */
	public void changeFragment(Fragment to) {
		// commit only schedules the replacement, so callers can still set arguments and listeners
		// on the fragment right after this call, before it is attached. Every tab reuses the tag
		// "fragment".
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.id_fragment_content, to, "fragment").commit();
	}

	/**
	 * 初始化控件和数据
	 */
	public void initView() {
		// 有新功能时显示提示图标
		new_share_icon = (ImageView) this.findViewById(R.id.new_share_icon);
		// 初始化控件
		unread_xdd_tv = (TextView) this.findViewById(R.id.unread_xdd_tv);
		// Starting on the messages tab loads the list, which also refreshes the badge. Other tabs
		// show the badge from the last count cached in the application object, and any id other
		// than the my or application tab falls back to messages.
		bottomRadioGroup = (RadioGroup) this.findViewById(R.id.bottom_radioGroup);
		addRadioBtn = (RadioButton) this.findViewById(R.id.addBtn);
		xddRadioButton = (RadioButton) this.findViewById(R.id.xddBtn);
		appRadioButton = (RadioButton) this.findViewById(R.id.applicationBtn);
		myRadioButton = (RadioButton) this.findViewById(R.id.myBtn);
		addRadioBtn.setOnClickListener(this);
		addRadioBtn.setTag(BOTTOM_ADD);
		xddRadioButton.setOnClickListener(this);
		xddRadioButton.setTag(BOTTOM_XDD);
		appRadioButton.setOnClickListener(this);
		appRadioButton.setTag(BOTTOM_APP);
		myRadioButton.setOnClickListener(this);
		myRadioButton.setTag(BOTTOM_MY);
		// 根据选中的按钮加载对应的fragment，默认选中xdd
		int bottom_id = myApplication.bottom_id;
		if (bottom_id == Constant.BOTTOM_XDD) {// 移动消息
			bottomRadioGroup.check(R.id.xddBtn);
			xddInitDate(MainXdbActivity.this);
		} else {
			/** *******设置未读XDD********** */
			if (myApplication != null) {
				// Count cached by the last xddInitDate; for example, 5 shows "5" and 0 hides the
				// badge.
				int xddCount = myApplication.xddCount;
				if (xddCount > 0) {
					unread_xdd_tv.setVisibility(View.VISIBLE);
					unread_xdd_tv.setText("" + xddCount);
				} else {
					unread_xdd_tv.setVisibility(View.GONE);
				}
			}
			if (bottom_id == Constant.BOTTOM_MY) {
				bottomRadioGroup.check(R.id.myBtn);
				getUser_2();
			} else if (bottom_id == Constant.BOTTOM_APPLICATION) {
				bottomRadioGroup.check(R.id.applicationBtn);
				bottom_application();
			} else {			
				bottomRadioGroup.check(R.id.xddBtn);
				xddInitDate(MainXdbActivity.this);
			}
		}
	}

	/**
	 * MyFragment fragment
	 */
	public void myInfoClick(int id) {
		// The ids come from MyFragment's views. Change password starts the next screen and then
		// finishes this activity.
		switch (id) {
		case R.id.bootom_my_changePwd:
			startActivity(new Intent(MainXdbActivity.this, ChangePwdActivity.class));
			finish();
			break;
		case R.id.bootom_my_exitSys:
			CustomDialog.Builder builder = new CustomDialog.Builder(MainXdbActivity.this);
			builder.setEdit(false);
			builder.setTitle(getResources().getString(R.string.prompt));
			builder.setMessage(R.string.exit_message_info);
			builder.setPositiveButton(getResources().getString(R.string.confirm),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Logout resets the version-check flag, clears the stored phone and
							// password, marks the next start as a first login and unregisters push
							// before the whole app exits.
							MyApplication.FIRST_CHECK_VERSION = true;
							dialog.dismiss();
							spUtil.setTel("");
							spUtil.setPwd("");
							spUtil.setIsFirstLogin(true);
							loginAction.unRegisterXGPush(true);
							MyApplication.getInstance().exit();
						}
					});
			builder.setNegativeButton(getResources().getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		case R.id.check_version_rl:
			// op 1 marks a check the user asked for, so a "latest version" toast appears when
			// nothing newer exists.
			checkNewVersion(1);
			break;
		case R.id.bootom_my_share:
			
			if (share != null)
				applicationAction.shareContent(share);
			
			break;
		}

	}

	/**
	 * 底部菜单点击事件
	 */
	@Override
	public void onClick(View arg0) {
		// 获取点击的按钮的tag值
		int bottom_id = (Integer) arg0.getTag();
		// The tab id is saved in the application object before switching, so a recreated activity
		// reopens the same tab. Radio states are set by hand in each case; the add case leaves the
		// messages button checked and only opens the popup, without replacing the current
		// fragment.
		myApplication.bottom_id = bottom_id;
		switch (bottom_id) {
		case BOTTOM_ADD:
			myRadioButton.setChecked(false);
			appRadioButton.setChecked(false);
			addRadioBtn.setChecked(false);
			xddRadioButton.setChecked(true);
			bottom_add(arg0);
			break;
		case BOTTOM_XDD:
			myRadioButton.setChecked(false);
			appRadioButton.setChecked(false);
			addRadioBtn.setChecked(false);
			xddRadioButton.setChecked(true);
			xddInitDate(MainXdbActivity.this);
			break;
		case BOTTOM_APP:
			myRadioButton.setChecked(false);
			appRadioButton.setChecked(true);
			addRadioBtn.setChecked(false);
			xddRadioButton.setChecked(false);
			bottom_application();
			break;
		case BOTTOM_MY:
			myRadioButton.setChecked(true);
			appRadioButton.setChecked(false);
			addRadioBtn.setChecked(false);
			xddRadioButton.setChecked(false);
			getUser_2();
			break;
		}
	}

	/**
	 * 新建按钮对应PopWindow
	 * 
	 * @param view
	 */
	public void bottom_add(View view) {
		// 点击新建按钮弹出选择窗口
		mAddWindow = new AddWindow(this, myApplication.addModule);
		// A new AddWindow is built on each press from the shortcut modules in the application
		// object and anchored to the pressed button.
		mAddWindow.init();
		mAddWindow.showMoreWindow(view, 100);
	}

	/**
	 * 替换app fragment
	 */
	public void bottom_application() {
		// Each tab press creates a fresh fragment in either layout. Both layouts get the same
		// module data under "application_ser_key" and report icon clicks back to ModuleListItem.
		if (myApplication.isGrid()) {
			applicationGridFragment = new ApplicationGridFragment();
			changeFragment(applicationGridFragment);

			Bundle mBundle = new Bundle();
			mBundle.putSerializable("application_ser_key", myApplication.applicationModule);
			applicationGridFragment.setArguments(mBundle);
			applicationGridFragment.setMyAppModuleListItemClick(this);
			
		} else {
			applicationFragment = new ApplicationFragment();
			changeFragment(applicationFragment);

			Bundle mBundle = new Bundle();
			mBundle.putSerializable("application_ser_key", myApplication.applicationModule);
			applicationFragment.setArguments(mBundle);
			applicationFragment.setMyAppModuleListItemClick(this);
		}
	}

	/**
	 * XDD fragment
	 */
	public void xddListItem(ApprovalNews approvalNews) {
		// Passes message item clicks from XddFragment on to ApplicationAction.
		applicationAction.xddListItemClick(approvalNews);
	}

	/**
	 * MY fragment 获取个人信息
	 */
	@Override
	public void getPersonalDetail(XddUsers xddUsuers) {
		// Passes the user under Constant.XDDUSER_KEY to the detail screen and finishes this
		// activity, so coming back means starting the main screen again.
		Intent mIntent = new Intent(MainXdbActivity.this, PersonalDeatilActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putSerializable(Constant.XDDUSER_KEY, xddUsuers);
		mIntent.putExtras(mBundle);
		startActivity(mIntent);
		this.finish();
	}

	/**
	 * 应用程序模块点击事件
	 */
	@Override
	public void ModuleListItem(IconModule iconModule) {
		applicationAction.mouldeIconClick(iconModule);
	}

	/**
	 * keyCode 双击退出程序
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While the messages tab is checked, the fragment gets the back key first; if it returns
		// true, nothing else happens.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// 如果点击工作流报表，返回上一级
			if (xddRadioButton.isChecked() && xddFragment != null) {
				boolean isBack = xddFragment.onKeyDownChild(keyCode, event);
				if (isBack) {
					return true;
				}
			}
			// 双击返回键退出程序
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				// A first press, or one more than 2000 ms after the last, only shows a toast and
				// records the time. For example, presses at 10000 and 11500 ms are 1500 ms apart,
				// so the second one resets the version-check flag and exits the app.
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				MyApplication.FIRST_CHECK_VERSION = true;
				MyApplication.getInstance().exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 检查更新版本信息
	 */
	public void checkNewVersion(final int op) {
		// Dialog 0 is shown before the request and removed in onFinish and onFailure. The server
		// receives the installed version name, and res 0 means a newer package exists, with
		// "version" and a relative "url". A JSON error shows nothing.
		showDialog(0);
		String requestURL = MethodUtil.readWebUrl(this) + "/public/android/system/upgrade";
		RequestParams params = new RequestParams();
		params.put("version", getAppVersion());
		params.put("client", "android");
		HttpUtil.post(requestURL, params, new JsonHttpResponseHandler() {
			public void onSuccess(JSONObject obj) {
				try {
					int res = obj.getInt("res");
					if (res == 0) {
						final String version = obj.getString("version");
						final String downloadUrl = obj.getString("url");
						CustomDialog.Builder builder = new CustomDialog.Builder(MainXdbActivity.this);
						builder.setEdit(false);
						builder.setTitle("更新版本");
						builder.setMessage("有新版本可以更新\n    新版本: " + version + "\n当前版本: " + getAppVersion()
								+ "\n\n确定要更新吗？");
						builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Only queues the download; installing happens later in done, once
								// the receiver sees this download finish.
								downLoadFile(downloadUrl);
								dialog.dismiss();
							}
						});
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					} else if (op == 1) {
						ToastUtil.showShortMessage(MainXdbActivity.this, "当前版本为最新版本!");
					}
				} catch (JSONException e) {
				}
			}

			@Override
			public void onFailure(Throwable arg0) {
				removeDialog(0);
				Toast.makeText(MainXdbActivity.this, "网络超时，请稍候重试", Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFinish() {
				removeDialog(0);
				super.onFinish();
			}
		});
	}

	/**
	 * Returns the installed versionName, or "0" when the package lookup fails.
	 */
	public String getAppVersion() {
		PackageManager mPackageManager = this.getPackageManager();
		PackageInfo mPackageInfo;
		try {
			mPackageInfo = mPackageManager.getPackageInfo(getPackageName(), 0);
			return mPackageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return "0";
	}

	/**
	 * The relative url is appended to the configured web base with a slash. The package goes to
	 * Constant.APK_INFO under the app's external files directory, the same path done reads, and
	 * any older file there is deleted first. If external storage is not mounted, nothing is queued
	 * and a toast explains why.
	 */
	private void downLoadFile(String downloadUrl) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(MethodUtil.readWebUrl(this) + "/" + downloadUrl));
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			isFolderExist(ContextHolder.getContext().getExternalFilesDir(null) +
					"/139cloudoa/download/");
			File file = new File(ContextHolder.getContext().getExternalFilesDir(null) +
					Constant.APK_INFO);
			if (file.exists() && file.isFile()) {
				file.delete();
			}
			request.setDestinationInExternalFilesDir(this, null, Constant.APK_INFO);
			request.setTitle(getResources().getString(R.string.app_name));
			request.setDescription("downloading");
			request.setVisibleInDownloadsUi(false);
			request.setMimeType("application/cn.trinea.download.file");
			// The new id replaces any earlier one, so only the latest queued download leads to
			// done.
			downloadId = downloadManager.enqueue(request);
		} else {
			Toast.makeText(this, "SD卡不存在，无法更新！", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Gets every download-complete broadcast; a missing id extra reads as -1, and only the id
	 * saved by downLoadFile leads to done.
	 */
	class CompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long tempDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (downloadId == tempDownloadId) {
				done();
			}
		}
	}

	/**
	 * The method returns true if the folder already exists or mkdirs succeeds.
	 */
	private boolean isFolderExist(String isFloder) {
		boolean result = false;
		File file = new File(isFloder);
		if (!file.exists() || !file.isDirectory()) {
			result = file.mkdirs();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 推送消息
	 */
	public void getPushResult(boolean result) {
		// true registers push for the stored account; false unregisters, passing false where
		// logout passes true.
		if (result) {
			// 注册信鸽推送服务
			loginAction.registerXGPush(spUtil.getAccount());
		} else {
			loginAction.unRegisterXGPush(false);
		}
	}

	/**
	 * 提示下载更新完成
	 */
	private void done() {
		// Before the installer is launched, the downloaded archive must parse, carry this app's
		// package name and have a non-empty signature array that Arrays.equals matches to the
		// installed one, in the same order and count. Otherwise a toast reports the failure and
		// nothing is installed.
		FileUtils.getFileUtil();
		try {
			PackageInfo installedInfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			String fileName = "";
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				fileName = ContextHolder.getContext().getExternalFilesDir(null) + Constant.APK_INFO;
			}
			PackageInfo archiveInfo = getPackageManager().getPackageArchiveInfo(fileName,
					PackageManager.GET_SIGNATURES);
			if (archiveInfo == null || !getPackageName().equals(archiveInfo.packageName)
					|| archiveInfo.signatures == null || archiveInfo.signatures.length == 0
					|| !Arrays.equals(archiveInfo.signatures, installedInfo.signatures)) {
				Toast.makeText(this, "安装包校验失败，无法更新！", Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent();
			// A VIEW intent with the package-archive MIME type hands the file to the system
			// installer; the toast shows as soon as the installer is started.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
			startActivity(intent);
			Toast.makeText(this, "安装成功 ！", Toast.LENGTH_LONG).show();
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Request code 1000 brings back a scan result in the extra "result". A blank result shows an
	 * error toast; otherwise it opens ModuleWebviewActivity with the result under "rqcodeData".
	 * Every result, whatever its code, also marks the current share item as seen and hides the
	 * new-share icon, then goes to the sharing SDK's handler for that code if one exists.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1000) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String result = bundle.getString("result");
				if (result == null || result.trim().equals("")) {
					ToastUtil.showShortMessage(MainXdbActivity.this, "扫描出错");
				} else {
					Log.i("MainXdbActivity", "result=" + result);
					Intent intent = new Intent(this, ModuleWebviewActivity.class);
					intent.putExtra("rqcodeData", result);
					startActivity(intent);
				}
			}
		}
		// 友盟分享api
		UMSsoHandler ssoHandler = SocializeConfig.getSocializeConfig().getSsoHandler(requestCode);
		if (share != null) {
			String shareId = String.valueOf(share.getId());
			String share_ids = spUtil.getShareIds();
			// For example, stored "" becomes "9" and stored "3,7" becomes "3,7,9"; an id already
			// listed is not added again.
			if (!Arrays.asList(share_ids.split(",")).contains(shareId)) {
				if (share_ids.equals(""))
					share_ids += shareId;
				else
					share_ids += "," + shareId;
				spUtil.setShareIds(share_ids);
			}
		}
		new_share_icon.setVisibility(View.GONE);
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	/* 当用户点击我时，就从网络刷新用户信息 */
	public void getUser_2() {
		// Fetches the current user with the stored session key. Only res 0 with exactly one user
		// replaces the content with a new MyFragment, and res -2 fetches a new key and repeats the
		// request. Failures, a null body or any other count leave the current screen as it is.
		RequestParams params = new RequestParams();
		String skey = MethodUtil.readSkey(this);
		params.put("skey", skey);
		HttpUtil.get(MethodUtil.readWebUrl(this) + Constant.GET_PERSON_INFO, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject obj) {
				try {
					if (obj == null || obj.isNull("res")) {
						return;
					}
					int res = obj.getInt("res");
					if (res == 0) {
						JSONObject result = obj.getJSONObject("result");
						Type type = new TypeToken<List<XddUsers>>() {
						}.getType();
						Gson gson = new Gson();
						List<XddUsers> userlist = gson.fromJson(result.getJSONArray("datas").toString(), type);

						if (userlist == null || userlist.size() != 1) {
							return;
						}
						/** 用户信息 */
						myFragment = new MyFragment();
						changeFragment(myFragment);

						xddUsers = userlist.get(0);
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("users", xddUsers);
						if (share != null)
							mBundle.putString("shareTitle", share.getTitle());
						myFragment.setArguments(mBundle);
						myFragment.setMyClickListener(MainXdbActivity.this);
						myFragment.setMyPersonalInfo(MainXdbActivity.this);
						myFragment.setiPushListerner(MainXdbActivity.this);

					} else if (res == -2) {
						MethodUtil.getSkeyFromService(MainXdbActivity.this);
						getUser_2();
						return;
					}

				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}

			@Override
			public void onFailure(Throwable arg0) {
			}
		});
	}

	/***********************************************/
	/**
	 * 初始化消息报表页面信息 加载消息报表页面 设置角标信息
	 */
	public void xddInitDate(final Context mContext) {
		// Posts the session key to fetch the message list. With res 0, returnCode 0 supplies the
		// list and possibly a new unread count, while any other returnCode shows an empty list.
		// The count is pushed to the launcher badge, the tab badge and the application object
		// before the fragment is replaced. res -1 shows a toast, and res -2 refreshes the key and
		// retries.
		RequestParams params = new RequestParams();
		String skey = MethodUtil.readSkey(mContext);
		params.put("skey", skey);
		HttpUtil.post(MethodUtil.readWebUrl(mContext)
				+ Constant.APPROAVAL_INFO_LIST, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject obj) {
						try {
							if (obj == null) {
								ToastUtil.showShortMessage(
										mContext,
										mContext.getResources().getString(
												R.string.request_failure));
								return;
							}
							if (obj.isNull("res")) {
								return;
							}
							int res = obj.getInt("res");
							if (res == 0) {
								JSONObject result = obj.getJSONObject("result");
								Type type = new TypeToken<List<ApprovalNews>>() {
								}.getType();
								Gson gson = new Gson();
								// 消息返回码
								int returnCode = result.getInt("returnCode");
								ArrayList<ApprovalNews> datalist = new ArrayList<>();
								if (returnCode == 0) {
									datalist = gson
											.fromJson(
													result.getJSONArray(
															"datas")
															.toString(), type);
									// When "unReadCount" is missing, the value from the previous
									// call stays in the field and is shown again.
									if (!result.isNull("unReadCount")) {
										unReadCount = result
												.getInt("unReadCount");
									}
								}
								// 设置未读数量角标
								ShortcutBadger.applyCount(
										getApplicationContext(), unReadCount);
								/***********************************************/
								if (unReadCount > 0) {
									myApplication.xddCount = unReadCount;
									unread_xdd_tv.setVisibility(View.VISIBLE);
									unread_xdd_tv.setText("" + unReadCount);
								} else {
									myApplication.xddCount = 0;
									unread_xdd_tv.setVisibility(View.GONE);
								}

								xddFragment = new XddFragment();
								changeFragment(xddFragment);

								Bundle mBundle = new Bundle();
								mBundle.putSerializable("xdd_ser_key",
										datalist);

								xddFragment.setArguments(mBundle);
								xddFragment
										.setMyXddListItemClick(MainXdbActivity.this);
							} else if (res == -1) {

								ToastUtil.showShortMessage(
										mContext,
										mContext.getResources().getString(
												R.string.request_failure));

								return;
							} else if (res == -2) {
								MethodUtil.getSkeyFromService(mContext);
								xddInitDate(MainXdbActivity.this);
								return;
							}
						} catch (Exception e) {
							MyLogger.getLogger(MainXdbActivity.class.getName())
									.e(e + "--" + e.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable arg0) {
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate.
		unregisterReceiver(completeReceiver);
	}

}
