/*
 * Shows one customer's detail screen: a header with the customer's name, kind and related counts,
 * above a paged list of actions fetched from the server. getView reads cusId from the intent,
 * binds the views, attaches listeners and requests page 1. Pull-to-refresh on the list requests
 * the next page until the loaded actions reach the server's total. Header taps open related
 * screens with cusId and, except for the kind button, finish this one. The kind button opens a
 * picker for a result, and its reply updates the button and selectedValue.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.ui.widget.crmlistview.CustomerListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;
import com.alvavel.oaclient.adapter.crm.CrmActionAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.Action;
import com.alvavel.oaclient.bean.crm.Customer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 客户详情界面
 */
public class CrmCustomerDetailActivity extends BaseActivity {

	private View popView;

	private CustomerListView actionListView;

	private CrmActionAdapter actionAdapter;

	private TopBar topbar_cus_detail;

	private Button leftBtn;

	private LinearLayout crm_customer_header;

	private TextView cusNameTextView, actionCountText, contactCountText,
			chanceCountText, orderCountText;

	private LinearLayout attLinear, proLinear, chance_linear, contactLinear,
			orderLinear;

	private Button cusStateBtn;

	private ImageButton cusDetail;

	/**
	 * Attachment and product counts from the latest response, shown only when the "more" popup is
	 * built, so they read 0 before the first load.
	 */
	private int attCount, proCount;

	private TextView attTv, proTv;

	private LinearLayout moreLinear;

	private PopupWindow popWindow;

	/**
	 * Accumulates actions across pages; created once in findViewById and appended to by each
	 * successful load, never cleared.
	 */
	private List<Action> actions;

	/**
	 * Customer id from the "cusId" extra, 0 when absent; sent with every request and passed to
	 * every screen opened from here.
	 */
	private long cusId;

	private Customer customer;

	/**
	 * Current customer kind value, first from the server and then from the picker's reply; passed
	 * to the picker as the preselected choice.
	 */
	private String selectedValue;

	/**
	 * Tags the kind picker's request so onActivityResult can recognise its reply.
	 */
	private static final int REQUEST_CODE = 1500;

	/**
	 * pagenum is the last page requested; total is the server's action count, compared with
	 * actions.size() to decide whether another page exists.
	 */
	private int pagenum = 1, total = 0;

	@Override
	public View getView() {
		// findViewById must run before setListener and initDate, because both dereference the
		// bound views and the actions list.
		View layout = getLayoutInflater().inflate(
				R.layout.activity_crm_cus_detail, null);
		Intent intent=getIntent();
		cusId = intent.getLongExtra("cusId", 0);
		
		findViewById(layout);
		setListener();
		initDate();
	
		return layout;
	}

