/*
 * Shows the product list with a name search and leaves for the customer manager page on back.
 * onCreateView looks up the views and posts an unfiltered list request. It then wires the list,
 * left button and refresh to listener classes, and wires the search and cancel buttons and the
 * text watcher to this activity. Typing non-blank text reveals the search and cancel buttons.
 * Search empties the list and reloads with a name filter; cancel hides the buttons, clears the
 * text and reloads unfiltered.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Intent;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.bean.sales.Product;
import com.alvavel.oaclient.http.HttpClient;
import com.alvavel.oaclient.ui.widget.PullToRefreshListView;
import com.alvavel.oaclient.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 产品列表页
 */
public class CrmProductActivity extends BaseActivity{
	PullToRefreshListView listView;
	com.alvavel.oaclient.adapter.sales.ProductListAdapter adapter;
	List<Product> products = null;
	private TopBar topBar;
	private ImageButton leftButton;
	private EditText searchEdit;
	private ImageButton cancelButton;
	private Button searchButton;
	LinearLayout emptyLayout;
	SlidingLinearLayout listLayout;
	int pageNo = 1;
	int loadedCount = 0;
	/**
	 * Last text submitted through the search button, stored even when it is blank.
	 */
	private String keyword = "";
	
	@Override
	public View onCreateView() {
		View mRootView = getLayoutInflater().inflate(R.layout.activity_crm_product, null);
		getIntent();
		initViews(mRootView);
		loadProducts((HashMap<String, String>)null);
		bindListeners();
		return mRootView;
	}
	
	/** 获取视图 **/
	private void initViews(View parent) {
		listView = (PullToRefreshListView) parent.findViewById(R.id.crm_product_list);
		if(products == null) {
			products = new ArrayList<Product>();
		}
		searchEdit = (EditText) parent.findViewById(R.id.pro_search_content);
		cancelButton = (ImageButton) parent.findViewById(R.id.cancel_search);
		searchButton = (Button) parent.findViewById(R.id.product_search_btn);
		
		searchEdit.setHint(getResources().getString(R.string.crm_product_search));
		emptyLayout = (LinearLayout) parent.findViewById(R.id.crm_nodate_linear);
		listLayout = (SlidingLinearLayout) parent.findViewById(R.id.product_list_linear);
		topBar = (TopBar) parent.findViewById(R.id.crm_product_topbar);
		leftButton = topBar.getLeftBtn();
	}
	
	/**
	 * 绑定监听者
	 */
	private void bindListeners() {
		listView.setOnItemClickListener(new CrmProductItemClickListener(this));
		leftButton.setOnClickListener(new CrmProductLeftClickListener(this));
		searchButton.setOnClickListener(CrmProductActivity.this);
		cancelButton.setOnClickListener(CrmProductActivity.this);
		searchEdit.addTextChangedListener(CrmProductActivity.this);
		listView.setonRefreshListener(new CrmProductRefreshListener(this));
	}
	
	public void loadProducts(HashMap<String, String> map) {
		String url = SessionUtil.getServerUrl(this)+"/public/android/sales/prodouctList";
		com.loopj.android.http.RequestParams params;
		if(map != null) {
			params = new com.loopj.android.http.RequestParams(map);
		}
		else {
			params = new com.loopj.android.http.RequestParams();
		}
		params.put("skey", SessionUtil.getSkey(this));
		HttpClient.post(url, params, new CrmProductListCallback(this));
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		String key = searchEdit.getText().toString();
		// The buttons are only ever shown here, never hidden; hiding happens in the cancel branch
		// of onClick. Whitespace-only text such as "  " leaves them as they are.
		if(key != null && !key.trim().equals("")) {
			cancelButton.setVisibility(View.VISIBLE);
			searchButton.setVisibility(View.VISIBLE);
		}
	}
	
	public void goBack() {
		startActivity(new Intent(this, CusRealManagerActivity.class));
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.product_search_btn:
			keyword = searchEdit.getText().toString();
			// A blank keyword sends no request and keeps the current list. With "pump", the map
			// holds name=pump, and the list is emptied and the adapter notified before the
			// filtered request goes out. This relies on adapter already being assigned.
			if(keyword != null && !keyword.trim().equals("")) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("name", keyword);
				products.removeAll(products);
				adapter.notifyDataSetChanged();
				loadProducts(map);
			}
			break;
		case R.id.cancel_search:
			// The buttons are hidden before the text is cleared. Clearing fires afterTextChanged
			// with empty text, which does not show them again.
			cancelButton.setVisibility(View.GONE);
			searchButton.setVisibility(View.GONE);
			searchEdit.setText("");
			products.removeAll(products);
			loadProducts((HashMap<String, String>)null);
			break;
		default:
			break;
		}
		super.onClick(v);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
