/*
 * Menu screen for system messages. Tapping the inbox or dustbin row opens InBoxActivity with isSys
 * true and from set to "inbox" or "dustbin", and the top-bar back button or the back key opens
 * MainXdbActivity and finishes this screen.
 */
package com.alvavel.oaclient.activity.message;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.base.BaseActivity;

public class MailSysActivity extends BaseActivity  {
	private RelativeLayout inbox_rel;
	private RelativeLayout dustbin_rel;
	private Button leftBtnback;
	private TopBar topbar_mail;
	
	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_sys_mail, null);
		findViewById(view);
		setListener();
		return view;
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs first, then the clicked view is matched by identity against the three
		// views registered in setListener.
		super.onClick(v);
		if (v == inbox_rel) {
			Intent it_sys_inbox = new Intent(getApplicationContext(), InBoxActivity.class);
			it_sys_inbox.putExtra("from", "inbox");
			it_sys_inbox.putExtra("isSys", true);
			// This screen is not finished, unlike in backAction.
			startActivity(it_sys_inbox);
		} else if (v == dustbin_rel) {
			Intent it_sys_trash = new Intent(getApplicationContext(), InBoxActivity.class);
			it_sys_trash.putExtra("isSys", true);
			it_sys_trash.putExtra("from", "dustbin");
			startActivity(it_sys_trash);
		} else if (v == leftBtnback) {
			backAction();
		}
	}

	private void findViewById(View view) {
		inbox_rel = (RelativeLayout) view.findViewById(R.id.inbox_rel);
		dustbin_rel = (RelativeLayout) view.findViewById(R.id.dustbin_rel);
		topbar_mail = (TopBar) view.findViewById(R.id.topbar_mail);
		// The back button comes from the TopBar, so the top bar must be bound before setListener
		// registers the button.
		leftBtnback = topbar_mail.getLeftBtn();
	}

	private void setListener() {
		inbox_rel.setOnClickListener(this);
		dustbin_rel.setOnClickListener(this);
		leftBtnback.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backAction();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void backAction() {
		Intent it_back = new Intent(MailSysActivity.this, MainXdbActivity.class);
		startActivity(it_back);
		finish();
	}
}
