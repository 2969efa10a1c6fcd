/*
 * Shows a paged list of work logs fetched from a server for the user carried in the Org extra,
 * filtered by log type and by optional search text. getView reads the extras and builds the views.
 * After that, onResume, search, cancel, the type pop-up menu, pull-to-refresh and load-more each
 * set the shared fields pagenum, op, content and type, then call getDataFromService. That method
 * posts those fields and appends each returned page to the list the adapter shows. Tapping a row
 * opens the detail screen, and both back paths return to OrgSupActivity with the incoming extras.
 */
package com.alvavel.oaclient.activity.work;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.PopMenu;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.work.LeaderWorkAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Org;
import com.alvavel.oaclient.bean.WorkLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LeaderWorkActivity extends BaseActivity {

	/**
	 * Shared with the adapter: fetches append to it and resets empty it in place, so the adapter
	 * keeps seeing the same list object.
	 */
	private List<WorkLog> list;
	private XListView myList;
	private LeaderWorkAdapter adapter;
	/**
	 * 1-based page index sent as "pagenum"; every new query resets it to 1, and only load-more
	 * increments it.
	 */
	private int pagenum = 1;
	private static int pagesize = 10;
	/**
	 * Record count reported by the server; load-more compares list.size() with it, e.g. total 23
	 * with 20 loaded allows one more page of 10.
	 */
	private int total;
	private SlidingLinearLayout notesContentLinear;
	private LinearLayout noContentLinear;
	private EditText notesSearchEdit;
	private ImageButton cancelSearchBtn;
	private Button notesSearchBtn;
	/**
	 * Sent as "op"; it becomes "search" only through the search button, and cancel or a type
	 * change sets it back to "".
	 */
	private String op = "";
	private String content = "";
	private Handler mHandler;
	private Button leftBtnBack;
	private TopBar topbar_notes;
	/**
	 * Kept so backAction can hand the same extras back to OrgSupActivity.
	 */
	private Bundle bundle;
	private TextView title;
	private String[] logTypeArr = {"日报","周报","月报"};
	private PopMenu popMenu;
	private Org org;
	private String realName = "";
	/**
	 * Stays "" when no Org extra arrives; it is sent as "userName" with every fetch.
	 */
	private String userName  = "";
	/**
	 * Sent as "type"; first taken from the int "type" extra, then replaced by the pop-up menu
	 * choice.
	 */
	private String type;

	@Override
	public View getView() {
		// The Org extra is read here before any fetch runs, because its user name goes into every
		// request and the Org is passed on to the detail screen.
		bundle = getIntent().getExtras();
		if (bundle != null) {
			org = (Org) bundle.getSerializable("ORG_SER_KEY");
			if (org != null) {
				realName = StrUtil.getNullStr(org.getRealName());
				userName = StrUtil.getNullStr(org.getUserName());
			}
		}
		View view = getLayoutInflater().inflate(
				R.layout.activity_leader_notes, null);
		initView(view);
		setLisener();
		return view;
	}

	@Override
	protected void onResume() {
		// A resume fetches with the current pagenum, op and content only while the list holds
		// nothing yet.
		if (list.isEmpty()) {
			getDataFromService();
		}
		super.onResume();
	}

	public void initView(View view) {
		Intent intent = getIntent();
		// A missing extra gives 0; any value other than 0 or 1, e.g. 5, is still sent as "5" while
		// the title and menu show the monthly entry.
		int logtype = intent.getIntExtra("type", 0);
		type = String.valueOf(logtype);
		
		mHandler = new Handler();

		myList = (XListView) view.findViewById(R.id.notes_mylist);
		myList.setPullLoadEnable(true);
		// The activity receives the pull-to-refresh and load-more callbacks.
		myList.setXListViewListener(this);
		topbar_notes = (TopBar) view.findViewById(R.id.topbar_leader_work);
		leftBtnBack = topbar_notes.getLeftBtn();
		title = topbar_notes.getTitle();

		Drawable drawableCenter = getResources().getDrawable(
				R.drawable.down_menu_normal);
		// setCompoundDrawables draws with the bounds as set, so bounds must be given before the
		// call.
		drawableCenter.setBounds(0, 0, 15, 15);
		title.setCompoundDrawables(null, null, drawableCenter, null);
		title.setCompoundDrawablePadding(5);
		popMenu = new PopMenu(this);
		popMenu.addItems(logTypeArr);
		// log type 0 = daily, 1 = weekly, otherwise monthly
		if(logtype==0){
			title.setText("领导督办(日报)");
			popMenu.setSelectPosition(0);
		}else if(logtype==1){
			title.setText("领导督办(周报)");
			popMenu.setSelectPosition(1);			
		}else{
			title.setText("领导督办(月报)");
			popMenu.setSelectPosition(2);				
		}
		

		notesSearchEdit = (EditText) view.findViewById(R.id.pro_search_content);
		cancelSearchBtn = (ImageButton) view.findViewById(R.id.cancel_search);
		notesSearchBtn = (Button) view.findViewById(R.id.product_search_btn);
		notesSearchEdit.setHint(getResources().getString(
				R.string.leader_work_search));
		noContentLinear = (LinearLayout) view
				.findViewById(R.id.notes_nodate_linear);
		notesContentLinear = (SlidingLinearLayout) view
				.findViewById(R.id.notes_list_linear);

		cancelSearchBtn.setOnClickListener(this);
		notesSearchBtn.setOnClickListener(this);
		
		// Created only when absent, so the adapter and the fetch callbacks work on one instance.
		if (list == null) {
			list = new ArrayList<WorkLog>();
		}
		adapter = new LeaderWorkAdapter(list, this, true);
		myList.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == leftBtnBack) {
			backAction();
		} else if (v == cancelSearchBtn) {
			cancelSearchBtn.setVisibility(View.GONE);
			notesSearchBtn.setVisibility(View.GONE);
			notesSearchEdit.setText("");
			content = "";
			// The adapter is not notified here; the view changes once the reloaded page arrives
			// and its handler calls notifyDataSetChanged.
			list.removeAll(list);
			op = "";
			pagenum = 1;
			getDataFromService();
		} else if (v == notesSearchBtn) {
			pagenum = 1;
			content = notesSearchEdit.getText().toString();
			op = "search";
			// A blank query still resets pagenum and sets op and content, but fetches nothing; the
			// next load-more sends those values.
			if (content != null && !content.trim().equals("")) {
				list.removeAll(list);
				adapter.notifyDataSetChanged();
				getDataFromService();
			}
		}
	}

	public void getDataFromService() {
		// Dialog 0 is removed in onFinish, which runs after success or failure.
		showDialog(0);
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("op", op);
		params.put("what", content);
		params.put("userName", userName);
		params.put("pagesize", String.valueOf(pagesize));
		params.put("pagenum", String.valueOf(pagenum));
		params.put("type", type);
		// Only res 0 with returnCode 0 appends data; returnCode other than 0 shows the empty-state
		// view, res -1 shows a toast, res -2 renews the key and retries, and any other res or a
		// missing "res" changes nothing.
		HttpUtil.post(MethodUtil.readWebUrl(this)
				+ "/public/android/mywork/leaderViewByName", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (response != null) {
								if (!response.isNull("res")) {
									int res = response.getInt("res");
									if (res == 0) {
										JSONObject result = response
												.getJSONObject("result");
										int returnCode = result
												.getInt("returnCode");
										if (returnCode == 0) {
											// Refreshed from every successful page, so load-more
											// uses the latest count.
											total = result.getInt("total");
											Type type = new TypeToken<List<WorkLog>>() {
											}.getType();
											Gson gson = new Gson();
											List<WorkLog> orgs = gson.fromJson(
													result.getJSONArray(
															"datas").toString(),
													type);
											// Pages are appended, not replaced; every path that
											// starts a new query empties the list first.
											list.addAll(orgs);
											noContentLinear
													.setVisibility(View.GONE);
											notesContentLinear
													.setVisibility(View.VISIBLE);
											adapter.notifyDataSetChanged();
										} else {
											noContentLinear
													.setVisibility(View.VISIBLE);
											notesContentLinear
													.setVisibility(View.GONE);
										}

									} else if (res == -1) {
										ToastUtil.showShortMessage(
												LeaderWorkActivity.this,
												getResources().getString(
														R.string.request_failure));
									} else if (res == -2) {
										// session key expired: fetch a new one and retry
										if (MethodUtil.getSkeyFromService(LeaderWorkActivity.this)) {
											// The retry sends the same fields again, and it
											// happens only while getSkeyFromService returns true.
											getDataFromService();
										}
									}
								}
							} else {
								ToastUtil.showShortMessage(
										LeaderWorkActivity.this,
										getResources().getString(
												R.string.request_failure));
							}
						} catch (Exception e) {
							// Parse or field errors are only logged; the list and views stay as
							// they were.
							MyLogger.getLogger(LeaderWorkActivity.class.getName()).e(e.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable error) {
						ToastUtil.showShortMessage(LeaderWorkActivity.this,
								getResources().getString(R.string.request_failure));
					}

					@Override
					public void onFinish() {
						super.onFinish();
						removeDialog(0);
					}
				});
	}

	public void setLisener() {
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions are shifted by one against the list, so row position 1 maps to
				// list index 0.
				WorkLog log = list.get(position - 1);
				int logId = log.getId();
				int logType = log.getLogType();
				boolean userPraise = log.isUserPraise();
				Bundle bundle = new Bundle();
				bundle.putSerializable("ORG_SER_KEY", org);
				bundle.putInt("id", logId);
				bundle.putInt("type", logType);
				bundle.putBoolean("isLeader", true);
				bundle.putBoolean("isPraise", userPraise);
				Intent intent = new Intent(LeaderWorkActivity.this,
						LeaderWorkDetailActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// This screen is closed once the detail screen starts, so the loaded pages are not
				// kept.
				finish();
			}
		});
		
		title.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View titleView) {
				// The arrow turns to the up icon while the menu is open; choosing an item puts the
				// down icon back.
				Drawable drawableCenter = getResources().getDrawable(
						R.drawable.up_menu_foucs);
				drawableCenter.setBounds(0, 0, 20, 20);
				title.setCompoundDrawables(null, null, drawableCenter, null);
				title.setCompoundDrawablePadding(5);
				popMenu.showAsDropDown(titleView);
			}
		});
		notesSearchEdit.addTextChangedListener(this);
		leftBtnBack.setOnClickListener(this);
		if(popMenu!=null){
			popMenu.setOnItemClickListener(new PopMenu.OnItemClickListener() {
				
				@Override
				public void onItemClick(int position) {
					Drawable drawableCenter = getResources().getDrawable(
							R.drawable.down_menu_normal);
					drawableCenter.setBounds(0, 0, 20, 20);
					title.setCompoundDrawables(null, null, drawableCenter, null);
					title.setCompoundDrawablePadding(5);
					//position 0为日报 1周报 2月报
					popMenu.setSelectPosition(position);
					// A type change drops the loaded rows and any search before page 1 of the new
					// type is fetched.
					list.clear();
					adapter.notifyDataSetChanged();
					op = "";
					content = "";
					//更新数据
					if(position==0){
						pagenum = 1;
						title.setText("领导督办(日报)");
						type = String.valueOf(0);
					}else if(position==1){
						pagenum = 1;
						title.setText("领导督办(周报)");
						type = String.valueOf(1);
					}else{
						pagenum = 1;
						title.setText("领导督办(月报)");
						type = String.valueOf(2);
					}
					getDataFromService();
				}
			});
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// backAction runs on ACTION_DOWN, and the event still goes on to super.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				backAction();
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void afterTextChanged(Editable editable) {
		String searchText = notesSearchEdit.getText().toString();
		// The buttons appear once the text is non-blank; clearing the text by hand does not hide
		// them, only the cancel button does.
		if (searchText != null && !searchText.trim().equals("")) {
			cancelSearchBtn.setVisibility(View.VISIBLE);
			notesSearchBtn.setVisibility(View.VISIBLE);
		}
	}

	public void backAction() {
		Intent intent = new Intent(LeaderWorkActivity.this,
				OrgSupActivity.class);
		// The extras this screen received are forwarded unchanged, including the Org.
		intent.putExtras(bundle);
		startActivity(intent);
		finish();

	}

	private void onLoad() {
		// Both indicators stop as soon as the request has been started, not when its response
		// arrives.
		myList.stopRefresh();
		myList.stopLoadMore();
		myList.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// After a 2000 ms delay the list restarts from page 1 with the current op, content and
		// type.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pagenum = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getDataFromService();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Fetches only while fewer rows than total are loaded; e.g. total 10 with 10
				// loaded just stops the indicator.
				if (list.size() < total) {
					pagenum++;
					getDataFromService();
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