	public void setListener() {
		cusDetail.setOnClickListener(this);
		actionListView
				.setonRefreshListener(new CustomerListView.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Before the first response total is 0, so a pull does no request; with 20
						// actions loaded and total 20 the list is full, and the task only waits
						// 500 ms before ending the refresh state.
						if (actions.size() >= total) {
							// 已全部加载，稍候结束刷新状态
							new AsyncTask<Void, Void, Void>() {
								@Override
								protected Void doInBackground(Void... params) {
									try {
										Thread.sleep(500);
									} catch (Exception e) {
										e.printStackTrace();
									}
									return null;
								}

								@Override
								protected void onPostExecute(Void result) {
									actionListView.onRefreshComplete();
								}
							}.execute(null, null, null);
						} else {
							// The page number is advanced before the request; onFailure steps it
							// back so the same page is requested again.
							pagenum++;
							initDate();
						}
					}
				});
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
		moreLinear.setOnClickListener(this);
		cusStateBtn.setOnClickListener(this);
		chance_linear.setOnClickListener(this);
		orderLinear.setOnClickListener(this);
		contactLinear.setOnClickListener(this);
	}

	public void findViewById(View layout) {
		actionListView = (CustomerListView) layout
				.findViewById(R.id.crm_action_list);
		// Header widgets live inside the list's headView, so they are looked up there rather than
		// in the top layout.
		crm_customer_header = actionListView.headView;
		topbar_cus_detail = (TopBar) layout
				.findViewById(R.id.topbar_cus_detail);
		leftBtn = topbar_cus_detail.getLeftBtn();
		cusNameTextView = (TextView) crm_customer_header
				.findViewById(R.id.cus_detail_name);
		cusDetail = (ImageButton) crm_customer_header
				.findViewById(R.id.cus_detail);
		cusStateBtn = (Button) crm_customer_header.findViewById(R.id.cus_state);

		actionCountText = (TextView) crm_customer_header
				.findViewById(R.id.action_count);
		contactCountText = (TextView) crm_customer_header
				.findViewById(R.id.contact_count);
		chanceCountText = (TextView) crm_customer_header
				.findViewById(R.id.chance_count);
		orderCountText = (TextView) crm_customer_header
				.findViewById(R.id.order_count);
		chance_linear = (LinearLayout) crm_customer_header
				.findViewById(R.id.cus_chance_linear);
		orderLinear = (LinearLayout) crm_customer_header
				.findViewById(R.id.cus_order_linear);
		contactLinear = (LinearLayout) crm_customer_header
				.findViewById(R.id.cus_contact_linear);
		// Guarded so a repeated call keeps the actions already loaded.
		if(actions==null){
			actions=new ArrayList<Action>();
		}
		moreLinear = (LinearLayout) crm_customer_header
				.findViewById(R.id.crm_more_linear);
	}

	/**
	 * Returns by starting the customer list screen explicitly and finishing, instead of relying on
	 * the back stack.
	 */
	public void backAction() {
		Intent intent = new Intent(this, CrmCustomerActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Requests one page of the customer detail with pagenum, the stored skey and the customer id;
	 * the handler fills the header and appends that page's actions.
	 */
	public void initDate() {
		RequestParams param = new RequestParams();
		param.put("pagenum", String.valueOf(pagenum));
		param.put("skey", MethodUtil.readSkey(this));
		param.put("customerId", String.valueOf(cusId));

		HttpUtil.get(
				MethodUtil.readWebUrl(this)+"/public/android/sales/customerDetail",
				param, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							// Only a response whose "res" is present and equals 0 is applied; any
							// other response changes nothing, including the list's refresh state.
							if (jsonObject != null
									&& !jsonObject.isNull("res")
									&& (jsonObject.getInt("res") == 0)) {
								JSONObject json=jsonObject.getJSONObject("result");
								// total comes from the top level of the response, while every
								// other value comes from "result".
								total = jsonObject.getInt("total");
								attCount = json
										.getInt("attachCount");
								proCount = json.getInt("proCount");

								int contactCount = json
										.getInt("contactCount");
								contactCountText.setText(String
										.valueOf(contactCount));

								int actionCount = json.getInt("actionCount");
								actionCountText.setText(String
										.valueOf(actionCount));

								int orderCount = json.getInt("orderCount");
								orderCountText.setText(String
										.valueOf(orderCount));

								int chanceCount = json.getInt("chanceCount");
								chanceCountText.setText(String
										.valueOf(chanceCount));

								Gson gson = new Gson();

								customer = gson.fromJson(json.getJSONObject(
										"customer").toString(), Customer.class);
								cusNameTextView.setText(customer.getName());
								cusStateBtn.setText(customer
										.getCustomerKindSelect().getName());
								selectedValue = customer
										.getCustomerKindSelect().getValue();
								Type type1 = new TypeToken<List<Action>>() {
								}.getType();
								List<Action> acList =gson.fromJson(
										json.getJSONArray("actions")
												.toString(), type1);
								// Appended, so page 2 lands after page 1 in the same list.
								actions.addAll(acList);
								// A new adapter over the whole accumulated list is built and set
								// after each page.
								actionAdapter = new CrmActionAdapter(
										CrmCustomerDetailActivity.this, actions, cusId, "cusId",0L,null);
								actionListView.setAdapter(actionAdapter);
								actionListView.onRefreshComplete();
							}
						} catch (Exception e) {
							// A parse error is logged and the rest of the page is skipped, so the
							// refresh state stays as it was.
							Log.e("hck", e.toString());
						}
					}

					@Override
					public void onFailure(Throwable e) {
						// Rolls back only above page 1: if page 3 fails, pagenum returns to 2 and
						// the next pull asks for 3 again; a failed page 1 stays 1.
						if (pagenum > 1) {
							pagenum--;
						}
						actionListView.onRefreshComplete();
						Toast.makeText(CrmCustomerDetailActivity.this,
								"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on key-down navigates to the customer list, and the event still goes on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			this.backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		// The popup is inflated anew on every tap, so it shows the counts from the most recent
		// load.
		case R.id.crm_more_linear:
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			popView = inflater.inflate(R.layout.item_crm_pop, null);
			attLinear = (LinearLayout) popView
					.findViewById(R.id.cus_att_linear);
			attTv = (TextView) popView.findViewById(R.id.cus_att_count);
			proLinear = (LinearLayout) popView.findViewById(R.id.cus_pro_linear);
			proTv = (TextView) popView.findViewById(R.id.cus_pro_count);
			attTv.setText(String.valueOf(attCount));
			proTv.setText(String.valueOf(proCount));
			attLinear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent=new Intent(CrmCustomerDetailActivity.this, VisualAttachActivity.class);
					intent.putExtra("id", cusId);
					intent.putExtra("id_name", "cusId");
					intent.putExtra("formCode", "sales_customer");
					startActivity(intent);
					finish();
				}
			});
			proLinear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i=new Intent(CrmCustomerDetailActivity.this,CrmOrdProActivity.class);
					i.putExtra("cusId", cusId);
					startActivity(i);
					finish();
				}
			});
			popWindow = new PopupWindow(popView,
					getResources().getDimensionPixelSize(
							R.dimen.crm_popmenu_width),
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A transparent background drawable is set on the popup.
			popWindow.setBackgroundDrawable(new ColorDrawable(0));
			popWindow.update();
			popWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			popWindow.setTouchable(true);
			popWindow.setOutsideTouchable(true);
			popWindow.setFocusable(true);
			// Drops the popup below the tapped row, shifted down by the crm_popmenu_y dimension.
			popWindow.showAsDropDown(v,0, getResources().getDimensionPixelSize(
					R.dimen.crm_popmenu_y));
			// 点击弹窗外部时关闭
			popWindow.setTouchInterceptor(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch outside the popup closes it and is consumed.
					if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
						popWindow.dismiss();
						return true;
					}
					return false;
				}
			});
			break;
		case R.id.cus_chance_linear:
			intent = new Intent(this, CrmChanceActivity.class);
			intent.putExtra("cusId", cusId);
			startActivity(intent);
			finish();
			break;
		case R.id.cus_order_linear:
			intent = new Intent(this, CrmOrderActivity.class);
			intent.putExtra("cusId", cusId);
			startActivity(intent);
			finish();
			break;
		case R.id.cus_contact_linear:
			intent = new Intent(this, CrmContactActivity.class);
			intent.putExtra("cusId", cusId);
			startActivity(intent);
			finish();
			break;
		// Opens the generic module form for the sales_customer record with operation Constant.SAVE
		// and the detail title.
		case R.id.cus_detail:
			intent = new Intent(this, ModuleInitActivity.class);
			Bundle b = new Bundle();
			b.putLong("id", cusId);
			b.putString("id_name", "cusId");
			b.putString("formCode", "sales_customer");
			b.putInt("operation", Constant.SAVE);
			b.putString("title", getResources().getString(R.string.crm_customer_detail));
			intent.putExtras(b);
			startActivity(intent);
			finish();
			break;
		case R.id.cus_state:
			intent = new Intent(this, CrmSelectOptionActivity.class);
			Bundle bundle = new Bundle();
			// The customer is set only after a successful load, so this tap does nothing until the
			// first page has arrived.
			if (customer == null) {
				break;
			}
			bundle.putLong("id", customer.getId());
			bundle.putString("selectedValue", selectedValue);
			bundle.putString("title", "客户分类");
			bundle.putString("fieldName", "customer_type");
			bundle.putString("formCode", "sales_customer");
			bundle.putString("selectName", "sales_customer_type");
			intent.putExtras(bundle);
			// This branch does not finish the activity, so it stays alive to receive the picker's
			// reply under REQUEST_CODE.
			startActivityForResult(intent, REQUEST_CODE);
			overridePendingTransition(R.anim.settingswindow_in_anim,
					R.anim.settingswindow_out_anim);
			break;
		default:
			break;
		}
		// Runs for every clicked view after the switch, including after a branch has started
		// another screen and finished.
		super.onClick(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not checked: any reply carrying data replaces the kind shown on the
		// button and selectedValue, and no request is sent from here.
		if (requestCode == REQUEST_CODE) {
			if (data != null) {
				String selectedName = data.getStringExtra("selectedName");
				selectedValue = data.getStringExtra("selectedValue");
				cusStateBtn.setText(selectedName);

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
