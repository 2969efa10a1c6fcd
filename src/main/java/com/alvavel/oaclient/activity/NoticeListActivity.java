/*
 * Shows the notice list one page at a time, with a filter spinner, a search box and delete on long
 * press. createView reads the last seen date from preferences, sets up the views and adapter,
 * binds listeners and requests page 1 through loadNotices, which starts a RequestTask with
 * NoticeLoadCallback. Tapping a notice fetches its detail through loadDetail, and a long press
 * leads from showDeleteDialog to deleteNotice. onNewIntent reloads from page 1 when the activity
 * is reopened from a notification. findLatestDate keeps lastDate as the latest of the dates it is
 * given.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.NoticeAdapter;
import com.alvavel.oaclient.bean.Notice;
import com.alvavel.oaclient.bean.NoticeDetail;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.ui.widget.DialogBuilder;
import com.alvavel.oaclient.util.SessionUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通知列表页面
 */
public class NoticeListActivity extends BaseActivity  {

    /**
     * Page last requested; loadNotices sets it to each page it fetches.
     */
    int pageNum = 1;
    static int pageSize = 10;
    List<Notice> notices;
    ListView noticeListView;
    NoticeDetail selectedNotice;
    Map<String,Object> extraParams;
    Map<String,Object> pendingParams;
    private Spinner filterSpinner;
    EditText searchInput;
    private Button searchButton;
    private ImageButton leftButton;
    ImageButton rightButton;
    private TopBar topBar;
    /**
     * Labels for the two filter options shown in the spinner.
     */
    String[] filterItems ={"标题","内容"};
    /**
     * Parameters of the current query; createView and onNewIntent make it the same map they pass
     * to loadNotices.
     */
    HashMap<String,String> requestParams = new HashMap<String, String>();
    int unusedIndex;
    NoticeAdapter noticeAdapter;
    Map<String, String> searchParams;
    String query;
    SharedPreferences prefs;
    /**
     * Latest notice date seen, in yyyy-MM-dd HH:mm form; read from preferences in createView and
     * advanced by findLatestDate.
     */
    private String lastDate;
    
    private void deleteNotice(final int index){
  
    	RequestVo requestVo = new RequestVo();
    	requestVo.context = this;
    	requestVo.requestUrl = "/public/android/notice/delete?";
        HashMap<String,String> map = new HashMap<String, String>();
        // index must be a valid position in notices, since the id is read from that entry; the
        // callback receives the same index.
        map.put("id", notices.get(index).getId());
    	map.put("skey",SessionUtil.getSkey(this));
    	requestVo.requestDataMap = map;
        RequestTask.create(this, new NoticeDeleteCallback(this,requestVo,index)).start();
    }
    
    /** 
     * 获取通知详情
     */
    private void loadDetail(final int index,final String readFlag){
    	
    	RequestVo requestVo = new RequestVo();
    	requestVo.context = this;
    	requestVo.requestUrl = "/public/android/notice/getdetail?";
    	HashMap<String,String> map = new HashMap<String, String>();
    	map.put("id",notices.get(index).getId());
    	map.put("skey",SessionUtil.getSkey(this));
    	requestVo.requestDataMap = map;
    	// The callback gets both the readFlag passed in and the entry's own current read flag,
    	// along with the index.
    	String curReadFlag = notices.get(index).getReadflag();
        RequestTask.create(this, new NoticeDetailCallback(this,requestVo,readFlag,curReadFlag,index)).start();
    }

    // 访问私有方法 loadDetail
    static void access$900(NoticeListActivity activity, int index, String readFlag) {
    	activity.loadDetail(index, readFlag);
    }

    // 访问私有方法 loadNotices
    static void access$1300(NoticeListActivity activity, HashMap map, int num) {
    	activity.loadNotices(map, num);
    }
    
	private void loadNotices(HashMap<String, String> param, final int num) {
		// pageNum follows every request, so it always names the page most recently asked for.
		this.pageNum = num;
		// 加载第一页时先清空列表
		if (num == 1) {
			
		    // A non-empty list is cleared and the adapter notified; an empty or missing list is
		    // replaced and a new adapter is bound.
		    if(this.notices != null && this.notices.size() > 0) {
		        
			    this.notices.clear();
			    this.noticeAdapter.notifyDataSetChanged();
			    
		    }else{
			    
			    this.notices = new ArrayList<Notice>();
			    this.noticeAdapter = new NoticeAdapter(NoticeListActivity.this,notices);
		        this.noticeListView.setAdapter(this.noticeAdapter);
		        
		    }
		    
		} 

		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/notice/getlist?";
		// The page number goes into requestParams while param is what is sent; from createView and
		// onNewIntent both refer to the same map, so the number reaches the request.
		requestParams.put("pagenum", ""+num);
		requestVo.requestDataMap = param;
		// The method returns after starting the task; the reply is handled by NoticeLoadCallback,
		// which also gets param and num.
		RequestTask.create(this, new NoticeLoadCallback(this, requestVo,param, num)).start();

	}
	
