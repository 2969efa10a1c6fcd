/*
 * Inflates the guide layout and makes this activity the click listener of the start image; a tap
 * opens LoginActivity and finishes this screen, so back does not return to the guide.
 */
package com.alvavel.oaclient.activity.reglogin;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.base.BaseActivity;

/**
 * 导航界面: shows what is new; the start button leads on to the login screen.
 */
public class GuideActivity extends BaseActivity {

	@Override
	public View getView() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_guide, null);
		ImageView startBtn = (ImageView) view.findViewById(R.id.iv_start_xdb);
		startBtn.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_start_xdb) {
			startActivity(new Intent(GuideActivity.this, LoginActivity.class));
			finish();
		}
		// Handed on to the base handler after the start case, which in BaseActivity does nothing.
		super.onClick(v);
	}
}
