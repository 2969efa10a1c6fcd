/*
 * Lists the payment plans of one order and lets the user delete a plan or flip its paid flag, each
 * acting on the plan at index position. onCreateView reads orderId, cusId and chanceId, creates
 * the local DataHelper and a dialog with a transparent frame style, and looks up the views. It
 * then posts the first list request and binds the list and top-bar buttons to listener classes
 * given this activity. List, delete and toggle responses go to their own callback classes. Back
 * navigation rebuilds CrmOrderDetailActivity from the stored ids.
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
import com.alvavel.oaclient.bean.sales.PayPlan;
import com.alvavel.oaclient.http.HttpClient;
import com.alvavel.oaclient.ui.widget.PullToRefreshListView;
import com.alvavel.oaclient.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 收款划分列表
 */
public class CrmPayPlanActivity extends BaseActivity{
	com.alvavel.oaclient.adapter.sales.PayPlanListAdapter adapter;
	com.alvavel.oaclient.data.local.DataHelper helper;
	private TopBar topBar;
	Button actionButton;
	private ImageButton rightButton;
	PullToRefreshListView listView;
	LinearLayout emptyLayout;
	SlidingLinearLayout listLayout;
	private ImageButton leftButton;
	List<PayPlan> plans = null;
	int pageNo = 1;
	int loadedCount = 0;
	long orderId;
	long cusId;
	long chanceId;
	/**
	 * Index into plans of the plan the next delete or toggle acts on. It must be set within plans'
	 * range before either is called, or plans.get throws.
	 */
	int position;
	Dialog loadingDialog;
	
	@Override
	public View onCreateView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_crm_pay_plan, null);
		Intent intent = getIntent();
		helper = new com.alvavel.oaclient.data.local.DataHelper(this);
		orderId = intent.getLongExtra("orderId", 0);
		cusId = intent.getLongExtra("cusId", 0);
		chanceId = intent.getLongExtra("chanceId", 0);
		loadingDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		initViews(contentView);
		loadPlans((HashMap<String, String>)null);
		bindListeners();
		return contentView;
	}

	/** 获取视图 **/
	private void initViews(View parent) {
		topBar = (TopBar) parent.findViewById(R.id.crm_pay_plan_topbar);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		listView = (PullToRefreshListView) parent.findViewById(R.id.pay_plan_listview);
		if(plans == null) {
			plans = new ArrayList<PayPlan>();
		}
		emptyLayout = (LinearLayout) parent.findViewById(R.id.pay_plan_nodate_linear);
		listLayout = (SlidingLinearLayout) parent.findViewById(R.id.pay_plan_linear);
	}
	
	/**
	 * 绑定监听者
	 */
	private void bindListeners() {
		listView.setOnItemClickListener(new CrmPayPlanItemClickListener(this));
		rightButton.setOnClickListener(new CrmPayPlanRightClickListener(this));
		leftButton.setOnClickListener(new CrmPayPlanLeftClickListener(this));
		listView.setonRefreshListener(new CrmPayPlanRefreshListener(this));
	}
	
	final void deletePlan() {
		// Deletes through the shared module deletion page, naming the form by formCode and the row
		// by the plan id.
		String url = SessionUtil.getServerUrl(this)+"/public/visual/module_del.jsp";
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("skey", SessionUtil.getSkey(this));
		params.put("formCode", "sales_ord_pay_plan");
		params.put("id", String.valueOf(plans.get(position).getId()));
		HttpClient.post(url, params, new CrmPayPlanDeleteCallback(this));
	}
	
	/** 切换当前收款计划的回款状态 **/
	final void togglePaid() {
		String url = SessionUtil.getServerUrl(this)+"/public/android/visual/editModule";
		PayPlan plan = plans.get(position);
		boolean isWhetherPaid = plan.isWhetherPaid();
		// The request sends the opposite of the current flag: a paid plan (true) is sent "否" and
		// an unpaid one "是". The old flag is passed to the callback as well.
		String paidString = isWhetherPaid ? "否" : "是";
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("skey", SessionUtil.getSkey(this));
		params.put("formCode", "sales_ord_pay_plan");
		params.put("id", String.valueOf(plan.getId()));
		params.put("fieldsMap['is_hk']", paidString);
		HttpClient.post(url, params, new CrmPayPlanPaidCallback(this, isWhetherPaid));
	}
	
	public void loadPlans(HashMap<String, String> map) {
		String url = SessionUtil.getServerUrl(CrmPayPlanActivity.this)+"/public/android/sales/salesOrdPayPlanList";
		com.loopj.android.http.RequestParams params;
		if(map != null) {
			params = new com.loopj.android.http.RequestParams(map);
		}
		else {
			params = new com.loopj.android.http.RequestParams();
		}
		// Added after the caller's map is copied, so skey and orderId override same-named keys in
		// it.
		params.put("skey", SessionUtil.getSkey(this));
		params.put("orderId", String.valueOf(orderId));
		HttpClient.post(url, params, new CrmPayPlanListCallback(this));
	}
	
	public void goBack() {
		// With orderId 0 nothing is started, and only the base class handles the back key.
		if(orderId != 0) {
			Intent intent = new Intent(CrmPayPlanActivity.this, CrmOrderDetailActivity.class);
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
