/*
 * Shows one contact's detail screen and the actions listed under it. createView reads contactId
 * and cusId from the starting Intent, finds the header views inside the ContactListView header,
 * binds the listeners, and then sends the detail request. The GET to contactDetail carries
 * pagenum, skey and contactId, and ContactDetailResponseHandler receives the reply. Back, whether
 * from the key or through returnToList, reopens CrmContactActivity for the same cusId and finishes
 * this screen.
 */
package com.alvavel.oaclient.activity.sales;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.BaseActivity;
import com.alvavel.oaclient.adapter.sales.ActionAdapter;
import com.alvavel.oaclient.bean.sales.Action;
import com.alvavel.oaclient.bean.sales.Contact;
import com.alvavel.oaclient.net.HttpClient;
import com.alvavel.oaclient.ui.widget.crm.ContactListView;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.List;

public class CrmContactDetailActivity extends BaseActivity {
	/**
	 * Taken from the "contactId" extra. It is 0 when the extra is absent, and it is sent as the
	 * contactId request parameter.
	 */
	long contactId;
	TextView nameText;
	ContactListView contactList;
	ActionAdapter listAdapter;
	Contact contact;
	List<Action> actions;
	
	/**
	 * Page requested from the server, starting at 1. Every loadDetail call sends it as "pagenum".
	 */
	int pageNum = 1;
	
	int pageTotal;
	
	int scrollOffset = 0;
	
	private LinearLayout headerLayout2;
	
	private ImageButton detailButton;
	
	private ImageButton rightButton;
	
	private ImageButton backButton;
	
	private TopBar topBar;
	
	TextView actionCountText;
	
	TextView attachCountText;
	
	private LinearLayout attachLayout;
	
	/**
	 * Customer the contact belongs to. returnToList passes it on so the contact list reopens for
	 * that same customer.
	 */
	long cusId;
	
	int mode;
	
	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_crm_contact_detail,
				null);
		Intent it = getIntent();
		contactId = it.getLongExtra("contactId",0);
		cusId = it.getLongExtra("cusId",0);
		// The list is created only when it is still null, so an existing list is kept rather than
		// replaced.
		if (actions == null) {
			actions = new ArrayList<Action>();
		}
		// The views must be looked up before bindListeners runs, because every listener is set on
		// a field that findViewById fills.
		findViewById(view);
		bindListeners();
		loadDetail();
		return view;
	}
	
	public void bindListeners(){
		detailButton.setOnClickListener(new ContactInfoClickListener(this));
		
		attachLayout.setOnClickListener(new ContactAttachClickListener(this));
		
		contactList.setonRefreshListener(new ContactActionRefreshListener(this));
		
		backButton.setOnClickListener(new ContactDetailBackClickListener(this));
		
		rightButton.setOnClickListener(new ContactDetailRightButtonListener(this));
	}
	
	public void returnToList(){
		Intent it = new Intent(this, CrmContactActivity.class);
		it.putExtra("cusId", cusId);
		startActivity(it);
		finish();
	}
	
	public void loadDetail(){
		String url = SessionUtil.getServerUrl(this)+"/public/android/sales/contactDetail";
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("pagenum", String.valueOf(pageNum));
		params.put("skey",SessionUtil.getSessionKey(this));
		params.put("contactId",String.valueOf(contactId));
		// The request is asynchronous, so createView returns the view before any detail data
		// arrives.
		HttpClient.get(url, params, new ContactDetailResponseHandler(this));
	}
	
	public void findViewById(View view){
		contactList = (ContactListView) view.findViewById(R.id.crm_contact_action_list);
		// The name, counts, detail button and attachment row belong to the list widget's header.
		// They are therefore looked up in that header and not in the inflated root view.
		headerLayout2 = contactList.headerView;
		nameText = (TextView) headerLayout2.findViewById(R.id.contact_detail_name);
		topBar = (TopBar) view.findViewById(R.id.topbar_contact_detail);
		backButton = topBar.getLeftBtn();
		detailButton = (ImageButton) headerLayout2.findViewById(R.id.contact_detail);
		rightButton = topBar.getRightBtn();
		actionCountText = (TextView) headerLayout2.findViewById(R.id.contact_action_count);
		attachCountText = (TextView) headerLayout2.findViewById(R.id.contact_attach_count);
		attachLayout = (LinearLayout) headerLayout2.findViewById(R.id.contact_attach_linear);
		
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the down event of the back key leads back to the list. The event is still passed on
		// to the base class afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			returnToList();
		}
		return super.onKeyDown(keyCode, event);
	}
}
