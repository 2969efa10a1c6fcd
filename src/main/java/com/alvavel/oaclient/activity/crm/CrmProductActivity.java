/*
 * Shows a paged, searchable list of CRM products loaded from the server. getView binds the views,
 * asks for page 1 and wires the listeners. initDate posts the current proName and pagenum and adds
 * each returned page to productList. It also stores the server's total, which later decides
 * whether load-more asks for another page. Search, cancel and pull-to-refresh reset pagenum to 1
 * and empty productList before asking again; load-more raises pagenum, and a failed request lowers
 * it back. Tapping a row opens the detail screen and closes this one.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.crm.CrmProductAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.Product;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CrmProductActivity extends BaseActivity implements XListView.IXListViewListener{

	private TopBar crm_product_topbar;
	private Button leftBtn;
	private XListView productListView;
	private Handler mHandler;
	private EditText proSearchEditText;
	private ImageButton cancelSearchBtn;
	private Button proSearchBtn;
	private SlidingLinearLayout productContentLinear;
	private LinearLayout noContentLinear;
	/**
	 * Only list that holds the rows; the adapter is built over this same instance, so clearing or
	 * adding to it changes what the list view shows after notifyDataSetChanged.
	 */
	private List<Product> productList = null;
	private CrmProductAdapter productAdapter;
	
	/**
	 * Page number sent as "pagenum", starting at 1.
	 */
	private int pagenum = 1;
	/**
	 * Item count reported by the last successful response; onLoadMore compares productList.size()
	 * against it.
	 */
	private int total = 0;
	/**
	 * Search text sent as "name"; the empty string asks for the unfiltered list.
	 */
	private String proName = "";
	@Override
	public View getView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_crm_product, null);
		
		// Must run first: it creates productList and the views that setListener and the response
		// callback use.
		findViewById(contentView);
		
		initDate();
		setListener();
		return contentView;
	}
	private void findViewById(View contentView) {

		productListView = (XListView) contentView.findViewById(R.id.crm_product_list);
		
		mHandler = new Handler();
		// Turns on the footer whose pull calls onLoadMore.
		productListView.setPullLoadEnable(true);
		productListView.setXListViewListener(this);
		// productList is created only once, so the adapter never ends up holding a list the
		// activity no longer fills.
		if (productList == null) {
			productList = new ArrayList<Product>();
		}
		
		proSearchEditText = (EditText) contentView.findViewById(R.id.pro_search_content);
		cancelSearchBtn = (ImageButton) contentView.findViewById(R.id.cancel_search);
		proSearchBtn = (Button) contentView.findViewById(R.id.product_search_btn);
		proSearchEditText.setHint(getResources().getString(R.string.crm_product_search));
		
		noContentLinear = (LinearLayout) contentView.findViewById(R.id.crm_nodate_linear);
		productContentLinear = (SlidingLinearLayout) contentView.findViewById(R.id.product_list_linear);
		
		crm_product_topbar = (TopBar) contentView.findViewById(R.id.crm_product_topbar);
		leftBtn = crm_product_topbar.getLeftBtn();
	}
	private void setListener() {
		productListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// the list view has a header row, so positions are shifted by one
				int location = position  - 1;
				Intent intent = new Intent(CrmProductActivity.this, CrmProductDetailActivity.class);
				// With the header row, tapping position 1 reads productList item 0.
				intent.putExtra("proId", productList.get(location).getId());
				intent.putExtra("proName", productList.get(location).getProName());
				startActivity(intent);
				// This screen is closed; the detail screen's backAction starts it again, which
				// reloads from page 1.
				finish();
			}
		});
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				backAction();
			}
		});
		// Both buttons go to onClick below, which tells them apart by view id.
		proSearchBtn.setOnClickListener(this);
		cancelSearchBtn.setOnClickListener(this);
		// The activity itself watches the search box; only afterTextChanged does anything.
		proSearchEditText.addTextChangedListener(this);
	}
	
	/**
	 * Sends skey, name and pagenum; the response is handled asynchronously, so callers return
	 * before productList changes.
	 */
	public void initDate() {
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("name", proName);
		params.put("pagenum", String.valueOf(pagenum));
		String url = MethodUtil.readWebUrl(this) + "/public/android/sales/prodouctList";
		HttpUtil.post(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject data) {
				try {
					if (data != null) {
						if (!data.isNull("res")) {
							int res = data.getInt("res");
							if (res == 0) {
								total = data.getInt("total");
								JSONObject jsonObjcect = data.getJSONObject("result");
								// A TypeToken is needed because Gson cannot learn the element type
								// of a generic List at runtime.
								Type type = new TypeToken<List<Product>>() {}.getType();
								Gson gson = new Gson();
								List<Product> productListed = gson.fromJson(jsonObjcect.getJSONArray("products").toString(), type);
								// Each page is appended, so productList must be emptied before a
								// new first page is requested. One adapter is built over the
								// accumulated list and is notified on later pages.
								productList.addAll(productListed);
								
								// The panel choice looks at all rows gathered so far, so an empty
								// later page keeps earlier rows on screen.
								if (productList != null && productList.size() > 0) {
									noContentLinear.setVisibility(View.GONE);
									productContentLinear.setVisibility(View.VISIBLE);
									if (productAdapter == null) {
										productAdapter = new CrmProductAdapter(CrmProductActivity.this, productList);
										productListView.setAdapter(productAdapter);
									} else {
										productAdapter.notifyDataSetChanged();
									}
								} else {
									noContentLinear.setVisibility(View.VISIBLE);
									productContentLinear.setVisibility(View.GONE);
								}
							} else if (res == -1) {
								// Only res -1 gets a message; any other non-zero res leaves the
								// screen unchanged.
								Toast.makeText(CrmProductActivity.this, "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
							}
						}
					} else {
						Toast.makeText(CrmProductActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					// A missing key or wrong type in the JSON lands here and shows the same
					// message as a null body.
					Log.e("hck", e.toString());
					Toast.makeText(CrmProductActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(Throwable arg2) {
				// Undoes the increment from onLoadMore so the next pull asks for the same page:
				// pagenum 3 fails, drops to 2, and the next load-more asks for 3 again. Page 1
				// never drops to 0.
				if (pagenum > 1) {
					pagenum--;
				}
				Toast.makeText(CrmProductActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
			}
		});

	}
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.cancel_search:
			// Clearing the text also fires afterTextChanged, which does nothing for blank text, so
			// the buttons stay hidden.
			cancelSearchBtn.setVisibility(View.GONE);
			proSearchBtn.setVisibility(View.GONE);
			proSearchEditText.setText("");
			proName = "";
			pagenum = 1;
			productList.removeAll(productList);
			initDate();
			break;
		case R.id.product_search_btn:
			String seachStr = proSearchEditText.getText().toString();
			// proName is updated only when the input is not blank. Otherwise nothing is cleared or
			// requested.
			if (seachStr != null && !seachStr.trim().equals("")) {		
				proName = seachStr;
				pagenum = 1;
				this.productList.removeAll(productList);
				if (productAdapter != null) {
					productAdapter.notifyDataSetChanged();
				}
				initDate();
			}
			break;
		}
		
		// Runs after this switch, so BaseActivity's own handling still sees every click.
		super.onClick(v);
	}
	public void backAction() {
		Intent intent = new Intent(this, CusRealManagerActivity.class);
		startActivity(intent);
		finish();
	}
	/**
	 * Stops both the header and footer spinners; the refresh and load-more paths call it right
	 * after starting the request, not when the response arrives.
	 */
	private void onLoad() {
		productListView.stopRefresh();
		productListView.stopLoadMore();
		productListView.setRefreshTime("刚刚");
	}
	@Override
	public void onRefresh() {
		// The delay runs on the main thread through mHandler, which onDestroy empties.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pagenum = 1;
				// Rows vanish at once; page 1 fills the same list when it returns.
				productList.clear();
				if (productAdapter != null) {
					productAdapter.notifyDataSetChanged();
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
				// With total 25 and 20 rows loaded, a new page is asked for; at 25 rows the
				// spinner just stops.
				if (productList.size() < total) {
					pagenum++;
					initDate();
				}	
				onLoad();
			}
		}, 2000);
	}
	@Override
	public void afterTextChanged(Editable s) {
		String seachStr = proSearchEditText.getText().toString();
		// Shows the buttons but never hides them; only the cancel branch of onClick hides them.
		if (seachStr != null && !seachStr.trim().equals("")) {
			cancelSearchBtn.setVisibility(View.VISIBLE);
			proSearchBtn.setVisibility(View.VISIBLE);
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// backAction opens the previous screen and finishes this one, and the key event still goes
		// on to super.
		if(keyCode == KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// A refresh still waiting out its delay must not run on the closed screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
