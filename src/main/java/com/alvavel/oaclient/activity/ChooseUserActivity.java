/*
 * Lets the user pick one mail recipient by browsing departments page by page or by searching, then
 * hands the chosen MailUser back to the calling screen. loadUsers sends the shared requestParams
 * map to the user-list endpoint. Its callback turns the reply into rows through buildMailUsers and
 * then either replaces or extends userItems, the list behind the adapter. pathCodes is a stack of
 * entered department codes, with a root entry "" pushed in createView. deptId and pageIndex hold
 * the department and page that the next request asks for; item clicks, the search button and
 * scrolling to the bottom change them before calling loadUsers.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.CustomerAdapter;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.bean.MailUserDept;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.ResponseVo;
import com.alvavel.oaclient.bean.User;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseUserActivity extends BaseActivity {
	ListView userList;
	CustomerAdapter userAdapter;
	/**
	 * mailUsers holds only the latest reply's rows; userItems below is the accumulated list that
	 * the adapter shows and that item clicks index into.
	 */
	List<MailUser> mailUsers;
	List<MailUser> userItems;
	/**
	 * Row count the server reports, read in the load callback; scrolling stops requesting pages
	 * once the list holds this many rows.
	 */
	int totalCount;
	Map<String, Object> paramMap;
	private TopBar topBar;
	private ImageButton leftButton;
	private ImageButton rightButton;
	private Button commitButton;
	EditText inputEdit;
	String currentKey = null;
	private int pageNum = 1;
	/**
	 * "0" and "" both mean the top level and "-1" means a search; with any other code the first
	 * page gets a ".." row.
	 */
	String deptId = "0";
	int pageIndex = 1;
	private int pageSize = 15;
	/**
	 * Stack of department codes from the top level down; the ".." row targets the entry just below
	 * the top, or "0" when only the root entry is left.
	 */
	public List<String> pathCodes = new ArrayList<String>();
	/**
	 * Shared by every request: loadUsers overwrites its paging keys each time, while a search key
	 * stays in it until a department click clears the map.
	 */
	HashMap<String, String> requestParams = new HashMap<String, String>();

	/**
	 * 将部门和用户整合成mailUser
	 * 
	 * @param depts
	 *            部门列表
	 * @param users
	 *            用户列表
	 * @return 部门和用户的mailUser列表
	 */
	final List<MailUser> buildMailUsers(List<MailUserDept> depts,
			List<User> users, int totalCount) {
		List<MailUser> mailUsers = new ArrayList<MailUser>();
		MailUser mailUser = null;
		// The third argument is pageIndex at the call site, so departments are listed only on the
		// first page and later pages carry users alone.
		if (totalCount == 1 && depts != null && depts.size() > 0) {
			for (int i = 0; i < depts.size(); i++) {
				mailUser = new MailUser();
				MailUserDept dept = depts.get(i);
				mailUser.realName = dept.getDeptName();
				// Department rows get an empty login name and keep their code in owndeptcode,
				// which the item click uses as the next deptId.
				mailUser.name = "";
				mailUser.isdepartment = true;
				mailUser.owndeptcode = dept.getDeptCode();
				mailUsers.add(mailUser);
			}
		}
		if (users != null && users.size() > 0) {
			for (int i = 0; i < users.size(); i++) {
				mailUser = new MailUser();
				User user = users.get(i);
				mailUser.realName = user.getRealName();
				mailUser.name = user.getName();
				mailUser.isdepartment = false;
				mailUsers.add(mailUser);
			}
		}
		return mailUsers;
	}

	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_chooseuser_list,
				null);
		mailUsers = new ArrayList<MailUser>();
		userItems = new ArrayList<MailUser>();
		pathCodes.add("");
		bindViews(view);
		setListeners();
		return view;
	}

	private void bindViews(View view) {
		userList = (ListView) view.findViewById(R.id.lv_chooseuser_list);
		topBar = (TopBar) view.findViewById(R.id.topbar_chooseUser);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		commitButton = (Button) view.findViewById(R.id.btn_commit);
		inputEdit = (EditText) view.findViewById(R.id.edit_input);
		// The first load asks for department "" while deptId is still "0"; both count as top
		// level, so no ".." row is added.
		loadUsers("");
	}

	private void setListeners() {
		// The activity itself is the text watcher, so afterTextChanged below switches the commit
		// button between its cancel and search labels on each edit.
		inputEdit.addTextChangedListener(this);
		leftButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		userList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// True when the last row is visible. Example of the page math: 15 rows give
				// 15/15+1 = page 2; 20 rows give 1+1 = 2, plus 1 for the remainder of 5, so page
				// 3.
				if (totalItemCount - firstVisibleItem == visibleItemCount) {
					if (totalItemCount >= totalCount) {
						return;
					}
					pageIndex = (totalItemCount / pageSize) + 1;
					int remain = totalItemCount % pageSize;
					if (remain > 0) {
						pageIndex += 1;
					}
					if (currentKey == null) {
						loadUsers(deptId);
					}
				}
			}

		});
		userList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(android.widget.AdapterView<?> parent,
					View view, int position, long id) {
				MailUser mailUser = userItems.get(position);
				if (mailUser.isdepartment) {
					deptId = mailUser.owndeptcode;
					// Going up pops the current code; going down pushes the new one. E.g. with
					// pathCodes ["", "A", "B"] the ".." row points to "A"; clicking it sets deptId
					// to "A" and leaves ["", "A"].
					if ("..".equals(mailUser.realName)) {
						pathCodes.remove(pathCodes.size() - 1);
					} else {
						pathCodes.add(deptId);
					}
					// Clearing drops any search key left by the search button, and the next
					// request starts again at page 1.
					requestParams.clear();
					pageIndex = 1;
					loadUsers(deptId);
				} else {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("roleName", "");
					bundle.putSerializable(SendMailActivity.modelName, mailUser);
					intent.putExtras(bundle);
					// A person row returns with result code 0, carrying the MailUser under
					// SendMailActivity.modelName and an empty roleName.
					ChooseUserActivity.this.setResult(0, intent);
					finish();
				}
			}
		});
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}

		});
		commitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// 通过按钮的文字判断是取消还是搜索
				String currentText = commitButton.getText().toString();
				if (currentText.equals(getResources().getString(R.string.cancel))) {
					finish();
				} else {
					// "-1" marks search mode: the key rides in requestParams under
					// EditMailActivity.paramKeyCode, so later pages of the search keep it.
					deptId = "-1";
					pageIndex = 1;
					requestParams.put(EditMailActivity.paramKeyCode, inputEdit.getText().toString());
					loadUsers(deptId);
				}
			}
		});
	}

	/**
	 * 加载部门人员
	 */
	public void loadUsers(final String deptCode) {
		final RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/users/getlist?";
		// Writes into the shared map, so any key put earlier, such as a search key, goes with this
		// request too.
		requestParams.put("deptcode", deptCode);
		requestParams.put("pagenum", String.valueOf(pageIndex));
		requestParams.put("pagesize", String.valueOf(pageSize));
		String skey = SessionUtil.getSkey(this);
		requestParams.put("skey", skey);
		requestVo.requestDataMap = requestParams;
		RequestTask requestTask = RequestTask.create(this,
				new RequestTask.TransCallBack() {

					@Override
					public void success(ResponseVo responseVo) {
						Map<String, Object> resultMap = (Map<String, Object>) responseVo.rspData;
						List<MailUserDept> depts = (List<MailUserDept>) resultMap.get("mailUserDeptList");
						List<User> users = (List<User>) resultMap.get("mailUserList");
						// The reply's total (as the team chooser reads it) bounds the paging below.
						if (resultMap.get("total") != null) {
							totalCount = Integer.parseInt(String.valueOf(resultMap.get("total")));
						}
						mailUsers = buildMailUsers(depts, users, pageIndex);

						if (pageIndex == 1) {
							// A first page replaces the whole list; the ".." row goes at its end
							// and points to the code below the top of pathCodes, or to "0" at the
							// top level.
							userItems = mailUsers;
							if (!deptId.equals("-1") && !deptId.equals("0") && !deptId.equals("")) {
								MailUser mailUser = new MailUser();
								mailUser.isdepartment = true;
								if (pathCodes.size() > 1) {
									mailUser.owndeptcode = pathCodes
											.get(pathCodes.size() - 2);
								} else {
									mailUser.owndeptcode = "0";
								}
								mailUser.realName = "..";
								userItems.add(mailUser);
							}
						} else if (deptId.equals("-1")) {
							userItems.clear();
							if (!deptId.equals("0")) {
								MailUser mailUser = new MailUser();
								mailUser.isdepartment = true;
								if (pathCodes.size() > 1) {
									mailUser.owndeptcode = pathCodes
											.get(pathCodes.size() - 2);
								} else {
									mailUser.owndeptcode = "0";
								}
								mailUser.realName = "..";
								userItems.add(mailUser);
							}
							userItems.addAll(mailUsers);
						} else {
							// Later browse pages append to the rows already shown.
							userItems.addAll(mailUsers);
						}
						userAdapter = new CustomerAdapter(userItems, ChooseUserActivity.this);
						userList.setAdapter(userAdapter);
					}

					// A failed request leaves the list unchanged.
					@Override
					public void fail() {

					}
				});
		requestTask.start();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// 通过文本框的内容判断是显示取消按钮还是搜索按钮！
		String key = inputEdit.getText().toString();
		// Whitespace-only text counts as empty and shows the cancel label, which the commit button
		// then treats as close.
		if (key == null || key.trim().equals("")) {
			commitButton.setText(getResources().getString(R.string.cancel));
		} else {
			commitButton.setText(getResources().getString(R.string.search));
		}
	}
}
