/*
 * Shows the pending-approval screen with the saved user name, and closes the whole app through
 * MyApplication's exit() from either its OK button or the Back key.
 */
package com.alvavel.oaclient.activity.reglogin;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.base.MyApplication;

/**
 * 注册待审核
 *
 */
public class WaitRegisterActivity extends BaseActivity 
{

	private Button okBtn;
	private TextView wait;
	
	private SharedPreferencesUtil spUtil;
	


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_wait);
		spUtil = new SharedPreferencesUtil(this);
		initView();
		clickListener();
	}

	public void initView() {
		okBtn = (Button) findViewById(R.id.ok);
		wait = (TextView) findViewById(R.id.wait);
		// The name comes from SharedPreferencesUtil.getUserName, so it shows what was saved before
		// this screen opened.
		wait.setText("审批通过后可使用账号'"+spUtil.getUserName()+"'或手机号 登录系统");

	}

	public void clickListener() {
		// The activity itself is the listener: onClick checks the id before exiting and then
		// passes the click to BaseActivity.
		okBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			MyApplication.getInstance().exit();
		}
		super.onClick(v);
	}

	public void backAction() {
		MyApplication.getInstance().exit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down of Back triggers the exit, and the event is still passed to super
		// afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

}
