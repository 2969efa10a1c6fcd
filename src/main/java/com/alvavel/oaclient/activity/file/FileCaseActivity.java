/*
 * Browses a server-side tree of file cases one directory at a time, with paging and a
 * title/content/keyword search. getView picks the starting directory from the intent, then runs
 * initView, setListener and getData in that order, because the listeners and getData use the views
 * that initView finds. Each navigation, search, refresh, back step and page load changes the
 * shared fields op, what, spinnerStr, dirCode, pagenum and filecaseTotal and then calls getData.
 * The getData response handler appends to items and switches between the list layout and the
 * no-data layout. parentMaps records the parent of each entered directory so backAction can walk
 * up, and it is passed to child screens together with the current dirCode.
 */
package com.alvavel.oaclient.activity.file;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.adapter.file.FileCaseAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Directory;
import com.alvavel.oaclient.bean.FileCaseBean;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class FileCaseActivity extends BaseActivity {
    private EditText edit_input;
    private Spinner spinner;
    private Button btn_commit;
    private TopBar topbar_filecase;
    /**
     * Spinner labels. The commit handler maps them to the server's cond values title, content and
     * keywords by exact string match, so changing a label here also means changing that mapping.
     */
    private String[] cond = {"标题", "内容", "关键字"};
    /**
     * Search state sent with every list request. All three are empty for a plain directory listing
     * and are set together when a search is committed.
     */
    private String op = "";
    private String condStr = "";
    private String what = "";
    private String spinnerStr = "";

    /**
     * The value "root" marks the top level. backAction checks for it to leave the screen instead
     * of going up a level.
     */
    private String dirCode = "root";//目录code
    /**
     * Maps a directory code to "parentCode,parentName" for the directory it was entered from.
     * backAction splits that value on the comma and needs exactly two parts.
     */
    private HashMap<String, String> parentMaps = new HashMap<String, String>();
    private String dirName = "";
    /**
     * Limits the session-expired retry in getData to one attempt until a later request succeeds
     * with res 0.
     */
    private boolean skeyRetried;
    private int pagenum = 1;
    private static int pagesize = 10;
    private int total = 0;//文件总数
    /**
     * Only file rows are counted, never directory rows, so this stays comparable with total.
     * onLoadMore stops paging once it reaches total.
     */
    private int filecaseTotal = 0;//已经请求回来的文件数量

    private Button leftBtnBack;
    private Button rightBtn;
    private TextView title;
    private XListView mylistview;
    private Handler mHandler;
    private SlidingLinearLayout filecase_content_linear;   //有数据加载的界面
    private LinearLayout filecase_nodate_linear;//无数据显示的界面

    private FileCaseAdapter listAdapter;
    private List<FileCaseBean> items;

    @Override
    public View getView() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        dirCode = intent.getStringExtra("dircode");
        // A missing or empty dircode means the root. Its parentMaps entry is written while dirName
        // is still empty, because initView sets dirName only afterwards.
        if (dirCode == null || dirCode.equals("")) {
            dirCode = "root";
            parentMaps.put("root", "-1," + dirName);
        } else {
            // A non-root start expects the caller to pass the parent map under "parentMap", as
            // this screen does when it opens its child screens.
            parentMaps = (HashMap<String, String>) bundle.getSerializable("parentMap");
        }

        View view = getLayoutInflater().inflate(R.layout.activity_filecaselist, null);
        initView(view);
        setListener();
        getData();
        return view;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @SuppressWarnings("ConstantConditions")
    public void initView(View view) {
        dirName = this.getResources().getString(R.string.filecase_center);
        spinner = (Spinner) view.findViewById(R.id.spinner);
        edit_input = (EditText) view.findViewById(R.id.edit_input);
        btn_commit = (Button) view.findViewById(R.id.btn_commit);
        topbar_filecase = (TopBar) view.findViewById(R.id.topbar_filecaselist);

        leftBtnBack = topbar_filecase.getLeftBtn();
        rightBtn = topbar_filecase.getRightBtn();
        title = topbar_filecase.getTitle();
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cond);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(arrayAdapter);
        mylistview = (XListView) view.findViewById(R.id.filecase_mylist);
        // Load-more stays off until a response brings at least one file row; getData switches it
        // on then.
        mylistview.setPullLoadEnable(false);//底部的加载更多功能(XListView的功能)
        mylistview.setXListViewListener(FileCaseActivity.this);
        mHandler = new Handler();
        filecase_content_linear = (SlidingLinearLayout) view.findViewById(R.id.filecase_list_linear);
        filecase_nodate_linear = (LinearLayout) view.findViewById(R.id.filecase_nodate_linear);
        // items is created once and shared with the adapter. Later code clears and refills this
        // same list instead of replacing it, so the adapter keeps showing it.
        if (items == null) {
            items = new ArrayList<FileCaseBean>();
        }
        listAdapter = new FileCaseAdapter(FileCaseActivity.this, items);
        mylistview.setAdapter(listAdapter);
    }

    private void setListener() {
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current directory code and parent map are passed along to the add screen.
                Intent intent = new Intent(FileCaseActivity.this, AddFileCaseActivity.class);
                Bundle bunlder = new Bundle();
                bunlder.putSerializable("parentMap", parentMaps);
                bunlder.putString("dircode", dirCode);
                intent.putExtras(bunlder);
                FileCaseActivity.this.startActivity(intent);
            }
        });
        // The activity itself is the text watcher; afterTextChanged relabels the commit button.
        edit_input.addTextChangedListener(FileCaseActivity.this);
        leftBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backAction();
            }
        });
        mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has one row ahead of items, so click position 1 maps to items[0].
                FileCaseBean fileCaseBean = items.get(position - 1);
                if (fileCaseBean.isDirectory()) {//dircode
                    // Records where the directory was entered from before dirCode and dirName are
                    // overwritten. For example, clicking directory "d1" at the top level stores d1
                    // -> "root,<center name>". The search fields are left as they are, so an
                    // active search carries into the subdirectory.
                    parentMaps.put(fileCaseBean.getId(), dirCode + "," + dirName);
                    dirCode = fileCaseBean.getId();
                    dirName = fileCaseBean.getName();
                    title.setText(StrUtil.getNullStr(dirName));
                    // Paging restarts and the old rows are cleared before the new directory is
                    // fetched, so rows from two directories never mix.
                    pagenum = 1;
                    filecaseTotal = 0;
                    items.clear();
                    listAdapter.notifyDataSetChanged();
                    getData();
                } else {//文件
                    // Opening a file hands the current directory and parent map to the detail
                    // screen and finishes this one.
                    Intent intent = new Intent(FileCaseActivity.this, FileCaseDetailActivity.class);
                    Bundle bundle1 = new Bundle();
                    bundle1.putSerializable("parentMap", parentMaps);
                    bundle1.putString("dircode", dirCode);
                    intent.putExtras(bundle1);
                    intent.putExtra("id", fileCaseBean.id);
                    startActivity(intent);
                    finish();
                }
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only records the label. It is turned into spinnerStr when the search is
                // committed.
                condStr = cond[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btn_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                what = StrUtil.getNullStr(edit_input.getText().toString());
                pagenum = 1;
                filecaseTotal = 0;
                // Blank input (the button then reads cancel) clears the search and reloads the
                // plain listing. Otherwise the current directory is searched from page 1.
                if (what.trim().equals("")) {
                    what = "";
                    op = "";
                    spinnerStr = "";
                    items.clear();
                    listAdapter.notifyDataSetChanged();
                    getData();
                } else {
                    if ("标题".equals(condStr)) {
                        spinnerStr = "title";
                    } else if ("内容".equals(condStr)) {
                        spinnerStr = "content";
                    } else {
                        // Any label other than the first two lands here, including an empty
                        // condStr before the spinner has reported a selection.
                        spinnerStr = "keywords";
                    }
                    op = "search";
                    items.clear();
                    listAdapter.notifyDataSetChanged();
                    getData();
                }
            }
        });
    }

    @SuppressWarnings("ConstantConditions")
    private void getData() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("skey", MethodUtil.readSkey(this));
        requestParams.put("op", op);
        requestParams.put("cond", spinnerStr);
        requestParams.put("what", what);
        requestParams.put("dircode", dirCode);
        // Captured so that onSuccess drops a response for a directory the user left before the
        // response arrived.
        final String requestDirCode = dirCode;
        requestParams.put("pagenum", String.valueOf(pagenum));
        requestParams.put("pagesize", String.valueOf(pagesize));
        HttpUtil.post(MethodUtil.readWebUrl(FileCaseActivity.this) + Constant.FILECASE_LIST, requestParams, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (!requestDirCode.equals(dirCode)) {
                    return;
                }
                try {
                    if (jsonObject != null) {
                        if (!jsonObject.isNull("res")) {
                            int res = jsonObject.getInt("res");
                            // total is read before res is checked. If it is missing, the
                            // previous value is kept.
                            total = jsonObject.optInt("total", total);
                            // res 0 is success and -1 shows a toast. -2 triggers the one-time skey
                            // retry. Any other value, or a second -2, changes nothing on screen.
                            if (res == 0) {
                                skeyRetried = false;
                                JSONObject resultJsonObj = jsonObject.getJSONObject("result");
                                Type fileCaseListType = new TypeToken<List<FileCaseBean>>() {
                                }.getType();
                                Gson gson = new Gson();
                                List<FileCaseBean> list = new ArrayList<FileCaseBean>();
                                List<FileCaseBean> fileCases = gson.fromJson(resultJsonObj.getJSONArray("filecases").toString(), fileCaseListType);
                                Type type = new TypeToken<List<Directory>>() {
                                }.getType();

                                // Subdirectories are taken only with page 1 and are placed ahead
                                // of that page's files. Later pages add files only.
                                if (!resultJsonObj.isNull("childrens") && pagenum == 1) {
                                    List<Directory> directories = gson.fromJson(resultJsonObj.getJSONArray("childrens").toString(), type);
                                    if (directories != null && directories.size() > 0) {
                                        for (Directory directory : directories) {
                                            FileCaseBean fileCaseBean = new FileCaseBean();
                                            fileCaseBean.setId(directory.getDircode());
                                            fileCaseBean.setName(directory.getName());
                                            fileCaseBean.setIsDirectory(true);//是目录
                                            list.add(fileCaseBean);
                                        }
                                    }
                                }

                                if (fileCases != null && fileCases.size() > 0) {
                                    // For example, with total 23 and pages of 10, this grows to
                                    // 10, 20 and 23, and onLoadMore stops after the third page.
                                    filecaseTotal += fileCases.size();
                                    mylistview.setPullLoadEnable(true);//底部的加载更多功能(XListView的功能)
                                    list.addAll(fileCases);
                                }
                                if (list.size() > 0) {
                                    items.addAll(list);
                                }

                                // The no-data layout shows only when items is still empty after
                                // appending, so an empty later page keeps the rows already loaded.
                                if (items != null && items.size() > 0) {
                                    filecase_nodate_linear.setVisibility(View.GONE);
                                    filecase_content_linear.setVisibility(View.VISIBLE);
                                    listAdapter.notifyDataSetChanged();
                                } else {
                                    filecase_nodate_linear.setVisibility(View.VISIBLE);
                                    filecase_content_linear.setVisibility(View.GONE);
                                }
                            } else if (res == -1) {
                                ToastUtil.showShortMessage(FileCaseActivity.this, getResources().getString(R.string.request_failure));
                            } else if (res == -2 && !skeyRetried) {
                                // Session-expired code: fetch a new skey, then send the same
                                // request again once.
                                skeyRetried = true;
                                MethodUtil.getSkeyFromService(FileCaseActivity.this);
                                getData();
                            }
                        }
                    } else {
                        ToastUtil.showShortMessage(FileCaseActivity.this, getResources().getString(R.string.request_failure));
                    }
                } catch (Exception e) {
                    // Parse errors are only logged; the list keeps what it already showed.
                    MyLogger.getLogger(FileCaseActivity.class.getName()).e(e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Only a toast is shown; items and pagenum stay as they were.
                ToastUtil.showShortMessage(FileCaseActivity.this, getResources().getString(R.string.request_failure));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back goes through the same backAction as the top bar's back button.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
        }
        return false;//这里不处理，让activity自己处理即可
    }

    @Override
    public void afterTextChanged(Editable s) {
        String inputStr = edit_input.getText().toString();
        // Non-blank input labels the button search and blank input labels it cancel, matching the
        // two branches of the commit handler.
        if (null != inputStr && !inputStr.trim().equals("")) {
            btn_commit.setText(getResources().getString(R.string.search));
        } else {
            btn_commit.setText(getResources().getString(R.string.cancel));
        }
    }

    public void backAction() {
        // At the root, back leaves for the main screen and finishes this one.
        if (dirCode.equals("root")) {//根目录
            Intent intent = new Intent(FileCaseActivity.this, MainXdbActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Going up drops any search and restarts paging at page 1.
            op = "";
            what = "";
            spinnerStr = "";
            filecaseTotal = 0;
            pagenum = 1;
            if (parentMaps.containsKey(dirCode)) {
                String strs = parentMaps.get(dirCode);
                // A value splits into code and name, so "root,<center name>" gives dirCode root. A
                // name containing a comma yields more than two parts, and then nothing is
                // reloaded.
                String[] titles = strs.split(",");
                if (titles != null && titles.length == 2) {
                    title.setText(titles[1]);
                    dirName = titles[1];
                    dirCode = titles[0];
                    items.clear();
                    listAdapter.notifyDataSetChanged();
                    getData();
                }
            }
        }
    }

    /**
     * Called right after getData is started, so both list indicators stop before the response
     * arrives.
     */
    private void onLoad() {
        mylistview.stopRefresh();
        mylistview.stopLoadMore();
        mylistview.setRefreshTime("刚刚");
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh waits 2000 ms, then drops any search and reloads page 1 of the current
        // directory.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                op = "";
                what = "";
                spinnerStr = "";
                pagenum = 1;
                filecaseTotal = 0;
                items.clear();
                listAdapter.notifyDataSetChanged();
                getData();
                onLoad();
            }
        }, 2000);
    }

    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Asks for the next page only while fewer files than total have arrived. The
                // indicators are stopped either way.
                if (filecaseTotal < total) {
                    pagenum = pagenum + 1;
                    getData();
                }
                onLoad();
            }
        }, 2000);
    }
}
