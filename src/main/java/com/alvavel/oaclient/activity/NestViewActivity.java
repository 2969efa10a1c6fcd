/*
 * Shows a server page for one nested form field of a flow in a WebView, with sensor-driven
 * orientation. onCreate sets the base layout, then initContainer adds the view built by
 * createContentView so it fills the container. The page URL carries the session key and the
 * flowId, fieldName and myActionId intent extras.
 */
package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.util.CloudOAApp;
import com.alvavel.oaclient.util.SessionUtil;

public class NestViewActivity extends Activity {

	private String url;
	private LinearLayout container;

	// 初始化布局
	private void initContainer() {
		container = (LinearLayout) findViewById(R.id.container);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		container.addView(createContentView(), layoutParams);
	}

	public View createContentView() {
		View view = LayoutInflater.from(this).inflate(
				R.layout.activity_nest_view, null);
		WebView wv = (WebView) view.findViewById(R.id.wv);
		Intent it = getIntent();
		String myanctionId = it.getStringExtra("myActionId");
		String nestFieldName = it.getStringExtra("fieldName");
		String flowId = it.getStringExtra("flowId");
		String skey = SessionUtil.getSkey(this);

		// Extras are joined as they are, and a missing extra appears as the text null.
		url = SessionUtil.getServerUrl(this) + "/public/android/nest_view.jsp?"
				+ "skey=" + skey + "&flowId=" + flowId + "&nestFieldName="
				+ nestFieldName + "&myActionId=" + myanctionId;
		WebSettings ws = wv.getSettings();
		// JavaScript, a wide viewport with overview fitting and built-in zoom let the page scale
		// to the screen.
		ws.setJavaScriptEnabled(true);
		ws.setUseWideViewPort(true); // 设置此属性，可任意比例缩放
		ws.setLoadWithOverviewMode(true);
		ws.setBuiltInZoomControls(true);
		wv.loadUrl(url);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested after super.onCreate but before setContentView, since a window feature must
		// come before content.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 不显示标题栏
		setContentView(R.layout.base_layout);
		initContainer();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		CloudOAApp cloudOAApp = CloudOAApp.getInstance();
		// Adds this screen to the app object's list, whose finishAllActivities MainActivity calls
		// on exit.
		cloudOAApp.addActivity(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back key-down finishes this screen, and the event still goes on to default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
