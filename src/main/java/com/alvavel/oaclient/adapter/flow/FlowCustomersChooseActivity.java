/*
 * Shows a paged list of customers fetched from the server and returns the tapped one to the
 * calling activity. getView reads the code, mid and viewid extras; findViewById then starts the
 * first page load, and setListener wires up paging and selection. Each load runs the POST and
 * parsing in doInBackground and keeps the parsed map in resultMap. OnComplete then appends the
 * users to items and rebuilds the adapter. pagenum is advanced before a scroll-triggered load and
 * rolled back on failure, and max holds the server's total so scrolling stops requesting once
 * every record is loaded.
 */
package com.alvavel.oaclient.adapter.flow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.team.MailUserAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.parser.FlowParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowCustomersChooseActivity extends BaseActivity {
    public static final String SER_KEY = "com.broadengate.oaclient.user";

    private TopBar topbar_chooseUser;// 顶部栏
    private Button rightBtnCommit;// 提交键
    private Button leftBtnBck;// 返回键
    private ListView userlistview;
    private List<MailUser> items;// 服务器接口返回的数据
    private MailUserAdapter userAdapter;
    /**
     * This field is passed to every scroll-triggered load and is not reassigned in this class, so
     * later pages query the same list as the first.
     */
    private String deptcode = "";// 所选中的根目录的部门唯一标识
    private int currentPage = 1;// 初始化为第一页
    private Map<String, Object> resultMap;// 从服务器解析得到的结果
    private String total = "0";// 从服务器返回的总人数，全局，用于在不同的方法中使用
    private int pagenum = 1;// 页数默认从第一页
    private int pagesize = 15;// 每页显示人数，程序中规定初始化为15人
    /**
     * Set when a -2 reply triggers a session key refresh, so a second -2 is not retried; cleared
     * by any successful load.
     */
    private boolean skeyRetried;
    public List<String> deptcodeList = new ArrayList<String>();// 用于存取部门的列表

    /**
     * Request extras that are echoed back unchanged in the result bundle.
     */
    String code;
    int mid;
    int viewid;

    public Context context;

    private int pageSize = 200;

    // 重写实现布局
    @Override
    public View getView() {
        View contentView = getLayoutInflater().inflate(R.layout.activity_chooseuser_list, null);
        Intent intent = getIntent();
        code = intent.getStringExtra("code");
        mid = intent.getIntExtra("mid", 0);
        viewid = intent.getIntExtra("viewid", 0);
        items = new ArrayList<MailUser>();
        deptcodeList.add("");
        findViewById(contentView);
        setListener();
        return contentView;
    }

    private void findViewById(View view) {
        userlistview = (ListView) view.findViewById(R.id.lv_chooseuser_list);
        topbar_chooseUser = (TopBar) view.findViewById(R.id.topbar_chooseUser);
        rightBtnCommit = topbar_chooseUser.getRightBtn();
        leftBtnBck = topbar_chooseUser.getLeftBtn();
        rightBtnCommit.setVisibility(View.INVISIBLE);
        leftBtnBck.setVisibility(View.INVISIBLE);
        // Starts loading the first page as soon as the views are found, before setListener runs.
        getDataFromServer("");

    }

    private void setListener() {
        // 滑动的时候事件
        userlistview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Fires when scrolling stops with the last loaded row visible. With an empty list
                // both sides are -1, so the check also passes before any data arrives; max is
                // still 0 then, so pagenum is rolled straight back.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && userlistview.getLastVisiblePosition() == items
                        .size() - 1) {

                    pagenum += 1;
                    System.out.println("pagenum--->" + pagenum);
                    // For example, with a total of 40 and 15 per page, two pages leave 30 items,
                    // below 40, so page 3 is requested. Once all 40 are loaded, the increment is
                    // undone and no request is made.
                    if (items.size() < max) {
                        getDataFromServer(deptcode);
                    } else {
                        pagenum -= 1;
                    }

                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }

        });
        // item点击时间
        userlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                // The position indexes items directly, since the adapter is built over the same
                // list.
                MailUser myContacters = items.get(position);
                // 传值回去，并关闭此窗口
                Log.i("传回的用户",myContacters.realName);
                Intent intent = new Intent();
                Bundle bd = new Bundle();
                bd.putString("code", code);
                bd.putInt("viewid", viewid);
                bd.putInt("mid", mid);
                bd.putSerializable("customers", myContacters);
                intent.putExtras(bd);
                // Result code 201 carries the chosen MailUser under "customers", together with the
                // echoed code, viewid and mid.
                setResult(201, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Back finishes without calling setResult, so the caller receives RESULT_CANCELED and
            // no user.
            items.clear();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Total record count from the last successful reply; it stays 0 until then, which blocks
     * scroll-triggered loads.
     */
    private int max;

    // 异步加载的函数,需要时单独加载
    public void getDataFromServer(final String deptcode) {
        final RequestVo vo = new RequestVo();
        vo.context = this;
        vo.requestUrl = "/public/android/customers/getlist?";

        HashMap<String, String> map = new HashMap<String, String>();

        map.put("deptcode", deptcode);
        // pagenum is read as it stands here; the scroll listener advances it before calling, and
        // the failure branches below undo that advance.
        map.put("pagenum", String.valueOf(pagenum));
        map.put("pagesize", String.valueOf(pagesize));
        String skey = MethodUtil.readSkey(this);
        Log.i("Mailuser", "dircode:" + deptcode);
        map.put("skey", skey);
        vo.requestDataMap = map;

        // 开启进度条
        ZyWaitingDlg
                .getDlg(FlowCustomersChooseActivity.this,
                        new ZyOnProcessListener() {
                            List<MailUser> lists = new ArrayList<MailUser>();

                            // 在别的线程中实现方法
                            @Override
                            public int doInBackground() {
                                // Runs off the UI thread, so the result is handed over through the
                                // resultMap field that OnComplete reads.
                                String json = NetUtil.post(vo);
                                resultMap = FlowParser
                                        .parseCustomers(json);
                                return 0;
                            }

                            // 方法完成后返回
                            @Override
                            public void OnComplete(int result) {
                                if (resultMap != null) {
                                    String msg = (String) resultMap.get("res");
                                    String err = (String) resultMap.get("msg");
                                    // res "0" means success, "-1" means server busy, and "-2"
                                    // refreshes the session key and retries the same page once; any
                                    // other code only rolls back the page number.
                                    if ("0".equals(msg)) {
                                        skeyRetried = false;
                                        // 成功则加载用户
                                        lists = (List<MailUser>) resultMap
                                                .get("users");
                                        // 从resultMap中得到的total，从String转换为int型
                                        total = (String) resultMap.get("total");
                                        // total must be a decimal string; it becomes the cap that
                                        // the scroll listener checks.
                                        max = Integer.parseInt(total); // 获取总记录数，返回值类型是String，转换为int类型
                                        if (lists != null) {
                                            for (int i = 0; i < lists.size(); i++) {
                                                // Only name, isdepartment, realName and owndeptcode
                                                // are copied into fresh objects appended to items,
                                                // so earlier pages stay in place and the new page
                                                // follows them.
                                                MailUser x = new MailUser();
                                                x.name = lists.get(i).name;
                                                x.isdepartment = lists.get(i).isdepartment;
                                                x.realName = lists.get(i).realName;
                                                x.owndeptcode = lists.get(i).owndeptcode;
                                                items.add(x);
                                            }
                                        }
                                        // The first visible row and its top offset are saved
                                        // before the adapter is replaced, because setAdapter
                                        // returns the list to the top. setSelectionFromTop then
                                        // restores the same spot.
                                        int firstPos = userlistview.getFirstVisiblePosition();
                                        View firstChild = userlistview.getChildAt(0);
                                        int firstTop = firstChild == null ? 0 : firstChild.getTop();
                                        // 创建配置器
                                        userAdapter = new MailUserAdapter(
                                                FlowCustomersChooseActivity.this, items, false);
                                        // 为组建绑定数据
                                        userlistview.setAdapter(userAdapter);
                                        userlistview.setSelectionFromTop(firstPos, firstTop);
                                    } else if ("-1".equals(msg)) {
                                        // The page number never drops below 1, so a failed first
                                        // load leaves pagenum at 1.
                                        if (pagenum > 1) pagenum -= 1;
                                        Toast.makeText(
                                                FlowCustomersChooseActivity.this,
                                                "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
                                    } else if ("-2".equals(msg) && !skeyRetried) {
                                        skeyRetried = true;
                                        // The retry re-sends the same pagenum, since this path
                                        // does not roll it back.
                                        MethodUtil.getSkeyFromService(FlowCustomersChooseActivity.this);
                                        getDataFromServer(deptcode);
                                    } else {
                                        // A repeated -2 or any other code lands here and only
                                        // undoes the page advance.
                                        if (pagenum > 1) pagenum -= 1;
                                    }
                                } else {
                                    // A null map means parsing produced nothing; it is handled
                                    // like a busy server.
                                    if (pagenum > 1) pagenum -= 1;
                                    Toast.makeText(FlowCustomersChooseActivity.this,
                                            "服务器忙,请求失败",
                                            Toast.LENGTH_SHORT).show();
                                }

                            }
                        }).Show();
    }
}
