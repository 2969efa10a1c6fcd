/*
 * Edits local preferences through PrefsUtil: vibrate and ring switches for schedule and message
 * alerts, the server address, and which of two main screens to use. onCreate locks the screen to
 * portrait, then bindViews finds the views and loadSettings copies stored values into them, and
 * setListeners attaches a separate listener class to each switch and routes the save, back and two
 * interface rows to onClick. Saving a nonempty address stores it, and when it replaces a different
 * stored address the saved image keys are emptied and isLocation is set to true; both save and
 * back return to LoginActivity.
 */
package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.ui.widget.SlipButton;
import com.alvavel.oaclient.util.AppConstants;
import com.alvavel.oaclient.activity.reglogin.LoginActivity;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.util.PrefsUtil;

public class SettingActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private SlipButton planShakeSwitch;
	private SlipButton planRingSwitch;
	private SlipButton messageShakeSwitch;
	private SlipButton messageRingSwitch;
	private Button backButton;
	private Button saveButton;
	private EditText urlInput;
	private TopBar topBar;

	private RelativeLayout interface1Layout;
	private RelativeLayout interface2Layout;
	private ImageView interface1Check;
	private ImageView interface2Check;

	/**
	 * 加载历史设置
	 */
	private void loadSettings() {
		// 获取日程安排震动本地记录 提示：布尔值需要判断指定的key是否已经存在，如果没有一定要给个true或false的默认值
		boolean planShake = (Boolean) PrefsUtil.get(SettingActivity.this,
				"tb_plan_shake", true);
		// 获取日程安排响铃本地记录
		boolean planRing = (Boolean) PrefsUtil.get(SettingActivity.this,
				"tb_plan_ring", false);
		// 获取短信震动本地记录
		boolean messageShake = (Boolean) PrefsUtil.get(SettingActivity.this,
				"tb_message_shake", true);
		// 获取短信响铃本地记录
		boolean messageRing = (Boolean) PrefsUtil.get(SettingActivity.this,
				"tb_message_ring", false);
		// 获取本地记录服务器地址
		String url = (String) PrefsUtil.get(SettingActivity.this,
				"web_url", AppConstants.URL);

		// The defaults match PromptActivity's reading of tb_plan_shake and tb_plan_ring, so with
		// nothing stored vibration shows on and ringing off.
		planShakeSwitch.setChecked(planShake);
		planRingSwitch.setChecked(planRing);
		messageShakeSwitch.setChecked(messageShake);
		messageRingSwitch.setChecked(messageRing);
		urlInput.setText(url);

		// 进行主界面的选择
		int choose = (Integer) PrefsUtil.get(SettingActivity.this, "choose_main_interface", 0);
		// A stored 1 selects the first interface; 0, the default, or any other value selects the
		// second.
		if (choose==1) {
			interface1Check.setVisibility(View.VISIBLE);
			interface2Check.setVisibility(View.GONE);

		} else {
			interface1Check.setVisibility(View.GONE);
			interface2Check.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * 添加监听
	 * 
	 */
	protected void setListeners() {
		// Each switch has its own listener class, which receives this activity.
		planShakeSwitch.setOnChangedListener(new PlanShakeChangeListener(this));

		planRingSwitch.setOnChangedListener(new PlanRingChangeListener(this));

		messageRingSwitch.setOnChangedListener(new MessageRingChangeListener(this));

		messageShakeSwitch.setOnChangedListener(new MessageShakeChangeListener(this));

		saveButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		interface1Layout.setOnClickListener(this);
		interface2Layout.setOnClickListener(this);
	}

	protected void bindViews() {
		planShakeSwitch = (SlipButton) findViewById(R.id.btn_plan_shake);
		planRingSwitch = (SlipButton) findViewById(R.id.btn_plan_ring);
		messageShakeSwitch = (SlipButton) findViewById(R.id.btn_message_shake1);
		messageRingSwitch = (SlipButton) findViewById(R.id.btn_message_ring);
		urlInput = (EditText) findViewById(R.id.set_url);

		topBar = (TopBar) findViewById(R.id.topbar_setting);
		backButton = topBar.getLeftBtn();
		saveButton = topBar.getRightBtn();

		interface1Layout = (RelativeLayout) findViewById(R.id.interface1); // 主界面1的选择
		interface2Layout = (RelativeLayout) findViewById(R.id.interface2); // 主界面2的选择
		interface1Check = (ImageView) findViewById(R.id.interface1_check); // 主界面1的选择
		interface2Check = (ImageView) findViewById(R.id.interface2_check); // 主界面2的选择

		// loadSettings runs here because it needs every view found above.
		loadSettings();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 设置屏幕纵向显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_setting);
		this.bindViews();
		setListeners();
		MyApplication.getInstance().addActivity(this);
	}

	/**
	 * 点击按钮
	 */
	@Override
	public void onClick(View v) {
		if (v == saveButton) {
			String url = urlInput.getText().toString();
			// The old address is read with an empty default, unlike loadSettings which falls back
			// to AppConstants.URL, so an address never saved takes the first-save branch below.
			String oldurl = (String) PrefsUtil.get(
					SettingActivity.this, "web_url", "");
			// 已输入服务器地址
			if (!"".equals(url) && url.trim().length() > 0) {
				// An input of only spaces fails the trimmed length check and gets the prompt
				// instead; an accepted address is stored untrimmed.
				if (oldurl != null && !oldurl.trim().equals("")) {
					// 换了新的地址，就清空以前保存的界面图片设置
					if (!oldurl.equals(url)) {
						PrefsUtil.put(SettingActivity.this,
								"login_bg", "");
						PrefsUtil.put(SettingActivity.this,
								"login_btn", "");
						 PrefsUtil.put(SettingActivity.this,
						 "dialog_bg", "");
						 PrefsUtil.put(SettingActivity.this,
								 "topbar_bg", "");
						 PrefsUtil.put(SettingActivity.this,
								 "isLocation", true);
						PrefsUtil.put(SettingActivity.this,
								"web_url", url);
						
					}
				} else { // 第一次保存终端地址
					PrefsUtil.put(SettingActivity.this,
							"web_url", url);
				}

				Intent intent = new Intent(SettingActivity.this,
						LoginActivity.class);
				startActivity(intent);
				this.finish();
				Toast.makeText(SettingActivity.this, "保存成功", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(SettingActivity.this, "请输入服务器地址",
						Toast.LENGTH_SHORT).show();
			}
		} else if (v == backButton) {
			Intent intent = new Intent(SettingActivity.this,
					LoginActivity.class);
			startActivity(intent);
			this.finish();
		} else if (v.getId() == R.id.interface1) {
			// Tapping a row updates both check marks and stores 1 or 0 at once, without waiting
			// for the save button.
			interface1Check.setVisibility(View.VISIBLE);
			interface2Check.setVisibility(View.GONE);
			// 保存本地记录
			PrefsUtil.put(SettingActivity.this,
					"choose_main_interface", 1);

		} else if (v.getId() == R.id.interface2) {
			interface1Check.setVisibility(View.GONE);
			interface2Check.setVisibility(View.VISIBLE);
			// 保存本地记录
			PrefsUtil.put(SettingActivity.this,
					"choose_main_interface", 0);
			
		}
	}

	/**
	 * 移动按钮-转换
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	}
}