	final void showDeleteDialog(final int index) {
		
		DialogBuilder builder = new DialogBuilder(this);
		// The dialog closes only through its buttons; the confirm listener is given the index of
		// the notice to delete.
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage("您确定要删除通知吗？");
		builder.setPositiveButton("确定", new NoticeDeleteConfirmListener(this,index));
		builder.setNegativeButton("取消", new NoticeDeleteCancelListener(this));
		builder.create().show();
	
	}
	
	private void bindListeners() {
		this.searchInput.addTextChangedListener(this);
		this.rightButton.setOnClickListener(new NoticeRightClickListener(this));
		this.leftButton.setOnClickListener(new TopBarClickListener(this));
		// Each listener gets this activity, so scrolling, tapping, long-pressing, filtering and
		// searching all work on this screen's fields.
		this.noticeListView.setOnScrollListener(new NoticeScrollListener(this));
		this.noticeListView.setOnItemClickListener(new NoticeItemClickListener(this));
		this.noticeListView.setOnItemLongClickListener(new NoticeLongClickListener(this));
		this.filterSpinner.setOnItemSelectedListener(new FilterSelectedListener(this));
		this.searchButton.setOnClickListener(new SearchClickListener(this));
		
	}

	// 访问私有方法 deleteNotice
	static void access$2300(NoticeListActivity activity, int index) {
		activity.deleteNotice(index);
	}
		
	@Override
	public View createView() {
		LayoutInflater inflater =  getLayoutInflater();
       	View view = inflater.inflate(R.layout.activity_noticelist, null);
       	prefs = getSharedPreferences("login_info", 0);
       	// Without a stored date, a fixed placeholder string is used as the starting lastDate.
       	lastDate = prefs.getString("lastdate", "0000-00-00 00:00");
       	this.filterSpinner = (Spinner)view.findViewById(R.id.spinner);
       	this.searchInput = (EditText)view.findViewById(R.id.edit_input);
       	this.searchButton = (Button)view.findViewById(R.id.btn_commit);
       	this.topBar = (TopBar)view.findViewById(R.id.topbar_notice_list);
       	this.leftButton = this.topBar.getLeftBtn();
       	this.rightButton = this.topBar.getRightBtn();
       	ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item ,filterItems);
       	filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.filterSpinner.setAdapter(filterAdapter);
    	this.noticeListView = (ListView)view.findViewById(R.id.mylist);
    	// The list and adapter exist before bindListeners, so the first page can be shown in this
    	// adapter.
    	this.notices = new ArrayList<Notice>();
    	this.noticeAdapter = new NoticeAdapter(NoticeListActivity.this,this.notices);
    	this.noticeListView.setAdapter(this.noticeAdapter);
		this.bindListeners();
		
		HashMap<String,String> param = new HashMap<String,String>();
		// 清空之前的筛选记录
		this.requestParams.clear();
		param.put("pagenum", String.valueOf(pageNum));
		param.put("pagesize", String.valueOf(pageSize));
		param.put("skey", SessionUtil.getSkey(this));
		this.requestParams = param;
		this.loadNotices(param,pageNum);
		return view;
	}
	
	public String findLatestDate(List<String> dates){
		
        // Both lastDate and each entry are parsed with the same pattern, and the later one wins;
        // with a list whose last entry is the newest, lastDate ends as that entry.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");   
        for (int i = 0; i < dates.size(); i++) {
        	
			try {
				
				Date lastDate2 = format.parse(this.lastDate);
				Date date = format.parse(dates.get(i));
				// Equal times keep the current lastDate, so duplicates never change it.
				if(lastDate2.getTime() < date.getTime()){
					
					this.lastDate =  dates.get(i);
					
				}
				
			} catch (Exception e) {
				
				// A date that fails to parse is skipped and the loop goes on; lastDate is only
				// replaced by parseable entries.
				e.printStackTrace();
				
			}
		}
        
        // The field is updated in place as well as returned, so later calls compare against the
        // newest date found so far.
        return this.lastDate;
    
	}	
	
	@Override
	public void afterTextChanged(Editable s) {
			
			String query = NoticeListActivity.this.searchInput.getText().toString();

			// Empty or whitespace-only text shows the cancel label; any other text shows the
			// search label.
			if(query == null || query.trim().equals("")){
				
				searchButton.setText(getResources().getString(R.string.cancel));

			}else{
				
				searchButton.setText(getResources().getString(R.string.search));
			}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent intent =new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
			// Back on key-down opens MainActivity, finishes this screen and consumes the event.
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		String from = intent.getStringExtra("from");
		if(from != null){
			// The from extra is only logged when present.
			Log.i("from", from);
		}

		// Only from=notification reloads; any other or missing value just passes the Intent to the
		// base class.
		if ("notification".equals(from)) {

			this.pageNum = 1;
			// After this clear the list is empty, so loadNotices takes its branch that replaces
			// the list and binds a new adapter.
			this.notices.clear();
			HashMap<String,String> param = new HashMap<String,String>();
			// 清空之前的筛选记录
			this.requestParams.clear();
			param.put("pagenum", String.valueOf(pageNum));
			param.put("pagesize", String.valueOf(pageSize));
			param.put("skey", SessionUtil.getSkey(this));
			this.requestParams = param;

			this.loadNotices(param,pageNum);

		}
		super.onNewIntent(intent);
	}

}
