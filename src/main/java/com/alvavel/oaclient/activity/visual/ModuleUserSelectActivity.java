/*
 * Shows a paged list of departments and users fetched from the server and returns the one user the
 * person taps to the screen that launched it. getView reads the launch extras, binds the views and
 * starts the first fetch. getDataFromServer posts the shared request map in the background, turns
 * the reply into list rows through handleData, and rebuilds the adapter over the growing items
 * list. Tapping a department drills into it and restarts at page 1. Scrolling to the bottom loads
 * the next page, and the bottom button either runs a keyword search or resets to the top level;
 * all of these share pagenum, deptCode, deptName, items and map.
 */
package com.alvavel.oaclient.activity.visual;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.visual.ModuleUserAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.bean.MailUserDept;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.User;
import com.alvavel.oaclient.parser.MailParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 选择用户界面
 *
 */
public class ModuleUserSelectActivity extends BaseActivity {

    // 数据条目
    private List<MailUser> items;
    /**
     * Rows come from items, which every fetch appends to and each new query clears first.
     */
    private ListView userlistview; //用户列表界面
    // 用于部门选择
    private String deptCode = "";
    /**
     * Department picked by drilling down; handleData stamps it onto every user row, and it stays
     * empty at the top level.
     */
    private String deptName = "";
    // 当前索引页
    private int currentPage = 1;
    /**
     * Total row count reported by the last reply that carried one, kept as text.
     */
    private String total = "0";
    /**
     * Parsed form of total that stops paging; it stays 0 until a reply brings a total.
     */
    private int max;
    private Button btn_commit; //确定按钮
    private EditText edit_input; //检索框
    public Context context;

    //传输数据的HashMap
    private HashMap<String, String> map = new HashMap<String, String>();
    private ModuleUserAdapter userAdapter;

    //从服务器上实时获取到的数据Map
    private Map<String, Object> resultMap;

    //判断是否已经选中的状态Map
    private HashMap<Integer, Boolean> isSelectedMap = new HashMap<Integer, Boolean>();

    //判断是否有传过来的value
    private String selectedValue;

    /**
     * The launch intent, later reused as the result intent in saveByFormCode.
     */
    private Intent data;

    //=======无缝滑动开始===========
    private int pagenum = 1;// 当前页码
    /**
     * Sent as pagesize on every request.
     */
    private int pagesize = 15;// 每页条数
    //=======无缝滑动结束===========

    private String code;

    //顶部信息栏
    private TopBar topbar_chooseUser;

    private Button leftBtnBck;//顶部左边按钮
    private Button rightBtnCommit;//顶部右边按钮

    @Override
    public View getView() {
        // items must exist before findViewById runs, because findViewById starts the first fetch
        // and its completion appends to items.
        View view=getLayoutInflater().inflate(R.layout.activity_chooseuser_list, null);
        data = getIntent();
        selectedValue = data.getStringExtra("selectedValue");
        code = data.getStringExtra("code");
        items = new ArrayList<MailUser>();
        findViewById(view);
        setListener();

        return view;
    }


    private void findViewById(View view) {
        userlistview = (ListView) view.findViewById(R.id.lv_chooseuser_list);
        topbar_chooseUser = (TopBar) view.findViewById(R.id.topbar_chooseUser);
        leftBtnBck = topbar_chooseUser.getLeftBtn();
        rightBtnCommit = topbar_chooseUser.getRightBtn();
        rightBtnCommit.setVisibility(View.GONE);
        btn_commit = (Button) view.findViewById(R.id.btn_commit);
        edit_input = (EditText) view.findViewById(R.id.edit_input);
        // First load with an empty department code asks for the top level.
        getDataFromServer("");
    }


