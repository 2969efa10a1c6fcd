/*
 * Shows the signed-in user's mail list, either the inbox or, when the intent extra "from" equals
 * "dustbin", the dustbin, with search, pull-to-refresh, paged loading and single or batch delete
 * and restore. getView builds the views, attaches the listeners and calls getData, which posts the
 * page, search and dustbin parameters and appends the parsed Mail objects to the shared mails list
 * behind MailListAdapter. Batch selection lives in MailListAdapter's static selected map keyed by
 * list position: onClick fills it and deleteMail reads it to gather the Mail objects to remove
 * once the server confirms. Tapping a row opens MailDetailActivity, or for flow mails
 * FlowWebviewActivity; an unread flow mail is first marked read by changeMessageStatus. When the
 * server answers res -2, MethodUtil.getSkeyFromService is called, and getData and deleteMail
 * resend their request if it returns true.
 */
package com.alvavel.oaclient.activity.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.flow.FlowWebviewActivity;
import com.alvavel.oaclient.adapter.message.MailListAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Flows;
import com.alvavel.oaclient.bean.Mail;
import com.alvavel.oaclient.bean.MailDetail;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 收件箱
 */

public class InBoxActivity extends BaseActivity {
	public static final String SER_KEY = "com.alvavel.oaclient.mailbox";
	private TopBar topbar_inbox;
	private TextView select_all;
	private TextView deleteTv;
	private TextView topbar_title;
	private Button leftBtnBack;
	private Button rightBtn;
	private Button btn_commit;
	private LinearLayout batch_linear;
	private Spinner spinner;
	private LinearLayout mail_no_data;
	/**
	 * Backs the adapter by reference, so changes here followed by notifyDataSetChanged redraw the
	 * list; list positions index into it and into the selected map.
	 */
	private List<Mail> mails = new ArrayList<Mail>();
	private MailListAdapter adapter;
	/**
	 * Holds the Mail objects sent in the current delete or restore request, so that
	 * mails.removeAll can drop exactly those once the server confirms.
	 */
	private List<Mail> itemPosition;
	/**
	 * Paging state: onLoadMore raises pagenum by one, a failed request lowers it again, and a
	 * refresh or search resets it to 1.
	 */
	private static int pagesize=10;
	private int pagenum=1;
	private XListView mailListview;
	private Handler mHandler;
	private EditText edit_input;
	private SlidingLinearLayout mail_list_linear;
	/**
	 * btn_commit compares the spinner choice against these same literals to pick title, content or
	 * sender, so a label changed here must be changed there too.
	 */
	private String[] cond = {"标题","内容","发送者"};
	private String condStr;
	/**
	 * True while batch-selection mode is on; row taps are ignored while it is set.
	 */
	private boolean cbshow=false;
	/**
	 * op, what and spinnerStr are sent on every list request; all three empty means no search
	 * filter.
	 */
	private String op="";
	private String what="";
	private String spinnerStr = "";
	private int total;//记录获取服务器数据的总数
	private boolean isSys;
	private MailDetail mailDetail;
	/**
	 * 标识从哪里进来的：from值为dustbin时表示从垃圾筒进来
	 */
	private String from;
	
	@Override
	public View getView() {
		// getData reads from and isSys, so both extras are read before the first request is
		// issued.
		View view = getLayoutInflater().inflate(R.layout.activity_inbox, null);
		initView(view);
		setListener();
		from = getIntent().getStringExtra("from");
		isSys = getIntent().getBooleanExtra("isSys", false);
		if(from.equals("dustbin")){
			topbar_title.setText(R.string.dustbin);
		}
		getData();
		return view;
	}
	
