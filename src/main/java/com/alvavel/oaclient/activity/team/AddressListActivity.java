/*
 * Browses the unit address book as a tree of departments and searches it by name, mobile number or
 * short number. getView builds the views, wires the listeners and calls getData at once; getData
 * posts op, cond, what and the current deptCode, then appends the returned sub-departments
 * followed by users to items. Tapping a row whose type is -1 goes down into that department, and
 * parentMaps keeps each child code's parent as "code,name", so backAction can go up one level or,
 * at "root", leave for MainXdbActivity. The commit button searches when the text is non-blank and
 * otherwise resets to root; afterTextChanged relabels it to match.
 */
package com.alvavel.oaclient.activity.team;

import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.adapter.team.AddresserAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.AddressUserInfo;
import com.alvavel.oaclient.bean.crm.GroupAddress;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 单位通讯录
 */

public class AddressListActivity extends BaseActivity{

	private EditText edit_input;
	private Button btn_commit;
	private Spinner spinner;
	private TopBar topbar_address;
	private TextView title; 
	private Button leftBtnBack;
	private XListView mylistview;
	private List<AddressUserInfo> items;
	private AddresserAdapter listAdapter;
	private Handler mHandler;
	private SlidingLinearLayout adddress_content_linear;
	private LinearLayout address_nodate_linear;
	/**
	 * Spinner labels; the commit handler matches these exact strings to the server values name,
	 * mobile and shortMobile, so a changed label needs the matching comparison changed too.
	 */
	private String cond[] = {"姓名","手机号","短号"};
	/**
	 * Set to "search" only by the commit handler; cleared by a blank commit, backAction and
	 * onRefresh.
	 */
	private String op = "";
	/**
	 * The label last picked in the spinner, set by onItemSelected.
	 */
	private String condStr = "";
	private String what = "";
	/**
	 * The server's cond value derived from condStr; empty when no search is active.
	 */
	private String spinnerStr = "";	
	//部门code
	private  String deptCode="root";
	//部门name,这里默认为单位通讯录
	private  String deptName="";
	//记录父部门parentCode和parentName的Map
	private HashMap<String,String> parentMaps=new HashMap<String,String>();
	/**
	 * The root list is fetched here rather than in onResume, so returning to a paused screen keeps
	 * the current department and its rows.
	 */
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_addressgroup,
				null);
		initView(view);
		setListener(); 
		getData();
		return view;
	}
	protected void onResume() {	 
		super.onResume();
	}
	public void initView(View view) {
		deptName=getResources().getString(R.string.app_team);
		//默认，父类名称为"-1"
		parentMaps.put(deptCode,"-1,"+deptName);
		spinner = (Spinner) view.findViewById(R.id.spinner);
		edit_input = (EditText) view.findViewById(R.id.edit_input);
		btn_commit = (Button) view.findViewById(R.id.btn_commit);
		topbar_address = (TopBar) view.findViewById(R.id.topbar_addressgroup);
		leftBtnBack = topbar_address.getLeftBtn();
		title = topbar_address.getTitle();
		ArrayAdapter<String> mylistAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, cond);
		mylistAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(mylistAdapter);
		mylistview = (XListView) view.findViewById(R.id.addressgroup_mylist);
		// Load-more is off; onLoadMore only stops the indicator.
		mylistview.setPullLoadEnable(false);
		mylistview.setXListViewListener(this);
		mHandler = new Handler();
		adddress_content_linear = (SlidingLinearLayout) view.findViewById(R.id.team_list_linear);
		address_nodate_linear = (LinearLayout) view.findViewById(R.id.team_nodate_linear);
		if (items == null)
			items = new ArrayList<AddressUserInfo>();
		listAdapter = new AddresserAdapter(this, items);
		mylistview.setAdapter(listAdapter);
	}
     /*************设置事件监听************/
	private void setListener() {
		// The activity itself is the text watcher, and afterTextChanged below handles the changes.
		edit_input.addTextChangedListener(this);
		//返回事件
		leftBtnBack.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
		//点击事件
		mylistview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// Click positions are one ahead of list indexes, so position 1 maps to items
				// element 0; tapping a user row (type not -1) does nothing.
				AddressUserInfo addresserInfo = items.get(position - 1);
				//如果type值不为"-1",说明不是子部门，是用户信息，否则，就是通讯录，需点击进去查看
				if (addresserInfo.getType() == -1) {
					//点击进入子部门时，把子部门下的父部门code和name记录下来
					parentMaps.put(addresserInfo.getId(),deptCode+","+deptName);
					deptCode=addresserInfo.getId();
					deptName=addresserInfo.getName();
					title.setText(StrUtil.getNullStr(deptName));
					items.clear();
					listAdapter.notifyDataSetInvalidated();
					getData();
				} 
			}
		});
		//获得spinner选择的字符串
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				condStr = cond[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		btn_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//获得输入框的字符串
				what = edit_input.getText().toString();
				// Blank or whitespace-only input clears the search and goes back to the root
				// directory.
				if ("".equals(what) || what.trim().length() == 0) {
					what = "";
					op = "";
					spinnerStr = "";
					deptCode="root";
					deptName=getResources().getString(R.string.app_team);
					title.setText(deptName);
					items.removeAll(items);
					listAdapter.notifyDataSetChanged();
					getData();
				} else {
					// If condStr matches no label, spinnerStr keeps whatever value it held before.
					if ("姓名".equals(condStr)) {
						spinnerStr = "name";
					} else if ("手机号".equals(condStr)) {
						spinnerStr = "mobile";
					} else if ("短号".equals(condStr)) {
						spinnerStr = "shortMobile";
					}
					// The search still sends groupType as the current deptCode along with cond and
					// what.
					op = "search";
					items.removeAll(items);
					listAdapter.notifyDataSetChanged();
					getData();
				}
			}
		});
	}

	/*****************获取服务器数据*********************/
	private void getData() {
		showDialog(0);
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(AddressListActivity.this));
		params.put("op", op);
		params.put("cond", spinnerStr);
		params.put("what", what);
		// The server takes the department code under the name groupType.
		params.put("groupType", deptCode);
		String webUrl = MethodUtil.readWebUrl(this) + Constant.ADDRESS_LIST;
		HttpUtil.post(webUrl, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if (!response.isNull("res")) {
							int res = response.getInt("res");
							// The content layout is shown first and switched to the empty layout
							// below only when nothing came back.
							if (res == 0) {
								address_nodate_linear.setVisibility(View.GONE);
								adddress_content_linear.setVisibility(View.VISIBLE);
								JSONObject result = response.getJSONObject("result");
								// 解析JSON数据
								Type groupType = new TypeToken<List<AddressUserInfo>>() {
								}.getType();
								Gson gson = new Gson();
								List<AddressUserInfo> addressers = gson.fromJson(
										result.getJSONArray("addressers").toString(),
										groupType);
								Type addressListGroup = new TypeToken<List<GroupAddress>>() {
								}.getType();
								//如果存在通讯录，继续解析
								if(!result.isNull("groupTypes")){
									List<GroupAddress> groupTypes = gson
											.fromJson(result.getJSONArray("groupTypes")
													.toString(), addressListGroup);
									List<AddressUserInfo> addressGroups=new ArrayList<AddressUserInfo>();
									if( groupTypes!=null&& groupTypes.size()>0){
										for(GroupAddress groupAddress:groupTypes){
											AddressUserInfo aui=new AddressUserInfo();
											aui.setType(groupAddress.getType());
											aui.setName(groupAddress.getName());
											aui.setId(groupAddress.getGrouptype());
											addressGroups.add(aui);
										}
									}
									//如果用户列表不为空，需要放在通讯录的后面
									if (addressers != null && addressers.size() > 0) {
										addressGroups.addAll(addressers);
									}
									// The empty layout leaves items as they are; every caller
									// clears items before calling getData.
									if (addressGroups.size()>0) {
										items.addAll(addressGroups);
										listAdapter.notifyDataSetChanged();
									} else {
										address_nodate_linear.setVisibility(View.VISIBLE);
										adddress_content_linear.setVisibility(View.GONE);
									}
								 }else{
									//如果通讯录为空，又没有可显示的数据，则显示无内容
									if (addressers != null && addressers.size() > 0) {
										items.addAll(addressers);
										listAdapter.notifyDataSetChanged();
									} else {
										address_nodate_linear.setVisibility(View.VISIBLE);
										adddress_content_linear.setVisibility(View.GONE);
									} 
								}	 
							} else if (res == -1) {
								ToastUtil.showShortMessage(AddressListActivity.this,getResources().getString(R.string.request_failure));
							} else if (res == -2) {
								// Retries with the same op, cond, what and groupType.
								if (MethodUtil.getSkeyFromService(AddressListActivity.this)) {
									getData();
								}
							}
						}
					} else {
						ToastUtil.showShortMessage(AddressListActivity.this,getResources().getString(R.string.request_failure));
					}
				} catch (Exception e) {
					MyLogger.getLogger(AddressListActivity.class
							.getName()).e(e.getMessage());
				}
			}

			public void onFailure(Throwable error) {
				ToastUtil.showShortMessage(AddressListActivity.this,getResources().getString(R.string.request_failure));
			}
			public void onFinish() {
				super.onFinish();
				removeDialog(0);
			}
		});  
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}
		// Always returns false and never calls the superclass, so back is handled only by
		// backAction; other keys go unhandled too.
		return false;
	}

	/******according to the input text to change button's text*****/
	@Override
	public void afterTextChanged(Editable s) {
		String edit_str = edit_input.getText().toString();
		// If the editText input null change button state
		if (edit_str == null || edit_str.trim().equals("")) {
			btn_commit.setText(getResources().getString(R.string.cancel));
		} else {
			btn_commit.setText(getResources().getString(R.string.search));
		}
	}
	/***************** 返回操作 ****************/
	 public void backAction() {
		 // At the root there is no parent to go to, so the screen leaves for MainXdbActivity.
		 if(deptCode.equals("root")){
			 title.setText(getResources().getString(R.string.app_team));
			 startActivity(new Intent(AddressListActivity.this,MainXdbActivity.class));	
			 finish();
		 }else{
			 // The search is cleared so the parent department loads in full.
			 op = "";
			 what = "";
			 spinnerStr = "";
			 // The stored value is "parentCode,parentName", split into at most two parts.
			 String[] cs=parentMaps.get(deptCode).split(",", 2);
			 // The split stops at the first comma, so a department name may itself contain commas.
			 if(cs!=null&&cs.length==2){
				 title.setText(cs[1]);
				 deptCode=cs[0];
				 deptName=cs[1];
				 items.clear();
				 listAdapter.notifyDataSetInvalidated();
				 getData();
			 }
		  }
	 } 
	/***************** 上下拉监听操作 ****************/
		private void onLoad() {
			mylistview.stopRefresh();
			mylistview.stopLoadMore();
			mylistview.setRefreshTime("刚刚");
		}
		 // 下拉刷新数据
		@Override
		public void onRefresh() {
			
			// After 2000 ms this clears the search but keeps deptCode, so the current department
			// is reloaded; onLoad runs right after the request is sent.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					op = "";
					what = "";
					spinnerStr = "";
					items.clear();
					listAdapter.notifyDataSetChanged();
					getData();
					onLoad();
				}
			}, 2000);
			
		}
		// 加载更多数据
		@Override
		public void onLoadMore() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLoad();
				}
			}, 2000);
			
		}

		@Override
		protected void onDestroy() {
			// A refresh still waiting out its delay must not run on the closed screen.
			mHandler.removeCallbacksAndMessages(null);
			super.onDestroy();
		}
}
