/*
 * Lists the tasks for one day, page by page, in a pull-to-refresh list, and switches to an empty
 * view when there are none. findViewById binds the views, builds the adapter over taskList, reads
 * the day from the intent and loads page 1. getScheduleList appends each fetched page to taskList
 * and refreshes the adapter. Pulling down resets to page 1 and reloads; pulling up asks for the
 * next page while fewer tasks are loaded than total, and a failed page moves currentPage back.
 * Back returns to the calendar screen.
 */
package com.alvavel.oaclient.activity.schedule;

import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.schedule.PlanTaskAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.ScheduleDetail;
import com.alvavel.oaclient.parser.ScheduleParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScheduleTaskListActivity extends BaseActivity  {

	private XListView listview;
	private PlanTaskAdapter adapter;

	private List<ScheduleDetail> taskList;
	private Map<String, Object> mapList;

	private TopBar topbar_task_list;
	private Button leftBtnBack, rightBtnAdd;
	private String year, month, day;
	/**
	 * The shown day as year-month-day text, or null when no year was found. Being static, it
	 * belongs to the class rather than to one screen instance.
	 */
	public static String date;
	private LinearLayout noContentLinear;
	private SlidingLinearLayout taskContentLinear;
	/**
	 * The task count reported by the last successful page; onLoadMore stops asking for pages once
	 * taskList holds this many.
	 */
	private int total;
		
	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_scheduletask_list, null);
		findViewById(view);
		setListener();
		return view;
	}

	private void setListener() {
		listview.setFocusable(false);
		listview.setFocusableInTouchMode(false);

		leftBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backAction();
			}
		});

		rightBtnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent addIntent = new Intent(ScheduleTaskListActivity.this, PlanAddActivity.class);
				addIntent.putExtra("from", "add");
				addIntent.putExtra("come", "ScheduleTaskListActivity");
				startActivity(addIntent);
				finish();
			}
		});

	}

	private void findViewById(View view) {
		listview = (XListView) view.findViewById(R.id.task_listview);
		mHandler = new Handler();
		noContentLinear = (LinearLayout) view.findViewById(R.id.tasklist_nodate_linear);
		taskContentLinear = (SlidingLinearLayout) view.findViewById(R.id.task_list_linear);
		listview.setPullLoadEnable(true);
		// This activity is the list's listener, so its onRefresh and onLoadMore receive the pull
		// gestures.
		listview.setXListViewListener(this);

		topbar_task_list = (TopBar) view.findViewById(R.id.topbar_task_list);
		leftBtnBack = topbar_task_list.getLeftBtn();
		rightBtnAdd = topbar_task_list.getRightBtn();

		taskList = new ArrayList<ScheduleDetail>();
		// taskList is the list the adapter is built with; getScheduleList and onRefresh change it
		// and then call notifyDataSetChanged.
		adapter = new PlanTaskAdapter(taskList, ScheduleTaskListActivity.this);
		listview.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		Intent intent = this.getIntent();
		if (intent != null) {
			year = intent.getStringExtra("y");
			month = intent.getStringExtra("m");
			day = intent.getStringExtra("d");
			// PlanAddActivity comes back with the day as one "date" extra (y-m-d), the value kept
			// in the static date when the list was last opened for a day.
			String dateExtra = intent.getStringExtra("date");
			if (year == null && dateExtra != null && dateExtra.split("-").length == 3) {
				String[] ymd = dateExtra.split("-");
				year = ymd[0];
				month = ymd[1];
				day = ymd[2];
			}
			// year stays null when neither the y extra nor a three-part date extra is present; the
			// request below is sent anyway.
			date = year == null ? null : year + "-" + month + "-" + day;
			getScheduleList();
		}
	}


	public void getScheduleList() {
		final RequestVo vo = new RequestVo();
		vo.context = ScheduleTaskListActivity.this;
		vo.requestUrl = Constant.TASK_LIST;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("skey", MethodUtil.readSkey(this));
		map.put("y", year);
		map.put("m", month);
		map.put("d", day);
		map.put("pagenum", String.valueOf(currentPage));
		vo.requestDataMap = map;
		ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {
			@Override
			public int doInBackground() {
				// 解析返回数据的代码
				String str = NetUtil.post(vo);
				mapList = ScheduleParser.parseScheduleDetail(str);
				return 0;
			}

			@Override
			public void OnComplete(int paramInt) {
				if (mapList != null) {
					String res = (String) mapList.get("res");
					String msg = (String) mapList.get("msg");
					if ("0".equals(res)) {
						// total arrives as an object and is read through its string form, so any
						// value whose text is an integer is accepted.
						total = Integer.valueOf(String.valueOf(mapList.get("total")));
						taskList.addAll((List<ScheduleDetail>) mapList.get("list"));
						if (taskList != null && taskList.size() > 0) {
							noContentLinear.setVisibility(View.GONE);
							taskContentLinear.setVisibility(View.VISIBLE);
						} else {
							noContentLinear.setVisibility(View.VISIBLE);
							taskContentLinear.setVisibility(View.GONE);
						}
						adapter.notifyDataSetChanged();
					} else if ("-2".equals(res)) {
						if (MethodUtil.getSkeyFromService(ScheduleTaskListActivity.this)) {
							getScheduleList();
						}
					} else {
						// A failed page moves currentPage back, so the next pull-up asks for the
						// same page again. If page 2 fails, currentPage drops to 1, and onLoadMore
						// raises it to 2 once more.
						if (currentPage > 1) currentPage--;
						Toast.makeText(ScheduleTaskListActivity.this, "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
					}
				} else {
					if (currentPage > 1) currentPage--;
					Toast.makeText(ScheduleTaskListActivity.this, "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		}).Show();
	}

	/**
	 * A 1-based page number sent as pagenum; onRefresh sets it back to 1 and onLoadMore raises it.
	 */
	private int currentPage = 1;//当前页

	private Handler mHandler;

	private void onLoad() {
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime("刚刚");
	}

	/**
	 * 下拉刷新,加载最新的数据
	 */
	@Override
	public void onRefresh() {

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After the 2000 ms delay the page returns to 1, and the old rows are cleared
				// before the reload so that page 1 is not appended after them.
				currentPage=1;
				taskList.clear();
				adapter.notifyDataSetChanged();
				getScheduleList();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * 加载下一页的数据
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// New pages are requested only while fewer rows are loaded than total. With total
				// 25 and 20 rows loaded, currentPage rises by one and the next page is fetched;
				// with 25 loaded, no request is made and only the spinners stop.
				if (taskList.size() < total) {
					currentPage++;
					getScheduleList();
				}
				onLoad();
			}
		}, 2000);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Goes to the calendar screen as a new screen and closes this list.
	 */
	public void backAction() {
		startActivity(new Intent(ScheduleTaskListActivity.this, ScheduleActivity.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		// A refresh still waiting out its delay must not run on the closed screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
