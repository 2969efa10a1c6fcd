/*
 * Shows a month calendar and requests that month's schedule entries from the server. bindViews
 * finds the views and decides which year and month are current: from initialDate when it is set,
 * otherwise from the calendar's own position. createView then fades the view in, attaches the top
 * bar, calendar and month-step listeners, each given this activity, and calls loadMonthPlans,
 * which sends the year and month with the session key and passes result handling to
 * MonthPlanCallback.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.Schedule;
import com.alvavel.oaclient.common.RequestTask;
import com.alvavel.oaclient.ui.widget.KCalendar;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日程安排
 * 
 */
public class ScheduleActivity extends BaseActivity {
	private ImageButton leftButton;
	private ImageButton rightButton;
	private RelativeLayout nextMonthBtn;
	private RelativeLayout lastMonthBtn;
	KCalendar calendar;
	private LinearLayout popupContainer;
	TextView monthTitle;
	private ImageButton rightLeftButton;
	private TopBar topBar;

	Map<String, Object> params;
	List<Schedule> schedules;

	/**
	 * When set, initialDate is a dash-separated year-month-day string used to open the calendar on
	 * that month and mark that day.
	 */
	String initialDate = null;
	String year;
	String month;

	/**
	 * 绑定控件
	 * 
	 */
	private void bindViews(View v) {
		popupContainer = (LinearLayout) v.findViewById(R.id.ll_popup);
		monthTitle = (TextView) v
				.findViewById(R.id.popupwindow_calendar_month);
		calendar = (KCalendar) v.findViewById(R.id.popupwindow_calendar);
		monthTitle.setText(new StringBuilder(calendar.getCalendarYear() + "年")
				.append(calendar.getCalendarMonth() + "月"));

		topBar = (TopBar) v.findViewById(R.id.topbar_schedule_cal);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		rightLeftButton = topBar.getRightLeftBtn();

		// 控制日历的前进和后退
		lastMonthBtn = (RelativeLayout) v
				.findViewById(R.id.popupwindow_calendar_last_month);
		nextMonthBtn = (RelativeLayout) v
				.findViewById(R.id.popupwindow_calendar_next_month);

		if (initialDate != null) {
			// 设置默认选中时间
			year = initialDate.substring(0, initialDate.indexOf("-"));
			month = initialDate.substring(initialDate.indexOf("-") + 1,
					initialDate.lastIndexOf("-"));
			monthTitle.setText(new StringBuilder(year + "年").append(month + "月"));
			calendar.showMonth(Integer.parseInt(year), Integer.parseInt(month));
			calendar.markDate(initialDate,
					R.drawable.calendar_date_focused);
		} else {
			// year and month are kept as strings because they go straight into the request
			// parameters.
			year = String.valueOf(calendar.getCalendarYear());
			month = String.valueOf(calendar.getCalendarMonth());
		}
	}

	/**
	 * 点击事件
	 */
	private void setListeners() {
		leftButton.setOnClickListener(new ScheduleLeftBtnListener(this));

		rightButton.setOnClickListener(new ScheduleRightBtnListener(this));

		rightLeftButton
				.setOnClickListener(new ScheduleRightLeftBtnListener(this));

		calendar.setOnCalendarClickListener(new CalendarClickListener(this));

		calendar.setOnCalendarDateChangedListener(new CalendarDateChangedListener(
				this));

		// 监听控件
		lastMonthBtn.setOnClickListener(new LastMonthListener(this));
		nextMonthBtn.setOnClickListener(new NextMonthListener(this));
	}

	@Override
	public View createView() {
		View view = this.getLayoutInflater().inflate(
				R.layout.activity_schedule_cal, null);

		view.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

		bindViews(view);
		setListeners();

		loadMonthPlans();

		return view;
	}

	public void loadMonthPlans() {
		// A fresh empty list replaces schedules on every load, so entries from a previously
		// requested month are not kept in this field.
		schedules = new ArrayList<Schedule>();// 保存日程安排
		RequestVo requestVo = new RequestVo();
		requestVo.context = ScheduleActivity.this;
		requestVo.requestUrl = "/public/android/plan/month?";
		HashMap<String, String> requestDataMap = new HashMap<String, String>();
		requestDataMap.put("skey", SessionUtil.getSkey(this));
		requestDataMap.put("y", year);
		// The month is sent exactly as stored, so a padded month taken from initialDate keeps its
		// leading zero.
		requestDataMap.put("m", month + "");
		requestVo.requestDataMap = requestDataMap;
		RequestTask.create(ScheduleActivity.this,
				new MonthPlanCallback(this, requestVo)).request();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Only the key-down event is consumed: it opens MainActivity, finishes this screen and
			// returns true; other keys fall through to the default handling.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				Intent intent = new Intent(ScheduleActivity.this,
						MainActivity.class);
				startActivity(intent);
				this.finish();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

}
