/*
 * Shows one document from the file case module: the body in a WebView, the title, date and
 * attachments from a detail request, and a paged comment list below. The private findViewById
 * helper binds the views, starts getFileDetail when an id was passed, and loads the body page.
 * getFileDetail's completion then starts the first comment load, unless it is retrying.
 * getDataFromService appends each page, the scroll listener asks for the next one, and addComment
 * posts a new comment and reloads from page 1. All three requests share skeyRetried, so a "-2"
 * (expired skey) reply is retried once after fetching a new key.
 */
package com.alvavel.oaclient.activity.file;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.bpa.ui.widget.MyListView;
import com.alvavel.bpa.ui.widget.Utility;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.file.DocCommentAdapter;
import com.alvavel.oaclient.adapter.file.FileCaseAttachAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.DocComment;
import com.alvavel.oaclient.bean.FileCaseDetail;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.parser.FileCaseParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileCaseDetailActivity extends BaseActivity {
	private TextView title;
	private TextView createDate;
	private ListView attachmentList;
	/**
	 * Filled on the background side of getFileDetail from FileCaseParser and read in its
	 * OnComplete, which uses the "res" and "result" keys.
	 */
	private Map<String, Object> resultMap;
	
	/**
	 * Null until getFileDetail gets res "0"; setView and the comment-permission check read it only
	 * after that.
	 */
	private FileCaseDetail fileCaseDetail;
	private Button leftBtnBack;
	private TopBar topbar_filecaseComment;
	private MyListView commentListView;
	private List<DocComment> commentList;
	private DocCommentAdapter docCommentAdapter;// 评论适配器
	/**
	 * Taken from the "total" field of the latest successful comment reply; the scroll listener
	 * stops paging once commentList holds this many rows.
	 */
	private int total;// 评论总数
	/**
	 * Shared by the detail, comment-list and add-comment requests: set before a "-2" retry and
	 * cleared by any "0" reply. A second "-2" in a row therefore falls to the other branches, and
	 * a retry in one request also counts for the others.
	 */
	private boolean skeyRetried;
	/**
	 * Sent as "pagesize", so the server returns pages of 10 comments.
	 */
	private static int pagesize = 10;// 每页显示的评论数
	private Button tvMore;// 加载更多按钮
	private RelativeLayout rLayout;
	private Button rightBtnComment;
	String docId;
	/**
	 * One-based page last requested; the scroll listener raises it and addComment resets it to 1.
	 */
	private int pagenum = 1;// 当前显示的评论页数
	// 评论列表的查询条件
	HashMap<String, String> paramsMap = new HashMap<String, String>();
	//父级文件目录,由FileCaseActivity传递过来
	private HashMap<String, String> parentMaps = new HashMap<String, String>();
	/**
	 * Replaced in getView by the "dircode" extra, and becomes null if that extra is absent.
	 */
	private String dirCode = "root";//传递过来的文件目录的CODE，默认为root

	@Override
	public View getView() {
		// The parentMap and dircode extras are only kept so that backAction can hand them back to
		// FileCaseActivity.
		Intent intent3= getIntent();
		Bundle b = intent3.getExtras();
		dirCode = intent3.getStringExtra("dircode");
		parentMaps = (HashMap<String, String>)b.getSerializable("parentMap");
		
		LayoutInflater inflater = getLayoutInflater();
		View rootView = inflater.inflate(R.layout.activity_file_case_detail,null);
		// Calls the private helper below, not Activity.findViewById; it also starts the detail
		// request and the WebView load, so all loading begins here.
		findViewById(rootView);
		return rootView;
	}
	
	private void findViewById(View view) {
		title = (TextView) view.findViewById(R.id.title);
		createDate = (TextView) view.findViewById(R.id.createdate);
		attachmentList = (ListView) view.findViewById(R.id.attach);
		attachmentList.setFocusable(false);
		attachmentList.setFocusableInTouchMode(false);
		topbar_filecaseComment = (TopBar)view.findViewById(R.id.topbar_filecaseComment);
		leftBtnBack = topbar_filecaseComment.getLeftBtn();
		commentListView = (MyListView) view
				.findViewById(R.id.comment_list);
		rightBtnComment = topbar_filecaseComment.getRightBtn();
		// Stays hidden unless getFileDetail reports that the document can be commented on.
		rightBtnComment.setVisibility(Button.GONE);
		commentListView.setFocusable(false);
		// 加载评论更多按钮
		tvMore = (Button)view.findViewById(R.id.btn_comment_more);
		rLayout = (RelativeLayout) view
				.findViewById(R.id.filecasedetail_comment_layout);

		
		//文件详情
		String docid = getIntent().getStringExtra("id");
		this.docId = docid;
		// The first comment load is only started from getFileDetail's OnComplete, so without an id
		// no comments are requested either.
		if(docid!=null && !"".equals(docid)){
			getFileDetail(docid);
		}
		
		
		WebView wv = (WebView)view.findViewById(R.id.content_wv);
		String webUrl = MethodUtil.readWebUrl(this);
		String skey = MethodUtil.readSkey(this);
		// With web URL W, skey K and id 7 this is W/public/android/doc_show.jsp?skey=K&id=7; a
		// null id is appended as the text "null".
		String url = webUrl + "/public/android/doc_show.jsp?skey=" + skey + "&id="+ docid;
		WebSettings webSettings = wv.getSettings();
		
		// 如果访问的页面中有Javascript，则webview必须设置支持Javascript  
		webSettings.setJavaScriptEnabled(true);  
		webSettings.setUseWideViewPort(true); 
		webSettings.setLoadWithOverviewMode(true);  
		// 设置可以支持缩放  
		webSettings.setSupportZoom(true);  
		// 设置默认缩放级别  
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		// 设置出现缩放工具  
		webSettings.setBuiltInZoomControls(true);  
		// 支持自适应  
		webSettings.setUseWideViewPort(true); 
		wv.loadUrl(url);

		// The scroll listener reads commentList and total, which stay unset until the first
		// comment reply arrives.
		setLisener();
	}

	/**
	 * Needs fileCaseDetail to be non-null, so it is only called from the res "0" branch of
	 * getFileDetail.
	 */
	private void setView() {
		this.title.setText(fileCaseDetail.getTitle());
		this.createDate.setText(fileCaseDetail.getCreatedate());
		FileCaseAttachAdapter adapter = new FileCaseAttachAdapter(this);
		adapter.setData(fileCaseDetail.getFiles());
		this.attachmentList.setAdapter(adapter);
		Utility utility = new Utility();
		// Runs after setAdapter so the height is measured from the new attachment rows.
		utility.setListViewHeightBasedOnChildren(attachmentList);
	}
	
	/** 从服务器加载评论，结果直接追加到适配器上 */
	public void getDataFromService(HashMap<String, String> paramsMap2,
			int pagenum2) {

		// Page 1 empties the existing list in place, keeping the adapter bound to the same list,
		// or builds a new list and adapter when none exists or it is empty. Later pages only
		// append.
		if(pagenum2 == 1){
			if(commentList != null && commentList.size() > 0){
				commentList.clear();
				docCommentAdapter.notifyDataSetChanged();
			}else {
				// 创建适配器
				commentList = new ArrayList<DocComment>();
				docCommentAdapter = new DocCommentAdapter(commentList,FileCaseDetailActivity.this);
				commentListView.setAdapter(docCommentAdapter);
			}
		}
		
		
		// 获取数据
		final RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		String skey = MethodUtil.readSkey(FileCaseDetailActivity.this);
		// The URL uses the docId field, and the skey goes into both the query string and the
		// posted map.
		String url = "/public/android/doc_comment_list.jsp?skey=" + skey + "&id="
				+ docId;
		requestVo.requestUrl = url;
		// Writes into the caller's map, so the shared paramsMap field always carries the last
		// requested page.
		paramsMap2.put("pagenum", "" + pagenum2);
		requestVo.requestDataMap = paramsMap2;
		ZyWaitingDlg.getDlg(FileCaseDetailActivity.this, new ZyOnProcessListener() {
			// Stays null when the reply does not parse, and OnComplete then shows the busy toast.
			JSONObject json;
			@Override
			public int doInBackground() {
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
			public void OnComplete(int flag) {
				if (json != null) {
				
					try {
						String res = json.getString("res");
						String msg = json.getString("msg");
						
						if ("0".equals(res)) {
							skeyRetried = false;
							List<DocComment> listTemp = new ArrayList<DocComment>();
							total = Integer
									.valueOf(json.getString("total"));
							// A missing "result" shows the failure toast. A "result" without
							// "comments" appends nothing and shows no toast.
							if (!json.isNull("result")) {
								JSONObject jo = json
										.getJSONObject("result");
								if (!jo.isNull("comments")) {
									JSONArray comments = jo
											.getJSONArray("comments");
									
									
									// Each comment needs content, date and realName; if one is
									// missing, getString throws and the outer catch drops the
									// whole page, because listTemp is only added after the loop.
									for (int i = 0; i < comments.length(); i++) {
										DocComment comment = new DocComment();
										JSONObject commentIdJo = comments
												.optJSONObject(i);
										if (!commentIdJo.isNull("id")) {
											comment.setId(commentIdJo
													.getString("id"));
										}
										comment.setContent(commentIdJo
												.getString("content"));
										comment.setCreateDate(commentIdJo
												.getString("date"));
										comment.setRealName(commentIdJo.getString("realName"));
										listTemp.add(comment);
									}
									
									commentList.addAll(listTemp);
									docCommentAdapter.notifyDataSetChanged();
									
									Toast.makeText(getApplicationContext(),
											"获取成功",
											Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(getApplicationContext(),
										"获取失敗", Toast.LENGTH_SHORT)
										.show();
							}
						} else if ("-2".equals(res) && !skeyRetried) {
							// A res of "-2" means the skey expired. A new one is fetched and the
							// same page is requested again once, with the new key in the same map.
							skeyRetried = true;
							MethodUtil
									.getSkeyFromService(FileCaseDetailActivity.this);
							// The URL is rebuilt with readSkey on the retried call as well, so the
							// new key reaches both places.
							paramsMap2.put("skey", MethodUtil.readSkey(FileCaseDetailActivity.this));
							getDataFromService(paramsMap2, pagenum2);
						} else {
							Toast.makeText(FileCaseDetailActivity.this
									.getApplicationContext(),
									"服务器忙,请求失败",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(FileCaseDetailActivity.this.getApplicationContext(),
							"服务器忙,请求失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}).Show();
	}
	
	/**
	 * Loads the document detail, fills the header views through setView, then always starts the
	 * first comment page, except on the branch that retries after "-2".
	 */
	private void getFileDetail(final String id) {
		
		final RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl = "/public/android/filecase/getdetail";
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("skey", MethodUtil.readSkey(this));
		paramsMap.put("id", id);
		vo.requestDataMap = paramsMap;

		ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {

			@Override
			public int doInBackground() {
				String result = NetUtil.post(vo);
				// Parsing runs on the background side too, so OnComplete only reads the ready map.
				resultMap = FileCaseParser.parseFileCaseDetail(result);
				return 0;
			}

			@Override
			public void OnComplete(int flag) {

				if (resultMap != null) {
					String res = (String)resultMap.get("res");
		            if("0".equals(res)){
		            	skeyRetried = false;
		            	fileCaseDetail = (FileCaseDetail)resultMap.get("result");
		            	if(fileCaseDetail.isCanComment()){
		            		rightBtnComment.setVisibility(Button.VISIBLE);// 显示评论按钮
		            		rLayout.setVisibility(View.VISIBLE);// 显示评论布局
							commentListView.setVisibility(View.VISIBLE);// 显示评论列表
		            	}
		        		
		            	setView();
		            } else if("-1".equals(res)){
		            	// After a "-1" the method still falls through to load the comments.
		            	Toast.makeText(FileCaseDetailActivity.this, "服务器忙,请求失败", 0).show();
		            } else if("-2".equals(res) && !skeyRetried){
		            	skeyRetried = true;
		            	MethodUtil.getSkeyFromService(FileCaseDetailActivity.this);
		            	getFileDetail(id);
		            	// Returns so that the comment load is started once, by the retried call,
		            	// and not twice.
		            	return;
		            }
				} else {
					Toast.makeText(FileCaseDetailActivity.this, "服务器忙, 请求失败！", 0).show();
				}
				// 设置查询条件
				HashMap<String, String> paramsMap = new HashMap<String, String>();
				paramsMap.put("pagenum", String.valueOf(pagenum));
				paramsMap.put("pagesize", String.valueOf(pagesize));
				paramsMap.put("skey", MethodUtil.readSkey(FileCaseDetailActivity.this));
				if (FileCaseDetailActivity.this.paramsMap != null
						&& FileCaseDetailActivity.this.paramsMap.size() > 0) {
					FileCaseDetailActivity.this.paramsMap.clear();
					FileCaseDetailActivity.this.paramsMap = paramsMap;
				} else {
					FileCaseDetailActivity.this.paramsMap = paramsMap;
				}
				getDataFromService(paramsMap, pagenum);
			}

		}).Show();
	}

	/** 设置监听器 */
	public void setLisener() {
		// 评论
		rightBtnComment.setOnClickListener(this);
		tvMore.setOnClickListener(this);
		leftBtnBack.setOnClickListener(this);// 返回按钮
		// Example with total 23: pages 1 to 3 bring the list to 10, 20 and 23 rows. At 23 the next
		// bottom scroll raises pagenum to 4, sees 23 >= 23, puts it back to 3 and shows the "all
		// loaded" toast.
		commentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// 滚动到底部时加载下一页
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& commentListView.getLastVisiblePosition() == commentList
								.size() - 1) {
					// Raised first and undone when nothing is left, so pagenum always names the
					// last page actually requested.
					pagenum = pagenum + 1;
					if (commentList.size() >= total) {
						pagenum = pagenum -1;
						Toast.makeText(FileCaseDetailActivity.this, "数据已经加载完了！", Toast.LENGTH_SHORT).show();
						return;
					}
					// Uses the field map, which getDataFromService updates with the new page
					// number.
					getDataFromService(paramsMap, pagenum);
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The comment button opens an input dialog, "more" opens the full comment list, and back
		// returns to the directory.
		if (v == rightBtnComment) {
			/**
			 * 当点击评论文字的时候的Dialog，此Dialog继承于CustomDialog,需加上一个boolean值　
			 **/
			final CustomDialog.Builder builder = new CustomDialog.Builder(
					FileCaseDetailActivity.this);
			builder.setEdit(true);
			builder.setTitle("评论内容");
			builder.setPositiveButton("确定",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							String edit = builder.getComment().getText()
									.toString();
							// Only the exact empty string is rejected; content made of spaces is
							// sent.
							if (edit == null || "".equals(edit)) {
								Toast.makeText(FileCaseDetailActivity.this,
										"内容不能为空",
										Toast.LENGTH_SHORT).show();
							} else {
								dialog.dismiss();
								// 发送请求添加评论
								addComment(edit);
							}
						}
					});
			builder.setNegativeButton("取消",
					new android.content.DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

						}
					});
			builder.create().show();
		}else if(v == tvMore){
			Intent intent = new Intent(this,FileCaseCommentListActivity.class);
			// A null docId is passed as the text "null".
			intent.putExtra("id", "" + docId);
			startActivity(intent);
		} else if(v == leftBtnBack){
			backAction();
		}
	}

	/**
	 * 　添加评论内容
	 * 
	 * @param cont
	 *            　评论内容
	 */
	private void addComment(final String cont) {
		// Posts one comment of type "1" with op "add" for docId, then reloads the list on success.
		final RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl = "/public/android/doc_comment_do.jsp?";
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("skey", MethodUtil.readSkey(FileCaseDetailActivity.this));
		paramsMap.put("op", "add");
		paramsMap.put("content", cont);
		paramsMap.put("docId", "" + this.docId);
		paramsMap.put("type", "1");
		vo.requestDataMap = paramsMap;

		ZyWaitingDlg.getDlg(FileCaseDetailActivity.this, new ZyOnProcessListener() {
			String result;
			@Override
			public int doInBackground() {
				result = NetUtil.post(vo);
				return 0;
			}

			@Override
			public void OnComplete(int flag) {
				// 解析返回结果，成功后重新加载评论列表
			
				if (result != null) {
					try {
						JSONObject jo = new JSONObject(result);

						String res = jo.getString("res");
						String msg = jo.getString("msg");
						if ("0".equals(res)) {// 表示成功
							skeyRetried = false;
							// Shows the server's msg text as the success toast.
							Toast.makeText(FileCaseDetailActivity.this, ""+msg, 0).show();
							/** 刷新列表数据 */
							// 设置查询条件
							pagenum = 1;
							HashMap<String, String> paramsMap = new HashMap<String, String>();
							paramsMap.put("pagenum", String.valueOf(pagenum));
							paramsMap.put("pagesize", String.valueOf(pagesize));
							paramsMap.put("skey",MethodUtil.readSkey(FileCaseDetailActivity.this));
							
							if (FileCaseDetailActivity.this.paramsMap != null
									&& FileCaseDetailActivity.this.paramsMap.size() > 0) {
								FileCaseDetailActivity.this.paramsMap.clear();
								FileCaseDetailActivity.this.paramsMap = paramsMap;
							} else {
								FileCaseDetailActivity.this.paramsMap = paramsMap;
							}
	
							getDataFromService(paramsMap,pagenum);
						} else if ("-2".equals(res) && !skeyRetried) {// 表示skey失效
							// A res of "-2" means the skey expired. A fresh one is fetched and the
							// same content is sent again once.
							skeyRetried = true;
							MethodUtil.getSkeyFromService(FileCaseDetailActivity.this);
							// Resends the same content; the map is rebuilt with the skey read
							// after the refresh.
							addComment(cont);
						} else {
							Toast.makeText(FileCaseDetailActivity.this, ""+msg, 0).show();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					Toast.makeText(FileCaseDetailActivity.this, "服务器忙,请求失败",0).show();
				}
			}
		}).Show();// new ZyOnProcessListener end.
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// backAction opens FileCaseActivity and finishes this one; super.onKeyDown still runs
		// afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) { 
    		backAction();
        } 
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Passes back the parent map and directory code received in getView, so the list reopens at
	 * the same directory.
	 */
	public void backAction(){
		Intent intent = new Intent(FileCaseDetailActivity.this, FileCaseActivity.class);
		Bundle bd = new Bundle();
		bd.putSerializable("parentMap", parentMaps);  //回递父级目录
		bd.putString("dircode", dirCode);  //回递当前查询的文件目录CODE
		intent.putExtras(bd);
		startActivity(intent);
		finish();// 结束当前的activity的生命周期
	}
}
