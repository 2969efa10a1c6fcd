/*
 * Shows the payment plans of one sales order in a paged pull-to-refresh list, and lets the user
 * add, edit or delete a plan or flip its paid state. getView reads the order, customer and chance
 * ids from the launching intent and binds the views, and initDate then posts the first page
 * request. Each successful page is appended to payPlans, the single list the adapter shows.
 * onRefresh and onLoadMore change pagenum and call initDate again, and loadingMore keeps a second
 * page request from starting while one is in flight. A row tap stores its index in positionItem,
 * which the edit, delete and toggle handlers in MyClickListener read afterwards.
 */
package com.alvavel.oaclient.activity.crm;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.bpa.ui.widget.autoload.XListView.IXListViewListener;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.action.ModuleAction;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.adapter.crm.CrmOrderPayPlanAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.PayPlan;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CrmPayPlanActivity extends BaseActivity implements IXListViewListener{
	private TopBar crm_pay_plan_topbar;
	private Button leftBtn,rightBtn;
	private LinearLayout noContentLinear;
	private SlidingLinearLayout payPlansContentLinear;
	private XListView PayPlanListview;
	private Handler mHandler;
	private CrmOrderPayPlanAdapter payPlanAdapter;
	/**
	 * Every page is appended here and the adapter holds this same list, so the list is cleared and
	 * refilled in place rather than replaced.
	 */
	private List<PayPlan> payPlans = null;
	/**
	 * One-based page number sent to the server; it is rolled back by one when a load-more page
	 * fails.
	 */
	private int pagenum = 1;
	/**
	 * Total number of plans reported by the server; onLoadMore stops asking for pages once
	 * payPlans reaches it.
	 */
	private int total = 0;
	private long orderId,cusId, chanceId;
	/**
	 * Index into payPlans of the row last tapped, read later by the edit, delete and toggle
	 * actions.
	 */
	private int positionItem;
	/**
	 * True only while a load-more page is in flight, so its failure can undo the pagenum
	 * increment.
	 */
	private boolean loadingMore = false;
	private ModuleAction moduleAction;
	Dialog menuDialog;
	private Button setupBtn;

	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_crm_pay_plan, null);
		Intent intent = getIntent();
		moduleAction = new ModuleAction(this);
		// Missing extras read as 0, and 0 is treated everywhere below as "no such id".
		orderId = intent.getLongExtra("orderId", 0);
		cusId = intent.getLongExtra("cusId", 0);
		chanceId = intent.getLongExtra("chanceId", 0);
		menuDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		findViewById(view);
		initDate();
		setListener();
		return view;
	}
	private void findViewById(View view){
		crm_pay_plan_topbar = (TopBar)view.findViewById(R.id.crm_pay_plan_topbar);
		leftBtn = crm_pay_plan_topbar.getLeftBtn();
		rightBtn = crm_pay_plan_topbar.getRightBtn();
		
		mHandler = new Handler(); 
		PayPlanListview = (XListView)view.findViewById(R.id.pay_plan_listview);
		PayPlanListview.setPullLoadEnable(true);
		PayPlanListview.setXListViewListener(this);
		// The list is created once and never swapped, because the adapter keeps a reference to it.
		if(payPlans==null){
			payPlans = new ArrayList<PayPlan>();
		}
		
		noContentLinear = (LinearLayout) view.findViewById(R.id.pay_plan_nodate_linear);
		payPlansContentLinear = (SlidingLinearLayout) view.findViewById(R.id.pay_plan_linear);
	}
	
	private void setListener(){
		PayPlanListview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Row positions are one above the matching index in payPlans, so one is subtracted
				// before indexing.
				positionItem = position - 1;
				LayoutInflater inflater = LayoutInflater.from(CrmPayPlanActivity.this);
				View moduleView=inflater.inflate(R.layout.activity_crm_plan_record_dialog, null);
				Button edit=(Button)moduleView.findViewById(R.id.crm_edit_dialog);
				Button del=(Button)moduleView.findViewById(R.id.crm_delete_dialog);
				Button cancel=(Button)moduleView.findViewById(R.id.crm_cancel_dialog);
				setupBtn = (Button) moduleView.findViewById(R.id.crm_setup_dialog);
				// The dialog's toggle button offers the opposite of the current state, e.g. a paid
				// plan shows the "set unpaid" label.
				if (payPlans.get(positionItem).isWhetherPaid()) {
					setupBtn.setTextColor(getResources().getColor(R.color.crm_no_paid));
					setupBtn.setText(getResources().getString(R.string.crm_setup_unpaid));
				}else {
					setupBtn.setTextColor(getResources().getColor(R.color.crm_op));
					setupBtn.setText(getString(R.string.crm_setup_ispaid));
				}
				edit.setOnClickListener(new MyClickListener());
				// The tags 1, 2 and 3 select the edit, delete and toggle branches in
				// MyClickListener.onClick.
				edit.setTag(1);

				del.setOnClickListener(new MyClickListener());
				del.setTag(2);
				
				setupBtn.setOnClickListener(new MyClickListener());
				setupBtn.setTag(3);
				moduleAction.popupWindByPalnAndRecord(moduleView, menuDialog, cancel);
			}
		});
		
		rightBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CrmPayPlanActivity.this, ModuleInitActivity.class);
				Bundle bundle=new Bundle();
				// The relation pairs are added only for non-zero ids, so the form gets only the
				// links the caller passed in.
				if (cusId!=0) {
					bundle.putLong("relate_id2", cusId);
					bundle.putString("relate_name2", "cusId");
				}
				if (chanceId!=0) {
					bundle.putLong("relate_id", chanceId);
					bundle.putString("relate_name", "chanceId");
				}
				bundle.putInt("operation", Constant.INSERT);
				bundle.putString("formCode", "sales_ord_pay_plan");
				bundle.putString("cws_id_name", "orderId");
				bundle.putLong("cws_id", orderId);
				bundle.putString("title", getResources().getString(R.string.crm_add_pay_plan));
				intent.putExtras(bundle);
				startActivity(intent);
				// This screen closes after starting the form.
				finish();
			}
		});
		leftBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
	}
	/**
	 * 数据请求
	 */
	public void initDate(){
		// Sends the current pagenum; the response handler appends to payPlans, so the caller must
		// clear the list first when starting over from page 1.
		RequestParams params = new RequestParams();
		params.put("pagenum", String.valueOf(pagenum));
		params.put("skey", MethodUtil.readSkey(this));
		params.put("orderId", String.valueOf(orderId));
		HttpUtil.post(MethodUtil.readWebUrl(this)+"/public/android/sales/salesOrdPayPlanList", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response!=null) {
						if (!response.isNull("res")) {
							int res = response.getInt("res");
							if (res==0) {
								// Recorded on every successful page, so the load-more limit
								// follows the latest count from the server.
								total = response.getInt("total");
								JSONObject jsonObject = response.getJSONObject("result");
								Type type1 = new TypeToken<List<PayPlan>>(){}.getType();
								
								List<PayPlan> paylist=new Gson().fromJson(jsonObject.getJSONArray("ordPayPlans").toString(),type1);
								// Appended rather than replaced, e.g. page 2 adds its plans after
								// the 10 from page 1.
								payPlans.addAll(paylist);
								loadingMore = false;
								// An empty result on page 1 shows the no-content view; plans from
								// earlier pages keep the list visible.
								if (payPlans!=null&&payPlans.size()>0) {
									noContentLinear.setVisibility(View.GONE);
									payPlansContentLinear.setVisibility(View.VISIBLE);
									// One adapter is set on the first page; later pages only
									// notify it.
									if (payPlanAdapter == null) {
										payPlanAdapter = new CrmOrderPayPlanAdapter(CrmPayPlanActivity.this, payPlans);
										PayPlanListview.setAdapter(payPlanAdapter);
									} else {
										payPlanAdapter.notifyDataSetChanged();
									}
								}else {
									noContentLinear.setVisibility(View.VISIBLE);
									payPlansContentLinear.setVisibility(View.GONE);
								}
								
							}else if(res==-1){
								// Any other non-zero res is dropped with no message.
								Toast.makeText(CrmPayPlanActivity.this, "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
							}
						}
					}else {
						Toast.makeText(CrmPayPlanActivity.this, "服务器请求失败 ，请重新请求！", 1).show();
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				} finally {
					// loadingMore is still true here only if page parsing did not finish, e.g. the
					// page 2 request ran with no usable result, so pagenum goes back from 2 to 1
					// and the next load-more asks for page 2 again.
					if (loadingMore) {
						pagenum--;
						loadingMore = false;
					}
				}
			}
			@Override
			public void onFailure(Throwable error) {
					// Same rollback as on a failed parse, so a network error does not skip a page.
					if (loadingMore) {
						pagenum--;
						loadingMore = false;
					}
					Toast.makeText(CrmPayPlanActivity.this, "服务器请求失败 ，请重新请求！", 1).show();
			}
		});
	}
	
	/**
	 * 删除
	 */
	private void del() {
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(CrmPayPlanActivity.this));
		params.put("formCode", "sales_ord_pay_plan");
		// The plan object is captured now, so removal on success is by object, even if
		// positionItem changes before the reply.
		final PayPlan delPlan = payPlans.get(positionItem);
		params.put("id", delPlan.getId()+"");
		HttpUtil.post(MethodUtil.readWebUrl(CrmPayPlanActivity.this)+"/public/visual/module_del.jsp", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response!=null&&!response.isNull("res")) {
						int res = response.getInt("res");
						if (res==0) {
							// Only the local copy is removed here; total is not lowered.
							payPlans.remove(delPlan);
							payPlanAdapter.notifyDataSetChanged();
							Toast.makeText(CrmPayPlanActivity.this, "删除成功！！", Toast.LENGTH_LONG).show();
						}else {
							// On a non-zero res the server's msg text is shown as given.
							String msg = response.getString("msg");
							Toast.makeText(CrmPayPlanActivity.this, msg, Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}
			@Override
			public void onFailure(Throwable error) {
				Toast.makeText(CrmPayPlanActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	
	/**
	 * 更新是否回款字段
	 */
	private void updateField() {
		final PayPlan mPayPlan = payPlans.get(positionItem);
		final boolean isPaid = mPayPlan.isWhetherPaid();
		// Sends the inverse of the current flag as the is_hk field value, so each call flips the
		// plan's paid state.
		String fieldValue = isPaid ? "否" : "是";
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(CrmPayPlanActivity.this));
		params.put("formCode", "sales_ord_pay_plan");
		params.put("id", mPayPlan.getId()+"");
		params.put("fieldsMap['is_hk']", fieldValue);
		HttpUtil.post(MethodUtil.readWebUrl(CrmPayPlanActivity.this)+"/public/android/visual/editModule", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response!=null&&!response.isNull("res")) {
						int res = response.getInt("res");
						if (res==0) {
							// The local flag changes only after the server accepts the edit; a
							// non-zero res leaves it as it was.
							mPayPlan.setWhetherPaid(!isPaid);
							payPlanAdapter.notifyDataSetChanged();
							Toast.makeText(CrmPayPlanActivity.this, "修改成功！", Toast.LENGTH_LONG).show();
						}
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}
			@Override
			public void onFailure(Throwable error) {
				Toast.makeText(CrmPayPlanActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
			}
		});
	}

    public void backAction(){
    	// With no order id this does nothing and the screen stays open.
    	if (orderId!=0) {
			Intent intent = new Intent(CrmPayPlanActivity.this,CrmOrderDetailActivity.class);
			intent.putExtra("orderId", orderId);
			if (cusId!=0) {
				intent.putExtra("cusId", cusId);
			}
			if (chanceId!=0) {
				intent.putExtra("chanceId", chanceId);
			}
			startActivity(intent);
			finish();
		}
    }
    /**
     * 点击监听
     */
    public class MyClickListener implements OnClickListener{

    	@Override
    	public void onClick(View v) {
    		// The tag set in the row-click handler decides which action runs; any other value does
    		// nothing.
    		int i = (Integer) v.getTag();
    		switch (i) {
    		case 1:
    			Intent intent = new Intent(CrmPayPlanActivity.this, ModuleInitActivity.class);
    			Bundle bundle=new Bundle();
    			if (cusId!=0) {
    				bundle.putLong("relate_id2", cusId);
    				bundle.putString("relate_name2", "cusId");
    			}
    			if (chanceId!=0) {
    				bundle.putLong("relate_id", chanceId);
    				bundle.putString("relate_name", "chanceId");
    			}
    			// Unlike the add button, edit passes the plan id and the SAVE operation so the
    			// form edits that record.
    			bundle.putLong("id", payPlans.get(positionItem).getId());
    			bundle.putString("cws_id_name", "orderId");
    			bundle.putLong("cws_id", orderId);
    			bundle.putString("formCode", "sales_ord_pay_plan");
    			bundle.putInt("operation", Constant.SAVE);
    			bundle.putString("title", getResources().getString(R.string.crm_edit_pay_plan));
    			intent.putExtras(bundle);
    			menuDialog.dismiss();
    			startActivity(intent);
    			finish();
    			break;

    		case 2: 
    			menuDialog.dismiss();
    			CustomDialog.Builder customBuilder = new CustomDialog.Builder(CrmPayPlanActivity.this);
    			customBuilder.setEdit(false);
    			customBuilder.setTitle("提示");
    			customBuilder.setMessage("您确定要删除该回款计划吗?");
    			// Deletion waits for the user to confirm in this second dialog.
    			customBuilder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.dismiss();
    					del();
    				}
    			});
    			customBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener()
    			{public void onClick(DialogInterface dialog, int which){dialog.dismiss();}});
    			customBuilder.create().show();
    			break;
    			
    		case 3:
    			menuDialog.dismiss();
    			updateField();
    			break;

    		default:
    			break;
    		}
    	}

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The back key goes to the order detail screen, and the event is still passed on to super.
    	if (keyCode==event.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN) {
    		backAction();
    	}
    	return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * 刷新设置
	 */
	private void onLoad() {
		// Stops both the refresh and load-more indicators, since either gesture can lead here.
		PayPlanListview.stopRefresh();
		PayPlanListview.stopLoadMore();
		PayPlanListview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// A refresh starts over: page 1, no load-more in flight and an emptied list,
				// before initDate adds the new first page.
				pagenum = 1;
				loadingMore = false;
				payPlans.clear();
				if (payPlanAdapter != null) {
					payPlanAdapter.notifyDataSetChanged();
				}
				initDate();
				// The indicators stop as soon as the request is sent, not when its reply arrives.
				onLoad();
			}
		}, 2000);
	}
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				// Asks for a new page only while fewer plans are loaded than total and none is in
				// flight; e.g. with total 25 and 10 loaded, pagenum goes from 1 to 2, and with
				// total 0 nothing is requested.
				if (payPlans.size() < total && !loadingMore) {
					loadingMore = true;
					pagenum++;
					initDate();
				} 
				onLoad();
			}
		}, 2000);
	}

	@Override
	protected void onDestroy() {
		// A refresh still waiting out its delay must not run on the closed screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
