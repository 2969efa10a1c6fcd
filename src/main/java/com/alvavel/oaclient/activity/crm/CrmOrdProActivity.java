/*
 * Shows a paged list of order products from the salesOrdProductList endpoint, filtered by an
 * order, sales chance or customer id taken from the launching intent. getView reads those ids,
 * binds the views, sends the page 1 request and then wires the listeners, in that order, because
 * the request callback and the listeners use the list and views set up first. Each successful
 * response appends its page to ordProList, which the adapter shares. Pull-to-refresh and load-more
 * rerun the same request after a two second delay, with pagenum reset or advanced. Taps, the add
 * button and back each start another screen and finish this one.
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
import com.alvavel.oaclient.adapter.crm.CrmOrdProAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.OrderProduct;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/***
 * 订单产品
 */
public class CrmOrdProActivity extends BaseActivity {
		
	private TopBar crm_pro_ord_topbar;
	
	private Button leftBtn;
	
	private Button rightBtn;
	
	private XListView proOrdListView;
	
	private Handler mHandler;
	
	/**
	 * Shared with the adapter: pages are appended here and the adapter is only notified, so this
	 * list object must not be replaced.
	 */
	private List<OrderProduct> ordProList = null;
	
	private CrmOrdProAdapter ordProAdapter;
	
	/**
	 * 1-based page sent as pagenum; advanced by onLoadMore and stepped back after a failed
	 * request.
	 */
	private int pagenum = 1;
	
	/**
	 * Count of all matching rows reported by the server; load-more stops asking once ordProList
	 * holds this many.
	 */
	private int total = 0;
	
	private LinearLayout noContentLinear;
	
	private SlidingLinearLayout productContentLinear;
	
	/**
	 * Zero means the id was not passed; chanceId and customerId follow the same rule in every
	 * branch below.
	 */
	private long orderId;
	
	private long chanceId;
	
