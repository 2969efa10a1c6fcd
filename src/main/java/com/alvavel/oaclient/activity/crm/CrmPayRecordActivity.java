/*
 * Shows the payment-received records of one order as a paged list fetched from the server, with
 * pull-to-refresh, load-more, and a popup menu on each row to edit, delete or toggle the invoice
 * flag. getView reads the order, customer and chance ids from the intent, binds the views,
 * requests page one and wires the listeners. A row tap stores its index in positionItem, and the
 * edit, delete and toggle handlers later read that index, so every menu action acts on the last
 * tapped row. Adding or editing opens ModuleInitActivity with form "sales_ord_huikuan" and
 * finishes this screen. Server replies are JSON whose "res" field is 0 on success.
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
import android.widget.AdapterView;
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
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.action.ModuleAction;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.adapter.crm.CrmOrderPayRecordAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.PayRecord;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/***
 * 回款记录列表
 */
public class CrmPayRecordActivity extends BaseActivity{

	private TopBar crm_pay_record_topbar;//工具栏
	private Button leftBtn;//返回
	private Button rightBtn;//增加
	private XListView PayRecordListview;//listview
	/**
	 * Single list backing the adapter: created once in findViewById, appended to by initDate,
	 * emptied by onRefresh and shrunk by del.
	 */
	private List<PayRecord> payRecords = null;//回款列表
	private CrmOrderPayRecordAdapter payRecordAdapter;//适配器
	private LinearLayout noContentLinear;//无回款记录
	private SlidingLinearLayout payRecordsContentLinear;// 有回款内容
	Dialog menuDialog;//弹出dialog

	private Button setupBtn;//设置开票
	private  ModuleAction moduleAction;
	/**
	 * Starts at 1. onLoadMore raises it, onRefresh resets it, and a failed request above page 1
	 * lowers it back.
	 */
	private int pagenum = 1;//第pagenum页
	private long orderId;//合同ID
	private long cusId;//客户ID
	private long chanceId;//机会ID
	private Handler mHandler;

	/**
	 * Index into payRecords of the last tapped row, read by del, updateField and the edit case of
	 * MyClickListener.
	 */
	private int positionItem;//点击第几行
	/**
	 * Record count the server reported in its last successful list reply; onLoadMore compares the
	 * loaded size against it.
	 */
	private int total = 0;

	@Override
	public View getView() {
		View view = this.getLayoutInflater().inflate(R.layout.activity_crm_pay_record, null);
		mHandler = new Handler();
		moduleAction = new ModuleAction(this);
		menuDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		Intent intent = getIntent();
		// A missing extra gives 0, and the code treats 0 as "not set" for all three ids.
		orderId = intent.getLongExtra("orderId", 0);
		cusId = intent.getLongExtra("cusId", 0);
		chanceId = intent.getLongExtra("chanceId", 0);
		// findViewById must run first: it creates payRecords, which the initDate callback appends
		// to, and it binds the buttons setListener needs.
		findViewById(view);
		initDate();
		setListener();

		return view;
	}

	private void findViewById(View view) {
		crm_pay_record_topbar = (TopBar) view.findViewById(R.id.crm_pay_record_topbar);
		leftBtn = crm_pay_record_topbar.getLeftBtn();
		PayRecordListview = (XListView) view.findViewById(R.id.pay_record_listview);
		PayRecordListview.setPullLoadEnable(true);
		// The activity itself supplies onRefresh and onLoadMore.
		PayRecordListview.setXListViewListener(this);
		if (payRecords == null) {
			payRecords = new ArrayList<PayRecord>();
		}
		noContentLinear = (LinearLayout) view.findViewById(R.id.pay_record_nodate_linear);
		payRecordsContentLinear = (SlidingLinearLayout) view.findViewById(R.id.pay_record_linear);
		rightBtn = crm_pay_record_topbar.getRightBtn();
	}

