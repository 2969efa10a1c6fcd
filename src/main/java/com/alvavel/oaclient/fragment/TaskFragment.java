/*
 * Shows a paged, searchable list of tasks fetched from the server, with pull-to-refresh and
 * load-more. onCreate reads task_type and cws_id from the arguments set by newInstance, and
 * onCreateView then picks module_code from task_type and wires the search bar. onActivityCreated
 * binds the adapter to the shared tasks list and starts the first fetch. getDataFromService posts
 * the current pagenum, op and content and appends each returned page to tasks; refresh, search and
 * cancel reset pagenum to 1 and clear tasks first, while load-more only advances pagenum. Row
 * buttons open a work-log or edit screen and finish the host activity.
 */
package com.alvavel.oaclient.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.project_task.TaskActivity;
import com.alvavel.oaclient.activity.project_task.TaskByPrjActivity;
import com.alvavel.oaclient.activity.visual.FormActivity;
import com.alvavel.oaclient.activity.work.LeaderWorkActivity;
import com.alvavel.oaclient.activity.work.PrjTaskWorkActivity;
import com.alvavel.oaclient.adapter.project_task.TaskAdapter;
import com.alvavel.oaclient.base.LoadingDialog;
import com.alvavel.oaclient.bean.Task;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 任务列表片段
 */
public class TaskFragment extends ListFragment implements XListView.IXListViewListener, TaskAdapter.IprjBtnClickListener, View.OnClickListener, TextWatcher {

	/**
	 * Rows requested per page; together with total it decides whether load-more asks for another
	 * page.
	 */
	private static int pagesize = 10;
	private TaskAdapter iGetTaskAdapter;
	private Context context;
	private LoadingDialog loadingDialog;
	/**
	 * One-based page index sent with every request: reset to 1 by refresh, search and cancel, and
	 * incremented only by load-more.
	 */
	private int pagenum = 1;
	private XListView xListView;
	/**
	 * Total row count from the last successful response; onLoadMore compares tasks.size() against
	 * it.
	 */
	private int total;
	/**
	 * Holds every page fetched since the last reset and is never reassigned once created, so
	 * resets use clear() and pages use addAll() followed by an adapter notify.
	 */
	private List<Task> tasks;
	private SlidingLinearLayout task_list_linear;
	private LinearLayout task_nodate_linear;
	private int task_type;// 任务类型 -1为创建的任务 0为个人任务 其他为项目任务
	private Handler mHandler;
	/**
	 * Derived from task_type in onCreateView and sent as moduleCode, so onCreate must already have
	 * read task_type.
	 */
	private String module_code;
	/**
	 * Project id from the arguments, 0 when absent; onPrjBtnClick also uses it to choose the edit
	 * screen's back target.
	 */
	private int cws_id = 0;
	
	private EditText notesSearchEdit;
	private Button notesSearchBtn;
	private ImageButton cancelSearchBtn;
	
	/**
	 * Stored as view tags on the two search buttons and read back in onClick to tell them apart.
	 */
	private final int BTN_SEARCH = 0;
	private final int BTN_SEARCH_CANCLE = 1;
	
	/**
	 * "search" after the search button is pressed and "" after cancel; it is sent with every
	 * request, refreshes included.
	 */
	private String op = "";
	private String content = ""; // 搜索关键字
	
	/**
	 * Packs both values into the arguments so that onCreate can read them and they are kept if the
	 * fragment is recreated.
	 */
	public final static TaskFragment newInstance(int task_type, int cws_id) {
		TaskFragment fragment=new TaskFragment();
		Bundle args=new Bundle();
		args.putInt("task_type", task_type);//任务类型
		args.putInt("cws_id", cws_id);// 项目ID
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.fragment_task, container, false);
		if(tasks == null){
			tasks=new ArrayList<Task>();
		}
		task_nodate_linear=(LinearLayout) v.findViewById(R.id.task_nodate_linear);
		task_list_linear=(SlidingLinearLayout) v.findViewById(R.id.task_list_linear);
		mHandler = new Handler();
		
		// -1 maps to created tasks, 0 to personal tasks, and any other value to the per-project
		// module.
		if(task_type == -1){
			module_code="mobile_prj_task_created";
		}else if(task_type == 0){
			module_code="mobile_prj_task";
		}else{
			module_code="mobile_prj_task_for_prj";
		}
		
