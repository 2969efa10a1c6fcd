/*
 * Displays one Note, passed as a serializable extra under Constant.WORK_KEY, showing its date and
 * content. The top-bar back button and the Back key both start NotesActivity and finish this
 * screen. onStop also finishes it, so it never stays behind another screen.
 */
package com.alvavel.oaclient.activity.work;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Note;

public class NotesDetailActivity extends BaseActivity {

	private TextView tv_time, tv_content;

	private Button leftBtnBack;
	private TopBar topbar_notes_detail;
	private Note notes;

	@Override
	public View getView() {
		// The caller must supply a Note under this key; without one, notes is null and the getDate
		// call below throws.
		notes = (Note) getIntent().getSerializableExtra(Constant.WORK_KEY);
		View view = getLayoutInflater().inflate(R.layout.activity_notesdetail,
				null);
		tv_time = (TextView) view.findViewById(R.id.notesdetail_time);
		tv_content = (TextView) view.findViewById(R.id.notesdetail_content);

		tv_time.setText(StrUtil.getNullStr(notes.getDate()));
		tv_content.setText(StrUtil.getNullStr(notes.getContent()));

		topbar_notes_detail = (TopBar) view
				.findViewById(R.id.topbar_notes_detail);
		leftBtnBack = topbar_notes_detail.getLeftBtn();
		leftBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
		return view;
	}

	/**
	 * 跳转到NotesActivity
	 */
	public void backAction() {
		Intent intent = new Intent(this, NotesActivity.class);
		startActivity(intent);
		finish();
	}

	/*
	 * 监听返回键 跳转到NotesActivity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first Back press navigates, but returning true consumes repeats too, so super
		// never sees Back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (event.getRepeatCount() == 0) {
				backAction();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onStop() {
		super.onStop();
		// Finishing whenever the screen is hidden means it is rebuilt from a fresh intent each
		// time it is opened.
		finish();
	}

}
