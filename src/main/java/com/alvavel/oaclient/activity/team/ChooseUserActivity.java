/*
 * Shows a paged, searchable directory of departments and users fetched from the server, and lets
 * the caller pick users from it. getView builds the screen and loads the top level. Scrolling to
 * the end, opening a department or pressing the search button updates pagenum, deptcode and the
 * shared map, then calls getDataFromServer. That method posts the request behind a waiting dialog,
 * turns the reply into rows through handleData, appends them to items and rebinds the list. The
 * top-right button returns choosedusers to the caller with result code 301.
 */
package com.alvavel.oaclient.activity.team;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.team.MailUserAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.bean.MailUserDept;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.User;
import com.alvavel.oaclient.parser.MailParser;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseUserActivity extends BaseActivity {
	/**
	 * Bundle key under which the commit button returns choosedusers; the receiving screen must
	 * read the list with this same key.
	 */
	public final static String SER_KEY = "com.broadengate.oaclient.user";
	public Context context;
	private TopBar topbar_chooseUser;
	private EditText edit_input;
	private Button leftBtnBck, rightBtnCommit, btn_commit;
	private ListView userlistview;

	/** 内容列表数据 **/
	private List<MailUser> items;

	/** 暂存数据 **/
	private List<MailUser> choosedusers;

	/** 分类代码 id **/
	private String deptcode = null;
	private int currentPage = 1;
	/**
	 * The server's row count as a string; max holds its parsed value and stays 0 until a reply
	 * carries "total".
	 */
	private String total = "0";
	/**
	 * 1-based page sent with each request; opening a department or searching resets it to 1, and
	 * only page 1 gets department rows.
	 */
	private int pagenum = 1;
	private int pagesize = 15;// 返回进行数量
	// 添加用户适配器
	private MailUserAdapter userAdapter;
	private int max;
	
	/**
	 * Starts with "" for the top level; each department opened from the list appends its code.
	 */
	public List<String> deptcodeList = new ArrayList<String>();
	private Map<String, Object> resultMap; // 数据Map
	/**
	 * Request parameters reused by every call: deptcode, pagenum, pagesize and skey are
	 * overwritten each time, but "op" and "what" from a search stay in place for later paging and
	 * department requests until a blank search sets them to null.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	
	@Override
	public View getView() {
		
		View view = getLayoutInflater().inflate(R.layout.activity_chooseuser_list, null);
		items = new ArrayList<MailUser>();
		choosedusers = new ArrayList<MailUser>();
		// Seeds the path with the top-level code, matching the getDataFromServer("") call made
		// from findViewById.
		deptcodeList.add("");
		findViewById(view);
		setListener();
		return view;
	}

	/**
	 * 初始化控件
	 */
	private void findViewById(View view){
		userlistview = (ListView) view.findViewById(R.id.lv_chooseuser_list);
		topbar_chooseUser = (TopBar) view.findViewById(R.id.topbar_chooseUser);
		leftBtnBck = topbar_chooseUser.getLeftBtn();
		rightBtnCommit = topbar_chooseUser.getRightBtn();
		
		btn_commit = (Button)view.findViewById(R.id.btn_commit);
		edit_input = (EditText)view.findViewById(R.id.edit_input);
		// 得到所有的用户
		getDataFromServer("");
	}


	/**
	 * 设置监听
	 */
	private void setListener() {
		edit_input.addTextChangedListener(this);
		leftBtnBck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		userlistview.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// 0 is the idle state, so a page is requested only once scrolling stops.
				if (scrollState == 0) {
					// 当前是否到底
					if (userlistview.getLastVisiblePosition() ==  (items.size() - 1)) {
						pagenum++;
						System.out.println("pagenum--->" + pagenum);
						// Undo the increment when everything is already loaded: with max 40 and 40
						// rows shown nothing is fetched, while with 15 rows shown page 2 is
						// requested.
						if (items.size() >= max) {
							pagenum--;
							return;
						}
						getDataFromServer(deptcode);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,	int visibleItemCount, int totalItemCount) {

			}
		});

		// 设置子目录
		userlistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only department rows react; tapping a user row does nothing here.
				MailUser mailUser = items.get(position);
				if (mailUser.isdepartment) {
					Toast.makeText(ChooseUserActivity.this, "获取下一级目录", Toast.LENGTH_SHORT).show();
					deptcode = mailUser.owndeptcode;
					pagenum = 1;

					// Clear before fetching so the department's contents replace the current list
					// rather than being appended to it.
					items.clear();
					getDataFromServer(deptcode);
					deptcodeList.add(deptcode);
				}
			}
		});
		
		// 右上提交按钮
		rightBtnCommit.setOnClickListener(new View.OnClickListener(){
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				Bundle bundle = new Bundle() ; 
				bundle.putSerializable(ChooseUserActivity.SER_KEY, (Serializable)choosedusers);
				intent.putExtras(bundle);
				setResult(301, intent);
				finish();
			}
		});

		// 搜索或取消搜索
		btn_commit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String key = edit_input.getText().toString();
				pagenum = 1;
				items.clear();
				// A non-blank key turns on server-side search from the top level; a blank one
				// clears "op" and "what" so later requests list normally.
				if (key != null && !key.trim().equals("")) {
					map.put("op", "search");
					map.put("what", key);
					getDataFromServer("");
				} else {
					pagenum = 1;
					map.put("op", null);
					map.put("what", null);
					getDataFromServer("");
				}
			}
		});
	}

	/**
	 * 处理数据 首先先添加部门，然后添加用户
	 * 
	 * @param depts
	 * @param users
	 * @param pageNum
	 */
	private List<MailUser> handleData(List<MailUserDept> depts,
			List<User> users, int pageNum) {
		// Departments come first and users after them; user rows keep owndeptcode unset and an
		// empty name marks a department row.
		List<MailUser> items = new ArrayList<MailUser>();
		// 首页先加部门
		if (pageNum == 1) {
			if(depts != null && depts.size() > 0){
				for (int i = 0; i < depts.size(); i++) {
					MailUser item = new MailUser();
					MailUserDept dept = depts.get(i);
					item.realName = dept.getDeptName();
					item.name = "";
					item.isdepartment = true;
					item.owndeptcode = dept.getDeptCode();
					items.add(item);
				}
			}
		}

		// 加用户
		if (users != null && users.size() > 0) {
			for (int j = 0; j < users.size(); j++) {
				MailUser item = new MailUser();
				User user = users.get(j);
				item.realName = user.getRealName();
				item.name = user.getName();
				item.isdepartment = false;
				items.add(item);
			}
		}
		return items;
	}

	/**
	 * 从服务器获得数据
	 * 
	 * @param myfolder
	 */
	public void getDataFromServer(final String myfolder) {
		final RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl = "/public/android/users/getlist?";

		// An empty folder asks for the top level, which is also what every search uses.
		map.put("deptcode", myfolder);
		map.put("pagenum", String.valueOf(pagenum));
		map.put("pagesize", String.valueOf(pagesize));
		String skey = MethodUtil.readSkey(ChooseUserActivity.this);
		map.put("skey", skey);
		vo.requestDataMap = map;

		// resultMap is filled by doInBackground and read in OnComplete, so the parse result passes
		// between the two through this field.
		ZyWaitingDlg.getDlg(ChooseUserActivity.this, new ZyOnProcessListener() {
			String res;
			String msg;
			List<MailUser> lists = new ArrayList<MailUser>();

			@Override
			public int doInBackground() {
				resultMap = MailParser.parseChooseUser(NetUtil.post(vo));
				return 0;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void OnComplete(int result) {
				if (resultMap != null) {
					res = (String) resultMap.get("res");
					msg = (String) resultMap.get("msg");
					// "0" is success, "-1" is a busy server, and "-2" means the session key is
					// stale; any other code is ignored without a message.
					if ("0".equals(res)) {
						lists = handleData((List<MailUserDept>) resultMap.get("depart"), (List<User>) resultMap.get("users"), pagenum);
						if (resultMap.get("total") != null) {
							total = (String) resultMap.get("total");
							max = Integer.parseInt(total);
						}
						// Each row is copied into a new MailUser before it is appended, so items
						// grows page by page.
						if (lists != null) {
							for (int i = 0; i < lists.size(); i++) {
								MailUser mailuser = new MailUser();
								mailuser.name = lists.get(i).name;
								mailuser.isdepartment = lists.get(i).isdepartment;
								mailuser.realName = lists.get(i).realName;
								mailuser.owndeptcode = lists.get(i).owndeptcode;
								items.add(mailuser);
							}
						}
						// A new adapter is built over the whole items list on every reply, and it
						// always receives the same choosedusers list that the commit button
						// returns.
						userAdapter = new MailUserAdapter(ChooseUserActivity.this, items, choosedusers);
						userlistview.setAdapter(userAdapter);
					} else if ("-1".equals(res)) {
						Toast.makeText(ChooseUserActivity.this, "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
					} else if ("-2".equals(res)) {
						// 会话失效，重新获取 skey 后重试
						if (MethodUtil.getSkeyFromService(ChooseUserActivity.this)) {
							// Retries with the same folder and the unchanged pagenum, but only
							// after a new skey was obtained; if that fails, nothing is shown.
							getDataFromServer(myfolder);
						}
					}
				} else {
					Toast.makeText(ChooseUserActivity.this, "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		}).Show();
	}

	@Override
	public void afterTextChanged(Editable s) {
		String key = edit_input.getText().toString();
		// An empty box labels the button as cancel, because pressing it then clears the search;
		// any text labels it as search.
		if(key==null||key.trim().equals("")){
			btn_commit.setText(getResources().getString(R.string.cancel));
		}else{
			btn_commit.setText(getResources().getString(R.string.search));
		}
	}
	
}
