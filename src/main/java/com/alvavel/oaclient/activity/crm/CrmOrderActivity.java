/*
 * Shows a paged list of sales orders from the salesOrderList endpoint, filtered by the customer
 * and sales chance ids passed in the intent. getView reads the ids, binds the views, sends the
 * page 1 request and then sets the listeners; results are appended to orderList, which the adapter
 * shares. Pull-to-refresh resets to page 1, and load-more advances pagenum while fewer than total
 * orders are held, both after a two second delay. Tapping an order opens its detail, the add
 * button opens a new order form for the customer, and back opens the chance, customer or
 * relationship management screen, each time finishing this screen.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.adapter.crm.CrmOrderAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.Order;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/***
 * 订单列表
 *
 */
public class CrmOrderActivity extends BaseActivity implements XListView.IXListViewListener{
	
	private TopBar topbar;
	
	private Button leftBtn;
	
	private Button rightBtn;
	
	private XListView orderListView;
	
	private Handler mHandler;
	
	/**
	 * Shared with orderAdapter; rows are appended in place and the adapter is only notified.
	 */
	private List<Order> orderList = null;
	
	private CrmOrderAdapter orderAdapter;

	/**
	 * 1-based page for the request, stepped back when a request fails or its response can't be
	 * parsed.
	 */
	private int pagenum = 1;
	
	/**
	 * The server's count of all matching orders; load-more stops at this size.
	 */
	private int total = 0;
	
	private LinearLayout noContentLinear;
	
	private TextView data_context_tv;
	
	private SlidingLinearLayout orderContentLinear;
	
	private long cusId;
	
