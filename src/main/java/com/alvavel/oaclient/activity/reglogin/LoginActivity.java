/*
 * Runs the login screen: it picks a paid or free layout from a stored license flag, fills in the
 * saved account, posts the credentials with the device ID and opens the main screen on success. A
 * QR scan can set the server address, which is the scanned URL cut just before its "/public" path.
 * Skins flow in three stages: a server query picks a skin code, a background thread downloads its
 * zip, and a main-thread Handler unzips it, applies the images and stores their paths in
 * preferences. The database helper opened in onCreate backs the skin DAO and is closed in
 * onDestroy.
 */
package com.alvavel.oaclient.activity.reglogin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.ContextHolder;
import com.alvavel.bpa.commonutils.file.HttpDownloader;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.MobileUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.commonutils.others.ZipFileUtils;
import com.alvavel.bpa.commonutils.security.Des3;
import com.alvavel.bpa.db.BaseDatabaseHelper;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.action.LoginAction;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.qrcode.MipcaActivityCapture;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.bean.SkinDb;
import com.alvavel.oaclient.bean.Skins;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
	private EditText username, pwd;
	private Button btn_commit;
	private MobileUtil mobileUtils;
	/**
	 * Both flags are loaded from preferences in onCreate; isRememberPwd decides whether initView
	 * fills in the saved account.
	 */
	private boolean isFirstLogin, isRememberPwd;
	private SharedPreferencesUtil spUtil;
	private LoginAction loginAction;
	// 扫描二维码
	private TextView scanQrcode;
	/**
	 * Request code for the QR scanner; onActivityResult only acts on results that carry it.
	 */
	private static final int SCANNIN_GREQUEST_CODE = 1000;
	private LinearLayout bg_login;
	private ImageButton settingBtn;
	/**
	 * Time of the last Back press in milliseconds; starting at 0 makes the first press always show
	 * the hint instead of exiting.
	 */
	private long exitTime = 0;
	// 忘记密码
	private TextView forgetPwd;
	private BaseDatabaseHelper databaseHelper;
	private RuntimeExceptionDao<SkinDb, String> skinDao;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The helper is null only if onCreate never reached its creation.
		if (databaseHelper != null) {
			databaseHelper.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper must exist before skinDao is taken from it, and it stays open until
		// onDestroy.
		databaseHelper = new BaseDatabaseHelper(this);
		skinDao = databaseHelper.getSkinRuntimeDao();
		spUtil = new SharedPreferencesUtil(this);
		// 判断是否是收费版本
		if (spUtil.isChargeLiscense()) {
			// The layout has to be set before initView, because findViewById looks up the ids in
			// whichever layout was chosen, so both layouts need the same ids.
			setContentView(R.layout.activity_login);
		} else {
			setContentView(R.layout.activity_login_free);
		}
		loginAction = new LoginAction(this);
		mobileUtils = new MobileUtil(this);
		// These flags are read before initView, which relies on isRememberPwd.
		isFirstLogin = spUtil.getIsFirstLogin();
		isRememberPwd = spUtil.getIsRememberPwd();
		initView();
	}

	public void initView() {
		username = (EditText) findViewById(R.id.username);
		pwd = (EditText) findViewById(R.id.pwd);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		forgetPwd = (TextView) findViewById(R.id.forgetPwd);// 忘记密码
		scanQrcode = (TextView) findViewById(R.id.scanQrcode);
		bg_login = (LinearLayout) findViewById(R.id.login_bg);
		// Only the account is restored; the password field always starts empty.
		if (isRememberPwd) {
			username.setText(spUtil.getAccount());
		}
		settingBtn = (ImageButton) findViewById(R.id.setting_btn);
		btn_commit.setOnClickListener(new MyClickListener());
		forgetPwd.setOnClickListener(new MyClickListener());
		scanQrcode.setOnClickListener(new MyClickListener());
		settingBtn.setOnClickListener(new MyClickListener());
	}

	public class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_commit: {
				// Raw field text is passed on unchecked; toLogin rejects blank values, and the
				// IMEI is sent as the deviceId.
				toLogin(username.getText().toString(), pwd.getText().toString(), mobileUtils.getIMEI());
				break;
			}
			case R.id.forgetPwd: {
				toForgetPwd();
				break;
			}
			case R.id.scanQrcode: {
				toScanQrCode();
				break;
			}
			case R.id.setting_btn: {
				Intent intent = new Intent(LoginActivity.this, AddressServerActivity.class);
				// Tells the server-address screen it was opened from login; this screen then
				// finishes.
				intent.putExtra("isLogin", 1);
				startActivity(intent);
				finish();
				break;
			}
			default:
				break;
			}
		}
	}

	// 登录操作
	public void toLogin(final String userName, String password, String imei) {
		// Trimming makes a whitespace-only name or password count as empty, but a non-blank
		// password is sent untrimmed.
		if (userName == null || userName.trim().equals("") || password == null || password.trim().equals("")) {
			ToastUtil.showShortMessage(this, "手机号密码不能为空！");
		} else {
			final RequestParams params = new RequestParams();
			params.put("name", userName);
			// The DES3 form is always computed, even when the plain password is sent, because
			// getLoginInfo below also receives it.
			final String hexStr = Des3.encode(password);
			if (Constant.ENCRYPT_PWD) {
				params.put("password", hexStr);
			} else {
				params.put("password", password);
			}
			params.put("deviceId", imei);
			params.put("client", "Android");
			// Dialog 0 stays up until onFinish, which runs after either success or failure.
			showDialog(0);
			HttpUtil.post(MethodUtil.readWebUrl(this) + Constant.PASS_AND_LOGIN, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String arg0) {
					// A return of 0 means the login succeeded; any other value keeps the user on
					// this screen.
					int type = loginAction.getLoginInfo(arg0, hexStr, userName);
					if (type == 0) {
						Intent intent = new Intent(LoginActivity.this, MainXdbActivity.class);
						spUtil.setIsFirstIn(false);
						startActivity(intent);
						finish();
					}
					super.onSuccess(arg0);
				}

				@Override
				public void onFailure(Throwable arg0) {
					ToastUtil.showShortMessage(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.request_failure));
					super.onFailure(arg0);
				}

				// Runs after either callback, so the progress dialog is removed in both cases.
				public void onFinish() {
					removeDialog(0);
					super.onFinish();
				};
			});
		}
	}

	// 忘记密码
	private void toForgetPwd() {
		Intent intent = new Intent(LoginActivity.this, ForgetPwdActivity.class);
		startActivity(intent);
		finish();
	}

	// 扫一扫
	private void toScanQrCode() {
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, MipcaActivityCapture.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SCANNIN_GREQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String url = bundle.getString("result");
				if (url != null && !url.trim().equals("")) {
					int schemeEnd = url.indexOf("://");
					int pathStart = url.indexOf('/', schemeEnd == -1 ? 0 : schemeEnd + 3);
					int diff = pathStart == -1 ? -1 : url.indexOf("/public", pathStart);
					if (diff == -1) {
						ToastUtil.showShortMessage(this, "服务器地址有问题，请重新设置！");
					} else {
						int diffUrl = diff;
						String grUrl = url.substring(0, diffUrl);
						spUtil.setServerUrl(grUrl);
						// Called only after the new address is stored.
						loginAction.LiscenseByType();
						ToastUtil.showShortMessage(this, "服务器设置成功！");
					}
				} else {
					ToastUtil.showShortMessage(this, "服务器地址有问题，请重新设置！");
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A second Back within 2000 ms exits the whole app through MyApplication; returning true
		// consumes the key so the default Back does not also finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				MyApplication app = MyApplication.getInstance();
				app.exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@SuppressWarnings("deprecation")
	public void getSkinDetail() {
		final RequestParams params = new RequestParams();
		HttpUtil.post(MethodUtil.readWebUrl(this) + Constant.SKIN_DETAIL, params, new JsonHttpResponseHandler() {

			@Override
			public void onFailure(Throwable arg0) {
				ToastUtil.showShortMessage(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.request_failure));
				super.onFailure(arg0);
			}

			public void onFinish() {
				// Removes dialog 0, the same id toLogin shows.
				removeDialog(0);
				super.onFinish();
			};

			@Override
			public void onSuccess(JSONObject jsObj) {
				try {
					if (jsObj == null) {
						Toast.makeText(LoginActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
					} else {
						Gson gson = new Gson();
						if (!jsObj.isNull("res")) {
							int res = jsObj.getInt("res");
							if (res == 0) {
								String skin = jsObj.getJSONObject("skins").toString();
								Skins skins = gson.fromJson(skin, Skins.class);
								if (skins.getCode() != null && !skins.getCode().trim().equals("") ) {
									if (!skins.getCode().equals("default") ) {
										uploadSkins(skins,LoginActivity.this);
									} else {
										spUtil.setParams("login_bg", "");
										spUtil.setParams("login_btn", "");
										spUtil.setParams("dialog_bg", "");
										spUtil.setParams("topbar_bg", "");
										updateLayout(null, null);
									}
								}
							}
						}
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}
		});

	}

	// 更新背景
	@SuppressWarnings("deprecation")
	private void updateLayout( String bg, String btn) {
		if( bg == null || bg.trim().equals("") || btn==null || btn == null ){
			Drawable solidDrawable = getResources().getDrawable(R.drawable.common_btn_bg);
			btn_commit.setBackgroundResource(R.drawable.login_bg);
			btn_commit.setBackgroundDrawable(solidDrawable);
		}else{
			File file = new File(bg);
			try {
				Drawable drawable_bg = Drawable.createFromPath(file.getCanonicalPath());
				if (drawable_bg != null) { // 如果为空的话，说明已经找不到该文件
					bg_login.setBackgroundDrawable(drawable_bg);
				}
				File file_btn = new File(btn);
				Drawable drawable_btn = Drawable.createFromPath(file_btn.getCanonicalPath());
				if (drawable_btn != null) { // 如果为空的话，说明已经找不到该文件
					btn_commit.setBackgroundDrawable(drawable_btn);
				}
			} catch (IOException e) {
				System.out.println("设置背景出错");
			}
		}
	}
	
	/**
	 * ORMLite's createIfNotExists returns the stored row when the id already exists, so a
	 * duplicate code yields the existing id rather than a second row.
	 */
	public String insertSkin( SkinDb sd ){
		return skinDao.createIfNotExists(sd).getId();
	}
	
	/**
	 * Expects a query whose first column of the first row is an integer, such as count(*); it
	 * falls back to "0" if the query raises SQLException.
	 */
	public int getCountSkin( String sql ){
		GenericRawResults<String[]> tmp = skinDao.queryRaw(sql);
		String isExistId = "0";
		try {
			isExistId = tmp.getResults().get(0)[0];
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return Integer.parseInt(isExistId);
	}
	
	/**
	 * Returns the first row whose id matches, or null when none does or the query fails.
	 */
	public SkinDb getSkinDbById( String id ){
		SkinDb s = null;
		try {
			List<SkinDb> tmp =  skinDao.queryBuilder().where().eq("id", id).query();
			if( tmp != null && tmp.size() > 0){
				s = tmp.get(0);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return s;
	}
	
	
	public void changeSkinByDb( Skins skins){
		// 查找数据中判断皮肤是否已经使用过
		String sql = "select count(*) from skinDb where id = '"+skins.getCode().replace("'", "''")+"' and is_used = 1";
		this.getCountSkin(sql);
	}
	
	/**
	 * Downloading runs on a new thread, and its result is posted to handler because views may only
	 * be changed on the main thread. The SkinDb is built from the Skins fields and travels in the
	 * message bundle under "skinDb", and msg.what carries the downloader's result code.
	 */
	public void uploadSkins( final Skins skin,final Context context ){
		new Thread() {
			public void run() {
				// Stops before any network work when the disk name could point outside the skin
				// folder, so nothing on screen changes.
				if (!isPlainFileName(skin.getDisk_name())) {
					return;
				}
				String webPath = MethodUtil.readWebUrl(context);
				String url = webPath + "/public/skin_getfile.jsp?code="+skin.getCode();
	            HttpDownloader downloader = new HttpDownloader();
	            int result = downloader.downFile(url, "139cloudoa/skin/",skin.getDisk_name());
	            Message msg = new Message();
	            Bundle b = new Bundle();
				b.putSerializable("skinDb", new SkinDb(skin.getCode(), skin.getVersion(), skin.getName(), skin.getIs_used(), skin.getDisk_name()));
				msg.setData(b);
				msg.what = result;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Example: "skin.zip" passes, while "", "..", "a/b.zip" and "a\\b.zip" fail. The final getName
	 * comparison rejects any form that File would still split into a parent and a name.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && !name.trim().equals("") && !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0 && new File(name).getName().equals(name);
	}
	
	/**
	 * Created when the activity is constructed on the main thread, so handleMessage runs there and
	 * can touch views.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			int result = msg.what;
			ToastUtil.showShortMessage(LoginActivity.this, result+"--");
			// Only result 0 unpacks and applies the skin; any other code just shows the number.
			if( result == 0 ){
				Bundle b = msg.getData();
				SkinDb sdb = (SkinDb) b.getSerializable("skinDb");
				// The zip is read from the external files directory, under the same relative
				// folder passed to downFile, and unpacked into the app's private skin folder.
				String loc = Environment.getDataDirectory() + "/data/" +getPackageName()+"/skin/";
				String old = ContextHolder.getContext().getExternalFilesDir(null)+"/139cloudoa/skin/"+sdb.getDiskName();
				ZipFileUtils.Unzip(old, loc);
				// 取得各皮肤路径
				String validate_bg = loc + "login_bg.png";
				String validate_btn = loc + "login_btn.png";
				String dialog_bg = loc + "dialog_bg.png";
				String help_bg = loc + "topbar_bg.png";
				updateLayout( validate_bg, validate_btn);
				spUtil.setParams("login_bg", validate_bg);
				spUtil.setParams("login_btn",validate_btn);
				spUtil.setParams("dialog_bg", dialog_bg);
				spUtil.setParams("topbar_bg", help_bg);
			}
			super.handleMessage(msg);
		}
	};

}