		// 搜索框
		notesSearchEdit = (EditText) v.findViewById(R.id.pro_search_content);
		// afterTextChanged only reveals the search buttons; the keyword itself is taken when the
		// search button is pressed.
		notesSearchEdit.addTextChangedListener(this);
		cancelSearchBtn = (ImageButton) v.findViewById(R.id.cancel_search);
		notesSearchBtn = (Button) v.findViewById(R.id.product_search_btn);
		notesSearchEdit.setHint(getResources().getString(R.string.search_task_name));
		cancelSearchBtn.setOnClickListener(this);
		cancelSearchBtn.setTag(BTN_SEARCH_CANCLE);
		notesSearchBtn.setOnClickListener(this);
		notesSearchBtn.setTag(BTN_SEARCH);
		
		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle=getArguments();
		context=getActivity();
		// Without arguments both fields stay 0, so the list behaves as personal tasks with no
		// project.
		if(bundle!=null){
			task_type=bundle.getInt("task_type");
			cws_id=bundle.getInt("cws_id");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadingDialog = new LoadingDialog(context);
		// The cast needs the layout's list view to be an XListView.
		xListView = (XListView) getListView();
		xListView.setPullLoadEnable(true);
		xListView.setXListViewListener(this);
		// onCreateView may already have created the list; it is reused so the adapter and the
		// fetch share one instance.
		if(this.tasks == null){
			tasks=new ArrayList<Task>();
		}
		iGetTaskAdapter=new TaskAdapter(tasks,context);
		iGetTaskAdapter.setIprjBtnClickListener(this);
		setListAdapter(iGetTaskAdapter);
		getDataFromService();
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long iD) {
		super.onListItemClick(listView, view, position, iD);
	}
	
