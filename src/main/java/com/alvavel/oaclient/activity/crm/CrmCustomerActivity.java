/*
 * Shows a paged customer list fetched from the server, with name search, three option filters and
 * a drop-down that switches between two list scopes. It runs in one of two modes chosen by the
 * isFormModule extra: in selection mode the user checks one customer and the right button returns
 * its id and name to the caller through setResult; otherwise tapping a row opens the customer
 * detail screen and the right button opens a new-customer form. initDate reads pagenum, action,
 * cusName and the three filter strings on every request and appends the returned page to
 * customerList, which the adapter shares. That is why every path that changes a filter or scope
 * resets pagenum to 1 and empties the list before calling initDate.
 */
package com.alvavel.oaclient.activity.crm;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.alvavel.bpa.ui.widget.PopMenu;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.bpa.ui.widget.expandtableview.ExpandTabView;
import com.alvavel.bpa.ui.widget.expandtableview.ViewMiddle;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.adapter.crm.CrmCustomerAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.crm.Column;
import com.alvavel.oaclient.bean.crm.Customer;
import com.alvavel.oaclient.bean.crm.SelectOption;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 客户列表页面
 */
public class CrmCustomerActivity extends BaseActivity implements
        XListView.IXListViewListener, CrmCustomerAdapter.MyCheckedChangeListener {

    /**
     * Pull-to-refresh list; this activity receives its onRefresh and onLoadMore callbacks.
     */
    private XListView cusListView = null;// 客户列表
    /**
     * Holds the same customerList instance, so appending to that list and calling
     * notifyDataSetChanged is enough to redraw rows.
     */
    private CrmCustomerAdapter cusAdapter = null;// 客户适配器
    /**
     * Accumulates every page loaded so far for the current filters; initDate appends to it and
     * never replaces it.
     */
    private List<Customer> customerList = null;
    /**
     * Created in findViewById and used only to delay refresh and load-more work by 2000 ms.
     */
    private Handler mHandler;// 下拉异步加载
    /**
     * Page requested by initDate; it starts at 1 and is incremented by onLoadMore. A failed
     * request moves it back by one, but never below 1.
     */
    private int pagenum = 1;// 加载的页码
    /**
     * Server-side count of all matching customers across pages; onLoadMore stops requesting once
     * customerList reaches it.
     */
    private int total = 0;// 分页数据中的所有数据信息的实际条数
    private TopBar topBar;// 标题栏头部
    private Button leftBtn;// 左边按钮
    private Button rightBtn;// 右边按钮
    private LinearLayout noContentLinear;
    private TextView data_context_tv;// 没有数据的提示信息文本
    private SlidingLinearLayout cusContentLinear;

    private EditText cusSearchEditText;// 搜索客户编辑框
    private ImageButton cancelSearchBtn;// 取消按钮
    private Button cusSearchBtn;// 搜索按钮
    private LinearLayout searchLinear;// 搜索内容
    private LinearLayout searchCondLinear;// 筛选条件
    private LinearLayout search_content_linear;// 下拉搜索
    private LinearLayout search_click_linear;// 下拉搜索点击
    private ExpandTabView expandTabView;// 选择菜单
    private ViewMiddle viewMiddle;
    /**
     * Holds the single filter panel handed to expandTabView; it is cleared before each rebuild so
     * repeated resumes do not stack panels.
     */
    private ArrayList<View> mViewArray = new ArrayList<View>();
    private TextView title;
    private Intent intent;
    private PopMenu popMenu;
    /**
     * Filter columns built from the server's option lists; cleared before each rebuild for the
     * same reason as mViewArray.
     */
    private List<Column> columns = new ArrayList<Column>();
    private String cusName = "";// 客户名称
    private String[] cusMenu = new String[]{"我的客户", "客户管理"};// 客户菜单选项
    /**
     * Sent as the list scope: "manage" for the management scope and for selection mode, empty for
     * the personal scope.
     */
    private String action = "";// 客户菜单选项传值
    /**
     * This and the next two fields hold comma-joined option values chosen in the filter panel, for
     * example "3,7"; an empty string sends no filter.
     */
    private String cusState = "";// 客户状态
    private String cusKind = "";// 客户分类
    private String cusCategory = "";// 客户种类

    /**
     * In selection mode this is the customer returned to the caller. A preselected one starts with
     * only its id set.
     */
    private Customer checkCustomer;// 选中的客户
    private boolean isFormModule = false;// 选择客户是否等于模块选择
    /**
     * Id of the customer already chosen by the caller, read from the "value" extra; empty when
     * nothing was chosen.
     */
    private String selectValue = "";
    /**
     * Echoed back unchanged in the result so the caller can tell which of its controls asked for a
     * customer.
     */
    private String code = "";// 模块选择控件对应的code

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crm_customer);

        intent = getIntent();
        // The extras must be read before findViewById, because that method branches on
        // isFormModule and selectValue.
        isFormModule = intent.getBooleanExtra("isFormModule", false);
        selectValue = StrUtil.getNullStr(intent.getStringExtra("value"));
        code = StrUtil.getNullStr(intent.getStringExtra("code"));// 模块选择控件

        // findViewById must run first: it creates popMenu, and setListener registers the menu
        // listener only when popMenu exists.
        findViewById();
        setListener();

    }

    /**
     * 初始化控件
     */
    private void findViewById() {

        mHandler = new Handler();

        cusListView = (XListView) findViewById(R.id.crm_customer_list);
        cusListView.setPullLoadEnable(true);
        cusListView.setXListViewListener(this);

        search_content_linear = (LinearLayout) findViewById(R.id.search_content_linear);
        cusSearchEditText = (EditText) findViewById(R.id.pro_search_content);
        cancelSearchBtn = (ImageButton) findViewById(R.id.cancel_search);
        cusSearchBtn = (Button) findViewById(R.id.product_search_btn);
        cusSearchEditText
                .setHint(getResources().getString(R.string.crm_customer_search));

        topBar = (TopBar) findViewById(R.id.crm_customer_topbar);
        leftBtn = topBar.getLeftBtn();
        rightBtn = topBar.getRightBtn();
        // The list is created once and passed to the adapter; later code only clears or appends to
        // it so the adapter keeps seeing the same instance.
        if (customerList == null) {
            customerList = new ArrayList<Customer>();
        }
        expandTabView = (ExpandTabView) findViewById(R.id.expandTabView);
        searchLinear = (LinearLayout) findViewById(R.id.search_linear);
        searchCondLinear = (LinearLayout) findViewById(R.id.search_condition_linear);
        search_click_linear = (LinearLayout) findViewById(R.id.search_click_linear);
        noContentLinear = (LinearLayout) findViewById(R.id.crm_nodate_linear);
        data_context_tv = (TextView) findViewById(R.id.data_context_tv);
        cusContentLinear = (SlidingLinearLayout) findViewById(R.id.cus_content_linear);
        title = topBar.getTitle();

        cusAdapter = new CrmCustomerAdapter(this, customerList);
        cusAdapter.setMyCheckedChangeListener(this);// 选中客户回调
        cusListView.setAdapter(cusAdapter);

        // Selection mode uses the management scope, a confirm icon on the right button and no
        // scope menu.
        if (isFormModule) {
            action = "manage";
            Drawable drawable = getResources().getDrawable(
                    R.drawable.complete);
            rightBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, drawable, null);
            // The preselected id must be numeric text, since Long.parseLong throws otherwise. Only
            // the id is known here; initAdapterMap fills in the name when a loaded row matches it.
            if (!selectValue.equals("")) {
                checkCustomer = new Customer();
                checkCustomer.setId(Long.parseLong(selectValue));
            }
        } else {
            // Normal mode shows the search bar, an add icon on the right button and a drop-down
            // arrow beside the title, which opens popMenu.
            checkCustomer = null;
            Drawable drawable = getResources().getDrawable(
                    R.drawable.add_icon);
            rightBtn.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, drawable, null);
            search_content_linear.setVisibility(View.VISIBLE);
            Drawable drawable_left = getResources().getDrawable(
                    R.drawable.down_menu_normal);
            drawable_left.setBounds(0, 0, 15, 15);
            title.setCompoundDrawables(null, null, drawable_left, null);
            title.setCompoundDrawablePadding(5);

            popMenu = new PopMenu(CrmCustomerActivity.this);
            popMenu.addItems(cusMenu);
            action = "";
        }

        // Loads page 1 with the initial scope and empty filters.
        initDate();
    }

    @Override
    protected void onResume() {

        // Runs on every resume, including the first, so the filter options are fetched again each
        // time the screen returns to the front.
        initColumnDate();
        super.onResume();
    }

    /**
     * 选择监听
     */
    private void setListener() {

        // 右侧按钮:模块选择时确认选中客户,否则添加客户
        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Confirming with nothing checked only shows a hint and keeps the screen open.
                if (isFormModule) {
                    if (checkCustomer == null) {
                        ToastUtil.showShortMessage(
                                CrmCustomerActivity.this, "请先选择客户!");
                        return;
                    }

                    // The result carries the id as text under "value", the name under "text" and
                    // the caller's code under "code".
                    Intent intent = new Intent(CrmCustomerActivity.this,
                            ModuleInitActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("value",
                            String.valueOf(checkCustomer.getId()));
                    // A preselected customer whose row was never loaded has no name; its text goes
                    // back empty.
                    bundle.putString("text",
                            StrUtil.getNullStr(checkCustomer.getName()));
                    bundle.putString("code", code);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Opens the generic form screen in insert mode for the sales_customer form and
                    // closes this list.
                    Intent intent = new Intent(CrmCustomerActivity.this,
                            ModuleInitActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("operation", Constant.INSERT);
                    bundle.putString("formCode", "sales_customer");
                    bundle.putString(
                            "title",
                            getResources().getString(
                                    R.string.crm_add_customer));
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        });
        if (popMenu != null) {
            // 下拉选择框点击事件
            popMenu.setOnItemClickListener(new PopMenu.OnItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    Drawable drawable = getResources().getDrawable(
                            R.drawable.down_menu_normal);
                    drawable.setBounds(0, 0, 20, 20);
                    title.setCompoundDrawables(null, null, drawable, null);
                    title.setCompoundDrawablePadding(5);
                    // Both branches empty the list and restart from page 1, because initDate
                    // appends. Item 0 selects the personal scope (action "") and resets the title
                    // to "客户". Any other item selects "manage" and shows the item's label, so item
                    // 1 shows "客户管理".
                    popMenu.setSelectPosition(position);
                    customerList.removeAll(customerList);
                    if (position == 0) {
                        pagenum = 1;
                        action = "";
                        title.setText("客户");
                        initDate();
                    } else {
                        pagenum = 1;
                        action = "manage";
                        title.setText(cusMenu[position]);
                        initDate();
                    }
                }
            });
        }

        // 选择框
        title.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 模块选择模式下没有下拉菜单
                if (popMenu == null) {
                    return;
                }
                Drawable drawable = getResources().getDrawable(
                        R.drawable.up_menu_foucs);
                drawable.setBounds(0, 0, 20, 20);
                title.setCompoundDrawables(null, null, drawable, null);
                title.setCompoundDrawablePadding(5);
                popMenu.showAsDropDown(v);
            }
        });
        // 跳转到搜索界面
        search_click_linear.setOnClickListener(this);
        cancelSearchBtn.setOnClickListener(this);
        cusSearchBtn.setOnClickListener(this);
        cusSearchEditText.addTextChangedListener(this);
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
        if (!isFormModule) {
            // Rows open the detail screen only in normal mode; in selection mode a row is chosen
            // through the adapter's check callback instead.
            cusListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(CrmCustomerActivity.this, CrmCustomerDetailActivity.class);
                    // List positions are one ahead of customerList indexes, so position 1 opens
                    // the first loaded customer.
                    intent.putExtra("cusId", customerList.get(position - 1).getId());
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    /**
     * 初始化筛选框内容
     */
    public void initColumnDate() {
        // Asks for the option lists of the three filter codes in one request, with the codes
        // joined by commas.
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(CrmCustomerActivity.this));
        params.put("codes", Constant.CUS_STATE + "," + Constant.CUS_KIND + ","
                + Constant.CUS_CATEGORY);
        HttpUtil.get(MethodUtil.readWebUrl(CrmCustomerActivity.this) + "/public/android/visual/basicOption",
                params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonObj) {
                        try {
                            if (jsonObj != null) {
                                if (!jsonObj.isNull("res")) {
                                    int res = jsonObj.getInt("res");
                                    // 获取信息成功
                                    if (res == 0) {
                                        JSONObject result = jsonObj
                                                .getJSONObject("result");

                                        Type type1 = new TypeToken<List<SelectOption>>() {
                                        }.getType();

                                        Gson gson = new Gson();

                                        // 客户状态
                                        List<SelectOption> cusStateList = gson.fromJson(result
                                                .getJSONArray("khlbSelectOptions")
                                                .toString(), type1);

                                        // 客户分类
                                        List<SelectOption> cusKindList = gson.fromJson(result
                                                .getJSONArray(
                                                        "sales_customer_typeSelectOptions")
                                                .toString(), type1);
                                        // 客户种类
                                        List<SelectOption> cusCategoryList = gson
                                                .fromJson(result
                                                        .getJSONArray(
                                                                "sales_customer_categorySelectOptions")
                                                        .toString(), type1);
                                        // Each column pairs a filter code with its heading and
                                        // options. They are added in the order category, state,
                                        // kind, which sets their order in the panel.
                                        Column column = new Column(Constant.CUS_STATE, "客户状态", cusStateList);
                                        Column column1 = new Column(Constant.CUS_KIND, "客户分类", cusKindList);
                                        Column column2 = new Column(Constant.CUS_CATEGORY, "客户种类", cusCategoryList);
                                        // Both collections are emptied first because this runs on
                                        // every resume.
                                        columns.clear();
                                        mViewArray.clear();
                                        columns.add(column2);
                                        columns.add(column);
                                        columns.add(column1);
                                        viewMiddle = new ViewMiddle(
                                                CrmCustomerActivity.this, columns);
                                        mViewArray.add(viewMiddle);
                                        ArrayList<String> mTextArray = new ArrayList<String>();
                                        mTextArray.add("筛选条件");
                                        expandTabView.setValue(mTextArray, mViewArray);
                                        // The panel is rebuilt on every successful response, so
                                        // its listener is attached again each time.
                                        viewMiddle.setMonClickListener(new ViewMiddle.MonClickListener() {
                                            @Override
                                            public void confirmClick(HashMap<String, String> map) {
                                                cusState = "";
                                                cusKind = "";
                                                cusCategory = "";
                                                // Each map value is a comma-separated string: field
                                                // 0 is the column code and field 2 is the option
                                                // value. For values "s,A,3" and "s,B,7", where s is
                                                // the state code, cusState becomes "3,7". The order
                                                // of joined values follows the HashMap's iteration
                                                // order.
                                                for (Map.Entry<String, String> str : map.entrySet()) {
                                                    String[] split = str.getValue().split(",");
                                                    if (split[0].equals(Constant.CUS_STATE)) {
                                                        if (cusState.equals("")) {
                                                            cusState = split[2];
                                                        } else {
                                                            cusState = cusState + "," + split[2];
                                                        }
                                                    } else if (split[0].equals(Constant.CUS_KIND)) {
                                                        if (cusKind.equals("")) {
                                                            cusKind = split[2];
                                                        } else {
                                                            cusKind = cusKind + "," + split[2];
                                                        }
                                                    } else if (split[0].equals(Constant.CUS_CATEGORY)) {
                                                        if (cusCategory.equals("")) {
                                                            cusCategory = split[2];
                                                        } else {
                                                            cusCategory = cusCategory + "," + split[2];
                                                        }
                                                    }
                                                }
                                                // Closes the filter panel before reloading the list.
                                                expandTabView.onPressBack();
                                                // The list and the checked customer are cleared
                                                // and paging starts again from page 1 before
                                                // reloading, because initDate appends and the old
                                                // selection may not be in the filtered result.
                                                pagenum = 1;
                                                customerList.clear();
                                                checkCustomer = null;
                                                initDate();
                                            }

                                            @Override
                                            public void clearClick() {
                                            }
                                        });

                                    }
                                    // 服务器忙,加载页面失败
                                    else if (res == -1) {
                                        Toast toast = Toast.makeText(
                                                CrmCustomerActivity.this,
                                                "服务器忙,请求失败", 0);
                                        toast.show();
                                    } else if (res == -2) {
                                        // An expired session key (res -2) is refreshed here, but
                                        // the option request is not repeated until the next
                                        // resume.
                                        MethodUtil.getSkeyFromService(CrmCustomerActivity.this);
                                    }
                                }

                            } else {
                                Toast.makeText(CrmCustomerActivity.this,
                                        "服务器请求失败 ，请重新请求！",
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception ex) {
                            // A missing key or malformed array in the response ends up here, and
                            // the filter bar keeps whatever it showed before.
                            Log.e("hck", ex.toString());
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {

                        Toast.makeText(CrmCustomerActivity.this,
                                "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * 初始化数据
     */
    public void initDate() {
        // Sends the current name, the three filters, the scope, the page and the session key. A
        // caller that changed any of these must reset pagenum and the list first.
        RequestParams params = new RequestParams();
        params.put("name", StrUtil.getNullStr(cusName));
        params.put("state", cusState);
        params.put("kind", cusKind);
        params.put("category", cusCategory);
        params.put("action", action);
        params.put("pagenum", String.valueOf(pagenum));
        params.put("skey", MethodUtil.readSkey(CrmCustomerActivity.this));
        HttpUtil.post(MethodUtil.readWebUrl(CrmCustomerActivity.this) + "/public/android/sales/customerList",
                params, new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject jsonObj) {
                        try {
                            if (jsonObj != null) {
                                if (!jsonObj.isNull("res")) {
                                    int res = jsonObj.getInt("res");
                                    // 获取信息成功,加载页面
                                    if (res == 0) {
                                        // total is read before the rows so that onLoadMore can
                                        // compare it with the list size.
                                        total = jsonObj.getInt("total");
                                        JSONObject result = jsonObj
                                                .getJSONObject("result");
                                        Type type = new TypeToken<List<Customer>>() {
                                        }.getType();
                                        Gson gson = new Gson();
                                        List<Customer> cusList = gson
                                                .fromJson(result
                                                        .getJSONArray(
                                                                "customers")
                                                        .toString(), type);
                                        // The new page is appended to the rows already loaded; it
                                        // does not replace them.
                                        customerList.addAll(cusList);
                                        if (customerList == null
                                                || customerList.size() <= 0) {
                                            data_context_tv.setText(getResources().getString(
                                                    R.string.no_content));
                                            noContentLinear
                                                    .setVisibility(View.VISIBLE);
                                            cusContentLinear
                                                    .setVisibility(View.GONE);
                                        } else {
                                            noContentLinear
                                                    .setVisibility(View.GONE);
                                            cusContentLinear
                                                    .setVisibility(View.VISIBLE);
                                            // The checked marks are rebuilt only when rows exist,
                                            // after the page has been appended, so marks are
                                            // indexed by position in the combined list.
                                            initAdapterMap();
                                        }
                                        cusAdapter.notifyDataSetChanged();
                                    } else if (res == -1) {
                                        // A res of -1 shows the server's message in the
                                        // empty-content view in place of the list.
                                        String msg = jsonObj.getString("msg");
                                        data_context_tv.setText(msg);
                                        noContentLinear
                                                .setVisibility(View.VISIBLE);
                                        cusContentLinear
                                                .setVisibility(View.GONE);
                                    } else if (res == -2) {
                                        // After a session key is obtained again, the same request
                                        // is repeated with the same page and filters. If that
                                        // fails, nothing is retried.
                                        if (MethodUtil.getSkeyFromService(CrmCustomerActivity.this)) {
                                            initDate();
                                        }
                                    } else {
                                        String msg = StrUtil.getNullStr(jsonObj
                                                .getString("msg"));
                                        Toast.makeText(CrmCustomerActivity.this, msg,
                                                Toast.LENGTH_LONG).show();
                                    }

                                }
                            } else {
                                Toast.makeText(CrmCustomerActivity.this,
                                        "服务器请求失败 ，请重新请求！",
                                        Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception ex) {
                            Log.e("hck", ex.toString());
                        }
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // This undoes the increment made by onLoadMore, so the next load-more asks
                        // for the same page again. For example, a failed page 3 leaves pagenum at
                        // 2.
                        if (pagenum > 1) {
                            pagenum--;
                        }
                        Toast.makeText(CrmCustomerActivity.this,
                                "服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * 选中判断
     */
    public void initAdapterMap() {
        // In selection mode the adapter shows check marks. The adapter's static selected map,
        // keyed by row index, is rebuilt from scratch on each load.
        if (isFormModule) {
            cusAdapter.setIsShow(true);
            if (CrmCustomerAdapter.getSelectedMap() != null
                    && CrmCustomerAdapter.getSelectedMap().size() > 0) {
                CrmCustomerAdapter.getSelectedMap().clear();
            }

            for (int i = 0; i < customerList.size(); i++) {
                if (checkCustomer != null) {
                    // The row whose id matches the checked customer is marked true and every other
                    // row false. A preselected customer that has no name yet takes the name of the
                    // matching row, so the result text is not empty.
                    if (customerList.get(i).getId() == checkCustomer.getId()) {
                        if (StrUtil.getNullStr(checkCustomer.getName()).equals("")) {
                            checkCustomer.setName(customerList.get(i).getName());
                        }
                        CrmCustomerAdapter.getSelectedMap().put(i, true);
                    } else {
                        CrmCustomerAdapter.getSelectedMap().put(i, false);
                    }
                } else {
                    CrmCustomerAdapter.getSelectedMap().put(i, false);
                }
            }

        } else {
            // Normal mode hides the check marks and leaves the selected map as it is.
            cusAdapter.setIsShow(false);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        String strProductContent = cusSearchEditText.getText().toString();
        // Non-blank text shows the clear and search buttons and labels the button "search". Blank
        // text leaves both buttons as they were.
        if (strProductContent != null
                && !strProductContent.trim().equals("")) {
            cancelSearchBtn.setVisibility(View.VISIBLE);
            cusSearchBtn.setVisibility(View.VISIBLE);
            cusSearchBtn.setText(getResources().getString(R.string.search));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 显示搜索栏
            case R.id.search_click_linear:
                // Swaps the filter row for the search bar and closes any open filter panel.
                searchLinear.setVisibility(View.VISIBLE);
                searchCondLinear.setVisibility(View.GONE);
                expandTabView.onPressBack();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
            // 取消搜索
            case R.id.cancel_search:
                // Relabels the search button "cancel" and clears the text. The product_search_btn
                // case checks this label to tell backing out of a search from starting one.
                cusSearchBtn.setText(getResources().getString(R.string.cancel));
                cusSearchEditText.setHint(getResources().getString(R.string.crm_customer_search));
                cusSearchEditText.setText("");
                break;
            // 搜索
            case R.id.product_search_btn:
                // Pressing the button always takes the typed name, returns to page 1 and drops the
                // checked customer, even if no reload follows.
                cusName = cusSearchEditText.getText().toString();
                pagenum = 1;
                checkCustomer = null;
                // 从搜索页面返回
                if (cusSearchBtn.getText().equals(getResources().getString(R.string.cancel))) {
                    if (cusName == null || cusName.trim().equals("")) {
                        searchLinear.setVisibility(View.GONE);
                        searchCondLinear.setVisibility(View.VISIBLE);
                        customerList.removeAll(customerList);
                        initDate();
                        break;
                    }
                }
                // Non-blank text starts a new search from an empty list. Blank text without the
                // "cancel" label triggers no request.
                if (cusName != null && !cusName.trim().equals("")) {
                    customerList.removeAll(customerList);
                    initDate();
                }
                break;
        }

        // Click handling continues in the base class after this switch.
        super.onClick(v);
    }

    /**
     * 返回键返回事件
     */
    public void backAction() {
        // Selection mode returns RESULT_OK with no data, so the caller gets no "value", "text" or
        // "code". Normal mode opens the customer management screen and closes this one.
        if (isFormModule) {
            setResult(RESULT_OK, null);
            finish();
        } else {
            startActivity(new Intent(CrmCustomerActivity.this, CusRealManagerActivity.class));
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            // The back key takes the same route as the top bar's left button.
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stops both the pull-down and load-more indicators and sets the refresh label text.
     */
    private void onLoad() {
        cusListView.stopRefresh();
        cusListView.stopLoadMore();
        cusListView.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // After a 2000 ms delay the list is emptied and redrawn before page 1 is requested again,
        // so rows from earlier pages do not stay on screen.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pagenum = 1;
                customerList.clear();
                cusAdapter.notifyDataSetChanged();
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
                // Once every matching customer is loaded, the indicator stops and no request is
                // sent. For example, with total 25 and 25 rows loaded, nothing more is fetched;
                // with 20 loaded, the next page is requested.
                if (customerList.size() >= total) {
                    onLoad();
                    return;
                }
                pagenum++;
                initDate();
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void getChooseCustomer(Customer customer) {
        checkCustomer = customer;
    }

    @Override
    protected void onDestroy() {
        // A refresh still waiting out its delay must not run on the closed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
