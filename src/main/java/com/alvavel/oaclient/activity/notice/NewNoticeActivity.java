/*
 * Lets the user compose a notice, or edit an existing one when the starting intent carries a
 * nonzero "id", and submit it with picked files as a multipart post. getView builds the handler,
 * binds the views, wires listeners and, when editing, loads the notice's fields and attachments
 * from the server. Attachments are listed in a VisualAttachAdapter backed by filelist; picked
 * files also go into the files map that the upload sends. Server attachments are fetched through
 * DownloadManager, and a content observer and a completion receiver turn download progress into
 * handler messages that redraw the matching list row. The handler must exist before the observer
 * is built, because the observer delivers its callbacks through it.
 */
package com.alvavel.oaclient.activity.notice;

import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.ContextHolder;
import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.DownloadManagerPro;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpFileUpTool;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.bpa.ui.widget.MyListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.action.AttachAction;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.activity.visual.VisualAttachActivity;
import com.alvavel.oaclient.adapter.visual.VisualAttachAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.NoticeDetail;
import com.alvavel.oaclient.bean.visual.Attachment;
import com.alvavel.oaclient.parser.MailParser;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通知
 */
public class NewNoticeActivity extends BaseActivity implements OnFocusChangeListener{
	/**
	 * Row index of the last long-pressed attachment; set by the long-click listener before the
	 * context menu is built, then read by the menu builder and by onContextItemSelected.
	 */
	private int itemPosition;
	public TextView filename, username, datatime, filesize;
	public Button dButton;

	public RelativeLayout received_progressBar_layout;
	public ProgressBar downloadProgress;
	private TextView downloadPrecent, downloadSize;

	/**
	 * Byte multipliers used by getAppSize; MB_2_BYTE is 1024 * 1024 = 1,048,576.
	 */
	public static final int KB_2_BYTE = 1024;
	public static final int MB_2_BYTE = KB_2_BYTE * KB_2_BYTE;
	/**
	 * Keeps at most two fraction digits and drops trailing zeros, so 1.5 prints as "1.5" and 2.0
	 * as "2".
	 */
	static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat("0.##");
	private NoticeDetail detail;
	private ImageButton ib_newnotice_attachment;
	private Button bt_newnotice_send;
	private EditText et_newnotice_title, et_newnotice_begindate, et_newnotice_enddate;
	private LinearLayout forced_reply_linear;
	private EditText et_newnotice_content;
	private MyListView visualAttachListView;
	/**
	 * Attachments shown in the list: server files loaded by initView (nonzero id) and locally
	 * picked files (id 0).
	 */
	private List<Attachment> filelist;
	/**
	 * Picked files keyed by file name; this is the set uploaded with the notice, and deleting a
	 * row removes its entry by the same name.
	 */
	Map<String, File> files = new HashMap<String, File>();
	private VisualAttachAdapter visualAttachAdapter;
	/**
	 * Parsed reply of the latest send, written by the background task and read in OnComplete; null
	 * means the reply could not be parsed into a map.
	 */
	private Map<String, String> resultMap;
	private TopBar topbar_new_notice;
	private Button leftBtnBack;
	/**
	 * Notice id from the intent; 0 means a new notice (add endpoint, date pickers active),
	 * anything else means editing (edit endpoint, fields loaded by initView).
	 */
	private long id;
	private AttachAction attachAction;
	private DownloadManager downloadManager;
	private DownloadManagerPro downloadManagerPro;
	private CompleteReceiver completeReceiver;
	private DownloadChangeObserver downloadObserver;
	/**
	 * Maps each DownloadManager id enqueued here to the list position (as text) of the row it
	 * belongs to, so progress and completion updates can find their row.
	 */
	private HashMap<Long, String> downloadIds = new HashMap<Long, String>();

	/**
	 * Created in getView before findViewById, since both DownloadChangeObserver and
	 * VisualAttachAdapter receive it.
	 */
	public Handler handler = null;

