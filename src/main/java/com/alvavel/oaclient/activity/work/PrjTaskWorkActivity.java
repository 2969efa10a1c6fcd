/*
 * Shows a paged list of work logs for one project or task, fetched from the server and filtered by
 * report type (daily, weekly or monthly) and, optionally, by a name search. initView reads the
 * launching extras (type, prj_task_type, pt_id, cws_id) and builds the title pop-menu and the
 * adapter. getDataFromService posts the current op, content, pagenum and type, then appends each
 * returned page to the shared list. onResume, pull-to-refresh, the type menu and search each reset
 * pagenum to 1 and empty the list before fetching, while load-more raises pagenum. Every
 * navigation started here finishes this screen, so it passes on the ids needed to rebuild this
 * page or the one it came from.
 */
package com.alvavel.oaclient.activity.work;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.PopMenu;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.project_task.ProjectActivity;
import com.alvavel.oaclient.activity.project_task.TaskActivity;
import com.alvavel.oaclient.activity.project_task.TaskByPrjActivity;
import com.alvavel.oaclient.adapter.work.LeaderWorkAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.WorkLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 项目、任务等下的日志列表
 */
public class PrjTaskWorkActivity extends BaseActivity {
	private TopBar topbar_notes;
	private Button leftBtnBack, notesSearchBtn;
	private Button rightBtn;
	private TextView title;
	private PopMenu popMenu;
	private XListView myList;
	private Handler mHandler;
	private EditText notesSearchEdit;
	private ImageButton cancelSearchBtn;
	private LinearLayout noContentLinear;
	private SlidingLinearLayout notesContentLinear;
	/**
	 * Fixed page size sent with each request, so page n asks for entries (n-1)*10+1 to n*10.
	 */
	private static int pagesize = 10;
	private int pagenum = 1;
	private List<WorkLog> list;
	private LeaderWorkAdapter adapter;
	/**
	 * An empty op asks for a plain listing; the search button sets it to "search" so the server
	 * filters by content.
	 */
	private String op = "";
	private String content = "";
	/**
	 * type indexes logTitlePrjArr or logTitleTaskArr (0 daily, 1 weekly, 2 monthly) and is sent as
	 * workLogType; cws_id 0 selects the task-list return path in backAction.
	 */
	private int type, cws_id;//type:工作日志类型
	private Bundle bundle;//上一个页面传过来的参数bundel，返回页面用到
	private String[] logTitlePrjArr = { "项目（日报）", "项目（周报）", "项目（月报）" };
	private String[] logTitleTaskArr = { "任务（日报）", "任务（周报）", "任务（月报）" };
	/**
	 * total comes from the server and bounds onLoadMore; progress is only forwarded to the add and
	 * edit page.
	 */
	private int total, progress;
	private int pt_id = 0;
	private boolean canInsertWorkLog = false;
	private int prj_task_type;//1代表为项目；0代表是任务
	/**
	 * Sent as the search field name; nothing here changes it.
	 */
	private String cond = "realName";

