/*
 * Builds a workflow form screen from a server reply, either to start a flow (init request) or to
 * handle one step of it (dispose request by myActionId), and posts the user's decision back.
 * getView picks the request from the "do" extra, getData posts it and keeps the parsed reply in
 * disMap and flowModify, and addDisposeView then appends rows to linear in a fixed order:
 * comments, SMS flag, one row per form field, next-handler pickers, location, attachments, replies
 * and action buttons. Most inputs write their value into the shared map, keyed by field code and
 * holding a list of strings, and rewrite that entry when the user edits them. The button handler
 * in onClick checks the map, adds the chosen next handlers and calls sendData, which adds the
 * fixed parameters and posts everything with any attached files. A result of 3 opens
 * netSelectUser, which rewrites the handler entries and posts again, and onActivityResult feeds
 * chosen users, photos and files back into the lists that sendData reads.
 */
package com.alvavel.oaclient.activity.flow;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.alvavel.bpa.commonutils.dialog.DateTimeDialog;
import com.alvavel.bpa.commonutils.dialog.MailReceiverDialog;
import com.alvavel.bpa.commonutils.dialog.ReturnUserDialog;
import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.file.FileUtil;
import com.alvavel.bpa.commonutils.others.DateUtil;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.SingletonId;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpFileDownTool;
import com.alvavel.bpa.network.HttpFileUpTool2;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.ui.widget.MyListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.action.FlowAction;
import com.alvavel.oaclient.action.FlowReplyPopWindow;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.activity.user.ChooseUserDeptActivity;
import com.alvavel.oaclient.adapter.file.AttachmentAdapter2;
import com.alvavel.oaclient.adapter.flow.CommonFlowReplyAdapter;
import com.alvavel.oaclient.adapter.flow.FlowCustomersChooseActivity;
import com.alvavel.oaclient.adapter.flow.MailReceiverAdapter;
import com.alvavel.oaclient.adapter.flow.NetUserListAdapter;
import com.alvavel.oaclient.adapter.flow.WfResultListAdapter;
import com.alvavel.oaclient.adapter.message.MailAttachmentsAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Attach;
import com.alvavel.oaclient.bean.Attachment;
import com.alvavel.oaclient.bean.Fields;
import com.alvavel.oaclient.bean.FlowAnnex;
import com.alvavel.oaclient.bean.FlowModify;
import com.alvavel.oaclient.bean.FlowUser;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.bean.MailUserDept;
import com.alvavel.oaclient.bean.Options;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.User;
import com.alvavel.oaclient.bean.WorkFlowResult;
import com.alvavel.oaclient.parser.FlowParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * 流程处理页面：发起流程或处理流程时向WEB服务器请求流程的详细信息，
 * 根据返回的表单数据动态生成界面，并把处理结果提交给WEB服务器
 * 用途1.自由模式的流程，在此页面指定下一步的具体处理人
 * 用途2.表单输入项的显示及布置
 * 用途3.根据myActionId获得某条流程处理的详细信息
 * 用途4.提交该条流程的处理结果(同意、拒绝或驳回)
 */
public class WorkFlowDisActivity extends BaseActivity implements WfResultListAdapter.IreplyFlow {

	/**
	 * Bundle key under which the user chooser returns its serialized list of MailUser objects;
	 * onActivityResult reads it only when the result code is 1002.
	 */
	public static final String SER_KEY = "com.broadengate.oaclient.user";
	/**
	 * Value of the "type" extra that means free mode; addPassToNextUserView and sendData compare
	 * flowType against the same literal "1" directly.
	 */
	public static final String FLOW_TYPE_FREE = "1";
	
	private TextView topbar_title;
	private Button leftBtnBack,rightBtnAdd;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private TopBar topbar_workflow_dis;
	private SingletonId singletonId;
	
	/**
	 * Static, so the static setLocationAddress path and every instance share one fix; the listener
	 * replaces it on each callback and sendData reads latitude, longitude and address from it, so
	 * before the first callback it holds a default-constructed object.
	 */
	public static BDLocation location = new BDLocation();
	public String time;
	
	private LinearLayout linear, workFlowResultLinear;
	/**
	 * Counts the selected next handlers per next-action internal name; only the key set is sent,
	 * joined with commas into XorNextActionInternalNames, while the counts decide when an entry is
	 * removed on uncheck.
	 */
	private Map<String, Integer> interNameMap = new HashMap<String, Integer>(); // 需要处理的内码
	private TextView flowName;
	
	/**
	 * Form data to post: each key is a field code or a request parameter and each value a list, so
	 * one key can carry several values, such as several users for one action. FlowAction and
	 * ReturnUserDialog are given this same map and write into it.
	 */
	private HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>(); // 待与WEB服务器交互的数据集合
	/**
	 * For a user-select action the same list object is stored here under the internal name and in
	 * nextActionIdsSelectedMap under the action name, so a change made through either map shows in
	 * both.
	 */
	private Map<String, List> nextActionsUserSelectedMap; // next actionInternalname所对应的所选择的UserList <next actionInternalname,selectuserList>
	private Map<String, List> nextActionIdsSelectedMap; // next actionId 所对应的所选择的UserList <next actionId,selectuserList>
	
	private MyListView WorkflowResultListView,attachList; //评论列表，附件列表
	private MyListView myattachList;
	private MailAttachmentsAdapter adapter; // 流程附件列表的适配器
	
	private EditText workflowResultEdit, name;
	private Map<String, Object> disMap;
	private Map<String, Object> listMap; // 可驳回的user集合
	/**
	 * One list shared by every buttonSelect field on the page; preset values and chooser results
	 * for any of those fields land here.
	 */
	private List<MailUser> customerlist, nextFreeActionUserList; // customerlist是选择按钮类型的customers集合,nextFreeActionUserList收集所选的Users
	private List<Fields> fields;// 表单输入项
	Map<String, Object> resultMap = new HashMap<String, Object>();

	private String from;// 页面来源(check, dispose)
	private FlowModify flowModify;
	private List<Attachment> files; // 流程附件列表

	/**
	 * Background applied to inputs that the server marks as not editable.
	 */
	private int clrDisabled = Color.parseColor("#f8f8f8");

	private Handler myHandler; // 处理查看附件消息
	private String downName;
	
	/**
	 * Id1 plus mId gives each field's main input id, Id2 plus mId its companion button or icon,
	 * and Id3 plus an option index each radio button; for field index 3 these are 1003 and 2003.
	 */
	private int Id1 = 1000;
	private int Id2 = 2000;
	/**
	 * Incremented by addDisposeView after each field row, so inside getViewFromType it equals the
	 * index of the field being built.
	 */
	private int mId = 0;
	private int Id3 = 3000;
	String customers = "";
	/**
	 * One white span instance reused for every "cannot be empty" error message on the page.
	 */
	ForegroundColorSpan fgcspan = new ForegroundColorSpan(0xFFFFFFFF);
	/**
	 * Set by a fixed-mode picker button just before it opens the user chooser, so onActivityResult
	 * knows which edit text and list receive the result; it stays null in free mode, which is how
	 * onActivityResult tells the two modes apart.
	 */
	private EditText etCurUserSelect; // 当前选择容器
	private List<MailUser> curNextActionUserSelectList; // 当前选择的当前Div的容器
	private EditText etNextFreeActionUsers; // 自由模式的所有选择用户的容器
	/**
	 * Set only when fixed mode shows at least one next handler; it makes the agree and post
	 * handlers collect the picked users and require at least one.
	 */
	private boolean toNextUser; // 判断是否有下一步转交人的容器
	/**
	 * Number of selected next handlers; the agree and post handlers refuse to submit when
	 * toNextUser is set and this is still 0.
	 */
	private int nextUser = 0; // 已选择的下一步处理人数
	/**
	 * Allows one automatic repeat after a -2 (expired skey) reply; a reply of 0 resets it so a
	 * later expiry can retry again.
	 */
	private boolean skeyRetried;
	
	private String code = "";
	private Dialog mDialog = null;
	String nameStr;
	/**
	 * "1" selects free mode, where the user types the next handlers, and sendData posts to the
	 * free-mode endpoint; any other value uses the fixed-mode server list.
	 */
	private String flowType="2"; // 流程类型:1:自由模式;2:固定模式;// 默认为固定模式
	private AttachmentAdapter2 myadapter;
	private List<Attach> filepathlist;
	private String photoPath;// 图片路径
	private String photoName; // 图片名称
	LocationClient mLocClient;
	/**
	 * Static so the static setLocationAddress can reach the label; onDestroy sets it back to null
	 * so a late location callback finds nothing to update.
	 */
	private static TextView location_address;
	private DisplayImageOptions options;
	private FlowReplyPopWindow flowReplyPopWindow;
	private DateTimeDialog dateTimeDialog; // 日期时间对话框
	private List<FlowAnnex> annexes;
	