	private void setListener() {
		PayRecordListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int p, long id) {
				// List positions run one ahead of payRecords indexes, so a tap at position 3
				// selects payRecords.get(2).
				positionItem=p-1;
				
				LayoutInflater inflater = LayoutInflater.from(CrmPayRecordActivity.this);
				View dialogTitle = inflater.inflate(R.layout.activity_crm_plan_record_dialog,null);
				Button edit = (Button) dialogTitle.findViewById(R.id.crm_edit_dialog);
				Button delete = (Button) dialogTitle.findViewById(R.id.crm_delete_dialog);//删除
				Button cancel = (Button) dialogTitle.findViewById(R.id.crm_cancel_dialog);

				setupBtn = (Button) dialogTitle.findViewById(R.id.crm_setup_dialog);

				// The third menu button is labelled by the row's current invoice state, so it
				// always offers the opposite value.
				PayRecord choosePayRecord= payRecords.get(positionItem);
				if(choosePayRecord.isInvoice()){
					setupBtn.setTextColor(getResources().getColor(R.color.crm_no_paid));
					setupBtn.setText(getResources().getString(R.string.crm_setup_uninvoice));
				}else{
					setupBtn.setTextColor(getResources().getColor(R.color.crm_op));
					setupBtn.setText(getString(R.string.crm_setup_invoice));
				}


				// The tags route MyClickListener's switch: 1 edit, 2 delete, 3 toggle invoice.
				edit.setOnClickListener(new MyClickListener());
				edit.setTag(1);
				delete.setOnClickListener(new MyClickListener());
				delete.setTag(2);
				setupBtn.setOnClickListener(new MyClickListener());
				setupBtn.setTag(3);

				moduleAction.popupWindByPalnAndRecord(dialogTitle,menuDialog,cancel);
			}
		});

		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CrmPayRecordActivity.this, ModuleInitActivity.class);
				Bundle bundle = new Bundle();
				// Each related id and its field name are passed only when nonzero.
				if (cusId != 0) {
					bundle.putLong("relate_id2", cusId);
					bundle.putString("relate_name2", "cusId");
				}
				if (chanceId != 0) {
					bundle.putLong("relate_id", chanceId);
					bundle.putString("relate_name", "chanceId");

				}
				//传orderId
				bundle.putString("cws_id_name", "orderId");
				bundle.putLong("cws_id", orderId);
				// INSERT opens an empty form; the edit case uses SAVE with the record id instead.
				bundle.putInt("operation", Constant.INSERT);
				bundle.putString("formCode", "sales_ord_huikuan");
				bundle.putString("title", getResources().getString(R.string.crm_add_paid_record));
				intent.putExtras(bundle);
				startActivity(intent);
				// Finishing keeps this screen off the back stack while the form is open.
				finish();
			}
		});
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
	}

	/**
	 * Requests page pagenum and appends the result to payRecords without replacing it, so a fresh
	 * load needs the list emptied first, as onRefresh does.
	 */
	public void initDate() {
		RequestParams params = new RequestParams();
		params.put("pagenum", String.valueOf(pagenum));
		params.put("skey", MethodUtil.readSkey(this));
		params.put("orderId", String.valueOf(orderId));
		HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/sales/salesOrdPayRecordList", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							if (jsonObject != null) {
								if (!jsonObject.isNull("res")) {
									int res = jsonObject.getInt("res");
									// 0 adds the page, -1 shows a busy message, and any other code
									// is ignored without feedback.
									if (res == 0) {
										total = jsonObject.getInt("total");
										JSONObject result = jsonObject.getJSONObject("result");
										Type listType = new TypeToken<List<PayRecord>>() {
										}.getType();
										Gson gson = new Gson();
										List<PayRecord> ordPayRecords = gson.fromJson(result.getJSONArray("ordPayRecords").toString(), listType);
										// The adapter is built on the first nonempty result and
										// only notified after that, because it keeps the same list
										// reference.
										payRecords.addAll(ordPayRecords);
										if (payRecords != null && payRecords.size() > 0) {
											noContentLinear.setVisibility(View.GONE);
											payRecordsContentLinear.setVisibility(View.VISIBLE);
											if (payRecordAdapter == null) {
												payRecordAdapter = new CrmOrderPayRecordAdapter(CrmPayRecordActivity.this, payRecords);
												PayRecordListview.setAdapter(payRecordAdapter);
											} else {
												payRecordAdapter.notifyDataSetChanged();
											}

										} else {
											noContentLinear.setVisibility(View.VISIBLE);
											payRecordsContentLinear.setVisibility(View.GONE);
										}
									} else if (res == -1) {
										Toast.makeText(CrmPayRecordActivity.this,"服务器忙,请求失败",Toast.LENGTH_SHORT).show();
									}
								}
							} else {
								Toast.makeText(CrmPayRecordActivity.this,"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
							}
						} catch (Exception e) {
							Log.e("hck", e.toString());
						}
					}

					@Override
					public void onFailure(Throwable error) {
						// Rolling back lets the next load-more ask for the same page again; page 1
						// is never lowered below 1.
						if (pagenum > 1) {
							pagenum--;
						}
						Toast.makeText(CrmPayRecordActivity.this,"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
					}
				});
	}
	/**
	 * 返回
	 */
	public void backAction() {
		// With no order id there is nowhere to return to, so nothing happens.
		if (orderId != 0) {
			Intent intent = new Intent(CrmPayRecordActivity.this, CrmOrderDetailActivity.class);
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// backAction runs, and the key then still goes to the default handling.
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 删除记录
	 */
	private void del() {
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("formCode", "sales_ord_huikuan");
		// Captured now, so the callback removes this exact object even if positionItem changes
		// before the reply arrives.
		final PayRecord delPayRecord = payRecords.get(positionItem);
		params.put("id", String.valueOf(delPayRecord.getId()));
		HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/visual/module_del.jsp", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							if (jsonObject != null) {
								if (!jsonObject.isNull("res")) {
									int res = jsonObject.getInt("res");
									if (res == 0) {
										// The record removed is the one sent in the request, and
										// only when res is 0.
										payRecords.remove(delPayRecord);
										// Shows a success message only when res is 0; other codes
										// leave the list unchanged silently.
										payRecordAdapter.notifyDataSetChanged();
										Toast.makeText(CrmPayRecordActivity.this,"删除成功！！", Toast.LENGTH_LONG).show();
									}
								}
							}
						} catch (Exception e) {
							Log.e("hck", e.toString());
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Toast.makeText(CrmPayRecordActivity.this,"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * 修改是否开票
	 */
	private void updateField() {
		final PayRecord choosePayRecord= payRecords.get(positionItem);
		// The current flag is read before sending: a record with isInvoice true sends "否" and,
		// when res is 0, is set to false; one with false sends "是" and becomes true.
		final boolean isInvoice=choosePayRecord.isInvoice();
		String content= isInvoice ? "否":"是";
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("formCode", "sales_ord_huikuan");
		params.put("id", String.valueOf(choosePayRecord.getId()));
		params.put("fieldsMap['is_fp']", content);//是否开票
		HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/visual/editModule", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							if (jsonObject != null) {
								if (!jsonObject.isNull("res")) {
									int res = jsonObject.getInt("res");
									if (res == 0) {
										choosePayRecord.setInvoice(!isInvoice);
										payRecordAdapter.notifyDataSetChanged();
										Toast.makeText(CrmPayRecordActivity.this,"修改成功！！", Toast.LENGTH_LONG).show();
									}
								}
							}
						} catch (Exception e) {
							Log.e("hck", e.toString());
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Toast.makeText(CrmPayRecordActivity.this,"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
					}
				});
	}


	public class MyClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Tags were set as Integers in onItemClick, so the cast matches them.
			int num = (Integer) v.getTag();
			switch (num) {
				case 1://修改回款记录
					Intent intent = new Intent(CrmPayRecordActivity.this, ModuleInitActivity.class);
					Bundle bundle = new Bundle();
					if (cusId != 0) {
						bundle.putLong("relate_id2", cusId);
						bundle.putString("relate_name2", "cusId");
					}

					if (chanceId != 0) {
						bundle.putLong("relate_id", chanceId);
						bundle.putString("relate_name", "chanceId");
					}

					// Uses the row tapped last, together with the same relation extras as the add
					// button.
					PayRecord choosePayRecord= payRecords.get(positionItem);
					bundle.putLong("id",choosePayRecord.getId());

					bundle.putString("cws_id_name", "orderId");
					bundle.putLong("cws_id", orderId);
					bundle.putString("formCode", "sales_ord_huikuan");
					bundle.putInt("operation", Constant.SAVE);
					bundle.putString("title", getResources().getString(R.string.crm_edit_paid_record));
					intent.putExtras(bundle);
					menuDialog.dismiss();
					startActivity(intent);
					finish();
					break;
				case 2://删除回款记录
					menuDialog.dismiss();
					// Deletion needs confirmation: del runs only from the positive button.
					CustomDialog.Builder builder = new CustomDialog.Builder(CrmPayRecordActivity.this);
					builder.setEdit(false);//隐藏EditText
					builder.setTitle("提示");
					builder.setMessage("您确定要该回款记录吗?");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							del();
						}
					});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
					break;
				case 3:
					// The popup is closed before the request, so the new label shows only the next
					// time a row is tapped.
					menuDialog.dismiss();
					//切换是否开票
					updateField();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Stops both the refresh and the load-more indicators; it is called right after a request
	 * starts, not when its reply comes back.
	 */
	private void onLoad() {
		PayRecordListview.stopRefresh();
		PayRecordListview.stopLoadMore();
		PayRecordListview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// After 2000 ms the page is reset and the list emptied and redrawn before page 1 is
		// fetched, so old rows vanish at once.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pagenum = 1;
				payRecords.clear();
				if (payRecordAdapter != null) {
					payRecordAdapter.notifyDataSetChanged();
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
				// Another page is requested only while fewer than total records are loaded; with
				// total 25 and 20 loaded the next page is fetched, and with 25 loaded only the
				// indicators stop.
				if (payRecords.size()<total) {
					pagenum += 1;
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