	private long customerId;
	
	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_crm_ord_pro, null);
		Intent intent = getIntent();
		orderId = intent.getLongExtra("orderId", 0);
		chanceId = intent.getLongExtra("chanceId", 0);
		// The default is the field's own initial value, 0, so an absent extra leaves the customer
		// filter off.
		customerId = intent.getLongExtra("cusId", customerId);
		findViewById(view);
		initDate();
		setListener();
		return view;
	}
	
	private void findViewById(View view){
			mHandler = new Handler();
			//TOPBAR
			crm_pro_ord_topbar = (TopBar)view.findViewById(R.id.crm_pro_ord_topbar);
			leftBtn = crm_pro_ord_topbar.getLeftBtn();
			rightBtn = crm_pro_ord_topbar.getRightBtn();
			// Adding a product needs a parent order, so the add button is shown only when an order
			// id was passed.
			rightBtn.setVisibility(View.GONE);
			if(orderId != 0){
				rightBtn.setVisibility(View.VISIBLE);
			}
			//listview
			proOrdListView = (XListView)view.findViewById(R.id.crm_pro_ord_list);
			proOrdListView.setPullLoadEnable(true);
			proOrdListView.setXListViewListener(this);
			// The null check keeps an existing list, because the adapter, once built, holds this
			// same instance.
			if(ordProList==null){
				ordProList = new ArrayList<OrderProduct>();
			}
			//linearLayout
			noContentLinear = (LinearLayout)view.findViewById(R.id.pro_ord_nodate_linear);
			productContentLinear = (SlidingLinearLayout)view.findViewById(R.id.ord_pro_list_linear);
	}
	
	private void setListener(){
		proOrdListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				Intent intent = new Intent(CrmOrdProActivity.this,ModuleInitActivity.class);
				// Positions are offset by one here: a tap reported as position 1 reads ordProList
				// index 0.
				OrderProduct ordPro = ordProList.get(position-1);
				Bundle bundle = new Bundle();
				bundle.putLong("id", ordPro.getId());
				bundle.putString("id_name","proId");
				bundle.putString("formCode", "sales_ord_product");
				// Opens the form for the tapped product in save mode; cws_id ties it to the
				// current order, and the relate pairs carry the chance and customer only when they
				// are nonzero.
				bundle.putInt("operation", Constant.SAVE);
				bundle.putString("title", getResources().getString(R.string.crm_ord_pro_info_save));
				bundle.putString("cws_id_name", "orderId");
				bundle.putLong("cws_id", orderId);
				if(chanceId !=0){
					bundle.putLong("relate_id",chanceId);
					bundle.putString("relate_name", "chanceId");
				}
				if(customerId !=0){
					bundle.putLong("relate_id2",customerId);
					bundle.putString("relate_name2", "cusId");
				}
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
		//增加订单产品
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CrmOrdProActivity.this,ModuleInitActivity.class);
				Bundle bundle = new Bundle();
				// The relate slots here hold the customer first and the chance second, the reverse
				// of the item-tap bundle.
				if(customerId!=0){
					bundle.putLong("relate_id",customerId);
					bundle.putString("relate_name", "cusId");
				}
				if(chanceId!=0){
					bundle.putLong("relate_id2",chanceId);
					bundle.putString("relate_name2", "chanceId");
				}
				bundle.putString("cws_id_name","orderId");
				bundle.putLong("cws_id",orderId);
				// INSERT opens an empty sales_ord_product form bound to the current order through
				// cws_id.
				bundle.putInt("operation", Constant.INSERT);
				bundle.putString("formCode", "sales_ord_product");
				bundle.putString("title", getResources().getString(R.string.crm_add_product_info));
				intent.putExtras(bundle);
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
	
	/***
	 * 获取订单产品
	 */
	public void initDate() {
		RequestParams params = new RequestParams();
		params.put("pagenum", String.valueOf(pagenum));
		params.put("skey", MethodUtil.readSkey(this));
		// orderId and chanceId are always sent, even as 0; customerId is added only when both are
		// 0, so orderId 12 sends no customer filter.
		params.put("orderId", String.valueOf(orderId));
		params.put("chanceId", String.valueOf(chanceId));
		if(orderId==0&&chanceId==0){
			params.put("customerId",String.valueOf(customerId));
		}
		HttpUtil.post(
				MethodUtil.readWebUrl(this)+ "/public/android/sales/salesOrdProductList", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							
							if (response != null) {
								if (!response.isNull("res")) {
									int res = response.getInt("res");
									if (res == 0) {
										// total is reread on every page, so load-more compares
										// against the latest count.
										total = response.getInt("total");
										JSONObject result = response.getJSONObject("result");
										 Type listType = new TypeToken<List<OrderProduct>>(){}.getType();
										 List<OrderProduct> prods=new Gson().fromJson(result.getJSONArray("orderProducts").toString(), listType);
							              // addAll appends to the rows already held; onRefresh
							              // empties the list first so page 1 is not added twice.
							              ordProList.addAll(prods);
											if (ordProList != null&& ordProList.size() > 0) {
												// The adapter and list view are built on the first
												// non-empty page; an empty result swaps in the
												// no-content layout instead.
												noContentLinear.setVisibility(View.GONE);
												productContentLinear.setVisibility(View.VISIBLE);
												// The adapter is built once over the whole list and
												// notified on later pages.
												if (ordProAdapter == null) {
													ordProAdapter = new CrmOrdProAdapter(CrmOrdProActivity.this, ordProList);
													proOrdListView.setAdapter(ordProAdapter);
												} else {
													ordProAdapter.notifyDataSetChanged();
												}
											} else {
												noContentLinear.setVisibility(View.VISIBLE);
												productContentLinear.setVisibility(View.GONE);
											}
									} else if (res == -1) {
										// Any other nonzero res, or a missing res, changes nothing
										// on screen.
										Toast.makeText(CrmOrdProActivity.this,"服务器忙,请求失败",Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								Toast.makeText(CrmOrdProActivity.this,"服务器请求失败 ，请重新请求！",Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							// Parse errors, such as a missing result or orderProducts key, are
							// only logged, and the list stays as it was.
							Log.e("hck", e.toString());
						}

					}
					@Override
					public void onFailure(Throwable e) {
						// Steps the page back so the next load-more requests the failed page
						// again; page 1 is never decremented.
						if (pagenum > 1) {
							pagenum--;
						}
						Toast.makeText(CrmOrdProActivity.this,"服务器请求失败 ，请重新请求！",Toast.LENGTH_LONG).show();
					}

				});
	}
	
	public void backAction(){
		// Returns to the most specific parent: order detail if an order id is set, else chance
		// detail, else customer detail; with all three ids at 0 no screen is started.
		if(orderId!=0){
			Intent intent = new Intent(CrmOrdProActivity.this,CrmOrderDetailActivity.class);
			intent.putExtra("orderId", orderId);
			if(customerId!=0){
				intent.putExtra("cusId", customerId);
			}
			if(chanceId!=0){
				intent.putExtra("chanceId", chanceId);
			}
			startActivity(intent);
			finish();
		}else if(chanceId!=0){
			Intent intent = new Intent(CrmOrdProActivity.this,CrmChanceDetailActivity.class);
			intent.putExtra("chanceId", chanceId);
			if(customerId!=0){
				intent.putExtra("cusId", customerId);
			}
			startActivity(intent);
			finish();
		}else if(customerId!=0){
			Intent intent = new Intent(CrmOrdProActivity.this,CrmCustomerDetailActivity.class);
			intent.putExtra("cusId", customerId);
			startActivity(intent);
			finish();
		}
	}
	
	/**
	 * 捕获back事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs backAction on key down, and the event still goes on to the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			this.backAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Ends both the pull-refresh and load-more indicators and labels the refresh time; it is
	 * called right after a request is sent, not when the request returns.
	 */
	private void onLoad() {
		proOrdListView.stopRefresh();
		proOrdListView.stopLoadMore();
		proOrdListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// The reset runs after a 2000 ms delay on mHandler; onDestroy drops it if the screen
		// closes first.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Goes back to page 1 and empties the shared list, notifying the adapter so old
				// rows vanish before page 1 arrives.
				pagenum = 1;
				ordProList.clear();
				if (ordProAdapter != null) {
					ordProAdapter.notifyDataSetChanged();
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
				// Asks for another page only while fewer rows than total are held: with total 25
				// and 20 rows held on page 2, page 3 is requested; at 25 rows nothing is sent and
				// only the indicators stop.
				if (ordProList.size() < total) {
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
