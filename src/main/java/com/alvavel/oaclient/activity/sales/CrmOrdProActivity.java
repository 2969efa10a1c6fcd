/*
 * Lists the products of an order, a chance, or a whole customer, depending on which ids the
 * starting Intent carries. createView reads orderId, chanceId and cusId, finds the views, POSTs
 * the product request, and then binds the listeners. OrderProductResponseHandler handles the
 * reply. navigateToDetail, which the back key also uses, goes back to the order detail, the chance
 * detail or the customer detail, in that order of priority.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.adapter.sales.ProductAdapter;
import com.alvavel.oaclient.bean.sales.OrderProduct;
import com.alvavel.oaclient.net.HttpClient;
import com.alvavel.oaclient.ui.widget.PullToRefreshListView;
import com.alvavel.oaclient.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CrmOrdProActivity extends BaseActivity {
	PullToRefreshListView orderList;
	ProductAdapter productAdapter;
	List<OrderProduct> products = null;
	int pageNum = 1;
	int totalCount = 0;
	private TopBar topBar;
	private ImageButton rightButton;
	private ImageButton leftButton;
	LinearLayout noDataLayout;
	SlidingLinearLayout listLayout;
	
	/**
	 * Each of these ids is 0 when not supplied, and 0 means "not given" in both the request and
	 * the back navigation.
	 */
	long orderId;
	long chanceId;
	long cusId;
	
	private void initViews(View view) {
		topBar = (TopBar) view.findViewById(R.id.crm_pro_ord_topbar);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		// The right button is shown only when the list was opened for an order.
		rightButton.setVisibility(View.GONE);
		if(orderId != 0){
			rightButton.setVisibility(View.VISIBLE);
		}
		orderList = (PullToRefreshListView) view
				.findViewById(R.id.crm_pro_ord_list);
		if (products == null) {
			products = new ArrayList<OrderProduct>();
		}
		noDataLayout = (LinearLayout) view.findViewById(R.id.pro_ord_nodate_linear);
		listLayout = (SlidingLinearLayout) view.findViewById(R.id.ord_pro_list_linear);
	}
	
	private void bindListeners() {
		orderList.setOnItemClickListener(new OrderProductItemClickListener(this));
		
		rightButton.setOnClickListener(new OrderProductRightButtonListener(this));
		
		leftButton.setOnClickListener(new OrderProductBackClickListener(this));
		
		orderList.setonRefreshListener(new OrderProductRefreshListener(this));
	}
	
	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_crm_ord_pro, null);
		Intent it = getIntent();
		orderId = it.getLongExtra("orderId", 0);
		chanceId = it.getLongExtra("chanceId", 0);
		// The default is the field's current value, which is still 0 at this point.
		cusId = it.getLongExtra("cusId", cusId);
		initViews(view);
		// The request is sent before bindListeners runs.
		loadProducts((HashMap<String, String>) null);
		bindListeners();
		return view;
	}
	
	public void loadProducts(HashMap<String, String> filterMap) {
		String url = SessionUtil.getServerUrl(this)
				+ "/public/android/sales/salesOrdProductList";
		com.loopj.android.http.RequestParams params = null;
		if (filterMap != null) {
			params = new com.loopj.android.http.RequestParams(filterMap);
		} else {
			params = new com.loopj.android.http.RequestParams();
		}
		params.put("skey", SessionUtil.getSessionKey(this));
		// orderId and chanceId are always sent, as "0" when absent. For example, orderId 0 and
		// chanceId 7 send chanceId 7, and customerId is omitted.
		params.put("orderId", String.valueOf(orderId));
		params.put("chanceId", String.valueOf(chanceId));
		// Without an order or a chance, the products of the whole customer are listed
		if(orderId == 0 && chanceId == 0){
			params.put("customerId", String.valueOf(cusId));
		}
		HttpClient.post(url, params, new OrderProductResponseHandler(this));
	}
	
	// Goes back to the order, chance or customer the product list was opened from
	public void navigateToDetail(){
		// For example, orderId 5, chanceId 0 and cusId 3 open the order detail with orderId 5 and
		// cusId 3. When all three ids are 0, nothing is started and this screen stays open.
		if(orderId != 0){
			Intent it = new Intent(this, CrmOrderDetailActivity.class);
			it.putExtra("orderId", orderId);
			if(cusId != 0){
				it.putExtra("cusId", cusId);
			}
			if(chanceId != 0){
				it.putExtra("chanceId", chanceId);
			}
			startActivity(it);
			finish();
		}else if(chanceId != 0){
			Intent intent = new Intent(this,CrmChanceDetailActivity.class);
			intent.putExtra("chanceId", chanceId);
			if(cusId != 0){
				intent.putExtra("cusId", cusId);
			}
			startActivity(intent);
			finish();
		}else if(cusId != 0){
			Intent intent = new Intent(this, CrmCustomerDetailActivity.class);
			intent.putExtra("cusId", cusId);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			navigateToDetail();
		}
		return super.onKeyDown(keyCode, event);
	}
}
