/*
 * Shows one note's details: loadDetail reads the note id from the launching Intent and
 * requestDetail sends it with the session key to the detail endpoint through a RequestTask with
 * DetailLoadCallback. The request is started from createView after the time and content views are
 * looked up. The activity finishes itself in onStop, so it never stays in the back stack once it
 * leaves the screen.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.HashMap;
import java.util.Map;

public class NotesDetailActivity extends BaseActivity {

	private TopBar topBar;
	private ImageButton leftButton;
	TextView timeView;
	TextView contentView;
	Map<String, String> detailParams;

	
	private void loadDetail(){
    	
    	Intent intent = getIntent(); 
    	// A missing id extra is not checked here and is put into the request as null.
    	String id = intent.getStringExtra("id"); 
    	
    	HashMap<String, String> paramsMap = new HashMap<String, String>();		
		paramsMap.put("id", id);
		paramsMap.put("skey", SessionUtil.getSkey(this));
		this.requestDetail(paramsMap);
    }
	
	
	@Override
	public View createView() {
		
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.activity_notesdetail, null);
		this.timeView = (TextView) view.findViewById(R.id.notesdetail_time);
		this.contentView = (TextView) view.findViewById(R.id.notesdetail_content);		
		this.topBar = (TopBar) view.findViewById(R.id.topbar_notes_detail);
		this.leftButton = this.topBar.getLeftBtn();
    	this.leftButton.setOnClickListener(new DetailBackClickListener(this));
    	
    	loadDetail();
		
		return view;
		
	}
	
	
	public void requestDetail(HashMap<String, String> paramsMap) {

		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/mywork/getdetail?";
		requestVo.requestDataMap=paramsMap;
		
		// The params map is also handed to the callback along with the request.
		RequestTask.create(this, new DetailLoadCallback(this, requestVo, paramsMap)).start();

	}
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means switching away, for example to the home screen, closes this
		// screen, and it must be reopened with an id to show a note again.
		finish();
	}
}
