/*
 * Shows the order list for a customer, an opportunity, or neither, depending on the cusId and
 * chanceId extras of the launching intent. onCreateView reads those ids, looks up the views, posts
 * the first list request and then wires the top-bar buttons and the pull-to-refresh list to
 * listener classes that are given this activity. The list response goes to CrmOrderListCallback.
 * Leaving the screen by the back key goes through goBack, which picks the destination from the
 * same two ids.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.bean.sales.Order;
import com.alvavel.oaclient.http.HttpClient;
import com.alvavel.oaclient.ui.widget.PullToRefreshListView;
import com.alvavel.oaclient.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 订单列表
 */
public class CrmOrderActivity extends BaseActivity{
	PullToRefreshListView orderList;
	com.alvavel.oaclient.adapter.sales.OrderListAdapter adapter;
	List<Order> orders = null;
	private TopBar topBar;
	private ImageButton leftButton;
	LinearLayout emptyLayout;
	SlidingLinearLayout listLayout;
	/**
	 * Package-private, like the other non-private fields, so the listener and callback classes
	 * built with this activity in the same package can read and update the paging state and views.
	 */
	int pageNo = 1;
	int rowOffset = 0;
	long cusId;
	long chanceId;
	private ImageButton rightButton;
	TextView dataContentText;
	
	@Override
	public View onCreateView() {
		View mRootView = getLayoutInflater().inflate(R.layout.activity_crm_order, null);
		Intent intent = getIntent();
		// Missing extras fall back to 0, which the rest of the class treats as no customer or no
		// opportunity.
		cusId = intent.getLongExtra("cusId", 0);
		chanceId = intent.getLongExtra("chanceId", 0);
		initViews(mRootView);
		loadOrders(null);
		bindListeners();
		return mRootView;
	}
	
	/** 获取视图 **/
	private void initViews(View parent) {
		orderList = (PullToRefreshListView) parent.findViewById(R.id.crm_order_list);
		if(orders == null) {
			orders = new ArrayList<Order>();
		}
		topBar = (TopBar) parent.findViewById(R.id.crm_order_topbar);
		leftButton = topBar.getLeftBtn();
		emptyLayout = (LinearLayout) parent.findViewById(R.id.crm_nodate_linear);
		dataContentText = (TextView) parent.findViewById(R.id.data_context_tv);
		listLayout = (SlidingLinearLayout) parent.findViewById(R.id.order_list_linear);
		rightButton = topBar.getRightBtn();
		// The right button appears only when the list is scoped to a customer.
		if(cusId != 0) {
			rightButton.setVisibility(View.VISIBLE);
		} else {
			rightButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 绑定监听者
	 */
	private void bindListeners() {
		rightButton.setOnClickListener(new CrmOrderRightClickListener(this));
		orderList.setOnItemClickListener(new CrmOrderItemClickListener(this));
		leftButton.setOnClickListener(new CrmOrderLeftClickListener(this));
		orderList.setonRefreshListener(new CrmOrderRefreshListener(this));
	}
	
	public void loadOrders(final HashMap<String, String> map) {
		String url = SessionUtil.getServerUrl(CrmOrderActivity.this)+"/public/android/sales/salesOrderList";
		com.loopj.android.http.RequestParams params;
		if(map != null) {
			params = new com.loopj.android.http.RequestParams(map);
		}
		else {
			params = new com.loopj.android.http.RequestParams();
		}
		// These are put after the caller's map is copied, so they replace any customerId, chanceId
		// or skey keys in it. An absent id is still sent, as "0".
		params.put("customerId", String.valueOf(cusId));
		params.put("chanceId", String.valueOf(chanceId));
		params.put("skey", SessionUtil.getSkey(this));
		HttpClient.post(url, params, new CrmOrderListCallback(this));
	}
	
	/** 返回商机详情、客户详情或客户管理页 **/
	public void goBack() {
		// The opportunity wins over the customer. With chanceId 7 and cusId 5 the opportunity
		// detail opens carrying both ids; with chanceId 0 and cusId 5 the customer detail opens;
		// with both 0 the customer manager page opens.
		if(chanceId != 0) {
			Intent intent = new Intent(CrmOrderActivity.this, CrmChanceDetailActivity.class);
			intent.putExtra("chanceId", chanceId);
			if(cusId != 0) {
				intent.putExtra("cusId", cusId);
			}
			startActivity(intent);
			finish();
		} else if(cusId != 0) {
			Intent intent = new Intent(CrmOrderActivity.this, CrmCustomerDetailActivity.class);
			intent.putExtra("cusId", cusId);
			startActivity(intent);
			finish();
		} else {
			startActivity(new Intent(CrmOrderActivity.this, CusRealManagerActivity.class));
			finish();
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// goBack finishes this activity, and the key event is still passed to the base class
			// afterwards.
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
