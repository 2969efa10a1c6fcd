/*
 * Customer picker screen that loads customers page by page through the customers list endpoint and
 * shows them in a ListView. createContentView reads code, mid and viewid from the intent, creates
 * the empty user list, and then builds the views, which starts the first page request. Scroll and
 * item-click listeners are separate classes that receive this activity, so they share its fields
 * such as users, pageNum and selectedNames. The back key clears users before finishing.
 */
package com.alvavel.oaclient.activity;

import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.CustomerAdapter;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlowCustomersChooseActivity extends BaseActivity {  
	
	private TopBar topBar;
	private ImageButton leftButton;
	private ImageButton rightButton;
	
	private ListView listView;
	
	String code;
	int mid;
	int viewId;
	int selectedCount;

	
	String deptCode = "";
	
	Map<String, Object> params;
	
	private int firstPage=1;
	
	String parentCode = "0";
	int pageNum = 1;
	private int pageSize = 15;

	List<MailUser> users;
	
	CustomerAdapter customerAdapter;
	
	public List<String> selectedNames = new ArrayList<String>();
	
	private int maxCount = 200;
	
	private void initViews(View ret) {	
		listView = (ListView)ret.findViewById(R.id.lv_chooseuser_list);
		topBar =  (TopBar) ret.findViewById(R.id.topbar_chooseUser);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		// Both top-bar buttons are hidden; leaving the screen is done with the back key.
		rightButton.setVisibility(View.INVISIBLE);
		leftButton.setVisibility(View.INVISIBLE);
		loadUsers("");
	}
	
	private void bindListeners() {
		listView.setOnScrollListener(new CustomerScrollListener(this));
		
		listView.setOnItemClickListener(new CustomerItemClickListener(this));
		
	}

	@Override
	public View createContentView() {
		LayoutInflater inflater = getLayoutInflater();

		View ret = inflater.inflate(R.layout.activity_chooseuser_list, null);
		
		code = getIntent().getStringExtra("code");
		mid = getIntent().getIntExtra("mid", 0);
		viewId = getIntent().getIntExtra("viewid", 0);
		
		// users is created before initViews, which starts the first request, so it already exists
		// when results arrive.
		users = new ArrayList<MailUser>();
		
		
		// selectedNames starts with one empty entry instead of empty.
		selectedNames.add("");

		initViews(ret);
		bindListeners();

		return ret;
	}
		
	/**
	 * Builds a request from the given department code, the current pageNum and a page size of 15.
	 * Paging is driven only by the pageNum field, so callers change it before calling. The
	 * callback keeps the department code so it can tell which list the reply belongs to.
	 */
	public void loadUsers(String deptCode) {
		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/customers/getlist?";
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("deptcode", deptCode);
		hashMap.put("pagenum", String.valueOf(pageNum));
		hashMap.put("pagesize", String.valueOf(pageSize));
		String skey = SessionUtil.getSkey(this);
		Log.i("Mailuser", "dircode:" + deptCode);
		
		hashMap.put("skey", skey);
		
		requestVo.requestDataMap = hashMap;
		LoadUsersCallback loadUsersCallback = new LoadUsersCallback(this, requestVo, deptCode);			
		RequestTask.create(this, loadUsersCallback).start();
	}	
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the press (ACTION_DOWN) of back is handled here; every other key goes to the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			users.clear();
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}	
}
