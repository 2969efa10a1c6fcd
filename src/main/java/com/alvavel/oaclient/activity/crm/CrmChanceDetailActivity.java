/*
 * Shows one sales chance fetched by chanceId, and links to its full form, attachments, orders,
 * products and stage picker. getView inflates the layout, reads cusId and chanceId from the
 * intent, then binds views, wires listeners and requests the detail, in that order because each
 * step uses fields the one before assigns. The detail reply fills chance and the header texts and
 * counts. onClick routes taps by view id; every branch but the stage picker opens another screen
 * and closes this one. The stage picker is opened for a result, and onActivityResult writes the
 * picked name and value back. cusId is carried to every target so their back paths can keep the
 * customer context.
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
import com.alvavel.oaclient.bean.crm.Chance;

import org.json.JSONObject;

/**
 * <p>
 * Title: CrmChanceDetailActivity.java
 * </p>
 * 
 * <p>
 * Description: 商机（项目跟进）详细页面
 * </p>
 * 
 */
public class CrmChanceDetailActivity extends BaseActivity {

	/**
	 * Ties the stage picker's result to onActivityResult.
	 */
	private static final int REQUEST_CODE = 1510;

	private TopBar topbar_chance_detail;
	private Button leftBtn;

	/**
	 * Null until the detail request succeeds; the stage button checks this before using it.
	 */
	private Chance chance;
	private long cusId;
	private long chanceId;
	private LinearLayout crm_chance_header, chance_order_linear,
			chance_pro_linear;
	private TextView chanceNameTv;
	private ImageButton chanceDetail;
	private Button chanceStateBtn;
	private TextView orderCountTv, productCountTv, attachCountTv;
	private LinearLayout chance_attach_linear;

	private TextView cusDetailTv, expectPriceTv, preDateTv;

