/*
 * Shows one sales opportunity and routes to its related screens. onCreateView reads cusId and
 * chanceId, binds the header, count and customer views, attaches listeners and requests the detail
 * with a GET whose result goes to LoadDetailCallback. Most clicks come to onClick here. The detail
 * button and the order, product and attachment rows open another screen and close this one,
 * passing chanceId and, when it is non-zero, cusId. The stage button instead opens a picker for a
 * result under request code 1510. onActivityResult writes the picked name onto the stage button
 * and keeps the picked value in selectedValue, which the next picker launch sends back.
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

import com.loopj.android.http.RequestParams;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;
import com.alvavel.oaclient.bean.sales.Chance;
import com.alvavel.oaclient.net.HttpClient;
import com.alvavel.oaclient.util.AppConstants;
import com.alvavel.oaclient.util.SessionUtil;

/**
 * 销售机会详细页面
 * 
 */
public class CrmChanceDetailActivity extends BaseActivity {
	// 头部
	private TopBar topBar;
	private ImageButton leftBtn;
	// 机会头部信息
	private LinearLayout headerLayout;
	TextView nameText;
	private ImageButton detailBtn;
	/**
	 * The button's text and selectedValue are both updated from the stage picker's result.
	 */
	Button stateBtn;
	// 订单 产品 附件
	TextView orderCountText, productCountText, attachCountText;
	private LinearLayout orderLayout, productLayout, attachLayout;
	// 客户相关信息
	TextView cusDetailText, expectPriceText, preDateText;
	// 机会id 客户id
	private long chanceId, cusId;
	// 机会实体对象
	Chance chance;
	// 选择项的内容
	String selectedValue;

	@Override
	public View onCreateView() {
		View view = getLayoutInflater().inflate(
				R.layout.activity_crm_chance_detail, null);
		// 取值
		Intent it = getIntent();
		cusId = it.getLongExtra("cusId", 0);
		// Both ids default to 0 when absent, and a cusId of 0 is treated below as no customer.
		chanceId = it.getLongExtra("chanceId", 0);
		findViewById(view);
		initListeners();
		// Runs after the listeners are attached, so buttons can be clicked before the detail
		// arrives; the stage button handles this with its null check on chance.
		loadDetail();
		return view;
	}

	/**
	 * 初始化监听
	 */
	public void initListeners() {
		// The activity itself handles these clicks in onClick; only the back button has a separate
		// listener.
		detailBtn.setOnClickListener(this);
		attachLayout.setOnClickListener(this);
		leftBtn.setOnClickListener(new ChanceDetailBackClickListener(this));
		stateBtn.setOnClickListener(this);
		orderLayout.setOnClickListener(this);
		productLayout.setOnClickListener(this);
	}

	/**
	 * 回退监听事件
	 */
	public void goBack() {
		// cusId is always passed, even when it is 0, so the list screen shows either all
		// opportunities or one customer's, matching how this screen was entered.
		Intent it = new Intent(this, CrmChanceActivity.class);
		it.putExtra("cusId", cusId);
		startActivity(it);
		finish();
	}

	/**
	 * 加载机会详情
	 */
	public void loadDetail() {
		// 创建请求地址
		String uri = SessionUtil.getServerUrl(this)
				+ "/public/android/sales/chanceDetail";
		// The GET carries just the session key and the opportunity id.
		RequestParams param = new RequestParams();
		param.put("skey",SessionUtil.getSkey(this));
		param.put("chanceId", String.valueOf(chanceId));
		HttpClient.get(uri, param, new LoadDetailCallback(this));

	}

