/*
 * Runs the login screen: onCreate builds the views, fills in saved credentials and skin images,
 * wires the two buttons and asks the server for skin details. Pressing login checks both fields
 * and the server address before it starts a RequestTask with a LoginCallback. saveLoginInfo writes
 * into the "login_info" preferences that initViews reads on the next launch. checkSkinState
 * compares an offered skin with the local skins table and stores a code in skinState before it
 * opens an update dialog. Two back presses within two seconds end the whole app.
 */
package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Skins;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.http.HttpClient;
import com.alvavel.oaclient.ui.widget.DialogBuilder;
import com.alvavel.oaclient.util.AppConstants;
import com.alvavel.oaclient.util.CloudOAApp;
import com.alvavel.oaclient.util.ConfigManager;
import com.alvavel.oaclient.util.DatabaseHelper;
import com.alvavel.oaclient.util.LastUserReader;
import com.alvavel.oaclient.util.PrefsUtil;
import com.alvavel.oaclient.util.SessionUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity implements View.OnClickListener {
	private EditText usernameInput;
	private EditText passwordInput;
	private Button loginButton;
	private Button settingButton;
	private RelativeLayout loginLayout;
	private CheckBox rememberCheckBox;
	Map<String, Object> params;
	/**
	 * Assigned in onCreate to the most recently created instance, which is then passed to
	 * ConfigManager.
	 */
	public static Context appContext;
	/**
	 * Code set by checkSkinState before the update dialog opens: 1 means no skin is in use, 2 a
	 * different skin that is not stored locally, 3 the same skin with another version, and 4 a
	 * different skin that is already stored locally.
	 */
	int skinState;
	Skins currentSkin;
	String emptyString = "";
	String emptyText = "";
	/**
	 * Time in milliseconds of the last back press that showed the exit toast. Because it starts at
	 * 0, the first press always shows the toast.
	 */
	private long lastBackTime = 0L;
	ConfigManager configManager = null;
	String lastInput;
	Handler loginHandler = new LoginHandler(LoginActivity.this);
	private Handler messageHandler = new MessageHandler(this);
	/**
	 * Written to "login_info" by saveLoginInfo. Nothing in this class assigns it.
	 */
	String skey;
	String pendingResult;
	String pendingMessage;

	/**
	 * Prefixing "" turns a null message into the text "null" instead of passing null to the
	 * dialog.
	 */
	private void showDialog(String msg) {
		new AlertDialog.Builder(this).setTitle("提示").setMessage("" + msg)
				.setNegativeButton("关闭", new CloseDialogListener(LoginActivity.this)).create()
				.show();
	}

	/**
	 * 修改背景，按钮颜色
	 */
	final void setBackgrounds(final String bgPath, final String btnPath) {
		// Falls back to the bundled background and button drawables when no background path is
		// stored. initViews passes "" by default, so a fresh install takes this branch.
		if (bgPath == null || bgPath.trim().equals("") || btnPath == null || btnPath == null) {
			Drawable drawable = getResources().getDrawable(R.drawable.login_button_select);
			loginLayout.setBackgroundResource(R.drawable.login_bg);
			loginButton.setBackgroundDrawable(drawable);
			return;
		}
		File bgFile = new File(bgPath);
		try {
			// createFromPath returns null for a missing or unreadable file, and in that case the
			// current background is kept.
			Drawable drawable = BitmapDrawable.createFromPath(bgFile.getCanonicalPath());
			if (drawable != null)
				loginLayout.setBackgroundDrawable(drawable);
			Drawable btnDrawable = BitmapDrawable.createFromPath(new File(btnPath).getCanonicalPath());
			if (btnDrawable != null) {
				loginButton.setBackgroundDrawable(btnDrawable);
			}
		} catch (IOException e1) {
			System.out.println("设置背景出错");
		}
	}

	/**
	 * Returns "" when the package info cannot be read, so the about dialog then shows an empty
	 * version.
	 */
	final String getVersionName() {
		String version = "";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("", "版本信息获取失败");
		}
		return version;
	}

	protected void setLayout() {
		setContentView(R.layout.activity_login);
	}

	private void showSkinDialog(Skins skins) {
		DialogBuilder builder = new DialogBuilder(this);
		// The dialog can't be dismissed by the back key or by touches outside it. The choice is
		// made only through its two buttons, and SkinUpdateListener receives the offered skins.
		builder.setCancelable(false);
		builder.setTitle("皮肤下载");
		builder.setMessage("您有新的皮肤，是否现在更新?");
		builder.setPositiveButton("确定", new SkinUpdateListener(this, skins));
		builder.setNegativeButton("取消", new CancelClickListener(LoginActivity.this));
		builder.create().show();
	}

	private void login(String username, String password, String unitCode) {
		// Replaces any earlier map with an empty one on every attempt. The RequestTask runs with a
		// LoginCallback that holds the credentials and unit code; onClick passes null for the unit
		// code.
		params = new HashMap<String, Object>();
		RequestTask request = RequestTask.newRequest(this, new LoginCallback(LoginActivity.this, username, password, unitCode));
		request.execute();
	}

	protected void setListeners() {
		loginButton.setOnClickListener(this);
		settingButton.setOnClickListener(this);
	}

	/** 保存登录信息，下次登录可以显示登录用户名 */
	public void saveLoginInfo(String username, String password, String enCodeUnitCode, String haveNewSms,
			String isFlow, String isCaptureFlow) {
		SharedPreferences sharedPreferences = getSharedPreferences("login_info", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("username", username);
		editor.putString("unitcode", enCodeUnitCode);
		editor.putString("skey", skey);
		editor.putString("isSms", haveNewSms);
		editor.putString("isFlow", isFlow);
		editor.putString("isCaptureFlow", isCaptureFlow);
		editor.putBoolean("isSales", false);
		Log.i("发请求时的resSkey", skey == null ? "null" : "***");
		// The password is stored only while the remember box is checked. Unchecking the box
		// removes any stored password, so the next initViews leaves the password field blank.
		// commit writes synchronously.
		if (rememberCheckBox.isChecked()) {
			editor.putString("password", password);
			editor.putBoolean("checked", true);
			editor.commit();
		} else {
			editor.remove("password");
			editor.putBoolean("checked", false);
			editor.commit();
		}
	}

	/**
	 * 初始化各组件
	 */
	protected void initViews() {
		loginLayout = (RelativeLayout) findViewById(R.id.login_bg);
		loginButton = (Button) findViewById(R.id.btn_login);
		usernameInput = (EditText) findViewById(R.id.username);
		passwordInput = (EditText) findViewById(R.id.password);
		rememberCheckBox = (CheckBox) findViewById(R.id.checkbox_login);
		settingButton = (Button) findViewById(R.id.setBtn);
		// The last user's name is the default. A stored "checked" flag then overrides both fields
		// with the saved username and password.
		String previousUsername = new LastUserReader(this).read();
		if (previousUsername == null)
			previousUsername = "";
		usernameInput.setText(previousUsername);
		passwordInput.setText("");
		SharedPreferences sharedPreferences = getSharedPreferences("login_info", MODE_PRIVATE);
		if (sharedPreferences.getBoolean("checked", false)) {
			String loginUserName = sharedPreferences.getString("username", "");
			String password = sharedPreferences.getString("password", "");
			usernameInput.setText(loginUserName);
			passwordInput.setText(password);
			rememberCheckBox.setChecked(true);
		}
		// Empty defaults make setBackgrounds use the bundled images.
		String loginBgPath = (String) PrefsUtil.get(this, "login_bg", "");
		String loginBtnPath = (String) PrefsUtil.get(this, "login_btn", "");
		setBackgrounds(loginBgPath, loginBtnPath);
	}

	public boolean checkInput() {
		boolean valid = false;
		// The username is checked first, so at most one field shows an error per attempt; with
		// both fields empty, only the username error appears. The span colours the error text red.
		if (usernameInput.getText().toString().length() == 0) {
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder("用户名不能为空");
			ssbuilder.setSpan(fgcspan, 0, "用户名不能为空".length(), 0);
			usernameInput.setError(ssbuilder);
		} else if (passwordInput.getText().toString().length() == 0) {
			ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.RED);
			SpannableStringBuilder ssbuilder = new SpannableStringBuilder("密码不能为空");
			ssbuilder.setSpan(fgcspan, 0, "密码不能为空".length(), 0);
			passwordInput.setError(ssbuilder);
		} else {
			valid = true;
		}
		return valid;
	}

	public void loadSkins() {
		String serverUrl = SessionUtil.getServerUrl(this);
		// Sends a GET with no parameters, and SkinDetailCallback handles the response.
		String url = serverUrl + "/public/android/skins/skinsDetail?";
		RequestParams params = new RequestParams();
		HttpClient.get(url, params, new SkinDetailCallback(this));
	}

	@Override
	public void onClick(View v) {
		if (v == loginButton) {
			String username = usernameInput.getText().toString();
			String password = passwordInput.getText().toString();
			if (checkInput()) {
				String serverUrl = SessionUtil.getServerUrl(LoginActivity.this);
				// An empty server address blocks the request and shows a toast asking for one.
				if (!"".equals(serverUrl)) {
					login(username, password, null);
				} else {
					Toast.makeText(LoginActivity.this, "请输入服务器地址", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (v == settingButton) {
			Intent registerIntent = new Intent(this, SettingActivity.class);
			startActivity(registerIntent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = this;
		configManager = new ConfigManager(appContext);
		// requestWindowFeature must come before setContentView in setLayout. initViews needs the
		// inflated layout, and setListeners needs the fields that initViews fills. Reordering
		// these calls throws an exception or leaves the buttons null.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setLayout();
		initViews();
		setListeners();
		loadSkins();
		// Registering here lets finishAllActivities close this screen on exit.
		CloudOAApp.getInstance().addActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 82 opens the options menu directly and consumes the event.
		if (event.getKeyCode() == 82) {
			super.openOptionsMenu();
			return true;
		}
		// Double-press exit: a press at 10000 ms shows the toast and records 10000. A next press
		// at 11500 ms is 1500 ms later, within 2000, so the app clears its running flag, finishes
		// all registered activities and calls System.exit. A next press at 12500 ms would instead
		// show the toast again.
		if (event.getKeyCode() == 4 && event.getAction() == KeyEvent.ACTION_DOWN) {
			long nowTime = System.currentTimeMillis();
			if (nowTime - lastBackTime > 2 * 1000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				lastBackTime = System.currentTimeMillis();
			} else {
				AppConstants.isRunning = false;
				CloudOAApp.getInstance().finishAllActivities();
				System.exit(0);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Returning true lets the menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings) {
			Intent intent = new Intent(this, SettingActivity.class);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_about) {
			showDialog("当前版本号是：" + getVersionName());
		}
		return true;
	}

	/**
	 * 检查皮肤状态
	 */
	public void checkSkinState(Skins skins) {
		SQLiteDatabase database = DatabaseHelper.getDatabase(this);
		// Creates the skins table on first use, so the queries below never hit a missing table.
		database
				.execSQL("create table if not exists skins(code varchar(45) PRIMARY KEY, version int, name varchar(100), is_used int)");
		Cursor cursor = database.rawQuery("SELECT count(*) FROM skins WHERE is_used = 1", null);
		// Stays -1 if the count query returns no row. Any value other than 0 goes to the
		// comparison branch.
		int num = -1;
		if (cursor.getCount() > 0) {
			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				num = cursor.getInt(0);
			}
		}
		cursor.close();
		Skins usedSkin = null;
		// No skin is marked as in use, so any offered skin counts as new and gets state 1.
		if (num == 0) {
			skinState = 1;
			showSkinDialog(skins);
		} else {
			String code = skins.getCode();
			usedSkin = null;
			cursor = database.rawQuery("SELECT code,version,name,is_used FROM skins WHERE is_used = 1", null);
			// only the first skin marked as used is read
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					usedSkin = new Skins(cursor.getString(0), (int) cursor.getInt(1), cursor.getString(2),
							cursor.getInt(3));
					cursor.moveToNext();
				}
			}
			cursor.close();
			if (usedSkin != null && usedSkin.getCode() != null) {
				// For a different code, a count of exactly 1 means the offered skin is already in
				// the table (state 4); otherwise it is absent (state 2). Example: with "a" in use
				// and "b" offered, one stored "b" row gives state 4.
				if (!usedSkin.getCode().equals(code)) {
					cursor = database.rawQuery("SELECT count(*) FROM skins WHERE code = ?", new String[] {code});
					int mm = 0;
					if (cursor.getCount() > 0) {
						for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
							mm = cursor.getInt(0);
						}
					}
					cursor.close();
					if (mm == 1) {
						skinState = 4;
						showSkinDialog(skins);
					} else {
						skinState = 2;
						showSkinDialog(skins);
					}
				} else if (usedSkin.getVersion() != skins.getVersion()) {
					skinState = 3;
					showSkinDialog(skins);
				}
			}
		}
		// Closed at the end of every normal path through this method.
		database.close();
	}
}
