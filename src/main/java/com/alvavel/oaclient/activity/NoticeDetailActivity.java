/*
 * Shows one notice passed in by the list screen: its title, sender, dates, content, attachments
 * and two grids of users. createView reads the NoticeDetail from an Intent extra, fills the views
 * in bindNotice, then calls markRead, so the notice must be present before either runs. markRead
 * builds a set-read-flag request with the notice id and the stored session key and runs
 * MarkReadRunnable directly, then shows a toast chosen by readResult. Back returns to the notice
 * list screen.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.AttachmentAdapter;
import com.alvavel.oaclient.adapter.UserAdapter;
import com.alvavel.oaclient.bean.Attachment;
import com.alvavel.oaclient.bean.NoticeDetail;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.view.MyGridView;
import com.alvavel.oaclient.view.MyListView;

import java.util.HashMap;
import java.util.List;

/**
 * 通知详细页面
 */
public class NoticeDetailActivity extends BaseActivity {

	private TextView titleView;
	private TextView authorView;
	private TextView createDateView;
	private TextView expiryDateView;
	private TextView contentView;
	private MyGridView vusersGrid;
	private MyGridView nusersGrid;
	private MyListView attachmentList;
	private NoticeDetail notice;
	private TextView attachmentLabel;
	private String readFlag;
	private SharedPreferences prefs;
	private TopBar topBar;
	private ImageButton leftButton;
	
	/**
	 * Copy of the notice's attachment list, set in createView only when that list is not null.
	 */
	List<Attachment> attachments;
	
    private UserAdapter vusersAdapter;
    private UserAdapter nusersAdapter;
    
    Handler handler;
    /**
     * Request built by markRead and left in this field, with readResult, for MarkReadRunnable to
     * use.
     */
    RequestVo readRequest;
    String readResult;
    String statusText;
    
    private void initViews(View view) {
    	this.titleView = (TextView)view.findViewById(R.id.tv_title);
    	this.authorView = (TextView)view.findViewById(R.id.tv_author);
    	this.createDateView = (TextView)view.findViewById(R.id.tv_createdate);
    	this.expiryDateView = (TextView)view.findViewById(R.id.tv_expirydate);
    	this.contentView = (TextView)view.findViewById(R.id.tv_content);  
    	this.vusersGrid = (MyGridView)view.findViewById(R.id.gv_vusers);
    	this.nusersGrid = (MyGridView)view.findViewById(R.id.gv_nusers);
    	this.attachmentList = (MyListView)view.findViewById(R.id.lv_notice_attachment); 
    	this.attachmentLabel = (TextView)view.findViewById(R.id.tv_notic_attachment);
    	
    	// Both user grids are made non-focusable and non-clickable, so they only display users.
    	vusersGrid.setFocusable(false);
    	vusersGrid.setFocusableInTouchMode(false);
    	vusersGrid.setClickable(false);
    	nusersGrid.setFocusable(false);
    	nusersGrid.setFocusableInTouchMode(false);
    	nusersGrid.setClickable(false);
    	
    	
    	this.topBar = (TopBar) view.findViewById(R.id.topbar_notice_detail);
    	this.leftButton = this.topBar.getLeftBtn();
    	
    }
    
    private void bindNotice(NoticeDetail notice) {
    	// Title, creation date, expiry date and content are converted with toString and must not
    	// be null; only the sender is optional.
    	this.titleView.setText(notice.getTitle().toString());
    	if(notice.getSender() != null){
    		this.authorView.setText(notice.getSender().toString());
    	}
    	this.createDateView.setText(notice.getCreatedate().toString());
    	this.expiryDateView.setText(notice.getExpirydate().toString());
    	this.contentView.setText(notice.getContent().toString());
    
    	// The attachment list and its label are shown only when the notice has at least one
    	// attachment; with none, both are GONE and take no space.
    	if(notice.getAttachmentlist().size() >  0){
    		this.attachmentList.setVisibility(View.VISIBLE);
    		this.attachmentLabel.setVisibility(View.VISIBLE);
	    	AttachmentAdapter attachmentAdapter = new AttachmentAdapter(
	    			notice.getAttachmentlist(),this);
	    	this.attachmentList.setAdapter(attachmentAdapter);
    	}else{
    		this.attachmentList.setVisibility(View.GONE);
    		this.attachmentLabel.setVisibility(View.GONE);
    	}
    	// Two adapters, one per user list of the notice, each bound to its own grid.
    	this.vusersAdapter = new UserAdapter(notice.getVuserslist(),this);
    	this.nusersAdapter = new UserAdapter(notice.getNuserslist(),this);
    	this.nusersGrid.setAdapter(nusersAdapter);
    	this.vusersGrid.setAdapter(vusersAdapter);
    }
    
    /**
     * 已读标识
     */
    private void markRead() {
        
    	readRequest= new RequestVo();
    	readRequest.context = this;
    	readRequest.requestUrl = "/public/android/notice/setreadflag?";
        HashMap<String, String> param = new HashMap<String, String>();
        // The session key comes from the login_info preferences; when absent, an empty string is
        // sent.
        prefs = getSharedPreferences("login_info", 0);
        String skey = prefs.getString("skey", "");
        param.put("id",  this.notice.getId());
        param.put("skey",skey);
    	readRequest.requestDataMap = param;
    	
     	// run() is called directly, so the runnable executes on the calling thread before the
     	// readResult checks below.
     	new MarkReadRunnable(this).run();
		
		// Each branch shows its own toast: 0 for marked as read, -1 for marking failed, -2 for a
		// delay.
		if(readResult == "0"){
			
			Toast.makeText(getApplicationContext(),"通知标记为已读",Toast.LENGTH_SHORT).show();
			
		} else if(readResult == "-1"){
			
			Toast.makeText(getApplicationContext(),"通知标记失败",Toast.LENGTH_SHORT).show();
			
		} else if(readResult == "-2"){
			
			Toast.makeText(getApplicationContext(),"延时",Toast.LENGTH_SHORT).show();
			
		}

    }
    
    
    private void bindListeners() {
    	this.leftButton.setOnClickListener(new NoticeBackClickListener(this));
    	this.attachmentList.setOnItemClickListener(new AttachmentClickListener(this));
    }
    
	@Override
	public View createView() {
		LayoutInflater inflater =  getLayoutInflater();
       	View view = inflater.inflate(R.layout.activity_noticdetail, null);
       	this.initViews(view);
    	// The notice comes in as a Serializable extra under this key; the readflag extra is kept
    	// in readFlag.
    	this.notice = (NoticeDetail)getIntent().getSerializableExtra("com.broadengate.oaclient.notificationlist");
    	this.readFlag = getIntent().getStringExtra("readflag");
    	this.bindNotice(notice);
    	// markRead must follow bindNotice's use of notice and needs notice.getId(), so a missing
    	// extra stops here.
    	this.markRead();
    	if(this.notice.getAttachmentlist() != null){
    		this.attachments = this.notice.getAttachmentlist();
    	}
    	handler = new NoticeHandler(this);
    	this.bindListeners();
		return view;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent = new Intent(this, NoticeListActivity.class);
			startActivity(intent);
			finish();
			// Back on key-down opens the notice list, finishes this screen and consumes the event.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
