/*
 * Shows the customer list, with a dropdown menu on the title, expandable filter tabs and a name
 * search. createView runs initViews, which finds the views, sets up the title icon and the
 * dropdown and sends the first list request, and then bindListeners. loadCustomers POSTs any
 * filter entries together with action, pagenum and skey to customerList, and
 * CustomerListResponseHandler gets the reply. The activity itself handles clicks and text changes
 * for the search views. The three customer option codes are requested again on every resume.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.adapter.sales.CustomerAdapter;
import com.alvavel.oaclient.bean.sales.Column;
import com.alvavel.oaclient.bean.sales.Customer;
import com.alvavel.oaclient.net.HttpClient;
import com.alvavel.oaclient.ui.widget.DropdownMenu;
import com.alvavel.oaclient.ui.widget.PullToRefreshListView;
import com.alvavel.oaclient.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.ui.widget.expandtabview.ExpandTabHelper;
import com.alvavel.oaclient.ui.widget.expandtabview.ExpandTabView;
import com.alvavel.oaclient.util.AppConstants;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CrmCustomerActivity extends BaseActivity{
	PullToRefreshListView customerList;
	
	CustomerAdapter listHolder;
	
	List<Customer> customers =null;
	
	/**
	 * The two labels passed to the title's DropdownMenu.
	 */
	String[] menuItems = {"我的客户", "客户管理"};
	
	private ImageButton rightButton;
	
	private ImageButton leftButton;
	
	private TopBar topBar;
	
	/**
	 * Sent as "pagenum" with every list request.
	 */
	int pageNum = 1;
	
	int menuIndex = 0;
	
	TextView titleText;
	
	DropdownMenu dropdownMenu;
	
	ExpandTabView expandTabView;
	
	ArrayList<View> tabViews = new ArrayList<View>();
	
	List<Column> columns = new ArrayList<Column>();
	
	ExpandTabHelper tabHelper;
	
	/**
	 * Sent as the "action" parameter with every list request.
	 */
	String action = "";
	
	private LinearLayout searchClickLayout;
	
	private LinearLayout searchLayout;
	
	private LinearLayout conditionLayout;
	
	private EditText searchInput;
	
	private ImageButton cancelSearchButton;
	
	private Button searchButton;
	
	/**
	 * Text of the search input, read when the search button is pressed. A non-blank value is sent
	 * as the "name" filter.
	 */
	private String keyword;
	
	LinearLayout noDataLayout;
	
	TextView dataContextText;
	
	SlidingLinearLayout contentLayout;
	
	private void initViews(View view){
		customerList = (PullToRefreshListView) view.findViewById(R.id.crm_customer_list);
		searchInput = (EditText) view.findViewById(R.id.pro_search_content);
		cancelSearchButton = (ImageButton) view.findViewById(R.id.cancel_search);
		searchButton = (Button) view.findViewById(R.id.product_search_btn);
		searchInput.setHint(getResources().getString(R.string.crm_customer_search));
		topBar = (TopBar) view.findViewById(R.id.crm_customer_topbar);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		// Created only when null, so the same list object stays shared with whatever reads it
		// later.
		if (customers == null) {
            customers = new ArrayList<Customer>();
        }
		expandTabView = (ExpandTabView) view.findViewById(R.id.expandTabView);
		searchLayout = (LinearLayout) view.findViewById(R.id.search_linear);
		conditionLayout = (LinearLayout) view.findViewById(R.id.search_condition_linear);
		searchClickLayout = (LinearLayout) view.findViewById(R.id.search_click_linear);
		noDataLayout = (LinearLayout) view.findViewById(R.id.crm_nodate_linear);
		dataContextText = (TextView) view.findViewById(R.id.data_context_tv);
		contentLayout = (SlidingLinearLayout) view.findViewById(R.id.cus_content_linear);
		titleText = topBar.getTitle();
		Drawable drawable = getResources().getDrawable(R.drawable.down_menu_normal);
		// setCompoundDrawables uses the drawable's own bounds, so the icon must be given a size
		// (15 by 15 pixels) first or it would not be drawn.
		drawable.setBounds(0, 0, 15, 15);
		titleText.setCompoundDrawables(null, null, drawable, null);
		titleText.setCompoundDrawablePadding(5);
		dropdownMenu = new DropdownMenu(CrmCustomerActivity.this);
		dropdownMenu.setItems(menuItems);
		// The first page, with no filters, is requested during view setup, before bindListeners
		// has run.
		loadCustomers((HashMap<String, String>) null);
	}
	
	private void bindListeners(){
		rightButton.setOnClickListener(new CustomerRightButtonListener(this));
		
		dropdownMenu.setOnMenuItemClickListener(new CustomerMenuItemListener(this));
		
		titleText.setOnClickListener(new CustomerTitleClickListener(this));
		
		// These three clicks go to onClick below, and text changes in the search input go to
		// afterTextChanged.
		searchClickLayout.setOnClickListener(this);
		cancelSearchButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		searchInput.addTextChangedListener(this);
		
		leftButton.setOnClickListener(new CustomerBackClickListener(this));
		
		customerList.setOnItemClickListener(new CustomerItemClickListener(this));
		
		customerList.setonRefreshListener(new CustomerRefreshListener(this));
	}
	
	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_crm_customer,
				null);
		initViews(view);
		bindListeners();
		return view;
	}
	
	public void loadCustomers(HashMap<String, String> filterMap){
		String url = SessionUtil.getServerUrl(this)+"/public/android/sales/customerList";
		com.loopj.android.http.RequestParams params = null;
		// The filter entries form the base parameters. action, pagenum and skey are put
		// afterwards, so they override any filter entry with the same key.
		if(filterMap != null){
			params = new com.loopj.android.http.RequestParams(filterMap);
		}else{
			params = new com.loopj.android.http.RequestParams();
		}
		params.put("action", action);
		params.put("pagenum", String.valueOf(pageNum));
		params.put("skey",SessionUtil.getSessionKey(this));
		// The list is sent as a POST, while loadOptions uses a GET.
		HttpClient.post(url, params, new CustomerListResponseHandler(this));
	}
	
	@Override
	public void afterTextChanged(Editable arg0) {
		String searchValue = searchInput.getText().toString();
		// Only non-blank text shows the cancel and search buttons and sets the button label to
		// "search". Clearing the text leaves them as they were.
		if(searchValue != null && !searchValue.trim().equals("")){
			cancelSearchButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
			searchButton.setText(getResources().getString(R.string.search));
		}
	}
	
	public void loadOptions(){
		String url = SessionUtil.getServerUrl(this)+"/public/android/visual/basicOption";
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("skey",SessionUtil.getSessionKey(this));
		// The three customer option codes are joined with commas and fetched in a single request.
		params.put("codes",AppConstants.FIRST_CUSTOMER_OPTION_CODE+","+AppConstants.SECOND_CUSTOMER_OPTION_CODE+","+AppConstants.THIRD_CUSTOMER_OPTION_CODE);
		HttpClient.get(url, params, new CustomerOptionResponseHandler(this));
	}
	
	public void returnToRealManager(){
		Intent it = new Intent(this, CusRealManagerActivity.class);
		startActivity(it);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.search_click_linear:
			// Opening the search swaps the condition bar for the search bar and closes any open
			// filter tab popup.
			searchLayout.setVisibility(View.VISIBLE);
			conditionLayout.setVisibility(View.GONE);
			expandTabView.dismissPopup();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.product_search_btn:
			keyword = searchInput.getText().toString();
			// An empty search with the button in cancel state closes the search bar and reloads the full list
			if(searchButton.getText().equals(getResources().getString(R.string.cancel)) && (keyword == null || keyword.trim().equals(""))){
				searchLayout.setVisibility(View.GONE);
				conditionLayout.setVisibility(View.VISIBLE);
				// Removing the list's own elements empties it before the new request is sent.
				customers.removeAll(customers);
				loadCustomers(null);
				break;
			}
			// A blank keyword while the button still reads "search" falls through here and does
			// nothing.
			if(keyword != null && !keyword.trim().equals("")){
				HashMap<String, String> filterMap = new HashMap<String, String>();
				filterMap.put("name", keyword);
				customers.removeAll(customers);
				loadCustomers(filterMap);
			}
			break;
		case R.id.cancel_search:
			// Cancel clears the input and relabels the button "cancel". Pressing the button next
			// with an empty input then takes the close-and-reload branch above.
			searchButton.setText(getResources().getString(R.string.cancel));
			searchInput.setHint(getResources().getString(R.string.crm_customer_search));
			searchInput.setText("");
			break;
		}
		super.onClick(v);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The down event of the back key opens CusRealManagerActivity and finishes this screen,
		// and the event is still passed to the base class.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			returnToRealManager();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, including the first one, so the filter options are requested each
		// time the screen comes back.
		loadOptions();
		super.onResume();
	}
}
