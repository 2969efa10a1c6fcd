/*
 * Shows one work log fetched from the server, lets the viewer praise it and post reviews, and
 * returns to the screen it came from. getView reads the intent extras, initView wires the views,
 * and initDate requests the log by id, then fills the title, date line, content, attachment count,
 * praiser names and review list. leaderReview inserts each newly posted review into the reviews
 * list shared with workReviewAdapter and increments reviewCount. replyFlow prefills the input with
 * a quoted review. Clicks are routed by the Integer tags set in initView, and backAction picks the
 * destination from prj_task_type and isLeader.
 */
package com.alvavel.oaclient.activity.work;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.ui.widget.MyListView;
import com.alvavel.bpa.ui.widget.PraiseView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.visual.CommonAttachActivity;
import com.alvavel.oaclient.adapter.work.WorkReviewAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.WorkLog;
import com.alvavel.oaclient.bean.WorkLogExpand;
import com.alvavel.oaclient.bean.visual.Attachment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** 工作日志详情 
 * 
*/
public class LeaderWorkDetailActivity extends BaseActivity implements WorkReviewAdapter.IreplyFlow{
	// 日志id
	private int id;
	// 日志子类型
	private int type = 0;
	// 事务执行任务类型
	private int prj_task_type = -1;
	// 是否领导查看
	private boolean isLeader = true;
	// 是否赞过
	private boolean isPraise = false;
	private TopBar topBar;
	private Button leftBtn;
	private TextView titleTv,logDateTv,logContentTv,reviewTv;
	/**
	 * List shared with workReviewAdapter. initDate appends the server's reviews, and leaderReview
	 * inserts new ones at index 0, so the adapter must be notified after each change.
	 */
	private List<WorkLogExpand> reviews;
	private MyListView replyLists;
	private WorkReviewAdapter workReviewAdapter;
	private EditText reply_content_et;
	private Button send_reply_btn;
	/**
	 * Original intent extras, kept so that backAction can pass them on to the screen it opens.
	 */
	private Bundle bundle;
	private RelativeLayout rel_works_att_statis;
	private TextView tv_work_att_count;
	/**
	 * Stays null until initDate gets a successful response; onClick reads its attachments from it.
	 */
	private WorkLog workLog;
	/**
	 * Starts from the server's count and grows by one for each review posted here; it is shown as
	 * "评(n)".
	 */
	private int reviewCount;
	private LinearLayout linear_praise,linear_review;
	private TextView tv_praise_person;
	private ImageButton ib_reply;
	private PraiseView praiseView2;
	@Override
	public View getView() {
		// Extras are read before initView runs, because initView uses isPraise to set the praise
		// view. Missing keys fall back to id 0, type 0, prj_task_type -1, isLeader true and
		// isPraise false.
		bundle = getIntent().getExtras();
		id = bundle.getInt("id", 0);
		type = bundle.getInt("type", 0);
		prj_task_type = bundle.getInt("prj_task_type", -1);
		isLeader = bundle.getBoolean("isLeader", true);
		isPraise = bundle.getBoolean("isPraise", false);
		
		View contentView = getLayoutInflater().inflate(R.layout.activity_leader_work_detail, null);
		// initView must run before initDate, because the response handler writes into the views
		// and the list that initView creates.
		initView(contentView);
		initDate();
		return contentView;
	}
	@Override
	protected void onResume() {
		 super.onResume();
	}
	public void initView(View contentView){
		ib_reply = (ImageButton) contentView.findViewById(R.id.ib_reply);
		rel_works_att_statis = (RelativeLayout) contentView.findViewById(R.id.rel_works_att_statis);
		rel_works_att_statis.setOnClickListener(this);
		// The tags 1000, 1 and 2 are the values that onClick switches on.
		rel_works_att_statis.setTag(1000);
		
		// 赞
		praiseView2 = (PraiseView) contentView.findViewById(R.id.praise_view2);
		// Each toggle sends the new state to the server at once through setPraise.
		praiseView2.setOnPraisCheckedListener(new PraiseView.OnPraisCheckedListener() {
			@Override
			public void onPraisChecked(boolean isChecked) {
				setPraise(LeaderWorkDetailActivity.this, isChecked);
			}
		});
		if (isPraise) {
			praiseView2.setChecked(true);
		} else {
			praiseView2.setChecked(false);
		}
		
		tv_work_att_count = (TextView) contentView.findViewById(R.id.tv_work_att_count);
		logDateTv = (TextView) contentView.findViewById(R.id.logDateTv);
		logContentTv = (TextView) contentView.findViewById(R.id.logContentTv);
		reviewTv = (TextView) contentView.findViewById(R.id.reviewTv);
		replyLists = (MyListView) contentView.findViewById(R.id.replyLists);
		topBar = (TopBar) contentView.findViewById(R.id.topbar_leader_work);
		leftBtn = topBar.getLeftBtn();
		titleTv = topBar.getTitle();
		// The list is created only if it is null, so the same instance stays shared with the
		// adapter.
		if (reviews==null) {
			reviews = new ArrayList<WorkLogExpand>();
		}
		workReviewAdapter = new WorkReviewAdapter(reviews,this);
		workReviewAdapter.setIreplyFlow(this);
		replyLists.setAdapter(workReviewAdapter);
		leftBtn.setOnClickListener(this);
		leftBtn.setTag(1);
		reply_content_et = (EditText) contentView.findViewById(R.id.reply_content_et);
		send_reply_btn = (Button) contentView.findViewById(R.id.send_reply_btn);
		send_reply_btn.setOnClickListener(this);
		send_reply_btn.setTag(2);
		// The activity is itself the text watcher; afterTextChanged restyles the send button as
		// the user types.
		reply_content_et.addTextChangedListener(this);
		
		linear_praise = (LinearLayout) contentView.findViewById(R.id.linear_praise);
		tv_praise_person = (TextView) contentView.findViewById(R.id.tv_praise_person);
		linear_review = (LinearLayout) contentView.findViewById(R.id.linear_review);
	}
	/**点赞*/
	public void setPraise(final Context context,boolean isPraise){
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(context));
		// "1" asks the server to add a praise and "0" asks it to cancel one, for the log given by
		// id.
		params.put("praiseType", isPraise?"1":"0");
		params.put("workId", String.valueOf(id));
		HttpUtil.post(MethodUtil.readWebUrl(context)+"/public/android/mywork/workPraiseOrCancel", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(org.json.JSONObject response) {
				try {
					JSONObject jsonObject = response.getJSONObject("result");
					// The server replies with the updated praiser text and count, and the praise
					// row is shown only when the count is above zero. Network failures are ignored
					// and parse errors are only logged.
					if (jsonObject.getInt("returnCode")==RETURNCODE_SUCCESS) {
						String praisePerson = jsonObject.getString("praiseUser");
						int praiseCount = jsonObject.getInt("praiseCount");
						if(praiseCount>0){
							linear_praise.setVisibility(View.VISIBLE);
							tv_praise_person.setText(praisePerson);
						}else{
							linear_praise.setVisibility(View.GONE);
						}
					}
				} catch (Exception e) {
			        Log.e("hck", e.toString());
				}
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
			@Override
			public void onFailure(Throwable error) {
			}
		});
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Each clickable view got an Integer tag in initView, and that tag selects the branch
		// below.
		int tag = (Integer) v.getTag();
			switch (tag) {
			case 2:
				// 发送评论
				String review_content = StrUtil.getNullStr(reply_content_et.getText().toString());
				// Blank or whitespace-only input is never sent.
				if (!review_content.trim().equals("")) {
					leaderReview(review_content);
				}
				break;
			case 1:
				backAction();
				break;
			case 1000:
				// 附件
				Intent intent = new Intent(LeaderWorkDetailActivity.this,
						CommonAttachActivity.class);
				Bundle bundle0 = new Bundle();
				// The attachment list is passed as a Serializable extra, and the activity is
				// started with request code 9998.
				bundle0.putSerializable("intent_attachs_key",
						(Serializable) workLog.getAttachs());
				intent.putExtras(bundle0);
				startActivityForResult(intent, 9998);
				break;
	
			default:
				break;
			}
		}
	// 发送评论
	public void leaderReview(final String reviewContent){
		// Dialog 0 stays up until onFinish removes it, whether the request succeeds or fails.
		showDialog(0);
		RequestParams params=new RequestParams();
		params.put("skey", MethodUtil.readSkey(LeaderWorkDetailActivity.this));
		params.put("workId",String.valueOf(id));
		params.put("reviewContent",reviewContent);
		HttpUtil.post(MethodUtil.readWebUrl(LeaderWorkDetailActivity.this)+"/public/android/mywork/workReview", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(org.json.JSONObject response) {
			    try {
			        JSONObject result = response.getJSONObject("result");
			       	int returnCode = result.getInt("returnCode");
			       	if (returnCode==RETURNCODE_SUCCESS) {
			       		// On success the review icon and the review section become active.
			       		ib_reply.setBackgroundResource(R.drawable.review);
			       		linear_review.setVisibility(View.VISIBLE);
			       		JSONObject data = result.getJSONObject("data");
			       		Gson gson = new Gson();
						WorkLogExpand workLogExpand = gson.fromJson(data.toString(), WorkLogExpand.class);
			       		// The server's data is parsed, but the content is replaced with the text
			       		// just sent and the time with "刚刚". The entry is then put at index 0 so it
			       		// shows first.
			       		workLogExpand.setReviewContent(reviewContent);
			       		workLogExpand.setReviewTime("刚刚");
			       		reviews.add(0, workLogExpand);
						workReviewAdapter.notifyDataSetChanged();
			       		// For example, a count of 3 becomes 4 and the label reads "评(4)".
			       		reviewCount =reviewCount+1;
			       		reviewTv.setText("评("+reviewCount+")");
					}else {
						ToastUtil.showLongMessage(LeaderWorkDetailActivity.this, "评论失败!");
					}
			    } catch (Exception e) {
			        Log.e("hck", e.toString());
			    }
			}
			@Override
			public void onFailure(Throwable error) {
				 // Only network failures show this toast; a non-success returnCode shows the
				 // "评论失败!" message above instead.
				 Toast.makeText(LeaderWorkDetailActivity.this,"\u670d\u52a1\u5668\u8bf7\u6c42\u5931\u8d25 \uff0c\u8bf7\u91cd\u65b0\u8bf7\u6c42\uff01", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after success or failure. It toggles the soft keyboard, clears the input
				// and resets the button to its gray style.
				popupInputMethodWindow();
				reply_content_et.setText("");
				send_reply_btn.setBackgroundResource(R.drawable.border_btn_bg);
				send_reply_btn.setTextColor(getResources().getColor(R.color.gray_88));
				removeDialog(0);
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
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// backAction runs on the back key, and super.onKeyDown still handles the key after it.
		if((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)){
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	public void backAction(){
		Intent intent = null;
		// A prj_task_type of -1 means the screen was opened from a log list. Leaders go to
		// LeaderWorkActivity with the original extras and others go to NotesActivity. Both get
		// "type", which initDate may have replaced with the log's real type, and this overrides
		// the value in the forwarded extras.
		if (prj_task_type==-1) {
			if (isLeader) {
				intent = new Intent(LeaderWorkDetailActivity.this, LeaderWorkActivity.class);
				intent.putExtras(bundle);
			}else {
				intent = new Intent(LeaderWorkDetailActivity.this, NotesActivity.class);
			}
			intent.putExtra("type", type);
		}else {
			// For project task logs, PrjTaskWorkActivity gets the extras unchanged.
			intent = new Intent(LeaderWorkDetailActivity.this, PrjTaskWorkActivity.class);
			intent.putExtras(bundle);
		}
		startActivity(intent);
		// Finishing makes the started screen replace this one.
		finish();
	}
	public void initDate(){
		showDialog(0);
		RequestParams paramsPublic=new RequestParams();
		paramsPublic.put("skey", MethodUtil.readSkey(LeaderWorkDetailActivity.this));
		paramsPublic.put("id", String.valueOf(id));
		HttpUtil.get(MethodUtil.readWebUrl(LeaderWorkDetailActivity.this)+"/public/android/mywork/workInfo", paramsPublic, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(org.json.JSONObject response) {
				try {
					// The views are filled only when "res" is present and 0 and returnCode is the
					// success code. Otherwise only the dialog is removed.
					if (response!=null&&!response.isNull("res")&&response.getInt("res")==0) {
						JSONObject result = response.getJSONObject("result");
				       	int returnCode = result.getInt("returnCode");
				       	if (returnCode==RETURNCODE_SUCCESS) {
				       		JSONObject data = result.getJSONObject("data");
				       		Gson gson = new Gson();
				       		workLog = gson.fromJson(data.toString(), WorkLog.class);
				       		// Overwrites the type taken from the extras, which changes the back
				       		// navigation.
				       		type = workLog.getLogType();
				       		String authorUserName = workLog.getUserName();
				       		int logItem = workLog.getLogItem();
				       		// Type 0 shows the log's date and type 2 shows year and month. Any
				       		// other type is treated as weekly; for example, logItem 5 gives
				       		// "第5周(begin~end)".
				       		if (type==0) {
				       			// 日报
				       			String myDate = workLog.getMyDate();
								logDateTv.setText(myDate);
								titleTv.setText(authorUserName+"的日报详情");
							}else if (type==2) {
								// 月报
								int logYear = workLog.getLogYear();
								logDateTv.setText(logYear+"年"+logItem+"月");
								titleTv.setText(authorUserName+"的月报详情");
							}else {
								// 周报
								String beginDate = workLog.getBeginDate();
								String endDate = workLog.getEndDate();
								logDateTv.setText("第"+logItem+"周"+"("+beginDate+"~"+endDate+")");
								titleTv.setText(authorUserName+"的周报详情");
							}
				       		reviewCount = workLog.getReviewCount();
				       		// With zero reviews the icon turns gray and the review section is
				       		// hidden.
				       		if (reviewCount==0) {
				       			ib_reply.setBackgroundResource(R.drawable.review_gray);
				       			linear_review.setVisibility(View.GONE);
				       		}else {
				       			ib_reply.setBackgroundResource(R.drawable.review);
				       			linear_review.setVisibility(View.VISIBLE);
				       			reviewTv.setText("评("+reviewCount+")");
							}
				       		String content = workLog.getContent();
				       		logContentTv.setText(StrUtil.getNullStr(content));
				       		List<WorkLogExpand> reviewss = workLog.getReviews();
				       		
				       		// 附件
				       		List<Attachment> attachs = workLog.getAttachs();
							if (attachs!=null&&attachs.size()>0) {
								rel_works_att_statis.setVisibility(View.VISIBLE);
								int fileCount = attachs.size();
								tv_work_att_count.setText("附件("+fileCount+")");
							}else {
								rel_works_att_statis.setVisibility(View.GONE);
							}
							
							List<WorkLogExpand> workLogPraises = workLog.getWorkLogPraises();
							StringBuilder sb = new StringBuilder();
							// Praiser names are joined with commas; for example, users A, B and C
							// give "A,B,C".
							if (workLogPraises!=null&&workLogPraises.size()>0) {
								for (WorkLogExpand workLogExpand : workLogPraises) {
									if (sb.toString().equals("")) {
										sb.append(workLogExpand.getUserName());
									} else {
										sb.append(",");
										sb.append(workLogExpand.getUserName());
									}
								}
								linear_praise.setVisibility(View.VISIBLE);
								tv_praise_person.setText(sb.toString());
							}else {
								linear_praise.setVisibility(View.GONE);
							}
							// Server reviews are appended after any entries already in the list.
							if (reviewss!=null&&reviewss.size()>0) {
								reviews.addAll(reviewss);
								workReviewAdapter.notifyDataSetChanged();
							}
				       	}
					}
				} catch (Exception e) {
			        Log.e("hck", e.toString());
			    }
			}
			@Override
			public void onFailure(Throwable error) {
				 Toast.makeText(LeaderWorkDetailActivity.this,"\u670d\u52a1\u5668\u8bf7\u6c42\u5931\u8d25 \uff0c\u8bf7\u91cd\u65b0\u8bf7\u6c42\uff01", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFinish() {
				super.onFinish();
				removeDialog(0);
			}
		});
	}
	public void popupInputMethodWindow() {  
       // toggleSoftInput hides the keyboard when it is showing and shows it when it is hidden.
       InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
       imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);  
   }
	@Override
	public void replyFlow(int i) {
		popupInputMethodWindow();
		WorkLogExpand workLogExpand = reviews.get(i);
		String review_content = StrUtil.getNullStr(workLogExpand.getReviewContent());
		if (!review_content.trim().equals("")) {
			String userName = StrUtil.getNullStr(workLogExpand.getUserName());
			String temp = "//@"+userName+":"+review_content;
			send_reply_btn.setBackgroundResource(R.color.blue_btn);
			send_reply_btn.setTextColor(getResources().getColor(R.color.white));
			reply_content_et.setText(temp);
		}
	}
	@Override
	public void afterTextChanged(Editable arg0) {
		// Gray style for empty input and blue with white text otherwise; text set in replyFlow and
		// leaderReview also passes through here.
		String content = StrUtil.getNullStr(reply_content_et.getText().toString());
		if (content.equals("")) {
			send_reply_btn.setBackgroundResource(R.drawable.border_btn_bg);
			send_reply_btn.setTextColor(getResources().getColor(R.color.gray_88));
		}else {
			send_reply_btn.setBackgroundResource(R.color.blue_btn);
			send_reply_btn.setTextColor(getResources().getColor(R.color.white));
		}
	}
}
