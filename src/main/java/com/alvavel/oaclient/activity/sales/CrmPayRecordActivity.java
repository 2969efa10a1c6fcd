/*
 * Lists the payments received against one order and lets the user delete a record or flip its
 * invoiced flag, each acting on the record at index position. onCreateView creates a DataHelper
 * and a transparently framed dialog, reads orderId, cusId and chanceId, and looks up the views. It
 * then posts the first list request and binds the list and top-bar buttons to listener classes
 * that receive this activity. Each request has its own callback class, and back navigation
 * restarts CrmOrderDetailActivity with the stored ids.
 */
package com.alvavel.oaclient.activity.sales;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.bean.sales.PayRecord;
import com.alvavel.oaclient.http.HttpClient;
import com.alvavel.oaclient.ui.widget.PullToRefreshListView;
import com.alvavel.oaclient.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 回款记录
 */
public class CrmPayRecordActivity extends BaseActivity{
	com.alvavel.oaclient.adapter.sales.PayRecordListAdapter adapter;
	com.alvavel.oaclient.data.local.DataHelper helper;
	private TopBar topBar;
	Button actionButton;
	ImageButton rightButton;
	PullToRefreshListView listView;
	LinearLayout emptyLayout;
	private ImageButton leftButton;
	SlidingLinearLayout listLayout;
	List<PayRecord> records = null;
	int pageNo = 1;
	int loadedCount = 0;
	long orderId;
	long cusId;
	long chanceId;
	/**
	 * Selected row index. deleteRecord and toggleInvoice both read records at this index, so it
	 * must lie in 0..size-1 when they run.
	 */
	int position;
	Dialog loadingDialog;
	
	@Override
	public View onCreateView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_crm_pay_record, null);
		helper = new com.alvavel.oaclient.data.local.DataHelper(this);
		loadingDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		Intent intent = getIntent();
		orderId = intent.getLongExtra("orderId", 0);
		cusId = intent.getLongExtra("cusId", 0);
		chanceId = intent.getLongExtra("chanceId", 0);
		initViews(contentView);
		loadRecords((HashMap<String, String>)null);
		bindListeners();
		return contentView;
	}

	/** 获取视图 **/
	private void initViews(View parent) {
		topBar = (TopBar) parent.findViewById(R.id.crm_pay_record_topbar);
		leftButton = topBar.getLeftBtn();
		listView = (PullToRefreshListView) parent.findViewById(R.id.pay_record_listview);
		if(records == null) {
			records = new ArrayList<PayRecord>();
		}
		emptyLayout = (LinearLayout) parent.findViewById(R.id.pay_record_nodate_linear);
		listLayout = (SlidingLinearLayout) parent.findViewById(R.id.pay_record_linear);
		rightButton = topBar.getRightBtn();
	}
	
	/**
	 * 绑定监听者
	 */
	private void bindListeners() {
		listView.setOnItemClickListener(new CrmPayRecordItemClickListener(this));
		rightButton.setOnClickListener(new CrmPayRecordRightClickListener(this));
		leftButton.setOnClickListener(new CrmPayRecordLeftClickListener(this));
		listView.setonRefreshListener(new CrmPayRecordRefreshListener(this));
	}
	
	final void deleteRecord() {
		String url = SessionUtil.getServerUrl(this)+"/public/visual/module_del.jsp";
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("skey", SessionUtil.getSkey(this));
		// sales_ord_huikuan is the form that both delete and edit target here, distinct from
		// sales_ord_pay_plan used for plans; the id is the record's own id.
		params.put("formCode", "sales_ord_huikuan");
		params.put("id", String.valueOf(records.get(position).getId()));
		HttpClient.post(url, params, new CrmPayRecordDeleteCallback(this));
	}
	
	/** 切换当前回款记录的开票状态 **/
	final void toggleInvoice() {
		String url = SessionUtil.getServerUrl(this)+"/public/android/visual/editModule";
		PayRecord record = records.get(position);
		boolean isInvoice = record.isInvoice();
		// Inverts the current flag: an invoiced record sends "否", and one not invoiced sends "是".
		// The callback receives the value from before the toggle, for example true for a record
		// that was invoiced.
		String invoiceString = isInvoice ? "否" : "是";
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("skey", SessionUtil.getSkey(this));
		params.put("formCode", "sales_ord_huikuan");
		params.put("id", String.valueOf(record.getId()));
		params.put("fieldsMap['is_fp']", invoiceString);
		HttpClient.post(url, params, new CrmPayRecordInvoiceCallback(this, isInvoice));
	}
	
	public void loadRecords(HashMap<String, String> map) {
		String url = SessionUtil.getServerUrl(CrmPayRecordActivity.this)+"/public/android/sales/salesOrdPayRecordList";
		com.loopj.android.http.RequestParams params;
		if(map != null) {
			params = new com.loopj.android.http.RequestParams(map);
		}
		else {
			params = new com.loopj.android.http.RequestParams();
		}
		// Set after copying the caller's map, so these two keys always carry the session key and
		// this order's id.
		params.put("skey", SessionUtil.getSkey(this));
		params.put("orderId", String.valueOf(orderId));
		HttpClient.post(url, params, new CrmPayRecordListCallback(this));
	}
	
	public void goBack() {
		// Returns only when an order id is known; otherwise the back key falls through to the base
		// class alone.
		if(orderId != 0) {
			Intent intent = new Intent(CrmPayRecordActivity.this, CrmOrderDetailActivity.class);
			intent.putExtra("orderId", orderId);
			if(cusId != 0) {
				intent.putExtra("cusId", cusId);
			}
			if(chanceId != 0) {
				intent.putExtra("chanceId", chanceId);
			}
			startActivity(intent);
			finish();
		}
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
