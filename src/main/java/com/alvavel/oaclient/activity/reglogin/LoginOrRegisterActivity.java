/*
 * Shows a choice between login and registration. If no server address is stored yet, either choice
 * first opens the QR scanner. A scanned URL is cut before its "/public" path, stored in
 * preferences and in serverUrl, and the screen then continues to the choice recorded in type. The
 * settings button opens the server-address screen and finishes this one.
 */
package com.alvavel.oaclient.activity.reglogin;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.action.LoginAction;
import com.alvavel.oaclient.activity.qrcode.MipcaActivityCapture;
import com.alvavel.oaclient.base.BaseActivity;

/**
 * 选择登陆注册页面
 */
public class LoginOrRegisterActivity extends BaseActivity{
	// 扫描二维码
		private static final int SCANNIN_GREQUEST_CODE = 1;
		private Button wantLogin, wantRegister;
		private SharedPreferencesUtil spUtil;
		/**
		 * Read once in onCreate. A successful scan stores the new address in preferences and
		 * also updates this field.
		 */
		private String serverUrl;
		// type为0代表注册点击注册，type为1代表登录点击登录
		private int type = 0;
		private LoginAction loginAction;
		private ImageButton settingBtn;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			spUtil = new SharedPreferencesUtil(this);
			// isScanQrCode calls trim on this value, so it must not be null.
			serverUrl = spUtil.getServerUrl();
			loginAction = new LoginAction(this);
			setContentView(R.layout.activity_choose_login_reg);
			this.initView();
		}

		private void initView() {
			settingBtn = (ImageButton) findViewById(R.id.setting_btn);
			settingBtn.setOnClickListener(new MyOnClickListener());
			wantLogin = (Button) findViewById(R.id.wantLogin);
			wantRegister = (Button) findViewById(R.id.wantRegister);
			wantLogin.setOnClickListener(new MyOnClickListener());
			wantRegister.setOnClickListener(new MyOnClickListener());
		}

		public class MyOnClickListener implements View.OnClickListener {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				
				case R.id.setting_btn: {// 设置服务器地址
					Intent intent = new Intent(LoginOrRegisterActivity.this, AddressServerActivity.class);
					startActivity(intent);
					finish();
					break;
				}
				case R.id.wantLogin: {// 登录
					// type is recorded before the check, because the scan result may arrive later
					// in onActivityResult.
					type = 1;
					isScanQrCode(serverUrl);
					break;
				}
				case R.id.wantRegister: {// 注册
					type = 0;
					isScanQrCode(serverUrl);
					break;
				}
				default:
					break;
				}
			}
		}

		// 判断是否需要先扫描二维码
		private void isScanQrCode(String serverUrl) {
			// A blank or whitespace-only address sends the user to the scanner first.
			if (serverUrl.trim().equals("")) {// 先扫描二维码
				Intent intent = new Intent();
				intent.setClass(LoginOrRegisterActivity.this, MipcaActivityCapture.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, SCANNIN_GREQUEST_CODE);
			} else if (type == 0) {// 点击注册
				toRegister();
			} else {// 点击登录
				toLogin();
			}
		}

		private void toLogin() {
			Intent intent = new Intent(LoginOrRegisterActivity.this, LoginActivity.class);
			startActivity(intent);
			finish();
		}

		private void toRegister() {
			Intent intent = new Intent(LoginOrRegisterActivity.this, RegisterActivity.class);
			startActivity(intent);
			finish();
		}

		@Override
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
							// Updating the field lets the check below, and later button taps, see
							// the new address without reading preferences again.
							serverUrl = grUrl;
							loginAction.LiscenseByType();
							ToastUtil.showShortMessage(this, "服务器设置成功！");
						}
					} else {
						ToastUtil.showShortMessage(this, "服务器地址有问题，请重新设置！");
					}
					// Navigation follows the stored type only once a server address is stored.
					if (serverUrl.trim().equals("")) {
						return;
					}
					if (type == 0) {
						toRegister();
					} else {
						toLogin();
					}
				}
			}
		}

}
