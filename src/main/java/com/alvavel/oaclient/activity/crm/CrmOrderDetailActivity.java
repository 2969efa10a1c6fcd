/*
 * Shows one sales order's summary and links to its related screens. The ids read from the
 * launching intent drive a detail request, whose reply fills the title, status, payment, product
 * and attachment views and sets the `order` field. Clicks on the header sections start other
 * screens with those ids and finish this one, and the back paths rebuild the order list. The
 * status button opens an option picker for a result, and onActivityResult writes the chosen label
 * and value back. `order` stays null until the request succeeds.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.Order;

import org.json.JSONObject;

public class CrmOrderDetailActivity extends BaseActivity {
	private LinearLayout crm_order_header;
	private LinearLayout pay_plan_linear;
	private LinearLayout pay_record_linear;
	private TextView payRecordCountTv;
	private TextView payPriceDetailTv;
	private TextView orderNameTv;
	private Button leftBtn;
	private long cusId;
	private long orderId;
	private long chanceId;
	private ImageButton orderDetail;
	private LinearLayout order_product_linear;
	private TextView productCountTv;
	private TextView attachCountTv;
	private LinearLayout order_attach_linear;
	private Button orderStateBtn;
	private Order order;
	private String selectedValue;
	// 回话码
	private final static int REQUEST_CODE = 1510;
	private TopBar topbar_order_detail;

	@Override
	public View getView() {
		// The order of calls matters: findViewById assigns the fields that setListener attaches
		// to, and initDate runs last because its callback writes into those views.
		View view = getLayoutInflater().inflate(
				R.layout.activity_crm_order_detail, null);
		Intent toIntent = getIntent();
		// A missing extra becomes 0, which onClick treats as no link and leaves out of the next
		// screen's extras.
		cusId = toIntent.getLongExtra("cusId", 0);
		orderId = toIntent.getLongExtra("orderId", 0);
		// The default is the field's current value, which is 0 on a new instance.
		chanceId = toIntent.getLongExtra("chanceId", chanceId);
		findViewById(view);
		setListener();
		initDate();
		return view;
	}

	public void setListener() {
		orderDetail.setOnClickListener(this);
		pay_record_linear.setOnClickListener(this);
		pay_plan_linear.setOnClickListener(this);
		order_product_linear.setOnClickListener(this);
		orderStateBtn.setOnClickListener(this);
		order_attach_linear.setOnClickListener(this);
		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backAction();
			}
		});

	}

	public void findViewById(View view) {
		topbar_order_detail = (TopBar) view
				.findViewById(R.id.topbar_order_detail);
		// The left button comes from the TopBar and gets its own listener, so it does not go
		// through onClick.
		leftBtn = topbar_order_detail.getLeftBtn();
		// Most widgets are looked up inside the header layout; the two payment text views below
		// are looked up in the whole view.
		crm_order_header = (LinearLayout) view.findViewById(R.id.ord_header);
		orderNameTv = (TextView) crm_order_header
				.findViewById(R.id.order_name);
		orderDetail = (ImageButton) crm_order_header
				.findViewById(R.id.order_detail);
		orderStateBtn = (Button) crm_order_header
				.findViewById(R.id.order_state);

		order_product_linear = (LinearLayout) crm_order_header
				.findViewById(R.id.order_product_linear);
		productCountTv = (TextView) crm_order_header
				.findViewById(R.id.ord_pro_count);

		pay_plan_linear = (LinearLayout) crm_order_header
				.findViewById(R.id.pay_plan_linear);

		pay_record_linear = (LinearLayout) crm_order_header
				.findViewById(R.id.pay_record_linear);

		attachCountTv = (TextView) crm_order_header
				.findViewById(R.id.order_attach_count);
		order_attach_linear = (LinearLayout) crm_order_header
				.findViewById(R.id.order_attach_linear);

		payRecordCountTv = (TextView) view.findViewById(R.id.pay_record_count);
		payPriceDetailTv = (TextView) view.findViewById(R.id.pay_price_detail);

	}

	public void backAction() {
		// Going back starts the order list again with cusId and chanceId instead of returning to
		// an earlier screen, then closes this one.
		Intent intent = new Intent(this, CrmOrderActivity.class);
		intent.putExtra("cusId", cusId);
		intent.putExtra("chanceId", chanceId);
		startActivity(intent);
		finish();
	}

	public void initDate() {
		RequestParams param = new RequestParams();
		// The session key and the order id, sent as a string, are the only parameters; the URL is
		// the configured web address plus a fixed path.
		param.put("skey", MethodUtil.readSkey(this));
		param.put("orderId", String.valueOf(orderId));
		String url = MethodUtil.readWebUrl(this)
				+ "/public/android/sales/orderDetail";
		HttpUtil.get(url, param, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					// Only res equal to 0 counts as success. Any other reply updates nothing and
					// shows no message. A missing key or a parse error is logged, and views
					// already filled keep their text.
					if (response != null && !response.isNull("res")
							&& response.getInt("res") == 0) {
						JSONObject result = response.getJSONObject("result");
						Gson gson = new Gson();
						// Assigning `order` here is what lets the status button open the picker.
						order = gson.fromJson(result.getJSONObject("order")
								.toString(), Order.class);
						orderNameTv.setText(order.getOrderTitle());
						orderStateBtn.setText(order.getOrderStatusSelect().getName());//订单状态
						// The status value is kept so the picker can be told which option is
						// current.
						selectedValue = order.getOrderStatusSelect().getValue();
						// 回款记录数据设置
						int payRecordCount = result.getInt("payRecordCount");
						payRecordCountTv.setText("已回款" + payRecordCount + "笔");
						// 已收款金额/订单总金额
						payPriceDetailTv.setText(order.getRealPay() + "/"
								+ order.getTotalPrice());

						// 设置产品的数量
						int productCount = result.getInt("productCount");
						productCountTv.setText(String.valueOf(productCount));

						// 设置附件的数量
						int attachCount = result.getInt("attachCount");
						attachCountTv.setText(String.valueOf(attachCount));

					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}

			@Override
			public void onFailure(Throwable e) {
				// On a network failure a long toast appears, the views stay unfilled and `order`
				// stays null.
				Toast.makeText(
						CrmOrderDetailActivity.this,
						"服务器请求失败 ，请重新请求！",
						Toast.LENGTH_LONG).show();
			}
		});
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back calls backAction and then still passes the key to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onClick(View v) {
		Intent intent;
		// Every branch except order_state finishes this activity after starting its target, so
		// only the target screen can lead back.
		switch (v.getId()) {
		case R.id.order_detail:
			intent = new Intent(this, ModuleInitActivity.class);
			Bundle bundle = new Bundle();
			bundle.putLong("id", orderId);
			bundle.putString("id_name", "orderId");
			bundle.putString("formCode", "sales_order");
			bundle.putInt("operation", Constant.SAVE);
			bundle.putString("title", "订单详细资料");
			// cusId is sent as relate_id2 and chanceId as relate_id, and each is sent only when it
			// is non-zero.
			if (cusId != 0) {
				bundle.putLong("relate_id2", cusId);
				bundle.putString("relate_name2", "cusId");
			}

			if (chanceId != 0) {
				bundle.putLong("relate_id", chanceId);
				bundle.putString("relate_name", "chanceId");
			}
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
			break;
		case R.id.order_product_linear:
			intent = new Intent(this, CrmOrdProActivity.class);
			intent.putExtra("orderId", orderId);
			if (cusId != 0) {
				intent.putExtra("cusId", cusId);
			}

			if (chanceId != 0) {
				intent.putExtra("chanceId", chanceId);
			}
			startActivity(intent);
			finish();
			break;
		case R.id.pay_plan_linear:
			intent = new Intent(this, CrmPayPlanActivity.class);
			intent.putExtra("orderId", orderId);
			if (cusId != 0) {
				intent.putExtra("cusId", cusId);
			}

			if (chanceId != 0) {
				intent.putExtra("chanceId", chanceId);
			}
			startActivity(intent);
			finish();
			break;
		case R.id.pay_record_linear:
			intent = new Intent(this, CrmPayRecordActivity.class);
			intent.putExtra("orderId", orderId);
			if (cusId != 0) {
				intent.putExtra("cusId", cusId);
			}

			if (chanceId != 0) {
				intent.putExtra("chanceId", chanceId);
			}
			startActivity(intent);
			finish();
			break;
		case R.id.order_attach_linear:
			intent = new Intent(this, VisualAttachActivity.class);
			// The attachment screen receives cusId under relate_id and no chanceId, unlike the
			// detail form.
			intent.putExtra("id", orderId);
			intent.putExtra("id_name", "orderId");
			intent.putExtra("formCode", "sales_order");
			if (cusId != 0) {
				intent.putExtra("relate_id", cusId);
				intent.putExtra("relate_name", "cusId");
			}
			startActivity(intent);
			finish();
			break;
		case R.id.order_state:
			// the order is only known once the detail request has succeeded
			if (order == null) {
				break;
			}
			// The picker is given the order's own id from the parsed reply, the current status
			// value, and the field and select names it works on.
			intent = new Intent(this, CrmSelectOptionActivity.class);
			bundle = new Bundle();
			bundle.putLong("id", order.getId());
			bundle.putString("selectedValue", selectedValue);
			bundle.putString("title", "订单状态");
			bundle.putString("fieldName", "status");
			bundle.putString("selectName", "sales_order_state");
			bundle.putString("formCode", "sales_order");
			intent.putExtras(bundle);
			this.startActivityForResult(intent, REQUEST_CODE);
			// Custom enter and exit animations replace the default transition for the picker.
			this.overridePendingTransition(R.anim.settingswindow_in_anim,
					R.anim.settingswindow_out_anim);
			break;

		default:
			break;
		}
		// The superclass handler runs after the switch for every click, including ids not listed
		// above.
		super.onClick(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so any reply that carries data replaces the button text and
		// selectedValue.
		if (requestCode == REQUEST_CODE && data != null) {
			String selectedName = data.getStringExtra("selectedName");
			selectedValue = data.getStringExtra("selectedValue");
			orderStateBtn.setText(selectedName);

		}

		super.onActivityResult(requestCode, resultCode, data);
	}
}
