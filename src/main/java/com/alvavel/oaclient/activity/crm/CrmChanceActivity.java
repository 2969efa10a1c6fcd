/*
 * Shows a paged list of sales chances loaded from the server, filtered by a customer id when one
 * is passed. In select mode it also lets the user pick one chance and hand it back to the caller.
 * onCreate reads the extras, then findViewById builds the views and an adapter over the shared
 * chanceList, setListener wires the buttons, and initDate requests page pagenum. Each response is
 * appended to chanceList, and the empty-state and list layouts are swapped to match.
 * Pull-to-refresh resets to page 1 and clears the list, while load-more advances the page until
 * the list reaches the server's total. In select mode, initAdapterMap marks the row matching
 * checkChance in the adapter's selection map, and the right button returns its id and name.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.adapter.crm.CrmChanceAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.Chance;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * <p>
 * Title: CrmChanceActivity.java
 * </p>
 *
 * <p>
 * Description: 商机（项目跟进）
 * </p>
 *
 */
public class CrmChanceActivity extends BaseActivity implements XListView.IXListViewListener,
		CrmChanceAdapter.MyCheckedChangeListener {
	private Button leftBtn, rightBtn;
	private TopBar topbar;
	private XListView chanceListView;
	private Handler mHandler;
	/**
	 * The one list the adapter wraps: pages are appended to it and refresh clears it in place, so
	 * the adapter keeps seeing the same object.
	 */
	private List<Chance> chanceList = null;
	private CrmChanceAdapter chanceAdapter;
	/**
	 * pagenum is the page of the most recent request and starts at 1; total is the server's full
	 * row count, which onLoadMore compares against to stop paging.
	 */
	private int pagenum = 1, total = 0;
	private LinearLayout noContentLinear;
	private TextView data_context_tv;
	private SlidingLinearLayout chanceContentLinear;// 数据列表布局
	/**
	 * 0 means no customer was passed: the add button stays hidden, customerId=0 is still sent, and
	 * back returns to CusRealManagerActivity instead of the customer detail.
	 */
	private long cusId = 0;
	/**
	 * Current selection in select mode, set from the "value" extra or by the adapter callback;
	 * when set from the extra it holds only an id until initAdapterMap fills in the name.
	 */
	private Chance checkChance;

	private boolean isFormModule = false; // 是否选择项目模块调用
	private String selectValue = ""; // 选择项目模块返回结果

	/**
	 * Passed back unchanged in the select-mode result so the caller can tell which field it asked
	 * for.
	 */
	private String code = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crm_chance);
		Intent intent = getIntent();
		isFormModule = intent.getBooleanExtra("isFormModule", false);
		selectValue = StrUtil
				.getNullStr(intent.getStringExtra("value"));
		code = StrUtil.getNullStr(intent.getStringExtra("code"));
		cusId = intent.getLongExtra("cusId", 0);
		// Order matters: findViewById assigns the buttons and adapter that setListener and
		// initDate use.
		findViewById();
		setListener();
		initDate();
	}



	private void findViewById() {
		chanceListView = (XListView) findViewById(R.id.crm_chance_list);
		mHandler = new Handler();
		chanceListView.setPullLoadEnable(true);
		chanceListView.setXListViewListener(this);
		if (chanceList == null) {
			chanceList = new ArrayList<Chance>();
		}
		topbar = (TopBar) findViewById(R.id.crm_chance_topbar);
		leftBtn = topbar.getLeftBtn();
		rightBtn = topbar.getRightBtn();
		if (cusId == 0) {
			rightBtn.setVisibility(View.INVISIBLE);
		} else {
			rightBtn.setVisibility(View.VISIBLE);
		}

		// Select mode overrides the cusId rule above and always shows the right button, as a done
		// icon.
		if (isFormModule) {
			rightBtn.setVisibility(View.VISIBLE);
			rightBtn.setCompoundDrawablesWithIntrinsicBounds(null, null,
					getResources().getDrawable(R.drawable.complete), null);

			// A non-empty "value" extra must be a decimal id, or Long.parseLong throws here.
			if (!selectValue.equals("")) {
				checkChance = new Chance();
				checkChance.setId(Long.parseLong(selectValue));
			}
		}

		noContentLinear = (LinearLayout) findViewById(R.id.crm_nodate_linear);
		data_context_tv = (TextView) findViewById(R.id.data_context_tv);
		chanceContentLinear = (SlidingLinearLayout) findViewById(R.id.chance_list_linear);
		chanceAdapter = new CrmChanceAdapter(this, chanceList);
		chanceAdapter.setMyCheckedChangeListener(this);
		chanceListView.setAdapter(chanceAdapter);
	}

	private void setListener() {

		leftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				backAction();
			}
		});

		if (!isFormModule) {
			// Row taps open the detail screen only outside select mode; in select mode the
			// adapter's check callback handles choosing.
			chanceListView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								@Override
								public void onItemClick(
										AdapterView<?> parent,
										final View view, int position, long id) {

									Intent intent = new Intent(
											CrmChanceActivity.this,
											CrmChanceDetailActivity.class);
									intent.putExtra("cusId", cusId);
									// The code treats list position 1 as chanceList index 0, hence
									// position - 1.
									intent.putExtra("chanceId",
											chanceList.get(position - 1).getId());
									startActivity(intent);
									// This screen closes because the detail screen's back action
									// starts a fresh list with the same cusId.
									finish();

								}
							});
		}

		rightBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isFormModule) {
					// Nothing is returned until a chance is chosen, either from the adapter or
					// preset by the "value" extra.
					if(checkChance==null){
						ToastUtil.showShortMessage(CrmChanceActivity.this,"请先选择商机!");
					}else{
						Intent intent = new Intent(CrmChanceActivity.this,
								ModuleInitActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("value", String.valueOf(checkChance.getId()));
						bundle.putString("text", StrUtil.getNullStr(checkChance.getChanceName()));
						bundle.putString("code", code);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					}
				} else {
					// Outside select mode the right button opens a new sales_chance form, linked
					// to the customer through cws_id_name/cws_id.
					Intent intent = new Intent(CrmChanceActivity.this,
							ModuleInitActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("operation", Constant.INSERT);
					bundle.putString("formCode", "sales_chance");
					bundle.putString("title", getResources().getString(R.string.crm_add_chance));
					bundle.putString("cws_id_name", "cusId");
					bundle.putLong("cws_id", cusId);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				}

			}
		});
	}

	/**
	 * 加载页面代码，获取服务器端数据
	 */
	public void initDate() {
		RequestParams params = new RequestParams();
		params.put("pagenum", pagenum + "");
		params.put("customerId", cusId+"");
		params.put("skey", MethodUtil.readSkey(this));
		// The server URL and session key both come from MethodUtil's stored settings, so no
		// request goes out without a readable session key.
		HttpUtil.post(MethodUtil.readWebUrl(this)
				+ "/public/android/sales/salesChanceList", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject jsonObject) {
						try {
							if (jsonObject != null) {
								// A reply without "res", or with a res other than 0 or -1, changes
								// nothing on screen.
								if (!jsonObject.isNull("res")) {
									int res = jsonObject.getInt("res");
									if (res == 0) {
										total = jsonObject.getInt("total");
										JSONObject resultObject = jsonObject
                                                .getJSONObject("result");
										Type listType = new TypeToken<List <Chance> >() {}.getType();
										Gson gson = new Gson();
										List<Chance> pageList=gson.fromJson(resultObject.getJSONArray("salesChances").toString(),listType);
										// Appends rather than replaces; refresh clears the list
										// before calling here, so page 1 is not duplicated.
										chanceList.addAll(pageList);
										if (chanceList != null
												&& chanceList.size() > 0) {
											// Selection marks must be rebuilt whenever rows are
											// added, because they are keyed by row index.
											initAdapterMap();
											noContentLinear
													.setVisibility(View.GONE);
											chanceContentLinear
													.setVisibility(View.VISIBLE);
										} else {
											data_context_tv
													.setText(getResources()
															.getString(
																	R.string.no_content));
											noContentLinear
													.setVisibility(View.VISIBLE);
											chanceContentLinear
													.setVisibility(View.GONE);
										}
										chanceAdapter.notifyDataSetChanged();
									} else if (res == -1) {// 没有数据
										String msg = jsonObject.getString("msg");
										data_context_tv.setText(msg);
										noContentLinear
												.setVisibility(View.VISIBLE);
										chanceContentLinear
												.setVisibility(View.GONE);
									}
								}
							} else {
								// A null body is handled by asking MethodUtil to fetch a new
								// session key before telling the user to retry.
								MethodUtil
										.getSkeyFromService(CrmChanceActivity.this);
								Toast.makeText(CrmChanceActivity.this,
										"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG)
										.show();
							}
						} catch (Exception e) {
							// Any parse or key error is only logged, leaving the list as it was.
							Log.e("hck", e.toString());
						}
					}

					@Override
					public void onFailure(Throwable error) {
						// Rolling back lets the next load-more request the same page again: a
						// failed page 3 sets pagenum to 2, and the next load-more asks for 3. Page
						// 1 is never decremented.
						if (pagenum > 1) {
							pagenum--;
						}
						Toast.makeText(CrmChanceActivity.this,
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
		// backAction runs first, and the key event still passes to the superclass afterwards.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回事件
	 */
	public void backAction() {
		if (isFormModule) {
			// Select mode finishes with RESULT_OK and no data, so the caller must accept a null
			// intent.
			setResult(RESULT_OK, null);
			finish();
		} else {
			if (cusId == 0) {
				startActivity(new Intent(this, CusRealManagerActivity.class));
			} else {
				Intent intent = new Intent(this, CrmCustomerDetailActivity.class);
				intent.putExtra("cusId", cusId);
				startActivity(intent);
			}
			finish();
		}
	}

	// 停止刷新或者加载更多，并显示时间
	private void onLoad() {
		chanceListView.stopRefresh();
		chanceListView.stopLoadMore();
		chanceListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// The reload waits 2000 ms; onLoad then runs right after the request is sent, so the
		// indicator stops without waiting for the reply.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pagenum = 1;
				chanceList.clear();
				chanceAdapter.notifyDataSetChanged();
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
				// Pages are requested only while fewer rows are held than total. With total 25 and
				// 20 rows held, one more page is fetched; at 25 rows only the indicator stops.
				if (chanceList.size() < total) {
					pagenum++;
					initDate();
				}
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void getChooseChance(Chance checkVal) {
		// Adapter callback when a row's check state changes; the last reported chance is what the
		// right button returns.
		this.checkChance = checkVal;
	}

	/**
	 * 初始化商机适配器 Map
	 */
	public void initAdapterMap() {
		if (isFormModule) {
			chanceAdapter.setIsShow(true); // 选择商机模块调用
			// The map is reached through the adapter class rather than this instance, so it is
			// cleared before each rebuild to drop marks from earlier lists.
			if (CrmChanceAdapter.getSelectedMap() != null
					&& CrmChanceAdapter.getSelectedMap().size() > 0) {
				CrmChanceAdapter.getSelectedMap().clear();
			}
			for (int j = 0; j < chanceList.size(); j++) {
				if (checkChance != null) {
					if (chanceList.get(j).getId() == checkChance.getId()) {
						// Fills in the name when the selection came from the "value" extra as a
						// bare id, so the returned "text" is not empty.
						if (StrUtil.getNullStr(checkChance.getChanceName()).equals(
								"")) {
							checkChance
									.setChanceName(StrUtil.getNullStr(chanceList
											.get(j).getChanceName()));
						}
						CrmChanceAdapter.getSelectedMap().put(j, true);
					} else {
						CrmChanceAdapter.getSelectedMap().put(j, false);
					}
				} else {
					CrmChanceAdapter.getSelectedMap().put(j, false);
				}
			}

		} else {
			chanceAdapter.setIsShow(false); // 非选择商机模块调用
		}
	}

	@Override
	protected void onDestroy() {
		// A refresh still waiting out its delay must not run on the closed screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
