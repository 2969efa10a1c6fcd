/*
 * Shows one month's plus-score or minus-score records as a paged, pull-to-refresh list loaded from
 * the server. getView reads isPlus, year and month from the launching extras before initView,
 * which uses them to pick the module code and title, and then setLisener wires the clicks. Each
 * onResume and each pull-down resets to page 1, clears the list and calls getDataFromService,
 * whose response handler appends the parsed page to the list the adapter shares. Pull-up asks for
 * the next page only while fewer rows are held than the server's total, and a failed request steps
 * pagenum back. Tapping a row opens FormActivity and finishes this screen, and back returns to
 * MyScoreActivity.
 */
package com.alvavel.oaclient.activity.score;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.FormActivity;
import com.alvavel.oaclient.activity.work.LeaderWorkActivity;
import com.alvavel.oaclient.adapter.score.ScorePlusOrMinusAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.ScoreReport;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 每月加分或者扣分的详情
 */
public class ScorePlusOrMinusActivity extends BaseActivity {

	/**
	 * Read from the "isPlus" extra in getView, before initView uses it to choose between the plus
	 * and minus module codes and titles.
	 */
	private boolean isPlus;// 是否是加分
	private TopBar topbar_score_plus_or_minus;
	private Button leftBtnBack;// 返回按钮
	private TextView titleTv;// 标题
	private XListView myList;
	private ScorePlusOrMinusAdapter adapter;
	private List<ScoreReport> list;
	private int year;// 年
	private int month;// 月
	private Handler mHandler;
	/**
	 * A 1-based page sent to the server: onLoadMore raises it, onFailure lowers it but never below
	 * 1, and onResume and onRefresh set it back to 1.
	 */
	private int pagenum = 1;// 页码，默认为1
	/**
	 * Static, so every instance shares it; with 10, page 3 covers rows 21 to 30.
	 */
	private static int pagesize = 10;// 每页显示的数量
	/**
	 * Taken from the server's "total" on each successful page; until the first success it is 0, so
	 * onLoadMore requests nothing.
	 */
	private int total;//总数
	private String module_code="";//当前的module_code
	private LinearLayout noContentLinear;//没有内容的布局
	private SlidingLinearLayout contentLinear;//有内容的布局

	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(
				R.layout.activity_score_plus_minus, null);
		// These extras must be read before initView, which builds the title and module_code from
		// them.
		Bundle bundle = getIntent().getExtras();
		isPlus = bundle.getBoolean("isPlus");
		month = bundle.getInt("month");
		year = bundle.getInt("year");
		initView(view);
		setLisener();

