/*
 * Builds a dynamic workflow form screen that either starts a new flow or handles an existing step,
 * depending on the "do" intent extra. createView wires the views and posts an init or dispose
 * request through RequestTask. buildForm, which does nothing until flow is set, turns the flow's
 * field list into rows inside container, then adds next-user pickers, a location line, attachment
 * and photo lists and the action buttons. The shared map values collects every form value and
 * submission parameter as a list of strings keyed by field code or parameter name. onClick
 * validates it, and submitFlow adds routing, session, location and result entries before handing
 * it with the photo files to SubmitCallback.
 */
package com.alvavel.oaclient.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.c.a.b.d_2;
import com.c.a.b.f_2;
import com.c.a.b.g_2;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.form.FormBuilder;
import com.alvavel.oaclient.adapter.AttachAdapter2;
import com.alvavel.oaclient.adapter.AttachmentAdapter;
import com.alvavel.oaclient.adapter.FlowUserAdapter;
import com.alvavel.oaclient.adapter.ResultAdapter;
import com.alvavel.oaclient.bean.Attach;
import com.alvavel.oaclient.bean.Attachment;
import com.alvavel.oaclient.bean.Fields;
import com.alvavel.oaclient.bean.FlowModify;
import com.alvavel.oaclient.bean.FlowUser;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.bean.MailUserDept;
import com.alvavel.oaclient.bean.Options;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.WorkFlowResult;
import com.alvavel.oaclient.task.DataLoader;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.http.HttpClient;
import com.alvavel.oaclient.util.AppConstants;
import com.alvavel.oaclient.util.CloudOAApp;
import com.alvavel.oaclient.util.DateUtil;
import com.alvavel.oaclient.util.IdGenerator;
import com.alvavel.oaclient.util.SessionUtil;
import com.alvavel.oaclient.util.StorageUtil;
import com.alvavel.oaclient.util.StringUtil;
import com.alvavel.oaclient.view.MyListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WorkFlowDisActivity extends BaseActivity {

	// 自动生成的id
	IdGenerator idGenerator;
	/**
	 * Passed together with imageOptions to FormBuilder.buildOpinionView when a textarea field
	 * carries the macro_opinion macro code.
	 */
	protected g_2 imageLoader = g_2.a();
	/**
	 * Built once in createView through a builder chain and only read afterwards.
	 */
	private d_2 imageOptions;
	/**
	 * Constructed in createView over container and values, so the views it adds and the values it
	 * writes land in the same layout and map as this activity's own.
	 */
	private FormBuilder formBuilder;
	DataLoader loader;
	String flowTitle;

	// 返回按钮
	private ImageButton leftButton;
	private ImageButton rightButton;
	private TextView titleView;
	private TopBar topBar;
	// 标题
	private EditText titleEdit;
	private TextView flowNameView;

	LinearLayout container;
	/**
	 * Only the exact string "dispose" selects the handling mode; null or any other value is
	 * treated as starting a new flow.
	 */
	String action; // 表单的类型
	/**
	 * buildForm returns without building anything while this is null; submitFlow, initAttachments,
	 * requestMultiDept and the return action all dereference it.
	 */
	FlowModify flow;
	Handler handler;
	/**
	 * String flags read by key: isSms, isMobileCamera, canDecline, canReturn, flagXorRadiate and
	 * isMobileLocation. addSmsCheckbox calls containsKey on it, so it must be set before buildForm
	 * runs.
	 */
	Map<String, Object> flowParams;
	List<Attachment> attachments;
	MyListView attachListView;
	/**
	 * Filled from flow.getWorkFlowResultList only when a light flow is opened in dispose mode, and
	 * shown through resultAdapter.
	 */
	private List<WorkFlowResult> resultList;
	private ResultAdapter resultAdapter;
	/**
	 * Found in the layout only in dispose mode; buildForm touches it only in that mode too.
	 */
	private MyListView resultListView;
	private LinearLayout resultLayout;
	/**
	 * Its text is sent as the single cwsWorkflowResult entry on every submit, even when
	 * resultLayout is hidden.
	 */
	private EditText resultEdit;

	/**
	 * Taken from flow in buildForm; countEmptyFields and hasSameLevelBefore read it, and both
	 * tolerate it being null.
	 */
	List<Fields> fieldList;

	// 拍照图片目录
	private String captureDir;
	// 拍照文件名
	private String captureName;

	/**
	 * The application-wide client from CloudOAApp, shared rather than created per screen.
	 */
	private LocationClient locationClient;
	/**
	 * submitFlow reads latitude, longitude and address from this static object, so a submit before
	 * any fix sends the values of a default-constructed BDLocation.
	 */
	public static BDLocation location = new BDLocation();
	/**
	 * Static so the static showLocationResult can reach it; startLocating assigns it.
	 */
	private static TextView locationText;

	EditText nextUserEdit;
	/**
	 * Filled from a 301 result when ccUsers is null; submitFlow sends each entry's name as one
	 * nextUsers value.
	 */
	List<MailUser> nextUsers;

	EditText ccUserEdit;
	/**
	 * When non-null, a 301 result updates this list and ccUserEdit instead of nextUsers.
	 */
	List<MailUser> ccUsers;

	AttachAdapter2 photoAdapter;
	MyListView photoListView;
	/**
	 * Set once addNextUserSection shows the branch pickers; it makes the approve and submit
	 * actions gather picked users and require at least one.
	 */
	private boolean multiNext;

	Map<String, Object> cache = new HashMap<String, Object>();

	/**
	 * Maps an internal action name to how many users were picked for it; only its keys are used,
	 * joined into XorNextActionInternalNames on submit.
	 */
	Map<String, Integer> selectedCounts = new HashMap<String, Integer>();
	/**
	 * Manual-select user lists keyed by the user's internal name; the same list object is also
	 * stored in userMapByName under the field name.
	 */
	Map<String, List> userMapByInternalName;
	Map<String, List> userMapByName;
	/**
	 * Users picked for buttonSelect fields; a 201 result replaces its content with the newly
	 * picked user unless one with the same name is already present.
	 */
	List<MailUser> customers;

	/**
	 * Central submission map. Every entry is a list, and countEmptyFields reads only element 0, so
	 * each field seeds a one-element list.
	 */
	HashMap<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();

	/**
	 * Counts automatically selected next users plus, on each approve or submit click, every
	 * manually picked user; it is never reset, so repeated clicks keep adding.
	 */
	int selectedCount;

	String mailTitle;
	String defaultText = "";

	/**
	 * Inputs get textIdBase + fieldIndex and buttons or icons get buttonIdBase + fieldIndex; the
	 * fourth field, for example, uses 1003 and 2003.
	 */
	private int textIdBase = 1000;
	private int buttonIdBase = 2000;
	/**
	 * Incremented once per field in buildForm after addFieldView returns, and never reset, so the
	 * first field sees 0.
	 */
	private int fieldIndex = 0;
	List<Attach> photos;
	/**
	 * Radio buttons take radioIdBase + option index, restarting at 3000 for each radio field.
	 */
	int radioIdBase = 3000;
	private AttachmentAdapter attachAdapter;
	/**
	 * White foreground span applied to the "不能为空" error text shown on required empty inputs.
	 */
	ForegroundColorSpan errorSpan = new ForegroundColorSpan(Color.WHITE);
	Dialog dialog = null;
	/**
	 * Background given to inputs that the field marks as not editable.
	 */
	private int disabledColor = Color.parseColor("#f8f8f8");
	Map<String, Object> extraParams;
	/**
	 * Replaced by the "type" intent extra in createView; "1" selects the free-transfer editor in
	 * addNextUserSection and the free-dispose URL in submitFlow. submitFlow calls equals on it, so
	 * it must not be null there.
	 */
	private String flowType = "2";
	private String flowCode = "";

	/**
	 * Wraps the relative URL and parameters in a RequestVo and runs them through RequestTask;
	 * RequestCallback receives the same URL and map, so it can rebuild or repeat the request.
	 */
	private void postRequest(String requestUrl,
			HashMap<String, String> requestDataMap) {
		RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = requestUrl;
		requestVo.requestDataMap = requestDataMap;
		RequestTask task = RequestTask.build(this, new RequestCallback(
				this, requestVo, requestUrl, requestDataMap));
		task.execute();
	}

	/* 增加多部门选择框 */
	private void addDeptChooser(List<MailUserDept> deptList) {
		// Builds one row titled "请选择您所在的部门" with a vertical radio group of the user's departments,
		// shown instead of the normal form when the flow reports several departments.
		LayoutInflater inflater = LayoutInflater.from(this);
		int resId = R.layout.linear_comm;
		View view = inflater.inflate(resId, null);
		LinearLayout linearInfo = (LinearLayout) view
				.findViewById(R.id.linear_comm_info);
		// The row id comes from the fixed key "layout_multiDept", so repeated calls give rows the
		// same id.
		int id = idGenerator.generateId("layout_multiDept");
		linearInfo.setId(id);
		TextView fieldTitle = (TextView) linearInfo
				.findViewById(R.id.text_comm);
		fieldTitle.setText("请选择您所在的部门");

		RadioGroup radioGroup = new RadioGroup(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		radioGroup.setLayoutParams(params);
		radioGroup.setOrientation(RadioGroup.VERTICAL);
		// A null or empty list still adds the titled row, only with no choices.
		if (deptList != null && deptList.size() > 0) {
			for (int i = 0; i < deptList.size(); i++) {
				MailUserDept dept = deptList.get(i);
				RadioButton rb = new RadioButton(this);
				// Button ids start at 100, so the group's change events carry 100 + list index;
				// the department code travels separately in the tag.
				rb.setId(i + 100);
				rb.setLayoutParams(params);
				rb.layout(20, 0, 0, 0);
				rb.setText(dept.getDeptName());
				rb.setTag(dept.getDeptCode());
				rb.setTextSize(16);
				rb.setTextColor(getResources().getColor(R.color.flow_title));
				radioGroup.addView(rb);
			}
		}
		// DeptCheckListener handles each change; requestMultiDept is the method that sends a
		// chosen department code.
		radioGroup.setOnCheckedChangeListener(new DeptCheckListener(this));
		linearInfo.addView(radioGroup);
		container.addView(linearInfo);
	}

	/**
	 * Shows nothing for a null or empty list. Otherwise the users appear in a list inside a dialog
	 * stored in the dialog field, and the confirm button hands the list and key to
	 * NextUserOkListener.
	 */
	private void showNextUserDialog(List<FlowUser> userList, String key) {
		if (userList != null && userList.size() > 0) {
			ListView listView = new ListView(this);
			// A zero cache colour hint keeps the list background transparent while it scrolls
			// inside the dialog.
			listView.setCacheColorHint(0);
			listView.setFocusable(false);
			listView.setFocusableInTouchMode(false);
			FlowUserAdapter adapter = new FlowUserAdapter(userList, this);
			listView.setAdapter(adapter);
			dialog = new AlertDialog.Builder(this).setTitle("下一步处理人")
					.setView(listView)
					.setPositiveButton("确定", new NextUserOkListener(this,
							userList, key)).create();
			// DialogKeyListener receives the dialog's key events, such as the back key.
			dialog.setOnKeyListener(new DialogKeyListener(this));
			dialog.show();
		}
	}

	/* 判断之前是否有同一级别的字段，用于checkbox的级别标题不重复显示 */
	private boolean hasSameLevelBefore(int i, Fields fields) {
		// Scans every earlier field of any type, not only checkboxes, comparing level strings;
		// with fields at levels A, B, A, index 2 finds index 0 and returns true. buildForm uses
		// this so only the first checkbox row of a level shows its title.
		for (int j = i - 1; j >= 0; j--) {
			Fields former = fieldList.get(j);
			if (former.getLevel().equals(fields.getLevel())) {
				return true;
			}
		}
		return false;
	}

	public static void showLocationResult(String locationString) {
		// Does nothing until startLocating has created the location line; a null address gives the
		// plain success text.
		if (locationText != null) {
			if (locationString == null) {
				locationText.setText("定位成功");
			} else {
				locationText.setText("定位成功，附近位置：" + locationString);
			}
		}
	}

	/**
	 * Users are matched by name only, with a linear scan; realName is ignored.
	 */
	private boolean containsUser(List<MailUser> list, MailUser user) {
		for (MailUser e : list) {
			if (e.name.equals(user.name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Produces spinner labels for a field's options, or null when there are none. A flat list is
	 * assumed when the first option has no parentCode; otherwise options whose parentCode equals
	 * the first option's deptCode get a leading space. For example, A with code D1, B under D1 and
	 * C under D2 give "A", " B", "C".
	 */
	private String[] buildOptionLabels(Fields fields) {
		List<Options> options = fields.getOptions();
		if (options != null && options.size() > 0) {
			String[] labels = new String[options.size()];
			// Only the first option decides the mode; in the indented branch every option's
			// parentCode must be non-null, because equals is called on it.
			if (options.get(0).parentCode == null
					|| "".equals(options.get(0).parentCode)) {
				for (int i = 0; i < options.size(); i++) {
					labels[i] = options.get(i).deptName;
				}
			} else {
				String space = " ";
				String parent = "";
				for (int i = 0; i < options.size(); i++) {
					parent = options.get(i).parentCode;
					if (i == 0) {
						// The first option becomes level 0; its direct children get num 1, and the
						// inner loop runs num times.
						options.get(0).num = 0;
						labels[0] = options.get(0).deptName;
					}
					if (0 < i) {
						String prevParent = options.get(0).deptCode;
						if (parent.equals(prevParent)) {
							options.get(i).num = options.get(0).num + 1;
							for (int j = 0; j < options.get(i).num; j++) {
								labels[i] = space;
							}
							labels[i] += options.get(i).deptName;
						} else {
							labels[i] = options.get(i).deptName;
						}
					}
				}
			}
			return labels;
		} else {
			return null;
		}
	}

	/**
	 * 动态构造表单
	 */
	final void buildForm() {
		// params is reused later for the photo list's margins.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// With no flow loaded, nothing is added to the container.
		if (flow != null) {

			boolean isLight = flow.isLight();

			// In dispose mode the label shows the flow type name. Light flows also show the
			// earlier results list from the flow, and other flows hide it.
			if (action != null && "dispose".equals(action)) {
				String flowTypeName = flow.getFlowTypeName();
				flowNameView.setText(flowTypeName + "：");

				if (isLight) {
					resultLayout.setVisibility(View.VISIBLE);
					resultList = new ArrayList<WorkFlowResult>();
					resultList = flow.getWorkFlowResultList();
					resultAdapter = new ResultAdapter(resultList, this);
					resultListView.setAdapter(resultAdapter);
				} else {
					resultLayout.setVisibility(View.GONE);
				}

			} else {
				// When starting a flow, a light flow hides the title input so submitFlow falls
				// back to the flow's own title; other flows prefill the input with that title.
				if (isLight) {
					flowNameView.setText("流程标题:");
					titleEdit.setVisibility(View.GONE);
					resultLayout.setVisibility(View.VISIBLE);
				} else {
					resultLayout.setVisibility(View.GONE);
					titleEdit.setText(flow.getCwsWorkflowTitle());
					flowNameView.setText("流程标题");
				}
			}

			// Added first, so the SMS row appears above all field rows.
			addSmsCheckbox();

			// 流程字段
			fieldList = flow.getFieldList();

			// Each field gets a linear_comm row with id "layout_" plus its code. Checkbox rows are
			// titled by level, and that title is hidden when an earlier field shares the level;
			// all other rows are titled by the field title.
			if (fieldList != null) {
				for (int i = 0, len = fieldList.size(); i < len; i++) {
					Fields field = fieldList.get(i);
					LayoutInflater inflater = LayoutInflater.from(this);
					int resId = R.layout.linear_comm;
					View view = inflater.inflate(resId, null);
					LinearLayout linearInfo = (LinearLayout) view
							.findViewById(R.id.linear_comm_info);
					int id = idGenerator.generateId("layout_"
							+ field.getCode());
					linearInfo.setId(id);
					if (field.getType().equals("checkbox")) {
						if (!hasSameLevelBefore(i, field)) {
							TextView fieldTitle = (TextView) view
									.findViewById(R.id.text_comm);
							fieldTitle.setText(field.getLevel());
						} else {
							TextView fieldTitle = (TextView) view
									.findViewById(R.id.text_comm);
							fieldTitle.setText(field.getLevel());
							fieldTitle.setVisibility(View.GONE);
						}
					} else {
						TextView fieldTitle = (TextView) view
								.findViewById(R.id.text_comm);
						fieldTitle.setText(field.getTitle());
					}
					// Macro fields are built by their macro type with isMacro set, which makes
					// text-like widgets prefer the display text over the raw value.
					if (field.getType().equals("macro")) {
						addFieldView(field.getMacroType(), field, linearInfo,
								true);
					} else {
						addFieldView(field.getType(), field, linearInfo, false);
					}
					// The increment comes after addFieldView, so ids computed inside it use this
					// field's zero-based position.
					fieldIndex++;
					// Hidden rows are still added and their values still seeded, so they are
					// submitted like visible ones.
					if (field.isHidden()) {
						linearInfo.setVisibility(View.GONE);
					}
					container.addView(linearInfo);
				}

				// This second pass runs only once every row is in the container, so FormBuilder is
				// handed codes of views that already exist. getMacroCode must be non-null for
				// every field, because equals is called on it.
				if (fieldList.size() > 0) {

					for (Fields field : fieldList) {

						// A calculator field seeds values with its current value when that is
						// non-blank, and asks FormBuilder to wire its formula with the rounding
						// flag and digit count.
						if (field.getType().equals("CALCULATOR")) {
							ArrayList<String> values = new ArrayList<String>();
							String fieldValue = field.getValue();
							if (fieldValue != null
									&& !fieldValue.trim().equals("")) {
								values.add(fieldValue);
								this.values.put(field.getCode(), values);
							}
							if (field.getFormula() != null
									&& !field.getFormula().trim().equals("")) {
								String formula = field.getFormula();
								String code = field.getCode();
								String isroundto5 = field.getIsroundto5();
								String digit = field.getDigit();
								formBuilder.calculate(formula, code, isroundto5,
										digit, idGenerator);
							}
						}

						// lowerToUpper fields are wired only when both the code and the
						// description are non-blank.
						if (field.getMacroCode().equals("lowerToUpper")) {
							String code = field.getCode();
							String desc = field.getDesc();
							if (code != null && !code.trim().equals("")
									&& desc != null && !desc.trim().equals("")) {
								formBuilder.lowerToUpper(desc, code, idGenerator);
							}
						}
					}

				}
			}

			// 判断是否有多部门
			List<MailUserDept> deptList = flow.getMutilDepts();
			// With no department list the full form follows; with departments only the chooser is
			// added, and the attachment list is created but not placed in the container.
			if (deptList == null || deptList.size() <= 0) {
				addNextUserSection();
				// 定位
				startLocating();
				// 附件
				initAttachments();
				// attachListView has just been created by initAttachments, which must run before
				// this addView.
				container.addView(attachListView);

				// onActivityResult sets photo adapters on this view, so it exists only after this
				// branch has run.
				photoListView = new MyListView(this);
				params.setMargins(15, 0, 0, 0);
				photoListView.setLayoutParams(params);
				container.addView(photoListView);

				// In dispose mode, the status "未提交" gets the submit buttons and any other status
				// gets approve, refuse and return. Starting a flow always gets the submit buttons.
				if (action != null && "dispose".equals(action)) {
					String status = flow.getStatus();
					if (status != null && "未提交".equals(status)) {
						addDisposeButtons();
					} else {
						addActionButtons();
					}

				} else {
					addDisposeButtons();
				}

			} else {
				addDeptChooser(flow.getMutilDepts());
				initAttachments();
			}

		}
	}

	private void addSmsCheckbox() {
		// The row is skipped only when isSms is exactly "false"; a missing key still shows it.
		if (flowParams.containsKey("isSms")) {
			String isSms = (String) flowParams.get("isSms");
			if (isSms.equals("false")) {
				return;
			}
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.checkbox_rel, null);
		CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_comm);
		// The box starts checked and disabled, and isToMobile is seeded with "true", so the
		// reminder is always requested while the row is shown.
		checkBox.setChecked(true);

		ArrayList<String> isToMobile = new ArrayList<String>();
		isToMobile.add("true");
		WorkFlowDisActivity.this.values.put("isToMobile", isToMobile);

		checkBox.setEnabled(false);
		TextView checkText = (TextView) view.findViewById(R.id.check_text);
		checkText.setText("短信提醒");
		container.addView(view);

		checkBox.setOnCheckedChangeListener(new SmsCheckListener(this));
	}

	final void submitFlow(String op) {
		// 提交流程
		String postUrl = SessionUtil.getServerAddress(this)
				+ "/public/flow_dispose_do.jsp";

		String disposeFreeUrl = postUrl;
		if (flowType.equals("1")) {
			disposeFreeUrl = SessionUtil.getServerAddress(this)
					+ "/public/flow_dispose_free_do.jsp";
		}

		ArrayList<String> ft4s = new ArrayList<String>();

		ArrayList<String> orders = new ArrayList<String>();
		ArrayList<String> expire_hours = new ArrayList<String>();

		int orderindex = 1;
		// Each next user adds one entry to three parallel lists; two users u1 and u2 give
		// nextUsers [u1, u2], orders ["1", "1"] and expireHours ["0", "0"].
		for (MailUser user : nextUsers) {
			Log.i("WorkFlowDisActivity nextUser=", user.realName);
			ft4s.add(user.name);
			orders.add("1");
			expire_hours.add("0");
			orderindex += 1;
		}
		WorkFlowDisActivity.this.values.put("nextUsers", ft4s);
		WorkFlowDisActivity.this.values.put("orders", orders);
		WorkFlowDisActivity.this.values.put("expireHours", expire_hours);

		ArrayList<String> ops = new ArrayList<String>();
		ArrayList<String> skeys = new ArrayList<String>();
		ArrayList<String> myActionIds = new ArrayList<String>();
		ArrayList<String> actionIds = new ArrayList<String>();
		ArrayList<String> flowIds = new ArrayList<String>();
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> isUseMsgs = new ArrayList<String>();

		ops.add(op);
		skeys.add(SessionUtil.getSkey(this));
		myActionIds.add(flow.getMyActionId());
		actionIds.add(flow.getActionId());
		flowIds.add(flow.getFlowId());
		// isShown is false when the input or an ancestor is hidden, as for a light flow, so the
		// flow's stored title is sent instead.
		if (titleEdit.isShown()) {
			titles.add(titleEdit.getText().toString());
		} else {
			titles.add(flow.getCwsWorkflowTitle());
		}
		isUseMsgs.add("true");

		WorkFlowDisActivity.this.values.put("op", ops);
		WorkFlowDisActivity.this.values.put("skey", skeys);
		WorkFlowDisActivity.this.values.put("myActionId", myActionIds);
		WorkFlowDisActivity.this.values.put("actionId", actionIds);
		WorkFlowDisActivity.this.values.put("flowId", flowIds);
		WorkFlowDisActivity.this.values.put("cwsWorkflowTitle", titles);
		WorkFlowDisActivity.this.values.put("isUseMsg", isUseMsgs);

		ArrayList<String> mylatitude = new ArrayList<String>();
		ArrayList<String> mylontitude = new ArrayList<String>();
		ArrayList<String> mylocation = new ArrayList<String>();
		// Values come from the static location, so they reflect the last fix that replaced it.
		mylatitude.add(String.valueOf(location.getLatitude()));
		mylontitude.add(String.valueOf(location.getLongitude()));
		mylocation
				.add(location.getAddrStr() != null ? location.getAddrStr() : "");

		WorkFlowDisActivity.this.values.put("cws_latitude", mylatitude);
		WorkFlowDisActivity.this.values.put("cws_lontitude", mylontitude);
		WorkFlowDisActivity.this.values.put("cws_address", mylocation);

		ArrayList<String> cwsWorkflowResult = new ArrayList<String>();
		cwsWorkflowResult.add(String.valueOf(resultEdit.getText()));
		WorkFlowDisActivity.this.values
				.put("cwsWorkflowResult", cwsWorkflowResult);

		// 附件按文件名对应文件
		Map<String, File> attMaps = new HashMap<String, File>();
		// Photo files are keyed by the text after the last "/"; for example "/sd/cap/123.jpg"
		// becomes "123.jpg". Two photos with the same file name keep only the later one.
		if (photos != null && photos.size() != 0) {
			for (int i = 0; i < photos.size(); i++) {
				String un = photos.get(i).getName()
						.substring(photos.get(i).getName().lastIndexOf("/") + 1);
				attMaps.put(un, new File(photos.get(i).getName().toString()));
			}
		}
		// SubmitCallback receives the URL, the files and the op; the parameters themselves stay in
		// values, which is filled above.
		RequestTask task = RequestTask.build(this, new SubmitCallback(this,
				disposeFreeUrl, attMaps, op));
		task.execute();
	}

	/**
	 * Adds the handling buttons. Each button carries a tag string that onClick dispatches on, so a
	 * tag must stay in step with the string compared there.
	 */
	final void addActionButtons() {
		View commButton = LayoutInflater.from(this).inflate(
				R.layout.common_button, null);
		LinearLayout buttonLinear = (LinearLayout) commButton
				.findViewById(R.id.common_btn_linear);
		String isMobileCamera = (String) flowParams.get("isMobileCamera");
		// The camera button is shown when the flag is missing or exactly "true".
		if (isMobileCamera == null || isMobileCamera.equals("true")) {
			Button photoButton = (Button) commButton
					.findViewById(R.id.photo_btn);
			photoButton.setVisibility(View.VISIBLE);
			photoButton.setTag("capture");
			photoButton.setOnClickListener(this);
		}
		Button agreeButton = (Button) commButton.findViewById(R.id.agree_btn);
		agreeButton.setVisibility(View.VISIBLE);
		// The tag "arrge" is the exact string onClick compares for the approve action.
		agreeButton.setTag("arrge");
		agreeButton.setOnClickListener(this);

		boolean showRefuBtn = true;
		// Refuse is hidden only when canDecline is exactly "false".
		if (flowParams.containsKey("canDecline")) {
			String canDecline = (String) flowParams.get("canDecline");
			if ("false".equals(canDecline)) {
				showRefuBtn = false;
			}
		}
		
		if (showRefuBtn) {
			Button refuButton = (Button) commButton
					.findViewById(R.id.refuse_btn);
			refuButton.setVisibility(View.VISIBLE);
			refuButton.setTag("refuse");
			refuButton.setOnClickListener(this);
		}

		// 可经过配置改变是否显示返回按钮
		boolean returnVisible = false;
		// Return is hidden only when canReturn is exactly "false"; a missing key shows it.
		if (flowParams.containsKey("canReturn")) {
			String canReturn = (String) flowParams.get("canReturn");
			if ("false".equals(canReturn)) {
				returnVisible = false;
			} else {
				returnVisible = true;
			}
		} else {
			returnVisible = true;
		}
		if (returnVisible) {
			Button backButton = (Button) commButton.findViewById(R.id.back_btn);
			backButton.setVisibility(View.VISIBLE);
			backButton.setTag("return");
			backButton.setOnClickListener(this);
		}

		// The button row is detached from its inflated parent first, because Android refuses to
		// add a view that already has a parent.
		ViewGroup viewGroup = (ViewGroup) buttonLinear.getParent();
		viewGroup.removeView(buttonLinear);
		buttonLinear.setGravity(Gravity.CENTER_HORIZONTAL);
		container.addView(buttonLinear);
	}

	/**
	 * Adds the camera button and a submit button tagged "post", which onClick validates and
	 * submits with op "finish".
	 */
	final void addDisposeButtons() {
		View commButton = LayoutInflater.from(this).inflate(
				R.layout.common_button2, null);
		LinearLayout buttonLinear = (LinearLayout) commButton
				.findViewById(R.id.common_dispose_linear);

		Button photoButton = (Button) commButton
				.findViewById(R.id.dispose_photo_btn);
		photoButton.setVisibility(View.VISIBLE);
		photoButton.setTag("capture");
		photoButton.setOnClickListener(this);

		Button submitButton = (Button) commButton
				.findViewById(R.id.dispose_submit_btn);
		submitButton.setVisibility(View.VISIBLE);
		submitButton.setTag("post");
		submitButton.setOnClickListener(this);

		// The row is detached from its inflated parent before being added, for the same reason as
		// in addActionButtons.
		ViewGroup viewGroup = (ViewGroup) buttonLinear.getParent();
		viewGroup.removeView(buttonLinear);
		buttonLinear.setGravity(Gravity.CENTER_HORIZONTAL);
		container.addView(buttonLinear);
	}

	private void initAttachments() {
		// Creates a fresh list view on each call, while the adapter is built only the first time
		// and is then reused.
		attachListView = new MyListView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(15, 0, 0, 0);
		attachments = flow.getFileList();

		// With no file list, the view keeps no adapter and no layout params, but it still gets the
		// item click listener.
		if (attachments != null) {
			attachListView.setLayoutParams(params);
			if (attachAdapter == null) {
				attachAdapter = new AttachmentAdapter(attachments, this);
			}
			attachListView.setAdapter(attachAdapter);
		}
		attachListView.setOnItemClickListener(new AttachItemClickListener(this));
	}

	final void addNextUserSection() {
		// Builds the next-user area. For flowType "1" it is a single "转交给" row with a text field
		// and a picker button. Otherwise the flow's users are grouped under branch titles, with at
		// most two users per row.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// This free-transfer branch returns at once, so multiNext stays false and the branch
		// pickers are skipped.
		if ("1".equals(flowType)) {
			LayoutInflater inflater = LayoutInflater.from(this);
			int resId = R.layout.linear_comm;
			View view = inflater.inflate(resId, null);
			LinearLayout linearInfo = (LinearLayout) view
					.findViewById(R.id.linear_comm_info);
			TextView fieldTitle = (TextView) linearInfo
					.findViewById(R.id.text_comm);
			fieldTitle.setText("转交给");

			EditText editText = (EditText) inflater.inflate(
					R.layout.edittext_comm, null).findViewById(
					R.id.edit_common);
			linearInfo.addView(editText);
			nextUserEdit = editText;
			nextUserEdit.setOnClickListener(new TransferClickListener(this));
			inflater = LayoutInflater.from(this);
			View commButton = inflater.inflate(R.layout.image_button_common,
					null);
			ImageButton imageButton = (ImageButton) commButton
					.findViewById(R.id.imageButton_common);
			linearInfo.addView(imageButton);
			container.addView(linearInfo);
			imageButton.setOnClickListener(new TransferButtonListener(this,
					editText));
			return;
		}

		boolean isRadiate = false;
		// Only the exact string "true" turns on radiate mode, which disables pre-checking and role
		// de-duplication below.
		String flagXorRadiateStr = (String) flowParams.get("flagXorRadiate");
		if (flagXorRadiateStr != null) {
			isRadiate = flagXorRadiateStr.equals("true");
		}

		List<FlowUser> userList = flow.getUserList();
		if (userList != null && userList.size() > 0) {
			// 下一步处理人标题
			TextView textShow = (TextView) (LayoutInflater
					.from(WorkFlowDisActivity.this).inflate(
							R.layout.textview_comm, null))
					.findViewById(R.id.text_comm2);
			textShow.setText("下一步转交给");
			multiNext = true;
			container.addView(textShow);

			Map<String, Object> map = new HashMap<String, Object>();
			boolean newActionLine = false;
			// The first user's branch title is shown before the loop, so the loop adds titles only
			// when the title changes.
			String lastActionTitle = userList.get(0).getActionTitle();

			// 添加分支标题
			TextView textShow1 = (TextView) (LayoutInflater
					.from(WorkFlowDisActivity.this).inflate(
							R.layout.textview_comm, null))
					.findViewById(R.id.text_comm2);
			textShow1.setText(lastActionTitle);
			container.addView(textShow1);
			// 分支选择人容器
			LinearLayout layoutV = new LinearLayout(this);
			layoutV.setLayoutParams(params);
			layoutV.setPadding(7, 0, 5, 0);
			layoutV.setGravity(Gravity.CENTER_VERTICAL);
			layoutV.setOrientation(LinearLayout.HORIZONTAL);
			container.addView(layoutV);

			int size = userList.size();
			int i = 0;
			int checkCounts = 0;
			// Titles A, A, A, B give title A, a row with the first two users, a row with the
			// third, then title B and a row with the fourth.
			for (; i < size; i++) {
				FlowUser user = userList.get(i);
				String actionTitle = user.getActionTitle();
				// 添加新分支
				if (!actionTitle.equals(lastActionTitle)) {
					lastActionTitle = actionTitle;

					TextView textShow2 = (TextView) (LayoutInflater.from(
							WorkFlowDisActivity.this).inflate(
							R.layout.textview_comm, null))
							.findViewById(R.id.text_comm2);
					textShow2.setText(lastActionTitle);
					container.addView(textShow2);
					newActionLine = true;
				}
				// 另起一行
				if (newActionLine) {
					newActionLine = false;
					checkCounts = 0;
					// 分支选择人容器
					layoutV = new LinearLayout(this);
					layoutV.setLayoutParams(params);
					layoutV.setPadding(7, 0, 5, 0);
					layoutV.setGravity(Gravity.CENTER_VERTICAL);
					layoutV.setOrientation(LinearLayout.HORIZONTAL);
					container.addView(layoutV);
				}
				// 添加多选框
				LinearLayout tempLayout = new LinearLayout(
						WorkFlowDisActivity.this);
				// Each checkbox cell is 300 pixels wide with 10-pixel margins.
				LinearLayout.LayoutParams wrapFill = new LinearLayout.LayoutParams(
						300, ViewGroup.LayoutParams.WRAP_CONTENT);
				wrapFill.setMargins(10, 10, 10, 10);
				tempLayout.setLayoutParams(wrapFill);
				tempLayout.setGravity(Gravity.CENTER_VERTICAL);

				checkCounts++;

				// A manual-select user gets an editable name field and an add button instead of a
				// checkbox.
				if (user.getValue().equals(AppConstants.MANUAL_SELECT_VALUE)) {

					LayoutInflater inflater = LayoutInflater.from(this);
					EditText editText = (EditText) inflater.inflate(
							R.layout.edittext_comm, null).findViewById(
							R.id.edit_common);
					editText.setTextAppearance(this, R.style.text_style_wfill);
					layoutV.addView(editText);

					List<MailUser> mailUsers = new ArrayList<MailUser>();
					// 输入框自动填充姓名
					String internalName = user.getActionUserName();
					String realName = user.getActionUserRealName();
					// Preset internal and real names are paired by position; "a,b" with "Ann,Bob"
					// gives two users, and the field shows "Ann,Bob". Both strings must be
					// non-null, and realName needs at least as many comma parts.
					String[] internalNameTemp = internalName.split(",");
					String[] realNameTemp = realName.split(",");
					if (internalName != null && !"".equals(internalName)) {
						for (int n = 0; n < internalNameTemp.length; n++) {
							MailUser mailUser = new MailUser();
							mailUser.name = internalNameTemp[n];
							mailUser.realName = realNameTemp[n];
							mailUsers.add(mailUser);
						}
						editText.setText(realName);
					}
					// The same list object goes into both maps, so edits made through the click
					// and add listeners show in both; onClick reads these maps on approve or
					// submit.
					userMapByInternalName.put(user.getInternalname(), mailUsers);
					userMapByName.put(user.getName(), mailUsers);
					editText.setOnClickListener(new UserTextClickListener(
							this, editText, mailUsers));
					ImageButton imageButton = new ImageButton(this);
					imageButton
							.setBackgroundResource(R.drawable.button_query);
					imageButton.setLayoutParams(new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, 0.0F));
					imageButton.setImageResource(R.drawable.adduser);
					imageButton.setOnClickListener(new AddUserListener(this,
							mailUsers, editText));
					layoutV.addView(imageButton);
				} else {
					LayoutInflater inflater = LayoutInflater.from(this);
					View view = inflater.inflate(R.layout.checkbox_comm, null);
					CheckBox checkBox = (CheckBox) view
							.findViewById(R.id.checkbox_comm);
					checkBox.setText(user.getRealName());

					// Outside radiate mode, a non-selectable user or a sole user is checked and
					// locked. That user's value is appended under the user's name key, and both
					// selectedCount and the per-internal-name count go up.
					if (!isRadiate) {
						if (!user.isSelectable() || userList.size() == 1) {
							checkBox.setChecked(true);
							checkBox.setEnabled(false);
							selectedCount++;
							if (WorkFlowDisActivity.this.values
									.containsKey(user.getName())) {
								ArrayList<String> tempValues = WorkFlowDisActivity.this.values
										.get(user.getName());
								tempValues.add(user.getValue());
							} else {
								ArrayList<String> tempValues = new ArrayList<String>();
								tempValues.add(user.getValue());
								WorkFlowDisActivity.this.values.put(
										user.getName(), tempValues);
							}
							if (!selectedCounts.containsKey(user
									.getInternalname())) {
								selectedCounts.put(user.getInternalname(), 1);
							} else {
								int count = selectedCounts.get(user
										.getInternalname()) + 1;
								selectedCounts.put(user.getInternalname(),
										count);
							}
						}
					}
					checkBox.setOnCheckedChangeListener(new UserCheckListener(
							this, user));
					// Non-selectable users are de-duplicated by role name. The first one shows the
					// role name; later ones with the same role are hidden but were still counted
					// and added above.
					if (!isRadiate) {
						if (!user.isSelectable()) {
							if (!map.containsKey(user.getRoleName())) {
								map.put(user.getRoleName(), user.getRoleName());
								checkBox.setText(user.getRoleName());
							} else {
								tempLayout.setVisibility(View.GONE);
							}
						}
					}
					tempLayout.addView(checkBox);
					layoutV.addView(tempLayout);
				}

				// After two cells the next user starts a new row.
				if (checkCounts == 2) {
					checkCounts = 0;
					newActionLine = true;
				}
			}

		}
	}

	private int countEmptyFields() {
		// Fields whose isNull() is false are treated as required. One counts as empty only when it
		// is editable, has a values entry, and that entry's first element is blank after trimming;
		// fields with no entry are skipped.
		int count = 0;
		String errorMessage = "";
		if (fieldList != null && fieldList.size() > 0) {
			for (int j = 0; j < fieldList.size(); j++) {
				Fields field = fieldList.get(j);
				if (!field.isNull()) {
					if (field.isEditable()
							&& values.get(field.getCode()) != null) {
						if ("".equals(values.get(field.getCode()).get(0)
								.trim())) {
							count++;
							errorMessage += (field.getTitle() + " 不能为空\n");
						}
					}
				}
			}
		}
		// One toast lists every empty field title, one per line; the count still decides whether
		// the caller submits.
		if (!errorMessage.equals("")) {
			Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
		}
		return count;
	}

	/* 获取手机当前的位置经纬度信息 */
	private void startLocating() {
		// Runs only when isMobileLocation is present and not "false"; unlike the other flags, a
		// missing key turns location off.
		String isLocation = (String) flowParams.get("isMobileLocation");
		if (isLocation != null && !isLocation.equals("false")) {
			LinearLayout.LayoutParams fillWrap = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			LinearLayout linearInfo = new LinearLayout(this);
			linearInfo.setLayoutParams(fillWrap);
			linearInfo.setPadding(7, 0, 5, 0);
			linearInfo.setGravity(Gravity.CENTER_VERTICAL);
			linearInfo.setVisibility(View.VISIBLE);
			TextView locationTextView = new TextView(this);
			locationTextView.setLayoutParams(fillWrap);
			locationTextView.setText("请稍侯，正在定位");
			// Stored in the static field so showLocationResult can update this text once a fix
			// arrives.
			WorkFlowDisActivity.locationText = locationTextView;
			ArrayList<String> isToMobile = new ArrayList<String>();
			isToMobile.add("true");
			WorkFlowDisActivity.this.values.put("isToMobile", isToMobile);
			locationTextView.setEnabled(false);
			linearInfo.addView(locationTextView);
			container.addView(linearInfo);
			locationTextView.setOnClickListener(this);
			// Options are reapplied either way. A running client is asked for a fresh fix; a
			// stopped one is started.
			if (locationClient.isStarted()) {
				configureLocation();
				locationClient.requestLocation();
			} else {
				configureLocation();
				locationClient.start();
			}
			Toast.makeText(this, "开始定位，请稍侯", Toast.LENGTH_SHORT).show();
			Toast.makeText(this, "定位成功", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Turns on GPS, sets the coordinate type and asks for address details, which submitFlow later
	 * reads through getAddrStr.
	 */
	private void configureLocation() {
		LocationClientOption option = new LocationClientOption();
		// 打开GPS
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		locationClient.setLocOption(option);
	}

	/**
	 * Builds the screen and fires the first request. Shared collections and the top bar are set up
	 * first, and then the intent chooses the mode: dispose sends myActionId to the dispose path,
	 * while start sends type, title and code to the init path. The request is posted last, after
	 * every view reference it may need is in place.
	 */
	@Override
	public View createView() {
		loader = new DataLoader(this);
		idGenerator = IdGenerator.getInstance();
		imageOptions = new f_2()
				.a(R.drawable.ic_empty).b(R.drawable.ic_empty)
				.c(R.drawable.ic_error).a(Bitmap.Config.RGB_565)
				.a(com.c.a.b.a.e.IN_SAMPLE_INT).a(false).b(true)
				.a(new com.c.a.b.c.b(10))
				.a();
		LayoutInflater layoutInflater = getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.activity_work_flow_dis,
				null);
		customers = new ArrayList<MailUser>();
		// The client comes from the application instance, so location state is shared with other
		// screens.
		locationClient = CloudOAApp.getInstance().locationClient;
		nextUsers = new ArrayList<MailUser>();

		userMapByInternalName = new HashMap<String, List>();
		userMapByName = new HashMap<String, List>();

		topBar = (TopBar) view.findViewById(R.id.topbar_workflow_dis);
		leftButton = topBar.getLeftBtn();
		rightButton = topBar.getRightBtn();
		titleView = topBar.getTitle();
		leftButton.setOnClickListener(new BackListener(this));
		rightButton.setOnClickListener(new RightListener(this));
		handler = new WorkFlowHandler(this);
		titleEdit = (EditText) view.findViewById(R.id.name);
		flowNameView = (TextView) view.findViewById(R.id.flowname);
		container = (LinearLayout) view.findViewById(R.id.linear);

		resultLayout = (LinearLayout) view
				.findViewById(R.id.workflowResultLinear);
		resultEdit = (EditText) view.findViewById(R.id.workflowResultEdit);

		Intent intent = getIntent();
		action = intent.getStringExtra("do");
		// FormBuilder gets this activity's values map, so formula and conversion results go into
		// the same map that is submitted.
		formBuilder = new FormBuilder(container, values, this);

		HashMap<String, String> requestMap = new HashMap<String, String>();
		requestMap.put("skey", SessionUtil.getSkey(this));

		String url = "";

		// Only dispose mode finds resultListView; buildForm uses it only in that mode as well.
		if (action != null && "dispose".equals(action)) {
			titleEdit.setVisibility(View.GONE);
			titleView.setText("处理流程");
			flowType = intent.getStringExtra("type");
			resultListView = (MyListView) view
					.findViewById(R.id.workflowResultListView);
			String myActionId = intent.getStringExtra("myActionId");
			requestMap.put("myActionId", myActionId);
			url = "/public/android/flow/dispose?";
		} else {
			resultLayout.setVisibility(View.GONE);
			titleEdit.setVisibility(View.VISIBLE);
			flowNameView.setText("流程标题：");
			titleView.setText("发起流程");
			String flowTitle = intent.getStringExtra("title");
			flowType = intent.getStringExtra("type");
			flowCode = intent.getStringExtra("code");
			this.flowTitle = flowTitle;
			requestMap.put("type", flowType);
			requestMap.put("title", flowTitle);
			requestMap.put("code", flowCode);
			// Logs every name and value of the init request at error level.
			for (Map.Entry<String, String> entry : requestMap.entrySet()) {
				Log.e("", "参数名:" + entry.getKey());
				Log.e("", "参数值:" + entry.getValue());
			}
			url = "/public/android/flow/init?";
		}

		postRequest(url, requestMap);
		return view;
	}

	/**
	 * Posts the session key, myActionId and chosen department code to the multiDept address built
	 * from the server address. MultiDeptCallback receives the department code to handle the reply.
	 */
	public void requestMultiDept(String deptCode) {
		String url = SessionUtil.getServerAddress(this)
				+ "/public/android/flow/multiDept";
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("skey", SessionUtil.getSkey(this));
		params.put("myActionId", flow.getMyActionId());
		params.put("deptCode", deptCode);
		HttpClient.post(url, params, new MultiDeptCallback(this, deptCode));
	}

	/**
	 * Handles results in a fixed order: a 301 user list returns early; request 1 (camera) runs
	 * before the null-intent check because it reads only the saved path; then request 0 (file
	 * pick) and result 201 (single user for a field) both need the intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == 301) {
			Bundle bundle = intent.getExtras();
			List<MailUser> users = (List<MailUser>) bundle
					.getSerializable("com.broadengate.oaclient.user");
			// Each target list is cleared first, so the returned users replace the earlier choice.
			// The text is built as "Ann,Bob,", with a trailing comma; duplicates within the result
			// show a toast.
			if (ccUsers != null) {
				String userString = "";
				ccUsers.clear();
				for (MailUser user : users) {
					if (!containsUser(ccUsers, user)) {
						ccUsers.add(user);
						userString = userString.concat(user.realName + ",");
					} else {
						userString = userString.concat(user.realName + ",");
						Toast.makeText(this, "已存在用户" + user.realName,
								Toast.LENGTH_SHORT).show();
					}
				}
				ccUserEdit.setText(userString);
			} else {
				String userString = "";
				nextUsers.clear();
				for (MailUser user : users) {
					if (!containsUser(nextUsers, user)) {
						nextUsers.add(user);
						userString = userString.concat(user.realName + ",");
					} else {
						Toast.makeText(this, "已存在用户", Toast.LENGTH_SHORT).show();
					}
				}
				nextUserEdit.setText(userString);
			}
			return;
		}
		if (requestCode == 1) {
			String imagePath = captureDir;
			String fileName = captureName;
			Log.i("imagePath--fileName", imagePath + "--" + fileName);
			File file = new File(imagePath, fileName);

			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
				opts.inJustDecodeBounds = false;

				// The sample size is the height divided by 800, truncated, at least 1 and raised
				// to an even number. 3264 gives 4, 2400 gives 3 and then 4, and 1000 gives 1 and
				// then 2, so a photo is at least halved.
				int scale = (int) (opts.outHeight / (800f));
				if (scale <= 0) {
					scale = 1;
				}
				opts.inSampleSize = scale % 2 == 0 ? scale : scale + 1;
				Bitmap bitmap = BitmapFactory
						.decodeFile(file.getAbsolutePath(), opts);// 加载图片
				Log.i("AddFileCaseActivity", "w=" + bitmap.getWidth() + " h="
						+ bitmap.getHeight());
				try {
					// The downscaled bitmap overwrites the captured file as JPEG at quality 80, so
					// the upload sends the smaller file.
					FileOutputStream fos = new FileOutputStream(file);
					try {
						if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos)) {
							fos.flush();
						}
					} finally {
						fos.close();
					}
					Log.i("add file", "take picture path:"
							+ file.getAbsolutePath());
					if (photos == null) {
						photos = new ArrayList<Attach>();
					}
					Attach att = new Attach(imagePath + captureName, bitmap);
					photos.add(att);

					// The adapter is created once over the photos list; later additions just
					// notify it, and setting it again is harmless.
					if (photoAdapter == null) {
						photoAdapter = new AttachAdapter2(photos, this);
					} else {
						photoAdapter.notifyDataSetChanged();
					}

					photoListView.setAdapter(photoAdapter);

					Toast.makeText(this, "拍照成功", Toast.LENGTH_SHORT).show();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			} catch (IOException e) {
				Toast.makeText(this, "读取照片失败", Toast.LENGTH_SHORT).show();
				Log.e("add file", "拍照图片读取失败");
				Log.e("add file", "IOException：" + e.getMessage());
			} catch (Exception e) {
				Toast.makeText(this, "读取照片失败", Toast.LENGTH_SHORT).show();
				Log.e("add file", "拍照图片读取失败");
				Log.e("add file", "exception：" + e.getMessage());
			}
		}

		if (intent == null) {
			return;
		}
		if (requestCode == 0) {
			/* 附件的上传 */
			Bundle extras = intent.getExtras();
			// A picked file arrives as a "data" bitmap plus a "filepath" string; an empty path
			// only shows a toast.
			Bitmap b = (Bitmap) extras.get("data");
			String filePath = extras.getString("filepath");
			if (filePath == null || "".equals(filePath)) {
				Toast.makeText(this, "文件路径获取失败 ！", Toast.LENGTH_SHORT).show();
			} else {
				if (photos == null) {
					photos = new ArrayList<Attach>();
				}
				Attach att = new Attach(filePath, b);
				photos.add(att);

				if (photoAdapter == null) {
					photoAdapter = new AttachAdapter2(photos, this);
				} else {
					photoAdapter.notifyDataSetChanged();
				}

				photoListView.setAdapter(photoAdapter);

				Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
			}
		}
		// A single user picked for a buttonSelect field. mid and viewid locate the row and its
		// input inside container, and values for the field code become that user's name.
		if (resultCode == 201) {
			// 用户选择处理
			Bundle bundle = intent.getExtras();
			MailUser user = (MailUser) bundle.getSerializable("customers");
			int mid = bundle.getInt("mid");
			int viewid = bundle.getInt("viewid");
			String code = bundle.getString("code");
			LinearLayout linear = (LinearLayout) container.findViewById(mid);
			EditText edittext = (EditText) linear.findViewById(viewid);
			if (!containsUser(customers, user)) {
				customers.clear();
				customers.add(user);
			} else {
				Toast.makeText(this, "已存在用户", Toast.LENGTH_SHORT).show();
			}
			if (customers.size() > 0) {
				ArrayList<String> fieldValues = new ArrayList<String>();
				for (MailUser temp : customers) {
					fieldValues.add(user.name);
				}
				values.put(code, fieldValues);
			}

			edittext.setText(user.realName);
			edittext.requestFocus();
		}
	}

	/**
	 * Dispatches on the clicked view's tag string. Approve ("arrge") and submit ("post") share
	 * validation and send "finish"; refuse sends "manualFinish" without validation; return asks
	 * the server for return targets; capture starts the camera.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		String tagString = (String) v.getTag();
		if (tagString != null) {
			if (tagString.equals("arrge")) {
				// Moving focus to the button first fires the focus-change listeners of whichever
				// input had focus, before validation reads values.
				v.requestFocusFromTouch();

				int count = countEmptyFields();
				if (count > 0) {
					Toast.makeText(getApplicationContext(), "您有数据未填，请填写完整",
							Toast.LENGTH_SHORT).show();
				} else {

					// Each manually picked user's name is appended under the field name, with an
					// earlier copy removed, so repeated clicks do not duplicate it. A list [a, b]
					// under field f leaves f holding a and b, and adds 2 to selectedCount.
					if (multiNext) {
						Iterator<String> usersIterator = userMapByName
								.keySet().iterator();
						while (usersIterator.hasNext()) {
							String temp = usersIterator.next();
							List<MailUser> users = userMapByName.get(temp);
							if (users.size() > 0) {
								for (int h = 0; h < users.size(); h++) {
									MailUser user = users.get(h);
									selectedCount++;
									String userString = user.name;
									if (values.containsKey(temp)) {
										ArrayList<String> fieldValues = values
												.get(temp);
										fieldValues.remove(userString);
										fieldValues.add(userString);
									} else {
										ArrayList<String> fieldValues = new ArrayList<String>();
										fieldValues.add(userString);
										values.put(temp, fieldValues);
									}
								}
							}
						}

						// Every internal name with a non-empty manual list is counted; only the
						// key set matters for the joined string.
						Iterator<String> usersIterator1 = userMapByInternalName
								.keySet().iterator();
						while (usersIterator1.hasNext()) {
							String temp = usersIterator1.next();
							List<MailUser> users = userMapByInternalName
									.get(temp);
							if (users.size() > 0) {
								if (!selectedCounts.containsKey(temp)) {
									selectedCounts.put(temp, 1);
								} else {
									int count2 = selectedCounts.get(temp) + 1;
									selectedCounts.put(temp, count2);
								}
							}
						}
						// Keys are joined in HashMap order: {x, y} gives "x,y", and a single key
						// gives it alone.
						List<String> internalNames = new ArrayList<String>(
								selectedCounts.keySet());
						String userString1 = "";
						for (int k = 0; k < internalNames.size(); k++) {
							userString1 += internalNames.get(k) + ",";
						}
						if (userString1.length() > 1) {
							userString1 = userString1.substring(0,
									userString1.length() - 1);
						}
						ArrayList<String> fieldValues1 = new ArrayList<String>();
						fieldValues1.add(userString1);
						values.put("XorNextActionInternalNames", fieldValues1);

					}

					// When branch pickers are shown, a submit needs at least one automatic or
					// manual next user.
					if (multiNext && selectedCount == 0) {
						Toast.makeText(getApplicationContext(), "请选择转交下一步的人",
								Toast.LENGTH_SHORT).show();
					} else {
						submitFlow("finish");
					}
				}

			} else if (tagString.equals("refuse")) {
				v.requestFocusFromTouch();
				submitFlow("manualFinish");
			} else if (tagString.equals("return")) {
				v.requestFocusFromTouch();

				Toast.makeText(getApplicationContext(), "显示要选择的人",
						Toast.LENGTH_SHORT).show();
				// The return request carries the session key, myActionId and flowId;
				// ReturnCallback handles the reply.
				RequestVo requestRetuenVo = new RequestVo();
				requestRetuenVo.context = this;
				requestRetuenVo.requestUrl = "/public/android/flow/getreturn?";
				HashMap<String, String> requestDataMap = new HashMap<String, String>();
				requestDataMap
						.put("skey", SessionUtil.getSkey(WorkFlowDisActivity.this));
				requestDataMap.put("myActionId", flow.getMyActionId());
				requestDataMap.put("flowId", flow.getFlowId());
				requestRetuenVo.requestDataMap = requestDataMap;
				RequestTask requestTask = RequestTask
						.build(this, new ReturnCallback(
								WorkFlowDisActivity.this, requestRetuenVo));
				requestTask.execute();

			} else if (tagString.equals("post")) {
				v.requestFocusFromTouch();

				int count = countEmptyFields();
				if (count > 0) {
					Toast.makeText(getApplicationContext(), "您有数据未填，请填写完整",
							Toast.LENGTH_SHORT).show();
				} else {

					// This is the same gathering of next users as the approve action, repeated for
					// the submit button.
					if (multiNext) {
						Iterator<String> usersIterator = userMapByName
								.keySet().iterator();
						while (usersIterator.hasNext()) {
							String temp = usersIterator.next();
							List<MailUser> users = userMapByName.get(temp);
							if (users.size() > 0) {
								for (int h = 0; h < users.size(); h++) {
									MailUser user = users.get(h);
									selectedCount++;
									String userString = user.name;
									if (values.containsKey(temp)) {
										ArrayList<String> fieldValues = values
												.get(temp);
										fieldValues.remove(userString);
										fieldValues.add(userString);
									} else {
										ArrayList<String> fieldValues = new ArrayList<String>();
										fieldValues.add(userString);
										values.put(temp, fieldValues);
									}
								}
							}
						}

						Iterator<String> usersIterator1 = userMapByInternalName
								.keySet().iterator();
						while (usersIterator1.hasNext()) {
							String temp = usersIterator1.next();
							List<MailUser> users = userMapByInternalName
									.get(temp);
							if (users.size() > 0) {
								if (!selectedCounts.containsKey(temp)) {
									selectedCounts.put(temp, 1);
								} else {
									int count2 = selectedCounts.get(temp) + 1;
									selectedCounts.put(temp, count2);
								}
							}
						}
						List<String> internalNames = new ArrayList<String>(
								selectedCounts.keySet());
						String userString1 = "";
						for (int k = 0; k < internalNames.size(); k++) {
							userString1 += internalNames.get(k) + ",";
						}
						if (userString1.length() > 1) {
							userString1 = userString1.substring(0,
									userString1.length() - 1);
						}
						ArrayList<String> fieldValues1 = new ArrayList<String>();
						fieldValues1.add(userString1);
						values.put("XorNextActionInternalNames", fieldValues1);

					}

					if (multiNext && selectedCount == 0) {
						Toast.makeText(getApplicationContext(), "请选择转交下一步的人",
								Toast.LENGTH_SHORT).show();
					} else {
						submitFlow("finish");
					}
				}

			} else if (tagString.equals("capture")) {
				// A new file name is chosen on each capture and kept in fields, because the result
				// handler needs the same directory and name.
				captureDir = StorageUtil.getCaptureDir();
				captureName = System.currentTimeMillis() + ".jpg";
				String state = Environment.getExternalStorageState();
				// Without mounted external storage the camera is not started.
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					try {
						File directory = new File(captureDir);
						if (!directory.exists()) {
							directory.mkdirs();
						}
						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						File file = new File(directory, captureName);
						Uri outputFileUri = Uri.fromFile(file);
						intent.putExtra("orientation", 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
						intent.putExtra("return-data", true);
						// Request code 1 is the one onActivityResult treats as a camera result.
						startActivityForResult(intent, 1);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(this, "没有找到储存目录", Toast.LENGTH_LONG)
								.show();
					}
				} else {
					Toast.makeText(this, "没有储存卡", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds the widget for one field type inside the row. It seeds values[code] with a
	 * one-element list of the initial value and attaches a listener that keeps the entry up to
	 * date. An unknown type adds nothing beyond the title.
	 */
	private void addFieldView(String type, Fields field, LinearLayout parent,
			boolean isMacro) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		// 按表单控件类型构造
		if (type.equals("text")) {
			// Text inputs take their id from generateId with the field code, while most other
			// types use textIdBase + fieldIndex.
			int id = idGenerator.generateId(field.getCode()); /* 产生id */
			LayoutInflater inflater = LayoutInflater.from(this);
			int resId = R.layout.edittext_comm;
			View view = inflater.inflate(resId, null);
			EditText editText = (EditText) view.findViewById(R.id.edit_common);
			String code = field.getCode();
			ArrayList<String> fieldValues = new ArrayList<String>();
			editText.setTag(code);
			if (!isMacro) {
				editText.setText(field.getValue() + "");
			} else {
				String text = field.getText();
				if (text != null && !"".equals(text)) {
					editText.setText(text + "");
				} else {
					editText.setText(field.getValue());
				}
			}

			// 根据字段类型设置输入类型
			if ("双精度型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if ("日期型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_DATETIME);
			} else if ("日期时间型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_DATETIME);
			}

			editText.setId(id);
			Log.i("code==id", "code=" + field.getCode() + ",id=" + id);
			fieldValues.add(field.getValue() + "");
			values.put(code, fieldValues);
			// A required, editable, empty input shows the white error text; any non-empty text
			// clears the error.
			if (!field.isNull()) {
				if (field.isEditable() && "".equals(editText.getText().toString())) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							"不能为空!");
					ssb.setSpan(errorSpan, 0, "不能为空!".length(), 0);
					editText.setError(ssb); // 设置错误提示信息
				}
			}
			if (!"".equals(editText.getText().toString())) {
				editText.setError(null);
			}
			editText.setOnFocusChangeListener(new TextFocusListener(this,
					field, editText, code));
			// 宏 控件 不可用只能查看
			String macro_code = field.getMacroCode();
			// Nested table and detail-list macros get a "查看" button instead of the input; the
			// value is still stored in values.
			if (macro_code.equals("nest_table")
					|| macro_code.equals("nest_sheet")
					|| macro_code.equals("macro_detaillist_ctl")) {
				Button button = new Button(this);
				button.setLayoutParams(params);
				button.setText("查看");
				button.setId(buttonIdBase + fieldIndex);
				button.setOnClickListener(new FieldDetailClickListener(this,
						field));
				parent.addView(button);
			} else {
				parent.addView(editText);
			}
			if (!field.isEditable()) {
				editText.setBackgroundColor(disabledColor);
				editText.setEnabled(false);
			} else {
				editText.setEnabled(true);
			}
		} else if (type.equals("CALCULATOR")
				|| field.getMacroCode().equals("lowerToUpper")) {
			LayoutInflater inflater = LayoutInflater.from(this);
			int resId = R.layout.textview_comm;
			View view = inflater.inflate(resId, null);
			TextView textView2 = (TextView) view
					.findViewById(R.id.text_comm2);
			textView2.setText(field.getValue());
			int id = idGenerator.generateId(field.getCode());
			textView2.setId(id);
			parent.addView(textView2);
		} else if (type.equals("textarea")) { // textarea
			LayoutInflater inflater = LayoutInflater.from(this);
			int resId = R.layout.edittext_comm;
			View view = inflater.inflate(resId, null);
			EditText editText = (EditText) view.findViewById(R.id.edit_common);
			String code = field.getCode();
			ArrayList<String> fieldValues = new ArrayList<String>();
			LinearLayout opnionView = null;
			if (!isMacro) {
				editText.setText(field.getValue() + "");

				fieldValues.add(StringUtil.format(field.getValue()));
				values.put(code, fieldValues);
			} else {
				String text = field.getText();
				// An opinion macro is shown through FormBuilder's view instead of the input, and
				// it adds no entry to values.
				if (field.getMacroCode().equals("macro_opinion")) {
					opnionView = formBuilder.buildOpinionView(field, imageLoader,
							imageOptions);
				} else {
					if (text != null && !"".equals(text)) {
						editText.setText(text + "");
					} else {
						editText.setText(field.getValue() + "");
					}
					fieldValues.add(StringUtil.format(field.getValue()));
					values.put(code, fieldValues);
				}

			}

			// 根据字段类型设置输入类型
			if ("双精度型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if ("日期型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_DATETIME);
			} else if ("日期时间型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_DATETIME);
			}

			if (!field.isNull()) {
				if (field.isEditable() && "".equals(editText.getText().toString())) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							"不能为空!");
					ssb.setSpan(errorSpan, 0, "不能为空!".length(), 0);
					editText.setError(ssb); // 设置错误提示信息
				}
			}
			if (!field.isEditable()) {
				editText.setEnabled(false);
				editText.setBackgroundColor(disabledColor);
			}
			editText.setId(textIdBase + fieldIndex);
			editText.setOnFocusChangeListener(new TextareaFocusListener(this,
					field, editText, code));
			if (field.getMacroCode().equals("macro_opinion")) {
				parent.addView(opnionView);
			} else {
				parent.addView(editText);

			}
		} else if (type.equals("checkbox")) {
			String code = field.getCode();
			LayoutInflater inflater = LayoutInflater.from(this);
			int resId = R.layout.checkbox_comm;
			View view = inflater.inflate(resId, null);
			CheckBox checkBox = (CheckBox) view
					.findViewById(R.id.checkbox_comm);
			checkBox.setText(field.getTitle());
			ArrayList<String> fieldValues = new ArrayList<String>();
			fieldValues.add(field.getValue());
			checkBox.setOnCheckedChangeListener(new CheckChangeListener(this,
					fieldValues));
			if (!field.isEditable()) {
				checkBox.setClickable(false);
				checkBox.setBackgroundColor(disabledColor);
			}
			// The listener is attached before setChecked, so a preset "1" also passes through it.
			if ("1".equals(field.getValue())) {
				checkBox.setChecked(true);
			}
			values.put(code, fieldValues);
			checkBox.setId(textIdBase + fieldIndex);
			parent.addView(checkBox);
		} else if (type.equals("radio")) {
			String code = field.getCode();
			RadioGroup radioGroup = new RadioGroup(this);
			radioGroup.setLayoutParams(matchParent);
			radioGroup.setOrientation(RadioGroup.VERTICAL);
			List<Options> options = field.getOptions();
			// When no option code matches the value, the first id, radioIdBase, is checked. For
			// options A and B with value "B", id 3001 is checked.
			int checkedId = radioIdBase;
			if (options != null) {
				for (int i = 0, len = options.size(); i < len; i++) {
					RadioButton rb = new RadioButton(this);
					rb.setLayoutParams(params);
					rb.layout(20, 0, 0, 0);
					rb.setText(options.get(i).deptName);
					rb.setTag(options.get(i).deptCode);
					radioGroup.addView(rb);

					rb.setId(radioIdBase + i);
					if (!field.isEditable()) {
						rb.setClickable(false);
					}
					if (field.getValue() != null
							&& !"".equals(field.getValue())) {
						if (field.getValue().equals(options.get(i).deptCode))
							checkedId = radioIdBase + i;
					}

				}
			}
			radioGroup
					.setOnCheckedChangeListener(new RadioCheckListener(this, code));
			// The change listener is set before check is called, so the initial choice also passes
			// through it.
			radioGroup.check(checkedId);
			parent.addView(radioGroup);
		} else if (type.equals("DATE")) {
			LayoutInflater inflater = LayoutInflater.from(this);
			int resId = R.layout.edittext_comm;
			View view = inflater.inflate(resId, null);
			EditText editText = (EditText) view.findViewById(R.id.edit_common);
			String code = field.getCode();
			String text = field.getText();
			String fieldValue = field.getValue();
			if (text != null && !"".equals(text)) {
				editText.setText(text + "");
			} else {
				// "CURRENT" is replaced by today's date in yyyy-MM-dd, and that date is what is
				// stored.
				if (fieldValue.equals("CURRENT")) {
					fieldValue = DateUtil.format("yyyy-MM-dd");
					editText.setText(fieldValue);
				} else {
					editText.setText(fieldValue);
				}
			}

			// 根据字段类型设置输入类型
			if ("双精度型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if ("日期型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_DATETIME);
			} else if ("日期时间型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_DATETIME);
			}

			editText.setId(textIdBase + fieldIndex);

			ArrayList<String> fieldValues = new ArrayList<String>();
			fieldValues.add(StringUtil.format(fieldValue));
			values.put(code, fieldValues);
			// Unlike the text type, the date error shows for any required empty field, editable or
			// not.
			if (!field.isNull() && "".equals(editText.getText().toString())) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(
						"不能为空!格式为:2012-06-06");
				ssb.setSpan(errorSpan, 0, "不能为空!格式为:2012-06-06".length(), 0);
				editText.setError(ssb); // 设置错误提示信息
			}
			editText.setOnFocusChangeListener(new DateFocusListener(this,
					field, editText, code));
			// Editable dates get a calendar icon, added before the input so it sits to its left.
			if (field.isEditable()) {
				editText.setEnabled(true);
				ImageView imageView = new ImageView(this);
				imageView.setLayoutParams(params);
				imageView.setImageResource(R.drawable.date_icon);
				imageView.setId(buttonIdBase + fieldIndex);
				imageView.setOnClickListener(new DateClickListener(this,
						editText, code));
				parent.addView(imageView);
			} else {
				editText.setEnabled(false);
				editText.setBackgroundColor(disabledColor);
			}
			parent.addView(editText);
		} else if (type.equals("DATE_TIME")) {
			LayoutInflater inflater = LayoutInflater.from(this);
			int resId = R.layout.edittext_comm;
			View view = inflater.inflate(resId, null);
			EditText editText = (EditText) view.findViewById(R.id.edit_common);
			String code = field.getCode();
			String text = field.getText();
			String fieldValue = field.getValue();
			if (text != null && !"".equals(text)) {
				editText.setText(text + "");
			} else {
				// "CURRENT" becomes the current time in yyyy-MM-dd HH:mm:ss.
				if (fieldValue.equals("CURRENT")) {
					fieldValue = DateUtil.format("yyyy-MM-dd HH:mm:ss");
					editText.setText(fieldValue);
				} else {
					editText.setText(fieldValue);
				}
			}

			// 根据字段类型设置输入类型
			if ("双精度型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if ("日期型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_DATETIME);
			} else if ("日期时间型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_DATETIME);
			}

			editText.setId(textIdBase + fieldIndex);

			ArrayList<String> fieldValues = new ArrayList<String>();
			fieldValues.add(StringUtil.format(fieldValue));
			values.put(code, fieldValues);
			if (!field.isNull() && "".equals(editText.getText().toString())) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(
						"不能为空!格式为:2012-06-06 06:06:06");
				ssb.setSpan(errorSpan, 0, "不能为空!格式为:2012-06-06 06:06:06".length(), 0);
				editText.setError(ssb); // 设置错误提示信息
			}
			editText.setOnFocusChangeListener(new DateTimeFocusListener(this,
					editText, code));
			if (field.isEditable()) {
				editText.setEnabled(true);
				ImageView imageView = new ImageView(this);
				imageView.setLayoutParams(params);
				imageView.setImageResource(R.drawable.time_icon2);
				imageView.setId(buttonIdBase + fieldIndex);
				parent.addView(imageView);
				imageView.setOnClickListener(new DateTimeClickListener(this,
						editText, code));
			} else {
				editText.setEnabled(false);
				editText.setBackgroundColor(disabledColor);
			}
			parent.addView(editText);
		} else if (type.equals("select")) {
			String code = field.getCode();
			// Editable selects with options show a spinner whose labels come from
			// buildOptionLabels. The first option whose code equals the value is preselected, and
			// SpinnerSelectListener keeps values in step.
			if (field.isEditable()) {
				List<Options> options = field.getOptions();
				if (options != null && options.size() > 0) {
					LayoutInflater inflater = LayoutInflater.from(this);
					int resId = R.layout.spinner_linear;
					View view = inflater.inflate(resId, null);
					Spinner spinner = (Spinner) view
							.findViewById(R.id.spinner_comm);
					String[] items = buildOptionLabels(field);
					ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(
							this, android.R.layout.simple_spinner_item, items);
					spinnerAdapter
							.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(spinnerAdapter);
					spinner.setId(textIdBase + fieldIndex);
					parent.addView(spinner);
					int len = options.size();
					for (int i = 0; i < len; i++) {
						if (options.get(i).deptCode
								.equals(field.getValue())) {
							spinner.setSelection(i);
							break;
						}
					}
					if (!field.isEditable()) {
						spinner.setClickable(false);
					}
					spinner.setOnItemSelectedListener(new SpinnerSelectListener(
							this, options, code));
				}
			} else {
				// Read-only selects show a disabled input and store the raw value.
				LayoutInflater inflater = LayoutInflater.from(this);
				int resId = R.layout.edittext_comm;
				View view = inflater.inflate(resId, null);
				EditText editText = (EditText) view
						.findViewById(R.id.edit_common);
				editText.setEnabled(false);
				if (isMacro) {
					String text = field.getText();
					if (text != null && !"".equals(text)) {
						editText.setText(text + "");
					} else {
						editText.setText(field.getValue() + "");
					}
				} else {
					editText.setText(field.getValue());
				}
				ArrayList<String> fieldValues1 = new ArrayList<String>();
				fieldValues1.add(field.getValue());
				values.put(code, fieldValues1);
				parent.addView(editText);
			}
		} else if (type.equals("buttonSelect")) {
			LayoutInflater inflater = LayoutInflater.from(this);
			int resId = R.layout.edittext_comm;
			View view = inflater.inflate(resId, null);
			EditText editText = (EditText) view.findViewById(R.id.edit_common);
			String code = field.getCode();
			MailUser user = new MailUser();
			String text = field.getText();
			String value = field.getValue();

			// 根据字段类型设置输入类型
			if ("双精度型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if ("日期型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_DATETIME);
			} else if ("日期时间型".equals(field.getFieldtype())) {
				editText.setInputType(InputType.TYPE_CLASS_DATETIME);
			}
			// A preset display name becomes a MailUser with realName set to the text and name set
			// to the value, added to customers, so a 201 result with the same name is reported as
			// already present.
			if (text != null && !"".equals(text)) {
				editText.setText(text + "");
				user.realName = text;
				user.name = value;
				customers.add(user);
			} else {
				editText.setText(field.getValue() + "");
			}
			int textId = textIdBase + fieldIndex;
			int btnId = fieldIndex;
			editText.setId(textIdBase + fieldIndex);

			ArrayList<String> fieldValues1 = new ArrayList<String>();
			fieldValues1.add(field.getValue() + "");
			values.put(code, fieldValues1);
			if (!field.isNull() && "".equals(editText.getText().toString())) {
				SpannableStringBuilder ssb = new SpannableStringBuilder(
						"不能为空!");
				ssb.setSpan(errorSpan, 0, "不能为空!".length(), 0);
				editText.setError(ssb); // 设置错误提示信息
			}
			// The input is not focusable, so taps go to UserClickListener rather than the
			// keyboard; the "选择" button also receives the ids of the input and the field position.
			editText.setFocusable(false);
			editText.setOnClickListener(new UserClickListener(this, editText,
					code));
			parent.addView(editText);
			Button button = new Button(this);
			button.setLayoutParams(params);
			button.setText("选择");
			button.setId(buttonIdBase + fieldIndex);
			button.setOnClickListener(new SelectButtonListener(this, editText,
					code, btnId, textId));
			if (!field.isEditable()) {
				button.setClickable(false);
				editText.setFocusable(false);
				editText.setClickable(false);
				editText.setEnabled(false);
			}
			parent.addView(button);
		}
	}
}
