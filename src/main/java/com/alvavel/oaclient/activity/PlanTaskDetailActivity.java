/*
 * Shows one plan task's time range and content. createView inflates the layout, and initViews
 * connects the top bar's back and edit buttons to their listeners. onStart fills the title, times
 * and content from intent extras each time the screen starts. It shows the edit button and stores
 * planId only when "isShow" is 1. loadTaskDetail builds a request carrying the session key and the
 * given id and starts it with TaskDetailCallback2.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.common.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.HashMap;
import java.util.Map;

public class PlanTaskDetailActivity extends BaseActivity{
	private TextView startTimeView;
	private TextView endTimeView;
	private TextView contentView;
	private TopBar topBar;
	private ImageButton leftButton;
	private TextView titleView;
	ImageButton rightButton;
	Map<String,String> params;
	/**
	 * Stays "" unless the intent's "isShow" extra is 1.
	 */
	String planId="";
	
	/**
	 * 初始化控件
	 */
	private void initViews(View view) {
		topBar=(TopBar)view.findViewById(R.id.topbar_plantask_detail);
		rightButton=topBar.getRightBtn();
		leftButton=topBar.getLeftBtn();
		titleView=topBar.getTitle();
		startTimeView=(TextView)view.findViewById(R.id.taskdetail_starttime);
		endTimeView=(TextView)view.findViewById(R.id.taskdetail_endtime);
		contentView=(TextView)view.findViewById(R.id.taskdetail_content);
		
		leftButton.setOnClickListener(new TaskBackClickListener(this));
		
		rightButton.setOnClickListener(new TaskEditClickListener(this));
	}

	@Override
	public View createView() {
		View view= getLayoutInflater().inflate(R.layout.activity_plantaskdetail, null);
		
		initViews(view);
		
		return view;
	}
	
	/**
	 * 加载日程详情
	 */
	public void loadTaskDetail(String id,String Url,boolean isShowEdit){
		// The URL is supplied by the caller rather than fixed here; isShowEdit is only forwarded
		// to the callback.
		RequestVo requestVo=new RequestVo();
		requestVo.context=this;
		requestVo.requestUrl=Url;
		HashMap<String,String> requestDataMap=new HashMap<String,String>();		

		requestDataMap.put("skey", SessionUtil.getSkey(this));
		requestDataMap.put("id", id);
		requestVo.requestDataMap=requestDataMap;

		RequestTask.create(this, new TaskDetailCallback2(this, requestVo, id, Url, isShowEdit)).start();

		
	}
	@Override
	protected void onStart() {
		// Runs on every start, so returning to this screen re-applies the intent extras over
		// whatever the views show.
		super.onStart();
		Intent it=this.getIntent();
		String title=it.getStringExtra("title");
		String startDate=it.getStringExtra("starttime");
		String endDate=it.getStringExtra("endtime");
		String content=it.getStringExtra("content");
		int isShow=it.getIntExtra("isShow", 0);
		// Any value other than 1, including a missing extra (default 0), hides the edit button.
		if(isShow==1){
			// 显示编辑按钮
			rightButton.setVisibility(View.VISIBLE);
			planId=it.getStringExtra("id");
		}else{
			rightButton.setVisibility(View.GONE);
		}
		titleView.setText(title);
		startTimeView.setText(startDate);
		endTimeView.setText(endDate);
		contentView.setText(content);
		
	}
	
	

	

}
