/*
 * Lists the current account's locally stored draft mails and lets the user open a draft, delete
 * one, or delete several at once. onCreate turns MailDb rows and their Attach rows into Mail
 * objects, builds the views and then wires the listeners. Selection lives in MailListAdapter's
 * shared map from list position to boolean, which the batch, select-all and delete handlers reset
 * or fill by index. A confirmed delete removes rows through the MailDb DAO, drops the deleted Mail
 * objects from the list, and then rebuilds the map or switches to the empty view. Both back paths
 * start MailActivity and finish this screen.
 */
package com.alvavel.oaclient.activity.message;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.db.BaseDatabaseHelper;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.message.MailListAdapter;
import com.alvavel.oaclient.base.BaseOrmLiteActivity;
import com.alvavel.oaclient.bean.Attach;
import com.alvavel.oaclient.bean.Mail;
import com.alvavel.oaclient.bean.MailDb;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DraftBoxActivity extends BaseOrmLiteActivity{
	
	private Button leftBtnBack;
	private MailListAdapter adapter;
	private ListView mailListview;
	private List<Mail> mails;
	/**
	 * Mails removed during the current confirmation, later subtracted from mails with removeAll.
	 */
	private List<Mail> deleteMails;
	private TextView select_all,deleteTv; //全选,删除
	/**
	 * True while batch mode shows checkboxes; a row opens only when this is false.
	 */
	private boolean cbshow=false; //是否显示选框
	private LinearLayout batch_linear,draft_no_data;//底部批量选框布局,无数据布局
	private SlidingLinearLayout draft_list_linear;//草稿箱list布局
	private SharedPreferencesUtil spUtil;
	private BaseDatabaseHelper dbHelper;
	/**
	 * DAO for draft rows keyed by id; mailAttachDao holds attachments linked by mailId.
	 */
	private RuntimeExceptionDao<MailDb, Long> mMailDao;
	private RuntimeExceptionDao<Attach, Long> mailAttachDao;
	private TopBar topbar_draftbox;
	private Button rightBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// mails is loaded before initView, which chooses between the list and the empty view by
		// its size. deleteMails is created here because the dialog clears it before each delete.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draftbox);
		//数据库操作对象
		dbHelper =  getHelper();
		mMailDao=dbHelper.getMailDataDao();
		mailAttachDao= dbHelper.getMailAttachRuntimeDao();
		spUtil = new SharedPreferencesUtil(DraftBoxActivity.this);
		String acc =spUtil.getAccount();//获取账号
		mails = mailSearch(acc);
		if(deleteMails == null){
			deleteMails = new ArrayList<Mail>();
		}
		initView();
		setListener();
	}
	
	private void setListener() {
		// The three controls share this activity's onClick and are told apart by their Integer
		// tags: 1 toggles batch mode, 2 selects all, 3 deletes.
		rightBtn.setOnClickListener(this);
		rightBtn.setTag(1);
		select_all.setOnClickListener(this);
		select_all.setTag(2);
		deleteTv.setOnClickListener(this);
		deleteTv.setTag(3);
		//长按删除
		mailListview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				// A long press offers a single delete item; confirming it deletes only that
				// position.
				final String [] items = {"删除"};
				new AlertDialog.Builder(DraftBoxActivity.this).setItems(items, new  DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0,
							int arg1) {
						 if(items[arg1].equals("删除")){
							 deleteOrResDialog(position, getResources().getString(R.string.sure_delete_record), true);
						 }	
					}
					
				}).create().show();
				return true;
			}
		});
		//点击事件
		mailListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Taps are ignored in batch mode, so ticking a row doesn't open it; otherwise the
				// Mail is passed as a Serializable with from set to draft.
				if(!cbshow){
					Mail mail = mails.get(position);
					Intent it = new Intent(DraftBoxActivity.this,NewMailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("from", "draft");
					bundle.putSerializable("draft", mail);
					it.putExtras(bundle);
					startActivity(it);
				}
				
			}
	
		});
		leftBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DraftBoxActivity.this.backAction();
			}
		});
	}
	//物理键事件///
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the ACTION_DOWN of the back key calls backAction, and the event still goes to the
		// superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK&&event.getAction() == KeyEvent.ACTION_DOWN)
		{
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void backAction(){
		startActivity(new Intent(DraftBoxActivity.this, MailActivity.class));
	    finish();
	}
	private void initView() {
		this.draft_no_data = (LinearLayout) findViewById(R.id.draft_nodate_linear);
		this.draft_list_linear= (SlidingLinearLayout) findViewById(R.id.draft_list_linear);
		
		this.topbar_draftbox = (TopBar) findViewById(R.id.topbar_draftbox);
		this.rightBtn = this.topbar_draftbox.getRightBtn();
		rightBtn.setText(getResources().getString(R.string.delete_batch));
		
		this.mailListview = (ListView) findViewById(R.id.lv_draftbox_list);
		
		this.leftBtnBack = topbar_draftbox.getLeftBtn();
		// The batch button is hidden when there are no drafts, and the adapter is created only
		// when at least one exists.
		if(mails == null||mails.size()<=0){
			rightBtn.setVisibility(View.INVISIBLE);
			draft_no_data.setVisibility(View.VISIBLE);
			draft_list_linear.setVisibility(View.GONE);
		}else{
			draft_no_data.setVisibility(View.GONE);
			draft_list_linear.setVisibility(View.VISIBLE);
			rightBtn.setVisibility(View.VISIBLE);
			adapter = new MailListAdapter(DraftBoxActivity.this, mails,false);
			mailListview.setAdapter(adapter);
		}
		batch_linear = (LinearLayout) findViewById(R.id.batch_linear);
		select_all = (TextView) findViewById(R.id.select_all);
		deleteTv = (TextView) findViewById(R.id.delete_batch);
	}
	
	
	/**
	 * Queries drafts whose username equals acc and copies each row into a Mail, with createdate
	 * passed through StrUtil.getNullStr, plus the Attach rows whose mailId matches. No rows gives
	 * an empty list; an SQLException gives null after the stack trace is printed.
	 */
	private List<Mail> mailSearch(String acc) {
		try {
			List<Mail> mmList = new ArrayList<Mail>();
			List<MailDb> mList=mMailDao.queryBuilder().where().eq("username", acc).query();
			if(mList!=null&&mList.size()>0){
				for(MailDb mail : mList){
					 Mail em = new Mail();
					 em.setId(mail.getId());
					 em.setTitle(mail.getTitle());
					 em.setContent(mail.getContent());
					 em.setCreatedate(StrUtil.getNullStr(mail.getCreatedate()));
					 em.setReceiverName(mail.getReceiverName());
					 em.setReceiverRealName(mail.getReceiverRealName());
					 List<Attach> attaches = mailAttachDao.queryBuilder().where().eq("mailId",em.getId()).query();
					 em.setMailAttachs(attaches);
					 mmList.add(em);
				}
			}
			return mmList;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public void onClick(View v) {
		Integer tag = (Integer) v.getTag();
		if(tag==1){
			// The button's own text tracks the mode: while it shows the batch-delete label a press
			// enters batch mode, otherwise it shows cancel and a press leaves. Both paths set
			// every position to unchecked.
			if(rightBtn.getText().toString().equals(getResources().getString(R.string.delete_batch))){
				rightBtn.setText(getResources().getString(R.string.cancel));
				batch_linear.setVisibility(View.VISIBLE);
				cbshow = true;
				for(int i =0;i<mails.size();i++){
					 MailListAdapter.getSelectedMap().put(i, false);
				}
				adapter.init(cbshow);
				adapter.notifyDataSetChanged();
			}else{
				rightBtn.setText(getResources().getString(R.string.delete_batch));
				select_all.setText(getResources().getString(R.string.select_all));
				batch_linear.setVisibility(View.GONE);
				for(int i =0;i<mails.size();i++){
					 MailListAdapter.getSelectedMap().put(i, false);
				}
				cbshow = false;
				adapter.init(cbshow);
				adapter.notifyDataSetChanged();
			}
		}else if(tag==2){
			// Select-all toggles on its label the same way, setting every index from 0 to size-1
			// to true or false.
			if(select_all.getText().toString().equals(getResources().getString(R.string.select_all))){
				select_all.setText(getResources().getString(R.string.cancel_select_all));
				for(int i =0;i<mails.size();i++){
					 MailListAdapter.getSelectedMap().put(i, true);
				}
				adapter.notifyDataSetChanged();
			}else{
				select_all.setText(getResources().getString(R.string.select_all));
				for(int i =0;i<mails.size();i++){
					 MailListAdapter.getSelectedMap().put(i, false);
				}
				adapter.notifyDataSetChanged();
			}
		}else if(tag==3){
			// An empty map and a map with no true value give the same prompt. Otherwise the batch
			// confirmation runs with isSingle false, so the index 0 passed is not used.
			if(MailListAdapter.getSelectedMap()==null||MailListAdapter.getSelectedMap().size()==0){
				ToastUtil.showShortMessage(DraftBoxActivity.this, "请选择需要删除的记录！ ");
				return;
			}
			if(MailListAdapter.getSelectedMap().containsValue(true)){
				deleteOrResDialog(0, getResources().getString(R.string.sure_batch_delete_record), false);
			}else{
				ToastUtil.showShortMessage(DraftBoxActivity.this, "请选择需要删除的记录！ ");
			}
		}
	}
	
	/**
	 * Confirmation dialog shared by single and batch delete; isSingle chooses between mails[index]
	 * and every position mapped to true.
	 */
	private void deleteOrResDialog(final int index,String message,final boolean isSingle) {
		final CustomDialog.Builder builder = new CustomDialog.Builder(DraftBoxActivity.this);
		builder.setEdit(false);
		builder.setTitle(getResources().getString(R.string.prompt));
		builder.setMessage(message);
		builder.setPositiveButton(getResources().getString(R.string.confirm),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				deleteMails.clear();
				if (isSingle) {
					Mail deleteMail = mails.get(index);
					final int result=delete(deleteMail.getId());
					// delete returns the number of rows removed, or 0 after an SQLException, so
					// this test passes in both cases; the toast shows that count.
					if(result>=0){
						ToastUtil.showShortMessage(DraftBoxActivity.this, String.valueOf(result));
						deleteMails.add(deleteMail);
					}
				}else{
					// Keys are list positions, so mails is not changed inside this loop; the
					// removal happens afterwards with removeAll.
					HashMap<Integer, Boolean> tempMap = MailListAdapter.getSelectedMap();
					Iterator<Integer> it = tempMap.keySet().iterator();
					while (it.hasNext()) { // 多选
						int key = it.next();
						if (tempMap.get(key)) {
							Mail deleteMail = mails.get(key);
							if(delete(deleteMail.getId())>=0){
								deleteMails.add(deleteMail);
							}
						}
					}
				}
				if(mails!=null&&mails.size()>0){
					draft_no_data.setVisibility(View.GONE);
					draft_list_linear.setVisibility(View.VISIBLE);
					mails.removeAll(deleteMails);
					// The map is cleared and, if drafts remain, refilled with false for the new
					// positions; deleting 2 of 5 drafts leaves keys 0 to 2, matching the shorter
					// list.
					MailListAdapter.getSelectedMap().clear();
					// When nothing is left, the screen returns to its non-batch labels, hides the
					// batch bar and button, and shows the empty view.
					if(mails==null||mails.size()<=0){
						draft_no_data.setVisibility(View.VISIBLE);
						draft_list_linear.setVisibility(View.GONE);
						MailListAdapter.getSelectedMap().clear();
						rightBtn.setText(getResources().getString(R.string.delete_batch));
						select_all.setText(getResources().getString(R.string.select_all));
						rightBtn.setVisibility(View.INVISIBLE);
						batch_linear.setVisibility(View.GONE);
					}else{
						for(int i =0;i<mails.size();i++){
							 MailListAdapter.getSelectedMap().put(i, false);
						}
					}
					adapter.notifyDataSetChanged();
				}
				
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel),new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
		});
		builder.create().show();
	}
	
	/**
	 * Deletes MailDb rows whose id equals id and returns the count from DeleteBuilder; attachment
	 * rows are not touched here.
	 */
	private int delete(long id){
		try {
			DeleteBuilder<MailDb, Long> deleteBuilder=mMailDao.deleteBuilder();//删除调用
			deleteBuilder.where().eq("id", id);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}
}