	@Override
	public View getView() {
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.activity_prj_task_notes, null);
		initView(view);
		setLisener();
		return view;
	}

	@Override
	protected void onResume() {
		// Starts over from page 1 with an empty list, so each return to the screen reloads rather
		// than appending a second copy of the same pages.
		pagenum = 1;
		list.clear();
		adapter.notifyDataSetChanged();
		getDataFromService();
		super.onResume();
	}

	public void initView(View view) {
        bundle = getIntent().getExtras();
		// type must stay within 0 to 2 because it indexes the three-entry title arrays below; a
		// missing extra gives 0.
		type = bundle.getInt("type",0);
		prj_task_type = bundle.getInt("prj_task_type", 1);
		pt_id = bundle.getInt("pt_id", 0);
		cws_id = bundle.getInt("cws_id", 0);
		leftBtnBack = (topbar_notes = (TopBar) view.findViewById(R.id.topbar_task_prj_work)).getLeftBtn();
		rightBtn = topbar_notes.getRightBtn();
		title = topbar_notes.getTitle();
		// The down arrow marks the title as the switch for the type menu; clicking the title swaps
		// in the up arrow.
		Drawable drawable= getResources().getDrawable(R.drawable.down_menu_normal);
        drawable.setBounds(0, 0, 15, 15);
        title.setCompoundDrawables(null, null, drawable, null);
        title.setCompoundDrawablePadding(5);
		popMenu = new PopMenu(this);
		if (prj_task_type == 1) {//项目
			title.setText(logTitlePrjArr[type]);
			popMenu.addItems(logTitlePrjArr);
			popMenu.setSelectPosition(type);//弹框的默认选中项
		}
		else {//任务
			title.setText(logTitleTaskArr[type]);
			popMenu.addItems(logTitleTaskArr);
			popMenu.setSelectPosition(type);
		}
		mHandler = new Handler();
		myList = (XListView) view.findViewById(R.id.notes_mylist);
		// This activity is the listener, so the onRefresh and onLoadMore below receive the pull
		// gestures.
		myList.setPullLoadEnable(true);
		myList.setXListViewListener(this);
		notesSearchEdit = (EditText) view.findViewById(R.id.pro_search_content);
		cancelSearchBtn = (ImageButton) view.findViewById(R.id.cancel_search);
		notesSearchBtn = (Button) view.findViewById(R.id.product_search_btn);
		notesSearchEdit.setHint(getResources().getString(R.string.leader_work_search));//按姓名检索
		noContentLinear = (LinearLayout) view.findViewById(R.id.notes_nodate_linear);
		notesContentLinear = (SlidingLinearLayout) view.findViewById(R.id.notes_list_linear);
		
		cancelSearchBtn.setOnClickListener(this);
		notesSearchBtn.setOnClickListener(this);
		// The adapter is given this same list object, so later addAll and clear calls show after a
		// notify without building a new adapter.
		if (list == null) {
			list = new ArrayList<WorkLog>();
		}
		adapter = new LeaderWorkAdapter(list, this, true);
		adapter.setPrj_task_type(prj_task_type);
		adapter.setPt_id(pt_id);
		myList.setAdapter(adapter);
	}

	@Override
	public void onClick(View view) {
		super.onClick(view);
		if (view == leftBtnBack) {
			backAction();
		} else if (view == cancelSearchBtn) {// 点击取消图标
			cancelSearchBtn.setVisibility(View.GONE);
			notesSearchBtn.setVisibility(View.GONE);
			notesSearchEdit.setText("");
			this.content = "";
			// removeAll(list) empties the list; op and content are cleared so the reload is the
			// unfiltered first page.
			list.removeAll(list);
			op = "";
			pagenum = 1;
			getDataFromService();
		} else if (view == notesSearchBtn) {// 搜索
			pagenum = 1;
			content = notesSearchEdit.getText().toString();
			op = "search";
			// Blank input still sets op to "search" and resets pagenum but sends no request, so
			// the current entries stay shown.
			if (null != content && !content.trim().equals("")) {
				list.removeAll(list);
				adapter.notifyDataSetChanged();
				getDataFromService();
			}
		} else if (view == rightBtn) {// 新建
			Intent it = new Intent(PrjTaskWorkActivity.this, ProjectTaskNoteAddActivty.class);
			// bundle is the incoming extras, so the add page receives every original parameter
			// plus progress, the log type and the new-entry flag.
			bundle.putInt("progress", progress);
			bundle.putInt("work_log_type", type);
			bundle.putBoolean("is_prj_task_edit", false);//表示是新建还是编辑
			it.putExtras(bundle);
			startActivity(it);
			finish();
		}
	}

	public void getDataFromService() {
		// Dialog 0 is removed in onFinish, which runs after either success or failure.
		showDialog(0);
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(PrjTaskWorkActivity.this));
		params.put("ptId", String.valueOf(pt_id));//项目或者任务等的id
		params.put("op", op);
		params.put("what", this.content);//查询的关键词
		params.put("cond", cond);//过滤条件
		params.put("pagesize", String.valueOf(pagesize));
		params.put("pagenum", String.valueOf(pagenum));//获取第几页数据
		// Any prj_task_type other than 1 is sent as 0, the task case.
		if (prj_task_type == 1) {
			params.put("prjTaskType", String.valueOf(1));
		} else {
			params.put("prjTaskType", String.valueOf(0));
		}
		params.put("workLogType", String.valueOf(type));//日、周、月报
		HttpUtil.post(MethodUtil.readWebUrl(PrjTaskWorkActivity.this) + "/public/android/mywork/workLogPrjList", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							if (null != response) {
								// res 0 means success, -1 failure and -2 an expired skey; a
								// response without res is passed over with no message.
								if (!response.isNull("res")) {
									int res = response.getInt("res");
									if (res == 0) {// 请求成功
										JSONObject resultJson = response.getJSONObject("result");
										int returnTeam = resultJson.getInt("returnCode");
										// Read on every successful page, so the new-log button
										// follows the server's latest answer.
										canInsertWorkLog = resultJson.getBoolean("canInsertWorkLog");
										if (canInsertWorkLog) {//是否能添加日志
											rightBtn.setVisibility(View.VISIBLE);
										}
										else {
											rightBtn.setVisibility(View.GONE);
										}
										// A non-zero returnCode shows the empty view but leaves
										// the list as it was.
										if (returnTeam == 0) {
											progress = resultJson.getInt("progress");
											total = resultJson.getInt("total");
											Type type = new TypeToken<List<WorkLog>>() {
			                                }.getType();
											// Gson turns the datas array into WorkLog objects that
											// are appended, so after two pages of 10 the list
											// holds 20 entries.
											List<WorkLog> tempList = new Gson().fromJson(resultJson.getJSONArray("datas").toString(), type);
											list.addAll(tempList);
											noContentLinear.setVisibility(View.GONE);
											notesContentLinear.setVisibility(View.VISIBLE);
											adapter.notifyDataSetChanged();
										} else {
											noContentLinear.setVisibility(View.VISIBLE);
											notesContentLinear.setVisibility(View.GONE);
										}
									} else if (res == -1) {// 请求失败
										ToastUtil.showShortMessage(PrjTaskWorkActivity.this, getResources().getString(R.string.request_failure));
									} else if (res == -2) {// skey过期，重新获取
										// The same request is repeated with the current state only
										// when a fresh skey is obtained; otherwise nothing further
										// happens.
										if (MethodUtil.getSkeyFromService(PrjTaskWorkActivity.this)) {
											getDataFromService();
										}
									}
								}
							} else {
								ToastUtil.showShortMessage(PrjTaskWorkActivity.this, getResources().getString(R.string.request_failure));
							}
						} catch (Exception e) {
							// A missing field or JSON error lands here and is only logged, with no
							// message to the user.
							MyLogger weatherLogger = MyLogger.getLogger(PrjTaskWorkActivity.class.getName());
							weatherLogger.e(e.getMessage());
						}
					}

					@Override
					public void onFailure(Throwable e) {
						ToastUtil.showShortMessage(PrjTaskWorkActivity.this, getResources().getString(R.string.request_failure));
					}

					@Override
					public void onFinish() {
						super.onFinish();
						removeDialog(0);
					}

				});
	}
	
	public void queryByWorkDetail(WorkLog workLog)  {
		// The detail page gets the log id plus this screen's own parameters.
		int id = workLog.getId();//工作日志详情的id
		Bundle bd = new Bundle();
		bd.putInt("id",id);
		bd.putInt("prj_task_type",prj_task_type);
		bd.putInt("pt_id",pt_id);
		bd.putInt("type", type);//工作日志类型
		bd.putBoolean("isPraise", workLog.isUserPraise());//是否点过赞
		bd.putInt("cws_id", cws_id);
		// task_type is copied from the original extras; getInt gives 0 when it was never set.
		bd.putInt("task_type", bundle.getInt("task_type"));
		Intent it = new Intent(PrjTaskWorkActivity.this, LeaderWorkDetailActivity.class);
		it.putExtras(bd);
		startActivity(it);
		// The detail page is given pt_id, type, prj_task_type, cws_id and task_type so it can
		// rebuild this list when it returns.
		finish();
	}
	

	public void setLisener() {

		myList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// List-view positions run one ahead of list indices, so position 1 maps to
				// list.get(0).
				WorkLog workLog = (WorkLog) list.get(position - 1);
				queryByWorkDetail(workLog);
			}
		});
		
		myList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View itemView, final int position, long id) {
               // The choice is later matched by label text, so renaming a label means changing the
               // equals checks too.
               final String[] menuItems = {"查看", "修改"};  
               new AlertDialog.Builder(PrjTaskWorkActivity.this).setItems(menuItems, new DialogInterface.OnClickListener() { 

				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (menuItems[which].equals("查看")) {
						WorkLog workLog = (WorkLog) list.get(position - 1);
						queryByWorkDetail(workLog);
					}
					else if (menuItems[which].equals("修改")) {
						WorkLog workLog = (WorkLog) list.get(position - 1);
						Intent it = new Intent(PrjTaskWorkActivity.this, ProjectTaskNoteAddActivty.class);
						Bundle bd = new Bundle();
						bd.putInt("prj_task_type", prj_task_type);//项目或者任务标志
						// Unlike the new-log path, this builds a fresh bundle; the true flag and
						// the log id tell the add page to edit that entry.
						bd.putBoolean("is_prj_task_edit", true);//是否为编辑页面：false代表否
						bd.putInt("work_log_type", type);
						bd.putInt("pt_id", pt_id);//项目、任务等的id
						bd.putInt("id", list.get(position - 1).getId());//工作日志的id
						bd.putInt("progress", progress);
						bd.putInt("cws_id", cws_id);
						bd.putInt("task_type", bundle.getInt("task_type"));
						it.putExtras(bd);
						startActivity(it);
						finish();
					}
				}
			}).create().show(); 
			 
  			// Returning true consumes the long press, so the item-click handler does not also open
  			// the detail page.
  			return true;
			}
		 });
		
		title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Drawable drawable= getResources().getDrawable(R.drawable.up_menu_foucs);
		        drawable.setBounds(0, 0, 20, 20);
		        title.setCompoundDrawables(null, null, drawable, null);
		        title.setCompoundDrawablePadding(5);
				popMenu.showAsDropDown(view);
			}
		});
		if (null != popMenu) {
			popMenu.setOnItemClickListener(new PopMenu.OnItemClickListener() {
				@Override
				public void onItemClick(int position) {
					Drawable drawable= getResources().getDrawable(R.drawable.down_menu_normal);
			        drawable.setBounds(0, 0, 20, 20);
			        title.setCompoundDrawables(null, null, drawable, null);
			        title.setCompoundDrawablePadding(5);
					// Picking a type clears any search and the list, and the picked position
					// becomes the new type; it must fit the three-entry title arrays.
					popMenu.setSelectPosition(position);
					list.clear();
					// Invalidating, rather than just notifying, makes the list view drop its
					// current rows before the new type loads.
					adapter.notifyDataSetInvalidated();
					op = "";
					content = "";
					if (prj_task_type == 1) {//项目
						title.setText(logTitlePrjArr[position]);
					}
					else {//任务
						title.setText(logTitleTaskArr[position]);
					}
					type = position;

					pagenum = 1;//初始化
					getDataFromService();
				}
			});
		}
		notesSearchEdit.addTextChangedListener(this);
		leftBtnBack.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		return super.onMenuItemSelected(featureId, item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// backAction starts the parent page and finishes this one before the default back handling
		// runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void afterTextChanged(Editable e) {
		String content = notesSearchEdit.getText().toString();
		if (null != content && !content.trim().equals("")) {
			cancelSearchBtn.setVisibility(View.VISIBLE);
			notesSearchBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Returns to the project list for projects; for tasks, to the full task list with task_type
	 * when cws_id is 0, or else to that project's task list with cws_id.
	 */
	public void backAction() {
		if (prj_task_type == 1) {//项目
			Intent it = new Intent(PrjTaskWorkActivity.this, ProjectActivity.class);
			startActivity(it);
			finish();
		}
		else {//任务
			if (cws_id == 0) {//全部任务页面列表进入的
				Intent it = new Intent(PrjTaskWorkActivity.this, TaskActivity.class);
				int task_type = bundle.getInt("task_type");//我的任务等
				Bundle data = new Bundle();
				data.putInt("task_type", task_type);
				it.putExtras(data);
				startActivity(it);
				finish();
			}
			else {//项目详情页的任务列表进入的
				Intent it = new Intent(PrjTaskWorkActivity.this, TaskByPrjActivity.class);
				Bundle bd1 = new Bundle();
				bd1.putInt("cws_id", cws_id);
				it.putExtras(bd1);
				startActivity(it);
				finish();
			}
		}
	}

	/**
	 * Resets the header and footer of the list and stamps the refresh time as "刚刚".
	 */
	private void onLoad() {
		myList.stopRefresh();//刷新完毕按钮恢复原状
		myList.stopLoadMore();
		myList.setRefreshTime("刚刚");
	}

	/**
	 * 下拉刷新信息
	 */
	@Override
	public void onRefresh() {
		// After a 2 s delay the list restarts at page 1; onLoad runs as soon as the request is
		// sent, not when its answer arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pagenum = 1;
				list.clear();
				adapter.notifyDataSetChanged();
				getDataFromService();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * 上拉加载信息
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// More pages are fetched only while fewer than total entries are held; with total
				// 25 and 20 loaded, page 3 is requested.
				if (list.size() < total) {
					pagenum += 1;
					getDataFromService();
				}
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
