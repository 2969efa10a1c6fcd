/*
 * Lists the flow types a user can start, loaded from the server in one request, and opens the
 * draft screen for the tapped type. onCreate creates the loading dialog, then builds the views,
 * wires the listeners and fetches. getData appends the parsed FlowDirectory entries to the list
 * shared with FlowDirectoryAdapter and switches between the content and no-content layouts.
 * Pull-to-refresh clears that list and calls getData again, and both the top-bar back button and
 * the hardware back key return to WorkFlowActivity.
 */
package com.alvavel.oaclient.activity.flow;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.flow.FlowDirectoryAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.base.LoadingDialog;
import com.alvavel.oaclient.bean.FlowDirectory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WorkStartFlowActivity extends BaseActivity{

    /**
     * 无数据时的提示布局
     */
    private LinearLayout noContentLinear;

    /**
     * 返回按钮
     */
    private Button leftBtnBack;
    /**
     * 发起流程
     */
    private XListView myList;

    private TopBar topbar_start_workflow;

    /**
     * 流程目录的适配器
     */
    private FlowDirectoryAdapter flowDirectoryAdapter;

    /**
     * Shared with the adapter by reference; getData appends to it and onRefresh clears it, each
     * followed by a notify.
     */
    private List<FlowDirectory> list;

    private Handler mHandler;

    /**
     * Shown when getData starts and dismissed in onFinish, so each request, including a -2 retry,
     * shows it and then hides it.
     */
    private LoadingDialog loadingDialog;

    private SlidingLinearLayout flowContentLinear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_start_flow);
        // Must exist before getData, which shows it; initView must also run before setListener,
        // which uses leftBtnBack.
        loadingDialog = new LoadingDialog(this);
        initView();
        setListener();
        getData();
    }
    public void initView(){
        myList = (XListView) findViewById(R.id.flow_mylist);

        mHandler = new Handler();
        // Only pull-to-refresh is on; all entries come from one request, so there is no load-more.
        myList.setPullLoadEnable(false);
        myList.setPullRefreshEnable(true);
        myList.setXListViewListener(this);

        noContentLinear = (LinearLayout) findViewById(R.id.flow_nodate_linear);
        flowContentLinear = (SlidingLinearLayout) findViewById(R.id.flow_list_linear);

        // Created once so the adapter and getData work on the same instance.
        if (list == null)
            list = new ArrayList<FlowDirectory>();


        flowDirectoryAdapter = new FlowDirectoryAdapter(WorkStartFlowActivity.this, list);
        myList.setAdapter(flowDirectoryAdapter);
        topbar_start_workflow = (TopBar) findViewById(R.id.topbar_start_workflow);
        leftBtnBack = topbar_start_workflow.getLeftBtn();

    }
    public void getData(){
        loadingDialog.show();
        RequestParams params = new RequestParams();
        params.put("skey",MethodUtil.readSkey(this));
        // Posts to the stored web base URL plus the start-flow path, with the session key as the
        // only parameter.
        HttpUtil.post(MethodUtil.readWebUrl(this) + Constant.GET_START_FLOW_ICON, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response){
                try {
                    if (response != null && !response.isNull("res")){
                        int res = response.getInt("res");
                        if (res == 0){
                           JSONObject resObj = response.getJSONObject("result");
                            // A returnCode of -1 inside a successful reply means there are no
                            // startable flows; any other code parses result.datas.
                            int returnCode = resObj.getInt("returnCode");
                            if (returnCode == -1){
                                noContentLinear.setVisibility(View.VISIBLE);
                                flowContentLinear.setVisibility(View.GONE);
                            }else {
                                noContentLinear.setVisibility(View.GONE);
                                flowContentLinear.setVisibility(View.VISIBLE);
                                // The TypeToken keeps the generic element type so Gson builds
                                // FlowDirectory objects rather than maps.
                                Type type = new TypeToken<List<FlowDirectory>>(){}.getType();
                                Gson gson = new Gson();
                                List<FlowDirectory> directorys = gson.fromJson(resObj.getJSONArray("datas").toString(),type);
                                // Entries are appended, so the list must be cleared first, as
                                // onRefresh does, to avoid duplicates.
                                if (directorys != null && directorys.size() > 0){
                                    list.addAll(directorys);
                                    flowDirectoryAdapter.notifyDataSetChanged();
                                }
                            }

                        }else if (res == -1){

                        }else if (res == -2){
                            // A "-2" reply refreshes the session key and reissues the request
                            // when a new key was had.
                            if (MethodUtil.getSkeyFromService(WorkStartFlowActivity.this)) {
                                getData();
                            }
                        }
                    }

                }catch (Exception e){
                    // A missing key or a parse error is only logged, and the screen keeps its
                    // previous state.
                    MyLogger.getLogger(WorkStartFlowActivity.class.getName()).e(e.getMessage());
                }


            }
            @Override
            public void onFailure(Throwable throwable) {
            }

            @Override
            public void onFinish() {
                // Dismissed here rather than in onSuccess so the dialog also closes after a
                // failure.
                loadingDialog.dismiss();
                super.onFinish();
            }
        });
    }
    private void setListener(){
        leftBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                backAction();
            }
        });

        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Row positions are one higher than list indexes, so position 1 is the first
                // directory.
                final int pos = position - 1;
                FlowDirectory directory = list.get(pos);

                // 起草，跳转到编辑页
                Intent intent = new Intent(WorkStartFlowActivity.this,
                        WorkFlowDisActivity.class);
                String title = directory.getFlowName();
                // Type and code go out as strings, with do=init marking a new draft; this screen
                // then finishes, so it is no longer on the back stack.
                String type = String.valueOf(directory.getFlowType());
                String code = String.valueOf(directory.getFlowCode());
                intent.putExtra("title", title);
                intent.putExtra("type", type);
                intent.putExtra("code", code);
                intent.putExtra("do", "init");
                startActivity(intent);
                WorkStartFlowActivity.this.finish();
            }
        });



    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key goes no further than this method: the superclass is never called, and false is
        // returned for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backAction();
        }
        return false;
    }
    public void backAction() {
        Intent intent = new Intent(WorkStartFlowActivity.this,
                WorkFlowActivity.class);
        startActivity(intent);
        this.finish();
    }
    /**
     * 停止刷新，加载
     */
    private void onLoad() {
        myList.stopRefresh();
        myList.stopLoadMore();
        myList.setRefreshTime("刚刚");
    }
    @Override
    public void onRefresh() {
        // After 2 seconds the list is emptied and fetched again; onLoad stops the pull animation
        // as soon as the request starts.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                list.clear();
                flowDirectoryAdapter.notifyDataSetChanged();
                getData();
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
