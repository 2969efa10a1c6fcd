/*
 * Shows one customer's detail and its action list. The header holds links to contacts, chances,
 * orders, the full customer form and the customer-type choice. createView reads cusId, finds the
 * header views inside CustomerListView's header, binds clicks, and GETs customerDetail with
 * pagenum, skey and customerId. Most header clicks start another screen and finish this one,
 * passing cusId along. The type choice is made in CrmSelectOptionActivity and returns through
 * request code 1500. A "more" popup shows the attachment and product counts held in attCount and
 * proCount. Back returns to CrmCustomerActivity.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.adapter.sales.ActionAdapter;
import com.alvavel.oaclient.bean.sales.Action;
import com.alvavel.oaclient.bean.sales.Customer;
import com.alvavel.oaclient.net.HttpClient;
import com.alvavel.oaclient.ui.widget.crm.CustomerListView;
import com.alvavel.oaclient.util.AppConstants;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.List;

public class CrmCustomerDetailActivity extends BaseActivity {
	long cusId;
	TextView nameText;
	CustomerListView customerList;
	ActionAdapter adapter;
	/**
	 * The state button ignores clicks while this is still null.
	 */
	Customer customer;
	List<Action> actions;
	
	int pageNum = 1;
	
	
	/**
	 * Value code of the customer type currently chosen. It is passed to the selection screen and
	 * replaced by that screen's result.
	 */
	String selectedValue;
	
	int pageIndex = 0;
	
	private LinearLayout headerLayout;
	
	private ImageButton detailButton;
	
	private TopBar topBar;
	
	private ImageButton leftButton;
	
	Button stateButton;
	
	TextView actionCountText;
	
	TextView contactCountText;
	
	TextView chanceCountText;
	
	TextView orderCountText;
	
	private LinearLayout chanceLayout;
	
	private LinearLayout orderLayout;
	
	private LinearLayout contactLayout;
	
	private LinearLayout moreLayout;
	
	private View popupView;
	
	PopupWindow popupWindow;
	
	private TextView attCountText;
	
	private TextView proCountText;
	
	private LinearLayout attLayout;
	
	private LinearLayout proLayout;
	
	/**
	 * attCount and proCount are read only when the "more" popup is built, so the popup shows the
	 * values current at the moment of the tap.
	 */
	int attCount;
	
	int proCount;
	
	
	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_crm_cus_detail,
				null);
		Intent it = getIntent();
		// The value is 0 when the "cusId" extra is absent, and it is sent as customerId in
		// loadDetail.
		cusId = it.getLongExtra("cusId",0);
		findViewById(view);
		bindListeners();
		loadDetail();
		return view;
	}
	
	public void bindListeners(){
		// Detail, more, state, chance, order and contact clicks all go to onClick. Refresh and
		// back use their own listener objects.
		detailButton.setOnClickListener(this);
		customerList.setonRefreshListener(new CustomerDetailRefreshListener(this));
		
		leftButton.setOnClickListener(new CustomerDetailBackClickListener(this));
		
		moreLayout.setOnClickListener(this);
		
		stateButton.setOnClickListener(this);
		
		chanceLayout.setOnClickListener(this);
		
		orderLayout.setOnClickListener(this);
		
		contactLayout.setOnClickListener(this);
	}
	
	public void returnToCustomers(){
		Intent it = new Intent(this, CrmCustomerActivity.class);
		startActivity(it);
		finish();
	}
	
	public void loadDetail(){
		String url = SessionUtil.getServerUrl(this)+"/public/android/sales/customerDetail";
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("pagenum", String.valueOf(pageNum));
		params.put("skey",SessionUtil.getSessionKey(this));
		params.put("customerId",String.valueOf(cusId));
		HttpClient.get(url, params, new CustomerDetailResponseHandler(this));
	}
	
	public void findViewById(View view){
		customerList = (CustomerListView) view.findViewById(R.id.crm_action_list);
		headerLayout = customerList.headerView;
		topBar = (TopBar) view.findViewById(R.id.topbar_cus_detail);
		leftButton = topBar.getLeftBtn();
		nameText = (TextView) headerLayout.findViewById(R.id.cus_detail_name);
		detailButton = (ImageButton) headerLayout.findViewById(R.id.cus_detail);
		stateButton = (Button) headerLayout.findViewById(R.id.cus_state);
		actionCountText = (TextView) headerLayout.findViewById(R.id.action_count);
		contactCountText = (TextView) headerLayout.findViewById(R.id.contact_count);
		chanceCountText = (TextView) headerLayout.findViewById(R.id.chance_count);
		orderCountText = (TextView) headerLayout.findViewById(R.id.order_count);
		chanceLayout = (LinearLayout) headerLayout.findViewById(R.id.cus_chance_linear);
		orderLayout = (LinearLayout) headerLayout.findViewById(R.id.cus_order_linear);
		contactLayout = (LinearLayout) headerLayout.findViewById(R.id.cus_contact_linear);
		// The list is created only when it is still null, so an existing one is kept.
		if (actions == null) {
            actions = new ArrayList<Action>();
        }
		moreLayout = (LinearLayout) headerLayout.findViewById(R.id.crm_more_linear);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		// Result of the customer type selection started from the state button
		case 1500:
			// A result without an Intent leaves both the button text and selectedValue unchanged.
			if (data != null) {
				String selectedValue = data.getStringExtra("selectedName");
				this.selectedValue = data.getStringExtra("selectedValue");
				// The button shows the selected name, while the field keeps the matching value for
				// the next selection.
				stateButton.setText(selectedValue);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.cus_detail:
			// The generic module screen opens in detail mode for form "sales_customer", keyed by
			// this id under the name "cusId", and this screen finishes.
			Intent intent=new Intent(this,ModuleInitActivity.class);
			Bundle bundle = new Bundle();
			bundle.putLong("id",cusId);
			bundle.putString("id_name","cusId");
			bundle.putString("formCode","sales_customer");
			bundle.putInt("operation",AppConstants.DETAIL_OPERATION);
			bundle.putString("title", getResources().getString(R.string.crm_customer_detail));
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		case R.id.cus_state:
			// Opening the type selection needs the loaded customer's id, so the click is ignored
			// until customer is set.
			if (customer == null) {
				break;
			}
			Intent it = new Intent(CrmCustomerDetailActivity.this , CrmSelectOptionActivity.class);
			Bundle bundle2 = new Bundle();
			bundle2.putLong("id",customer.getId());
			bundle2.putString("selectedValue", selectedValue);
			bundle2.putString("title","客户分类");
			bundle2.putString("fieldName","customer_type");
			bundle2.putString("formCode","sales_customer");
			bundle2.putString("selectName", "sales_customer_type");
			it.putExtras(bundle2);
			// Request code 1500 is the case onActivityResult handles for the returned type.
			startActivityForResult(it,1500);
			overridePendingTransition(R.anim.settingswindow_in_anim, R.anim.settingswindow_out_anim);
			break;
		case R.id.cus_contact_linear:
			Intent it3 = new Intent(this ,CrmContactActivity.class);
			// The contact, chance and order lists each receive cusId, and this screen finishes
			// after starting them.
			it3.putExtra("cusId",cusId);
			startActivity(it3);
			finish();
			break;
		case R.id.cus_chance_linear:
			Intent it1 = new Intent(this ,CrmChanceActivity.class);
			it1.putExtra("cusId",cusId);
			startActivity(it1);
			finish();
			break;
		case R.id.cus_order_linear:
			Intent it2 = new Intent(this ,CrmOrderActivity.class);
			it2.putExtra("cusId",cusId);
			startActivity(it2);
			finish();
			break;
		case R.id.crm_more_linear:
			LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The popup and its views are built fresh on every tap, and the fields are reassigned
			// each time.
			popupView = mLayoutInflater.inflate(R.layout.item_crm_pop, null);
			attLayout = (LinearLayout) popupView.findViewById(R.id.cus_att_linear);
			attCountText = (TextView) popupView.findViewById(R.id.cus_att_count);
			proLayout = (LinearLayout) popupView.findViewById(R.id.cus_pro_linear);
			proCountText = (TextView) popupView.findViewById(R.id.cus_pro_count);
			attCountText.setText(String.valueOf(attCount));
			proCountText.setText(String.valueOf(proCount));
			attLayout.setOnClickListener(new CustomerAttachClickListener(this));
			proLayout.setOnClickListener(new CustomerProductClickListener(this));
			// The width comes from a dimension resource, and the height wraps the content.
			popupWindow = new PopupWindow(popupView, getResources().getDimensionPixelSize(R.dimen.crm_popmenu_width), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background drawable is set so that, together with outside touchability, a tap
			// outside the popup dismisses it.
			popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupWindow.update();
			popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			// The popup drops below the tapped "more" row, shifted down by a dimension resource.
			popupWindow.showAsDropDown(v, 0, getResources().getDimensionPixelSize(R.dimen.crm_popmenu_y));
			popupWindow.setTouchInterceptor(new CustomerPopupTouchListener(this));
			break;			
		}
		super.onClick(v);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The down event of the back key reopens the customer list and finishes this screen, and
		// the event still reaches the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			returnToCustomers();
		}
		return super.onKeyDown(keyCode, event);
	}
}
