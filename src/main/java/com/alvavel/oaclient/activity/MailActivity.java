/*
 * Shows the mailbox menu and turns each tapped entry into an Intent for the matching screen.
 * createView inflates the layout, collects the five entry layouts and the top bar's left button,
 * then registers this activity as their click listener. Inbox and dustbin both open InBoxActivity,
 * told apart by the "from" extra. The left button and the back key both return to MainActivity and
 * finish this screen.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;

public class MailActivity extends BaseActivity {
	private RelativeLayout inboxLayout, outboxLayout, draftboxLayout,
			newMailLayout, dustbinLayout;

	private TopBar topBar;
	private ImageButton leftButton;


	/**
	 * 初始化各组件
	 */
	private void initViews(View v) {
		outboxLayout = (RelativeLayout) v.findViewById(R.id.outbox_rel);
		inboxLayout = (RelativeLayout) v.findViewById(R.id.inbox_rel);
		draftboxLayout = (RelativeLayout) v.findViewById(R.id.draftbox_rel);
		newMailLayout = (RelativeLayout) v.findViewById(R.id.newmail_rel);
		dustbinLayout = (RelativeLayout) v.findViewById(R.id.dustbin_rel);
		
		topBar = (TopBar)v.findViewById(R.id.topbar_mail);
		
		leftButton = topBar.getLeftBtn();
	}

	/**
	 * initViews must run first, because until then the layout fields are null.
	 */
	private void setListeners() {
		inboxLayout.setOnClickListener(this);
		outboxLayout.setOnClickListener(this);
		draftboxLayout.setOnClickListener(this);
		newMailLayout.setOnClickListener(this);
		dustbinLayout.setOnClickListener(this);
		
		leftButton.setOnClickListener(this);
	}

	@Override
	public View createView() {
		View v = getLayoutInflater().inflate(R.layout.activity_mail, null);
		initViews(v);
		setListeners();
		return v;
	}
	
	@Override
	public void onClick(View view) {
		// BaseActivity's handling runs before the comparisons below.
		super.onClick(view);

		Intent intent = null;
		if (view == outboxLayout) {
			intent = new Intent(getApplicationContext(), OutBoxActivity.class);
			startActivity(intent);
		} else if (view == inboxLayout) {
			intent = new Intent(getApplicationContext(), InBoxActivity.class);
			intent.putExtra("from", "inbox");
			startActivity(intent);
		} else if (view == dustbinLayout) {
			intent = new Intent(getApplicationContext(), InBoxActivity.class);
				intent.putExtra("from", "dustbin");
			startActivity(intent);
		} else if (view == draftboxLayout) {
			intent = new Intent(getApplicationContext(), DraftBoxActivity.class);
			startActivity(intent);
		} else if (view == newMailLayout){
			intent = new Intent(getApplicationContext(), NewMailActivity.class);
			startActivity(intent);
		} else if(view == leftButton) {
			// Finishing after starting MainActivity keeps this menu out of the back stack.
			intent = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(intent);
			finish();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is consumed here, so the default back handling never runs. Any other key goes to
		// BaseActivity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