	/**
	 * 获取服务器数据
	 */
	public void getDataFromService() {
		// Dismissed in onFinish, which the handler calls after both success and failure.
		loadingDialog.show();
		RequestParams params=new RequestParams();
		params.put("skey",MethodUtil.readSkey(context));
		params.put("moduleCode", module_code);
		params.put("formCode", "prj_task");
		params.put("pagesize", String.valueOf(pagesize));
		params.put("pagenum", String.valueOf(pagenum));
		params.put("cwsId", String.valueOf(cws_id));
		params.put("op", op);
		params.put("task_name_cond", String.valueOf(0));
		// Only the keyword travels in the query string, URL-encoded; the other values go in the
		// POST body. An empty content sends task_name with no value.
		String url=MethodUtil.readWebUrl(context)+"/public/android/visual/listModule?task_name="+StrUtil.UrlEncode(content);

		HttpUtil.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject object) {
				try {
					if(object!=null){
						// res 0 is success, -1 shows a failure toast, and -2 renews the skey and
						// repeats the same page request; a missing res or any other value changes
						// nothing.
						if (!object.isNull("res")) {
							int res = object.getInt("res");
							if (res == 0) {
								JSONObject result = object.getJSONObject("result");
								int returnCode=result.getInt("returnCode");
								// A non-zero returnCode switches to the no-data view but leaves
								// tasks as they were.
								if(returnCode==0){
									total = result.getInt("total");
									Type type=new TypeToken<List<Task>>() {}.getType();
									Gson gson=new Gson();
									List<Task> tas=gson.fromJson(result.getJSONArray("datas").toString(),type);
									boolean isWorkLog = result.getBoolean("isWorkLog");
									iGetTaskAdapter.setIs_workLog(isWorkLog);
									// Pages accumulate: with pagesize 10, after pages 1 and 2 the
									// list holds 20 rows.
									tasks.addAll(tas);
									iGetTaskAdapter.notifyDataSetChanged();
									task_nodate_linear.setVisibility(View.GONE);
									task_list_linear.setVisibility(View.VISIBLE);
								}else{
									task_nodate_linear.setVisibility(View.VISIBLE);
									task_list_linear.setVisibility(View.GONE);
								}
							} else if (res == -1) {
								ToastUtil.showShortMessage(context, getResources().getString(R.string.request_failure));
							} else if (res == -2) {
								// The repeat uses the unchanged pagenum, so the same page is
								// requested again only when a new skey was obtained.
								if (MethodUtil.getSkeyFromService(context)) {
									getDataFromService();
								}
							}
						}
					}else{
						ToastUtil.showShortMessage(context, getResources().getString(R.string.request_failure));
					}
				} catch (Exception e) {
					MyLogger.getLogger(LeaderWorkActivity.class.getName()).e(e.getMessage());
				}
			}
			@Override
			public void onFailure(Throwable error) {
				ToastUtil.showShortMessage(context, getResources().getString(R.string.request_failure));
			}
			@Override
			public void onFinish() {
				super.onFinish();
				loadingDialog.dismiss();
			}
		});
	}
	
	/**
	 * Stops both pull animations and stamps the refresh time; it is called right after a request
	 * is sent, not when the response arrives.
	 */
	private void onLoad() {
		xListView.stopRefresh();
		xListView.stopLoadMore();
		xListView.setRefreshTime("刚刚");
	}

	@Override
	public void onRefresh() {
		// After a two-second delay the list is emptied and page 1 is fetched, so the rows
		// disappear before the new data arrives.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pagenum=1;
				tasks.clear();
				iGetTaskAdapter.notifyDataSetChanged();
				getDataFromService();
				onLoad();
			}
		}, 2000);		
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// With total 25 and pagesize 10, pages 1 to 3 load; after page 3 tasks.size() is
				// 25, so no further request is made, but onLoad still stops the footer.
				if(tasks.size()<total){
					pagenum++;
					getDataFromService();
				}
				onLoad();
			}
		}, 2000);
	}
	
	/**
	 * 任务列表上点击按钮
	 * @param pt_id
	 * @param tag  
	 * 			3:工作日志按钮
	 * 			4:编辑修改按钮
	 */
	@Override
	public void onPrjBtnClick(int pt_id,int tag) {
		// Only tag 3 (work log) and tag 4 (edit) open a screen; any other tag does nothing.
		Intent intent=null;
		Bundle bundle =null;
		switch (tag) {
		case 3://工作日志
			intent=new Intent(context, PrjTaskWorkActivity.class);
			bundle=new Bundle();
			//0为项目任务
			bundle.putInt("prj_task_type", 0);
			bundle.putInt("pt_id", pt_id);
			bundle.putInt("task_type", task_type);
			bundle.putInt("cws_id", cws_id);
			intent.putExtras(bundle);
			startActivity(intent);
			// 关闭任务界面
			((Activity)context).finish(); 
			break;
		case 4://编辑修改按钮
			intent=new Intent(context, FormActivity.class);
			bundle=new Bundle();
			bundle.putString("formCode","prj_task");
			bundle.putInt("id",pt_id);
			bundle.putString("title", "任务管理");
			// A non-zero cws_id means the list belongs to one project, so the form returns to the
			// per-project screen with that id; otherwise it returns to the general task screen
			// with task_type.
			if(cws_id!=0){
				bundle.putInt("cws_id", cws_id);
				bundle.putSerializable("backClass", TaskByPrjActivity.class);
			}else{
				bundle.putSerializable("backClass", TaskActivity.class);
				bundle.putInt("task_type", task_type);
			}
			intent.putExtras(bundle);
			startActivity(intent);
			((Activity)context).finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Unboxing works because only the two search buttons register this listener and both carry
		// an Integer tag.
		int tag = (Integer) v.getTag();
		switch (tag) {
		case BTN_SEARCH://搜索按钮
			// Op is set before the blank check, so a blank search still leaves op as
			// "search" for later refreshes.
			content = notesSearchEdit.getText().toString();
			op = "search";
			if (content == null || content.trim().equals("")) {
				// 没有搜索内容
				return;
			}
			// A new search restarts from page 1 with an empty list so that old results are not
			// mixed in.
			pagenum = 1;
			tasks.clear();
			iGetTaskAdapter.notifyDataSetInvalidated();
			getDataFromService();
			break;
		case BTN_SEARCH_CANCLE://取消搜索
			// Both buttons are hidden again; setText("") calls afterTextChanged with blank text,
			// which does not reveal them.
			cancelSearchBtn.setVisibility(View.GONE);
			notesSearchBtn.setVisibility(View.GONE);
			notesSearchEdit.setText("");
			content = "";
			tasks.clear();
			iGetTaskAdapter.notifyDataSetInvalidated();
			op = "";
			pagenum = 1;
			getDataFromService();
			break;
		default:
			break;
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
		// This local shadows the content field, so typing alone never changes the keyword sent to
		// the server.
		String content = notesSearchEdit.getText().toString();
		// Buttons appear once non-blank text is entered; clearing the text by hand leaves them
		// visible, and only cancel hides them.
		if (content != null && !content.trim().equals("")) {
			cancelSearchBtn.setVisibility(View.VISIBLE);
			notesSearchBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroyView() {
		// A refresh still waiting out its delay must not run on the closed screen.
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

}
