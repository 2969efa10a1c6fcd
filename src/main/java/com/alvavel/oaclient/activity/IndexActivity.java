/*
 * Home screen: it shows today's date, badge counts from one maindetail request and a grid of tiles
 * that each open another screen. createView reads two feature flags through PrefsUtil, finds the
 * views, registers this activity as the click listener of every tile, then requests the counts.
 * onClick dispatches by view id, and most branches start the target screen and finish this one.
 * The expand button toggles a pending-work panel and reloads the plan list into schedules, shown
 * by ScheduleAdapter, each time the panel opens.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.crm.CusRealManagerActivity;
import com.alvavel.oaclient.activity.file.AddFileCaseActivity;
import com.alvavel.oaclient.activity.file.FileCaseActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowActivity;
import com.alvavel.oaclient.activity.flow.WorkFlowListActivity;
import com.alvavel.oaclient.activity.location.LocationAddActivity;
import com.alvavel.oaclient.activity.location.LocationListActivity;
import com.alvavel.oaclient.activity.message.MailActivity;
import com.alvavel.oaclient.activity.message.MailSysActivity;
import com.alvavel.oaclient.activity.message.NewMailActivity;
import com.alvavel.oaclient.activity.netdisk.NetDiskListActivity;
import com.alvavel.oaclient.activity.notice.NoticeListActivity;
import com.alvavel.oaclient.activity.schedule.PlanAddActivity;
import com.alvavel.oaclient.activity.schedule.ScheduleActivity;
import com.alvavel.oaclient.activity.work.NotesActivity;
import com.alvavel.oaclient.activity.work.NotesEditActivty;
import com.alvavel.oaclient.adapter.ScheduleAdapter;
import com.alvavel.oaclient.bean.InfoInXML;
import com.alvavel.oaclient.bean.MainDetail;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.bean.ScheduleDetail;
import com.alvavel.oaclient.bean.ScheduleList;
import com.alvavel.oaclient.parser.DetailParser;
import com.alvavel.oaclient.parser.ListParser;
import com.alvavel.oaclient.task.CommonTaskCallBack;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.PrefsUtil;
import com.alvavel.oaclient.util.SessionUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页
 *
 */
public class IndexActivity extends BaseActivity {
	/**
	 * Shows the pending-work total worked out in loadMainDetail; its colour follows the panel
	 * state.
	 */
	TextView waitDisposeCount;

	private LinearLayout waitDisposeLayout;

	/**
	 * Shows today's date; its colour switches with the panel between white and grey.
	 */
	private TextView dateText;

	/**
	 * Toggles the pending-work panel; its background swaps between the refresh and expand images.
	 */
	private ImageButton expandButton;
	private LinearLayout waitDisposeDetail;
	/**
	 * Whether the pending-work panel is open; only the expand button changes it.
	 */
	private boolean expanded = false;
	/**
	 * 通讯录
	 */
	private RelativeLayout addressLayout;
	/**
	 * 记事簿
	 */
	private RelativeLayout reportLayout;
	/**
	 * 信息短信
	 */
	private RelativeLayout msgLayout;
	/**
	 * 拍照
	 */
	private RelativeLayout photoLayout;
	/**
	 * 签到
	 */
	private RelativeLayout signinLayout;
	/**
	 * 待办工作
	 */
	private RelativeLayout waitDisposeLayoutButton;
	/**
	 * 邮件
	 */
	private RelativeLayout emailLayout;
	/**
	 * 个人日程
	 */
	private RelativeLayout planLayout;
	/**
	 * 公用通知
	 */
	private RelativeLayout noticeLayout;
	/**
	 * 内部消息
	 */
	private RelativeLayout innerMsgLayout;
	/**
	 * 工作流程
	 */
	private RelativeLayout workFlowLayout;
	/**
	 * 文件柜
	 */
	private RelativeLayout fileLayout;
	/**
	 * 日历日程
	 */
	private RelativeLayout dayPlanLayout;
	/**
	 * 日志
	 */
	private RelativeLayout notepageLayout;
	/**
	 * 我的考勤
	 */
	private RelativeLayout locationLayout;
	/**
	 * 网络硬盘
	 */
	private RelativeLayout diskLayout;
	/**
	 * 系统消息
	 */
	private RelativeLayout sysNoticeLayout;
	/**
	 * 客户管理（CRM)
	 */
	private RelativeLayout crmLayout;
	TextView noticeInfo;
	TextView innerMsgInfo;
	TextView flowInfo;
	TextView workFlowCount;
	TextView innerMsgCount;

	TextView dayPlanInfo;
	TextView workNotepageInfo;
	TextView locationInfo;

	TextView sysNoticeInfo;
	TextView sysNoticeCount;

