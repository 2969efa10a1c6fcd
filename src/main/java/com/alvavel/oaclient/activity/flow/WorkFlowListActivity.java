/*
 * Shows a paged, searchable list of workflows from one of two server paths, chosen by the "from"
 * extra, and opens a detail or dispose screen for the tapped row. getView inflates the layout, and
 * init wires views and listeners, then requests page 1. getDataService is the single fetch path:
 * page 1 empties the list, each reply appends its rows to workFlows, and a failed page rolls
 * currentPage back. The search button, pull-to-refresh and load-more each set or advance
 * currentPage before calling it, and dataMap carries the parsed reply from the background step to
 * OnComplete.
 */
package com.alvavel.oaclient.activity.flow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.flow.WorkFlowAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Flows;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.parser.FlowParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFlowListActivity extends BaseActivity {

	private EditText edit_input;

	private LinearLayout flowNoData;

	/**
	 * Backing list handed to the adapter; getDataService clears it in place on page 1 and appends
	 * each page, and whenever it is replaced it is set on the adapter again so both keep referring
	 * to one list.
	 */
	private List<Flows> workFlows;
	/**
	 * 当前页码
	 */
	private int currentPage = 1;
	/**
	 * 一页的条数
	 */
	private static int pageSize = 10;
	private WorkFlowAdapter adapter;
	/**
	 * Result of the last parse, written in doInBackground and read in OnComplete through the keys
	 * res, msg, total and list.
	 */
	Map<String, Object> dataMap;
	private XListView workFlowList;

	/**
	 * Intent extra that picks both the server path and the screen opened on tap; only
	 * "requiredflow" selects the pending-flow branch, and null or any other value falls back to
	 * the attend path.
	 */
	private String from;
	Calendar cal = Calendar.getInstance();

	private Button btn_commit;

	private Spinner spinner;

	/**
	 * Search title sent as the title parameter; it stays null until the search button is first
	 * pressed.
	 */
	String whatStr;

	private String[] cond = { "标题" };

	private String condStr;

	private String url;

	private SlidingLinearLayout flowSlidingLinearLayout;

	private Handler mHandler;

	/**
	 * Row count the server reports for the whole query; onLoadMore compares it with the rows held
	 * to decide whether another page exists.
	 */
	private int total;

	/**
	 * Set once a -2 reply has triggered a session-key refresh, so a second -2 in a row shows a
	 * failure toast instead of retrying without end.
	 */
	private boolean skeyRetried;

	private Button leftBtnBack;
	private TopBar topbar_workflow_list;
	private TextView topbar_title;

	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_work_flow_list, null);
		init(view);
		return view;
	}

	private void init(View rootView) {
		workFlowList = (XListView) rootView.findViewById(R.id.workflowList);
		workFlowList.setFocusable(false);
		workFlowList.setFocusableInTouchMode(false);
		workFlowList.setPullLoadEnable(true);
		// This activity receives the list's onRefresh and onLoadMore callbacks below.
		workFlowList.setXListViewListener(this);
		mHandler = new Handler();
		flowNoData = (LinearLayout) rootView.findViewById(R.id.flow_nodate_linear);
		flowSlidingLinearLayout = (SlidingLinearLayout) rootView.findViewById(R.id.flow_list_linear);
		topbar_workflow_list = (TopBar) rootView.findViewById(R.id.topbar_workflow_list);
		leftBtnBack = topbar_workflow_list.getLeftBtn();
		topbar_title = topbar_workflow_list.getTitle();

		spinner = (Spinner) rootView.findViewById(R.id.spinner);
		edit_input = (EditText) rootView.findViewById(R.id.edit_input);
		btn_commit = (Button) rootView.findViewById(R.id.btn_commit);
		ArrayAdapter<String> searchAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cond);
		searchAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(searchAdapter);

		setListener();

		from = this.getIntent().getStringExtra("from");
		// Pending flows use the doingorreturn path; everything else uses attend.
		if (from != null && "requiredflow".equals(from)) {
			topbar_title.setText(getResources().getString(R.string.requird_flow));
			url = "/public/android/flow/doingorreturn?";
		} else {
			topbar_title.setText(getResources().getString(R.string.my_flow));
			url = "/public/android/flow/attend?";
		}

		// The list and adapter must exist before getDataService, which clears or appends to
		// workFlows and then notifies the adapter.
		currentPage = 1;
		workFlows = new ArrayList<Flows>();
		adapter = new WorkFlowAdapter(this);
		adapter.setData(workFlows, from);
		workFlowList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		getDataService();
	}

	private void setListener() {
		workFlowList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
				// Row positions are one higher than workFlows indexes, so position 1 maps to the
				// first entry. Pending flows open the dispose screen keyed by myActionId; others
				// open the read-only detail keyed by flowId.
				Flows flow = workFlows.get(pos - 1);
				if (from != null && "requiredflow".equals(from)) {
					Intent intent = new Intent(WorkFlowListActivity.this, WorkFlowDisActivity.class);
					intent.putExtra("name", flow.getName());
					intent.putExtra("from", from);
					intent.putExtra("myActionId", flow.getMyActionId());
					intent.putExtra("do", "dispose");
					intent.putExtra("type", flow.getType());
					startActivity(intent);
				} else {
					Intent intent = new Intent(WorkFlowListActivity.this, WorkFlowDetail.class);
					intent.putExtra("name", flow.getName());
					intent.putExtra("from", from);
					intent.putExtra("flowId", flow.getFlowId());
					intent.putExtra("do", "check");
					startActivity(intent);
				}
			}
		});
		workFlowList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Same offset of one as the tap handler; the dialog's single entry opens the
				// read-only detail whatever the from value is.
				final int pos = position -1;
				String[] array = { "查看" };
				new AlertDialog.Builder(WorkFlowListActivity.this).setItems(array, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(WorkFlowListActivity.this, WorkFlowDetail.class);
						intent.putExtra("name", workFlows.get(pos).getName());
						intent.putExtra("from", from);
						intent.putExtra("flowId", workFlows.get(pos).getFlowId());
						intent.putExtra("do", "check");
						startActivity(intent);
					}
				}).create().show();
				return true;
			}
		});
		// afterTextChanged below relabels the button each time the text changes.
		edit_input.addTextChangedListener(this);
		btn_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				whatStr = edit_input.getText().toString();
				// A blank search and a non-blank search both restart from page 1, so old results
				// are cleared first.
				if ("".equals(whatStr) || whatStr.trim().length() == 0) {
					currentPage = 1;
					getDataService();
				} else {
					currentPage = 1;
					getDataService();
				}
			}
		});
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				condStr = cond[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Back starts WorkFlowActivity anew and finishes this screen, as the hardware back key
		// does in onKeyDown.
		leftBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(WorkFlowListActivity.this, WorkFlowActivity.class);
				startActivity(i);
				WorkFlowListActivity.this.finish();
			}
		});
	}

	/**
	 * 
	 * 获取服务器数据
	 */

	private void getDataService() {

		// Page 1 starts a fresh result set: a non-empty list is cleared in place, while an empty
		// or missing one is replaced and bound to the adapter again.
		if (currentPage == 1) {
			if (workFlows != null && workFlows.size() > 0) {
				workFlows.clear();
			} else {
				workFlows = new ArrayList<Flows>();
				adapter.setData(workFlows, from);
				workFlowList.setAdapter(adapter);
			}
		}
		RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl = url;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("pagenum",String.valueOf(currentPage));
		map.put("pagesize", String.valueOf(pageSize));
		map.put("skey", MethodUtil.readSkey(this));
		map.put("op", "search");
		// whatStr is sent as the title even when it is null or blank, and op is search on every
		// request.
		map.put("title", whatStr);
		vo.requestDataMap = map;

		ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {
			@Override
			public int doInBackground() {
				// The post and the parse both happen here; OnComplete ignores the returned code
				// and reads dataMap instead.
				dataMap = FlowParser.parseAttend(NetUtil.post(vo));
				return 0;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void OnComplete(int ret) {
				// A null map counts as a failed request and takes the rollback branch below.
				if (dataMap != null) {
					String res = (String) dataMap.get("res");
					String msg = (String) dataMap.get("msg");
					if ("0".equals(res)) {
						skeyRetried = false;
						if (dataMap != null) {
							// total is read through its string form, so a numeric 23 or the text
							// "23" both give 23.
							total = Integer.valueOf(String.valueOf(dataMap.get("total")));
							workFlows.addAll((List<Flows>) dataMap.get("list"));
							// Visibility follows the whole accumulated list, not only this page,
							// so an empty later page keeps the earlier rows shown.
							if(workFlows != null && workFlows.size() >0){
								flowSlidingLinearLayout.setVisibility(View.VISIBLE);
								flowNoData.setVisibility(View.GONE);
							}else{
								flowSlidingLinearLayout.setVisibility(View.GONE);
								flowNoData.setVisibility(View.VISIBLE);
							}
						}
						adapter.notifyDataSetChanged();
					} else {
						if ("-1".equals(res)) {
							Toast.makeText(WorkFlowListActivity.this, msg, Toast.LENGTH_SHORT).show();
						} else if ("-2".equals(res) && !skeyRetried) {
							// "-2" refreshes the session key, then repeats the same request once.
							skeyRetried = true;
							MethodUtil.getSkeyFromService(WorkFlowListActivity.this);
							getDataService();
							return;
						} else if ("-2".equals(res)) {
							ToastUtil.showLongMessage(WorkFlowListActivity.this, getResources().getString(R.string.request_failure));
						}
						skeyRetried = false;
						// A failed page is undone so the next load-more asks for it again; e.g. a
						// failure on page 3 resets currentPage to 2, and the next load-more
						// requests 3. Page 1 is never lowered.
						if (currentPage > 1) {
							currentPage = currentPage - 1;
						}
					}
				} else {
					skeyRetried = false;
					if (currentPage > 1) {
						currentPage = currentPage - 1;
					}
					ToastUtil.showLongMessage(WorkFlowListActivity.this, getResources().getString(R.string.request_failure));
				}
			}
		}).Show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens WorkFlowActivity and finishes this screen, then still passes the key to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(WorkFlowListActivity.this, WorkFlowActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void afterTextChanged(Editable s) {
		String value = edit_input.getText().toString();
		// Blank text labels the button cancel and any other text labels it search; the click
		// handler reloads page 1 either way.
		if (value == null || value.trim().equals("")) {
			btn_commit.setText(getResources().getString(R.string.cancel));
		} else {
			btn_commit.setText(getResources().getString(R.string.search));
		}
	}

	/**
	 * 停止刷新，加载
	 */
	private void onLoad() {
		// Ends both pull animations and stamps the refresh time.
		workFlowList.stopRefresh();
		workFlowList.stopLoadMore();
		workFlowList.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// After a 2-second delay page 1 is fetched again; onLoad runs as soon as the request
		// starts, not when it completes.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				currentPage = 1;
				workFlows.clear();
				adapter.notifyDataSetChanged();
				getDataService();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * 加载更多
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Advances only while fewer rows are held than total; e.g. total 23 with 20 rows
				// fetches page 3, while 23 rows fetches nothing and only stops the animation.
				if (workFlows.size() < total) {
					currentPage = currentPage + 1;
					getDataService();
				}
				onLoad();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		// A refresh still waiting out its delay must not run on the closed screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
