/*
 * Shows the signed-in user's follow-up actions as a paged list loaded from the server, with
 * pull-to-refresh and load-more on an XListView. getView builds the screen and calls initDate for
 * the first page. initDate posts the current pagenum and skey, then appends each page's parsed
 * Action items to the shared actions list that the adapter displays. The server's total decides
 * whether load-more asks for another page. Refresh resets pagenum to 1 and clears the list before
 * requesting again. The back button and the back key both open CusRealManagerActivity and finish
 * this screen.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.crm.CrmActionAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.Action;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 客户全景图执行人活动页面
 */
public class CrmActionActivity extends BaseActivity implements XListView.IXListViewListener{
	private LinearLayout noContentLinear;  
    private SlidingLinearLayout actionContentLinear;
    private XListView actionListView;//跟进活动列表
    /**
     * The adapter is built around this same list instance, so clearing it or adding to it and then
     * calling notifyDataSetChanged is how the view is updated.
     */
    private List<Action> actions;//跟进活动list
    /**
     * Overwritten by every successful response; onLoadMore compares it with actions.size().
     */
    private int total=0;//记录的总数
    /**
     * Raised before a load-more request and lowered again by onFailure, so it names the last page
     * asked for.
     */
    private int pagenum=1;//页码,默认是第一页
    private Button leftBtn;
    private CrmActionAdapter actionAdapter;
    private Handler mHandler;
    private TopBar crm_action_topbar;
    private TextView data_context_tv;//显示消息提示内容
    
	@Override
	public View getView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_crm_action, null);
		//初始化操作
		if (actions==null) {
			actions = new ArrayList<Action>();
		}
		findViewById(contentView);
		initDate();//网络请求数据并加载
		setListener();
		return contentView;
	}
	
	/**
	 * 控件实例化
	 * @param contentView :所有执行人活动的视图view
	 */
	private void findViewById(View contentView) {
		mHandler = new Handler();
		crm_action_topbar=(TopBar) contentView.findViewById(R.id.crm_action_topbar);
		leftBtn = crm_action_topbar.getLeftBtn();
		noContentLinear = (LinearLayout) contentView.findViewById(R.id.crm_action_nodate_linear);//无消息或无网络提示
		actionContentLinear=(SlidingLinearLayout) contentView.findViewById(R.id.action_linear);//执行人活动列表框
		actionListView=(XListView) contentView.findViewById(R.id.action_list);//执行人活动列表
		// Registering this activity as listener routes pull-down to onRefresh and pull-up to
		// onLoadMore.
		actionListView.setPullLoadEnable(true);
		actionListView.setXListViewListener(this);
		data_context_tv=(TextView) contentView.findViewById(R.id.data_context_tv);//无消息或无网络提示
	}
	
	private void setListener() {
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
	}
	
	public void initDate() {//网络请求数据并加载
		RequestParams params = new RequestParams();
		params.put("pagenum", String.valueOf(pagenum));
		params.put("skey", MethodUtil.readSkey(CrmActionActivity.this));
		// The response arrives later on the callback, so callers such as onRefresh continue
		// without waiting for it.
		HttpUtil.post(MethodUtil.readWebUrl(CrmActionActivity.this)+"/public/android/sales/salesActionList", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject jsonObject) {
				try {
					if (jsonObject != null) {
						if (!jsonObject.isNull("res")) {
							int res = jsonObject.getInt("res");//获取服务器请求数据成功标识
							if (res == 0) {//请求成功
								total = jsonObject.getInt("total");//获取返回的总记录数
								JSONObject result = jsonObject.getJSONObject("result");//result
								// 解析成对象
								Type listType = new TypeToken<List<Action>>(){}.getType();	
								// The "saleActions" array inside "result" is turned into Action
								// objects by Gson, using the TypeToken to keep the generic list
								// type.
								List<Action> actionsTemp=(new Gson()).fromJson(result.getJSONArray("saleActions").toString(), listType);
								if(actionsTemp!=null){
									// Pages accumulate rather than replace: 10 items from page 1
									// plus 10 from page 2 leave 20 in the list.
									actions.addAll(actionsTemp);
								}
								// The list can be empty after a refresh cleared it and the server
								// returned no items; that case shows the no_content text instead
								// of the list.
								if (actions != null && actions.size() > 0) {
									noContentLinear.setVisibility(View.GONE);//隐藏无消息或无网络提示 
									actionContentLinear.setVisibility(View.VISIBLE);//显示消息列表框
									// The adapter is created on the first non-empty response;
									// later responses only notify it.
									if (actionAdapter == null) {
										actionAdapter = new CrmActionAdapter(CrmActionActivity.this,actions,0L,null,0L,null);
										actionListView.setAdapter(actionAdapter);
									} else {
										actionAdapter.notifyDataSetChanged();
									}
								}else{
									data_context_tv.setText(getResources().getString(R.string.no_content));
									noContentLinear.setVisibility(View.VISIBLE);//显示无消息或无网络提示
									actionContentLinear.setVisibility(View.GONE);//隐藏消息列表框
								}
							}else if(res==-1){//请求失败，显示服务器返回的消息
								String msg = jsonObject.getString("msg");
								data_context_tv.setText(msg);
								noContentLinear.setVisibility(View.VISIBLE);//显示无消息或无网络提示 
								actionContentLinear.setVisibility(View.GONE);//隐藏消息列表框
							}
						}
					}else{
						//无返回数据时重新获取skey
						MethodUtil.getSkeyFromService(CrmActionActivity.this);
						Toast.makeText(CrmActionActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
					Toast.makeText(CrmActionActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				// Stepping back lets the next load-more ask for the same page again; page 1 never
				// drops below 1.
				if (pagenum > 1) {
					pagenum--;
				}
				Toast.makeText(CrmActionActivity.this, "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	//设置响应返回事件
	public void backAction(){
		Intent intent = new Intent(CrmActionActivity.this,CusRealManagerActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// backAction runs on key down, and the event is still passed on to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN){
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Stops both the refresh and load-more indicators and labels the refresh time "刚刚".
	 */
	private void onLoad() {
		actionListView.stopRefresh();
		actionListView.stopLoadMore();
		actionListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// After a 2000 ms delay the list is reset and page 1 is requested; onLoad runs right after
		// initDate starts, so the indicator stops before the response arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pagenum=1;//当前页码置为1
				actions.clear();//清空集合中上次加载的内容
				if (actionAdapter != null) {
					actionAdapter.notifyDataSetChanged();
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
				// Example: total 25 with 20 loaded requests the next page; with 25 loaded no
				// request is made and only the indicator stops.
				if (actions.size()<total) {
					pagenum +=1;//当前页码+1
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