	public void initView(View view) {
		batch_linear = (LinearLayout) view.findViewById(R.id.batch_linear);
		select_all = (TextView) view.findViewById(R.id.select_all);
		deleteTv = (TextView) view.findViewById(R.id.delete_batch);
		edit_input = (EditText) view.findViewById(R.id.edit_input);
		btn_commit = (Button) view.findViewById(R.id.btn_commit);
		topbar_inbox = (TopBar) view.findViewById(R.id.topbar_inbox);
		 topbar_title = topbar_inbox.getTitle();
		leftBtnBack = topbar_inbox.getLeftBtn();
		rightBtn = topbar_inbox.getRightBtn();
		rightBtn.setText(getResources().getString(R.string.delete_batch));
		// Stays hidden until getData receives at least one mail.
		rightBtn.setVisibility(View.INVISIBLE);
		spinner = (Spinner) view.findViewById(R.id.spinner);
		ArrayAdapter<String> _Adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cond);
		_Adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(_Adapter);
		mailListview = (XListView) view.findViewById(R.id.lv_inbox_list);
		mailListview.setPullLoadEnable(true);
		// The activity itself supplies onRefresh and onLoadMore for the pull gestures.
		mailListview.setXListViewListener(this);
		mHandler=new Handler();
		mail_no_data=(LinearLayout) view.findViewById(R.id.mail_nodate_linear);
		mail_list_linear = (SlidingLinearLayout) view.findViewById(R.id.mail_list_linear);
		if(itemPosition==null){
			itemPosition=new ArrayList<Mail>();
		}
		adapter=new MailListAdapter(this,mails,cbshow);
		mailListview.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void setListener() {
		rightBtn.setOnClickListener(this);
		// Integer tags 1 to 3 are how the shared onClick tells the batch button, select-all and
		// batch delete apart.
		rightBtn.setTag(1);
		select_all.setOnClickListener(this);
		select_all.setTag(2);
		deleteTv.setOnClickListener(this);
		deleteTv.setTag(3);
		// afterTextChanged switches the commit button between search and cancel.
		edit_input.addTextChangedListener(this);
		mailListview.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list's positions are one ahead of mails, so tapped position 1 reads
				// mails.get(0).
				position = position -1;
					if (!cbshow){
						Mail mail = mails.get(position);
						Flows flow = mail.getFlow();
						if(flow != null){
							String flowId = flow.getFlowId();
							String myActionId =flow.getMyActionId();
							String status =flow.getStatus();
							int stats = 0;
							// A blank or missing status leaves stats at 0, which is handled as a
							// normal mail.
							if(status != null && !status.trim().equals("")){
								stats = Integer.parseInt(status);// 状态：0(为正常邮件);1(要处理);2(已经处理，看详情)
							}
							// Status 1 and 2 share one rule: an unread mail goes through
							// changeMessageStatus, which opens the flow page after the server
							// confirms; a read one opens it directly, by flowId with flowType 5 or
							// by myActionId with flowType 4.
							if (stats == 0) {// 正常邮件
								getDetailData(position);
							}else if(stats == 2){// 已经处理，看详情(未读改变阅读状态，已读进入流程详情)
								if(!mail.isHaveread()){// 未读
									changeMessageStatus(mail);
								}else{// 已读
									Intent intent = new Intent(InBoxActivity.this, FlowWebviewActivity.class);
									intent.putExtra("flowId", String.valueOf(flowId));
									intent.putExtra("flowType", 5);
									startActivity(intent);
								}
							}else if(stats == 1){// 1要处理(未读改变阅读状态，已读进入流程详情)
								if(!mail.isHaveread()){// 未读
									changeMessageStatus(mail);
								}else{// 已读
									Intent intent = new Intent(InBoxActivity.this, FlowWebviewActivity.class);
									intent.putExtra("myActionId", String.valueOf(myActionId));
									intent.putExtra("flowType", 4);
									startActivity(intent);
								}
							}else{// 其他状态属于正常邮件
								getDetailData(position);
							}
						}else{// 正常邮件
							getDetailData(position);
						}
					}
			}
		});
		mailListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				final int pos = position - 1;
				String[] ss = { "删除" };
				// Only the dustbin view offers restore alongside delete.
				if(from.equals("dustbin")){// 从垃圾箱进入的
					ss = new String[]{ "删除", "恢复" };
				}
				final String[] items = ss;
				AlertDialog.Builder listDialog = new AlertDialog.Builder(InBoxActivity.this);
				listDialog
						.setItems(
								items,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,int which) {
										// The choice is matched by its label text, so these
										// literals must equal the entries in ss.
										if (items[which].equals("删除")) {
											// single=true makes deleteMail use pos; the third
											// argument selects restore instead of delete.
											deleteOrResDialog(pos,getResources().getString(R.string.sure_delete_record),false,true);
										}else if (items[which].equals("恢复")) {
											deleteOrResDialog(pos,getResources().getString(R.string.sure_restore_record),true,true);
										}
									}
								});
				listDialog.create().show();
				return true;
			}
		});
		leftBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				condStr=cond[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		btn_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				what=edit_input.getText().toString();
				// Positions in the selection map would no longer match the reloaded list, so it is
				// emptied first.
				MailListAdapter.getSelectedMap().clear();
				// Blank input clears every search field and reloads page 1 unfiltered.
				if("".equals(what)||what.trim().length()==0){
					pagenum=1;
					what="";
					op="";
					spinnerStr="";
					getData();
				}else{
					// If condStr matches none of the labels, spinnerStr keeps its previous value.
					if("标题".equals(condStr)){
						spinnerStr = "title";
					}else if("内容".equals(condStr)){
						spinnerStr = "content";
					}else if("发送者".equals(condStr)){
						spinnerStr = "sender";
					}
					pagenum=1;
					op="search";
					getData();
				}
			}
		});
	}
	
	private void getData() {
		// Page 1 replaces the list instead of appending to it; later pages add to the end.
		if (pagenum == 1 && mails != null && mails.size() > 0) {
			mails.clear();
			adapter.notifyDataSetChanged();
		}
		RequestParams params = new RequestParams();
		params.put("pagenum",String.valueOf(pagenum));
		params.put("pagesize",String.valueOf(pagesize));
		params.put("skey", MethodUtil.readSkey(this));
		// Sent as the text "true" or "false" from the isSys extra.
		params.put("type", String.valueOf(isSys));
		params.put("op", op);
		params.put("cond", spinnerStr);
		params.put("what", what);
		if(from.equals("dustbin")){//从垃圾箱进来的需要把dustbin参数传到后台	
			params.put("dustbin", String.valueOf(true));
		}
		HttpUtil.post(MethodUtil.readWebUrl(this)+ Constant.MAIL_LIST_INBOX_DUSBIN, params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if (!response.isNull("res")) {
							int res = response.getInt("res");
							if (res == 0) {
								// total is what onLoadMore compares against to decide whether
								// another page exists.
								total = response.getInt("total");
								JSONObject resultJSONObject = response.getJSONObject("result");
								Type type = new TypeToken<List<Mail>>() {}.getType();
								Gson gson = new Gson();
								List<Mail> list= gson.fromJson(resultJSONObject.getJSONArray("messages").toString(), type);
								// An empty later page leaves mails non-empty, so the list stays
								// visible.
								mails.addAll(list);
								if (mails != null && mails.size() > 0) {
									rightBtn.setVisibility(View.VISIBLE);
									rightBtn.setText(getResources().getString(R.string.delete_batch));
									mail_no_data.setVisibility(View.GONE);
									mail_list_linear.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								} else {
									rightBtn.setVisibility(View.INVISIBLE);
									mail_no_data.setVisibility(View.VISIBLE);
									mail_list_linear.setVisibility(View.GONE);
								}
							} else if (res == -1) {
								ToastUtil.showShortMessage(InBoxActivity.this,getResources().getString(R.string.request_failure));
							} else if (res == -2) {
								// The same pagenum and search fields are resent after the call
								// returns true.
								if (MethodUtil.getSkeyFromService(InBoxActivity.this)) {
									getData();
								}
							}
						}
					}else{
						ToastUtil.showShortMessage(InBoxActivity.this,getResources().getString(R.string.request_failure));
					}
				} catch (Exception e) {
					// JSON or parsing errors are logged only; the user sees no message.
					MyLogger.getLogger(InBoxActivity.class.getName()).e(e.getMessage());
				}
			}
			@Override
			public void onFailure(Throwable error) {
				// Undoes the increment from onLoadMore so the next load-more asks for the same
				// page again; page 1 stays 1.
				if (pagenum > 1) {
					pagenum--;
				}
				ToastUtil.showShortMessage(InBoxActivity.this,getResources().getString(R.string.request_failure));
			}
		});
	}
	
	/**
	 * 对话框提示信息
	 * @param positon 当前操作的邮件在列表中的位置
	 * @param msg
	 * @param deOrRes 传真标识恢复操作，否则是删除操作
	 * @param single 传真标识当前的操作是单个删除，否则就是批量删除，不传或传假标识批量删除
	 */
	private void deleteOrResDialog(final int positon,String msg,final boolean deOrRes,final boolean single){
		// Confirm runs deleteMail and then dismisses; cancel only dismisses. Batch callers pass 0
		// as positon, which deleteMail ignores when single is false.
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setEdit(false);
		builder.setTitle(getResources().getString(R.string.prompt));
		builder.setMessage(msg);
		builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteMail(single,positon,deOrRes);
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 删除或恢复邮件
	 * @param single传真标识当前是单个的操作，否则是批量删除
	 * @param deOrRes刪除操作/恢复操作
	 */
	public void deleteMail(boolean single,int positon,boolean deOrRes) {
		// Cleared for each request so only this call's mails are removed on success.
		itemPosition.clear();
		RequestParams params=new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		// "true" asks the server to restore the listed mails rather than delete them.
		params.put("restore", String.valueOf(deOrRes));
		if(from.equals("dustbin")){//从垃圾箱进来的需要把dustbin参数传到后台	
			params.put("dustbin", String.valueOf(true));
		}
		if(single){
			Mail mail = mails.get(positon);
			itemPosition.add(mail);
			params.put("ids", String.valueOf(mail.getId()));
		}else{
			String ids="";
			// Joins the ids of every position marked true into a comma list in the map's key
			// order, e.g. positions 0 and 2 holding ids 11 and 15 give "11,15".
			for (int key:MailListAdapter.getSelectedMap().keySet()){
				if(MailListAdapter.getSelectedMap().get(key)){
					Mail mail = mails.get(key);
					itemPosition.add(mail);
					if(ids.equals("")){
						ids += String.valueOf(mail.getId());
					}else{
						ids=ids+","+String.valueOf(mail.getId());
					}
				}
			}
			params.put("ids", ids);
		}
		HttpUtil.post(MethodUtil.readWebUrl(this)+Constant.MAIL_DELETE, params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if (!response.isNull("res")) {
							int res = response.getInt("res");
							// org.json getString throws when "msg" is absent, which skips straight
							// to the catch and its log.
							String msg = response.getString("msg");
							if (res == 0) {
								if (mails != null && mails.size() > 0) {
									mail_no_data.setVisibility(View.GONE);
									mail_list_linear.setVisibility(View.VISIBLE);
									// 删除邮件
									mails.removeAll(itemPosition);
									if(mails != null && mails.size() > 0){
										// Remaining mails have shifted positions, so the map is
										// rebuilt with every position unselected.
										MailListAdapter.getSelectedMap().clear();
										for(int i = 0;i<mails.size();i++){
											MailListAdapter.getSelectedMap().put(i, false);
										}
										select_all.setText(getResources().getString(R.string.select_all));
									}else{
										// The list is now empty: batch mode is left, pull actions
										// come back and the batch button is hidden.
										mail_no_data.setVisibility(View.VISIBLE);
										mail_list_linear.setVisibility(View.GONE);
										mailListview.setPullRefreshEnable(true);
										mailListview.setPullLoadEnable(true);
										cbshow=false;
										adapter.init(false);
										rightBtn.setText(getResources().getString(R.string.delete_batch));
										select_all.setText(getResources().getString(R.string.select_all));
										rightBtn.setVisibility(View.INVISIBLE);
										batch_linear.setVisibility(View.GONE);
									}
									adapter.notifyDataSetChanged();
								} else {
									mail_no_data.setVisibility(View.VISIBLE);
									mail_list_linear.setVisibility(View.GONE);
								}
								if(deOrRes){
									ToastUtil.showShortMessage(InBoxActivity.this,getResources().getString(R.string.restore_success));
								}else{
									ToastUtil.showShortMessage(InBoxActivity.this,getResources().getString(R.string.delete_success));
								}
							} else if (res == -1) {
								ToastUtil.showShortMessage(InBoxActivity.this,msg);
							} else if (res == -2) {
								if (MethodUtil.getSkeyFromService(InBoxActivity.this)) {
									// Resent with the same arguments; itemPosition is rebuilt
									// inside that call.
									deleteMail(single,positon,deOrRes);
								}
							}
						}
					}else{
						ToastUtil.showShortMessage(InBoxActivity.this,getResources().getString(R.string.request_failure));
					}
				} catch (Exception e) {
					MyLogger.getLogger(InBoxActivity.class.getName()).e(e.getMessage());
				}
			}
			@Override
			public void onFailure(Throwable error) {
				ToastUtil.showShortMessage(InBoxActivity.this,getResources().getString(R.string.request_failure));
			}
		});
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// With blank input the button reads cancel, and pressing it clears the search as
		// btn_commit does.
		String edit = edit_input.getText().toString();
		if(edit != null && !edit.trim().equals("")){
			btn_commit.setText(getResources().getString(R.string.search));
		}else{
			btn_commit.setText(getResources().getString(R.string.cancel));
		}
	}

	/**
	 * Used for both the top-bar back button and the hardware back key; starts the mail screen
	 * matching isSys and finishes this one.
	 */
	public void backAction() {
		if(isSys){
			startActivity(new Intent(this, MailSysActivity.class));
			finish();
		}else{
			startActivity(new Intent(this,MailActivity.class));
			finish();
		}
	}

	/**
	 * Called straight after getData is issued, not when its response arrives, since the request is
	 * asynchronous.
	 */
	private void onLoad() {
		mailListview.stopRefresh();
		mailListview.stopLoadMore();
		mailListview.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// Runs 2000 ms later on mHandler, then reloads page 1 from an emptied list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pagenum=1;
				mails.clear();
				adapter.notifyDataSetChanged();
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
				// Requests another page only while fewer mails are loaded than total, e.g. 20 of
				// 25 loaded asks for page 3, while 25 of 25 asks for nothing.
				if(mails.size() < total){
					pagenum=pagenum+1;
					getData();
				}
				onLoad();
			}
		}, 2000);
	}

	@Override
	public void onClick(View v) {
		// This local op hides the search field op and only provides the true value for select-all.
		Boolean op =(Boolean) true;
		int tag =(Integer) v.getTag();
		// Tag 1 toggles batch mode, deciding by the button's current text.
		if(tag == 1){
			if(rightBtn.getText().toString().equals(getResources().getString(R.string.delete_batch))){
				rightBtn.setText(getResources().getString(R.string.cancel));
				batch_linear.setVisibility(View.VISIBLE);
				// Pull refresh and load-more are off in batch mode so the list and its selection
				// positions stay fixed.
				mailListview.setPullRefreshEnable(false);
				mailListview.setPullLoadEnable(false);
				cbshow=true;
				adapter.init(true);
				// Every loaded position starts unselected so the map covers the whole list.
				for(int i = 0; i < mails.size(); i++) {
					MailListAdapter.getSelectedMap().put(i,false);
				}	
				adapter.notifyDataSetChanged();
			}else{
				rightBtn.setText(getResources().getString(R.string.delete_batch));
				select_all.setText(getResources().getString(R.string.select_all));
				batch_linear.setVisibility(View.GONE);
				for(int i = 0; i < mails.size(); i++) {
					MailListAdapter.getSelectedMap().put(i,false);
				}
				mailListview.setPullRefreshEnable(true);
				mailListview.setPullLoadEnable(true);
				cbshow=false;
				adapter.init(false);
				adapter.notifyDataSetChanged();
			}
		}else if (tag == 2){
			// Tag 2 marks every position true, or, when already all selected, resets every
			// position to false.
			if(select_all.getText().toString().equals(getResources().getString(R.string.select_all))){
				select_all.setText(getResources().getString(R.string.cancel_select_all));
				for(int i = 0; i < mails.size(); i++) {
					MailListAdapter.getSelectedMap().put(i,op);
				}	
				adapter.notifyDataSetChanged();
			}else{
				select_all.setText(getResources().getString(R.string.select_all));
				MailListAdapter.getSelectedMap().clear();
				for(int i = 0; i < mails.size(); i++) {
					MailListAdapter.getSelectedMap().put(i,false);
				}
				adapter.notifyDataSetChanged();
			}
		}else if (tag == 3){
			// Batch delete goes ahead only when at least one position is true; 0 is passed as an
			// unused position.
			if(MailListAdapter.getSelectedMap() != null && MailListAdapter.getSelectedMap().size() != 0){
				if (MailListAdapter.getSelectedMap().containsValue(true)) {
					deleteOrResDialog(0,getResources().getString(R.string.sure_batch_delete_record),false,false);
				}else{
					ToastUtil.showShortMessage(InBoxActivity.this, "请选择需要删除的记录！ ");
				}
			 }else{
				ToastUtil.showShortMessage(InBoxActivity.this, "请选择需要删除的记录！ ");
			 }
		}
	}
	
	/**
	 * 查看邮件详情
	 * @param position
	 */
	private void getDetailData(int position){
		// Passes isSys, from and the mail id to the detail screen, then finishes this activity.
		Intent intent = new Intent(this,MailDetailActivity.class);
		Bundle bundle = new Bundle();
        bundle.putBoolean("isSys", isSys);
        bundle.putString("from", from);
        bundle.putLong("id", mails.get(position).getId());
        intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	
	/**
	 * 改变消息的状态
	 * @param mail
	 */
	private void changeMessageStatus(final Mail mail){
		// Marks the mail read on the server, then opens the flow page for the mail's status.
		String url = MethodUtil.readWebUrl(this)+"/public/android/messages/changeReadStatus";
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("id", String.valueOf(mail.getId()));
		HttpUtil.post(url, params,new JsonHttpResponseHandler(){
			@Override 
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if (!response.isNull("res")) {
							int res = response.getInt("res");
							if (res == 0) {// 改变成功
								// Only called from the flow branch of the row click, so getFlow is
								// non-null here.
								Flows flow = mail.getFlow();
								String flowId = flow.getFlowId();
								String myActionId =flow.getMyActionId();
								String status =flow.getStatus();
								int stats = 0; 
								long actionId = 0;
								if(status != null && !status.trim().equals("")){
									stats = Integer.parseInt(status);// 状态：0(为正常邮件);1(要处理);2(已经处理，看详情)
								}
								if(flowId != null && !flowId.trim().equals("")){
									Long.parseLong(flowId);
								}
								if(myActionId != null && !myActionId.trim().equals("")){
									actionId = Long.parseLong(myActionId);
								}
								// Status 2 opens by flowId with flowType 5; every other status,
								// including 1 and blank, opens by action id with flowType 4, and
								// that id is 0 when myActionId is blank.
								if (stats == 2) {// 已经处理，看详情
									Intent intent = new Intent(InBoxActivity.this, FlowWebviewActivity.class);
									intent.putExtra("flowId", String.valueOf(flowId));
									intent.putExtra("flowType", 5);
									startActivity(intent);
								}else{// 要处理
									Intent intent = new Intent(InBoxActivity.this, FlowWebviewActivity.class);
									intent.putExtra("myActionId", String.valueOf(actionId));
									intent.putExtra("flowType", 4);
									startActivity(intent);
								}
							} else if(res == -1) {
								Toast.makeText(InBoxActivity.this,"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
							} else if(res == -2) {// 过期,重新获取
								// This path does not resend the request after fetching the skey;
								// the user taps the mail again.
								MethodUtil.getSkeyFromService(InBoxActivity.this);
							}
						}
					}else{
						Toast.makeText(InBoxActivity.this,"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}
			@Override
			public void onFailure(Throwable error) {
				Toast.makeText(InBoxActivity.this,"服务器请求失败 ，请重新请求！", Toast.LENGTH_LONG).show();;
			}
		});
	}
	
}