	private long chanceId;
	
	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_crm_order, null);
		Intent intent = getIntent();
		// A missing extra gives 0, which every branch below reads as no filter.
		cusId = intent.getLongExtra("cusId", 0);
		chanceId = intent.getLongExtra("chanceId", 0);
		findViewById(view);
		initDate();
		setListener();
		return view;
	}
	
	private void findViewById(View view){
		mHandler = new Handler();
		orderListView = (XListView)view.findViewById(R.id.crm_order_list);
		orderListView.setPullLoadEnable(true);
		orderListView.setXListViewListener(this);
		if(orderList==null){
			orderList = new ArrayList<Order>();
		}
		topbar = (TopBar)view.findViewById(R.id.crm_order_topbar);
		leftBtn = topbar.getLeftBtn();
		noContentLinear = (LinearLayout)view.findViewById(R.id.crm_nodate_linear);
		data_context_tv = (TextView)view.findViewById(R.id.data_context_tv);
		orderContentLinear = (SlidingLinearLayout)view.findViewById(R.id.order_list_linear);
		rightBtn = topbar.getRightBtn();
		// A new order is bound to a customer through cws_id, so the add button shows only with a
		// customer id; INVISIBLE keeps its place in the top bar.
		if(cusId!=0){
			rightBtn.setVisibility(View.VISIBLE);	
		}else{
			rightBtn.setVisibility(View.INVISIBLE);	
		}
	}
	
	private void setListener(){
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CrmOrderActivity.this,ModuleInitActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("operation", Constant.INSERT);
				bundle.putString("formCode", "sales_order");
				bundle.putString("title", getResources().getString(R.string.crm_add_order));
				// Opens an empty sales_order form with the customer as its owning record.
				bundle.putString("cws_id_name", "cusId");
				bundle.putLong("cws_id", cusId);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
		orderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				Intent intent = new Intent(CrmOrderActivity.this,CrmOrderDetailActivity.class);
				// Forwards whichever filter ids are set along with the tapped order's id; position
				// 1 is the first order, at index 0.
				if(chanceId !=0){
					intent.putExtra("chanceId", chanceId);
				}
				if(cusId!=0){
					intent.putExtra("cusId", cusId);
				}
				intent.putExtra("orderId", orderList.get(position-1).getId());
				startActivity(intent);
				finish();
			}
		});
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backAction();
			}
		});
	}
	
	public void initDate() {
		RequestParams params = new RequestParams();
		params.put("pagenum", String.valueOf(pagenum));
		// Both filters are always sent, as 0 when absent.
		params.put("customerId", String.valueOf(cusId));
		params.put("chanceId", String.valueOf(chanceId));
		params.put("skey", MethodUtil.readSkey(this));
		HttpUtil.post(
				MethodUtil.readWebUrl(this)+ "/public/android/sales/salesOrderList", params,
				new JsonHttpResponseHandler() {
					
					@Override
					public void onSuccess(JSONObject response) {
						try {
							
							if (response != null) {
								if (!response.isNull("res")) {
									int res = response.getInt("res");
									if (res == 0) {
										// total is read from each page so load-more compares
										// against the current count.
										total = response.getInt("total");
										JSONObject result = response.getJSONObject("result");
										 Type listType = new TypeToken<List<Order>>(){}.getType();
										 List<Order> orders=new Gson().fromJson(result.getJSONArray("orders").toString(), listType);
							              orderList.addAll(orders);
										if (orderList != null
												&& orderList.size() > 0) {
											noContentLinear.setVisibility(View.GONE);
											orderContentLinear.setVisibility(View.VISIBLE);
											if (orderAdapter == null) {
												orderAdapter = new CrmOrderAdapter(CrmOrderActivity.this,orderList);
												orderListView.setAdapter(orderAdapter);
											} else {
												orderAdapter.notifyDataSetChanged();
											}
										} else {
											// An empty result shows the no_content string in the
											// empty-state layout.
											data_context_tv.setText(getResources().getString(R.string.no_content));
											noContentLinear.setVisibility(View.VISIBLE);
											orderContentLinear.setVisibility(View.GONE);
										}
									} else if (res == -1) {
										// For res -1 the server's msg is shown in the same
										// empty-state text view, and the list is hidden.
										String msg = response.getString("msg");
										data_context_tv.setText(msg);
										noContentLinear.setVisibility(View.VISIBLE);
										orderContentLinear.setVisibility(View.GONE);
									}
								}
							} else {
								Toast.makeText(CrmOrderActivity.this,"服务器请求失败 ，请重新请求！",Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							// A parse failure steps the page back, never below 1, so the next
							// load-more asks for the same page.
							if (pagenum > 1) {
								pagenum = pagenum - 1;
							}
							Log.e("hck", e.toString());
						}

					}
					
					@Override
					public void onFailure(Throwable e) {
						// A network failure rolls the page back the same way and calls
						// MethodUtil.getSkeyFromService before the toast.
						if (pagenum > 1) {
							pagenum = pagenum - 1;
						}
						MethodUtil.getSkeyFromService(CrmOrderActivity.this);
						Toast.makeText(CrmOrderActivity.this,"服务器请求失败 ，请重新请求！",Toast.LENGTH_LONG).show();
					}

				});
	}
	public void backAction(){
		// Chance takes precedence over customer; with neither id, back goes to
		// CusRealManagerActivity, so some screen is always started.
		if(chanceId!=0){
			Intent intent = new Intent(CrmOrderActivity.this,CrmChanceDetailActivity.class);
			intent.putExtra("chanceId", chanceId);
			if(cusId!=0){
				intent.putExtra("cusId", cusId);
			}
			startActivity(intent);
			finish();
		}else if(cusId!=0){
			Intent intent = new Intent(CrmOrderActivity.this,CrmCustomerDetailActivity.class);
			intent.putExtra("cusId", cusId);
			startActivity(intent);
			finish();
		}else{
			Intent intent = new Intent(CrmOrderActivity.this,CusRealManagerActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * 捕获back事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs backAction on key down, then passes the event to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			this.backAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stops both indicators as soon as a request is sent, not when it returns.
	 */
	private void onLoad() {
		orderListView.stopRefresh();
		orderListView.stopLoadMore();
		orderListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Runs 2000 ms later on mHandler; onDestroy removes it if the screen closes first.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Clearing before page 1 loads keeps addAll from duplicating orders already shown.
				pagenum = 1;
				orderList.clear();
				if (orderAdapter != null) {
					orderAdapter.notifyDataSetChanged();
				}
				initDate();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With total 25 and 20 orders held, the next page is requested; at 25 orders only
				// the indicators stop.
				if (orderList.size() < total) {
					pagenum = pagenum + 1;
					initDate();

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
