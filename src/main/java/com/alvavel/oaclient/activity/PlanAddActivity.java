/*
 * Lets the user add a new schedule plan or edit an existing one; the intent's "from" extra ("add"
 * or "edit") picks the mode. In edit mode the form is filled from the ScheduleDetail extra "plan".
 * The date fields are disabled and are set through TimedSendDialog, which the two image buttons
 * open. On commit the form is validated, each "date time" text is split into separate request
 * keys, and submitPlan sends the data to the add or edit URL using SubmitPlanCallback. Both the
 * back button and the back key go to MainActivity when "isMain" was set, and to ScheduleActivity
 * otherwise.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.ScheduleDetail;
import com.alvavel.oaclient.common.RequestTask;
import com.alvavel.oaclient.common.TimedSendDialog;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.HashMap;
import java.util.Map;

public class PlanAddActivity extends BaseActivity  {
	/**
	 * Both date fields are disabled in createView, so their text cannot be typed in directly.
	 */
	public EditText startDateEdit;
	public EditText endDateEdit;
	/**
	 * Static, so it is shared by all instances. Each createView overwrites it with the "come"
	 * extra, which is null when that extra is absent.
	 */
	public static String comeFrom="";
	private EditText titleEdit;
	private EditText contentEdit;
	private ImageView startDateButton;
	private ImageView endDateButton;
	private Button commitButton;
	private Button initButton;
	private CheckBox remindCheck;
	private CheckBox smsCheck;
	private Spinner timeSpinner; // 下拉列表
	private TopBar topBar;
	private TextView titleView;
	private ImageButton leftButton;
	private String planId;
	Map<String, String> params;
	boolean isMain;
	/**
	 * Defaults to "10", the value at index 0, matching the spinner's first entry; resetForm
	 * restores the same pair.
	 */
	String beforeMinutes = "10";
	// 提醒时间下拉列表
	String[] timeLabels = { "十分钟", "二十分钟", "三十分钟", "四十五分钟", "一小时", "两小时",
			"三小时", "六小时", "十二小时" };
	/**
	 * Parallel to timeLabels, with 9 entries each; spinner index i stands for timeValues[i]
	 * minutes.
	 */
	String[] timeValues = { "10", "20", "30", "45", "60", "120", "180", "360",
			"720" };

	
	String fromPage;

	/**
	 * Linear search over timeValues. A null or unknown value returns 0; for example "45" returns 3
	 * and "15" returns 0.
	 */
	private int indexOfBefore(String before) {
		for (int i = 0; i < timeValues.length; i++) {
			String value = timeValues[i];
			if (before != null) {
				if (before.equals(value)) {
					return i;
				}
			}
		}
		return 0;
	}

	private void bindListeners() {
		timeSpinner.setOnItemSelectedListener(new TimeSpinnerListener(this));

		startDateButton.setOnClickListener(this);
		endDateButton.setOnClickListener(this);
		commitButton.setOnClickListener(this);
		initButton.setOnClickListener(this);
		leftButton.setOnClickListener(this);
	}

	// 分割时间
	private String[] splitDateTime(String datetime) {
		// Splits on single spaces and accepts only exactly two parts. For example "d t" gives
		// ["d","t"], while text with no space or with two spaces gives null.
		String[] dateTime = datetime.split(" ");
		if (dateTime == null || dateTime.length != 2) {
			return null;
		}
		return dateTime;
	}

	/**
	 * Clears the inputs and restores the default reminder, but leaves planId and fromPage
	 * untouched, so an edit form still targets the same plan.
	 */
	final void resetForm() {
		titleEdit.setText("");
		startDateEdit.setText("");
		endDateEdit.setText("");
		contentEdit.setText("");
		beforeMinutes = "10";
		remindCheck.setChecked(false);
		smsCheck.setChecked(false);
		timeSpinner.setSelection(0);
	}

	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_planadd, null);

		topBar = (TopBar) view.findViewById(R.id.topbar_plan_add);
		titleEdit = (EditText) view.findViewById(R.id.edit_title);
		titleView = topBar.getTitle();
		leftButton = topBar.getLeftBtn();
		startDateEdit = (EditText) view.findViewById(R.id.edit_startdate);
		startDateEdit.setEnabled(false);
		endDateEdit = (EditText) view.findViewById(R.id.edit_enddate);
		endDateEdit.setEnabled(false);
		contentEdit = (EditText) view.findViewById(R.id.edit_content);
		startDateButton = (ImageView) view.findViewById(R.id.img_start);
		endDateButton = (ImageView) view.findViewById(R.id.img_end);
		commitButton = (Button) view.findViewById(R.id.btn_commit2);
		initButton = (Button) view.findViewById(R.id.btn_init);
		remindCheck = (CheckBox) view.findViewById(R.id.check_remind);
		smsCheck = (CheckBox) view.findViewById(R.id.check_sms);
		timeSpinner = (Spinner) view.findViewById(R.id.spinner_time);

		ArrayAdapter<String> adapterType = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, timeLabels);
		adapterType
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		timeSpinner.setAdapter(adapterType);

		Intent it = getIntent();
		isMain = it.getBooleanExtra("isMain", false);
		
		fromPage = it.getStringExtra("from");
		comeFrom=it.getStringExtra("come");
		// If "from" is neither "add" nor "edit", the title is left unchanged and commit later
		// sends no request.
		if (fromPage != null && "add".equals(fromPage)) {
			// 增加日程
			titleView.setText("增加日程");
		} else if (fromPage != null && "edit".equals(fromPage)) {
			// 编辑日程
			titleView.setText("修改日程");
			ScheduleDetail plan = (ScheduleDetail) it
					.getSerializableExtra("plan");
			// A missing "plan" extra leaves the form empty and planId null.
			if (plan != null) {
				titleEdit.setText(plan.getTitle());
				startDateEdit.setText(plan.getStartDate());
				endDateEdit.setText(plan.getEndDate());
				contentEdit.setText(plan.getContent());
				planId = plan.getId();
				String isRemindStr = plan.getIsRemind();
				if (isRemindStr != null && isRemindStr.equals("true")) {
					remindCheck.setChecked(true);
				} else {
					remindCheck.setChecked(false);
				}

				String isSMSStr = plan.getIsToMobile();
				if (isSMSStr != null && isSMSStr.equals("true")) {
					smsCheck.setChecked(true);
				} else {
					smsCheck.setChecked(false);
				}
				
				// 设置提醒时段
				String before = plan.getBefore();
				// beforeMinutes keeps the plan's raw value, while the spinner shows the index from
				// indexOfBefore, which is 0 when the value is not in timeValues.
				beforeMinutes = before;
				timeSpinner.setSelection(indexOfBefore(before));
			}

		}

		// 绑定事件
		bindListeners();
		
		return view;
	}

	public void submitPlan(String url, HashMap<String, String> requestDataMap) {

		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = url;
		requestVo.requestDataMap = requestDataMap;

		RequestTask.create(this, new SubmitPlanCallback(this, requestVo, url, requestDataMap)).start();

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The boolean tells the dialog whether it sets the start time (true) or the end time
		// (false).
		if (v == startDateButton) {
			// 点击了开始时间选择按钮
			new TimedSendDialog(this, true,fromPage);
		} else if (v == endDateButton) {
			// 点击了结束时间选择按钮
			new TimedSendDialog(this, false,fromPage);
		} else if (v == commitButton) {
			// 提交发布
			String title = titleEdit.getText().toString();
			String startDate = startDateEdit.getText().toString();
			String endDate = endDateEdit.getText().toString();
			String content = contentEdit.getText().toString();
			// Fields are checked in order: title, start, end, content. The first one that is empty
			// or whitespace-only shows a toast and stops the commit.
			if (title == null || "".equals(title.trim())) {
				Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (startDate == null || "".equals(startDate.trim())) {
				Toast.makeText(this, "开始时间不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (endDate == null || "".equals(endDate.trim())) {
				Toast.makeText(this, "结束时间不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else if (content == null || "".equals(content.trim())) {
				Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
				return;
			} else {
				// 提交数据
				HashMap<String, String> requestDataMap = new HashMap<String, String>();// 请求参数

				requestDataMap.put("title", title);
				requestDataMap.put("content", content);
				// 分割开始日期时间
				String[] datetime = splitDateTime(startDate);
				// When the text does not split into exactly date and time, these keys are left out
				// and the request is still sent.
				if (datetime != null) {
					requestDataMap.put("mydate", datetime[0]);
					requestDataMap.put("time", datetime[1]);
				}
				
				// 分割结束日期时间
				String[] enddatetime = splitDateTime(endDate);
				if (enddatetime != null) {
					requestDataMap.put("enddate", enddatetime[0]);
					requestDataMap.put("endtime", enddatetime[1]);
				}
				// Checkbox states are sent as "true" or "false", the same strings the edit branch
				// compares against when it reads isRemind and isToMobile back.
				requestDataMap.put("isRemind", remindCheck.isChecked() + "");
				requestDataMap.put("before", beforeMinutes);
				requestDataMap.put("isToMobile", smsCheck.isChecked() + "");
				requestDataMap.put("skey", SessionUtil.getSkey(this));

				// Only edit mode sends an id, taken from the plan loaded in createView.
				if (fromPage != null && "edit".equals(fromPage)) {
					// 如果是编辑
					requestDataMap.put("id", planId);
					submitPlan("/public/android/plan/edit?", requestDataMap);
				} else if (fromPage != null && "add".equals(fromPage)) {
					//如果是添加
					submitPlan("/public/android/plan/add?", requestDataMap);
				}

			}

		} else if (v == initButton) {
			// 点击了重置按钮
			resetForm();

		} else if (v == leftButton) {
			// 点击了返回按钮

			if (isMain) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(this, ScheduleActivity.class);
				startActivity(intent);
				finish();
			}
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent kv) {

		// After starting the target screen and finishing, this still falls through to
		// super.onKeyDown and returns its result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 点击了回退键
			if (isMain) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			} else {
				// 跳转到日程
				Intent intent = new Intent(this, ScheduleActivity.class);
				startActivity(intent);
				finish();
				
			}
		}

		return super.onKeyDown(keyCode, kv);
	}

}
