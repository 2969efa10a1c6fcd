/*
 * Workflow menu screen. Each of its three entries opens another screen and finishes this one. The
 * top-bar back button and the hardware back key both go through backAction, which opens
 * MainXdbActivity.
 */
package com.alvavel.oaclient.activity.flow;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.base.BaseActivity;

/**
 * 工作流页面
 */
public class WorkFlowActivity extends BaseActivity {
	private TopBar topbar_workflow;
	private Button leftBtnBack;
	private RelativeLayout requiredFlow;
	private RelativeLayout myWorkFlow;
	private RelativeLayout startFlow;

	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_work_flow, null);
		requiredFlow = (RelativeLayout) view.findViewById(R.id.requiredflow);
		myWorkFlow = (RelativeLayout) view.findViewById(R.id.myworkflow);
		startFlow = (RelativeLayout) view.findViewById(R.id.startWorkflow);
		
		topbar_workflow = (TopBar)view.findViewById(R.id.topbar_workflow);
		leftBtnBack = topbar_workflow.getLeftBtn();
		
		setListener();
		return view;
	}

	private void setListener() {
		requiredFlow.setOnClickListener(this);
		myWorkFlow.setOnClickListener(this);
		startFlow.setOnClickListener(this);
		
		leftBtnBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == myWorkFlow) {
			Intent intent = new Intent(this,WorkFlowListActivity.class);
			// The "from" extra tells WorkFlowListActivity which list to show: "myworkflow" or
			// "requiredflow".
			intent.putExtra("from", "myworkflow");
			startActivity(intent);
			// finish removes this menu from the back stack, so getting back here depends on other
			// screens opening it again.
			finish();
		} else if (v == requiredFlow) {
			Intent intent = new Intent(this,WorkFlowListActivity.class);
			intent.putExtra("from", "requiredflow");
			startActivity(intent);
			finish();
		} else if (v == startFlow) {
			Intent intent = new Intent(this, WorkStartFlowActivity.class);
			startActivity(intent);
			finish();
		} else if (v == leftBtnBack) {
			backAction();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After backAction has opened the main screen and finished this one, the key event is
		// still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void backAction(){
		Intent intent = new Intent(WorkFlowActivity.this,MainXdbActivity.class);
		// Constant.BOTTOM_APPLICATION is passed under bottom_id, so the main screen receives which
		// bottom tab was requested.
		intent.putExtra("bottom_id", Constant.BOTTOM_APPLICATION);
		startActivity(intent);
		finish();
	}
}
