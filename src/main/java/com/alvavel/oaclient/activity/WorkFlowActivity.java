/*
 * A menu screen with three rows leading to workflow screens and a back button leading to
 * MainActivity. Each row starts its target and finishes this activity; the two list rows both open
 * WorkFlowListActivity and differ only in the "from" extra, "myworkflow" or "requiredflow".
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;

/**
 * 工作流
 */
public class WorkFlowActivity extends BaseActivity {
	private RelativeLayout requiredFlowLayout;
	private RelativeLayout myWorkflowLayout;
	private RelativeLayout startWorkflowLayout;
	private ImageButton leftButton;
	private TopBar topBar;

	private void setListeners() {
		requiredFlowLayout.setOnClickListener(this);
		myWorkflowLayout.setOnClickListener(this);
		startWorkflowLayout.setOnClickListener(this);
		leftButton.setOnClickListener(this);
	}

	@Override
	public View createView() {
		View view = this.getLayoutInflater().inflate(
				R.layout.activity_work_flow, null);

		requiredFlowLayout = (RelativeLayout) view
				.findViewById(R.id.requiredflow);
		myWorkflowLayout = (RelativeLayout) view.findViewById(R.id.myworkflow);
		startWorkflowLayout = (RelativeLayout) view.findViewById(R.id.startWorkflow);

		topBar = (TopBar) view.findViewById(R.id.topbar_workflow);
		leftButton = topBar.getLeftBtn();

		setListeners();
		return view;
	}

	@Override
	public void onClick(View v) {
		// super.onClick runs first, so the base class handles the click before the checks below.
		super.onClick(v);
		if (v == myWorkflowLayout) {
			Intent intent = new Intent(WorkFlowActivity.this,
					WorkFlowListActivity.class);
			intent.putExtra("from", "myworkflow");
			startActivity(intent);
			this.finish();

		} else if (v == requiredFlowLayout) {
			Intent intent = new Intent(WorkFlowActivity.this,
					WorkFlowListActivity.class);
			intent.putExtra("from", "requiredflow");
			startActivity(intent);
			this.finish();
		} else if (v == startWorkflowLayout) {
			Intent intent = new Intent(WorkFlowActivity.this,
					WorkStartFlowActivity.class);
			startActivity(intent);
			this.finish();
		} else if (v == leftButton) {
			Intent intent = new Intent(WorkFlowActivity.this,
					MainActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back is consumed here: it opens MainActivity, finishes this screen and returns true, so
		// the default back handling never runs; other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(WorkFlowActivity.this, MainActivity.class);
			startActivity(intent);
			this.finish();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

}