	/**
	 * Stage value sent to the picker as the current choice; the server reply sets it first, then
	 * each result from the picker.
	 */
	private String selectedValue;

	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(
				R.layout.activity_crm_chance_detail, null);
		Intent intent = getIntent();
		cusId = intent.getLongExtra("cusId", 0);
		chanceId = intent.getLongExtra("chanceId", 0);
		findViewById(view);
		setListener();
		initDate();
		return view;

	}

	public void setListener() {
		// These views use the activity itself as their listener, so taps on them are routed by
		// onClick below.
		chanceDetail.setOnClickListener(this);
		chance_attach_linear.setOnClickListener(this);
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
		chanceStateBtn.setOnClickListener(this);
		chance_order_linear.setOnClickListener(this);
		chance_pro_linear.setOnClickListener(this);
	}

	public void findViewById(View v) {
		topbar_chance_detail = (TopBar) v.findViewById(R.id.topbar_chance_detail);
		leftBtn = topbar_chance_detail.getLeftBtn();
		
		crm_chance_header = (LinearLayout) v.findViewById(R.id.chance_header);
		chanceNameTv = (TextView) crm_chance_header.findViewById(R.id.chance_name);
		chanceDetail = (ImageButton) crm_chance_header.findViewById(R.id.chance_detail);
		chanceStateBtn = (Button) crm_chance_header.findViewById(R.id.chance_state);
		orderCountTv = (TextView) v.findViewById(R.id.order_count);
		productCountTv = (TextView) v.findViewById(R.id.product_count);
		attachCountTv = (TextView) v.findViewById(R.id.chance_attach_count);
		chance_attach_linear = (LinearLayout) v.findViewById(R.id.chance_attach_linear);

		cusDetailTv = (TextView) v.findViewById(R.id.chance_cus_detail);
		expectPriceTv = (TextView) v.findViewById(R.id.chanceExpectPrice);
		preDateTv = (TextView) v.findViewById(R.id.chancePreDate);
		chance_order_linear = (LinearLayout) v
				.findViewById(R.id.chance_order_linear);
		chance_pro_linear = (LinearLayout) v
				.findViewById(R.id.chance_pro_linear);
	}

	public void backAction() {
		// Always reopens the list for this cusId, whatever screen opened this one.
		Intent intent = new Intent(CrmChanceDetailActivity.this,
				CrmChanceActivity.class);
		intent.putExtra("cusId", cusId);
		startActivity(intent);
		finish();
	}

	/**
	 * 加载页面代码，获取服务器端数据
	 */
	public void initDate() {
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("chanceId", chanceId + "");
		HttpUtil.get(MethodUtil.readWebUrl(this)
				+ "/public/android/sales/chanceDetail", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							if (jsonObject != null) {
								if (!jsonObject.isNull("res")) {
									int res = jsonObject.getInt("res");
									// Any res other than 0 is ignored without a message.
									if (res == 0) {
										JSONObject resultObject = jsonObject
												.getJSONObject("result");
										Gson gson = new Gson();
										chance = gson
												.fromJson(
														resultObject.getJSONObject(
																"chance").toString(),
														Chance.class);
										// If customer or stateSelect is missing, the
										// NullPointerException lands in the catch below, leaving
										// the later fields unfilled and showing the failure toast.
										cusDetailTv.setText(chance
												.getCustomer().getName());
										chanceNameTv.setText(chance
												.getChanceName());
										chanceStateBtn.setText(chance
												.getStateSelect().getName());
										selectedValue = chance.getStateSelect().getValue();
										expectPriceTv.setText("预计成交金额:"
												+ chance.getExpectPrice());
										preDateTv.setText("预计成交日期:"
												+ chance.getPreDate());
										// The three counts come from the result object beside
										// "chance", not from the chance itself.
										orderCountTv.setText(String
												.valueOf(resultObject
														.getInt("orderCount")));
										productCountTv.setText(String
												.valueOf(resultObject
														.getInt("productCount")));
										attachCountTv.setText(String
												.valueOf(resultObject
														.getInt("attachCount")));

									}

								}
							}
						} catch (Exception e) {
							Log.e("hck", e.toString());
							Toast.makeText(CrmChanceDetailActivity.this,
									"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Toast.makeText(CrmChanceDetailActivity.this,
								"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.chance_detail: {
			Intent intent = new Intent(CrmChanceDetailActivity.this,
					ModuleInitActivity.class);
			Bundle bundle = new Bundle();
			// The customer link is added only when a customer id was passed.
			if (cusId != 0) {
				bundle.putLong("relate_id", cusId);
				bundle.putString("relate_name", "cusId");
			}
			bundle.putLong("id", chanceId);
			bundle.putString("id_name", "chanceId");
			bundle.putString("formCode", "sales_chance");
			// SAVE opens the existing record, identified by id/id_name, rather than a new one.
			bundle.putInt("operation", Constant.SAVE);
			bundle.putString("title","机会详细资料");
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		}
			break;
		case R.id.chance_attach_linear:
			Intent intent = new Intent(CrmChanceDetailActivity.this,
					VisualAttachActivity.class);
			intent.putExtra("id", chanceId);
			intent.putExtra("id_name", "chanceId");
			intent.putExtra("formCode", "sales_chance");
			if (cusId != 0) {
				intent.putExtra("relate_id", cusId);
				intent.putExtra("relate_name", "cusId");
			}			
			startActivity(intent);
			finish();
			break;
		case R.id.chance_state: {
			if (chance == null) {
				break;
			}
			// Reuses the intent variable declared in the attachment case, since switch cases share
			// one scope.
			intent = new Intent(CrmChanceDetailActivity.this,
					CrmSelectOptionActivity.class);
			Bundle bundle = new Bundle();
			// This needs the loaded chance. Before the detail request succeeds, chance is null and
			// the tap does nothing.
			bundle.putLong("id", chance.getId());
			bundle.putString("selectedValue", selectedValue);
			bundle.putString("title", "销售阶段");
			bundle.putString("fieldName", "state");
			bundle.putString("selectName", "sales_chance_state");
			bundle.putString("formCode", "sales_chance");
			intent.putExtras(bundle);
			// This screen stays open here, unlike the other branches, so the picker's result can
			// return to it.
			startActivityForResult(intent, REQUEST_CODE);
			overridePendingTransition(R.anim.settingswindow_in_anim,
					R.anim.settingswindow_out_anim);
		}
			break;
		case R.id.chance_order_linear: {
			intent = new Intent(CrmChanceDetailActivity.this,
					CrmOrderActivity.class);
			intent.putExtra("chanceId", chanceId);
			if (cusId != 0) {
				intent.putExtra("cusId", cusId);
			}
			startActivity(intent);
			finish();
		}
			break;
		case R.id.chance_pro_linear: {
			intent = new Intent(CrmChanceDetailActivity.this,
					CrmOrdProActivity.class);
			intent.putExtra("chanceId", chanceId);
			if (cusId != 0) {
				intent.putExtra("cusId", cusId);
			}
			startActivity(intent);
			finish();
		}
			break;
		default:
			break;
		}
		// Runs for every tap, including the branches that have already called finish.
		super.onClick(v);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code and a non-null data intent are checked; the result code is not.
		if (requestCode == REQUEST_CODE && data != null) {
			String selectedName = data.getStringExtra("selectedName");
			selectedValue = data.getStringExtra("selectedValue");
			chanceStateBtn.setText(selectedName);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
