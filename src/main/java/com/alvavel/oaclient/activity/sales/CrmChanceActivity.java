/*
 * Lists sales opportunities, either for all customers or for one customer when a cusId extra is
 * given. onCreateView reads that id, binds the views, posts the list request and then attaches the
 * item-click, top-bar and pull-to-refresh listeners. Each listener and ChancesCallback is built
 * with this activity, so they can reach its package-visible fields. customerId decides three
 * things: whether the right top-bar button shows, what customerId the server receives, and where
 * goBack returns to.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.adapter.sales.ChanceAdapter;
import com.alvavel.oaclient.bean.sales.Chance;
import com.alvavel.oaclient.net.HttpClient;
import com.alvavel.oaclient.ui.widget.PullToRefreshListView;
import com.alvavel.oaclient.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CrmChanceActivity extends BaseActivity {
	private TopBar topBar;
	private ImageButton leftBtn;
	// 机会信息列表
	PullToRefreshListView listView;
	LinearLayout noDataLayout;
	TextView dataContextText;
	SlidingLinearLayout chanceLayout;
	ChanceAdapter adapter;
	private ImageButton rightBtn;
	/**
	 * Starts as null and is created in initViews, which runs before the first request.
	 */
	List<Chance> chances = null;
	int page = 1;
	int total = 0;
	// 客户的id
	long customerId = 0;

	@Override
	public View onCreateView() {
		View view = getLayoutInflater().inflate(R.layout.activity_crm_chance,
				null);
		customerId = getIntent().getLongExtra("cusId", 0);
		initViews(view);
		loadChances(null);
		initListeners();
		return view;
	}

	/**
	 * 初始化视图
	 */
	private void initViews(View v) {
		listView = (PullToRefreshListView) v.findViewById(R.id.crm_chance_list);
		if (chances == null) {
			chances = new ArrayList<Chance>();
		}
		topBar = (TopBar) v.findViewById(R.id.crm_chance_topbar);
		leftBtn = topBar.getLeftBtn();
		rightBtn = topBar.getRightBtn();
		// The right button is shown only when a customer id is set.
		if (customerId == 0) {
			rightBtn.setVisibility(View.GONE);
		} else {
			rightBtn.setVisibility(View.VISIBLE);
		}
		noDataLayout = (LinearLayout) v.findViewById(R.id.crm_nodate_linear);
		dataContextText = (TextView) v.findViewById(R.id.data_context_tv);
		chanceLayout = (SlidingLinearLayout) v
				.findViewById(R.id.chance_list_linear);
	}

	/**
	 * 初始化监听
	 */
	private void initListeners() {
		listView.setOnItemClickListener(new ItemClickListener(this));
		rightBtn.setOnClickListener(new ChanceRightClickListener(this));
		leftBtn.setOnClickListener(new ChanceLeftClickListener(this));
		listView.setonRefreshListener(new ChanceRefreshListener(this));
	}

	/**
	 * 获得机会信息列表
	 */
	public void loadChances(HashMap<String, String> params) {
		// 创建请求地址
		String uri = SessionUtil.getServerUrl(this)
				+ "/public/android/sales/salesChanceList";
		RequestParams param = null;
		if (params != null) {
			param = new RequestParams(params);
		} else {
			param = new RequestParams();
		}
		// customerId and skey are put after the caller's parameters, so they replace any entries
		// with the same names.
		param.put("customerId", String.valueOf(customerId));
		param.put("skey",SessionUtil.getSkey(this));
		HttpClient.post(uri, param, new ChancesCallback(this));
	}

	public void goBack() {
		Intent intent = null;
		// Returns to the manager screen when no customer was set. Otherwise it opens that
		// customer's detail screen and passes the id back under cusId, the same key this screen
		// read.
		if (customerId == 0) {
			intent = new Intent(this, CusRealManagerActivity.class);
		} else {
			// 跳转到客户详细界面
			intent = new Intent(this, CrmCustomerDetailActivity.class);
			intent.putExtra("cusId", customerId);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * 回退监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key press triggers goBack; super.onKeyDown runs in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

}
