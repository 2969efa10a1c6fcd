/*
 * Shows a paged list of score-exchange records fetched from the server and lets the user open one
 * record in a form screen. getView builds the layout and wires listeners, and the first onResume
 * requests page 1. Each successful response appends one page to the shared list that the adapter
 * displays. Pull-to-refresh clears the list and starts again from page 1, while load-more asks for
 * the next page until the list holds total rows. Every request runs through getDataFromService,
 * which is driven by the pagenum and total fields.
 */
package com.alvavel.oaclient.activity.score;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.FormActivity;
import com.alvavel.oaclient.activity.work.LeaderWorkActivity;
import com.alvavel.oaclient.adapter.score.IntegrationExchanAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.IntegrationExchan;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 积分兑换
 */
public class IntegrationExchanActivity extends BaseActivity
{
	/**
	 * Rows per request. Together with total and list.size() it decides whether load-more fetches
	 * another page.
	 */
	private static int pagesize = 10;
	private TopBar topbar_integration_exchan = null;
	private Button leftBtnBack = null;
	private XListView myList = null;
	private List<IntegrationExchan> list;
	private IntegrationExchanAdapter adapter;
	/**
	 * Overwritten by every successful response and compared with list.size() in onLoadMore to stop
	 * paging.
	 */
	private int total; // 表单中记录的总条数
	/**
	 * One-based page index sent with each request. Load-more raises it, refresh resets it to 1,
	 * and a failed request steps it back.
	 */
	private int pagenum = 1; // 第一次在请求时的分页数
	private Handler mHandler;
	private LinearLayout noContentLinear = null;
	private SlidingLinearLayout contentLinear = null;
	private boolean firstResume = true;

	@Override
	public View getView()
	{
		View view = (View) getLayoutInflater().inflate(R.layout.activity_integration_exchan, null);
		// initView must run before setLisener, because setLisener uses leftBtnBack and myList,
		// which initView assigns.
		initView(view);
		setLisener();
		return view;
	}

	@Override
	protected void onResume()
	{
		// Requests page pagenum only on the first resume after creation.
		if (firstResume)
		{
			firstResume = false;
			getDataFromService();
		}
		super.onResume();
	}

	public void initView(View view)
	{
		mHandler = new Handler();
		myList = (XListView) view.findViewById(R.id.integration_exchan_mylist);
		myList.setPullLoadEnable(true);
		// Passing this routes pull-down gestures to onRefresh and pull-up gestures to onLoadMore
		// below.
		myList.setXListViewListener(this);
		topbar_integration_exchan = (TopBar) view.findViewById(R.id.topbar_integration_exchan);
		leftBtnBack = topbar_integration_exchan.getLeftBtn();
		noContentLinear = (LinearLayout) view.findViewById(R.id.integration_exchan_nodate_linear);
		contentLinear = (SlidingLinearLayout) view.findViewById(R.id.integration_exchan_list_linear);
		if (list == null)
		{
			list = new ArrayList<IntegrationExchan>();
		}
		// The adapter wraps the same list instance, so addAll and clear elsewhere appear after
		// notifyDataSetChanged.
		adapter = new IntegrationExchanAdapter(list, this);
		myList.setAdapter(adapter);
	}

	/**
	 * 事件监听入口
	 */
	public void onClick(View v)
	{
		super.onClick(v);
		if (v == leftBtnBack)
		{
			backAction();
		}

	}

