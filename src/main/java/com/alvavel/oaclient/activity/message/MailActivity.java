/*
 * Mailbox menu screen. getView() inflates the layout, looks up the five entry rows and the top
 * bar's back button, and routes all their clicks to this activity's onClick. Each row starts its
 * own screen; the inbox and dustbin rows both open InBoxActivity and are told apart by the from
 * extra. Back, from the button or the key, starts MainXdbActivity and finishes this one.
 */
package com.alvavel.oaclient.activity.message;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.base.BaseActivity;

/**
 * 邮件箱
 */
public class MailActivity extends BaseActivity {
	private RelativeLayout outbox_rel, inbox_rel, draftbox_rel, newmail_rel,
			dustbin_rel;
	private Button leftBtnback;
	private TopBar topbar_mail;

	@Override
	public View getView() {
		// Views are looked up on the inflated view rather than the activity, and setListener must
		// follow findViewById because it uses the fields that call fills.
		LayoutInflater baseInflater = getLayoutInflater();
		View baseView = baseInflater.inflate(R.layout.activity_mail, null);
		findViewById(baseView);
		setListener();
		return baseView;
	}

	public void onClick(View v) {
		// The superclass handler runs first for every click, before this screen's own checks.
		super.onClick(v);
		if (v == outbox_rel) {
			startActivity(new Intent(getApplicationContext(), OutBoxActivity.class));
		} else if (v == inbox_rel) {
			Intent it = new Intent(getApplicationContext(),
					InBoxActivity.class);
			it.putExtra("from", "inbox");
			startActivity(it);
		} else if (v == dustbin_rel) {
			Intent it = new Intent(getApplicationContext(),
					InBoxActivity.class);
			it.putExtra("from", "dustbin");
			startActivity(it);
		} else if (v == draftbox_rel) {
			startActivity(new Intent(getApplicationContext(),
					DraftBoxActivity.class));
		} else if (v == newmail_rel) {
			startActivity(new Intent(getApplicationContext(),
					NewMailActivity.class));
		}else if (v == leftBtnback) {
			backAction();
		}
	}

	/**
	 * Private helper that searches the given view; it shares its name with Activity's
	 * findViewById, but takes a View instead of an id.
	 */
	private void findViewById(View view) {
		this.outbox_rel = (RelativeLayout) view.findViewById(R.id.outbox_rel);
		this.inbox_rel = (RelativeLayout) view.findViewById(R.id.inbox_rel);
		this.draftbox_rel = (RelativeLayout) view
				.findViewById(R.id.draftbox_rel);
		this.newmail_rel = (RelativeLayout) view.findViewById(R.id.newmail_rel);
		this.dustbin_rel = (RelativeLayout) view.findViewById(R.id.dustbin_rel);
		this.topbar_mail = (TopBar) view.findViewById(R.id.topbar_mail);
		this.leftBtnback = topbar_mail.getLeftBtn();
	}

	private void setListener() {
		this.inbox_rel.setOnClickListener(this);
		this.outbox_rel.setOnClickListener(this);
		this.draftbox_rel.setOnClickListener(this);
		this.newmail_rel.setOnClickListener(this);
		this.dustbin_rel.setOnClickListener(this);
		this.leftBtnback.setOnClickListener(this);
	}
	
	
	
	
	public void backAction(){
		startActivity(new Intent(MailActivity.this, MainXdbActivity.class));
	    finish();
	}
	
	//物理键事件///
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any back key event, whether down or up, calls backAction before it is passed to the
		// superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