		return view;
	}

	@Override
	protected void onResume() {
		// The list is emptied before page 1 is fetched, because the response handler only appends.
		pagenum = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		getDataFromService();
		super.onResume();
	}

	public void initView(View view) {
		mHandler = new Handler();
		myList = (XListView) view.findViewById(R.id.score_plus_or_minus_mylist);
		myList.setPullLoadEnable(true);
		// Pull-down and pull-up on the list call onRefresh and onLoadMore below.
		myList.setXListViewListener(this);
		topbar_score_plus_or_minus = (TopBar) view
				.findViewById(R.id.topbar_plus_or_minus);
		titleTv = topbar_score_plus_or_minus.getTitle();
		// 得到传进来的数据，来显示相应的标题
		if (isPlus) {
			module_code="mobile_score_report_plus";
			titleTv.setText(year + "年" + month + "月加分详情");
		} else {
			module_code="mobile_score_report_minus";
			titleTv.setText(year + "年" + month + "月扣分详情");
		}
		leftBtnBack = topbar_score_plus_or_minus.getLeftBtn();
		noContentLinear = (LinearLayout) view
				.findViewById(R.id.score_plus_or_minus_nodate_linear);
		contentLinear=(SlidingLinearLayout) view.findViewById(R.id.score_plus_or_minus_list_linear);
		// The adapter is built on this same list object, so later changes show once
		// notifyDataSetChanged is called.
		if (list == null)
			list = new ArrayList<ScoreReport>();
		adapter = new ScorePlusOrMinusAdapter(list, this);
		myList.setAdapter(adapter);
	}

	public void onClick(View v) {
		super.onClick(v);
		if (v == leftBtnBack) {
			backAction();
		}
	}

	/**
	 *  获得加分或扣分的列表
	 */
	public void getDataFromService() {
		// Dialog 0 is removed in onFinish.
		showDialog(0);
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(ScorePlusOrMinusActivity.this));
		params.put("moduleCode",module_code);
		params.put("formCode", "score_reported");
		params.put("pagesize", String.valueOf(pagesize));
		params.put("pagenum", String.valueOf(pagenum));
		// 请求网络
		String webUrl = MethodUtil.readWebUrl(this) + "/public/android/visual/listModule"+"?year="+year+"&month="+month;
		HttpUtil.post(webUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if (!response.isNull("res")) {
							// res 0 leads to the data, -1 shows a failure toast, -2 refreshes the
							// skey and retries; any other value is ignored.
							int res = response.getInt("res");
							if (res == 0) {
								JSONObject resultJson = response
										.getJSONObject("result");
								int returnCode=resultJson.getInt("returnCode");
								// A nonzero returnCode shows the empty layout but leaves any rows
								// already in the list.
								if(returnCode==0){
									total=resultJson.getInt("total");
									// 解析数据
									Type listType = new TypeToken<List<ScoreReport>>() {
									}.getType();
									Gson gson = new Gson();
									List<ScoreReport> reportList = gson.fromJson(
											resultJson.getJSONArray("datas").toString(), listType);
									// Pages are appended here; onResume and onRefresh clear the
									// list and reset pagenum.
									list.addAll(reportList);
									noContentLinear.setVisibility(View.GONE);
									contentLinear.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								}else{
									noContentLinear.setVisibility(View.VISIBLE);
									contentLinear.setVisibility(View.GONE);
								}
							} else if (res == -1) {
								ToastUtil.showShortMessage(
										ScorePlusOrMinusActivity.this,
										getResources().getString(
												R.string.request_failure));
							} else if (res == -2) {
								// The retry sends the same pagenum, so the same page is asked for
								// again.
								if (MethodUtil.getSkeyFromService(ScorePlusOrMinusActivity.this)) {
									// 重新请求
									getDataFromService();
								}
							}

						}
					} else {
						ToastUtil.showShortMessage(ScorePlusOrMinusActivity.this, getResources().getString(R.string.request_failure));
					}
				} catch (Exception e) {
					MyLogger.getLogger(LeaderWorkActivity.class.getName()).e(e.getMessage());
				}
			}

			public void onFailure(Throwable error) {
				// This undoes the step made by onLoadMore, so the next pull-up asks for the same
				// page again; for example, a failed page 3 leaves pagenum at 2.
				if (pagenum > 1) {
					pagenum = pagenum - 1;
				}
				ToastUtil.showShortMessage(ScorePlusOrMinusActivity.this, getResources().getString(R.string.request_failure));
			};

			public void onFinish() {
				super.onFinish();
				removeDialog(0);
			};
		});

	}

	/**
	 * 设置监听
	 */
	public void setLisener() {
		// 返回按钮
		leftBtnBack.setOnClickListener(this);
		// 点击事件
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// Click positions are one ahead of list indexes, so position 1 maps to list
				// element 0.
				ScoreReport report = list.get(position - 1);
				// 跳转到详细界面查看加分或扣分的具体信息
				Intent intent = new Intent(
						ScorePlusOrMinusActivity.this,
						FormActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("formCode", "score_reported");
				bundle.putInt("id", report.getId());
				bundle.putString("title", isPlus ? "加分详情" : "扣分详情");
				bundle.putInt("year", year);
				bundle.putInt("month", month);
				bundle.putBoolean("isPlus", isPlus);
				bundle.putSerializable("backClass",
						ScorePlusOrMinusActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				// This screen finishes itself, so year, month, isPlus and backClass are handed to
				// the form along with the record id.
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}
		// backAction has already started MyScoreActivity and finished this screen; the key is
		// still passed to the superclass.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回操作
	 */
	public void backAction() {
		Intent intent = new Intent(ScorePlusOrMinusActivity.this,
				MyScoreActivity.class);
		startActivity(intent);
		finish();
	}

	private void onLoad() {
		myList.stopRefresh();
		myList.stopLoadMore();
		myList.setRefreshTime("刚刚");
	}

	// 下拉刷新数据
	@Override
	public void onRefresh() {

		// After a 2000 ms delay; onLoad runs as soon as the request is sent, not when the response
		// arrives.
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

	// 加载更多数据
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// With total 23 and pagesize 10: after two pages the list holds 20, which is less
				// than 23, so page 3 is requested; after that 23 is not below 23, so no more
				// requests are made, though onLoad still stops the indicator.
				if (list.size() < total) {
					pagenum = pagenum + 1;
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
