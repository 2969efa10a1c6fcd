/*
 * Lists the schedule entries of one day, given as the y, m and d extras of the launching intent.
 * bindViews creates an empty task list and adapter and at once requests page 1 through loadTasks,
 * which sends the session key, the date and the page number and hands the response to
 * TaskDetailCallback together with the url and page. The back, right-button and scroll listeners
 * each receive this activity.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.ScheduleTaskAdapter;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.ScheduleDetail;
import com.alvavel.oaclient.common.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日程安排列表
 * 
 */
public class ScheduleTaskListActivity extends BaseActivity {
	private ImageButton leftButton;
	private ImageButton rightButton;
	private TopBar topBar;
	/**
	 * pageTitle is static, so its value is shared by every instance of this screen.
	 */
	public static String pageTitle;

	ListView listView;
	ScheduleTaskAdapter adapter;
	List<ScheduleDetail> taskList;
	Map<String, Object> params;
	private String year;
	private String month;
	private String day;
	int position;
	/**
	 * Page numbering starts at 1, which is the page bindViews requests first.
	 */
	int pageNum = 1;// 当前页

	static String detailUrl = "/public/android/plan/getdetail?";

	private void bindViews(View v) {
		listView = (ListView) v.findViewById(R.id.task_listview);

		topBar = (TopBar) v.findViewById(R.id.topbar_task_list);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();

		taskList = new ArrayList<ScheduleDetail>();
		adapter = new ScheduleTaskAdapter(taskList, this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		Intent intent = this.getIntent();
		// The date parts come straight from the extras; getStringExtra gives null for any extra
		// that is missing, and that null is what gets sent.
		if (intent != null) {
			intent.getExtras();
			year = intent.getStringExtra("y");
			month = intent.getStringExtra("m");
			day = intent.getStringExtra("d");
			loadTasks(detailUrl, pageNum);
		}
	}

	private void setListeners() {
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);
		leftButton.setOnClickListener(new TaskListBackListener(this));
		rightButton.setOnClickListener(new TaskListRightListener(this));
		listView.setOnScrollListener(new TaskListScrollListener(this));
	}

	@Override
	public View createView() {
		View view = this.getLayoutInflater().inflate(
				R.layout.activity_scheduletask_list, null);

		bindViews(view);
		setListeners();
		return view;
	}

	/**
	 * 加载任务
	 * 
	 */
	public void loadTasks(String url, final int pageNum) {
		RequestVo requestVo = new RequestVo();
		requestVo.context = ScheduleTaskListActivity.this;
		requestVo.requestUrl = url;
		HashMap<String, String> requestDataMap = new HashMap<String, String>();
		requestDataMap.put("skey", SessionUtil.getSkey(this));
		requestDataMap.put("y", year);
		requestDataMap.put("m", month);
		requestDataMap.put("d", day);
		requestDataMap.put("pagenum", pageNum + "");
		requestVo.requestDataMap = requestDataMap;
		RequestTask.create(ScheduleTaskListActivity.this,
				new TaskDetailCallback(this, requestVo, url, pageNum)).request();
	}
}
