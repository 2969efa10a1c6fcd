/*
 * Shows one order, fetched by the orderId extra, and acts as the hub to its products, payment
 * plans, payment records, its full form and a picker for its status. onCreateView reads cusId,
 * orderId and chanceId, looks up the header views, binds clicks, then sends a GET whose response
 * goes to CrmOrderDetailCallback. Each sub-page is started with the same ids and this activity
 * finishes, so those pages come back by starting a fresh detail page. The back key returns to
 * CrmOrderActivity the same way. The status picker is the exception: it is started for a result
 * and this screen stays open to receive it.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.bean.sales.Order;
import com.alvavel.oaclient.http.HttpClient;
import com.alvavel.oaclient.util.AppConstants;
import com.alvavel.oaclient.util.SessionUtil;

/**
 * 订单详情页
 */
public class CrmOrderDetailActivity extends BaseActivity{
	private LinearLayout headerLayout;
	Button stateButton;
	TextView nameText;
	private ImageButton detailButton;
	private LinearLayout productLayout;
	private LinearLayout payPlanLayout;
	private LinearLayout payRecordLayout;
	private TopBar topBar;
	private ImageButton leftButton;
	private LinearLayout attachLayout;
	TextView productCountText;
	TextView attachCountText;
	TextView payRecordCountText;
	TextView payPriceText;
	private long cusId;
	private long orderId;
	private long chanceId;
	/**
	 * The status picker needs this order's id; while it is null, tapping the status button does
	 * nothing.
	 */
	Order order;
	/**
	 * Value of the status last picked, handed back to the picker on its next launch; null until a
	 * pick returns.
	 */
	String selectedValue;
	@Override
	public View onCreateView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_crm_order_detail, null);
		Intent intent = getIntent();
		cusId = intent.getLongExtra("cusId", 0);
		orderId = intent.getLongExtra("orderId", 0);
		// The fallback is the field's current value, which is 0 on a fresh instance since nothing
		// has set it before this line.
		chanceId = intent.getLongExtra("chanceId", chanceId);
		findViewById(contentView);
		bindListeners();
		loadDetail();
		return contentView;
	}
	
	public void bindListeners() {
		// The detail button, the three header sections and the status button all route to this
		// activity's onClick; only the left button has its own listener class.
		detailButton.setOnClickListener(this);
		payRecordLayout.setOnClickListener(this);
		payPlanLayout.setOnClickListener(this);
		productLayout.setOnClickListener(this);
		stateButton.setOnClickListener(this);
		leftButton.setOnClickListener(new CrmOrderDetailLeftClickListener(this));
		
	}
	
	public void backToOrderList() {
		Intent intent = new Intent(CrmOrderDetailActivity.this, CrmOrderActivity.class);
		// Both ids are passed even when 0; CrmOrderActivity reads 0 as absent, so the list comes
		// back with the same scope it had.
		intent.putExtra("cusId", cusId);
		intent.putExtra("chanceId", chanceId);
		startActivity(intent);
		finish();
	}
	
	public void loadDetail() {
		String url = SessionUtil.getServerUrl(this)+"/public/android/sales/orderDetail";
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("skey", SessionUtil.getSkey(this));
		params.put("orderId", String.valueOf(orderId));
		HttpClient.get(url, params, new CrmOrderDetailCallback(this));
	}
	
	public void findViewById(View contentView) {
		topBar = (TopBar) contentView.findViewById(R.id.topbar_order_detail);
		leftButton = topBar.getLeftBtn();
		headerLayout = (LinearLayout) contentView.findViewById(R.id.ord_header);
		nameText = (TextView) headerLayout.findViewById(R.id.order_name);
		detailButton = (ImageButton) headerLayout.findViewById(R.id.order_detail);
		stateButton = (Button) headerLayout.findViewById(R.id.order_state);
		productLayout = (LinearLayout) headerLayout.findViewById(R.id.order_product_linear);
		productCountText = (TextView) headerLayout.findViewById(R.id.ord_pro_count);
		payPlanLayout = (LinearLayout) headerLayout.findViewById(R.id.pay_plan_linear);
		payRecordLayout = (LinearLayout) headerLayout.findViewById(R.id.pay_record_linear);
		attachCountText = (TextView) headerLayout.findViewById(R.id.order_attach_count);
		attachLayout = (LinearLayout) headerLayout.findViewById(R.id.order_attach_linear);
		payRecordCountText = (TextView) contentView.findViewById(R.id.pay_record_count);
		payPriceText = (TextView) contentView.findViewById(R.id.pay_price_detail);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// 选择订单状态返回
		case 1510:
			if(data != null) {
				String name = data.getStringExtra("selectedName");
				selectedValue = data.getStringExtra("selectedValue");
				stateButton.setText(name);
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.order_state:
			Intent propIntent = new Intent(CrmOrderDetailActivity.this, CrmSelectOptionActivity.class);
			Bundle propBundle = new Bundle();
			Order clickedOrder = order;
			if (clickedOrder == null) {
				// Leaves the switch without starting the picker, but super.onClick still runs
				// below.
				break;
			}
			propBundle.putLong("id", clickedOrder.getId());
			propBundle.putString("selectedValue", selectedValue);
			propBundle.putString("title", "订单状态");
			propBundle.putString("fieldName", "status");
			propBundle.putString("selectName", "sales_order_state");
			propBundle.putString("formCode", "sales_order");
			propIntent.putExtras(propBundle);
			startActivityForResult(propIntent, 1510);
			overridePendingTransition(R.anim.settingswindow_in_anim,R.anim.settingswindow_out_anim);
			break;
		case R.id.order_product_linear:
			Intent proIntent = new Intent(CrmOrderDetailActivity.this,CrmOrdProActivity.class);
			proIntent.putExtra("orderId", orderId);
			// Ids are added only when non-zero, so a target that reads them with a 0 default sees
			// the same value either way.
			if(cusId != 0) {
				proIntent.putExtra("cusId", cusId);
			}
			if(chanceId != 0) {
				proIntent.putExtra("chanceId", chanceId);
			}
			startActivity(proIntent);
			// Finishing drops this page from the back stack; the target's goBack, as in
			// CrmPayPlanActivity, starts a new detail page with orderId, cusId and chanceId.
			finish();
			break;
		case R.id.pay_plan_linear:
			Intent planIntent = new Intent(CrmOrderDetailActivity.this,CrmPayPlanActivity.class);
			planIntent.putExtra("orderId", orderId);
			if(cusId != 0) {
				planIntent.putExtra("cusId", cusId);
			}
			if(chanceId != 0) {
				planIntent.putExtra("chanceId", chanceId);
			}
			startActivity(planIntent);
			finish();
			break;
		case R.id.pay_record_linear:
			Intent recordIntent = new Intent(CrmOrderDetailActivity.this,CrmPayRecordActivity.class);
			recordIntent.putExtra("orderId", orderId);
			if(cusId != 0) {
				recordIntent.putExtra("cusId", cusId);
			}
			if(chanceId != 0) {
				recordIntent.putExtra("chanceId", chanceId);
			}
			startActivity(recordIntent);
			finish();
			break;
		case R.id.order_detail:
			Intent orderIntent = new Intent(CrmOrderDetailActivity.this, ModuleInitActivity.class);
			Bundle orderBundle = new Bundle();
			orderBundle.putLong("id", orderId);
			orderBundle.putString("id_name", "orderId");
			orderBundle.putString("formCode", "sales_order");
			// Opens the order's own form in view mode. The customer goes in as
			// relate_id2/relate_name2 and the opportunity as relate_id/relate_name, each only when
			// non-zero.
			orderBundle.putInt("operation", AppConstants.OPERATION_VIEW);
			orderBundle.putString("title", "订单详细资料");
			if(cusId != 0) {
				orderBundle.putLong("relate_id2", cusId);
				orderBundle.putString("relate_name2", "cusId");
			}
			if(chanceId != 0) {
				orderBundle.putLong("relate_id", chanceId);
				orderBundle.putString("relate_name", "chanceId");
			}
			orderIntent.putExtras(orderBundle);
			startActivity(orderIntent);
			finish();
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
			backToOrderList();
		}
		return super.onKeyDown(keyCode, event);
	}
}
