/*
 * Shows the list of sales actions. onCreateView inflates the layout, binds the views, posts a list
 * request to the server and then attaches the back-button and pull-to-refresh listeners.
 * ActionsCallback receives the response, and the refresh listener also receives this activity, so
 * both can reach its package-visible fields such as actions, adapter, noDataLayout and total. The
 * top-left button and the hardware back key both lead to goBack, which opens
 * CusRealManagerActivity and closes this screen.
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
import com.alvavel.oaclient.adapter.sales.ActionAdapter;
import com.alvavel.oaclient.bean.sales.Action;
import com.alvavel.oaclient.net.HttpClient;
import com.alvavel.oaclient.ui.widget.PullToRefreshListView;
import com.alvavel.oaclient.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CrmActionActivity extends BaseActivity {
	// 顶部
	private TopBar topBar;
	private ImageButton leftBtn;
	// 行动列表
	PullToRefreshListView actionList;
	LinearLayout noDataLayout;
	SlidingLinearLayout actionLayout;
	TextView dataContextText;
	ActionAdapter adapter;
	/**
	 * Paging starts at page 1 with a total of 0, and nothing in this class changes either value
	 * afterwards.
	 */
	private int page = 1;
	int total = 0;
	// 活动数据集合
	List<Action> actions;
	@Override
	public View onCreateView() {
		View view = getLayoutInflater().inflate(R.layout.activity_crm_action,
				null);
		// The list is created only when absent, so it keeps its entries if onCreateView runs again
		// on the same instance.
		if (actions ==null) {
			actions = new ArrayList<Action>();
		}
		initViews(view);
		// A null argument sends a request that carries only the session key.
		loadActions(null);
		initListeners();
		return view;
	}
	/**
	 * 初始化视图
	 */
	private void initViews(View v) {
		topBar = (TopBar) v.findViewById(R.id.crm_action_topbar);
		leftBtn = topBar.getLeftBtn();
		noDataLayout = (LinearLayout) v
				.findViewById(R.id.crm_action_nodate_linear);
		actionLayout = (SlidingLinearLayout) v.findViewById(R.id.action_linear);
		actionList = (PullToRefreshListView) v.findViewById(R.id.action_list);
		dataContextText = (TextView) v.findViewById(R.id.data_context_tv);
	}
	/**
	 * 初始化监听器
	 */
	private void initListeners() {
		leftBtn.setOnClickListener(new ActionBackClickListener(this));
		actionList.setonRefreshListener(new ActionRefreshListener(this));
	}
	/**
	 * 加载行动数据
	 */
	public void loadActions(HashMap<String, String> params) {
		// 创建请求地址
		String uri = SessionUtil.getServerUrl(this)
				+ "/public/android/sales/salesActionList";
		RequestParams param = null;
		// Parameters the caller supplies are copied in when present. The session key is added in
		// both cases afterwards, so it replaces any skey entry the caller passed.
		if (params != null) {
			param = new RequestParams(params);
		} else {
			param = new RequestParams();
		}
		param.put("skey",SessionUtil.getSkey(this));
		HttpClient.post(uri, param, new ActionsCallback(this));
	}
	public void goBack() {
		Intent intent = new Intent(this, CusRealManagerActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 回退监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Reacts to the key press only, not the release; super.onKeyDown still runs after goBack.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