	/**
	 * 分页请求积分兑换列表
	 */
	public void getDataFromService()
	{
		// Dialog 0 stays up until onFinish removes it, whether the request succeeds or fails.
		showDialog(0);
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("moduleCode", "mobile_score_exchan");
		params.put("formCode", "integration_exchan");
		params.put("pagesize", String.valueOf(pagesize));
		// Example: the third load asks for pagenum 3 with pagesize 10, which the server is
		// expected to return as rows 21 to 30.
		params.put("pagenum", String.valueOf(pagenum));

		HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/visual/listModule", params,
				new JsonHttpResponseHandler()
				{
					@Override
					public void onSuccess(JSONObject response)
					{

						try
						{
							if (response != null)
							{
								if (!response.isNull("res"))
								{
									// res selects the outcome: 0 is data or an empty result, -1 is
									// a failure toast, and -2 means the session key must be
									// fetched again. Any other value changes nothing.
									int res = response.getInt("res");
									if (res == 0)
									{
										JSONObject resultJson = response.getJSONObject("result");
										int returnCode = resultJson.getInt("returnCode");
										if (returnCode == 0)
										{
											total = resultJson.getInt("total");
											Type type = new TypeToken<List<IntegrationExchan>>()
											{
											}.getType();
											Gson gson = new Gson();
											List<IntegrationExchan> PageList = gson.fromJson(
													resultJson.getJSONArray("datas").toString(), type);
											// Pages are appended rather than replacing the list,
											// which is why onRefresh clears the list first.
											list.addAll(PageList);
											noContentLinear.setVisibility(View.GONE);
											contentLinear.setVisibility(View.VISIBLE);
											adapter.notifyDataSetChanged();
										}
										else
										{
											// A non-zero returnCode switches to the empty view,
											// even if earlier pages are already in the list.
											noContentLinear.setVisibility(View.VISIBLE);
											contentLinear.setVisibility(View.GONE);

										}
									}
									else if (res == -1)
									{
										ToastUtil.showShortMessage(IntegrationExchanActivity.this, getResources()
												.getString(R.string.request_failure));
									}
									else if (res == -2)
									{ // 重新调取Skey
										if (MethodUtil.getSkeyFromService(IntegrationExchanActivity.this)) {
											// The retry reuses the current pagenum, so the same
											// page is requested again once a new key is obtained.
											getDataFromService();
										}
									}
								}
							}
							else
							{
								ToastUtil.showShortMessage(IntegrationExchanActivity.this,
										getResources().getString(R.string.request_failure));
							}

						}
						catch (Exception e)
						{
							MyLogger.getLogger(LeaderWorkActivity.class.getName()).e(e.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable error)
					{
						// This undoes the increment from onLoadMore. Example: loading page 3
						// fails, pagenum drops to 2, and the next load-more asks for page 3 again.
						// Page 1 is never reduced.
						if (pagenum > 1)
						{
							pagenum = pagenum - 1;
						}
						ToastUtil.showShortMessage(IntegrationExchanActivity.this,
								getResources().getString(R.string.request_failure));
					}

					@Override
					public void onFinish()
					{
						super.onFinish();
						removeDialog(0);
					}
				});
	}

	public void setLisener()
	{
		leftBtnBack.setOnClickListener(this);
		myList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
			{
				// 列表带有下拉刷新头部，位置需减一
				IntegrationExchan bean = list.get(position - 1);
				// The form screen receives the form code, the record id and a return class, and
				// this list screen is finished.
				Intent intent = new Intent(IntegrationExchanActivity.this, FormActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("formCode", "integration_exchan");
				bundle.putInt("id", bean.getId());
				bundle.putString("title", "积分兑换");
				bundle.putSerializable("backClass", IntegrationExchanActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN)
		{
			backAction();
		}
		return super.onKeyDown(keyCode, event);

	}

	/**
	 * 返回事件
	 */
	public void backAction()
	{
		// Back from this screen always goes to MyScoreActivity and closes this one.
		startActivity(new Intent(IntegrationExchanActivity.this, MyScoreActivity.class));
		finish();
	}

	private void onLoad()
	{
		myList.stopRefresh();
		myList.stopLoadMore();
		myList.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh()
	{
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Resetting the page and clearing the list before the request keeps page 1 from
				// being appended onto old rows.
				pagenum = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getDataFromService();
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore()
	{
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Example: with total 23, three pages give 10, 20 and then 23 rows. After that 23
				// < 23 is false, so no further request is made.
				if (list.size() < total)
				{
					pagenum = pagenum + 1;
					getDataFromService();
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
