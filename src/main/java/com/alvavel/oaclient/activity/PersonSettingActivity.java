/*
 * Shows personal settings. From here the user can edit the profile, change the password, open
 * About, toggle the "large_picture" preference, or log out. createView calls initViews and then
 * bindListeners; all plain clicks go to onClick, which matches fields by reference and matches the
 * dialog's buttons by view id. The exit button opens a bottom dialog. Its exit action clears the
 * saved login, calls the application's exit, and opens LoginActivity. Every navigation from this
 * screen finishes the current activity.
 */
package com.alvavel.oaclient.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.ui.widget.SlipButton;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;
import com.alvavel.oaclient.activity.user.ChangePwdActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.util.PrefsUtil;

public class PersonSettingActivity extends BaseActivity
 {
	private RelativeLayout editProfileLayout;
	private RelativeLayout modifyPwdLayout;
	private RelativeLayout aboutLayout;
	private TopBar topBar;
	private Button backButton;
	private SlipButton captureSwitch;
	private Button exitButton;
    private Dialog exitDialog;
	
	/**
	 * 初始化控件
	 */
	private void initViews(View view) {
		editProfileLayout = (RelativeLayout) view
				.findViewById(R.id.edit_profile_rel);
		modifyPwdLayout = (RelativeLayout) view
				.findViewById(R.id.modify_pwd_rel);
		aboutLayout=(RelativeLayout)view.findViewById(R.id.about_rel);
		topBar = (TopBar) view.findViewById(R.id.topbar_person_setting);

		backButton = topBar.getLeftBtn();

		exitButton = (Button) view.findViewById(R.id.exit_account);
		captureSwitch = (SlipButton) view.findViewById(R.id.capture_module);
		
		// The stored flag, false when never saved, sets the switch's starting state; its changes
		// are handled by CaptureSwitchListener.
		boolean isLargePrj=(Boolean) PrefsUtil.getParam(this, "large_picture", false);
		captureSwitch.setChecked(isLargePrj);
	}
	
	/**
	 * 为对象绑定事件
	 */
	private void bindListeners() {
		// All of these route to onClick, which tells them apart by comparing the clicked view with
		// the fields.
		editProfileLayout.setOnClickListener(this);
		modifyPwdLayout.setOnClickListener(this);
		backButton.setOnClickListener(this);
		exitButton.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		captureSwitch.setOnChangedListener(new CaptureSwitchListener(this));
	}
	
	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_person_setting, null);
		initViews(view);
		bindListeners();
		return view;
	}

	/**
	 * Adds nothing beyond the superclass; the screen is built in createView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		

	}
	
	/**
	 * A new dialog is built on each call. Its buttons are not kept in fields, so onClick
	 * recognises them by their ids btn_exit and btn_clear.
	 */
	public void showExitDialog(){
		View view= getLayoutInflater().inflate(R.layout.item_dialog,null);
		Button exitBtn=(Button)view.findViewById(R.id.btn_exit);
		Button clearBtn=(Button)view.findViewById(R.id.btn_clear);
		
		exitBtn.setOnClickListener(this);
		clearBtn.setOnClickListener(this);
		
		exitDialog=new Dialog(this,R.style.transparentFrameWindowStyle);
		// The dialog is as wide as the display minus 10 pixels (a 1080-pixel display gives 1070)
		// and as tall as its content.
		exitDialog.setContentView(view,new ViewGroup.LayoutParams(getWindowManager().getDefaultDisplay().getWidth()-10,ViewGroup.LayoutParams.WRAP_CONTENT));
		Window window=exitDialog.getWindow();

		window.setWindowAnimations(R.style.main_menu_animstyle);

		WindowManager.LayoutParams params = window.getAttributes();
		// The window offset is set to x 0 and y equal to the display height; the changed
		// attributes are then applied through onWindowAttributesChanged.
		params.x=0;
		params.y=getWindowManager().getDefaultDisplay().getHeight();
		exitDialog.onWindowAttributesChanged(params);
		exitDialog.setCanceledOnTouchOutside(true);
		exitDialog.show();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == editProfileLayout) {
			// Editing the profile opens the same screen as changing the password (the current one
			// edits the password only; the "flag" extra set to true is passed along).
			Intent it = new Intent(this, ChangePwdActivity.class);
			it.putExtra("flag", true);
			startActivity(it);
			finish();
		} else if (v == modifyPwdLayout) {
			Intent it = new Intent(this, ChangePwdActivity.class);
			startActivity(it);
			finish();
		} else if (v == backButton) {
			// 点击了返回按钮，跳转到主界面。

			Intent it = new Intent(this, MainXdbActivity.class);
			startActivity(it);
			finish();
		}else if(v==exitButton){
			//显示弹出框
			showExitDialog();
		}else if(v.getId()==R.id.btn_exit){
			// Blanks the saved username and password and clears the "checked" flag. commit writes
			// them synchronously before the application exits.
			SharedPreferences loginPrefs = getSharedPreferences("login_info", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = loginPrefs.edit();
			editor.putString("username", "");
			editor.putString("password", "");
			editor.putBoolean("checked", false);
			editor.commit();
			
			// The dialog is dismissed before the app exits and the login screen opens.
			if (exitDialog!=null&&exitDialog.isShowing()) {
				exitDialog.dismiss();
			}
			
			MyApplication app=MyApplication.getInstance();
			app.exit();
			
			Intent it = new Intent(this, LoginActivity.class);
			startActivity(it);
			finish();
		}else if(v.getId()==R.id.btn_clear){
			// The clear button only closes the dialog and changes no state.
			if (exitDialog!=null&&exitDialog.isShowing()) {
				exitDialog.dismiss();
			}
		}else if(v==aboutLayout){
			Intent it = new Intent(this, AboutActivity.class);
			startActivity(it);
			finish();
		}
	}
	
	// 返回键跳转到主界面
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent kv) {
		// Back always goes to MainXdbActivity, not to whichever screen came before.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent it = new Intent(this, MainXdbActivity.class);
			startActivity(it);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, kv);
	}
}
