/*
 * Shows the discussion comments of one document, page by page; the document id comes from the "id"
 * intent extra. bindViews reads the id, builds the page-1 parameters and starts loadComments.
 * loadComments sends the request and appends the reply's DocComment rows to comments, the list
 * behind commentAdapter. Later pages come through CommentListScrollListener, which is given this
 * activity.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.CommentAdapter;
import com.alvavel.oaclient.bean.DocComment;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.ResponseVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.task.RequestTask.TransCallBack;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件的讨论页
 */
public class FileCaseCommentListActivity extends BaseActivity {
	ListView commentList;
	List<DocComment> comments;
	/**
	 * Document id from the intent; it goes into every request URL, so it must be set before
	 * loadComments runs.
	 */
	String commentId;
	int totalCount;
	private static int defaultPageSize = 10;
	int pageNum = 1;
	HashMap<String, String> requestParams = new HashMap<String, String>();
	private TopBar topBar;
	private ImageButton leftButton;
	CommentAdapter commentAdapter;

	private void bindViews(View view) {
		commentList = (ListView) view.findViewById(R.id.filecase_comment_list);
		commentList.setFocusable(false);
		topBar = (TopBar) view.findViewById(R.id.topbar_filecaseComment);
		leftButton = topBar.getLeftBtn();
		commentId = getIntent().getStringExtra("id");
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("pagenum", String.valueOf(pageNum));
		params.put("pagesize", String.valueOf(defaultPageSize));
		String skey = SessionUtil.getSkey(this);
		params.put("skey", skey);
		// Either way requestParams ends up as the new page-1 map; a non-empty old map is emptied
		// first.
		if (requestParams != null && !(requestParams.size() == 0)) {
			requestParams.clear();
			requestParams = params;
		} else {
			requestParams = params;
		}
		loadComments(params, pageNum);
		setListeners();
	}

	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(
				R.layout.activity_file_case_comment_list, null);
		bindViews(view);
		return view;
	}

	@Override
	public void onClick(View view) {
		// Base handling runs first; the left top-bar button then closes the screen.
		super.onClick(view);
		if (view == leftButton) {
			finish();
			return;
		}
	}

	/**
	 * 加载讨论列表.
	 * 
	 * @param requestDataMap
	 *            参数
	 * @param page
	 *            目标页码.
	 */
	public void loadComments(final HashMap<String, String> requestDataMap,
			final int page) {
		// Only page 1 starts over: an existing list is cleared in place, and on the first load the
		// list and its adapter are created and attached. Later pages append.
		if (page == 1) {
			if (comments != null && comments.size() > 0) {
				comments.clear();
			} else {
				comments = new ArrayList<DocComment>();
				commentAdapter = new CommentAdapter(comments,
						FileCaseCommentListActivity.this);
				commentList.setAdapter(commentAdapter);
			}
		}

		final RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		// skey and the id travel in the URL query; the map supplies the paging values and the skey
		// again.
		requestVo.requestUrl = "/public/android/doc_comment_list.jsp?skey="
				+ SessionUtil.getSkey(FileCaseCommentListActivity.this) + "&id=" + commentId;
		requestDataMap.put("pagenum", "" + page);
		requestVo.requestDataMap = requestDataMap;
		RequestTask requestTask = RequestTask.create(this,
				new TransCallBack() {

					@Override
					public void success(ResponseVo responseVo) {
						Map<String, Object> resultMap = (Map<String, Object>) responseVo.rspData;
						assert resultMap != null;
						List<DocComment> comments2 = (List<DocComment>) resultMap
								.get("comments");
						// The reply must carry totalCount as an Integer, or this cast fails.
						totalCount = (Integer) resultMap.get("totalCount");
						if (comments2 != null && comments2.size() > 0) {
							comments.addAll(comments2);
						}
						commentAdapter.notifyDataSetChanged();
					}

					@Override
					public void fail() {
						// A token error sends the user to LoginActivity and closes this screen;
						// other HTTP errors show a short toast; any other failure shows nothing.
						if (NetworkUtil.isHttpError) {
							if (NetworkUtil.isTokenError) {
								Toast.makeText(FileCaseCommentListActivity.this,
										"令牌无效或重复登录", Toast.LENGTH_SHORT).show();
								Intent intent = new Intent(
										FileCaseCommentListActivity.this,
										LoginActivity.class);
								startActivity(intent);
								finish();
							} else {
								Toast.makeText(FileCaseCommentListActivity.this,
										"网络异常，稍后重试", Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
		requestTask.start();
	}

	public void setListeners() {
		leftButton.setOnClickListener(this);
		commentList.setOnScrollListener(new CommentListScrollListener(this));
	}
}
