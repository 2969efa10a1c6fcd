/*
 * Shows one document's detail screen: the document id from the launching intent drives a metadata
 * request, a WebView loaded with the document page, and the comment requests. Each request is
 * built as a RequestVo carrying the session key and handed to RequestTask with a callback object
 * that receives this activity. bindDetail and loadComments are the entry points those callbacks
 * can use to push results back into the views. initViews has to run first, because it fills every
 * view field and then wires the click and scroll listeners.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.AttachAdapter;
import com.alvavel.oaclient.adapter.CommentAdapter;
import com.alvavel.oaclient.bean.DocComment;
import com.alvavel.oaclient.bean.FileCaseDetail;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.ui.widget.DialogBuilder;
import com.alvavel.oaclient.util.SessionUtil;
import com.alvavel.oaclient.view.ListViewHelper;
import com.alvavel.oaclient.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileCaseDetailActivity extends BaseActivity {  
	
	private ListView attachList;
	private TextView titleView;
	private TextView dateView;	
	
	String docId;
	FileCaseDetail detail;
	
	static int pageSize = 10; 
	int totalCount;
	
	private TopBar topBar;
	private ImageButton leftButton;	
	ImageButton rightButton;
	MyListView commentList;
	private Button moreButton;
	RelativeLayout commentLayout;
	int pageNum = 1;
	CommentAdapter commentAdapter;
	List<DocComment> comments;
	
	Map<String, Object> params;
	
	HashMap<String, String> pendingParams = new HashMap<String, String>();
	
	/**
	 * Called from createContentView with the inflated root, so every lookup goes through that root
	 * rather than the activity window. It ends by loading the page and binding listeners, so
	 * nothing here may be moved ahead of the view lookups.
	 */
	private void initViews(View ret) {
		titleView = (TextView)ret.findViewById(R.id.title);
		dateView = (TextView)ret.findViewById(R.id.createdate);
		attachList = (ListView)ret.findViewById(R.id.attach);
		attachList.setFocusable(false);
		attachList.setFocusableInTouchMode(false);
		
		topBar = (TopBar) ret.findViewById(R.id.topbar_filecaseComment);
		leftButton = topBar.getLeftBtn();

		commentList = (MyListView)ret.findViewById(R.id.comment_list);
		rightButton = topBar.getRightBtn();

		commentList.setFocusable(false);
		

		moreButton = (Button)ret.findViewById(R.id.btn_comment_more);
		commentLayout = (RelativeLayout)ret.findViewById(R.id.filecasedetail_comment_layout);
				
		// docId keeps the raw extra even when it is null or empty; later string concatenation
		// turns a null into the text "null".
		String id = getIntent().getStringExtra("id");		
		docId = id;
		// The metadata request is skipped for a missing or empty id, but the WebView below is
		// still loaded with that id in its URL.
		if (id!=null && !"".equals(id)) {
			loadDetail(id);
		}	
		WebView wv=(WebView)ret.findViewById(R.id.content_wv);
		// The page URL combines the configured server address, the session key and the id, e.g.
		// server + "/public/android/doc_show.jsp?skey=K&id=42".
		String strPath = SessionUtil.getServerUrl(this) + "/public/android/doc_show.jsp?skey="
				+ SessionUtil.getSkey(this) + "&id=" + id;
		WebSettings webSettings = wv.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		// 设置可以支持缩放
		webSettings.setSupportZoom(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);

		webSettings.setBuiltInZoomControls(true);

		webSettings.setUseWideViewPort(true); // 上述两个设置同时设定即可根据分辨率自适应

		wv.loadUrl(strPath);
		bindListeners();

	}
	
	/**
	 * Sends the id and session key to the detail endpoint; the callback is given the id too, so it
	 * can match the reply to the document.
	 */
	private void loadDetail(String docId) {
		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/filecase/getdetail";
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("skey", SessionUtil.getSkey(this));
		hashMap.put("id", docId);
		requestVo.requestDataMap = hashMap;
		LoadDetailCallback loadDetailCallback = new LoadDetailCallback(this, requestVo, docId);
		RequestTask.create(this, loadDetailCallback).start();
	}
	
	/**
	 * Posts a new comment for the current docId with operation "add" and type "1". The callback
	 * keeps the text, and the reply is handled asynchronously.
	 */
	final void sendComment (String content) {
		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/doc_comment_do.jsp?";
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("skey", SessionUtil.getSkey(this));
		hashMap.put("op", "add");
		hashMap.put("content", content);
		hashMap.put("docId", docId + "");
		hashMap.put("type", "1");
		requestVo.requestDataMap = hashMap;
		SendCommentCallback sendCommentCallback = new SendCommentCallback(this, requestVo, content);
		
		RequestTask.create(this, sendCommentCallback).start();
	}
	
	
	/**
	 * Expects detail to be assigned already, since it reads title, date and file list from it
	 * without a null check.
	 */
	final void bindDetail() {
		titleView.setText(detail.getTitle());
		dateView.setText(detail.getCreatedate());
		AttachAdapter attachAdapter = new AttachAdapter(this);
		attachAdapter.setFiles(detail.getFiles());
		attachList.setAdapter(attachAdapter);
		// The attachment list's height is recalculated after the adapter is set, so the new row
		// count is included.
		ListViewHelper lvh = new ListViewHelper();
		lvh.setListViewHeight(attachList);
	}

	@Override
	public View createContentView() {
		LayoutInflater layoutInflater = getLayoutInflater();
		View ret = layoutInflater.inflate(R.layout.activity_file_case_detail,
					null);
		initViews(ret);

		
		return ret;
	}

	
	// 载入评论的函数
	public void loadComments(HashMap<String, String> _requestDataMap, int pageNumNext) {
		if (pageNumNext == 1) {
			if (comments != null && comments.size() > 0) {
				comments.clear();
			} else {
			comments = new ArrayList<DocComment>();
			commentAdapter = new CommentAdapter(comments, this);
			commentList.setAdapter(commentAdapter);
			}		
		}
		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/doc_comment_list.jsp?skey=" + SessionUtil.getSkey(this)
				+ "&id=" + docId;
		// Writes the page number into the caller's map itself, so a reused map carries the latest
		// page into the next call.
		_requestDataMap.put("pagenum", pageNumNext + "");
		requestVo.requestDataMap = _requestDataMap;
		LoadCommentsCallback loadCommentsCallback = new LoadCommentsCallback(
				this, requestVo, _requestDataMap, pageNumNext);
		RequestTask.create(this, loadCommentsCallback).start();
	}
	
	public void bindListeners() {
		rightButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
		commentList.setOnScrollListener(new CommentScrollListener(this));

	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first; the branches below only add behaviour for this
		// screen's three buttons.
		super.onClick(v);
		if (v == rightButton) {
			// The dialog shows a text input, and its confirm handler is given the builder along
			// with this activity.
			final DialogBuilder customBuilder = new DialogBuilder(this);
			customBuilder.setInputVisible(true);
			customBuilder.setTitle("评论内容");
			customBuilder.setPositiveButton("确定", new CommentConfirmClick(this, customBuilder));
			customBuilder.setNegativeButton("取消", new CommentCancelClick(this));
			customBuilder.create().show();
		} else if (v == moreButton) {
			Intent intent = new Intent(this, FileCaseCommentListActivity.class);
			intent.putExtra("id", docId + "");
			startActivity(intent);
		} else if (v == leftButton) {
			// Going back opens the list screen explicitly and finishes this one, rather than
			// relying on the back stack.
			Intent intent = new Intent(this, FileCaseActivity.class);
			startActivity(intent);
			this.finish();	
		}
	}
}
