/*
 * Lists the workflows a user can start, grouped in an expandable list. createView finds the views,
 * binds back and child-click listeners, and requests "/public/android/flow/getlist?" with the
 * session skey through a StartFlowCallback. The list fields are package-visible and are not filled
 * in this class.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.SeeFlowPName;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkStartFlowActivity extends BaseActivity {
	private TopBar topBar;
	private ImageButton leftButton;
	ExpandableListView expandableList;
	Map<String, Object> paramMap;
	List<SeeFlowPName> flowPNames;
	List<String> groupNames;
	List<List<String>> childNames;

	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_work_start_flow, null);
		expandableList = (ExpandableListView) view.findViewById(R.id.expandablelistview);
		topBar = (TopBar) view.findViewById(R.id.topbar_start_workflow);
		leftButton = topBar.getLeftBtn();
		// Listeners are bound before the request starts, so they are in place before any reply
		// arrives.
		bindListeners();
		loadFlowList();
		return view;
	}

	private void bindListeners() {
		leftButton.setOnClickListener(new StartFlowBackListener(this));
		expandableList.setOnChildClickListener(new FlowChildClickListener(this));
	}

    /**
     * Sends only the session skey; the StartFlowCallback receives the result.
     */
    public void loadFlowList() {
		RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl = "/public/android/flow/getlist?";
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("skey", SessionUtil.getSkey(this));
		vo.requestDataMap = dataMap;
		
		RequestTask.create(this, new StartFlowCallback(this, vo)).start();
    }
	

	/**
	 * Back always returns to WorkFlowActivity, finishes this screen and consumes the key; other
	 * keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(WorkStartFlowActivity.this, WorkFlowActivity.class);
			startActivity(intent);
			finish();
			return true;
		}else
		return super.onKeyDown(keyCode, event);
	}

}