	/**
	 * 找到相关控件
	 * 
	 * @param v
	 */
	public void findViewById(View v) {
		// HEADER
		topBar = (TopBar) v.findViewById(R.id.topbar_chance_detail);
		leftBtn = topBar.getLeftBtn();
		headerLayout = (LinearLayout) v.findViewById(R.id.chance_header);
		// Header widgets are looked up inside headerLayout rather than in the whole view.
		nameText = (TextView) headerLayout.findViewById(R.id.chance_name);
		detailBtn = (ImageButton) headerLayout.findViewById(R.id.chance_detail);
		stateBtn = (Button) headerLayout.findViewById(R.id.chance_state);
		// MID
		orderCountText = (TextView) v.findViewById(R.id.order_count);
		productCountText = (TextView) v.findViewById(R.id.product_count);
		attachCountText = (TextView) v.findViewById(R.id.chance_attach_count);
		attachLayout = (LinearLayout) v.findViewById(R.id.chance_attach_linear);
		// END
		cusDetailText = (TextView) v.findViewById(R.id.chance_cus_detail);
		expectPriceText = (TextView) v.findViewById(R.id.chanceExpectPrice);
		preDateText = (TextView) v.findViewById(R.id.chancePreDate);

		// 订单 产品
		orderLayout = (LinearLayout) v.findViewById(R.id.chance_order_linear);
		productLayout = (LinearLayout) v.findViewById(R.id.chance_pro_linear);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		// 1510 matches the code used when launching the stage picker. resultCode is not checked,
		// so any returned data is applied; null data leaves the button unchanged.
		case 1510: {
			if (data != null) {
				String selectName = data
						.getStringExtra("selectedName");
				selectedValue = data
						.getStringExtra("selectedValue");
				stateBtn.setText(selectName);
			}
			break;

		}

		default:
			break;
		}
		// The superclass handler runs after the stage result is applied, for every request code.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 查看机会详细资料
		case R.id.chance_detail: {
			Intent it = new Intent(this, ModuleInitActivity.class);
			Bundle bundle = new Bundle();
			// relate_id and relate_name are added only for a non-zero cusId. The record is always
			// opened by chanceId, with form code sales_chance, in MODIFY mode.
			if (cusId != 0) {
				bundle.putLong("relate_id", cusId);
				bundle.putString("relate_name", "cusId");
			}
			bundle.putLong("id", chanceId);
			bundle.putString("id_name", "chanceId");
			bundle.putString("formCode", "sales_chance");
			bundle.putInt("operation", AppConstants.MODIFY);
			bundle.putString("title", "机会详细资料");
			it.putExtras(bundle);
			startActivity(it);
			// finish removes this screen; the stage case below does not, because it must stay open
			// to receive the picker's result.
			finish();
			break;
		}
		// 修改机会详细里面的销售阶段
		case R.id.chance_state: {
			if (chance == null) {
				break;
			}
			Intent it = new Intent(this, CrmSelectOptionActivity.class);
			Bundle bundle = new Bundle();
			// Uses the loaded chance's own id rather than chanceId, which is why the null check
			// above is needed.
			bundle.putLong("id", chance.getId());
			bundle.putString("selectedValue", selectedValue);
			bundle.putString("title", "销售阶段");
			bundle.putString("fieldName", "state");
			bundle.putString("selectName", "sales_chance_state");
			bundle.putString("formCode", "sales_chance");
			it.putExtras(bundle);
			// Request code 1510 is what onActivityResult matches to apply the picked stage.
			startActivityForResult(it,
					1510);
			overridePendingTransition(R.anim.settingswindow_in_anim,
					R.anim.settingswindow_out_anim);
			break;
		}
		// 订单列表
		case R.id.chance_order_linear: {
			Intent it = new Intent(this, CrmOrderActivity.class);
			it.putExtra("chanceId", chanceId);
			if (cusId != 0) {
				it.putExtra("cusId", cusId);
			}
			startActivity(it);
			finish();
			break;
		}
		// 产品列表
		case R.id.chance_pro_linear: {
			Intent it = new Intent(this, CrmOrdProActivity.class);
			it.putExtra("chanceId", chanceId);
			if (cusId != 0) {
				it.putExtra("cusId", cusId);
			}
			startActivity(it);
			finish();
			break;
		}
		// 附件列表
		case R.id.chance_attach_linear: {
			Intent it = new Intent(this, VisualAttachActivity.class);
			it.putExtra("id", chanceId); // 销售机会chanceId
			it.putExtra("id_name", "chanceId");
			it.putExtra("formCode", "sales_chance");
			if (cusId != 0) {
				it.putExtra("relate_id", cusId);
				it.putExtra("relate_name", "cusId");
			}

			startActivity(it);
			finish();
			break;
		}
		}
		// super.onClick runs after every case, including cases that have already called finish.
		super.onClick(v);
	}

	/**
	 * 回退监听
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}
}
