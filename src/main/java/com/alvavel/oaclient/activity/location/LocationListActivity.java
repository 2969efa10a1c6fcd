/*
 * Shows a paged, searchable list of locations fetched from the server, in a mode picked by the
 * flag extra. getView finds the views, wires the listeners and sends the first request.
 * getDataFromService posts the current op, search text, page size and page number, then appends
 * each returned page to one shared list. Search, cancel and pull-to-refresh reset pagenum to 1 and
 * empty the list first, while load-more raises pagenum and keeps the rows already shown. Tapping a
 * row opens LocationDetailActivity, back returns to MainXdbActivity, and the add button opens
 * LocationAddActivity.
 */
package com.alvavel.oaclient.activity.location;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.adapter.location.LocationAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Location;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 定位列表
 */
public class LocationListActivity extends BaseActivity {

    /**
     * Sent as pagesize with every request. Being static, it is shared by all instances.
     */
    private static int pagesize = 10; //每页显示条数
    private int pagenum = 1; //当前请求的页数
    /**
     * Row count from the last successful reply. onLoadMore compares the list size against it to
     * decide whether another page exists.
     */
    private int total; //总共的条数
    /**
     * Set when a -2 reply triggers one skey refresh and resend. Only a res 0 reply clears it, so a
     * second -2 in a row ends the retries.
     */
    private boolean skeyRetried;

    private TopBar topbar_loaction_list,topbar_notes;
    private Button leftBtnBack,RightBtnAdd,locationSearchBtn;
    private ImageButton cancelSearchBtn;
    private EditText locationSearchEdit;
    private LocationAdapter adapter;
    private List<Location> list;
    /**
     * Search mode and text, sent as op and what. Both empty ask for the unfiltered list, and op is
     * search while a search is active.
     */
    private String op = "";
    private String content = "";

    private XListView myList;
    private LinearLayout noContentLinear;
    private SlidingLinearLayout locationContentLinear;
    private Handler mHandler;
    private TextView titleTv;

    /**
     * Read from the launching intent and passed to the server and to the add and detail screens. A
     * value of 1 switches the title to 定位签退.
     */
    private int flag;

