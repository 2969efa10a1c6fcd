/*
 * Shows the CRM dashboard. getView inflates the layout, binds the views, starts the monthly
 * statistics request and wires the click listeners, in that order, because setListener and the
 * response handler both use the fields that findViewById fills. Each of the six tiles opens one
 * CRM screen and closes this one, while the top bar's left button and the back key return to
 * MainXdbActivity. The request posts the stored skey; on success it writes the deal and back
 * amounts as text and feeds the completion percentage into the circle chart.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.ui.widget.CircleChart02View;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.base.BaseActivity;

import org.json.JSONObject;

public class CusRealManagerActivity extends BaseActivity {

	private TopBar topbar;
	private Button leftBtn;

	private RelativeLayout crmCustomer;
	private RelativeLayout crmContact;
	private RelativeLayout crmChance;
	private RelativeLayout crmOrder;
	private RelativeLayout crmProduct;
	private RelativeLayout crmActionInfo;
	private CircleChart02View circleChart;

	private TextView monthDeal;
	private TextView monthBack;

	@Override
	public View getView() {
		View rootView = (View) this.getLayoutInflater().inflate(
				R.layout.activity_crm, null);
		findViewById(rootView);
		initDate();
		setListener();
		return rootView;
	}

	/**
	 * @methodsName: findViewById @Description: 功能：从布局中查找控件
	 * @param v
	 */
	private void findViewById(View v) {
		crmActionInfo = (RelativeLayout) v.findViewById(R.id.crm_info);
		crmCustomer = (RelativeLayout) v.findViewById(R.id.crm_customer_linear);
		crmContact = (RelativeLayout) v.findViewById(R.id.crm_contact_linear);
		crmChance = (RelativeLayout) v.findViewById(R.id.crm_chance_linear);
		crmOrder = (RelativeLayout) v.findViewById(R.id.crm_order_linear);
		crmProduct = (RelativeLayout) v.findViewById(R.id.crm_product_linear);
		circleChart = (CircleChart02View) v.findViewById(R.id.circle_view);
		monthDeal = (TextView) v.findViewById(R.id.month_deal);
		monthBack = (TextView) v.findViewById(R.id.month_back);
		// 顶部栏
		topbar = (TopBar) v.findViewById(R.id.topbar_crm);
		leftBtn = topbar.getLeftBtn();
	}

	@Override
	public void onClick(View v) {
		// setListener registers this activity as the click listener of all six tile layouts, so
		// every tile click arrives here. Each case starts its screen and then calls finish(), so
		// this dashboard is not kept underneath.
		switch (v.getId()) {
		case R.id.crm_customer_linear:
			startActivity(new Intent(CusRealManagerActivity.this,
					CrmCustomerActivity.class));
			finish();
			break;
		case R.id.crm_contact_linear:
			startActivity(new Intent(CusRealManagerActivity.this,
					CrmContactActivity.class));
			finish();
			break;
		case R.id.crm_chance_linear:
			startActivity(new Intent(CusRealManagerActivity.this,
					CrmChanceActivity.class));
			finish();
			break;
		case R.id.crm_order_linear:
			startActivity(new Intent(CusRealManagerActivity.this,
					CrmOrderActivity.class));
			finish();
			break;
		case R.id.crm_product_linear:
			startActivity(new Intent(CusRealManagerActivity.this,
					CrmProductActivity.class));
			finish();
			break;
		case R.id.crm_info:
			startActivity(new Intent(CusRealManagerActivity.this,
					CrmActionActivity.class));
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * @methodsName: setListener @Description: 功能：设置控件的点击监听
	 */
	private void setListener() {
		// The left button gets its own listener instead of this, so its clicks never reach the id
		// switch in onClick.
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();

			}
		});

		crmCustomer.setOnClickListener(this);
		crmContact.setOnClickListener(this);
		crmChance.setOnClickListener(this);
		crmOrder.setOnClickListener(this);
		crmProduct.setOnClickListener(this);
		crmActionInfo.setOnClickListener(this);

	}

	public void initDate() {

		RequestParams params = new RequestParams();
		// The skey is the only request parameter, and the base address comes from readWebUrl.
		params.put("skey", MethodUtil.readSkey(this));

		String url = MethodUtil.readWebUrl(this)
				+ "/public/android/sales/monthStatis";

		HttpUtil.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {

				try {
					if (null != response) {

						if (!response.isNull("res")) {

							// getInt runs only after isNull confirms that res is present. A
							// missing res, or any value other than 0 and -1, leaves the screen
							// unchanged and shows no message.
							int res = response.getInt("res");

							if (res == 0) {

								JSONObject jsonObject = response
										.getJSONObject("result");

								// All three keys must exist inside result. A missing one makes
								// getDouble throw before any view is updated, and the catch below
								// only logs it.
								double monthCompletePercent = jsonObject
										.getDouble("monthCompletePercent");
								double monthDealPrice = jsonObject
										.getDouble("monthDealPrice");
								double monthBackPrice = jsonObject
										.getDouble("monthBackPrice");
								// String.valueOf on a double always keeps a decimal part and
								// switches to exponent form from ten million up, so 1500 shows as
								// "1500.0" and 12000000 as "1.2E7".
								monthDeal.setText(String.valueOf(monthDealPrice));
								monthBack.setText(String.valueOf(monthBackPrice));
								// The percentage is set before chartRender is called, and
								// invalidate then requests a redraw of the view.
								circleChart.setPercentage(monthCompletePercent);
								circleChart.chartRender();
								circleChart.invalidate();

							} else if (res == -1) {
								Toast.makeText(CusRealManagerActivity.this,
										"服务器忙,请求失败", Toast.LENGTH_SHORT).show();
							}

						}

					} else {
						Toast.makeText(CusRealManagerActivity.this,
								"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();

					}
				} catch (Exception e) {

					Log.e("hck", e.toString());

				}

			}

			@Override
			public void onFailure(Throwable error) {

				Toast.makeText(CusRealManagerActivity.this, "服务器请求失败 ，请重新请求！",
						Toast.LENGTH_LONG).show();

			}

		});

	}


	public void backAction() {

		startActivity(new Intent(CusRealManagerActivity.this,MainXdbActivity.class));
		finish();

	}

	/**
	 * @param keyCode
	 * @param event
	 * @return boolean @Description: 当返回按钮出触发时
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// backAction runs only on ACTION_DOWN of the back key, and the event is still passed on to
		// the superclass handler afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			backAction();

		}
		return super.onKeyDown(keyCode, event);

	}

}
