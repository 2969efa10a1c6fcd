/*
 * Lists workflows page by page. The Intent extra "from" picks the list: "requiredflow" loads the
 * pending endpoint under "待办流程", and any other value loads the user's own flows under "我的流程".
 * initViews wires the views, creates the shared flows list and adapter, and loads page 1.
 * loadFlows resets the list on page 1 and sends page number, page size, skey and the title keyword
 * to a FlowListCallback. The listener classes receive this activity, which is why keyword,
 * pageNum, flows and listUrl are package-visible.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.FlowListAdapter;
import com.alvavel.oaclient.bean.Flows;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFlowListActivity extends BaseActivity {

    ListView listView;
    
	private TopBar topBar;
	private ImageButton leftButton;
	private TextView titleView;
	
	private Spinner typeSpinner;
	EditText searchInput;
	private Button commitButton;
	
	Calendar calendar = Calendar.getInstance();

	int month = 1 + calendar.get(Calendar.MONTH);
	int year = calendar.get(Calendar.YEAR);
	List<Flows> flows;
	
	/**
	 * 搜索或过滤的内容
	 */
	String keyword;
	
	String filterText;
	
	String fromType;
	
	/**
	 * 过滤条件默认为标题
	 */
	String[] filterItems = { "标题" };

	
	FlowListAdapter flowAdapter;
	Map<String, Object> paramMap;
	String listUrl;
	/**
	 * Page numbers start at 1; loadFlows treats page 1 as a fresh load.
	 */
	int pageNum = 1;
	/**
	 * Every request asks for 10 items per page.
	 */
	private static int pageSize = 10;
	int pageTotal;

	private void initViews(View view) {
		listView = (ListView) view.findViewById(R.id.workflowList);
		// Keeping the list unfocusable stops it from taking focus away from the search box.
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);
		topBar = (TopBar) view.findViewById(R.id.topbar_workflow_list);
		leftButton = topBar.getLeftBtn();
		titleView = topBar.getTitle();
		typeSpinner = (Spinner)view.findViewById(R.id.spinner);

		
		searchInput = (EditText)view.findViewById(R.id.edit_input);
		commitButton = (Button)view.findViewById(R.id.btn_commit);
		
		ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, filterItems);
		filterAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(filterAdapter);
		bindListeners();
		Intent intent = getIntent();
		fromType = intent.getStringExtra("from");
		// A missing extra and any value other than "requiredflow" both select the user's own
		// flows.
		if (fromType != null && "requiredflow".equals(fromType)) {
			titleView.setText("待办流程");
			listUrl = "/public/android/flow/doingorreturn?";
		} else {
			titleView.setText("我的流程");
			listUrl = "/public/android/flow/attend?";
		}
		
		
		pageNum = 1;
		flows = new ArrayList<Flows>();
		flowAdapter = new FlowListAdapter(this);
		flowAdapter.setData(flows, fromType);
		listView.setAdapter(flowAdapter);
		flowAdapter.notifyDataSetChanged();
		
		// The first load runs during createView with keyword still at its initial value.
		loadFlows(listUrl, pageNum);
	}
	
	/**
	 * Page 1 empties the list in place. If the list is empty, a new list is created and the
	 * adapter is set on the list view again. Later pages leave existing items alone.
	 */
	final void loadFlows(final String url, final int pn) {
		if (pn == 1) {
			if (flows != null && flows.size() > 0) {
				flows.clear();
			}
			else {
				flows = new ArrayList<Flows>();
				flowAdapter.setData(flows, fromType);
				listView.setAdapter(flowAdapter);
			}
		}
		
		RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl = url;
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("pagenum", pn + "");
		dataMap.put("pagesize", pageSize + "");
		dataMap.put("skey", SessionUtil.getSkey(this));
		// Both known endpoints send the same op and title; any other url gets only paging and
		// skey. HashMap stores a null keyword as is.
		if ("/public/android/flow/doingorreturn?".equals(url)) {
			dataMap.put("op", "search");
			dataMap.put("title", keyword);
		}
		else if ("/public/android/flow/attend?".equals(url)) {
			dataMap.put("op", "search");
			dataMap.put("title", keyword);
		}
		vo.requestDataMap = dataMap;
		
		// The callback gets the url and page number along with the request.
		RequestTask.create(this, new FlowListCallback(this, vo, url, pn)).start();
	}

	/**
	 * Every listener receives this activity so it can reach the shared list state.
	 */
	private void bindListeners() {
		listView.setOnItemClickListener(new FlowItemClickListener(this));
		listView.setOnItemLongClickListener(new FlowItemLongClickListener(this));
		// 给editText设置监听器
		searchInput.addTextChangedListener(this);
		// The search button's label is switched by afterTextChanged below.
		commitButton.setOnClickListener(new SearchClickListener2(this));
		
		typeSpinner.setOnItemSelectedListener(new FilterSelectedListener2(this));
		leftButton.setOnClickListener(new FlowBackClickListener(this));

		listView.setOnScrollListener(new FlowScrollListener(this));
	}
	

    @Override
    public View createView() {
        View view = getLayoutInflater().inflate(R.layout.activity_work_flow_list, null);
        initViews(view);
        return view;
    }
    
    
	/**
	 * Blank or whitespace-only input turns the button into "cancel"; anything else makes it
	 * "search".
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String content = searchInput.getText().toString();
		if (content != null && !content.trim().equals("")) {
			commitButton.setText(getResources().getString(R.string.search));
		} else {
			commitButton.setText(getResources().getString(R.string.cancel));
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }


	/**
	 * Back opens WorkFlowActivity and finishes this screen, but still passes the key to the
	 * default handler and returns its result.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(WorkFlowListActivity.this, WorkFlowActivity.class);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