	/**
	 * Builds the view and starts the first request: it creates the helpers, wires the top bar,
	 * reads the extras and sends either the dispose request with myActionId or the init request
	 * with type, title and code; the form itself is added later by addDisposeView once the reply
	 * arrives.
	 */
	@Override
	public View getView() {
		// One date-time dialog is shared by every DATE_TIME field; each click hands it a new
		// callback, so the result goes to the field clicked last.
		dateTimeDialog = new DateTimeDialog(this, "");
		singletonId = SingletonId.getInstance();
		// The client is only created and given a listener here; addLocationMap sets its options
		// and starts it, and onDestroy stops it.
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation bdLocation) {
				location = bdLocation;
				setLocationAddress(bdLocation.getAddrStr());
			}
		});
		// Options for images drawn inside opinion macros: disk cache only, RGB_565 to use two
		// bytes per pixel, and corners rounded with radius 10.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_empty)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.cacheInMemory(false)
		.cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(10))
		.build();
		View view = getLayoutInflater().inflate(R.layout.activity_work_flow_dis, null);
		customerlist = new ArrayList<MailUser>();
		nextFreeActionUserList = new ArrayList<MailUser>();
		nextActionsUserSelectedMap = new HashMap<String, List>();
		nextActionIdsSelectedMap = new HashMap<String, List>();
		topbar_workflow_dis = (TopBar) view.findViewById(R.id.topbar_workflow_dis);
		leftBtnBack = topbar_workflow_dis.getLeftBtn();
		rightBtnAdd = topbar_workflow_dis.getRightBtn();
		topbar_title = topbar_workflow_dis.getTitle();
		leftBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
		// Opens the file browser with request code 0; onActivityResult takes the "filepath" extra
		// from it and adds the file to the upload list.
		rightBtnAdd.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(WorkFlowDisActivity.this,FileBrowserListActivity.class);
				startActivityForResult(intent,0);
			}
		});
		// Receives the status message of a file download started from the attachment list; on
		// success it opens the file from the download directory joined with downName, which is the
		// name of the attachment clicked most recently.
		myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == Constant.DOWNLOAD_FILE_SUCESS) {// 接受请求下载文件的返回消息,并作出处理
					Toast.makeText(WorkFlowDisActivity.this, "文件下载成功", 0).show();
					Intent intent = new Intent(WorkFlowDisActivity.this, FileOpenActivity.class);
					String fileName = FileUtil.createNewFile()+ downName;
					intent.putExtra("fileName", fileName);
					startActivity(intent); // 跳转至查看文件界面
				} else if(msg.what ==  Constant.DOWNLOAD_FILE_ERROR){
					Toast.makeText(WorkFlowDisActivity.this, "文件下载失败", 0).show();
				}
			}  
		};
		name = (EditText) view.findViewById(R.id.name);
		flowName = (TextView) view.findViewById(R.id.flowname);
		
		linear = (LinearLayout) view.findViewById(R.id.linear);
		workFlowResultLinear = (LinearLayout) view.findViewById(R.id.workflowResultLinear); // 流程结果布局
		workflowResultEdit = (EditText) view.findViewById(R.id.workflowResultEdit);
		Intent intent = this.getIntent();
		from = intent.getStringExtra("do"); // 获取从哪个activity开始这个页面(check,dispose)
		
		// Created with the field map before the local map below is declared, so FlowAction works
		// on the form data and the same linear container, not on the request parameters.
		flowAcion = new FlowAction(linear, map, this);
		
		// This local map shadows the form map and holds only the request parameters for getData.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("skey", MethodUtil.readSkey(this));
		
		// Only "dispose" takes the handling path; "check", any other value or a missing extra goes
		// through the start path.
		if(null != from && "dispose".equals(from)){ // 对流程进行处理
			name.setVisibility(View.GONE); // 流程标题不可编辑
			topbar_title.setText("处理流程");
			flowType = intent.getStringExtra("type"); // 获取流程类型:1:自由模式;2:固定模式
			WorkflowResultListView = (MyListView) view.findViewById(R.id.workflowResultListView); // 流程评论列表
			String myActionId = intent.getStringExtra("myActionId");
			map.put("myActionId", myActionId);
			getData("/public/android/flow/dispose?", map);
		} else{ // 对流程进行发起
			workFlowResultLinear.setVisibility(View.GONE);
			name.setVisibility(View.VISIBLE);
			flowName.setText("流程标题：");
			topbar_title.setText("发起流程");
			String title = intent.getStringExtra("title");
			String type = intent.getStringExtra("type");
			flowType = type;
			code = intent.getStringExtra("code");
			nameStr = title;
			map.put("type", type);
			map.put("title", title);
			map.put("code", code);
			
			for(Map.Entry<String, String> entry : map.entrySet()){
				Log.e("", "参数名:" +entry.getKey());
				Log.e("", "参数值:" + entry.getValue());
			}
			getData("/public/android/flow/init?", map);
		}
		return view;
	}

	/**
	 * 根据type(发起流程或处理流程不同的type),向服务器发送请求，获取数据
	 * 
	 * @param url
	 * @param map
	 */
	private void getData(final String url, HashMap<String, String> map) {
		// Wraps the parameters in a RequestVo; doInBackground posts it and stores the parsed reply
		// in disMap, and OnComplete reads disMap, so every reply replaces the flags that later
		// builders read from it.
		final RequestVo vo = new RequestVo();
		vo.context = WorkFlowDisActivity.this;
		vo.requestUrl = url;
		vo.requestDataMap = map;

		ZyWaitingDlg.getDlg(WorkFlowDisActivity.this, new ZyOnProcessListener() {
			@Override
			public int doInBackground() {
				disMap = FlowParser.parseDispose(NetUtil.post(vo));
				return 0;
			}

			@Override
			public void OnComplete(int ret) {
				if (disMap != null) {
					String res = (String) disMap.get("res");
					String msg = (String) disMap.get("msg");
					// Reply code 0 keeps the parsed FlowModify and builds the page from it; -1
					// shows the server message and nothing is built.
					if ("0".equals(res)) {
						skeyRetried = false;
						flowModify = (FlowModify) disMap.get("result");
						addDisposeView();	
					}
					else if ("-1".equals(res)){
						Toast.makeText(WorkFlowDisActivity.this, msg, 0).show();
					} else if ("-2".equals(res) && !skeyRetried){
						// A -2 reply refreshes the skey and sends the same request again once,
						// reusing the same parameter map with the new key.
						skeyRetried = true;
						// A -2 arriving while skeyRetried is already true matches no branch, so
						// that second failure shows nothing.
						MethodUtil.getSkeyFromService(WorkFlowDisActivity.this);
						map.put("skey", MethodUtil.readSkey(WorkFlowDisActivity.this));
						getData(url, map);
					}
				} else {
					// A null disMap means the post or the parse produced nothing usable.
					Toast.makeText(WorkFlowDisActivity.this, "服务器忙,请求失败", 0).show();
				}
			}
		}).Show();
	}

	/**
	 * Appends the page built from flowModify to linear; views appear in call order, so reordering
	 * the calls below reorders the page. Nothing is built when flowModify is null. With several
	 * departments only the department chooser is added here and the rest waits for
	 * getApprovalUserByDept.
	 */
	private void addDisposeView() {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		if (flowModify != null) {
			boolean isLight = flowModify.isLight();
			if(null != from && "dispose".equals(from)){ // 对流程处理时，设置流程类型名称
				String flowTypeName = flowModify.getFlowTypeName();
				flowName.setText(flowTypeName + "：");
				if(isLight){ // 显示评论列表
					workFlowResultLinear.setVisibility(View.VISIBLE);
					// The two lists are created once and cleared on each load, so the reload that
					// sendData starts for a next step rebuilds them from the new reply.
					if (list_comment == null) {
						list_comment = new ArrayList<HashMap<String, WorkFlowResult>>();
					}
					if (list_comment_child == null) {
						list_comment_child = new ArrayList<List<HashMap<String, FlowAnnex>>>();
					}
					list_comment.clear();
					list_comment_child.clear();
						
						// Each comment adds exactly one child list, empty when it has no annexes,
						// so list_comment and list_comment_child stay index-aligned for
						// WfResultListAdapter and replyFlow.
						for (WorkFlowResult workFlowResult : flowModify.getWorkFlowResultList()) {
							HashMap<String, WorkFlowResult> commentMap = new HashMap<String, WorkFlowResult>();
							List<FlowAnnex> annexes = workFlowResult.getFlowAnnexes(); // 获取子评论列表
							ArrayList<HashMap<String, FlowAnnex>> reply_list = new ArrayList<HashMap<String, FlowAnnex>>();
							// 如果子评论列表不为空
							if (annexes != null && annexes.size() > 0) {
								for (FlowAnnex annex : annexes) {
									HashMap<String, FlowAnnex> annexHashMap = new HashMap<String, FlowAnnex>();
									annexHashMap.put("reply", annex);
									reply_list.add(annexHashMap);
								}
								list_comment_child.add(reply_list);
							} else { // 子评论列表为空时
								ArrayList<HashMap<String, FlowAnnex>> reply_list2 = new ArrayList<HashMap<String, FlowAnnex>>();
								list_comment_child.add(reply_list2);
							}
							commentMap.put("comment", workFlowResult); // 存放评论数据
							list_comment.add(commentMap);
						}
						wfResultListAdapter = new WfResultListAdapter(list_comment,WorkFlowDisActivity.this,list_comment_child);
						wfResultListAdapter.setIreplyFlow(this);
						WorkflowResultListView.setAdapter(wfResultListAdapter); // 给评论列表适配器
				} else {
					workFlowResultLinear.setVisibility(View.GONE);
				}
			} else { // 流程发起时,设置流程发起type名
				// On start, a "light" flow hides the title edit; sendData then sends the server's
				// workflow title because name is no longer shown.
				if(isLight){
					flowName.setText("流程标题:");
					name.setVisibility(View.GONE);
					workFlowResultLinear.setVisibility(View.VISIBLE);
				}else{
					workFlowResultLinear.setVisibility(View.GONE);
					// The title edit is prefilled with the server title; while it is visible,
					// sendData sends whatever the user left in it.
					name.setText(flowModify.getCwsWorkflowTitle());
					flowName.setText("流程标题");
				}
			}
			
			addSMSAlert(); // 添加短信提醒
			
			fields = flowModify.getFieldList();
			if (fields != null) { // 获取表单
				
				for (int i = 0; i < fields.size(); i++) {
					
					Fields field = fields.get(i);
					LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
					View layoutFlater = inflater.inflate(R.layout.linear_comm, null);
					LinearLayout layout = (LinearLayout) layoutFlater.findViewById(R.id.linear_comm_info);
					// The row id comes from SingletonId with the rule "layout_" plus the field
					// code; mutilDeptApproval uses the same pattern to find its row again by rule
					// name.
					int layout_code = singletonId.getIdByRule("layout_"+field.getCode());
					layout.setId(layout_code);
					
					// Checkbox fields show their group label (level) only on the first field of
					// that level; for levels A, A, B the label shows on fields 0 and 2 and is
					// hidden on field 1.
					if(field.getType().equals("checkbox")){
						
						if(!isEqual(i, field)){
							TextView titleText = (TextView) layoutFlater.findViewById(R.id.text_comm);
							titleText.setText(field.getLevel());
						} else {
							TextView titleText = (TextView) layoutFlater.findViewById(R.id.text_comm);
							titleText.setText(field.getLevel());
							titleText.setVisibility(View.GONE);
						}
						
					} else {
						TextView titleText = (TextView) layoutFlater.findViewById(R.id.text_comm);
						titleText.setText(field.getTitle());
					}
					
					// Macro fields are built by their macro type with isMacroType true, which
					// makes the input prefer the display text over the raw value.
					if(field.getType().equals("macro")){
						
						getViewFromType(field.getMacroType(), field, layout, true);
					} else {
						getViewFromType(field.getType(), field, layout, false);
					}
					mId++;
					// Hidden fields are still built and keep their map entries, so their values
					// are posted with the rest.
					if(field.isHidden()){
						layout.setVisibility(View.GONE);
					}
					linear.addView(layout);
				}
				// A second pass that runs after every row has been added to linear and wires the
				// helpers that link fields to each other.
				if(fields.size() > 0){
					for(Fields field : fields){
						
						
						String type = field.getType();
						// A calculator's start value goes into the map only when it is not blank;
						// with no entry, checkData does not count the field as missing.
						if (type.equals("CALCULATOR")){ // 设置初值
							
							ArrayList<String> array = new ArrayList<String>();
							String value = field.getValue();
							if(value != null && !value.trim().equals("")){
								array.add(value);
								map.put(field.getCode(), array);
							}
							if (field.getFormula() != null && !field.getFormula().trim().equals("")) {
								String formulate = field.getFormula();
								String computeCode = field.getCode();
								String isRoundTo5 = field.getIsroundto5();
								String digit = field.getDigit();
								flowAcion.ComputeAfterTextChange(formulate, computeCode, isRoundTo5, digit, singletonId);
							}
						}
						
						// getMacroType and getMacroCode are dereferenced for every field here, so
						// the parser must give each field non-null values for both.
						if (field.getMacroType().equals("relate_select")){ // 设置办公用品关联操作
							
							flowAcion.officeEquipmentRelate(singletonId, field, "count");
						}
						
						if (field.getMacroCode().equals("lowerToUpper")){
							String upperCode = field.getCode();
							// For lowerToUpper the field's own code is the target that shows the
							// amount in words, and its desc holds the code of the source field to
							// read from.
							String lowerCode = field.getDesc();
							if(upperCode != null && !upperCode.trim().equals("") && lowerCode!= null && !lowerCode.trim().equals("")){
								flowAcion.lowerToUpperByChineseCurrency(lowerCode, upperCode, singletonId);
							}
						}
						
					}
				}
			}

			// With a department list only the chooser and the attachment list object are created;
			// attachList is added to linear later by getApprovalUserByDept, together with the
			// next-handler views and the buttons.
			List<MailUserDept> depts = flowModify.getMutilDepts();
			if (null != depts && depts.size() > 0) { // 添加部门动态布局
				mutilDeptApproval(flowModify.getMutilDepts());
				addAttachList(); // 添加附件列表
			} else { // 如果不存在动态部门列表，则直接显示选择人页面
				addPassToNextUserView();
				addLocationMap(); // 定位地图
				addAttachList(); // 添加附件列表
				// addAttachList only builds attachList, so each path adds it to linear itself at
				// the point where it should appear.
				linear.addView(attachList);
				
				// Holds the photos and files the user attaches; onActivityResult sets its adapter
				// when the first one is added.
				myattachList = new MyListView(this);
				params.setMargins(15, 0, 0, 0);
				myattachList.setLayoutParams(params);
				linear.addView(myattachList); // 添加上传附件列表
				
				// The reply section appears only when handling a flow that is not "light".
				if(!isLight && null != from && "dispose".equals(from)){ // 添加流程回复
					LayoutInflater inflaterTitle = (LayoutInflater) LayoutInflater.from(this);
					View layoutTitle = inflaterTitle.inflate(R.layout.linear_comm, null);
					LinearLayout linear_comm_info = (LinearLayout) layoutTitle.findViewById(R.id.linear_comm_info);
					TextView titleText = (TextView) linear_comm_info.findViewById(R.id.text_comm);
					titleText.setText("回复：");
					linear.addView(linear_comm_info); // 给界面添加tv,显示文字
					
					addCommonFlowAnnexList(); // 添加回复信息列表
					linear.addView(annex_listview);
					
					// 添加评论的button
					LayoutInflater inflater = LayoutInflater.from(this);
					View layout = inflater.inflate(R.layout.common_send_btn, null);
					LinearLayout send_reply_linear = (LinearLayout) layout.findViewById(R.id.send_reply_linear);
					Button button = (Button) send_reply_linear.findViewById(R.id.send_reply_btn);
					// The tag sends the click to the "common_flow_reply" branch of onClick.
					button.setOnClickListener(this);
					button.setTag("common_flow_reply");
					// The button row is detached from its inflated parent first, because a view
					// already attached to a parent cannot be added to another one.
					ViewGroup viewGroup = (ViewGroup) send_reply_linear.getParent();
					viewGroup.removeView(send_reply_linear);
					send_reply_linear.setGravity(Gravity.CENTER_HORIZONTAL);
					linear.addView(send_reply_linear);
				}
				
				// Handling a flow whose status is the not-submitted text gets the submit and photo
				// buttons; any other handled flow gets agree, refuse and return; starting a flow
				// always gets submit.
				if(null != from && "dispose".equals(from)){ // 对流程进行处理时
					String status = flowModify.getStatus(); // 如果状态不是未提交，那么这个流程已发起无需提交
					if(status != null && "未提交".equals(status)){
						addPostView();
					} else{
						addDisposeButton(); // 添加同意和拒绝的button
					}
				} else{
					addPostView(); // 添加没有同意和拒绝，只有提交和拍照的button
				}
			}

		}

	}
	
	/**
	 * Returns true when any earlier field (index below i) has the same level, scanning backwards
	 * and stopping at the first match; every earlier field must have a non-null level.
	 */
	private boolean isEqual(int i, Fields field){
		boolean b = false;
		for (int j = i - 1; j >=0; j--){
			if(fields.get(j).getLevel().equals(field.getLevel())){
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * 增加短信提醒view
	 */
	private void addSMSAlert() {

		// 添加短信提醒view(checkbox)
		if (!disMap.containsKey("isSms") || !((String) disMap.get("isSms")).equals("false")) {
			// The SMS row is added unless isSms is exactly "false", so a missing key shows it; the
			// box starts checked with isToMobile set to "true" and is disabled, and its listener
			// is attached after setChecked, so the initial check does not run it.
			View layout = LayoutInflater.from(this).inflate(R.layout.checkbox_rel, null);
			CheckBox checkBox = (CheckBox) layout.findViewById(R.id.check_comm);
			checkBox.setChecked(true);
			ArrayList<String> array = new ArrayList<String>();
			array.add("true");
			map.put("isToMobile", array);
			checkBox.setEnabled(false);

			TextView shortmessagetag = (TextView) layout.findViewById(R.id.check_text);
			shortmessagetag.setText("短信提醒");
			linear.addView(layout);

			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						ArrayList<String> array = new ArrayList<String>();
						array.add("true");
						map.put("isToMobile", array);
					} else {
						if (map.containsKey("isToMobile")) {
							map.remove("isToMobile");
						}
					}
				}
			});
		}
	}
	
	/**
	 * 添加处理流程按钮
	 */
	private void addDisposeButton() {
		// The photo button shows when isMobileCamera is missing or "true"; refuse and return show
		// unless canDecline or canReturn is exactly "false"; agree always shows. Each button's tag
		// selects its branch in onClick.
		View layout = LayoutInflater.from(this).inflate(R.layout.common_button, null);
		LinearLayout common_btn_linear = (LinearLayout) layout.findViewById(R.id.common_btn_linear);
		// 添加camera(拍照)
		String isMobileCamera = (String) disMap.get("isMobileCamera");
		if(isMobileCamera ==null || isMobileCamera.equals("true")){
			Button captureBtn = (Button) layout.findViewById(R.id.photo_btn);
			captureBtn.setVisibility(View.VISIBLE);
			captureBtn.setTag("capture");
			captureBtn.setOnClickListener(this);
		}
		
		// 添加agree
		Button arrgeBtn = (Button) layout.findViewById(R.id.agree_btn);
		arrgeBtn.setVisibility(View.VISIBLE);
		arrgeBtn.setTag("arrge");
		arrgeBtn.setOnClickListener(this);

		// 添加refuse
		boolean isShowDeclineBtn = true;
		if(disMap.containsKey("canDecline")){ // 不可拒绝时，设为false
			String strCanDecline = (String)disMap.get("canDecline");
			if("false".equals(strCanDecline)){
				isShowDeclineBtn = false;
			}
		} 
		if(isShowDeclineBtn){
			Button refuseBtn = (Button) layout.findViewById(R.id.refuse_btn);
			refuseBtn.setVisibility(View.VISIBLE);
			refuseBtn.setTag("refuse");
			refuseBtn.setOnClickListener(this);
		}
		
		// 添加back
		boolean isShowReturnBtn = true;
		if(disMap.containsKey("canReturn")){ // 不可驳回时，设为false
			String strCanReturn = (String)disMap.get("canReturn");
			if("false".equals(strCanReturn)){
				isShowReturnBtn = false;
			}
		}
		if(isShowReturnBtn){
			Button returnBtn = (Button) layout.findViewById(R.id.back_btn);
			returnBtn.setVisibility(View.VISIBLE);
			returnBtn.setTag("return"); // 驳回
			returnBtn.setOnClickListener(this);
		}

		ViewGroup viewGroup = (ViewGroup) common_btn_linear.getParent();
		viewGroup.removeView(common_btn_linear);
		common_btn_linear.setGravity(Gravity.CENTER_HORIZONTAL);
		linear.addView(common_btn_linear);
	}
	
	/**
	 * 增加提交按钮view
	 */
	private void addPostView() {
		// Unlike addDisposeButton, this row always shows the photo button, and the submit button
		// posts with op "finish".
		View layout = LayoutInflater.from(this).inflate(R.layout.common_button2, null);
		LinearLayout common_dispose_linear = (LinearLayout) layout.findViewById(R.id.common_dispose_linear);
		// 添加camera(拍照)
		Button captureBtn = (Button) layout.findViewById(R.id.dispose_photo_btn);
		captureBtn.setVisibility(View.VISIBLE);
		captureBtn.setTag("capture");
		captureBtn.setOnClickListener(this);

		// 添加posting(提交)
		Button postBtn = (Button) layout.findViewById(R.id.dispose_submit_btn);
		postBtn.setVisibility(View.VISIBLE);
		postBtn.setTag("post");
		postBtn.setOnClickListener(this);

		ViewGroup viewGroup = (ViewGroup) common_dispose_linear.getParent();
		viewGroup.removeView(common_dispose_linear);
		common_dispose_linear.setGravity(Gravity.CENTER_HORIZONTAL);
		linear.addView(common_dispose_linear);
	}


	/**
	 * Builds the input for one field by type and puts its start value into the map under the field
	 * code; most branches also attach a listener that replaces that entry when the user edits.
	 * "text" is tested before the calculator branch, so a lowerToUpper field whose type is "text"
	 * is built as an edit text.
	 */
	private void getViewFromType(String type, final Fields field,	LinearLayout layout, final boolean isMacroType) {
		// 根据表单项类型生成输入控件
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if (type.equals("text")) {
			// Unlike the other branches, this input's id comes from SingletonId keyed by the field
			// code, and its tag is the field code, which getEditTextCtlByTag searches for.
			int code_id = singletonId.getIdByRule(field.getCode());
			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
			View layoutEdittext = inflater.inflate(R.layout.edittext_comm, null);
			final EditText edit = (EditText) layoutEdittext.findViewById(R.id.edit_common);
			
			final String x = field.getCode();
			ArrayList<String> array = new ArrayList<String>();
			edit.setTag(x);
			if(!isMacroType){
				edit.setText(""+field.getValue());
			} else {
				String text = field.getText();
				if(text == null || "".equals(text)){
					edit.setText(field.getValue());
				} else {
					edit.setText(""+ text);
				}
			}
			// The server's field-type names choose the keyboard: the first name gets the phone
			// keypad and the two date names get the date/time keypad.
			if("双精度型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if("日期型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_DATETIME);
			} else if("日期时间型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_DATETIME);
			}		
			edit.setId(code_id);
			Log.i("code==id", "code="+field.getCode()+",id="+code_id);
			// The map starts with the raw value even when a macro shows its display text; the
			// entry becomes the visible text only when the field later loses focus.
			array.add(""+field.getValue());
			map.put(x, array);
			
			// A required, editable field that starts empty gets its error right away, before the
			// user touches it.
			if(!field.isNull() && field.isEditable()){ // 当数据为空时，添加错误提示信息
				if("".equals(edit.getText().toString()) ){
					String estring = "不能为空!";
					SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
					ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
					edit.setError(ssbuilder);
				} 
			} 
			
			if(!"".equals(edit.getText().toString())){
				edit.setError(null);
			}
			
			// On focus loss the text is stored in the map, except when a required, editable field
			// is empty: then only the error is shown and the previous entry stays, so checkData
			// sees the old value rather than the empty one.
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						
						if(!field.isNull() && field.isEditable()){
							if("".equals(((EditText) v).getText().toString())){
								String estring = "不能为空!";
								SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
								ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
								edit.setError(ssbuilder);
							} else {
								ArrayList<String> array = new ArrayList<String>();
								array.add(""+((EditText) v).getText());
								map.put(x, array);	
							}
						} else {
							ArrayList<String> array = new ArrayList<String>();
							array.add(""+((EditText) v).getText());
							map.put(x, array);
						}
						
						
					}
				}
			});
			
			String macroCode = field.getMacroCode();
			// Nested-table macros get a button that opens NestViewActivity with the field code,
			// desc, flow ids and the editable flag; the edit text is not shown but its map entry
			// and listener remain.
			if(macroCode.equals("nest_table") || macroCode.equals("nest_sheet") || macroCode.equals("macro_detaillist_ctl")){
				Button btn = new Button(this);
				btn.setLayoutParams(params);
				btn.setText("查看");
				btn.setId(Id2 + mId);
				btn.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Intent i = new Intent(getApplicationContext(), NestViewActivity.class);
						i.putExtra("code", field.getCode());
						i.putExtra("desc", field.getDesc());
						i.putExtra("flowId", flowModify.getFlowId());
						i.putExtra("actionId", flowModify.getActionId());
						i.putExtra("isEditable", field.isEditable());
						startActivity(i);
					}
				});
				layout.addView(btn);
			} else {
				layout.addView(edit); // 添加edittext
			}
			if (field.isEditable()) { // 判断该edittext是否可以编辑
				edit.setEnabled(true);
			} else {
				edit.setBackgroundColor(clrDisabled);
				edit.setEnabled(false);
			}						
		} else if(type.equals("CALCULATOR") || field.getMacroCode().equals("lowerToUpper")){// 计算器和别的macro不同,需要特殊处理
			LayoutInflater inflaterTitle = (LayoutInflater) LayoutInflater.from(this);
			View layoutTextView = inflaterTitle.inflate(R.layout.textview_comm, null);
			final TextView titleText = (TextView) layoutTextView.findViewById(R.id.text_comm2);
			titleText.setText(field.getValue());
			titleText.setId(singletonId.getIdByRule(field.getCode()));				
			layout.addView(titleText);
		} else if(type.equals("textarea")){
			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
			View layoutEdittext = inflater.inflate(R.layout.edittext_comm, null);
			final EditText edit = (EditText) layoutEdittext.findViewById(R.id.edit_common);
			final String x = field.getCode();
			ArrayList<String> array = new ArrayList<String>();
			LinearLayout layoutOpinion = null;
			if(!isMacroType){
				edit.setText(""+field.getValue());
				array.add(StrUtil.getNullStr(field.getValue()));
				map.put(x, array);
			} else {
				String text = field.getText();
				
				if(field.getMacroCode().equals("macro_opinion")){
					layoutOpinion = flowAcion.AnalysisOpinionByMacro(field, imageLoader, options);
				} else if(field.getMacroCode().equals("macro_opinionex")){
					
					layoutOpinion = flowAcion.AnalysisOpinionExMacro(field, imageLoader, options);
				} else {
					if(text == null || "".equals(text)){
						edit.setText(""+field.getValue());
					} else {
						edit.setText(""+ text);
					}				
					array.add(StrUtil.getNullStr(field.getValue()));
					map.put(x, array);
				}
				
			}
			if("双精度型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if("日期型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_DATETIME);
			} else if("日期时间型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_DATETIME);
			}
			
			if(!field.isNull() && field.isEditable() ){
				if("".equals(edit.getText().toString())){
					String estring = "不能为空!";
					SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
					ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
					edit.setError(ssbuilder);
				} 
			}
			if (!field.isEditable()) {
				edit.setEnabled(false);
				edit.setBackgroundColor(clrDisabled);
			}
			edit.setId(Id1 + mId);
			// Unlike the text branch, this check ignores isEditable: any required textarea left
			// empty shows the error and keeps its previous map entry.
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						
						if(!field.isNull()){
							if("".equals(((EditText) v).getText().toString())){
								String estring = "不能为空!";
								SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
								ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
								edit.setError(ssbuilder);
							} else {
								ArrayList<String> array = new ArrayList<String>();
								array.add(""+((EditText) v).getText());
								map.put(x, array);
							}
						} else {
							ArrayList<String> array = new ArrayList<String>();
							array.add(""+((EditText) v).getText());
							map.put(x, array);
						}
					}
				}
			});
			
			String macroCode = field.getMacroCode();
			if(macroCode.equals("macro_opinion") || macroCode.equals("macro_opinionex")){
				layout.addView(layoutOpinion); // 添加opinion view
			} else {
				layout.addView(edit); // 普通的字符串
			}
			
		} else if (type.equals("checkbox")) {
			final String x = field.getCode();
			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
			View layout2 = inflater.inflate(R.layout.checkbox_comm, null);
			CheckBox checkBox = (CheckBox) layout2.findViewById(R.id.checkbox_comm);
			
			checkBox.setText(field.getTitle());
			// 设置可编辑框
			final ArrayList<String> array = new ArrayList<String>();
			array.add(field.getValue());
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					array.clear();
					if (isChecked) {
						array.add("1");
					} else if (!isChecked) {
						array.add("0");
					}
				}
			});
			if (!field.isEditable()) {
				checkBox.setClickable(false);
				checkBox.setBackgroundColor(clrDisabled);
			}
			// setChecked runs after the listener is attached, so a value of "1" runs the listener
			// and the shared list becomes ["1"] before it is put into the map.
			if ("1".equals(field.getValue())) {
				checkBox.setChecked(true);
			}
			map.put(x, array);
			checkBox.setId(Id1 + mId);
			layout.addView(checkBox);
		} else if (type.equals("radio")) {
			final String x = field.getCode();
			RadioGroup radioGroup = new RadioGroup(this);
			radioGroup.setLayoutParams(params1);
			radioGroup.setOrientation(RadioGroup.VERTICAL);
			List<Options> options = field.getOptions();
			int defaultId = Id3;

			if (options != null) {
				for (int i1 = 0; i1 < options.size(); i1++) {

					RadioButton radioButton = new RadioButton(this);
					radioButton.setLayoutParams(params);

					// 设置缩进
					radioButton.layout(20, 0, 0, 0);
					radioButton.setText(options.get(i1).deptName);
					radioButton.setTag(options.get(i1).deptCode);
					radioGroup.addView(radioButton);
					radioButton.setId(Id3 + i1);

					if (!field.isEditable()) {
						radioButton.setClickable(false);
					}

					// defaultId starts at Id3, so when no option code matches the value the first
					// option is checked; with codes a, b, c and value "b" the id is 3001.
					if (field.getValue() != null && !"".equals(field.getValue())) {
						if (field.getValue().equals(options.get(i1).deptCode)) {
							defaultId = i1 + Id3;
						}
					}

				}
			}
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					ArrayList<String> array = new ArrayList<String>();
					RadioButton radioButton = (RadioButton) group.getChildAt(checkedId- Id3);
					if (radioButton != null) {
						array.add(""+ radioButton.getTag());
						map.put(x, array);
					}
				}
			});
			// check runs after the listener is attached, so the chosen option's code is written to
			// the map at once; with no options, getChildAt returns null and the null check skips
			// the write.
			radioGroup.check(defaultId);
			layout.addView(radioGroup);
		} else if (type.equals("DATE")) {

			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
            View layoutEdittext = inflater.inflate(R.layout.edittext_comm, null);
			final EditText edit = (EditText) layoutEdittext.findViewById(R.id.edit_common);

			final String x = field.getCode();
			String text = field.getText();
			String value = field.getValue();
			
			if (text == null || "".equals(text)) {
				if (value.equals("CURRENT")) {
					
					value = DateUtil.getCurrentDate("yyyy-MM-dd");
					edit.setText(value);
				} else {
					edit.setText(value);
				}
			} else {
				edit.setText("" + text);
			}
			if("双精度型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if("日期型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_DATETIME);
			} else if("日期时间型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_DATETIME);
			}
			edit.setId(Id1 + mId);

			ArrayList<String> array = new ArrayList<String>();
			array.add(StrUtil.getNullStr(value));
			map.put(x, array);
			
			if(!field.isNull()){ // 当数据为空时，添加错误提示信息
				if("".equals(edit.getText().toString()) ){
					String estring = "不能为空!格式为:2012-06-06";
					SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
					ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
					edit.setError(ssbuilder);
				} 
			}
			// The edit text cannot take focus, so a date is only set through the picker the click
			// opens.
			edit.setFocusable(false);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (field.isEditable()) {
						edit.setEnabled(true);
						// The picker starts from the field's original server value each time, not
						// from the date picked last.
						Calendar calender = DateUtil.getCalendarByDate(StrUtil.getNullStr(field.getValue()));
						int now_year = calender.get(Calendar.YEAR);
						int now_month = calender.get(Calendar.MONTH);
						int now_day = calender.get(Calendar.DAY_OF_MONTH);

						DatePickerDialog datePicker = new DatePickerDialog(WorkFlowDisActivity.this, new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
								edit.setError(null);
								// The month is zero-based; parts are zero-padded as for "CURRENT":
								// month index 2 and day 5 give "...-03-05".
								String value = String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
								edit.setText(value);
								
								ArrayList<String> array =new ArrayList<String>();
								array.add(StrUtil.getNullStr(value));
								
								if(map.containsKey(x)){
									map.remove(x); // 每次选日期都把它的value传给WEB服务器
									map.put(x, array);
								}else {
									map.put(x, array);
								}
							}
						}, now_year, now_month, now_day);
						datePicker.show();
					}
				}
			});

			// The clock icon is added before the edit text, so it appears to the left of it in the
			// row.
			if (field.isEditable()) {
				edit.setEnabled(true);
				ImageView image = new ImageView(this);
				image.setLayoutParams(params);
				image.setImageResource(R.drawable.time_icon2);
				layout.addView(image);
			} else {
				edit.setEnabled(false);
				edit.setBackgroundColor(clrDisabled);
			}
			layout.addView(edit);
			
		} else if (type.equals("DATE_TIME")) {

			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
            View layoutEdittext = inflater.inflate(R.layout.edittext_comm, null);
			final EditText edit = (EditText) layoutEdittext.findViewById(R.id.edit_common);
			
			final String x = field.getCode();
			String text = field.getText();
			String value = field.getValue();
			if (text == null || "".equals(text)) {
				if (value.equals("CURRENT")) {
					value = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");
					edit.setText(value);
				} else {
					edit.setText(value);
				}
			} else {
				edit.setText("" + text);
			}
			if("双精度型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if("日期型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_DATETIME);
			} else if("日期时间型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_DATETIME);
			}
			edit.setId(Id1 + mId);
			
			ArrayList<String> array = new ArrayList<String>();
			array.add(StrUtil.getNullStr(value));
			map.put(x, array);
			
			if(!field.isNull()){ // 当数据为空时，添加错误提示信息
				
				if("".equals(edit.getText().toString()) ){
					String estring = "不能为空!格式为:2012-06-06 06:06:06";
					SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
					ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
					edit.setError(ssbuilder);
				} 
			}
			edit.setFocusable(false);
			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					
					String value = StrUtil.getNullStr(field.getValue());
					if(!value.equals("")){
						// The dialog is seeded only when the server value is not blank; otherwise
						// it keeps whatever the shared dialog held before.
						dateTimeDialog.setDateTimeStr(value);
					}
					dateTimeDialog.createView();
					dateTimeDialog.setMyDateTime(new DateTimeDialog.DateTime() {
						@Override
						public void getDateTime(String dateTime) {
							edit.setError(null);
							edit.setText(dateTime);
							ArrayList<String> array =new ArrayList<String>();
							array.add(StrUtil.getNullStr(dateTime));
							if(map.containsKey(x)){
								map.remove(x);
								map.put(x, array);
							}else {
								map.put(x, array);
							}
						}
					});
					
				}
			});
			
			// This check has no hasFocus test, so it runs when focus is gained as well as when it
			// is lost.
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					
						if("".equals(((EditText) v).getText().toString())){
							String estring = "不能为空!格式为:2012-06-06 06:06:06";
							SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
							ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
							edit.setError(ssbuilder);
						} else {
							ArrayList<String> array = new ArrayList<String>();
							array.add(""+((EditText) v).getText());
							map.put(x, array);
						}
					
				}
			});

			if (field.isEditable()) {
				edit.setEnabled(true);
				ImageView image = new ImageView(this);
				image.setLayoutParams(params);
				image.setImageResource(R.drawable.time_icon2);
				image.setId(Id2 + mId);
				layout.addView(image);
			} else {
				edit.setEnabled(false);
				edit.setBackgroundColor(clrDisabled);
			}
			layout.addView(edit);
			
		} else if (type.equals("select") || type.equals("relate_select")) {
			
			final String x = field.getCode();
			if(field.isEditable()){
				final List<Options> options = field.getOptions();

				if(options != null && options.size() > 0){
					
					LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
	                View layoutSpinner = inflater.inflate(R.layout.spinner_linear, null);
					Spinner spinner = (Spinner)  layoutSpinner.findViewById(R.id.spinner_comm);

					// The labels come back index-aligned with options, which is why the selection
					// loop and the listener can use the spinner position as an index into options.
					String opStrings[] = handlerOptionsData(field);					
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, opStrings);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);

					spinner.setId(singletonId.getIdByRule(field.getCode()));
					layout.addView(spinner);

					// Selects the first option whose code equals the value; with no match the
					// spinner stays on position 0.
					int c = options.size();
					for (int i1 = 0; i1 < c; i1++) {
						String val = options.get(i1).deptCode;
						if (val.equals(field.getValue())) {
							spinner.setSelection(i1);
							break;
						}
					}

					if (!field.isEditable()) {
						spinner.setClickable(false);
					}
					// A spinner reports its initial selection to this listener once it is laid
					// out, so the map gets the code of the selected option even if the user never
					// touches it.
					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,View view, int position, long id) {
							Spinner spinner = (Spinner) parent;
							ArrayList<String> array = new ArrayList<String>();
							array.add(options.get(spinner.getSelectedItemPosition()).deptCode);
							map.put(x, array);
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {
						}
					});
				}
			} else {
				LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
                View layoutEdittext = inflater.inflate(R.layout.edittext_comm, null);
				EditText text = (EditText) layoutEdittext.findViewById(R.id.edit_common);
				text.setEnabled(false);
				if(isMacroType){
					String tt = field.getText();
					if(tt != null && !"".equals(tt)){
						text.setText("" + tt);
					} else {
						text.setText(""+field.getValue());
					}
				} else {
					text.setText(field.getValue());
				}
				ArrayList<String> array = new ArrayList<String>();
				array.add(field.getValue());
				map.put(x, array);
				layout.addView(text);
			}
		} else if (type.equals("buttonSelect")) {
			
			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
            View layoutEdittext = inflater.inflate(R.layout.edittext_comm, null);
			final EditText edit = (EditText) layoutEdittext.findViewById(R.id.edit_common);
			final String x = field.getCode();
			final MailUser mailuser = new MailUser();
			
			String text = field.getText();
			String value = field.getValue();
			if("双精度型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_PHONE);
			} else if("日期型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_DATETIME);
			} else if("日期时间型".equals(field.getFieldtype())){
				edit.setInputType(InputType.TYPE_CLASS_DATETIME);
			}
			if(text == null || "".equals(text)){
				edit.setText(""+field.getValue());
			} else {
				edit.setText(""+ text);
				mailuser.realName = text;
				mailuser.name = value;
				customerlist.add(mailuser);
			}
			// The view id and index are captured for the chooser, which returns them so
			// onActivityResult can find this edit text again.
			final int id = Id1 + mId;
			final int mid = mId;
			edit.setId(Id1 + mId);
			ArrayList<String> array = new ArrayList<String>();
			array.add(""+field.getValue());
			map.put(x, array);
			
			if(!field.isNull()){ // 当数据为空时，添加错误提示信息
				
				if("".equals(edit.getText().toString()) ){
					String estring = "不能为空!";
					SpannableStringBuilder ssbuilder = new SpannableStringBuilder(estring);
					ssbuilder.setSpan(fgcspan, 0, estring.length(), 0);
					edit.setError(ssbuilder);
				} 
			}
			
			edit.setFocusable(false);
			edit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					edit.requestFocus();
					// The click opens the list editor only when customerlist has entries;
					// otherwise it asks the user to use the select button first.
					if (customerlist.size() > 0) {
						ShowCustomerDialog();
					}
					else {
						ToastUtil.showShortMessage(WorkFlowDisActivity.this, "请点击按钮添加");
					}
				}

				private void ShowCustomerDialog() {
					LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(
							R.layout.dialog_mail_receiver, null);
					ListView lv_mailreceiver = (ListView) linearLayout.findViewById(R.id.lv_mailreceiver);
					MailReceiverAdapter adapter = new MailReceiverAdapter(getApplicationContext(), customerlist);
					lv_mailreceiver.setAdapter(adapter);

					AlertDialog.Builder builder = new AlertDialog.Builder(WorkFlowDisActivity.this);
					builder.setTitle("编辑人员");
					builder.setView(linearLayout);
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

						// On close, the map entry becomes the names of all users in the shared
						// list, or a single empty string when the list is empty, and the text
						// becomes their real names joined with no separator.
						@Override
						public void onDismiss(DialogInterface dialog) {
							String receiver = "";
							
							if (customerlist.size() > 0) {
								ArrayList<String> array = new ArrayList<String>();
								for (MailUser user : customerlist) {
									receiver = receiver.concat(user.realName);
									array.add(user.name);
								}
								map.put(x, array);
								Log.i("customerlist", "" + customerlist.toString());
								
							} else{
								
								ArrayList<String> array = new ArrayList<String>();
								array.add("");
								map.put(x, array);
								Log.i("customerlist", "" + customerlist.toString());
							}
							edit.setText("" + receiver);
							edit.requestFocus();
						}
					});
				}
			});
			layout.addView(edit);
			// 选择按钮
			Button btn = new Button(this);
			btn.setLayoutParams(params);
			btn.setText("选择");
			btn.setId(Id2 + mId);
			
			// Opens the customer chooser with request code 200; its reply comes back with result
			// code 201 and is handled in onActivityResult.
			btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					customers = "" + edit.getText().toString();
					Intent i = new Intent(getApplicationContext(),FlowCustomersChooseActivity.class);
					i.putExtra("code", x);
					i.putExtra("mid", mid);
					i.putExtra("viewid", id);
					startActivityForResult(i, 200);
				}

			});
			if (!field.isEditable()) {
				btn.setClickable(false);
				edit.setFocusable(false);
				edit.setClickable(false);
				edit.setEnabled(false);
			}
			layout.addView(btn);
		}
	}
	
	/**
	 * 添加流程回复列表(根据flowmodify返回)
	 */
	private void addCommonFlowAnnexList() {
		
		// The same annexes list and adapter are later handed to FlowReplyPopWindow by the reply
		// button; a null list from the server is replaced with an empty one first.
		annex_listview = new MyListView(this);
		LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		params.setMargins(15, 0, 0, 0);
		annexes = flowModify.getAnnexs();
		if(annexes == null){
			annexes = new ArrayList<FlowAnnex>();
		}
		annex_listview.setLayoutParams(params);
		annex_listview.setDivider(null);
		commonFlowReplyAdapters = new CommonFlowReplyAdapter(this, annexes);
		annex_listview.setAdapter(commonFlowReplyAdapters);
		
	}

	/**
	 * 附件列表(根据flowmodify返回)
	 */
	 private void addAttachList() {
		 
			// attachList is created even when the server sends no file list; it then has no
			// adapter and no layout parameters.
			attachList = new MyListView(this);
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.setMargins(15, 0, 0, 0);
			files = flowModify.getFileList();
			
			if(files != null ){
				attachList.setLayoutParams(params);
				// The adapter is created for each load from that load's file list.
				adapter = new MailAttachmentsAdapter(files,this);
				attachList.setAdapter(adapter);
			}
			attachList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					
					Toast.makeText(WorkFlowDisActivity.this, "正在下载此文件，文件下载存放的地址是/sdcard/"+FileUtil.getDataDir(), 1).show();
					// The download URL is the server base, "/", the file's URL and "&skey=" plus
					// the current key; appending with "&" expects the stored URL to carry a query
					// already.
					String url = MethodUtil.readWebUrl(WorkFlowDisActivity.this) + "/" +files.get(position).getUrl() + "&skey=" + MethodUtil.readSkey(WorkFlowDisActivity.this);
					downName = files.get(position).getName();
					new HttpFileDownTool(url, FileUtil.createNewFile(), files.get(position).getName(), myHandler).start();
					
				}
			});
	}
	 
	/**
	* 多部门动态数据
	*/
	private void mutilDeptApproval(List<MailUserDept> deptList) {
		// Lists the user's departments as radio buttons with ids 100 plus the index; picking one
		// hides the row and asks the server for that department's next handlers.
		LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.linear_comm, null).findViewById(R.id.linear_comm_info);
		int layout_code = singletonId.getIdByRule("layout_multiDept");
		layout.setId(layout_code);

		TextView titleText = (TextView) layout.findViewById(R.id.text_comm);
		titleText.setText("请选择您所在的部门");

		RadioGroup radioGroup = new RadioGroup(this);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		radioGroup.setLayoutParams(params);
		radioGroup.setOrientation(RadioGroup.VERTICAL);
		if(deptList != null && deptList.size() > 0) { // 往radiogroup添加radiobutton
			for (int i1 = 0; i1 < deptList.size(); i1++) {
				MailUserDept dept = deptList.get(i1);
				
				RadioButton radioButton = new RadioButton(this);
				radioButton.setId(i1 + 100);
				radioButton.setLayoutParams(params);
				// 设置缩进  
				radioButton.layout(20, 0, 0, 0);
				radioButton.setText(dept.getDeptName());
				radioButton.setTag(dept.getDeptCode());
				radioButton.setTextSize(16);
				radioButton.setTextColor(getResources().getColor(R.color.gray_88));
				radioGroup.addView(radioButton);
			}
		}
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) group.getChildAt(checkedId - 100);
				String deptCode = (String) radioButton.getTag();
				// The row is found again by the same rule name it was given, so showDeptRetry can
				// show it again if the request fails.
				LinearLayout multiDeptLayout = (LinearLayout)linear.findViewById(singletonId.getIdByRule("layout_multiDept"));  
				multiDeptLayout.setVisibility(View.GONE);
				getApprovalUserByDept(deptCode);
			} 
			
		});
		layout.addView(radioGroup);
		linear.addView(layout);
	}
	
	/**
	 * Brings the department row back so the user can pick again after a failed reply.
	 */
	private void showDeptRetry() {
		Toast.makeText(this, "服务器请求失败 ，请重新请求！", 1).show();
		View multiDeptLayout = linear.findViewById(singletonId.getIdByRule("layout_multiDept"));
		if (multiDeptLayout != null) {
			multiDeptLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 根据所选部门调用接口获取下一步用户列表，并显示附件列表和操作按钮
	 * @param deptCode
	 */
	public void getApprovalUserByDept(final String deptCode) {
		// Posts the key, myActionId and department code; on res 0 the reply's users become
		// flowModify's user list and the rest of the page is added: next handlers, attachList, the
		// upload list and the buttons. This path adds no location row and no reply section.
		RequestParams params = new RequestParams();
		params.put("skey",MethodUtil.readSkey(this));
		params.put("myActionId", flowModify.getMyActionId());
		params.put("deptCode", deptCode);
		HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/flow/multiDept",params,new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(JSONObject arg0) { // 返回成功时处理用户列表和附件列表
				try {
					if(arg0 != null){
						if(!arg0.isNull("res")){
							int res = arg0.getInt("res");
							// Only res 0 goes on to build the rest of the page. Any other value,
							// or a parse error, shows a message and the department list again.
							if(res == 0 ){ // 服务器正常响应
								
								//解析users
								JSONObject resObj = arg0.getJSONObject("result");	
								Type type = new TypeToken<List<FlowUser>>(){}.getType();
								Gson gson = new Gson();
								List<FlowUser> list = gson.fromJson(resObj.getJSONArray("users").toString(), type);
								flowModify.setUserList(list);

								ArrayList<String> array = new ArrayList<String>();
								array.add(deptCode);
								addPassToNextUserView();
								linear.addView(attachList);
								
								LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
								myattachList = new MyListView(WorkFlowDisActivity.this);
								params.setMargins(15, 0, 0, 0);
								myattachList.setLayoutParams(params);
								linear.addView(myattachList); //上传附件列表
								
								if(null != from && "dispose".equals(from)){ // 对流程进行处理
									String status = flowModify.getStatus(); // 未提交的流程只显示提交按钮
									if(status != null && "未提交".equals(status)){
										addPostView();
									}else{
										addDisposeButton();
									}
								}else{
									addPostView();
								}
							} else {
								showDeptRetry();
							}
						}
					}else{
						Toast.makeText(WorkFlowDisActivity.this, "服务器请求失败 ，请重新请求！", 1).show();
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
					showDeptRetry();
				}
			}
			@Override
			public void onFailure(Throwable arg0) {
				Toast.makeText(WorkFlowDisActivity.this, "服务器请求失败 ，请重新请求！", 1).show();
			}
		});
	}
	
	/**
	 * 转交给下一个处理人页面
	 */
	private void addPassToNextUserView() {
		// Free mode shows an edit text and a button that opens the user chooser; fixed mode lists
		// the server's next handlers, grouped under their action titles.
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		if("1".equals(flowType)){ // 自由模式
			LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
			View layoutFlater = inflater.inflate(R.layout.linear_comm, null);
			LinearLayout layout = (LinearLayout) layoutFlater.findViewById(R.id.linear_comm_info);
			TextView text = (TextView) layout.findViewById(
					R.id.text_comm);
			text.setText("转交给");
			
			// 添加输入框
			View layoutEdittext = inflater.inflate(R.layout.edittext_comm, null);
			final EditText et = (EditText) layoutEdittext.findViewById(R.id.edit_common);
			layout.addView(et);
			// Kept so onActivityResult can write the free-mode choice here, which it does when
			// curNextActionUserSelectList is null.
			etNextFreeActionUsers = et;
			etNextFreeActionUsers.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					if(nextFreeActionUserList.size() > 0){
						new MailReceiverDialog(WorkFlowDisActivity.this, nextFreeActionUserList, etNextFreeActionUsers);
					} else{
						ToastUtil.showShortMessage(WorkFlowDisActivity.this, getResources().getString(R.string.please_choose_user));
					}
					
				}
			});
			
			// 添加imageButton
			LayoutInflater inflaterAu = (LayoutInflater) LayoutInflater.from(this);
            View layoutAu = inflaterAu.inflate(R.layout.image_button_common, null);
			ImageButton ib = (ImageButton) layoutAu.findViewById(R.id.imageButton_common);
			layout.addView(ib); 
			linear.addView(layout);
			ib.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					String s = ""+ et.getText().toString();
					Intent i = new Intent(WorkFlowDisActivity.this,ChooseUserDeptActivity.class);
					i.putExtra("choose_kind", Constant.CHOOSE_COLLEAGUE);
					// Request code 201 opens the chooser; the reply is recognised by result code
					// 1002 in onActivityResult.
					startActivityForResult(i, 201);
				}
			});
			
		} else { // 固定模式
			// Exclusive (XOR) mode is on only when flagXorRadiate is exactly "true"; in that mode
			// no handler is pre-checked and the user must pick.
			boolean isXor = false; // 默认不互斥
			String fxor = (String)disMap.get("flagXorRadiate");
			if(fxor != null){
				isXor = fxor.equals("true");
			}

			List<FlowUser> flowUsers = flowModify.getUserList();
			if (flowUsers != null && flowUsers.size() > 0) {

				LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(this);
				View layoutFlater = inflater.inflate(R.layout.textview_comm, null);
				TextView text = (TextView) layoutFlater.findViewById(R.id.text_comm2);
				text.setText("下一步转交给");
				toNextUser = true; 
				linear.addView(text); // 给界面添加tv,显示文字"下一步转交给"

				Map mapRole = new HashMap();
				String oldActionTitle = flowUsers.get(0).getActionTitle();
				LayoutInflater inflater2 = (LayoutInflater) LayoutInflater.from(this);
				View layoutFlater2 = inflater2.inflate(R.layout.textview_comm, null);
				TextView text1 = (TextView) layoutFlater2.findViewById(R.id.text_comm2);
				text1.setText(oldActionTitle);
				linear.addView(text1); // 给界面添加tv,显示文字

				LinearLayout lay = new LinearLayout(this);
				lay.setLayoutParams(params);
				lay.setPadding(7, 0, 5, 0);
				lay.setGravity(Gravity.CENTER_VERTICAL);
				lay.setOrientation(LinearLayout.HORIZONTAL);
				linear.addView(lay);
				int rowElementCount = 0;
				boolean isOneRow = false;
				// A title header is added whenever the action title changes, and each row holds at
				// most two cells; titles A, A, A, B give header A, a row with users 0 and 1, a row
				// with user 2, then header B and a row with user 3.
				for (int i = 0; i < flowUsers.size(); i++) {
					
					final FlowUser user = flowUsers.get(i);
					if (!user.getActionTitle().equals(oldActionTitle)) {
						oldActionTitle = user.getActionTitle();
						LayoutInflater inflater4 = (LayoutInflater) LayoutInflater.from(this);
	                    View layoutFlater4 = inflater4.inflate(R.layout.textview_comm, null);
						TextView text2 = (TextView) layoutFlater4.findViewById(R.id.text_comm2);
						text2.setText(oldActionTitle);
						linear.addView(text2); // 给界面添加tv,显示文字
						isOneRow = true;
					}
					if (isOneRow) {
						rowElementCount = 0;
						isOneRow = false;
						lay = new LinearLayout(this);
						lay.setLayoutParams(params);
						lay.setPadding(7, 0, 5, 0);
						lay.setGravity(Gravity.CENTER_VERTICAL);
						lay.setOrientation(LinearLayout.HORIZONTAL);
						linear.addView(lay);
					}
					
					LayoutParams pa = new LayoutParams(300,LayoutParams.WRAP_CONTENT);
					LinearLayout layout = new LinearLayout(this);
					pa.setMargins(10, 10, 10, 10);
					layout.setLayoutParams(pa);
					layout.setGravity(Gravity.CENTER_VERTICAL);
					
					rowElementCount++;
					// A user-select entry shows an edit text and a picker button instead of a
					// checkbox; preset comma-separated names and real names are split index by
					// index into MailUsers, so the real-name list must have at least as many
					// parts.
					if(user.getValue().equals(Constant.PRE_TYPE_USER_SELECT)){ // 动态页面
						LayoutInflater inflater5 = (LayoutInflater) LayoutInflater.from(this);
		                final View layoutEdittext = inflater5.inflate(R.layout.edittext_comm, null);
						final EditText et = (EditText) layoutEdittext.findViewById(R.id.edit_common);
						et.setTextAppearance(this, R.style.black_text_fill);
						
						lay.addView(et);
						final List<MailUser> nextActionUserSelectList = new ArrayList<MailUser>();
						String actionUserName = user.getActionUserName();
						String actionUserRealName = user.getActionUserRealName();
						
						if(actionUserName != null && !"".equals(actionUserName)){
							String[] aryUserName = actionUserName.split(",");
							String[] aryUserRealName = actionUserRealName.split(",");
							for(int n = 0; n < aryUserName.length; n++){
								MailUser mu = new MailUser();
								mu.name = aryUserName[n];
								mu.realName = aryUserRealName[n];
								nextActionUserSelectList.add(mu);
							}
							et.setText(actionUserRealName);
						}
						
						nextActionsUserSelectedMap.put(user.getInternalname(), nextActionUserSelectList);
						nextActionIdsSelectedMap.put(user.getName(), nextActionUserSelectList);
						
						et.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!et.getText().toString().equals("")) {
									new MailReceiverDialog(WorkFlowDisActivity.this, nextActionUserSelectList, et);
								} else {
									ToastUtil.showShortMessage(
											WorkFlowDisActivity.this, getResources()
													.getString(R.string.please_choose_user));
								}
							}
						});
						
						ImageButton ib = new ImageButton(this);
						ib.setBackgroundResource(R.drawable.user);
						ib.setLayoutParams(new LinearLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT, 0.0f));
						ib.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Records which list and edit text the chooser result belongs to
								// before opening it.
								curNextActionUserSelectList = nextActionUserSelectList; // 记录当前的选择
								etCurUserSelect = et;
								String s = "" + et.getText().toString();
								Intent i = new Intent(WorkFlowDisActivity.this,ChooseUserDeptActivity.class);
								i.putExtra("choose_kind", Constant.CHOOSE_COLLEAGUE);
		
								startActivityForResult(i, 201);
							}
						});
		
						lay.addView(ib);
						if(rowElementCount == 2){
							isOneRow = true;
						}
						
					} else{ // 静态页面
						
						LayoutInflater inflater3 = (LayoutInflater) LayoutInflater.from(this);
		                View layoutFlater3 = inflater3.inflate(R.layout.checkbox_comm, null);
						CheckBox checkBox = (CheckBox) layoutFlater3.findViewById(R.id.checkbox_comm);
						checkBox.setText(user.getRealName());
						// Outside exclusive mode, a handler that cannot be deselected, or the only
						// handler, is checked, disabled, counted and added to the map and
						// interNameMap; the listener is attached afterwards, so it does not count
						// these a second time.
						if(!isXor){	// 判断是否互斥							
							if(!user.isSelectable() || flowUsers.size() == 1){
								checkBox.setChecked(true);
								checkBox.setEnabled(false); // 不互斥时，设为不可选
								this.nextUser++;
								if(this.map.containsKey(user.getName())){
									ArrayList<String> myarray = this.map.get(user.getName());
									myarray.add(user.getValue());
								} else{
									ArrayList<String> array = new ArrayList<String>();
									array.add(user.getValue());
									this.map.put(user.getName(), array);
								}
								if(!interNameMap.containsKey(user.getInternalname())){ // interNameMap里key为nextInternalNames
									interNameMap.put(user.getInternalname(), 1);
								} else{
									interNameMap.put(user.getInternalname(), interNameMap.get(user.getInternalname()) + 1);
								}
							}
						}
						checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								if (isChecked) {
									nextUser++;
									if(map.containsKey(user.getName())){
										ArrayList<String> myarray = map.get(user.getName());
										myarray.add(user.getValue());
									} else {
										ArrayList<String> array = new ArrayList<String>();
										array.add(user.getValue());
										map.put(user.getName(), array);
									}
									if(!interNameMap.containsKey(user.getInternalname())){ // interNameMap里key为nextInternalNames
																									// 值用于计算数量
										interNameMap.put(user.getInternalname(), 1);
									} else{
										interNameMap.put(user.getInternalname(), interNameMap.get(user.getInternalname()) + 1);
									}
								} else {
									nextUser--;
									if(map.containsKey(user.getName())){
										ArrayList<String> myarray = map.get(user.getName());
										myarray.remove(user.getValue());
										if(myarray.size() == 0){
											map.remove(user.getName());
										}
									}
									
									if(interNameMap.containsKey(user.getInternalname())){
										if(interNameMap.get(user.getInternalname()) > 1){
											interNameMap.put(user.getInternalname(), interNameMap.get(user.getInternalname()) - 1);
										} else {
											interNameMap.remove(user.getInternalname());
										}
									}
									
								}
							}
						});
						
						// Among non-selectable handlers the first with a role name shows the role
						// as its label, and later ones with the same role are hidden; two such
						// users with role R give one visible box "R", while both values are in the
						// map and nextUser is 2.
						if(!isXor){
							if(!user.isSelectable()){
								if(!mapRole.containsKey(user.getRoleName())){
									mapRole.put(user.getRoleName(), user.getRoleName());
									checkBox.setText(user.getRoleName());
								} else {
									layout.setVisibility(View.GONE);
								}
							}
						}
						
						layout.addView(checkBox);
						lay.addView(layout);
						if(rowElementCount == 2){
							isOneRow = true;
						}
						
					}
				}
			}
		}
	}

	/**
	 * 所有button的点击事件集中的地方
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Routes clicks by the view's tag; views without a tag reach only the base class handler.
		super.onClick(v);
		final String tag = (String) v.getTag();
		if (tag != null) {
			if (tag.equals("arrge")) { // 同意
				// Taking focus makes the focused edit text lose it, so its focus listener stores
				// the last typed text in the map before checkData reads the map.
				v.requestFocusFromTouch();
				if (checkData() > 0) {
					ToastUtil.showShortMessage(this, getResources().getString(R.string.reminder_content_complete));
				} else {
					final String op = "finish";
					// Copies each user-select list into the map under its action name; removing
					// the name before adding it keeps a second press from listing a user twice.
					// Repeated presses do increase nextUser and the interNameMap counts, but only
					// a zero count and the key set are read.
					if(toNextUser){ // 收集下一步处理人
						
						Iterator<String> ir = nextActionIdsSelectedMap.keySet().iterator();
						while(ir.hasNext()){ // nextActionIdsSelectedMap
							String actionId = ir.next();
							List userlist = nextActionIdsSelectedMap.get(actionId);
							if(userlist.size()>0){
								for(int i =0; i < userlist.size(); i++){
									MailUser user = (MailUser)userlist.get(i);
									nextUser++;
									if(map.containsKey(actionId)){
										ArrayList<String> myarray = map.get(actionId);
										myarray.remove(user.name);
										myarray.add(user.name);
									} else {
										ArrayList<String> array = new ArrayList<String>();
										array.add(user.name);
										map.put(actionId, array);
									}
								}
							}
						}
						
						ir = nextActionsUserSelectedMap.keySet().iterator();
						while(ir.hasNext()){ // interNameMap, 下一步可能有多个选择,记录其数量
							String internalName = ir.next();
							List nextActionUserSelectlist = nextActionsUserSelectedMap.get(internalName);
							if(nextActionUserSelectlist.size()>0){
								if(!interNameMap.containsKey(internalName)){
									interNameMap.put(internalName, 1);
								} else {
									interNameMap.put(internalName, interNameMap.get(internalName) + 1);
								}
							}
						}
						String internalname = "";
						List internalnamelist = new ArrayList(interNameMap.keySet());
						for(int i = 0; i < internalnamelist.size(); i++){
							internalname = internalname.concat(internalnamelist.get(i) + ",");
						}
						// Joins the internal names with commas and trims the last one; names "a"
						// and "b" give "a,b", and no names give an empty string.
						if(internalname.length() > 1){
							internalname = internalname.substring(0, internalname.length() - 1);
						}
						ArrayList<String> arrayList = new ArrayList<String>();
						arrayList.add(internalname);
						map.put("XorNextActionInternalNames", arrayList);
					}
					
					if(toNextUser && nextUser == 0 ){
						ToastUtil.showShortMessage(this, getResources().getString(R.string.next_step_user));
					} else {
						
						sendData(op);
					}
				}
			} else if (tag.equals("refuse")) {
				v.requestFocusFromTouch();
				final String op = "manualFinish";
				sendData(op);
			} else if (tag.equals("return")) { // 驳回
				v.requestFocusFromTouch();
				ToastUtil.showShortMessage(this,getResources().getString(R.string.show_choose_user));
				final RequestVo requestVo = new RequestVo();
				requestVo.context = this;
				requestVo.requestUrl = "/public/android/flow/getreturn?";
				HashMap<String, String> retmap = new HashMap<String, String>();
				retmap.put("skey", MethodUtil.readSkey(this));
				retmap.put("myActionId", flowModify.getMyActionId());
				retmap.put("flowId", flowModify.getFlowId());
				requestVo.requestDataMap = retmap;
				ZyWaitingDlg.getDlg(WorkFlowDisActivity.this,new ZyOnProcessListener() {
					List<User> lists= new ArrayList<User>();
					@Override
					public int doInBackground() {
						listMap = FlowParser.parseReturnUser(NetUtil.post(requestVo));//解析返回可驳回的用户list信息
						return 0;
					}
					@Override
					public void OnComplete(int ret) {
						if (listMap != null) {
							String res = (String) listMap.get("res");
							String s = (String) listMap.get("msg");
							if ("0".equals(res)) {
								lists = (List<User>)listMap.get("users");
								if(lists!=null){
									ReturnUserDialog returnUserDialog = new ReturnUserDialog(WorkFlowDisActivity.this,lists,map);
									returnUserDialog.show();
									returnUserDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
										@Override
										public void onDismiss(DialogInterface dialog) {
											if(map.containsKey("returnId")){
												final String op = "return";
												sendData(op);
											}
										}
									});
								}
							} else if ("-2".equals(res)){
								// An expired key here is refreshed, but the request is not
								// repeated; the user presses return again.
								MethodUtil.getSkeyFromService(WorkFlowDisActivity.this);
							} else{
								ToastUtil.showShortMessage(WorkFlowDisActivity.this, getResources().getString(R.string.request_failure));
							}
						} else {
							ToastUtil.showShortMessage(WorkFlowDisActivity.this, getResources().getString(R.string.request_failure));
						}
					}
				}).Show();
			} else if (tag.equals("post")) { // 提交
				v.requestFocusFromTouch();
				if(checkData() > 0 ){
					ToastUtil.showShortMessage(this, getResources().getString(R.string.reminder_content_complete));
				} else{
					if(toNextUser){ // 收集下一步处理人
						
						Iterator<String> ir = nextActionIdsSelectedMap.keySet().iterator();
						while(ir.hasNext()){ // nextActionIdsSelectedMap
							String actionId = ir.next();
							List userlist = nextActionIdsSelectedMap.get(actionId);
							if(userlist.size() > 0){
								for(int i = 0; i < userlist.size(); i++){
									MailUser user = (MailUser)userlist.get(i);
									nextUser++;
									if(map.containsKey(actionId)){
										ArrayList<String> myarray = map.get(actionId);
										myarray.remove(user.name);
										myarray.add(user.name);
									} else {
										ArrayList<String> array = new ArrayList<String>();
										array.add(user.name);
										map.put(actionId, array);
									}
								}
							}
						}
						
						ir = nextActionsUserSelectedMap.keySet().iterator();
						while(ir.hasNext()){ // interNameMap, 下一步可能有多个选择,记录其数量
							String internalName = ir.next();
							if(nextActionsUserSelectedMap.get(internalName).size()>0){
								if(!interNameMap.containsKey(internalName)){
									interNameMap.put(internalName, 1);
								} else {
									interNameMap.put(internalName, interNameMap.get(internalName) + 1);
								}
							}
						}
						String internalname = "";
						List internalnamelist = new ArrayList(interNameMap.keySet());
						for(int i = 0; i<internalnamelist.size(); i++){
							internalname = internalname.concat(internalnamelist.get(i) + ",");
						}
						if(internalname.length()>1){
							internalname = internalname.substring(0, internalname.length()-1);
						}
						ArrayList<String> arrayList = new ArrayList<String>();
						arrayList.add(internalname);
						map.put("XorNextActionInternalNames", arrayList);
					}
					
					if (toNextUser && nextUser == 0) {
						ToastUtil.showShortMessage(this, getResources().getString(R.string.next_step_user));
					} else {
						final String op = "finish";
						sendData(op);
					}
					
				}
			} else if (tag.equals("capture")) {
				// The photo goes to a directory from FileUtil under a name built from the current
				// milliseconds; the camera writes the full image there and the result comes back
				// with request code 1.
				photoPath = FileUtil.createNewFile();// 记住图片临时存放地址,以便之后从SD卡获取图片
				photoName = System.currentTimeMillis() + ".jpg";
				String status = Environment.getExternalStorageState();
				if (status.equals(Environment.MEDIA_MOUNTED)) {
					try {
						File dir = new File(photoPath);
						if (!dir.exists()) {
							dir.mkdirs();// 创建照片的存储目录
						}
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// 把文件地址转换成Uri格式
						Uri u = Uri.fromFile(new File(dir, photoName));
						intent.putExtra("orientation", 0);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						intent.putExtra("return-data", true);
						startActivityForResult(intent, 1);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(this, "没有找到储存目录", 1).show();
					}
				} else {
					Toast.makeText(this, "没有储存卡", 1).show();
				}
			}
			else if(tag.equals("common_flow_reply")){ // 流程回复
				
				// The flow id must parse as a long or this throws; the pop window gets the same
				// annex list and adapter, so a new reply can appear in the visible list.
				flowReplyPopWindow = new FlowReplyPopWindow(this, false, 0, Long.parseLong(flowModify.getFlowId()), 0);
				flowReplyPopWindow.setAnnexes(annexes);
				flowReplyPopWindow.setCommonFlowReplyAdapters(commonFlowReplyAdapters); // 流程回复的adpter
				flowReplyPopWindow.showPopup(v);
				flowReplyPopWindow.popupInputMethodWindow();
			}
		}
		
	}

	/**
	 * Searches linear's direct children and one level below for an EditText whose tag equals the
	 * field code and returns null when there is none; inputs nested deeper are not found.
	 */
	public EditText getEditTextCtlByTag(String fieldCode) {
		EditText text = null;
		for (int i = 0; i < linear.getChildCount(); i++) {
			View v1 = linear.getChildAt(i);
			if (v1 instanceof EditText) {
				text = (EditText) findViewById(v1.getId());
				if (text.getTag().toString().equals(fieldCode)) {
					return text;
				}
			} else if (v1 instanceof LinearLayout) {
				LinearLayout ll = (LinearLayout) v1;
				for (int j = 0; j < ll.getChildCount(); j++) {
					View v2 = ll.getChildAt(j);
					if (v2 instanceof EditText) {
						text = (EditText) findViewById(v2.getId());
						if (text.getTag() != null) {
							if (text.getTag().toString().equals(fieldCode)) {
								return text;
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Counts required, editable fields whose map entry exists and whose first value is blank after
	 * trimming, and shows one toast listing their titles; a field with no map entry is not
	 * counted, so two required fields, one "" and one absent, give 1.
	 */
	private int checkData() {
		int c = 0;
		String str = "";
		if (fields != null && fields.size() > 0) {
			for (int i = 0; i < fields.size(); i++) {
				Fields field = fields.get(i);
				if (!field.isNull() && field.isEditable()) {
					if (map.get(field.getCode()) != null && "".equals(StrUtil.getNullStr(map.get(field.getCode()).get(0)).trim())) {
						c++;
						str += field.getTitle() + " 不能为空\n";
					}
				}
			}
		}

		if (!str.equals("")) {
			Toast.makeText(this, str, 0).show();
		}
		return c;
	}

	/**
	 * 发送网络请求，提交该条流程的处理结果
	 * 
	 * @param str
	 */
	private void sendData(final String str) {
		// Free-mode flows post to a different endpoint; the request also carries every free-mode
		// user with order 1 and 0 expiry hours.
		String postUrl = MethodUtil.readWebUrl(this)+ "/public/flow_dispose_do.jsp";
		if (flowType.equals("1")) {
			postUrl = MethodUtil.readWebUrl(this) + "/public/flow_dispose_free_do.jsp";
		}
		final String url = postUrl;

		ArrayList<String> arrayListNextUsers = new ArrayList<String>();
		ArrayList<String> arrayListNextUserOrders = new ArrayList<String>();
		ArrayList<String> arrayListNextUserexpireHours = new ArrayList<String>();
		int k = 1;
		for (MailUser u : nextFreeActionUserList) {
			arrayListNextUsers.add(u.name);
			arrayListNextUserOrders.add("" + 1);
			arrayListNextUserexpireHours.add("" + 0);
			k++;
		}
		map.put("nextUsers", arrayListNextUsers);
		map.put("orders", arrayListNextUserOrders);
		map.put("expireHours", arrayListNextUserexpireHours);

		final ArrayList<String> arrayList1 = new ArrayList<String>();
		ArrayList<String> arrayList3 = new ArrayList<String>();
		ArrayList<String> arrayList4 = new ArrayList<String>();
		ArrayList<String> arrayList5 = new ArrayList<String>();
		ArrayList<String> arrayList6 = new ArrayList<String>();
		ArrayList<String> arrayList7 = new ArrayList<String>();
		ArrayList<String> arrayList8 = new ArrayList<String>();
		arrayList1.add(str);
		arrayList3.add(MethodUtil.readSkey(this));
		arrayList4.add(flowModify.getMyActionId());
		arrayList5.add(flowModify.getActionId());
		arrayList6.add(flowModify.getFlowId());
		// A visible title edit means the user could change the title, so its text is sent;
		// otherwise the server's title is sent back unchanged.
		if (this.name.isShown()) {
			arrayList7.add(this.name.getText().toString());
		} else {
			arrayList7.add(flowModify.getCwsWorkflowTitle());
		}
		arrayList8.add("true");
		map.put("op", arrayList1);
		map.put("skey", arrayList3);
		map.put("myActionId", arrayList4);
		map.put("actionId", arrayList5);
		map.put("flowId", arrayList6);
		map.put("cwsWorkflowTitle", arrayList7);
		map.put("isUseMsg", arrayList8);

		ArrayList<String> arrayList9 = new ArrayList<String>();
		ArrayList<String> arrayList10 = new ArrayList<String>();
		ArrayList<String> arrayList11 = new ArrayList<String>();

		// Location comes from the static fix, so it is whatever the last callback delivered, or
		// the default object if none has arrived.
		arrayList9.add(String.valueOf(location.getLatitude()));
		arrayList10.add(String.valueOf(location.getLongitude()));
		arrayList11.add(location.getAddrStr() != null ? location.getAddrStr(): "");
		map.put("cws_latitude", arrayList9);
		map.put("cws_lontitude", arrayList10);
		map.put("cws_address", arrayList11);

		ArrayList<String> arrayList12 = new ArrayList<String>();
		arrayList12.add(String.valueOf(workflowResultEdit.getText()));
		map.put("cwsWorkflowResult", arrayList12);

		// Attachments are keyed by file name, so two paths ending in the same name keep only the
		// later file; photo names come from milliseconds and differ.
		final Map<String, File> files = new HashMap<String, File>();
		if (filepathlist != null && filepathlist.size() != 0) {
			for (int i = 0; i < filepathlist.size(); i++) {
				// 获取文件名称
				String name = filepathlist.get(i).getImgUrl().substring(filepathlist.get(i).getImgUrl().lastIndexOf("/") + 1);
				files.put(name, new File(filepathlist.get(i).getImgUrl().toString()));
			}
		}

		ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {
			@Override
			public int doInBackground() {
				resultMap = FlowParser.parseReturn(HttpFileUpTool2.postUploadFile(url,
						map, files));
				return 0;
			}

			@Override
			public void OnComplete(int ret) {
				if (resultMap != null) {
					String result = StrUtil.getNullStr(resultMap.get("res").toString());
					if ("0".equals(result)) {
						skeyRetried = false;
						// A next myActionId means the same user also handles the next step, so the
						// page is reloaded for it and all selection state, uploads and form data
						// are cleared.
						String nextMyActionId = (String) resultMap.get("nextMyActionId");
						if(null  != nextMyActionId && !"".equals(nextMyActionId)){ // 下一个流程的nextMyActionId
							
							Toast.makeText(WorkFlowDisActivity.this, "继续进行下一步处理！", 0).show();
							HashMap<String, String> nextMap = new HashMap<String, String>();
							nextMap.put("skey", MethodUtil.readSkey(WorkFlowDisActivity.this));
							nextMap.put("myActionId", nextMyActionId);
							getData("/public/android/flow/dispose?", nextMap);
							linear.removeAllViews();
							nextFreeActionUserList.removeAll(nextFreeActionUserList);
							if(filepathlist !=null){
								filepathlist.removeAll(filepathlist);
							}
							if(myadapter != null){
								myadapter.notifyDataSetChanged();
							}
							interNameMap.clear();
							nextActionIdsSelectedMap.clear();
							nextActionsUserSelectedMap.clear();
							nextUser = 0;
							toNextUser = false;
							customerlist.clear();
							map.clear();
							
						} else {
							Toast.makeText(WorkFlowDisActivity.this, "操作成功", 0).show();
							backAction(); // 成功后返回
						}
					} else if ("-1".equals(result)) { // 提交出错
						String msg = resultMap.get("msg").toString();
						Toast.makeText(WorkFlowDisActivity.this, msg, 0).show();
					} else if ("-2".equals(result) && !skeyRetried) { // skey过期
						// sendData reads the skey again when it fills map, so the repeat, sent
						// once, does not reuse the old entry.
						skeyRetried = true;
						MethodUtil.getSkeyFromService(WorkFlowDisActivity.this);
						sendData(str);
					} else if ("3".equals(result)) { // 需要选择下一步处理人
						ArrayList<FlowUser> u = (ArrayList<FlowUser>) resultMap.get("users");
						netSelectUser(u, str);
					}
				} else {
					Toast.makeText(WorkFlowDisActivity.this, "提交失败！", 0).show();
				}
			}
		}).Show();
	}

	
	/**
	 * Builds the spinner labels index-aligned with options and writes a nesting depth into each
	 * option's num. Without a parent code on the first option the labels are plain names;
	 * otherwise each option is compared only with option 0, and a child of it gets num 1 and the
	 * label " " plus its name. Later options must have a non-null parent code, and no options give
	 * null.
	 */
	private String[] handlerOptionsData(Fields fields) {
		List<Options> options = fields.getOptions();
		String [] ss = null;
		if(options != null && options.size() > 0){
			ss = new String[options.size()];
			if (options.get(0).parentCode == null || "".equals(options.get(0).parentCode)) {
				for (int i = 0; i < options.size(); i++) {
					ss[i] = options.get(i).deptName;
				}
			} else {

				for (int i = 0; i < options.size(); i++) {
					String parentCode = options.get(i).parentCode;
					if (i == 0) {
						options.get(0).num = 0;
						ss[0] = options.get(0).deptName;
					}
					// 只与第一项比较
					int j = 0;
					if (j < i) {
						String departCode = options.get(j).deptCode;
						if (parentCode.equals(departCode)) {
							options.get(i).num = options.get(j).num + 1;
							for (int k = 0; k < options.get(i).num; k++) {
								ss[i] = " ";
							}
							ss[i] = ss[i] + options.get(i).deptName;
						} else {
							ss[i] = options.get(i).deptName;
						}
					}
				}
			}
			
		} 
		
		return ss;
	}

	/**
	 * Linear scan that matches users by name only, so two users with the same name count as one.
	 */
	private boolean include(List<MailUser> list, MailUser u) {
		boolean b = false;

		for (MailUser mailUser : list) {
			if (mailUser.name.equals(u.name)) {
				b = true;
				break;
			}
		}
		return b;
	}

	/**
	 * Result code 1002 is a user choice; otherwise request code 1 is a photo, request code 0 a
	 * picked file and result code 201 a customer pick.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The list is cleared before the new choice is copied in, so the result replaces the
		// earlier choice rather than adding to it; users A and B give the text "A,B," with a
		// trailing comma.
		if (resultCode == 1002) { // 选择用户返回
			if (data != null) {

				Bundle userbundle = data.getExtras();
				List<MailUser> choosedusers = (List<MailUser>) userbundle.getSerializable(SER_KEY);
				if (curNextActionUserSelectList != null) {
					String users = "";
					curNextActionUserSelectList.clear();
					for (MailUser u : choosedusers) {
						if (!include(curNextActionUserSelectList, u)) {
							curNextActionUserSelectList.add(u);
							users = users.concat(String.valueOf(u.realName + ","));
						} else {
							users = users.concat(String.valueOf(u.realName + ","));
							ToastUtil.showShortMessage(WorkFlowDisActivity.this, "已存在用户" + u.realName);
						}
					}
					etCurUserSelect.setText(users);
					
				} else { // 自由模式
					
					String users = "";
					nextFreeActionUserList.clear();
					for (MailUser u : choosedusers) {
						if (!include(nextFreeActionUserList, u)) {
							nextFreeActionUserList.add(u);
							users = users.concat(String.valueOf(u.realName + ","));
						} else {
							ToastUtil.showShortMessage(WorkFlowDisActivity.this,
									getResources().getString(R.string.is_exist_user));
						}
					}
					
					etNextFreeActionUsers.setText(users);
				}

			}
		} else {
			// This branch runs for any result of the camera request; if no photo was saved, the
			// decode returns null and the exception it causes is caught below and shown as a read
			// failure.
			if (requestCode == 1) { // 拍照完毕
				Log.i("imagePath--fileName", photoPath + "--" + photoName);
				File file = new File(photoPath, photoName);// 获取SD卡的图片
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// 不去真的解析图片，只是获取图片的头部信息，包含宽高等
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(file.getAbsolutePath(), options);

					// 按图片高度计算缩放比例
					options.inJustDecodeBounds = false;
					// The sample size is the height over 800, at least 1 and rounded up to even; a
					// height of 2448 gives 3 and then 4, and a height of 600 gives 0, then 1, then
					// 2, so every photo is decoded at half size or less.
					int be = (int) (options.outHeight / 800f); // 这里800f为设置的标准像素
					if (be <= 0)
						be = 1;
					if (be%2 != 0){
						be  += 1;
					}
					options.inSampleSize = be;
					Bitmap bitmap1 = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
					int w = bitmap1.getWidth();
					int h = bitmap1.getHeight();
					Log.i("AddFileCaseActivity","w=" + w + " h=" + h);
					// 对图片进行压缩
					FileOutputStream out;
					try {
						// The smaller bitmap is written back over the same file as JPEG at quality
						// 80 before it is queued for upload.
						out = new FileOutputStream(file);

						try {
							if (bitmap1
									.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
								out.flush();
							}
						} finally {
							out.close();
						}
						Log.i("add file", "take picture path:"+file.getAbsolutePath());
						if (filepathlist == null) {
							filepathlist = new ArrayList<Attach>();// 用于待传数据的文件路径列表
						}
						// The path is photoPath and photoName joined directly, so it relies on the
						// FileUtil directory ending with a separator, as does the download path in
						// myHandler.
						final Attach attach = new Attach(System.currentTimeMillis(),
								photoPath + photoName);
						filepathlist.add(attach);

						// 刷新文件列表
						if (myadapter == null) {
							myadapter = new AttachmentAdapter2(WorkFlowDisActivity.this,
									filepathlist); // 附件列表的适配器
						} else
							myadapter.notifyDataSetChanged();
						myattachList.setAdapter(myadapter); // 附件列表

						ToastUtil.showShortMessage(WorkFlowDisActivity.this, getResources().getString(R.string.take_photo_success));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} catch (IOException e) {
					Toast.makeText(this, "读取照片失败", 0).show();
					Log.e("add file", "拍照图片读取失败");
					Log.e("add file", "IOException：" + e.getMessage());
				} catch (Exception e) {
					Toast.makeText(this, "读取照片失败", 0).show();
					Log.e("add file", "拍照图片读取失败");
					Log.e("add file", "exception：" + e.getMessage());
				}
			}

			if (data != null) {
				if (requestCode == 0) { // 选择文件
					Bundle extras = data.getExtras();
					Bitmap bitmap = (Bitmap) extras.get("data");
					String path = extras.getString("filepath");

					if (path != null && !"".equals(path)) {
						if (filepathlist == null) {
							filepathlist = new ArrayList<Attach>();// 用于待传数据的文件路径列表
						}
						final Attach attach = new Attach(System.currentTimeMillis(),path);
						filepathlist.add(attach);

						// 刷新文件列表
						if (myadapter == null) {
							myadapter = new AttachmentAdapter2(WorkFlowDisActivity.this,
									filepathlist); // 附件列表的适配器
						} else
							myadapter.notifyDataSetChanged();
						myattachList.setAdapter(myadapter); // 附件列表

						ToastUtil.showShortMessage(WorkFlowDisActivity.this,getResources().getString(R.string.new_success));
					} else {
						Toast.makeText(this, "文件路径获取失败 ！", 0).show();
					}

				}

				if (resultCode == 201) { // 选择客户的返回结果
					Bundle userbundle = data.getExtras();
					MailUser u = (MailUser) userbundle.getSerializable("customers");
					int mid = userbundle.getInt("mid");
					int viewid = userbundle.getInt("viewid");
					String code = userbundle.getString("code");
					EditText editText = (EditText) linear.findViewById(viewid);

					// A new customer replaces the whole shared customerlist with that one user;
					// picking the user already in it leaves the list unchanged and shows a toast.
					if (!include(customerlist, u)) {
						customerlist.clear();
						customerlist.add(u);
					} else {
						ToastUtil.showShortMessage(WorkFlowDisActivity.this,
								getResources().getString(R.string.is_exist_user));
					}
					if (customerlist.size() > 0) {
						ArrayList<String> array = new ArrayList<String>();
						for (MailUser user : customerlist) {
							array.add(u.name);
						}
						map.put(code, array);
					}
					editText.setText(u.realName);
					editText.requestFocus();
				}
			}
		}
	}

	/**
	 * 网络选人
	 * 
	 * @param flowUsers
	 * @param str
	 */
	private void netSelectUser(final List<FlowUser> flowUsers, final String str) {
		// Shows the server's candidate handlers in a dialog; OK with at least one checked rewrites
		// the handler entries and calls sendData again, while OK with none checked keeps the
		// dialog open and asks for a choice.
		if (flowUsers != null && flowUsers.size() > 0) {
			ListView list = new ListView(this);
			list.setCacheColorHint(0); // 设置cache颜色为透明，避免在滑动的时候，背景色为黑色
			list.setFocusable(false);
			list.setFocusableInTouchMode(false);
			list.setAdapter(new NetUserListAdapter(flowUsers, this));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			mDialog = builder.setTitle("下一步处理人").setView(list).setPositiveButton("确定", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean isSelect = false;
					boolean isFirst = true;
					// When several checked users share a name, only the first one's value is
					// stored, because later ones find the key already present.
					for (int i = 0; i < flowUsers.size(); i++) {
						final FlowUser flowUser = flowUsers.get(i);
						if (flowUser.isCheck()) { // 如果选择用户
							isSelect = true;
							if(isFirst){
								// This runs once, on the first checked user. Every map key that is
								// not a form field code or isToMobile is dropped, which removes next-user
								// entries left by an earlier attempt. sendData writes its own keys
								// again before posting.
								Iterator<String> ir = map.keySet().iterator(); // 清除数据集map里前次保存的所选用户,避免重复发起
								while(ir.hasNext()){
									String code = ir.next();
									boolean isFound = false;
									fields = flowModify.getFieldList();
									Iterator<Fields> irField = fields.iterator();
									while(irField.hasNext()){
										Fields f = irField.next();
										if(f.getCode().equals(code)){
											isFound = true;
											break;
										}
									}
									if(!isFound && !"isToMobile".equals(code)){
										ir.remove();
									}
								}
								interNameMap.clear();
								isFirst = false;
							}
							if (!map.containsKey(flowUser.getName())) {
								ArrayList<String> array = new ArrayList<String>();
								array.add(flowUser.getValue());
								map.put(flowUser.getName(), array);
							} 

							// interNameMap
							if (!interNameMap.containsKey(flowUser.getInternalname())) {
								interNameMap.put(flowUser.getInternalname(), 1);
							} else {
								interNameMap.put(flowUser.getInternalname(), interNameMap.get(flowUser.getInternalname()) + 1);
							}
						}
					}
					if (!isSelect) { // 没有选择

						try {
							// Sets the private mShowing flag of the Dialog superclass to false, so
							// the dismiss that follows the button click sees the dialog as already
							// hidden and it stays on screen; a failure is ignored.
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing" );
							field.setAccessible(true);
							// 将mShowing变量设为false，使对话框不被关闭
							field.set(dialog, false);
							
						}catch (Exception e) {
							
						}
						Toast.makeText(WorkFlowDisActivity.this, "请选择下一步的处理人",0).show();
					} else {
						
						ArrayList<String> arrayList = new ArrayList<String>();
						arrayList.add("true");
						// Tells the server the form values are already saved and this post only
						// carries the chosen branch handlers.
						map.put("isAfterSaveformvalueBeforeXorCondSelect", arrayList);

						String internalname = "";
						List internalnamelist = new ArrayList(interNameMap.keySet());
						for (int i = 0; i < internalnamelist.size(); i++) {
							internalname = internalname.concat(internalnamelist.get(i) + ",");
						}
						if (internalname.length() > 1) {
							internalname = internalname.substring(0,internalname.length() - 1);
						}
						ArrayList<String> arrayList1 = new ArrayList<String>();
						arrayList1.add(internalname);
						map.put("XorNextActionInternalNames", arrayList1);
						
						sendData(str);
						
					}
				}

			}).create();

			// Back sets mShowing to true again before dismissing, so a dialog left open by the
			// flag change above can still be closed; returning false leaves the key to the default
			// handling as well.
			mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						Log.e("", "mDialog != null:" +(mDialog != null ? true : false));
						Log.e("", "mDialog.isShowing()" +mDialog.isShowing());
						if (mDialog != null) {
							try {
								Field field = mDialog.getClass().getSuperclass().getDeclaredField("mShowing" );
								field.setAccessible(true );
								// 将mShowing变量设为true，使对话框能被关闭
								field.set(mDialog, true);
							}catch (Exception e) {
							}
							mDialog.dismiss();
						}
					}
					return false;
				}
			});
				mDialog.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	@Override
	protected void onDestroy() {
		// Stops location updates and clears the static label, so a callback arriving later finds
		// no view to update.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		location_address = null;
		super.onDestroy();
	}
	
	/**
	 * 增加一个显示定位信息的布局
	 */
	private void addLocationMap() {
		// The location row is added only when isMobileLocation is present and not "false", unlike
		// the SMS row, which a missing key shows; it also sets isToMobile to "true".
		String isMobileLocation = (String)  disMap.get("isMobileLocation"); // 是否支持定位
		
		if (isMobileLocation != null && !isMobileLocation.equals("false")) {
			LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			LinearLayout layout = new LinearLayout(this);
			layout.setLayoutParams(params);
			layout.setPadding(7, 0, 5, 0);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layout.setVisibility(View.VISIBLE);
			TextView tvmap = new TextView(this);
			tvmap.setLayoutParams(params);
			tvmap.setText("请稍侯，正在定位");
			// The static label lets the static setLocationAddress, called from the location
			// listener, update this view.
			location_address = tvmap;

			ArrayList<String> array = new ArrayList<String>();
			array.add("true");
			map.put("isToMobile", array);

			tvmap.setEnabled(false);
			layout.addView(tvmap);
			linear.addView(layout);
			// The label has no tag, so a click reaches onClick but matches no branch there.
			tvmap.setOnClickListener(this);
			// Options are set before starting; an already running client is asked for a new fix
			// instead of being started again.
			if (mLocClient.isStarted()) {
				setLocationOption();
				mLocClient.requestLocation();
			} else {
				setLocationOption();
				mLocClient.start();
			}

			Toast.makeText(this, "开始定位，请稍侯", 0).show();
			Toast.makeText(this, "定位成功", 0).show();
		}
	}
	
	/**
	 * 设置定位参数
	 */
	private void setLocationOption() {
		// Turns GPS on, asks for bd09ll coordinates and a full address, so the callback's address
		// string is filled for the label and for cws_address.
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");
		option.setAddrType("all");
		mLocClient.setLocOption(option);
	}
	
	/**
	 * 定位成功回调的方法，显示所在的地址
	 */
	public static void setLocationAddress(String address) {
		// Does nothing once the label is null, before addLocationMap has run or after onDestroy; a
		// null address shows only the success text.
		if(location_address != null){
			if(address == null){
				location_address.setText("定位成功");
			}else{
				location_address.setText("定位成功，附近位置：" + address);
			}
			
		}
	}

	/**
	 * Opens the list the user came from, chosen by the "do" extra, and finishes this screen; a
	 * start, or any unknown value, goes back to the flow start list.
	 */
	public void backAction() {
		if ("check".equals(from)) { // 我的流程
			Intent intent = new Intent(this, WorkFlowListActivity.class);
			intent.putExtra("from", "myworkflow");
			this.startActivity(intent);
			this.finish();
		} else if ("dispose".equals(from)) { // 待办流程
			Intent intent = new Intent(this,WorkFlowListActivity.class);
			intent.putExtra("from", "requiredflow");
			this.startActivity(intent);
			this.finish();
		} else {
			Intent intent = new Intent(this, WorkStartFlowActivity.class);// 发起流程
			this.startActivity(intent);
			this.finish();
		}
	}

	/**
	 * 点击物理Back键时，通过按钮后退
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The super call still runs after backAction, so the default back handling follows the
		// navigation backAction has already started.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	// ======================流程评论与回复
	
	private CommonFlowReplyAdapter commonFlowReplyAdapters; // 流程回复的adapter
	private WfResultListAdapter wfResultListAdapter; // 流程回复评论列表
	private List<HashMap<String, WorkFlowResult>> list_comment; // 回复评论对象列表
	private List<List<HashMap<String, FlowAnnex>>> list_comment_child; // 回复评论附件对象列表
	private MyListView annex_listview;// 回复列表

	/**
	 * Replies to the comment at position, using its myActionId parsed as a long; the pop window
	 * gets both index-aligned lists and the adapter so it can add the reply in place.
	 */
	@Override
	public void replyFlow(final View replyTV, final int position) { // 对回复的评论的回复
		WorkFlowResult workFlowResult = list_comment.get(position).get(
				"comment");
		long myActionId = Long.parseLong(workFlowResult.getMyActionId()); // 当前评论对应的myActionId
		flowReplyPopWindow = new FlowReplyPopWindow(this, true, myActionId, 0,
				position);
		flowReplyPopWindow.setList_comment_child(list_comment_child);
		flowReplyPopWindow.setList_comment(list_comment); 
		flowReplyPopWindow.setWfResultListAdapter(wfResultListAdapter);
		flowReplyPopWindow.showPopup(replyTV); // 显示PopupWindow
		flowReplyPopWindow.popupInputMethodWindow(); // 显示软键盘
	}
	
	/**
	 * Created in getView before any request is sent, because addDisposeView and getViewFromType
	 * call it while building the form.
	 */
	private FlowAction flowAcion;
}