    private void setListener() {
        // The activity itself is the text watcher; see afterTextChanged.
        edit_input.addTextChangedListener(this);

        leftBtnBck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ModuleUserSelectActivity.this.finish();
            }
        });
        // 无缝列表
        userlistview.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 如果停下且到底
                // AbsListView.OnScrollListener.SCROLL_STATE_IDLE=0
                // ListView.getLastVisiblePosition()获取到的是当前可以看到的元素中最后一个的位置
                if (scrollState == 0
                        && userlistview.getLastVisiblePosition() == items.size() - 1) {
                    // The page is bumped first and rolled back if items already reach max.
                    // Example: with max 40 and pagesize 15, the third page brings items to 40, so
                    // the next bottom stop raises pagenum to 4, drops it back to 3 and sends no
                    // request.
                    pagenum += 1;
                    if (items.size() >= max) {
                        pagenum -= 1;
                    } else {
                        getDataFromServer(deptCode);
                    }
                }
            }

            /**
             * 滚动时一直回调，直到停止滚动时才停止回调。单击时回调一次
             * firstVisibleItem代表第一个出现在listview顶部的item的index
             * visibleItemCount代表当前一屏显示出了多少个Item
             * totalItemCount代表ListView控件Adapter的所有数据项的总数
             */
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
            }
        });

        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears the list so the new query's results replace the old rows instead of
                // following them.
                items.removeAll(items);
                String keyword = edit_input.getText().toString();
                if(keyword == null || keyword.trim().equals("")){
                    pagenum = 1;
                    deptCode = "";
                    deptName = "";
                    // The search keys are set to null rather than removed, because the shared map
                    // keeps them between requests.
                    map.put("op", null);
                    map.put("what", null);

                    getDataFromServer("");
                }else{
                    // Searching keeps the current deptCode and deptName, so handleData stamps them
                    // on the found users even though the request sends an empty deptcode.
                    pagenum = 1;
                    map.put("op", "search");
                    map.put("what", keyword);
                    getDataFromServer("");
                }
            }
        });
    }

    /**
     * 处理返回的数据
     */
    private List<MailUser> handleData(List<MailUserDept> departments,
                                      List<User> users, int pagenum,String deptcode,String deptname) {
        // Department rows are added only for page 1, so later pages do not repeat them. User rows
        // follow in server order, each with a department built from the given code and name
        // through StrUtil.getNullStr.
        List<MailUser> lst = new ArrayList<MailUser>();
        // 当是第一次请求时，读取部门
        if (pagenum == 1 && departments != null && departments.size() > 0) {
            for (int i = 0; i < departments.size(); i++) {
                MailUser user = new MailUser();
                MailUserDept dept = departments.get(i);
                user.realName =dept.getDeptName();
                user.name = "";
                user.isdepartment = true;
                // A department row keeps its code here, and onCheckedChanged later reads it to
                // drill in.
                user.owndeptcode = dept.getDeptCode();
                lst.add(user);
            }
        }
        // 读取用户
        if (users != null && users.size() > 0) {
            for (int i = 0; i < users.size(); i++) {
                MailUser user = new MailUser();
                User us = users.get(i);
                user.realName = us.getRealName();
                user.name = us.getName();
                user.isdepartment = false;
                // The department attached to a user comes from the caller's drill-down state, not
                // from the user record.
                MailUserDept dept = new MailUserDept();
                dept.setDeptCode(StrUtil.getNullStr(deptcode));
                dept.setDeptName(StrUtil.getNullStr(deptname));
                user.setDept(dept);
                lst.add(user);
            }
        }
        return lst;
    }


    /**
     * 从服务器获取部门及用户列表
     */
    public void getDataFromServer(final String deptcode) {
        // Builds the request from the shared map (department code, page, page size, stored skey)
        // and runs the post behind a waiting dialog. The completion step then branches on the res
        // field: "0" appends rows, "-1" shows a failure toast, and "-2" refreshes the skey and
        // retries.
        RequestVo vo = new RequestVo();
        vo.context = ModuleUserSelectActivity.this;
        vo.requestUrl = "/public/android/users/getlist?";

        // Only the parameter is sent; the deptCode field is what handleData receives for labelling
        // rows.
        map.put("deptcode", deptcode);
        map.put("pagenum", String.valueOf(pagenum));
        map.put("pagesize", String.valueOf(pagesize));
        String skey = MethodUtil.readSkey(ModuleUserSelectActivity.this);
        map.put("skey", skey);

        vo.requestDataMap = map;
        ZyWaitingDlg.getDlg(ModuleUserSelectActivity.this,
                new ZyOnProcessListener() {
                    List<MailUser> lists = new ArrayList<MailUser>();

                    @Override
                    public int doInBackground() {
                        // The parsed reply goes into the resultMap field, which OnComplete reads
                        // afterwards.
                        resultMap = MailParser.parseChooseUser(NetUtil
                                .post(vo));
                        return 0;
                    }

                    @Override
                    public void OnComplete(int result) {
                        if (resultMap != null) {
                            String resultStr = (String) resultMap.get("res");
                            if ("0".equals(resultStr)) {
                                //对返回结果进行处理
                                lists = handleData(
                                        (List<MailUserDept>) resultMap.get("depart"),
                                        (List<User>) resultMap.get("users"), pagenum,deptCode,deptName);
                                // 取得总数
                                if (resultMap.get("total") != null) {
                                    // parseInt throws if the reply's total is not a plain integer.
                                    total = (String) resultMap.get("total");
                                    max = Integer.parseInt(total);
                                }
                                if (lists != null && lists.size() > 0) {
                                    for (MailUser user : lists) {
                                        items.add(user);
                                    }
                                }
                                //判断是否已被选择
                                if(items !=null && items.size() > 0){
                                    // Every position is recomputed on each reply. Departments are
                                    // always false, and with a null or blank selectedValue every
                                    // row is false. Positions beyond the current items keep any
                                    // old entry.
                                    for(int i = 0 ; i<items.size();i++ ){
                                        MailUser user = items.get(i);
                                        if(user.isdepartment !=true){
                                            if(selectedValue !=null && !selectedValue.trim().equals("")){
                                                if(user.name.equals(selectedValue)){
                                                    isSelectedMap.put(i,true);
                                                }else{
                                                    isSelectedMap.put(i,false);
                                                }
                                            }else{
                                                isSelectedMap.put(i,false);
                                            }
                                        }else {
                                            isSelectedMap.put(i,false);
                                        }
                                    }
                                }

                                // Setting a new adapter scrolls the list back to the top, so the
                                // first visible row is saved here and restored for pages after the
                                // first.
                                int firstVisible = userlistview.getFirstVisiblePosition();
                                userAdapter = new ModuleUserAdapter(
                                        ModuleUserSelectActivity.this, items,isSelectedMap);
                                userlistview.setAdapter(userAdapter);
                                if (pagenum > 1) {
                                    userlistview.setSelection(firstVisible);
                                }
                                // Each new adapter needs the listener attached again.
                                userAdapter
                                        .setMyOnCheckedChangeListener(new ModuleUserAdapter.MyOnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(
                                                    MailUser user) {
                                                // Drilling in resets paging and clears the rows,
                                                // then fetches page 1 of the tapped department.
                                                if (user.isdepartment) {
                                                    deptCode = user.owndeptcode;
                                                    deptName = user.realName;
                                                    pagenum = 1;
                                                    items.removeAll(items);
                                                    getDataFromServer(deptCode);
                                                } else {
                                                    saveByFormCode(user);
                                                }
                                            }
                                        });
                            } else if ("-1".equals(resultStr)) {
                                ToastUtil
                                        .showShortMessage(
                                                ModuleUserSelectActivity.this,
                                                getResources()
                                                        .getString(
                                                                R.string.request_failure));
                            } else if ("-2".equals(resultStr)) {
                                // The retry uses the same deptcode and runs only when the skey
                                // refresh reports success; otherwise nothing is shown.
                                if (MethodUtil.getSkeyFromService(ModuleUserSelectActivity.this)) {
                                    getDataFromServer(deptcode);
                                }
                            }
                        } else {
                            // A null parse result is treated like a "-1" reply.
                            ToastUtil.showShortMessage(
                                    ModuleUserSelectActivity.this,
                                    getResources().getString(
                                            R.string.request_failure));
                        }
                    }
                }).Show();
    }

    /*按钮返回操作
     * 退出时的动画*/
    public void backAction() {
        // Returns RESULT_OK with no data, so the caller receives no selection extras.
        setResult(Activity.RESULT_OK, null);
        finish();
        overridePendingTransition(R.anim.settingswindow_in_anim,
                R.anim.settingswindow_out_anim);
    }

    /**
     * Copies the chosen user's name, real name and department into the launch intent. It also
     * echoes back the code extra received at launch, then closes with the same animation as
     * backAction; a null user does nothing.
     */
    private void saveByFormCode(final MailUser user) {
        if (user != null) {
            Bundle bundle = new Bundle();
            bundle.putString("code", code);
            bundle.putString("userName", user.name);
            bundle.putString("realName", user.realName);
            bundle.putString("dCode", user.getDept().getDeptCode());
            bundle.putString("dName", user.getDept().getDeptName());
            data.putExtras(bundle);
            setResult(Activity.RESULT_OK, data);
            finish();
            overridePendingTransition(R.anim.settingswindow_in_anim,
                    R.anim.settingswindow_out_anim);
        }
    }

    /**
     * 当文本框内容发生变化的时候，底部按钮显示的文字改变
     */
    @Override
    public void afterTextChanged(Editable s) {
        // The label matches the two branches of the bottom button: text triggers a search, and an
        // empty box means cancel and reset to the top level.
        String key = edit_input.getText().toString();
        if (key !=null && !key.trim().equals("") ){
            btn_commit.setText(getResources().getString(R.string.search));
        }else{
            btn_commit.setText(getResources().getString(R.string.cancel));
        }
    }
}