	/**
	 * Id of the most recently enqueued download; every download is also recorded in downloadIds.
	 */
	private long downloadId = 0;
	/**
	 * Context menu item ids: ITEM1 opens a downloaded attachment, ITEM2 deletes a picked one.
	 */
	private static final int ITEM1 = Menu.FIRST;
	private static final int ITEM2 = Menu.FIRST+1;
	/**
	 * Black span applied to the "必填" error text shown on an empty title or content.
	 */
	private ForegroundColorSpan fgcspan = new ForegroundColorSpan(Color.BLACK);

	private CheckBox cb_bold;
	private CheckBox cb_is_forced_reply;
	private CheckBox cb_reply;

	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_newnotice,null);
		id = getIntent().getLongExtra("id", 0);
		attachAction = new AttachAction(this);
		// what 3 redraws one attachment row from a bundle of downloaded bytes ("bytes0"), total
		// bytes ("bytes1"), DownloadManager status ("bytes2") and row position; what 0 starts a
		// download from "fileid", "fileposition" and "downUrl". Code in this class itself posts
		// only what 3.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				int msgWhat = msg.what;
				switch (msgWhat) {
				case 3: // 刷新ListView
					Bundle bunde2 = msg.getData();
					int status = (Integer) bunde2.get("bytes2");
					visualAttachListView.getChildCount();
					// getChildAt takes an index among visible children, so the list position is
					// shifted by the first visible position; with position 7 and first visible 5
					// the row is child 2.
					View view = visualAttachListView.getChildAt(Integer.parseInt(bunde2.getString("position")) - visualAttachListView.getFirstVisiblePosition());
					username = (TextView) view.findViewById(R.id.filelist_item_username);
					datatime = (TextView) view.findViewById(R.id.filelist_item_datatime);
					dButton =  (Button) view.findViewById(R.id.operateBtn);
					dButton.setBackgroundResource(R.color.transparent);
					dButton.setClickable(false);
					filesize = (TextView) view.findViewById(R.id.filelist_item_size);
					filename = (TextView) view.findViewById(R.id.filelist_item_filename);
					received_progressBar_layout = (RelativeLayout) view.findViewById(R.id.received_progressBar_layout);
					downloadProgress = (ProgressBar) view.findViewById(R.id.received_progress);
					downloadPrecent = (TextView) view.findViewById(R.id.download_precent);
					downloadSize = (TextView) view.findViewById(R.id.download_size);
					// Running, paused or pending rows swap the user, date and size lines for the
					// progress block; any other status restores the normal row.
					if (isDownloading(status)) {
						filename.setGravity(Gravity.TOP);// 顶部对齐
						received_progressBar_layout.setVisibility(View.VISIBLE);
						username.setVisibility(View.GONE);
						datatime.setVisibility(View.GONE);
						filesize.setVisibility(View.GONE);
						// Reset to zero before the known-total branch sets a new max, so a stale
						// max from an earlier update is not reused.
						downloadProgress.setMax(0);
						downloadProgress.setProgress(0);
						// A negative total means the size is not yet known.
						if (Integer.parseInt(bunde2.get("bytes1").toString()) < 0) {
							// 总大小未知，进度条设为不确定状态
							downloadProgress.setIndeterminate(true);
							downloadPrecent.setText("0%");
							downloadSize.setText("0M/0M");
						} else {
							// indeterminate为false，显示百分比和进度大小
							downloadProgress.setIndeterminate(false);
							// Example: 512 of 2048 bytes gives max 2048, progress 512, "25%" and
							// "512B/2K".
							downloadProgress.setMax(Integer.parseInt(bunde2.get("bytes1").toString()));
							downloadProgress.setProgress(Integer.parseInt(bunde2.get("bytes0").toString()));
							downloadPrecent.setText(getNotiPercent(Integer.parseInt(bunde2.get("bytes0").toString()), Integer.parseInt(bunde2.get("bytes1").toString())));
							downloadSize.setText(getAppSize(Integer.parseInt(bunde2.get("bytes0").toString())) + "/"+ getAppSize(Integer.parseInt(bunde2.get("bytes1").toString())));
						}
					} else {
						filename.setGravity(Gravity.CENTER_VERTICAL);
						received_progressBar_layout.setVisibility(View.GONE);
						username.setVisibility(View.VISIBLE);
						datatime.setVisibility(View.VISIBLE);
						filesize.setVisibility(View.VISIBLE);
						downloadProgress.setMax(0);
						downloadProgress.setProgress(0);
						// Redrawing through the adapter lets the finished row show its normal
						// content again.
						visualAttachAdapter.notifyDataSetChanged();
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							ToastUtil.showShortMessage(NewNoticeActivity.this, getResources().getString(R.string.upload_success));
						}
					}
					break;
				case 0:
					Bundle bundle = msg.getData();
					int fileid=bundle.getInt("fileid");
					int fileposition=bundle.getInt("fileposition");
					String downUrl=bundle.getString("downUrl");
					downloadFile(fileid,fileposition,downUrl);
					break;
				}
			}

		};
		// findViewById must run before setListener, since the listeners are attached to the views
		// it binds.
		findViewById(view);
		setListener();
		// Only an existing notice is fetched; a new one starts empty.
		if(id!=0){
			initView();
		}

		return view;
	}

	/**
	 * @Description:设置监听事件
	 */
	private void setListener() {
		// Menu items depend on the long-pressed attachment; with no attachments no menu is built.
		visualAttachListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenuInfo menuInfo) {
				if (filelist == null || filelist.size() <= 0) {
					return;
				}
				// 为菜单对象添加菜单项
				menu.setHeaderTitle(filelist.get(itemPosition).getName());
				Attachment attachment = filelist.get(itemPosition);
                // Same "<id>_<name>" file name that downloadFile saves under, so a finished
                // download is found here.
                String path = "139cloudoa/download/"+attachment.getId()+"_"+attachment.getName();
                FileUtils.getFileUtil();
                FileUtils.SDCardFileUtil sdCard=FileUtils.getSDCard();
                if (FileUtils.ExistSDCard()) {
                	 // Suffix includes the dot: "report.pdf" gives ".pdf"; a name without a dot
                	 // gives "", and "look" is offered only when the suffix is not in the
                	 // packSuffix array.
                	 String packSuffix=attachment.getName().lastIndexOf(".")<0?"":attachment.getName().substring(attachment.getName().lastIndexOf("."),attachment.getName().length());
						if (sdCard.isFileExists(path)) {
							if (!FileOpenActivity.checkEndsWithInStringArray(packSuffix, getResources().getStringArray(R.array.packSuffix))) {
								menu.add(0, ITEM1, 0, getResources().getString(R.string.look)); 
							}
						}
				}
                // Only picked files (id 0) can be deleted; server attachments offer no delete
                // item.
                if (attachment.getId()==0) {
                	menu.add(0, ITEM2, 1, getResources().getString(R.string.delete));
				}
			}
		});
		visualAttachListView.setOnItemLongClickListener(new OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> aview, View view,
					int position, long id) {
				// Returning false leaves the long press unconsumed, so the context menu still
				// opens and reads the position stored here.
				itemPosition = position;
				return false;
			}
		});
		leftBtnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				backAction();
			}
		});
		// Date pickers are attached only for a new notice; when editing, the dates come from the
		// server and the fields stay non-focusable.
		if(id==0){
			et_newnotice_begindate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar calendar = Calendar.getInstance();
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog dialog = new DatePickerDialog(NewNoticeActivity.this,new OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker picker, int year,
								int monthOfYear, int dayOfMonth) {
							// DatePicker months are zero-based, hence the +1; parts are not
							// zero-padded, so month index 2, day 5 becomes "-3-5".
							String date = year + "-" + (monthOfYear + 1) + "-"+ dayOfMonth;
							et_newnotice_begindate.setText(date);
						}
					}, year, month, day);
					dialog.show();
				}
			});
			et_newnotice_enddate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Calendar calendar = Calendar.getInstance();
					int year = calendar.get(Calendar.YEAR);
					int month = calendar.get(Calendar.MONTH);
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					DatePickerDialog dialog = new DatePickerDialog(NewNoticeActivity.this,new OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker picker, int year,
								int monthOfYear, int dayOfMonth) {
							String date = year + "-" + (monthOfYear + 1) + "-"+ dayOfMonth;
							et_newnotice_enddate.setText(date);
						}
					}, year, month, day);
					dialog.show();
				}
			});
		}

		ib_newnotice_attachment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),FileBrowserListActivity.class);
				// Request code 300; onActivityResult reads the "filepath" extra of the returned
				// intent.
				startActivityForResult(intent, 300);
			}
		});
		bt_newnotice_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				sendNotice();
			}

			// Validates title and content, builds the form fields, then posts them with the files
			// map inside a waiting dialog that runs the request in the background.
			private void sendNotice() {
				final Map<String,String> map=new HashMap<String,String>();
				final String title = et_newnotice_title.getText().toString();
				final String content = et_newnotice_content.getText().toString();
				final String beginDate = et_newnotice_begindate.getText().toString();
				final String endDate = ""+et_newnotice_enddate.getText().toString();
				// Blank or whitespace-only title or content stops the send with a toast; the dates
				// are not validated.
				if("".equals(title.trim())){
					ToastUtil.showShortMessage(NewNoticeActivity.this, "标题不能为空");
					return;
				}
				if("".equals(content.trim())){
					ToastUtil.showShortMessage(NewNoticeActivity.this, "正文不能为空");
					return;
				}
				String url;
				// Editing posts to the edit endpoint with the notice id; a new notice posts to add
				// without one.
				if(id!=0){
					url=MethodUtil.readWebUrl(NewNoticeActivity.this)+"/public/android/notice/edit?";
					map.put("id", String.valueOf(id));
				}else{
					url=MethodUtil.readWebUrl(NewNoticeActivity.this)+"/public/android/notice/add?";
				}
				map.put("skey", MethodUtil.readSkey(NewNoticeActivity.this));
				map.put("title",title);
				map.put("content",content);
				map.put("beginDate",beginDate);
				map.put("endDate",endDate);
				map.put("isDeptNotice","0");
				map.put("isShow","1");
				map.put("kind","0");
				// Reply flags are sent as "1"/"0", while isBold is sent as the text
				// "true"/"false".
				map.put("is_reply",cb_reply.isChecked()?"1":"0");
				map.put("is_forced_response",cb_is_forced_reply.isChecked()?"1":"0");
				map.put("isBold",cb_bold.isChecked()+"");

				final String finalUrl = url;
				ZyWaitingDlg.getDlg(NewNoticeActivity.this, new ZyOnProcessListener() {

					@Override
					public void OnComplete(int result) {
						if (resultMap!=null) {
							String res = resultMap.get("res");
							String msg = resultMap.get("msg");
							// "0" means success: open the notice list and close this screen; "-1"
							// shows the server message; "-2" fetches a new skey and, if that
							// succeeds, sends again with the fields as they stand then.
							if ("0".equals(res)) {
								Toast.makeText(getApplicationContext(), "发送成功！", Toast.LENGTH_SHORT).show();
								Intent intent=new Intent(NewNoticeActivity.this,NoticeListActivity.class);
								startActivity(intent);
								finish();
							} else if("-1".equals(res)){
								Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
							}else if("-2".equals(res)){
								if (MethodUtil.getSkeyFromService(NewNoticeActivity.this)) {
									sendNotice();
								}
							}
						} else {
							Toast.makeText(getApplicationContext(), "发送失败！", Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public int doInBackground() {
						// Runs off the main thread; the result is passed to OnComplete only
						// through resultMap.
						String result=HttpFileUpTool.postUploadFile(finalUrl, map, files);
						resultMap = MailParser.parseSendFlag(result);
						return 0;
					}
				}).Show();
			}
		});
	}

	/**
	 * @Description:初始化控件
	 */
	private void findViewById(View view) {
		// Keeps any list already in place, so attachments added before a re-run are not lost.
		if (filelist == null) {
			filelist = new ArrayList<Attachment>();
		}
		cb_bold = (CheckBox) view.findViewById(R.id.cb_bold);
		cb_is_forced_reply = (CheckBox) view.findViewById(R.id.cb_is_forced_response);
		cb_reply = (CheckBox) view.findViewById(R.id.cb_reply);
		forced_reply_linear = (LinearLayout) view.findViewById(R.id.forced_reply_linear);
		// Either way the forced-reply box is cleared, and its row is visible only while reply is
		// checked, so a forced response cannot stay selected without reply.
		cb_reply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked){
					forced_reply_linear.setVisibility(View.GONE);
					cb_is_forced_reply.setChecked(false);
				}else{
					forced_reply_linear.setVisibility(View.VISIBLE);
					cb_is_forced_reply.setChecked(false);
				}
			}
		});
		visualAttachListView = (MyListView) view.findViewById(R.id.lv_transend_list);
		ib_newnotice_attachment = (ImageButton) view.findViewById(R.id.ib_newnotice_attachment);
		bt_newnotice_send = (Button) view.findViewById(R.id.bt_newnotice_send);
		et_newnotice_title = (EditText) view.findViewById(R.id.et_newnotice_title);
		et_newnotice_begindate = (EditText) view.findViewById(R.id.et_newnotice_begindate);
		// Non-focusable so a tap goes to the click listener (the date picker) instead of opening
		// the keyboard.
		et_newnotice_begindate.setFocusable(false);
		et_newnotice_enddate = (EditText) view.findViewById(R.id.et_newnotice_enddate);
		et_newnotice_enddate.setFocusable(false);
		et_newnotice_content = (EditText) view.findViewById(R.id.et_newnotice_content);
		topbar_new_notice = (TopBar) view.findViewById(R.id.topbar_new_notice);
		leftBtnBack = topbar_new_notice.getLeftBtn();
		// Both required fields report to onFocusChange, which marks them when left empty.
		et_newnotice_title.setOnFocusChangeListener(this);
		et_newnotice_content.setOnFocusChangeListener(this);
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		downloadManagerPro = new DownloadManagerPro(downloadManager);
		completeReceiver = new CompleteReceiver();
		// Needs the handler from getView, which is why findViewById runs after it is created.
		downloadObserver = new DownloadChangeObserver();
		// The receiver is released in onDestroy; the content observer is registered in onResume
		// and released in onPause.
		registerReceiver(completeReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Accepts only results with resultCode 0 that carry data; any other result leaves the list
		// unchanged.
		if (data != null && resultCode == 0) {
			data.getExtras();

			String filepath = data.getStringExtra("filepath");
			// An empty or missing path shows a failure toast; a path that is not an existing
			// regular file is ignored without a message.
			if(filepath!=null && !"".equals(filepath)){
				File f = new File(filepath);
				if (f.exists() && f.isFile()) {
					Attachment attach = new Attachment();
					attach.setName(f.getName());
					// Id 0 marks a local pick: it allows delete in the context menu and keeps it
					// apart from server attachments.
					attach.setId(0);
					attach.setDownloadUrl("");
					files.put(f.getName(), f);
					filelist.add(attach);
					// The adapter is created lazily on the first attachment and only notified
					// afterwards.
					if (visualAttachAdapter == null) {
						visualAttachAdapter = new VisualAttachAdapter(this, filelist,handler);
						visualAttachListView.setAdapter(visualAttachAdapter);
					} else {
						visualAttachAdapter.notifyDataSetChanged();
					}
				}
			}else{
				ToastUtil.showShortMessage(this,getResources().getString(R.string.file_path_failure));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);

	}
	/**
	 * @Description:从服务器获取详细信息
	 */
	public void initView() {
		// Posts skey and id to the detail endpoint and fills the form from the JSON reply; the
		// result codes match sendNotice's: 0 success, -1 message, -2 refresh skey and retry.
		RequestParams params=new RequestParams();
		String skey=MethodUtil.readSkey(this);
		params.put("skey", skey);
		params.put("id", String.valueOf(id));
		HttpUtil.post(MethodUtil.readWebUrl(this)+ Constant.NOTICE_DETAIL, params, new JsonHttpResponseHandler() {			
			public void onSuccess(JSONObject jsonObject) {
				try {
					if (jsonObject != null) {
						// A reply without "res" is ignored with no message.
						if (jsonObject.isNull("res")) {
							return;
						}
						int res = jsonObject.getInt("res");
						String msg = jsonObject.getString("msg");
						if (res == 0) {
							jsonObject.getLong("id");
							String title = StrUtil.getNullStr(jsonObject.getString("title"));
							String content = StrUtil.getNullStr(jsonObject.getString("content"));
							String expirydate = StrUtil.getNullStr(jsonObject.getString("expirydate"));
							String createdate = StrUtil.getNullStr(jsonObject.getString("createdate"));
							StrUtil.getNullStr(jsonObject.getString("sender"));
							et_newnotice_title.setText(title);
							et_newnotice_content.setText(content);
							// The creation date fills the begin-date field and the expiry date
							// fills the end-date field.
							et_newnotice_begindate.setText(createdate);
							et_newnotice_enddate.setText(expirydate);
							Type type = new TypeToken<List<com.alvavel.oaclient.bean.Attachment>>() {}.getType();
							List<com.alvavel.oaclient.bean.Attachment> attachmentsList = new Gson().fromJson(jsonObject.getJSONArray("files").toString(), type);
							if (attachmentsList != null && attachmentsList.size() > 0) {
								for (com.alvavel.oaclient.bean.Attachment attachment : attachmentsList) {
									String url = attachment.getUrl();
									// The attachment id is the text after the last "=" in its url,
									// so "...?id=42" gives 42; url text there that is not a number
									// throws and is caught and logged below.
									int attachid=Integer.parseInt(url.substring(url.lastIndexOf("=")+1,url.length()));
									String attachname = attachment.getName();
									com.alvavel.oaclient.bean.visual.Attachment atm=new Attachment( attachid, attachname, url);
									filelist.add(atm);
								}
								// A new adapter replaces any earlier one; it is set only when the
								// reply lists at least one file.
								visualAttachAdapter = new VisualAttachAdapter(NewNoticeActivity.this, filelist,handler);
								visualAttachListView.setAdapter(visualAttachAdapter);
							}
						} else if (res == -1) {
							ToastUtil.showShortMessage(NewNoticeActivity.this, msg);
						} else if (res == -2) {
							if (MethodUtil.getSkeyFromService(NewNoticeActivity.this)) {
								initView();
							}
						}
					} else {
						ToastUtil.showShortMessage(NewNoticeActivity.this, getResources().getString(R.string.request_failure));
					}
				} catch (Exception e) {
					MyLogger.getLogger(NewNoticeActivity.class.getName()).e(e.getMessage());
				}
			}

			@Override
			public void onFailure(Throwable error) {
				ToastUtil.showShortMessage(NewNoticeActivity.this, getResources().getString(R.string.request_failure));
			}

		});
	}
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v == et_newnotice_title) {
			if (!hasFocus) {
				String title=et_newnotice_title.getText().toString().trim();
				if(title==null || "".equals(title)){
					SpannableStringBuilder ssb = new SpannableStringBuilder("必填");
					// Span 0..2 covers both characters of "必填".
					ssb.setSpan(fgcspan, 0, 2, 0);
					et_newnotice_title.setError(ssb);
				}
			}
		}else if(v == et_newnotice_content){
			if (!hasFocus) {
				String content=et_newnotice_content.getText().toString().trim();
				if(content==null || "".equals(content)){
					SpannableStringBuilder ssb = new SpannableStringBuilder("必填");
					ssb.setSpan(fgcspan, 0, 2, 0);
					et_newnotice_content.setError(ssb);
				}
			}
		}

	}

	/**
	 * Enqueues a DownloadManager request for the attachment at fileposition into the app's
	 * external files folder, records it in downloadIds and posts its first row update.
	 */
	private void downloadFile(int fileid,int fileposition,String downUrl ) {
		// downUrl is joined to the base with "/" and skey is appended with "&", so downUrl carries
		// its own query string.
		String url = MethodUtil.readWebUrl(NewNoticeActivity.this) + "/" + downUrl+"&skey="+ MethodUtil.readSkey(NewNoticeActivity.this);
		DownloadManager.Request down = new DownloadManager.Request(
				Uri.parse(url));
		String name=filelist.get(fileposition).getId()+"_"+filelist.get(fileposition).getName();
		// Without mounted external storage nothing is enqueued and a toast is shown.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			//SD已经挂载
			isFolderExist(ContextHolder.getContext().getExternalFilesDir(null)+"/139cloudoa/download/");
			String saveDir = ContextHolder.getContext().getExternalFilesDir(null)+"/139cloudoa/download/";
			saveDir += name;
			File savedFile = new File(saveDir);

			// An earlier copy at the same name is removed before the new download is queued.
			if (savedFile.exists() && savedFile.isFile()) {
				savedFile.delete();
			}
			down.setDestinationInExternalFilesDir(NewNoticeActivity.this, null, "139cloudoa/download/" + name);
			down.setTitle(name);

			// 设置描述
			down.setDescription("downloading");
			down.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);//通知栏中显示
			down.setVisibleInDownloadsUi(false);
			// 设置MIME类型
			down.setMimeType("application/cn.trinea.download.file");
			// 创建下载任务，通过CompleteReceiver查看下载情况
			downloadId = downloadManager.enqueue(down);
			// Stored before updateView so later observer and receiver updates can map this id back
			// to its row.
			downloadIds.put(downloadId, String.valueOf(fileposition));
			updateView(downloadId,String.valueOf(fileposition));
			return;
		}
		ToastUtil.showShortMessage(this,getResources().getString(R.string.sd_not_exists));
	}

	// 文件夹不存在则创建
	private boolean isFolderExist(String directory) {
		File file = new File(directory);
		if(file.exists()&&file.isDirectory()){
			return true;
		}else{
			boolean isSuccess = file.mkdirs();
			return isSuccess;
		}
	}

	// 更新View
	public void updateView(long downloadId, String positionstr) {
		// The array holds downloaded bytes, total bytes and status at indexes 0, 1 and 2, posted
		// as "bytes0", "bytes1" and "bytes2".
		int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(downloadId);
		Message msg = new Message();
		msg.what = 3;        
		Bundle b = new Bundle();
		b.putInt("bytes0", bytesAndStatus[0]);
		b.putInt("bytes1", bytesAndStatus[1]);
		b.putInt("bytes2", bytesAndStatus[2]);
		MyLogger.getLogger(VisualAttachActivity.class.getName()).e("DownloadManager.STATUS_FAILED----16,DownloadManager.STATUS_PAUSED4,DownloadManager.STATUS_PENDING1," +
				"DownloadManager.STATUS_RUNNING2,DownloadManager.STATUS_SUCCESSFUL");
		MyLogger.getLogger(VisualAttachActivity.class.getName()).e("bytes1----"+bytesAndStatus[1]+",status---"+bytesAndStatus[2]);

		b.putString("position", positionstr);
		msg.setData(b);
		// Goes through the handler so the row is changed on the handler's thread.
		handler.sendMessage(msg);
	}

	/**
	 * Formats a byte count with one unit: 500 gives "500B", 1536 gives "1.5K", 3,670,016 gives
	 * "3.5M"; zero or negative gives "0M".
	 */
	public static CharSequence getAppSize(long s) {
		if (s <= 0)
			return "0M";
		if (s >= MB_2_BYTE) {
			StringBuilder sb = new StringBuilder(16);
			sb.append(DOUBLE_DECIMAL_FORMAT.format((double) s / MB_2_BYTE));
			sb.append("M");
			return sb;
		}

		if (s >= KB_2_BYTE) {
			StringBuilder sb = new StringBuilder(16);
			sb.append(DOUBLE_DECIMAL_FORMAT.format((double) s / KB_2_BYTE));
			sb.append("K");
			return sb;
		}
		return s + "B";
	}

	// 通过循环更新View
	public void updateData() {
		// Every change posts one update per unfinished download started from this screen;
		// completion comes from CompleteReceiver.
		for (Map.Entry<Long, String> entry : downloadIds.entrySet()) {
			// Finished or failed downloads are skipped here; their final redraw comes from the
			// completion broadcast.
			int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(entry.getKey());
			if (!isDownloading(bytesAndStatus[2])) {
				continue;
			}
			Message msg = new Message();
			msg.what = 3;
			Bundle b = new Bundle();
			b.putInt("bytes0", bytesAndStatus[0]);
			b.putInt("bytes1", bytesAndStatus[1]);
			b.putInt("bytes2", bytesAndStatus[2]);
			b.putString("position", entry.getValue());
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Whole-number percent of i out of os, truncated: 1 of 3 gives "33%"; zero or negative input
	 * gives "0%", and i above os is capped at "100%".
	 */
	public static String getNotiPercent(long i, long os) {
		int p = 0;
		if (i <= 0 || os <= 0) {
			p = 0;
		} else if (i > os) {
			p = 100;
		} else {
			p = (int) ((double) i / (double) os * 100);
		}
		StringBuilder sb = new StringBuilder(16);
		sb.append(p);
		sb.append("%");
		return sb.toString();
	}
	/**
	 * @Description: 接收下载完成后，更改View
	 */

	class CompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 is used when the extra is missing; it matches no enqueued id, so nothing is
			// updated.
			long completeDownloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			for (Map.Entry<Long, String> entry : downloadIds.entrySet()) {
				if (completeDownloadId == entry.getKey()) {
					// By now the status is no longer in progress, so the handler restores the row
					// and shows a toast on success.
					updateView(entry.getKey(),entry.getValue());
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in findViewById.
		unregisterReceiver(completeReceiver);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// true also reports changes to child URIs under CONTENT_URI, so per-download rows trigger
		// onChange.
		getContentResolver().registerContentObserver(
				DownloadManagerPro.CONTENT_URI, true, downloadObserver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getContentResolver().unregisterContentObserver(downloadObserver);
	}

	/**
	 * @Description: 下载内容变化后 调用本类 更新view
	 */

	class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver() {
			// Passing the handler makes onChange run on the handler's thread rather than a binder
			// thread.
			super(handler);
		}
		public void onChange(boolean selfChange) {
			updateData();

		}
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// 获取选项的ItemId
		switch (item.getItemId()) {
		case ITEM1:// 查看
			// Opens the downloaded copy of the long-pressed attachment.
			attachAction.showAttach(filelist.get(itemPosition));
			break;
		case ITEM2:// 删除
			// The confirm dialog removes the row at itemPosition as it stands when the user
			// confirms.
			final Attachment att=filelist.get(itemPosition);
			CustomDialog.Builder builder = new CustomDialog.Builder(NewNoticeActivity.this);
			builder.setEdit(false);
			builder.setTitle(getResources().getString(R.string.prompt));
			builder.setMessage("您确定要删除文件"+att.getName()+"么?");
			builder.setPositiveButton(getResources().getString(R.string.confirm), new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					att.getId();
					String name=att.getName();
					// For a picked file this removes it from the upload map; the file at the
					// picked path stays in storage.
					if(files.containsKey(name)){
						files.remove(name);
					}
					// The list entry goes even when no upload-map entry matched, as for a server
					// attachment.
					filelist.remove(itemPosition);
					visualAttachAdapter.notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getResources().getString(R.string.cancel),
					new android.content.DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.create().show();	
			break;
		}
		// Both cases fall through to the framework's default handling, and its return value is
		// passed back.
		return super.onContextItemSelected(item);
	}
	/**
	 * Opens the notice list and closes this screen instead of simply returning to the previous
	 * one.
	 */
	public void backAction() {
		Intent intent = new Intent(this, NoticeListActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first navigates through backAction, then the key still reaches the framework.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backAction();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Running, paused and pending count as in progress; successful and failed are final.
	 */
	public static boolean isDownloading(int downloadStatus) {
		return downloadStatus == DownloadManager.STATUS_RUNNING
				|| downloadStatus == DownloadManager.STATUS_PAUSED
				|| downloadStatus == DownloadManager.STATUS_PENDING;
	}
}
