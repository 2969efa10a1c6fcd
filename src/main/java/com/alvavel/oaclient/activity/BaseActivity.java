package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;

/**
 * 旧版界面基类: the screen's content is the view its createView() builds. The activity is the
 * click listener and text watcher of the views it binds; a screen overrides what it uses and
 * calls super.onClick first.
 */
public abstract class BaseActivity extends Activity implements View.OnClickListener, TextWatcher {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(createView());
	}

	/**
	 * 创建界面: the root view of the screen, with its views bound.
	 */
	public abstract View createView();

	@Override
	public void onClick(View v) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