	Map<String, Object> cachedValues;
	private ListView planListView;
	/**
	 * Backing list of ScheduleAdapter, cleared and refilled in place by loadPlans.
	 */
	List<ScheduleDetail> schedules;
	ScheduleAdapter scheduleAdapter;

	// 是否开启签到
	private boolean locationEnabled;
	// 是否启动CRM
	private boolean salesEnabled;
	// CRM分隔线
	private ImageView crmLine;

	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.main_index_activity,
				null);
		// isLocation defaults to true and isSales to false when unset; both are read before
		// bindViews, which shows or hides tiles from them.
		locationEnabled = (Boolean) PrefsUtil.get(this, "isLocation", true);
		salesEnabled = (Boolean) PrefsUtil.get(this, "isSales", false);
		bindViews(view);
		bindClicks();
		loadMainDetail();
		return view;
	}

	/**
	 * Finds every view and fills the date line with today's date as yyyy-MM-dd. It binds schedules
	 * to the plan ListView, hides the sign-in and attendance tiles unless isLocation is on, and
	 * hides the CRM tile and its divider unless isSales is on.
	 */
	protected void bindViews(View view) {
		waitDisposeLayout = (LinearLayout) view
				.findViewById(R.id.wait_dispose_linear);
		dateText = (TextView) view.findViewById(R.id.currentDate);
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		dateText.setText(df.format(date));
		diskLayout = (RelativeLayout) view.findViewById(R.id.main_disk);

		waitDisposeLayout = (LinearLayout) view
				.findViewById(R.id.wait_dispose_linear);
		expandButton = (ImageButton) view.findViewById(R.id.wait_dispose);
		waitDisposeCount = (TextView) view.findViewById(R.id.wait_dispose_count);
		waitDisposeDetail = (LinearLayout) view.findViewById(R.id.wait_dispose_detail);
		addressLayout = (RelativeLayout) view.findViewById(R.id.main_address);
		reportLayout = (RelativeLayout) view.findViewById(R.id.main_report);
		msgLayout = (RelativeLayout) view.findViewById(R.id.main_msg);
		photoLayout = (RelativeLayout) view.findViewById(R.id.main_photo);
		signinLayout = (RelativeLayout) view.findViewById(R.id.main_signin);
		waitDisposeLayoutButton = (RelativeLayout) view
				.findViewById(R.id.main_wait_dispose);
		crmLayout = (RelativeLayout) view.findViewById(R.id.main_crm);
		emailLayout = (RelativeLayout) view.findViewById(R.id.main_email);
		planLayout = (RelativeLayout) view.findViewById(R.id.main_plan);

		noticeLayout = (RelativeLayout) view.findViewById(R.id.main_notice);
		innerMsgLayout = (RelativeLayout) view.findViewById(R.id.main_inner_msg);
		workFlowLayout = (RelativeLayout) view
				.findViewById(R.id.main_work_flow);
		fileLayout = (RelativeLayout) view.findViewById(R.id.main_file);
		dayPlanLayout = (RelativeLayout) view.findViewById(R.id.main_day_plan);
		notepageLayout = (RelativeLayout) view
				.findViewById(R.id.main_work_notepage);
		locationLayout = (RelativeLayout) view.findViewById(R.id.main_location);

		noticeInfo = (TextView) view.findViewById(R.id.notice_infor);
		innerMsgInfo = (TextView) view.findViewById(R.id.inner_msg_infor);
		flowInfo = (TextView) view.findViewById(R.id.flow_infor);

		workNotepageInfo = (TextView) view.findViewById(R.id.work_notepage_info);
		locationInfo = (TextView) view.findViewById(R.id.location_info);

		workFlowCount = (TextView) view.findViewById(R.id.work_flow_count);
		innerMsgCount = (TextView) view.findViewById(R.id.inner_msg_count);

		schedules = new ArrayList<ScheduleDetail>();
		planListView = (ListView) view.findViewById(R.id.planListView);
		scheduleAdapter = new ScheduleAdapter(schedules, this);
		planListView.setAdapter(scheduleAdapter);

		dayPlanInfo = (TextView) view.findViewById(R.id.day_plan_info);

		sysNoticeLayout = (RelativeLayout) view
				.findViewById(R.id.main_sys_notice);
		sysNoticeInfo = (TextView) view.findViewById(R.id.sys_notice_infor);
		sysNoticeCount = (TextView) view.findViewById(R.id.sys_notice_count);

		crmLine = (ImageView) view.findViewById(R.id.crm_line);

		// 是否开启签到模块
		if (locationEnabled) {
			signinLayout.setVisibility(View.VISIBLE);
			locationLayout.setVisibility(View.VISIBLE);
		} else {
			signinLayout.setVisibility(View.GONE);
			locationLayout.setVisibility(View.GONE);
		}
		
		if (salesEnabled) {
			crmLine.setVisibility(View.VISIBLE);
			crmLayout.setVisibility(View.VISIBLE);
		} else {
			crmLine.setVisibility(View.GONE);
			crmLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Routes every tile and the expand button to onClick; a new tile needs both a line here and a
	 * branch there.
	 */
	protected void bindClicks() {
		expandButton.setOnClickListener(this);
		workFlowLayout.setOnClickListener(this);
		noticeLayout.setOnClickListener(this);
		addressLayout.setOnClickListener(this);
		innerMsgLayout.setOnClickListener(this);
		fileLayout.setOnClickListener(this);
		locationLayout.setOnClickListener(this);
		diskLayout.setOnClickListener(this);
		msgLayout.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
		signinLayout.setOnClickListener(this);
		photoLayout.setOnClickListener(this);
		dayPlanLayout.setOnClickListener(this);
		notepageLayout.setOnClickListener(this);
		planLayout.setOnClickListener(this);
		waitDisposeLayoutButton.setOnClickListener(this);
		reportLayout.setOnClickListener(this);
		sysNoticeLayout.setOnClickListener(this);
		crmLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The base class sees the click first, then the view id picks a branch. Tiles hidden with
		// GONE keep their branches but receive no clicks.
		super.onClick(v);
		if (v.getId() == expandButton.getId()) {
			// Opening sets a highlighted background, white text, a 40-pixel bottom margin and
			// visible details, then loads plans again. Closing undoes each of these without
			// loading.
			if (expanded == false) {
				expanded = true;
				waitDisposeLayout.setBackgroundResource(R.drawable.index_top_bg);
				expandButton.setBackgroundResource(R.drawable.refresh);
				dateText.setTextColor(Color.rgb(255, 255, 255));
				waitDisposeCount.setTextColor(Color.rgb(255, 255, 255));
				waitDisposeDetail.setVisibility(View.VISIBLE);
				LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				rl.setMargins(0, 0, 0, 40);
				waitDisposeLayout.setLayoutParams(rl);
				loadPlans();
			} else {
				expanded = false;
				waitDisposeLayout.setBackgroundResource(0);
				LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				rl.setMargins(0, 0, 0, 0);
				waitDisposeLayout.setLayoutParams(rl);
				expandButton.setBackgroundResource(R.drawable.expand);
				dateText.setTextColor(Color.rgb(98, 98, 98));
				waitDisposeCount.setTextColor(Color.rgb(98, 98, 98));
				waitDisposeDetail.setVisibility(View.GONE);
			}

		} else if (v.getId() == addressLayout.getId()) {
			Intent it = new Intent(IndexActivity.this, AddressActivity.class);
			// Unlike most branches, the address book starts with FLAG_ACTIVITY_NEW_TASK and this
			// screen stays open; is_origanize is passed as 1.
			it.putExtra("is_origanize", 1);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
		} else if (v.getId() == reportLayout.getId()) {
			Intent it = new Intent(IndexActivity.this, NotesEditActivty.class);
			// The notes tile opens the editor with from=add and isMain=true, then closes the home
			// screen.
			it.putExtra("from", "add");
			it.putExtra("isMain", true);
			startActivity(it);
			finish();
		} else if (v.getId() == msgLayout.getId()) {
			Intent it = new Intent(IndexActivity.this, SMSActivity.class);
			startActivity(it);
			finish();
		} else if (v.getId() == photoLayout.getId()) {
			Intent intent = new Intent(this, AddFileCaseActivity.class);
			intent.putExtra("isMain", true);
			// The photo tile opens the file-adding screen with dircode camera and isMain true.
			intent.putExtra("dircode", "camera");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else if (v.getId() == signinLayout.getId()) {
			Intent it = new Intent(IndexActivity.this, LocationAddActivity.class);
			it.putExtra("isMain", true);
			startActivity(it);
			finish();
		} else if (v.getId() == waitDisposeLayoutButton.getId()) {
			Intent it = new Intent(IndexActivity.this, WorkFlowListActivity.class);
			// The pending-work tile opens the workflow list with from=requiredflow.
			it.putExtra("from", "requiredflow");
			startActivity(it);
			finish();
		} else if (v.getId() == planLayout.getId()) {
			Intent it = new Intent(IndexActivity.this, PlanAddActivity.class);
			it.putExtra("from", "add");
			it.putExtra("come", "ScheduleActivity");
			it.putExtra("isMain", true);
			startActivity(it);
			finish();
		}else if (v.getId() == emailLayout.getId()) {
			Intent it = new Intent(IndexActivity.this, NewMailActivity.class);
			it.putExtra("isMain", true);
			startActivity(it);
			finish();
		} else if (v.getId() == noticeLayout.getId()) {
			// Plain list screens start without extras, and this screen finishes.
			startActivity(new Intent(this, NoticeListActivity.class));
			finish();
		} else if (v.getId() == innerMsgLayout.getId()) {
			startActivity(new Intent(this, MailActivity.class));
			finish();
		} else if (v.getId() == workFlowLayout.getId()) {
			startActivity(new Intent(this, WorkFlowActivity.class));
			finish();
		} else if (v.getId() == fileLayout.getId()) {
			startActivity(new Intent(this, FileCaseActivity.class));
			finish();
		} else if (v.getId() == diskLayout.getId()) {
			startActivity(new Intent(this, NetDiskListActivity.class));
			finish();
		} else if (v.getId() == dayPlanLayout.getId()) {
			Intent intent = new Intent(IndexActivity.this, ScheduleActivity.class);
			// The schedule and notes screens start with FLAG_ACTIVITY_NEW_TASK before this screen
			// finishes.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		} else if (v.getId() == notepageLayout.getId()) {
			Intent it = new Intent(IndexActivity.this, NotesActivity.class);
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			finish();
		} else if (v.getId() == locationLayout.getId()) {
			startActivity(new Intent(this, LocationListActivity.class));
			finish();
		} else if (v.getId() == sysNoticeLayout.getId()) {
			startActivity(new Intent(this, MailSysActivity.class));
			finish();
		} else if (v.getId() == crmLayout.getId()) {
			startActivity(new Intent(this, CusRealManagerActivity.class));
			finish();
		}
	}

	/**
	 * Requests the counts once, from createView. Each badge is set from the userInfo values of the
	 * parsed MainDetail, and a null parse leaves every badge unchanged.
	 */
	private void loadMainDetail() {
		final RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/maindetail?";

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("skey", SessionUtil.getSkey(this));
		requestVo.requestDataMap = params;

		RequestTask.create(IndexActivity.this, new CommonTaskCallBack(requestVo) {
			@Override
			public void taskFinish(RootModel resultModel) {

				MainDetail mainDetail = new DetailParser().parseMainDetail(resultModel);
				if(mainDetail == null){
					return ;
				}

				InfoInXML infoInXML = mainDetail.getUserInfo();

				workFlowCount.setText(getString(R.string.count,
						infoInXML.value.get("FlowCount")));
				// The inner-message badge is MsgCount plus SysMsgCount, so 3 and 2 show 5.
				// Integer.parseInt throws NumberFormatException if either value is missing or not
				// a number.
				int innerMsgCnt = Integer.parseInt(infoInXML.value
						.get("MsgCount"))
						+ Integer.parseInt(infoInXML.value.get("SysMsgCount"));
				innerMsgCount
						.setText(getString(R.string.count, innerMsgCnt + ""));
				// The system-notice badge shows NoticeCount, not SysMsgCount.
				sysNoticeCount.setText(getString(R.string.count,
						infoInXML.value.get("NoticeCount")));
				// Pending work is FlowCount plus RequiredCount. Only when that sum is 0 does it
				// fall back to MsgCount, so 0 and 0 with MsgCount 4 show 4.
				int waitDisposeCnt = Integer.parseInt(infoInXML.value
						.get("FlowCount"))
						+ Integer.parseInt(infoInXML.value.get("RequiredCount"));
				if(waitDisposeCnt == 0){
					waitDisposeCnt = Integer.parseInt(infoInXML.value
						.get("MsgCount"));
				}
				waitDisposeCount.setText(waitDisposeCnt+"");
			}
			@Override
			public void error() {
				// A failed request only logs, and the badges keep whatever text they had.
				Log.i("error", "任务失败:" + requestVo.requestUrl);
			}
		}).start();
	}

	/**
	 * Called each time the panel opens. The list is emptied before the result is added, so a null
	 * parse leaves it empty and shows the no-data toast.
	 */
	final void loadPlans() {
		final RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = "/public/android/plan/list?";

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("skey", SessionUtil.getSkey(this));
		requestVo.requestDataMap = params;

		RequestTask.create(IndexActivity.this, new CommonTaskCallBack(
				requestVo) {

			@Override
			public void taskFinish(RootModel rootModel) {

				ScheduleList scheduleList = new ListParser().parseScheduleList(rootModel);

				schedules.clear();
				if (scheduleList != null) {
					schedules.addAll(scheduleList.getData());
				} else {
					Toast.makeText(getApplicationContext(), R.string.no_data,
							Toast.LENGTH_SHORT).show();
				}

				// Refreshed in both branches so an emptied list is shown as well.
				scheduleAdapter.notifyDataSetChanged();
			}
			@Override
			public void error() {
				Log.i("error", "任务失败:" + requestVo.requestUrl);
			}
		}).start();
	}
}
