/*
 * Shows the comments on one document in pages and loads the next page when the list is scrolled to
 * its last row. findViewById reads the document id, builds the parameter map with page number,
 * page size and skey, fetches page 1 and installs the listeners. The same map is kept in paramsMap
 * and reused for later pages. getDataFromService posts the request in the background of a waiting
 * dialog, and OnComplete appends the parsed comments to commentList, which the adapter shows. On
 * failure, restorePagenum moves the page counter back so the next scroll asks for the same page
 * again.
 */
package com.alvavel.oaclient.activity.file;

import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.file.DocCommentAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.DocComment;
import com.alvavel.oaclient.bean.RequestVo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileCaseCommentListActivity extends BaseActivity {
    private TopBar topbar_filecaseComment;
    private Button leftBtnBack;
    private ListView commentListView;
    private List<DocComment> commentList; // 評論列表
    private DocCommentAdapter docCommentAdapter;

    String docId;// 文檔Id
    private int pagenum = 1;
    private static int pagesize = 10;
    /**
     * Comment count from the last successful response. The scroll listener stops paging once
     * commentList reaches it.
     */
    private int total;
    /**
     * Allows one skey refresh and retry after a -2 reply. It is cleared again only by a res 0
     * reply.
     */
    private boolean skeyRetried;
    // 筛选条件
    HashMap<String, String> paramsMap = new HashMap<String, String>();

    @Override
    public View getView() {
        View view = getLayoutInflater().inflate(R.layout.activity_file_case_comment_list, null);
        findViewById(view);
        return view;
    }

    private void findViewById(View view) {
        commentListView = (ListView) view.findViewById(R.id.filecase_comment_list);
        commentListView.setFocusable(false);
        topbar_filecaseComment = (TopBar) view.findViewById(R.id.topbar_filecaseComment);
        leftBtnBack = topbar_filecaseComment.getLeftBtn();
        docId = getIntent().getStringExtra("id");
        // 筛选条件
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pagenum", String.valueOf(pagenum));
        params.put("pagesize", String.valueOf(pagesize));
        params.put("skey", MethodUtil.readSkey(this));

        // Either branch ends with paramsMap being the same map passed to the first request, so
        // later page requests keep its pagesize and skey.
        if (paramsMap != null && paramsMap.size() > 0) {
            paramsMap.clear();
            paramsMap = params;
        } else {
            paramsMap = params;
        }
        getDataFromService(params, pagenum);
        setLisener();
    }


    public void getDataFromService(final HashMap<String, String> params, final int pagenum) {
        if (pagenum == 1) { // 第一页时先清空列表，列表未建立时创建列表和适配器
            // An existing but empty list also takes the else branch, which builds a new list and a
            // new adapter.
            if (commentList != null && commentList.size() > 0) {
                commentList.clear();
            } else {
                commentList = new ArrayList<DocComment>();
                docCommentAdapter = new DocCommentAdapter(commentList, this);
                commentListView.setAdapter(docCommentAdapter);
            }
        }

        final RequestVo requestVo = new RequestVo();
        requestVo.context = this;
        // The skey and document id go in the query string, which is rebuilt with a freshly read
        // skey on each call. pagenum, pagesize and skey go in the posted parameters as well.
        requestVo.requestUrl = "/public/android/doc_comment_list.jsp?skey=" + MethodUtil.readSkey(this) + "&id=" + docId;
        // Writes into the caller's map, which for later pages is paramsMap itself.
        params.put("pagenum", "" + pagenum);
        requestVo.requestDataMap = params;
        ZyOnProcessListener zyOnProcessListener = new ZyOnProcessListener() {
            JSONObject json = null;

            @Override
            public int doInBackground() {
                // A reply that is not valid JSON leaves json null, and OnComplete then reports the
                // server as busy.
                String result = NetUtil.post(requestVo);
                try {
                    json = new JSONObject(result);
                } catch (JSONException e) {
                    Log.e("FileCaseDetailActivity", "評論解析异常");
                    Log.e("FileCaseDetailActivity", "exception:" + e.getMessage());
                }
                return 0;
            }

            @Override
            public void OnComplete(int type) {
                if (json != null) {
                    try {
                        // msg is read but not used. If it is missing, getString throws and the
                        // catch treats the whole reply as a failure.
                        String res = json.getString("res");
                        json.getString("msg");
                        if ("0".equals(res)) {
                            skeyRetried = false;
                            List<DocComment> dataList = new ArrayList<DocComment>();
                            total = Integer.valueOf(json.getString("total"));
                            if (!json.isNull("result")) {
                                JSONObject jSONResult = json.getJSONObject("result");
                                // When result exists but has no comments, nothing is added,
                                // pagenum is kept and no message is shown.
                                if (!jSONResult.isNull("comments")) {
                                    JSONArray jsonResultArray = jSONResult.getJSONArray("comments");
                                    // id is optional for each comment, but content, date and
                                    // realName are required. One missing field fails the whole
                                    // page through the catch, and none of its comments are added.
                                    for (int i = 0; i < jsonResultArray.length(); i++) {
                                        DocComment docComment = new DocComment();
                                        JSONObject jsonObject = jsonResultArray.optJSONObject(i);
                                        if (!jsonObject.isNull("id")) {
                                            docComment.setId(jsonObject.getString("id"));
                                        }
                                        docComment.setContent(jsonObject.getString("content"));
                                        docComment.setCreateDate(jsonObject.getString("date"));
                                        docComment.setRealName(jsonObject.getString("realName"));
                                        dataList.add(docComment);
                                    }
                                    commentList.addAll(dataList);
                                    docCommentAdapter.notifyDataSetChanged();
                                    Toast.makeText(getApplicationContext(), "获取成功", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // res 0 without a result object counts as a failure and rolls the
                                // page back.
                                restorePagenum(pagenum);
                                Toast.makeText(getApplicationContext(), "获取失敗", Toast.LENGTH_SHORT).show();
                            }
                        } else if ("-2".equals(res) && !skeyRetried) {
                            // A second -2 in a row, before any res 0, goes to the server-busy
                            // branch instead.
                            skeyRetried = true;
                            MethodUtil.getSkeyFromService(FileCaseCommentListActivity.this);
                            // Session-expired code: fetch a new skey, then request the same page
                            // again once.
                            params.put("skey", MethodUtil.readSkey(FileCaseCommentListActivity.this));
                            getDataFromService(params, pagenum);
                        } else {
                            restorePagenum(pagenum);
                            Toast.makeText(getApplicationContext(), "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        restorePagenum(pagenum);
                        Toast.makeText(getApplicationContext(), "获取失敗", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    restorePagenum(pagenum);
                    Toast.makeText(getApplicationContext(), "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
                }
            }
        };
        ZyWaitingDlg waitingDlg = ZyWaitingDlg.getDlg(this, zyOnProcessListener);
        waitingDlg.Show();
    }

    /**
     * Undoes the increment made by the scroll listener. Page 1 is never rolled back. For example,
     * a failed page 3 sets pagenum to 2, and the next scroll to the bottom asks for page 3 again.
     */
    private void restorePagenum(int page) {
        if (page > 1) {
            pagenum = page - 1;
        }
    }

    public void setLisener() {
        //返回键
        leftBtnBack.setOnClickListener(this);
        // listview滚动事件
        commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当不滚动时
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // 判断是否滚动到底部
                    if (commentListView.getLastVisiblePosition() == commentList.size() - 1) {
                        // With total 25 and pages of 10, reaching the bottom at 10 and then 20
                        // rows loads pages 2 and 3. At 25 rows the increment is undone and the
                        // all-loaded toast shows.
                        pagenum += 1;
                        if (commentList.size() >= total) {
                            pagenum -= 1;
                            Toast.makeText(FileCaseCommentListActivity.this, "数据已经加载完了！", Toast.LENGTH_SHORT).show();
                        } else {
                            getDataFromService(paramsMap, pagenum);
                        }

                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

    }

    /**
     * 按钮点击事件
     */
    @Override
    public void onClick(View v) {
        // The base class handles the click first; only the top bar's back button closes this
        // screen.
        super.onClick(v);
        if (v == leftBtnBack) {
            finish();
        }
    }

}
