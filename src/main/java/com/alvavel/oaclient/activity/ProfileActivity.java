/*
 * Shows the logged-in user's profile. createView inflates the layout, wires the back and edit
 * buttons, and calls loadProfile. loadProfile sends the session key to the profile URL through
 * RequestTask with ProfileCallback, and showProfile writes a received ProfileInfo into the seven
 * text views. onRestart calls loadProfile again, so returning to the screen, for example after
 * editing, fetches fresh data.
 */
package com.alvavel.oaclient.activity;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.ProfileInfo;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.common.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.HashMap;
import java.util.Map;

public class ProfileActivity extends BaseActivity {
	private TextView nickView; // 用户昵称
	private TextView realNameView; // 真实姓名
	private TextView emailView;
	private TextView phoneView; // 电话号
	private TextView mobileView;
	private TextView qqView;
	private TextView idCardView;
	private TopBar topBar;
	private Button leftButton;
	Button rightButton;
	
	Map<String,Object> params=new HashMap<String,Object>();


	/**
	 * 初始化控件
	 */
	private void initViews(View view) {
		nickView = (TextView) view.findViewById(R.id.nick);
		realNameView = (TextView) view.findViewById(R.id.realNameInfo);
		emailView=(TextView)view.findViewById(R.id.email);
		phoneView = (TextView) view.findViewById(R.id.phone);
		mobileView=(TextView)view.findViewById(R.id.mobile);
		qqView = (TextView) view.findViewById(R.id.qq);
		idCardView=(TextView)view.findViewById(R.id.idcard);
			
		topBar=(TopBar)view.findViewById(R.id.topbar_profile);
		leftButton=topBar.getLeftBtn();
		rightButton=topBar.getRightBtn();
		
		leftButton.setOnClickListener(new ProfileBackClickListener(this));
		rightButton.setOnClickListener(new ProfileEditClickListener(this));

	}
	
	/**
	 * 从服务端下载个人信息数据
	 */
	final void loadProfile(){
		// The request carries only the session key, which identifies the user to the server.
		RequestVo requestVo=new RequestVo();
		requestVo.context=this;
		requestVo.requestUrl="/public/android/myinfo/getlist";
		HashMap<String,String> requestDataMap=new HashMap<String,String>();
		
		requestDataMap.put("skey", SessionUtil.getSkey(this));
		
		requestVo.requestDataMap=requestDataMap;

		RequestTask.create(this, new ProfileCallback(this, requestVo)).start();
	}

	@Override
	public View createView() {
		View view=getLayoutInflater().inflate(R.layout.activity_profile, null);
		
		initViews(view);
		
		loadProfile();
		
		return view;
	}

	/**
	 * 显示个人信息
	 */
	protected void showProfile(ProfileInfo profile) {
		// A null profile leaves the views unchanged. Concatenating with "" turns a null field into
		// the text "null".
		if(profile!=null){
			nickView.setText(""+profile.getNick());
			realNameView.setText(""+profile.getRealName());
			emailView.setText(""+profile.getEmail());
			phoneView.setText(""+profile.getPhone());
			mobileView.setText(""+profile.getMobile());
			qqView.setText(""+profile.getQQ());
			idCardView.setText(""+profile.getIDCard());
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads each time the activity restarts, after being stopped and shown again.
		loadProfile();
	}
	
	
}
