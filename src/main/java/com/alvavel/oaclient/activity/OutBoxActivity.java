/*
 * Shows the user's sent mail as a paged, searchable list with a multi-select mode for deleting.
 * createView builds the views and hands the adapter the same selectedIds and selectedMails lists
 * that this class later clears, so both sides always see one selection. It then calls loadOutbox,
 * which adds paging and session parameters to the given map and starts a RequestTask with
 * LoadOutboxCallback. Options menu item 0 toggles select mode and item 1 sends the selected ids to
 * deleteSelected. While select mode is on, the back key only leaves select mode.
 */
package com.alvavel.oaclient.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.MailAdapter;
import com.alvavel.oaclient.bean.Mail;
import com.alvavel.oaclient.bean.MailDetail;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.common.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OutBoxActivity extends BaseActivity {
	ListView listView;
	int position;
	/**
	 * Shared with the adapter by reference and emptied whenever select mode is turned off.
	 */
	ArrayList<Mail> selectedMails = new ArrayList<Mail>();
	Map<String, Object> params;
	Map<String, Object> extraParams;
	private TopBar topBar;
	private ImageButton leftButton;
	private Spinner statusSpinner;
	private Button commitButton;
	MailAdapter adapter;
	List<Mail> mailList;
	private SharedPreferences loginPrefs;
	MailDetail mailDetail;
	EditText searchEdit;
	String searchKeyword;
	/**
	 * Page 1 is treated as a fresh load: loadOutbox empties the list before requesting it.
	 */
	int pageNum = 1; // 开始页码
	int pageSize = 10; // 每页显示数
	/**
	 * The same map is passed to every loadOutbox call, which writes pagenum, pagesize and skey
	 * into it, so those keys are overwritten rather than rebuilt.
	 */
	HashMap<String, String> defaultParams = new HashMap<String, String>();
	String[] filterItems = { "标题", "内容" };
	Map<String, String> tempParams = new HashMap<String, String>();

	boolean selectMode = false;
	/**
	 * This one list object is given to the adapter and also stored in deleteParams under "ids", so
	 * the delete request sees the current selection.
	 */
	private ArrayList<String> selectedIds = new ArrayList<String>();

	HashMap<String, ArrayList<String>> deleteParams = new HashMap<String, ArrayList<String>>();

	/**
	 * 加载邮件详情
	 */
	private void loadMailDetail(int position) {
		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/messages/getdetail?";
		HashMap<String, String> requestDataMap = new HashMap<String, String>();
		// position must be a valid index into mailList, or get throws IndexOutOfBoundsException.
		String id = mailList.get(position).getId();
		loginPrefs = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		// An empty string is sent as skey when no session key has been saved.
		String skey = loginPrefs.getString("skey", "");
		requestDataMap.put("id", id);
		requestDataMap.put("skey", skey);
		requestVo.requestDataMap = requestDataMap;

		RequestTask.create(this, new MailDetailCallback(this, requestVo,
				position)).start();
	}

	/**
	 * 初始化
	 */
	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_outbox, null);
		topBar = (TopBar) view.findViewById(R.id.topbar_outbox);
		leftButton = topBar.getLeftBtn();
		statusSpinner = (Spinner) view.findViewById(R.id.spinner);
		searchEdit = (EditText) view.findViewById(R.id.edit_input);
		commitButton = (Button) view.findViewById(R.id.btn_commit);

		ArrayAdapter<String> adapterType = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, filterItems);
		adapterType
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		statusSpinner.setAdapter(adapterType);

		listView = (ListView) view.findViewById(R.id.outbox_list);

		loginPrefs = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		mailList = new ArrayList<Mail>();
		adapter = new MailAdapter(mailList, this, selectedIds, selectedMails);
		listView.setAdapter(adapter);

		bindListeners();

		loadOutbox(defaultParams);

		return view;
	}

	/**
	 * 加载邮件列表数据
	 * 
	 * @param requestDataMap
	 */
	private void loadOutbox(HashMap<String, String> requestDataMap) {
		// Only the first page resets the list; for any later page the existing items are kept.
		if (pageNum == 1) {
			if (mailList != null && mailList.size() > 0) {
				mailList.clear();
			} else {
				// When the list is null or empty, a new list and adapter are built and bound to
				// listView, reusing the same selection lists so the selection stays shared.
				mailList = new ArrayList<Mail>();
				adapter = new MailAdapter(mailList, getApplicationContext(),
						selectedIds, selectedMails);
				listView.setAdapter(adapter);
			}

		}

		// Values are stored as strings; for example pageNum 2 and pageSize 10 give pagenum="2" and
		// pagesize="10".
		requestDataMap.put("pagenum", String.valueOf(pageNum));
		requestDataMap.put("pagesize", String.valueOf(pageSize));
		requestDataMap.put("skey", SessionUtil.getSkey(this));

		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/messages/getoutbox?";
		requestVo.requestDataMap = requestDataMap;

		RequestTask.create(this, new LoadOutboxCallback(this, requestVo,
				requestDataMap)).start();

	}

	/**
	 * 内容更改监听
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Empty or whitespace-only input, such as "  ", turns the button into cancel; any other
		// text turns it into search.
		String search = searchEdit.getText().toString();

		if (search == null || search.trim().equals("")) {
			// 如果没有输入搜索词
			commitButton.setText(getResources().getString(R.string.cancel));
		} else {
			commitButton.setText(getResources().getString(R.string.search));
		}
	}

	final void deleteSelected() {

		// The session key is wrapped in a one-element list because deleteParams maps every key to
		// a list.
		ArrayList<String> skey = new ArrayList<String>();
		skey.add(SessionUtil.getSkey(this));
		deleteParams.put("skey", skey);
		deleteParams.put("ids", selectedIds);

		// Unlike loadOutbox, which passes only a relative path in a RequestVo, this builds the
		// full URL from the server address.
		String url = SessionUtil.getServerUrl(OutBoxActivity.this)
				+ "/public/android/messages/delete?";

		RequestTask task = RequestTask.create(OutBoxActivity.this,
				new DeleteCallback(OutBoxActivity.this, url));
		task.start();

	}

	private void clearChecked(List<Mail> list) {
		for (Mail mail : list) {
			mail.setChecked(false);
		}
	}

	/**
	 * 为对象绑定事件监听器
	 */
	private void bindListeners() {
		searchEdit.addTextChangedListener(this);

		listView.setOnScrollListener(new ListScrollListener2(this));

		listView.setOnItemClickListener(new ListItemClickListener(this));
		leftButton.setOnClickListener(new LeftButtonClickListener2(this));
		statusSpinner.setOnItemSelectedListener(new StatusSpinnerListener(this));
		commitButton.setOnClickListener(new CommitClickListener(this));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The item ids 0 and 1 are the values that onOptionsItemSelected switches on.
		menu.add(Menu.NONE, 0, 0, "批量处理");
		menu.add(Menu.NONE, 1, 0, "删除");
		return super.onCreateOptionsMenu(menu);
	}

	// 返回键退出批量处理模式
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent kv) {
		// The key is handled only while select mode is on; otherwise the default back behaviour
		// runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && kv.getAction() == KeyEvent.ACTION_DOWN && selectMode) {
			selectMode=false;
			clearChecked(mailList);
			selectedIds.clear();
			selectedMails.clear();
			// The adapter is told the new mode and redrawn so that the checkboxes disappear and
			// the cleared checks show.
			adapter.setSelectMode(selectMode);
			adapter.notifyDataSetChanged();
			return true;
		}
		return super.onKeyDown(keyCode, kv);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 获得菜单项id
		switch (item.getItemId()) {
		case 0:
			// Turning select mode off unchecks every mail and empties both selection lists, so the
			// next selection starts empty.
			if (selectMode) {
				selectMode = false;
				clearChecked(mailList);
				selectedIds.clear();
				selectedMails.clear();
			} else {
				selectMode = true;
			}
			adapter.setSelectMode(selectMode);
			adapter.notifyDataSetChanged();
			break;
		case 1:
			// A delete request is sent only when at least one id is selected; otherwise the user
			// sees a toast.
			if (selectedIds.size() > 0) {
				deleteSelected();
			} else {
				Toast.makeText(getApplicationContext(), "请选择删除项",
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
