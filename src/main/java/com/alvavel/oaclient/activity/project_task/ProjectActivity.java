/*
 * Shows a paged, searchable list of projects fetched from the server, and lets each row open that
 * project's work, detail or task screen. Every load goes through getDataFromService, which posts
 * the current op, content and pagenum and appends the returned page to the list that
 * ProjectAdapter displays. Search, cancel, onResume and pull-to-refresh reset pagenum to 1 and
 * empty the list before loading. Load-more raises pagenum only while fewer than total rows are
 * held. Row buttons report back through onPrjBtnClick, and each target screen replaces this one,
 * as does the back action, which opens MainXdbActivity.
 */
package com.alvavel.oaclient.activity.project_task;

import android.content.Intent;
import android.os.Bundle;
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

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.visual.FormActivity;
import com.alvavel.oaclient.activity.work.LeaderWorkActivity;
import com.alvavel.oaclient.activity.work.PrjTaskWorkActivity;
import com.alvavel.oaclient.adapter.project_task.ProjectAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Project;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 项目列表
 */
public class ProjectActivity extends BaseActivity implements
        ProjectAdapter.IprjBtnClickListener {
    /**
     * The adapter wraps this one list instance and pages are appended to it in place, so emptying
     * it must be done with clear or removeAll rather than by assigning a new list, or the adapter
     * would keep showing the old rows.
     */
    private List<Project> list;
    private ProjectAdapter adapter;
    private XListView myList;
    private ImageButton cancelSearchBtn;
    private Button notesSearchBtn;
    private EditText notesSearchEdit;
    private LinearLayout noContentLinear;
    private SlidingLinearLayout projectContentLinear;
    private Button leftBtnBack; //标题栏后退按钮
    private Handler mHandler;

    /**
     * Sent as pagesize with every request; pagenum counts pages of this size starting from 1.
     */
    private static int pagesize = 10; //页面大小
    private int pagenum = 1; //页码
    /**
     * Row count reported by the last successful response; onLoadMore compares list.size() against
     * it to decide whether another page exists.
     */
    private int total;//总条数

    /**
     * Holds "search" while a search is active and is empty otherwise; sent as the op parameter.
     */
    private String op = "";
    /**
     * Search text sent URL-encoded as prj_name in the query string; empty when no search is
     * active.
     */
    private String content = "";
    private TopBar topbar_prj;

    @Override
    public View getView() {
        View view = getLayoutInflater().inflate(R.layout.activity_prj, null);
        initView(view);
        setLisener();
        return view;
    }

    @Override
    protected void onResume() {
        // Clears list and requests page 1 again, keeping the current op and content.
        pagenum = 1;
        list.clear();
        adapter.notifyDataSetChanged();
        getDataFromService();
        super.onResume();
    }

    public void initView(View view) {
        // The handler delays refresh and load-more work, while the list itself calls onRefresh and
        // onLoadMore through setXListViewListener(this).
        mHandler = new Handler();
        myList = (XListView) view.findViewById(R.id.prj_mylist);
        myList.setPullLoadEnable(true);// 能够加载更多
        myList.setXListViewListener(this);
        topbar_prj = (TopBar) view.findViewById(R.id.topbar_prj);
        leftBtnBack = topbar_prj.getLeftBtn();
        notesSearchEdit = (EditText) view.findViewById(R.id.pro_search_content);
        cancelSearchBtn = (ImageButton) view.findViewById(R.id.cancel_search);
        notesSearchBtn = (Button) view.findViewById(R.id.product_search_btn);
        notesSearchEdit.setHint(getResources().getString(R.string.search_prj_name));
        noContentLinear = (LinearLayout) view.findViewById(R.id.prj_nodate_linear);
        projectContentLinear = (SlidingLinearLayout) view.findViewById(R.id.prj_list_linear);
        cancelSearchBtn.setOnClickListener(this);
        notesSearchBtn.setOnClickListener(this);
        // The list is created only once, so an existing instance keeps its rows across a second
        // call, and the new adapter wraps that same instance.
        if(list == null) {
            list = new ArrayList<Project>();
        }
        adapter = new ProjectAdapter(list, this);
        adapter.setIprjBtnClickListener(this);
        myList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v == leftBtnBack) {
            backAction();
        } else if (v == cancelSearchBtn) {
            // Cancel hides both search buttons, clears the text, content and op, empties the list
            // and reloads page 1 without a filter.
            cancelSearchBtn.setVisibility(View.GONE);
            notesSearchBtn.setVisibility(View.GONE);
            notesSearchEdit.setText("");
            content = "";
            list.removeAll(list);
            adapter.notifyDataSetChanged();
            op = "";
            pagenum = 1;
            getDataFromService();
        } else if (v == notesSearchBtn) {
            // Blank or whitespace-only input is ignored. Otherwise the text becomes content, op
            // switches to search, and loading restarts from page 1.
            String searchText = notesSearchEdit.getText().toString();
            if (searchText == null || searchText.trim().equals("")) {
                return;
            }
            pagenum = 1;
            content = searchText;
            op = "search";
            list.removeAll(list);
            adapter.notifyDataSetChanged();
            getDataFromService();
        }
    }

    /**
     * get data from service
     */
    public void getDataFromService() {
        // The progress dialog opened here is removed in onFinish, which the handler calls after
        // success and after failure.
        showDialog(0);
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(ProjectActivity.this));
        params.put("op", op);
        params.put("prj_name_cond", String.valueOf(0));
        params.put("moduleCode", "mobile_prj");
        params.put("formCode", "prj");
        params.put("pagesize", String.valueOf(pagesize));
        params.put("pagenum", String.valueOf(pagenum));
        // prj_name travels in the URL rather than in params, so it is URL-encoded here.
        // moduleCode, formCode and prj_name_cond are constant, and only op, pagenum and the skey
        // vary between calls.
        HttpUtil.post(MethodUtil.readWebUrl(ProjectActivity.this) + "/public/android/visual/listModule?prj_name=" + StrUtil.UrlEncode(content), params, new JsonHttpResponseHandler() {
            public void onSuccess(JSONObject result) {
                try {
                    if (result == null) {
                        ToastUtil.showShortMessage(ProjectActivity.this,getResources().getString(R.string.request_failure));
                        return;
                    }
                    // res 0 means the call went through, and a returnCode of 0 inside result then
                    // carries the page. A nonzero returnCode shows the empty view without touching
                    // the list, and res -1 shows a failure toast. res -2 tries to obtain a new
                    // skey and, if that succeeds, repeats the request with unchanged op, content
                    // and pagenum. A missing res or any other value does nothing.
                    if(!result.isNull("res")) {
                        int res = result.getInt("res");
                        if(res == 0) {
                            JSONObject infoObj = result.getJSONObject("result");
                            int returnCode = infoObj.getInt("returnCode");
                            if(returnCode == 0) {
                                // Rows are appended, not replaced. If pages 1, 2 and 3 return 10,
                                // 10 and 5 rows against a total of 25, the list ends with 25 rows
                                // and onLoadMore stops requesting.
                                total = infoObj.getInt("total");
                                Type type = new TypeToken<List<Project>>() {}.getType();
                                List<Project> newData = new Gson().fromJson(infoObj.getJSONArray("datas").toString(), type);
                                // The work-log flag from each response is handed to the adapter
                                // before the rows are shown.
                                boolean isWorkLog = infoObj.getBoolean("isWorkLog");
                                adapter.setIs_workLog(isWorkLog);
                                list.addAll(newData);
                                noContentLinear.setVisibility(View.GONE);
                                projectContentLinear.setVisibility(View.VISIBLE);
                                adapter.notifyDataSetChanged();
                            } else {
                                noContentLinear.setVisibility(View.VISIBLE);
                                projectContentLinear.setVisibility(View.GONE);
                            }
                        } else if(res == -1) {
                            ToastUtil.showShortMessage(ProjectActivity.this,getResources().getString(R.string.request_failure));
                        } else if(res == -2) {
                            if (MethodUtil.getSkeyFromService(ProjectActivity.this)) {
                                getDataFromService();
                            }
                        }
                    }
                } catch (Exception e) {
                    MyLogger.getLogger(LeaderWorkActivity.class.getName()).e(e.getMessage());
                }
            }

            public void onFailure(Throwable error) {
                // Steps pagenum back after a failed load so the next load-more asks for the same
                // page again. For example, a failed page 3 leaves pagenum at 2, and the next
                // load-more requests 3. Page 1 is never lowered.
                if (pagenum > 1) {
                    pagenum = pagenum - 1;
                }
                ToastUtil.showShortMessage(ProjectActivity.this,getResources().getString(R.string.request_failure));
            }

			public void onFinish() {
				super.onFinish();
				removeDialog(0);
			}
        });
    }

    public void setLisener() {
        // The activity acts as the search box's text watcher and as the back button's click
        // handler.
        notesSearchEdit.addTextChangedListener(this);
        leftBtnBack.setOnClickListener(this);
        // Returning true consumes long presses. Plain item clicks do nothing, because row actions
        // arrive through onPrjBtnClick instead.
        myList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                return true;
            }
        });

        myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * activity的跳转
     *
     * @param keyCode
     * @param event
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back key press opens the main screen and finishes this one, and the event is still
        // passed to the superclass afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Shows the search and cancel buttons once the text is non-blank. Erasing the text does
        // not hide them; only the cancel button does.
        String searchContent = notesSearchEdit.getText().toString();
        if (searchContent != null && !searchContent.trim().equals("")) {
            cancelSearchBtn.setVisibility(View.VISIBLE);
            notesSearchBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 没有传递数据
     */
    public void backAction() {
        // Instead of returning to whatever launched this screen, opens MainXdbActivity and
        // finishes this one.
        Intent intent = new Intent(ProjectActivity.this, MainXdbActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 加载完成停止刷新
     */
    private void onLoad() {
        // Stops both the refresh and load-more indicators and stamps the refresh time label.
        myList.stopRefresh();
        myList.stopLoadMore();
        myList.setRefreshTime("刚刚");
    }

    /**
     * 下刷新
     */
    @Override
    public void onRefresh() {
        // After a 2-second delay, reloads page 1 with the current op and content. onLoad runs
        // right after the request is sent, so the indicator stops before the response arrives.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                pagenum = 1;
                list.clear();
                adapter.notifyDataSetChanged();
                getDataFromService();
                onLoad();
            }
        }, 2000);

    }

    /**
     * 上滑加载更多
     */
    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Requests the next page only while rows are missing. With total 25 and 20 rows
                // held, pagenum goes from 2 to 3; with 25 rows held nothing is sent and only the
                // indicator stops.
                if (list.size()<total) {
                    pagenum += 1;
                    getDataFromService();
                }
                onLoad();
            }
        }, 2000);

    }

    @Override
    public void onPrjBtnClick(int id, int btnType) {
        // btnType 3 opens the project's work screen, 4 its form detail with this class as
        // backClass, and 5 its task list, while any other value does nothing. Each opened screen
        // replaces this one, since finish follows startActivity.
        switch (btnType) {
            case 3:
                Intent workIntent = new Intent(ProjectActivity.this, PrjTaskWorkActivity.class);
                Bundle workContent = new Bundle();
                workContent.putInt("prj_task_type", 1);
                workContent.putInt("pt_id", id); //项目id
                workIntent.putExtras(workContent);
                startActivity(workIntent);
                finish();
                break;
            case 4: //查看明细
                Intent intent = new Intent(this, FormActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("formCode", "prj");
                bundle.putInt("id", id);
                bundle.putString("title", "项目管理");
                bundle.putSerializable("backClass",ProjectActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            case 5:
                Intent prjIntent = new Intent(ProjectActivity.this, TaskByPrjActivity.class);
                Bundle prjContent = new Bundle();
                // The project id travels as cws_id, which TaskByPrjActivity reads to build its
                // task fragment.
                prjContent.putInt("cws_id", id);
                prjIntent.putExtras(prjContent);
                startActivity(prjIntent);
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A refresh still waiting out its delay must not run on the closed screen.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