    public View getView() {
        View superView = getLayoutInflater().inflate(R.layout.activity_location_list, null);
        topbar_loaction_list = (TopBar) superView.findViewById(R.id.topbar_loaction_list);
        titleTv = topbar_loaction_list.getTitle();
        flag = getIntent().getIntExtra("flag",0);
        if(flag == 1){
            titleTv.setText("定位签退");
        }
        // initView must run first because setLisener uses the buttons and list it finds. The
        // request runs last so that its callback finds the list and views ready.
        initView(superView);
        //监听方法
        setLisener();
        //获取list
        getDataFromService();
        return superView;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 初始化控件
     *
     * @param view
     */
    public void initView(View view) {
        // Bound to the thread that runs getView and used to delay refresh and load-more by two
        // seconds. onDestroy drops its pending tasks.
        mHandler = new Handler();
        myList = (XListView) view.findViewById(R.id.location_mylist);
        //设置拉动监听
        myList.setPullLoadEnable(true);
        // This activity itself receives the list's onRefresh and onLoadMore calls.
        myList.setXListViewListener(this);
        //topbar 按钮
        topbar_notes = (TopBar) view.findViewById(R.id.topbar_loaction_list);
        leftBtnBack = topbar_notes.getLeftBtn();
        RightBtnAdd = topbar_notes.getRightBtn();
        locationSearchEdit = (EditText) view.findViewById(R.id.pro_search_content);
        cancelSearchBtn = (ImageButton) view.findViewById(R.id.cancel_search);
        locationSearchBtn = (Button) view.findViewById(R.id.product_search_btn);

        //edittext提示语
        locationSearchEdit.setHint(getResources().getString(R.string.location_search));
        //无内容页面
        noContentLinear = (LinearLayout) view.findViewById(R.id.location_nodate_linear);
        //有内容页面
        locationContentLinear = (SlidingLinearLayout) view.findViewById(R.id.location_list_linear);

        //取消搜索按钮的监听
        cancelSearchBtn.setOnClickListener(this);
        //搜索按钮的监听
        locationSearchBtn.setOnClickListener(this);
        // The list is created once and after that only emptied, so every adapter built in the
        // request callback wraps this same instance.
        if (list == null) {
            list = new ArrayList<>();
        }

    }

    /**
     * 点击事件
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if(view == leftBtnBack){
            backAction();
        }else if (view == cancelSearchBtn) {
            cancelSearchBtn.setVisibility(View.GONE);
            locationSearchBtn.setVisibility(View.GONE);
            locationSearchEdit.setText("");
            content = "";
            // removeAll on itself empties the list. The adapter is told before the new request so
            // the old rows disappear at once.
            list.removeAll(list);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            op = "";
            pagenum = 1; //重置请求的页数
            getDataFromService();

        } else if (view == locationSearchBtn) {
            String key = locationSearchEdit.getText().toString();
            // pagenum, content and op change only when the box is not blank; otherwise no request
            // is sent, so the shown rows stay as they were.
            if (key != null && !key.trim().equals("")) {
                pagenum = 1; //重置请求的页数
                content = key;
                op = "search";
                list.removeAll(list);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                getDataFromService();
            }
        }else if(view == RightBtnAdd){
            // The add screen receives the same flag, and this screen closes.
            Intent intent = new Intent(this, LocationAddActivity.class);
            intent.putExtra("flag",flag);
            startActivity(intent);
            finish();
        }
    }

    /**
     * 获取数据
     */
    public void getDataFromService() {
        // The progress dialog opened here is closed in onFinish, which runs after success and
        // after failure alike.
        showDialog(0);
        RequestParams params = new RequestParams();
        params.put("skey",  MethodUtil.readSkey(this));
        params.put("op", op);
        params.put("what", content);
        params.put("pagesize", String.valueOf(pagesize));
        params.put("pagenum", String.valueOf(pagenum));
        params.put("flag",flag+"");
        String url = MethodUtil.readWebUrl(this) + "/public/android/location/getlist?";
        HttpUtil.post(url, params,new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(JSONObject backData) {
                try {
                    if (backData != null) {
                        if (!backData.isNull("res")) {
                            int res = backData.getInt("res");
                            // 0 means data, -1 means the server refused, and -2 means a new skey
                            // is fetched and the same request is sent again, once, with the same page
                            // and filter.
                            if (res == 0) {
                                skeyRetried = false;
                                // total is read again on every page, so onLoadMore always compares
                                // against the latest count.
                                total = backData.getInt("total");
                                JSONObject resultObj = backData.getJSONObject("result");
                                // Gson maps each entry of result.locations to a Location. The page
                                // is then appended, so page 2 follows page 1 in the same list.
                                Type listType = new TypeToken<List<Location>>() {
                                }.getType();
                                Gson gson = new Gson();
                                JSONArray jsonArray = resultObj.getJSONArray("locations");
                                List<Location> tempList = gson.fromJson(jsonArray.toString(), listType);
                                //添加到locationlist
                                list.addAll(tempList);
                                // A fresh adapter is set after every page even when one already
                                // exists. If nothing came back and the list is still empty, the
                                // no-content layout replaces the list layout.
                                if (list != null && list.size() > 0) {
                                    noContentLinear.setVisibility(View.GONE);
                                    locationContentLinear.setVisibility(View.VISIBLE);
                                    adapter = new LocationAdapter(list, LocationListActivity.this);
                                    myList.setAdapter(adapter);

                                } else {
                                    noContentLinear.setVisibility(View.VISIBLE);
                                    locationContentLinear.setVisibility(View.GONE);
                                }
                            } else if (res == -1) {
                                ToastUtil.showShortMessage(LocationListActivity.this, getResources().getString(R.string.request_failure));
                            } else if (res == -2 && !skeyRetried) {
                                skeyRetried = true;
                                MethodUtil.getSkeyFromService(LocationListActivity.this);
                                getDataFromService();
                            }
                        }
                    } else {
                        // A null reply body is reported the same way as a refused request.
                        ToastUtil.showShortMessage(LocationListActivity.this, getResources().getString(R.string.request_failure));
                    }
                } catch (Exception e) {
                    // Missing keys or malformed JSON end up here and are only logged, with no
                    // toast.
                    MyLogger.getLogger(LocationListActivity.class.getName()).e(e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable e) {
                ToastUtil.showShortMessage(LocationListActivity.this, getResources().getString(R.string.request_failure));
            }

            @Override
            public void onFinish() {
                super.onFinish();
                dismissDialog(0);
            }
        });
    }

    /**
     * 设置监听
     */
    public void setLisener() {
        //搜索框内容监听
        locationSearchEdit.addTextChangedListener(this);
        leftBtnBack.setOnClickListener(this);
        RightBtnAdd.setOnClickListener(this);

        RightBtnAdd.setOnClickListener(this);
        //单个定位项的点击事件
        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position minus one indexes the list, so row position 1 opens list element 0. The
                // detail screen gets the id, address, attachment name and size as extras.
                int i = position -1;
                Intent intent = new Intent(LocationListActivity.this, LocationDetailActivity.class);
                intent.putExtra("id",String.valueOf(list.get(i).getId()));
                intent.putExtra("flag",flag);
                intent.putExtra("address",list.get(i).getAddress());
                intent.putExtra("diskName",list.get(i).getDiskName());
                intent.putExtra("fileSize",list.get(i).getFileSize());
                // Unlike the back and add paths, this path does not finish the screen.
                startActivity(intent);
            }
        });
    }

    /**
     * 创建menu
     *
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * menu item select
     *
     * @param featureId
     * @param item
     * @return
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * 按下返回键回到首页面
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press goes to the home screen through backAction, which finishes this screen. The
        // key is then still passed on to the superclass.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 搜索框内容改变
     *
     * @param s
     */
    @Override
    public void afterTextChanged(Editable s) {
        String key = locationSearchEdit.getText().toString();
        // The buttons only appear for non-blank text. Clearing the box by hand leaves them
        // visible, and only the cancel button hides them.
        if (key != null && !key.trim().equals("")) {
            cancelSearchBtn.setVisibility(View.VISIBLE);
            locationSearchBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 回退 回到首页面
     */
    public void backAction() {
        // The left button and the back key both land on MainXdbActivity rather than on the
        // previous screen.
        Intent intent = new Intent(this, MainXdbActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 停止刷新或加载
     */
    private void onLoad() {
        // Ends the pull indicators and stamps the refresh time with 刚刚. It is called right after a
        // request is sent, not when the reply arrives.
        myList.stopRefresh();
        myList.stopLoadMore();
        myList.setRefreshTime("刚刚");
    }
    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Refresh restarts from page 1 but keeps the current op and search text, so an
                // active search is refreshed, not dropped.
                pagenum = 1;
                list.clear();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                getDataFromService();
                onLoad();
            }
        }, 2000);
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Another page is requested only while fewer rows are shown than the server's
                // total. For example, with a total of 25 and 20 rows shown after pages 1 and 2,
                // pagenum becomes 3 and a request is sent. With all 25 rows shown, nothing is
                // sent.
                if (list.size() < total) {
                    pagenum++;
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
