/*
 * Lets the logged-in user change their password, then sends them back to the login screen. The old
 * password is checked on the device against the stored one, decoding it first when
 * Constant.ENCRYPT_PWD is set. If it matches and the new and confirmed passwords agree, the new
 * password is posted with the session key and the stored old value. A waiting dialog is shown for
 * the whole request. Back actions open the main screen.
 */
package com.alvavel.oaclient.activity.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.commonutils.security.Des3;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;
import com.alvavel.oaclient.base.BaseActivity;

import org.json.JSONObject;

public class ChangePwdActivity extends BaseActivity {
	/**
	 * View tags that onClick switches on, so both buttons share one listener.
	 */
	private final int COMPLETE_BTN = 1;
	private final int LEFT_BTN = 2;

	private TopBar topBar;
	private Button leftBtn,completeBtn;
	private EditText oldPwd,newPwd,confirmPwd;
	private SharedPreferencesUtil spUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		spUtil = new SharedPreferencesUtil(this);
		setContentView(R.layout.activity_change_pwd);
		initView();
	}

	public void initView() {

		topBar = (TopBar) findViewById(R.id.change_pwd_topbar);
		leftBtn = topBar.getLeftBtn();
		oldPwd = (EditText) findViewById(R.id.old_pwd);
		newPwd = (EditText) findViewById(R.id.new_pwd);
		confirmPwd = (EditText) findViewById(R.id.confirm_pwd);
		completeBtn = (Button) findViewById(R.id.complete);

		completeBtn.setOnClickListener(this);
		completeBtn.setTag(COMPLETE_BTN);
		leftBtn.setOnClickListener(this);
		leftBtn.setTag(LEFT_BTN);

	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		// Assumes every view wired to this listener has an Integer tag; only the two buttons set
		// in initView get one.
		int id = (Integer)view.getTag();
		switch (id) {
		case COMPLETE_BTN:
			changePwd();
			break;
		case LEFT_BTN:
			backAction();
			break;
		default:
			break;
		}
	}

	/**
	 * 修改密码
	 */
	public void changePwd(){
		String oldePwdStr = oldPwd.getText().toString().trim();
		String newPwdStr = newPwd.getText().toString().trim();
		String confirmPwdStr = confirmPwd.getText().toString().trim();
		// Checks run in order: all three fields filled, old password matches, then new equals
		// confirm; the first failure shows a message and sends nothing.
		if(oldePwdStr ==null || oldePwdStr.equals("") || newPwdStr ==null || newPwdStr.equals("") 
				 || confirmPwdStr ==null || confirmPwdStr.equals("")){
			ToastUtil.showShortMessage(ChangePwdActivity.this,"旧密码、新密码、确认密码不能为空!");
		}else{
			
			String oldPwdOfSp = spUtil.getPwd();
			if(Constant.ENCRYPT_PWD){
				// Stored passwords are kept encoded when the flag is on, so they are decoded
				// before being compared with the typed text.
				oldPwdOfSp = Des3.decode(spUtil.getPwd());
			}
			if(!oldePwdStr.equals(oldPwdOfSp)){
				ToastUtil.showShortMessage(ChangePwdActivity.this,"旧密码不正确!");
				return ;
			}
			if(!newPwdStr.equals(confirmPwdStr)){
				ToastUtil.showShortMessage(ChangePwdActivity.this,"新密码与确认密码不一致！");
				return ;
			}
			// Dialog 0 stays up until onFinish removes it, which runs after either success or
			// failure.
			showDialog(0);
			
			// The encoded form is computed every time but sent only when the flag is on; otherwise
			// the new password goes out as typed.
			String pwd = Des3.encode(newPwdStr);
			RequestParams params = new RequestParams();
			String skey = MethodUtil.readSkey(ChangePwdActivity.this);
			params.put("skey", skey);
			if(Constant.ENCRYPT_PWD){
				params.put("password", pwd);
			}else{
				params.put("password", newPwdStr);
			}
			// The stored value is sent without decoding, so it is encoded exactly when the flag is
			// on.
			params.put("oldPassword", spUtil.getPwd());
			
			
			String url = MethodUtil.readWebUrl(this) + Constant.RESET_PWD;
			HttpUtil.post(url, params, new JsonHttpResponseHandler(){

				@Override
				public void onSuccess(JSONObject result) {
					try {
						if(result!=null){
							if(!result.isNull("res")){
								int res = result.getInt("res");
								// Success needs both res 0 and a returnCode of 0 inside "result";
								// res 0 with any other returnCode reports failure, and res values
								// other than 0 and -1 show nothing.
								if(res == 0){
									
									// returnCode 为 0 表示修改密码成功
									JSONObject resultObject = result.getJSONObject("result");
									if(resultObject.getInt("returnCode") == 0){
										// Clearing the saved password keeps the old one from being
										// used for the next login.
										spUtil.setPwd("");
										ToastUtil.showShortMessage(ChangePwdActivity.this,"密码修改成功！");
										Intent loginIntent = new Intent(ChangePwdActivity.this, LoginActivity.class);
										startActivity(loginIntent);
										ChangePwdActivity.this.finish();
										return ;
									}
									ToastUtil.showShortMessage(ChangePwdActivity.this,"密码修改失败！");
								}else if(res == -1){
									ToastUtil.showShortMessage(ChangePwdActivity.this,getResources().getString(R.string.request_failure));
								}
							}
						}else{
							ToastUtil.showShortMessage(ChangePwdActivity.this,getResources().getString(R.string.request_failure));
						}
					
					} catch (Exception e) {
						MyLogger log = MyLogger.getLogger(ChangePwdActivity.class.getName());
						log.e(String.valueOf(e.getMessage()));
						ToastUtil.showShortMessage(ChangePwdActivity.this,getResources().getString(R.string.request_failure));
					}
				}

				@Override
				public void onFailure(Throwable error) {
					ToastUtil.showShortMessage(ChangePwdActivity.this,getResources().getString(R.string.request_failure));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					removeDialog(0);
				}
			});
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
          // The back key goes to the main screen as well, and the event is still passed to the
          // superclass afterwards.
          if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
        	  backAction();
    	}
    	return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回主页
	 */
	public void backAction() {
		Intent mainIntent = new Intent(ChangePwdActivity.this, MainXdbActivity.class);
		startActivity(mainIntent);
		this.finish();
	}
	
}
