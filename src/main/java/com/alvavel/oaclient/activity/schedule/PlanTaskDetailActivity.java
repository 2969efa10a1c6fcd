/*
 * Shows one plan task's title, start time, end time and content taken from the launching intent,
 * and can mark that task closed on the server. getView inflates the layout, binds the views and
 * wires the top bar buttons; onStart then refills the text and decides whether the commit button
 * shows. A tap on that button sends the session key and task id through a waiting dialog. Both the
 * top bar back button and the hardware back key leave for the task list screen.
 */
package com.alvavel.oaclient.activity.schedule;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.parser.ScheduleParser;

import java.util.HashMap;
import java.util.Map;

public class PlanTaskDetailActivity extends BaseActivity {

	private TopBar topbar_plantask_detail;
	private TextView starttime, endtime, content, title;
	/**
	 * Stays empty until an intent with isShow equal to 1 supplies the task id in onStart; this is
	 * the id sent when the commit button is tapped.
	 */
	private String id="";
	private Button rightBtnCommit;
	private Button leftBtnBack;
	/**
	 * Written by the background step of setCompleteToService and read by its completion step; a
	 * null value there is reported as a failed request.
	 */
	private Map<String, String> mapObj;

	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_plantaskdetail, null);
		findViewById(view);
		setListener();
		return view;
	}


	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = getIntent();
		String titles = intent.getStringExtra("title");
		String starttimes = intent.getStringExtra("starttime");
		String endtimes = intent.getStringExtra("endtime");
		String contents = intent.getStringExtra("content");
		// A missing extra reads as 0, so the commit button stays hidden unless the caller passes
		// 1.
		int isShow = intent.getIntExtra("isShow", 0);
		if (isShow==1) {
			rightBtnCommit.setVisibility(View.VISIBLE);
			id=intent.getStringExtra("id");
		} else {
			rightBtnCommit.setVisibility(View.GONE);
		}
		title.setText(titles);
		starttime.setText(starttimes);
		endtime.setText(endtimes);
		content.setText(contents);
	}

	private void findViewById(View view) {
		topbar_plantask_detail = (TopBar) view.findViewById(R.id.topbar_plantask_detail);
		rightBtnCommit = topbar_plantask_detail.getRightBtn();
		leftBtnBack=topbar_plantask_detail.getLeftBtn();
		starttime = (TextView) view.findViewById(R.id.taskdetail_starttime);
		endtime = (TextView) view.findViewById(R.id.taskdetail_endtime);
		content = (TextView) view.findViewById(R.id.taskdetail_content);
		title = (TextView) view.findViewById(R.id.taskdetail_title);
	}


	public void setListener(){
		leftBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
		rightBtnCommit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCompleteToService(id,"/public/android/plan/setclosed?",false);
			}
		});
	}

	/**
	 * 设置完成状态
	 * 
	 */

	public void setCompleteToService(final String id,final String url,final boolean isDelete) {
		final RequestVo vo = new RequestVo();
		vo.context = PlanTaskDetailActivity.this;
		vo.requestUrl = url;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("skey", MethodUtil.readSkey(this));
		map.put("id", id);
		vo.requestDataMap=map;

		// The post runs in doInBackground and the reply is handled in OnComplete; the only link
		// between the two steps is the mapObj field.
		ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {

			@Override
			public int doInBackground() {
				// 解析返回数据的代码
				String str = NetUtil.post(vo);
				mapObj = ScheduleParser.parseFinishedFlag(str);
				return 0;
			}
			@Override
			public void OnComplete(int paramInt) {
				if (mapObj != null) {
					String res = mapObj.get("res");
					String msg = mapObj.get("msg");
					// res 0 is success. Hiding the button and writing isShow 0 back into this
					// activity's own intent keep the button hidden when onStart runs again.
					if ("0".equals(res)) {
						Toast.makeText(PlanTaskDetailActivity.this, msg + "", Toast.LENGTH_SHORT).show();
						rightBtnCommit.setVisibility(View.GONE);
						getIntent().putExtra("isShow", 0);
					} else if ("-2".equals(res)) {
						if (MethodUtil.getSkeyFromService(PlanTaskDetailActivity.this)) {
							setCompleteToService(id, url, isDelete);
						}
					} else {
						Toast.makeText(PlanTaskDetailActivity.this, msg + "", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(PlanTaskDetailActivity.this, "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
				}

			}
		}).Show();

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK){
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}


	/**
	 * Opens the task list as a new screen and closes this one, instead of returning to whatever
	 * screen launched it.
	 */
	public void backAction(){
		startActivity(new Intent(PlanTaskDetailActivity.this,ScheduleTaskListActivity.class));
		finish();
	}



}
