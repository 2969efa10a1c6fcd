/*
 * Shows one record of a server-defined form so it can be viewed, edited, created or deleted, and
 * manages the record's file attachments. getView reads the launch extras, builds the views and
 * registers the download listeners, then initDate fetches the field definitions and attachments;
 * ModuleAction draws a row for each field. Picker screens return through onActivityResult, which
 * updates fieldMap and the shown row and may post the single changed field at once.
 * insertByFormCode and saveByFormCode validate every field in fieldMap and upload it together with
 * the local files in filesattach. Downloads are queued with DownloadManager; downloadIds links
 * each one to a list row, and progress reaches that row as a message 3 sent to handler.
 */
package com.alvavel.oaclient.activity.visual;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.ContextHolder;
import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.file.OpenFiles;
import com.alvavel.bpa.commonutils.others.DownloadManagerPro;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.SingletonId;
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
import com.alvavel.oaclient.action.ModuleAction;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.adapter.visual.VisualAttachAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.visual.Attachment;
import com.alvavel.oaclient.bean.visual.VisualFields;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends BaseActivity {

	private TopBar topbar_visual;
	private TextView title;
	private Button leftBtn,rightBtn;
	/**
	 * Transparent dialog that ModuleAction fills with the edit and delete menu; the click cases
	 * for tags 4 and 5 dismiss it.
	 */
	Dialog menuDialog;
	private LinearLayout linear,module_att_linear;
	private RelativeLayout module_att_capture_linear,module_att_file_linear;
	
	/**
	 * Record id taken from the extras, 0 when missing; it is sent as "id" by the init, edit,
	 * field-update and delete requests.
	 */
	public int id;

	public String titleStr;
	private Bundle bundle;
	private String formCode;
	/**
	 * Operation code from the extras, Constant.SEE when missing. It sets the right button's look
	 * and what it does, hides the attachment add buttons in SEE mode, and makes a 1500/1501 picker
	 * result save at once only in SAVE mode.
	 */
	private int operation;
	/**
	 * Rows shown by the attachment adapter. Server attachments come from initDate; local files
	 * added here get id 0 and an empty download URL, which is how the delete action tells the two
	 * kinds apart.
	 */
	private List<Attachment> attachs=null;
	/**
	 * Fields keyed by their code. It is filled only by initDate, and entries with an empty code
	 * are left out. It is read by the validations and the uploads and updated by picker results.
	 */
	private HashMap<String, VisualFields> fieldMap;
	private ModuleAction moduleAction;
	private SingletonId singletonId;
	private VisualAttachAdapter visualAttachAdapter;
	private MyListView visualAttachListView;
	
	private boolean hasAttach;
	/**
	 * Set just before the camera is launched and read back when request 1 returns, to find the
	 * photo file under the upload directory.
	 */
	private String photoName,photoPath;
	
	/**
	 * Activity started by backAction; it gets the same extras this screen received.
	 */
	private Class backClass;
	/**
	 * Sent as "cws_id" by insertByFormCode; for the sales_order and sales_chance forms the value
	 * of the "customer" field replaces it.
	 */
	private long cws_id;
	/**
	 * These public row views are filled by handler message 3 from whichever row it updates last.
	 */
	public Button dButton;
	public TextView datatime;
	public RelativeLayout received_progressBar_layout;
	public ProgressBar downloadProgress;
	private TextView downloadSize,downloadPrecent;

	/**
	 * Context menu ids: ITEM1 opens a downloaded attachment, ITEM2 deletes an attachment.
	 */
	private static final int ITEM1 = Menu.FIRST;  
	private static final int ITEM2 = Menu.FIRST + 1;
	/**
	 * Row last recorded by the long-click listener; the context menu and the open and delete
	 * actions read it.
	 */
	private int itemPosition;

	/**
	 * Response body of the background upload; OnComplete reads it once the background step has
	 * finished.
	 */
	private String result;

	/**
	 * Local files waiting to be uploaded, keyed by file name. A second file with the same name
	 * replaces the first in this map, while attachs still gets a new row.
	 */
	Map<String,File> filesattach=new HashMap<String,File>();

	private DownloadChangeObserver downloadObserver;
	private CompleteReceiver completeReceiver;
	/**
	 * Byte sizes used by getAppSize to choose between the B, K and M units.
	 */
	public static final int KB_2_BYTE = 1024;
	public static final int MB_2_BYTE = KB_2_BYTE * 1024;
	static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat("0.##");
	public TextView username;
	public TextView filename;
	public TextView filesize;
	private DownloadManager downloadManager;
	private DownloadManagerPro downloadManagerPro;
	/**
	 * Runs on the UI thread. Message 0 comes from the adapter and queues a download; message 3
	 * redraws one row's download state.
	 */
	public Handler handler = null;
	/**
	 * Id of the download queued most recently; each queued id is also stored in downloadIds.
	 */
	private long downloadId = 0;
	/**
	 * Maps each queued DownloadManager id to the adapter position, as a string, of the row that
	 * shows its progress. An entry is removed once its download has ended and its row has been
	 * reset.
	 */
	private HashMap<Long, String> downloadIds = new HashMap<Long, String>();
	/**
	 * Reads the launch extras, builds the views, starts loading the form and sets up handler
	 * before the click listeners are attached.
	 */
	@Override
	public View getView() {
		// Inflated with no parent because BaseActivity receives the returned view.
		@SuppressLint("InflateParams")
		View view = getLayoutInflater().inflate(R.layout.activity_sales_visual_init, null);
		menuDialog = new Dialog(this, R.style.transparentFrameWindowStyle);
		bundle=getIntent().getExtras();
		// Missing extras fall back to id 0, the view-only operation and empty title and form code.
		id=bundle.getInt("id", 0);//单据id
		operation=bundle.getInt("operation", Constant.SEE);//操作码
		titleStr=bundle.getString("title", "");//标题
		formCode=bundle.getString("formCode", "");//表单编码
		backClass=(Class) bundle.getSerializable("backClass");
		singletonId=SingletonId.getInstance();
		// ModuleAction must exist before findViewById runs, because findViewById hands it the
		// container for the field rows.
		moduleAction=new ModuleAction(FormActivity.this,singletonId,operation,id);
		findViewById(view);	
		initDate(operation);
		handler = new Handler() {
			@SuppressWarnings("static-access")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// The adapter sends this when a row's download button is pressed; the data holds
				// the attachment id, the row position and the relative download URL.
				case 0:
					Bundle data0 = msg.getData();
					int attachId = data0.getInt("fileid");
					int position0 = data0.getInt("fileposition");
					String downUrl = data0.getString("downUrl");
					downloadFile(attachId, position0,downUrl);
					break;
				// Sent by updateView and updateData with the downloaded bytes (bytes0), the total
				// bytes (bytes1), the status (bytes2) and the adapter position as a string.
				case 3:
					Bundle datas = msg.getData();
					int bytes2 = (Integer) datas.get("bytes2");
					visualAttachListView.getChildCount();
					int position = Integer.parseInt(datas.getString("position"));
					// Turns the adapter position into an index among the visible children; for
					// example, position 5 with first visible position 3 gives child 2.
					View view = (View) visualAttachListView.getChildAt( position - visualAttachListView.getFirstVisiblePosition()) ;
					username = (TextView) view.findViewById(R.id.filelist_item_username);
					datatime = (TextView) view.findViewById(R.id.filelist_item_datatime);
					dButton = (Button) view.findViewById(R.id.operateBtn);
					dButton.setBackgroundResource(R.color.transparent);
					dButton.setClickable(false);
					filesize = (TextView) view.findViewById(R.id.filelist_item_size);
					filename = (TextView) view.findViewById(R.id.filelist_item_filename);
					received_progressBar_layout=(RelativeLayout)view.findViewById(R.id.received_progressBar_layout);
					downloadProgress = (ProgressBar) view.findViewById(R.id.received_progress);
					downloadPrecent = (TextView) view.findViewById(R.id.download_precent);
					downloadSize = (TextView) view.findViewById(R.id.download_size);
					// Pending, running and paused downloads show the progress bar in place of the
					// user, time and size texts.
					if (isDownloading(bytes2)) {
						filename.setGravity(Gravity.TOP);						 
						received_progressBar_layout.setVisibility(view.VISIBLE);
						username.setVisibility(view.GONE);
						datatime.setVisibility(view.GONE);
						filesize.setVisibility(view.GONE);
						downloadProgress.setMax((int) 0);
						downloadProgress.setProgress((int) 0);
						// A negative total means the size is not known yet, so the bar is shown as
						// indeterminate with zero texts.
						if (Integer.parseInt(datas.get("bytes1").toString()) < 0) {
							downloadProgress.setIndeterminate(true);// 线条模式
							downloadPrecent.setText("0%");
							downloadSize.setText("0M"+"/"+"0M");
						} else {
							downloadProgress.setIndeterminate(false);// 线条模式
							downloadProgress.setMax(Integer.parseInt(datas.get("bytes1").toString()));
							downloadProgress.setProgress(Integer.parseInt(datas.get("bytes0").toString()));
							// For example, 524288 of 1048576 bytes gives "50%" and the size text
							// "512K/1M".
							downloadPrecent.setText(getNotiPercent(Integer.parseInt(datas.get("bytes0").toString()),Integer.parseInt(datas.get("bytes1").toString())));
							downloadSize.setText(getAppSize(Integer.parseInt(datas.get("bytes0").toString()))+"/"+getAppSize(Integer.parseInt(datas.get("bytes1").toString())));
						}
					} else {
						// Any other status, successful or failed, puts the normal row back and
						// refreshes the list.
						filename.setGravity(Gravity.CENTER_VERTICAL);	
						received_progressBar_layout.setVisibility(view.GONE);
						username.setVisibility(view.VISIBLE);
						datatime.setVisibility(view.VISIBLE);
						filesize.setVisibility(view.VISIBLE);
						downloadProgress.setMax((int) 0);
						downloadProgress.setProgress((int) 0);
						visualAttachAdapter.notifyDataSetChanged();
						// Removes one entry whose position matches, so the download stops being
						// tracked. The success toast is shown only when an entry was really
						// removed, so a later message for the same row shows no second toast.
						if (downloadIds.values().remove(datas.getString("position"))
								&& bytes2 == DownloadManager.STATUS_SUCCESSFUL) {
							ToastUtil.showShortMessage(FormActivity.this, "下载成功！");
						}
					}

					break;
				}
			}
		};
		setListener();
		return view;
	}
	
	/**
	 * 获取控件
	 * @param view 加载文件
	 */
	private void findViewById( View view)
	{
		// Looks up the top bar, field container and attachment views, and registers the download
		// listeners.
		topbar_visual=(TopBar) view.findViewById(R.id.topbar_visual);
		title=topbar_visual.getTitle();
		title.setText(titleStr);
		leftBtn = topbar_visual.getLeftBtn();
		rightBtn =topbar_visual.getRightBtn();
		
		// SAVE shows a text label on the right button, SEE shows nothing, and any other operation,
		// such as a new record, shows the complete icon.
		if(operation==Constant.SAVE){
			rightBtn.setText(getResources().getString(R.string.crm_operation));
			rightBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
		}else if(operation==Constant.SEE){
			rightBtn.setText("");
			rightBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
		}else{
			rightBtn.setText("");
			rightBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.complete), null);
		}
	
		linear=(LinearLayout)view.findViewById(R.id.linear);
		moduleAction.setLinear(linear);
		
		module_att_linear=(LinearLayout)view.findViewById(R.id.module_attch_linear);	
		module_att_capture_linear=(RelativeLayout) view.findViewById(R.id.module_att_capture_linear);	
		module_att_file_linear=(RelativeLayout)view.findViewById(R.id.module_att_file_linear);	
		visualAttachListView = (MyListView) view.findViewById(R.id.my_visual_attach_list);	
		// Created only once, so initDate and picker results can append to the same list that the
		// adapter holds.
		if (attachs == null) {
			attachs = new ArrayList<Attachment>();
		}
		downloadManager= (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManagerPro= new DownloadManagerPro(downloadManager);
        //注册广播接收者，监听下载状态
        completeReceiver = new CompleteReceiver();
    	downloadObserver=new DownloadChangeObserver();
		// The receiver reports finished downloads and the observer reports progress. onPause and
		// onResume remove and add the observer again, and onDestroy removes the receiver.
		registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI,true, downloadObserver);
		
	}
	
	/**
	 * 注册监听事件
	 */
	private void setListener()
	{
		// Tags pick the case in MyClickListener: 0 goes back, 1 is the right button, 2 takes a
		// photo and 3 browses for a file.
		rightBtn.setTag(1);
		rightBtn.setOnClickListener(new MyClickListener());

		leftBtn.setTag(0);
		leftBtn.setOnClickListener(new MyClickListener());
		
		module_att_capture_linear.setOnClickListener(new MyClickListener());
		module_att_capture_linear.setTag(2);
		
		module_att_file_linear.setOnClickListener(new MyClickListener());
		module_att_file_linear.setTag(3);
		
		//注册一个上下文菜单
		visualAttachListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
				// Uses itemPosition, which the long-click listener sets first because it returns
				// false.
				int pos=0;
				if (attachs!=null&&attachs.size()>0) {
					menu.setHeaderTitle(attachs.get(itemPosition).getName());//菜单标题
					Attachment attachbean = attachs.get(itemPosition);
					// Relative path under the app's external files directory where downloadFile
					// saved the file.
					String filenameStr ="139cloudoa/download/"+ downloadFileName(attachbean);
					FileUtils.getFileUtil();
					FileUtils.SDCardFileUtil sdCardFileUtil = FileUtils.getSDCard();
					if (FileUtils.ExistSDCard()) {
						// Keeps one character before the last dot, so "report.zip" becomes
						// "t.zip"; a name with no dot gives max(0, -2) = 0 and so the whole name.
						String filesuffix = attachbean.getName().substring(Math.max(0, attachbean.getName().lastIndexOf(".") - 1),
										attachbean.getName().length());
						// Open is offered only for a file that has been downloaded and whose name
						// does not end with a pack suffix; delete is always offered.
						if (sdCardFileUtil.isFileExists(filenameStr)&&!FileOpenActivity.checkEndsWithInStringArray(filesuffix,
								FormActivity.this.getResources().getStringArray(R.array.packSuffix))) {
							menu.add(0, ITEM1, pos,FormActivity.this.getResources().getString(R.string.look));
						}
					}
					menu.add(0, ITEM2, pos + 1,
							FormActivity.this.getResources().getString(R.string.delete));
				}
			}
		});
		//记录被长按的item位置
		visualAttachListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				itemPosition=position;
				// false lets the list go on to show the context menu
				return false;
			}
		});
	}
	
	/**
	 * 初始化数据
	 */
	public void initDate(final int operation){
		// Fetches the field definitions and attachments for this record and form code. A res of 0
		// builds the form, -1 shows a failure toast, and -2 refreshes the session key and retries
		// when the refresh reports success. Parse errors are only logged.
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("id", String.valueOf(id));
		params.put("formCode", formCode);
		HttpUtil.get(MethodUtil.readWebUrl(this)+"/public/android/visual/initModule", params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if(!response.isNull("res")){
							int res=response.getInt("res");
							if (res==0) {
								Type type = new TypeToken<List<VisualFields>>() {}.getType(); 
								Gson gson = new Gson(); 
								hasAttach=response.getBoolean("hasAttach");
								List<VisualFields> list = gson.fromJson(response.getJSONArray("fields").toString(), type); 
								// An empty field list builds no rows and leaves the attachment
								// section as it is.
								if (list!=null&&list.size()>0) {
									if (fieldMap==null) {
										fieldMap=new HashMap<String, VisualFields>();
									}
									// Fields with an empty code stay in the list given to
									// ModuleAction but are left out of fieldMap, so they are
									// neither validated nor sent.
									for (final VisualFields visualFields : list) {
										String code = visualFields.getCode();
										if (code==null||code.trim().equals("")) {
											continue;
										}
										fieldMap.put(visualFields.getCode(), visualFields);
									}
									
									moduleAction.setFieldMap(fieldMap);
									moduleAction.setFieldmap_list(list);
									moduleAction.addInitView();
									if (hasAttach) {
										Type att_type = new TypeToken<List<Attachment>>() {}.getType(); 
										module_att_linear.setVisibility(View.VISIBLE);
										// View-only mode lists attachments but hides the buttons
										// that add them.
										if (operation==Constant.SEE) {
											module_att_capture_linear.setVisibility(View.GONE);
											module_att_file_linear.setVisibility(View.GONE);
										}
										List<Attachment> listatt = gson.fromJson(response.getJSONArray("files").toString(), att_type); 
										if (listatt!=null) {
											attachs.addAll(listatt);
										}
										// The adapter is created only when there is at least one
										// attachment; otherwise the first file added later creates
										// it.
										if (attachs!=null&&attachs.size()>0) {
											visualAttachAdapter=new VisualAttachAdapter(FormActivity.this, attachs,handler);
											visualAttachListView.setAdapter(visualAttachAdapter);
										}
									}else {
										module_att_linear.setVisibility(View.GONE);
									}
								}
							}else if(res==-1){
								ToastUtil.showShortMessage(FormActivity.this, getResources().getString(R.string.request_failure));
							}else if(res==-2){
								if (MethodUtil.getSkeyFromService(FormActivity.this)) {
									initDate(operation);
								}
							}	
						}
					}else {
						ToastUtil.showShortMessage(FormActivity.this, getResources().getString(R.string.request_failure));				
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}
			@Override
			public void onFailure( Throwable error) {
				ToastUtil.showShortMessage(FormActivity.this, getResources().getString(R.string.request_failure));
			}
						
		});
	}
	
	/**
	 * Stops at the first required field whose value is blank and shows a toast; otherwise every
	 * field is sent as code to value and the screen goes back when the server answers res 0.
	 */
	private void insertByFormCode() {
		final Map<String, String> map = new HashMap<String, String>();
		if (fieldMap!=null&&fieldMap.size()>0) {
			for (Map.Entry<String, VisualFields> entry : fieldMap.entrySet()) {
				VisualFields visualFields = entry.getValue();
				String fieldVal=StrUtil.getNullStr(visualFields.getValue());
				String fieldName=visualFields.getCode();
				if (!visualFields.isCanNull()&&fieldVal.trim().equals("")) {
					ToastUtil.showShortMessage(FormActivity.this, getResources().getString(R.string.reminder_content_complete));
					return;
				}
				map.put(fieldName, fieldVal);
			}
		}
		// The form code and session key go in the query string, and the field values go in the
		// upload body.
		final String urlString = MethodUtil.readWebUrl(this) + "/public/visual/module_add.jsp?formCode="+formCode+"&skey="+MethodUtil.readSkey(this);
		ZyWaitingDlg dlg = ZyWaitingDlg.getDlg(FormActivity.this, new ZyOnProcessListener() {
			@Override
			public int doInBackground() {
				// Runs in the background step of the waiting dialog, after the fields have been
				// validated.
				map.put("cws_id",String.valueOf(cws_id));
				if (formCode.equals("sales_order")||formCode.equals("sales_chance")) {
					VisualFields visualFields=fieldMap.get("customer");
					map.put("cws_id", visualFields.getValue());
				}
				// Files are attached only when some local file was added; otherwise only the
				// fields are posted.
				if (filesattach!=null&&filesattach.size()>0) {
					result= HttpFileUpTool.crmPostUploadFile(urlString, map, filesattach);
				}else {
					result= HttpFileUpTool.crmPostUploadFile(urlString, map, null);
				}
				return 0;
			}
			@Override
			public void OnComplete(int taskResult) {
				// An empty or null response shows no message at all.
				if (result!=null&&!result.trim().equals("")) {
					try {
						JSONObject jsonObject=new JSONObject(result);
						int res=jsonObject.getInt("res");
						if (res==0) {
							ToastUtil.showLongMessage(FormActivity.this,getResources().getString(R.string.new_success));	
							backAction();
						}else {
							ToastUtil.showLongMessage(FormActivity.this,getResources().getString(R.string.new_failure));
						}
					}catch (JSONException e) {
						ToastUtil.showLongMessage(FormActivity.this,getResources().getString(R.string.new_failure));
						MyLogger.getLogger(FormActivity.class.getName()).e("result==="+e.getMessage());
					}
				}				
			}
		});
		dlg.Show();
	}
	
	/**
	 * Dispatches results by request code: 1500/1501 are field editors, 0 is the file browser, 1 is
	 * the camera, 1503 is location, 1504 is person and department, and 1505 to 1507 are value
	 * pickers.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The editor returns the whole field as a Serializable extra. 1501 shows its text and 1500
		// its value.
		if (requestCode==1500||requestCode==1501) {
			if (data!=null) {
				VisualFields field=(VisualFields) data.getSerializableExtra("com.alvavel.oaclient.bean.visual.VisualFields");
				if (fieldMap != null) {
					String code = field.getCode();
					// The returned field replaces an existing entry only; an unknown code is not
					// added.
					if (fieldMap.containsKey(code)) {
						fieldMap.remove(code);
						fieldMap.put(code, field);
					}
					// Field rows use ids derived from "field_rel_" plus the code, and the value
					// text inside uses "field_value_" plus the code.
					RelativeLayout rel = (RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_" + field.getCode()));
					TextView view = (TextView) rel.findViewById(singletonId.getIdByRule("field_value_" + field.getCode()));
					if (requestCode==1501) {
						view.setText(field.getText());
					}else {
						view.setText(field.getValue());
					}
					// Only an existing record in SAVE mode posts the changed field at once; new
					// records keep it until insertByFormCode runs.
					if (operation==Constant.SAVE) {
						updateField(field);
					}
				}
			}
		}else if (requestCode == 0) {
			if (data != null) {
				String path = data.getExtras().getString("filepath");
				if (path != null&&!"".equals(path)) {
					File selectfile = new File(path);
					if (selectfile.exists()&&selectfile.isFile()) {
						// A local attachment gets id 0 and an empty URL; the file itself waits in
						// filesattach for the next upload.
						Attachment attachment = new Attachment();
						attachment.setName(selectfile.getName());
						attachment.setId(0);
						attachment.setDownloadUrl("");
						filesattach.put(selectfile.getName(), selectfile);
						attachs.add(attachment);
						if (visualAttachAdapter==null) {
							visualAttachAdapter = new VisualAttachAdapter(this, attachs, handler);
							visualAttachListView.setAdapter(visualAttachAdapter);
						}else {
							visualAttachAdapter.notifyDataSetChanged();
						}
					}
				}else {
					ToastUtil.showShortMessage(FormActivity.this, getResources().getString(R.string.file_path_failure));
				}
			}
		} else if (requestCode == 1) {
			// Only a file that exists at the photo path is added, so a cancelled capture adds no
			// row.
			if (photoName!=null&&!photoName.equals("")) {
				String dir = ContextHolder.getContext().getExternalFilesDir(null)+  "/139cloudoa/upload/";
				File filedir=new File(dir);
				if (!filedir.exists()) {
					filedir.mkdirs();
				}
				File selectfile = new File(ContextHolder.getContext().getExternalFilesDir(null) + "/139cloudoa/upload/"+photoName);
				if (selectfile.exists()&&selectfile.isFile()) {
					Attachment attachment = new Attachment();
					attachment.setName(photoName);
					attachment.setId(0);
					attachment.setDownloadUrl("");
					filesattach.put(photoName, selectfile);
					attachs.add(attachment);
					if (visualAttachAdapter==null) {
						visualAttachAdapter = new VisualAttachAdapter(this, attachs, handler);
						visualAttachListView.setAdapter(visualAttachAdapter);
					}else {
						visualAttachAdapter.notifyDataSetChanged();
					}
				}
			}
		}else if (requestCode==1503) {
			if (data!=null) {
				double lontitude = data.getDoubleExtra("lontitude", 0);
				double latitude = data.getDoubleExtra("latitude", 0);
				String code = data.getStringExtra("code");
				String address = data.getStringExtra("address");
				// The field value is stored as "longitude,latitude,address", for example
				// "1.5,2.5,Main" for 1.5, 2.5 and the address "Main", while only the address is
				// shown.
				fieldMap.get(code).setValue(lontitude + "," + latitude+ "," + address);
				RelativeLayout rel = (RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_" + code));
				TextView view = (TextView) rel.findViewById(singletonId.getIdByRule("field_value_" + code));
				view.setText(address);
			}
		}else if(requestCode==1504){//选择人员，选择部门
			if (data!=null) {
				String userName = data.getStringExtra("userName");
				String realName = data.getStringExtra("realName");
				String dCode = data.getStringExtra("dCode");
				String dName = data.getStringExtra("dName");
				String code = data.getStringExtra("code");
				fieldMap.get(code).setText(realName);
				fieldMap.get(code).setValue(userName);
				String desc = fieldMap.get(code).getDesc();
				// The person field's desc holds the code of its department field, so both fields
				// and both rows are updated together.
				fieldMap.get(desc).setText(dName);
				fieldMap.get(desc).setValue(dCode);
				
				RelativeLayout rel = (RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_" + code));
				TextView view = (TextView) rel.findViewById(singletonId.getIdByRule("field_value_" + code));
				view.setText(realName);
				
				RelativeLayout rel1 = (RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_" + desc));
				TextView view1 = (TextView) rel1.findViewById(singletonId.getIdByRule("field_value_" + desc));
				view1.setText(dName);
			}
		}else if(requestCode==1505||requestCode==1506||requestCode==1507){
			if (data!=null) {
				String code = data.getStringExtra("code");
				String value = data.getStringExtra("value");
				String text=data.getStringExtra("text");
				fieldMap.get(code).setText(text);
				fieldMap.get(code).setValue(value);
				RelativeLayout rel = (RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_" + code));
				TextView view = (TextView) rel.findViewById(singletonId.getIdByRule("field_value_" + code));
				view.setText(text);
				// These pickers post the changed field at once, whatever the operation.
				updateField(fieldMap.get(code));
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 修改字段值
	 */
	private void updateField(VisualFields field){
		// Shows a toast and sends nothing when a required field is blank; otherwise it posts this
		// one field as fieldsMap['code'], for example fieldsMap['customer'].
		boolean isCanNull = field.isCanNull();
		String name=field.getCode();
		String value=field.getValue();
		if(!isCanNull&&value.trim().equals("")){
			ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.reminder_content_complete));
			return;
		}
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("formCode", formCode);
		params.put("id", String.valueOf(id));
		params.put("fieldsMap['"+name+"']", value);
		HttpUtil.post(MethodUtil.readWebUrl(this)+"/public/android/visual/editModule", params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(org.json.JSONObject response) {
				try {
				if(response!=null){
					if(!response.isNull("res")){
						int res=response.getInt("res");
						if (res==0) {
							ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.modify_success));
						}else {
							ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.modify_failure));
						}
					}
				}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
		
				}
				@Override
				public void onFailure( Throwable error) {
				ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.request_failure));
				}
				});
	}
	
	/**
	 * 通过表单编码修改表单字段值
	 */
	private void saveByFormCode() {
		// Same validation and upload flow as insertByFormCode, but against the edit page with the
		// record id in both the query and the body; success goes back.
		final String urlString = MethodUtil.readWebUrl(this) + "/public/visual/module_edit.jsp?id="+id+"&formCode="+formCode+"&skey="+MethodUtil.readSkey(this);
		
		final Map<String, String> map = new HashMap<String, String>();
		if (fieldMap!=null&&fieldMap.size()>0) {
			for (Map.Entry<String, VisualFields> entry : fieldMap.entrySet()) {
				VisualFields field = entry.getValue();
				String fieldVal = StrUtil.getNullStr(field.getValue());
				String fieldName = field.getCode();
				if (!field.isCanNull()&&fieldVal.trim().equals("")) {
					ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.reminder_content_complete));
					return;
				}
				map.put(fieldName, fieldVal);
			}
		}
		ZyWaitingDlg dlg = ZyWaitingDlg.getDlg(FormActivity.this, new ZyOnProcessListener() {
			@Override
			public int doInBackground() {
				map.put("id",id+"");
				if (filesattach!=null&&filesattach.size()>0) {
					result= HttpFileUpTool.crmPostUploadFile(urlString, map, filesattach);
				}else {
					result= HttpFileUpTool.crmPostUploadFile(urlString, map, null);
				}
				return 0;
			}
			@Override
			public void OnComplete(int taskResult) {
				if (result!=null&&!result.trim().equals("")) {
					try {
						JSONObject jsonObject=new JSONObject(result);
						int res=jsonObject.getInt("res");
						if (res==0) {
							ToastUtil.showLongMessage(FormActivity.this,getResources().getString(R.string.modify_success));	
							backAction();
						}else {
							ToastUtil.showLongMessage(FormActivity.this,getResources().getString(R.string.modify_failure));
						}
					}catch (JSONException e) {
						ToastUtil.showLongMessage(FormActivity.this,FormActivity.this.getResources().getString(R.string.modify_failure));
						MyLogger.getLogger(FormActivity.class.getName()).e("result==="+e.getMessage());
					}
				}				
			}
		});
		dlg.Show();
	}
	
	/**
	 * 返回到上一个Activity
	 */
	public void backAction(){
		// Goes back by starting backClass with the original extras and then finishing this screen.
		Intent intent = new Intent(FormActivity.this, backClass);
		intent.putExtras(bundle);
		startActivity(intent);
		FormActivity.this.finish();
	}
	
	/**
	 * 监听按钮的点击事件
	 */
	class MyClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			// Each view's tag was set in setListener, or in case 1 for the dialog buttons, and
			// chooses the case below.
			int btnTag=(Integer) v.getTag();
			switch (btnTag) {
			case 0:
				backAction();
				break;
			case 1:
				// For an existing record the right button opens a dialog with edit (tag 4) and
				// delete (tag 5); the setup button is hidden. For any other operation it creates
				// the record.
				if (operation==Constant.SAVE||operation==Constant.SEE) {
					View view = LayoutInflater.from(FormActivity.this).inflate(R.layout.activity_crm_plan_record_dialog, null);
					Button saveBtn=(Button) view.findViewById(R.id.crm_edit_dialog);
	     			Button deleteBtn=(Button) view.findViewById(R.id.crm_delete_dialog);
	     			Button cancelBtn=(Button) view.findViewById(R.id.crm_cancel_dialog);
	     			Button setBtn=(Button) view.findViewById(R.id.crm_setup_dialog);
	     			setBtn.setVisibility(View.GONE);
	     			saveBtn.setOnClickListener(new MyClickListener());
	     			saveBtn.setTag(4);
	     			deleteBtn.setOnClickListener(new MyClickListener());
	     			deleteBtn.setTag(5);
	     			moduleAction.popupWindByPalnAndRecord(view, menuDialog, cancelBtn);
				}else {
					insertByFormCode();
				}
				break;
			case 2:
				// The millisecond timestamp makes each photo name unique, for example
				// "upload_1700000000000.jpg".
				photoName="upload_"+Calendar.getInstance().getTimeInMillis()+".jpg";
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					 try { 
						   String dir = ContextHolder.getContext().getExternalFilesDir(null)+  "/139cloudoa/upload/";
			      		   File file=new File(dir);
			      		   if (!file.exists()) {
			      			   file.mkdirs();
			      		   }
						   File photoFile=new File(file, photoName);
			               Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
			               // The camera writes the full image to this file, which request 1 then
			               // looks for.
			               Uri photoUri = Uri.fromFile(photoFile);
			               // 设置系统相机拍摄照片完成后图片文件的存放地址
			               intent.putExtra("orientation", 0);
			               intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
			               intent.putExtra("return-data",true);
			               FormActivity.this.startActivityForResult(intent, 1);
			        } catch (ActivityNotFoundException e) {
			        	ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.not_found_storage_directory));
			        } 
				}else {
					ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.not_memory_card));	
				}
				break;
			case 3:
				Intent intent=new Intent(FormActivity.this,FileBrowserListActivity.class);
				FormActivity.this.startActivityForResult(intent, 0);
				break;
			case 4:
				menuDialog.dismiss();
				saveByFormCode();
				break;
			case 5:
				menuDialog.dismiss();
				// Asks for confirmation before delFormField deletes the whole record on the
				// server.
				CustomDialog.Builder builder=new CustomDialog.Builder(FormActivity.this);
				builder.setEdit(false);
				builder.setTitle(FormActivity.this.getResources().getString(R.string.prompt));
				builder.setMessage(FormActivity.this.getResources().getString(R.string.sure_delete_record));
				builder.setPositiveButton(FormActivity.this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						delFormField();
					}
				});
				builder.setNegativeButton(FormActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				});
				builder.create().show();
				break;
			default:
				break;
			}
		}	
	}
	
	/**
	 * 重写返回按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key runs backAction and is then still passed to the default handling.
		if (keyCode==KeyEvent.KEYCODE_BACK&&event.getAction()==KeyEvent.ACTION_DOWN) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Queues a download from the web URL plus downUrl plus "?attachId=<id>", saved as
	 * "<id>_<name>" under the download directory. Without mounted external storage it only shows a
	 * toast.
	 */
	private void downloadFile(final int attachId, final int position0, String downUrl) {
		DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(MethodUtil.readWebUrl(FormActivity.this)+downUrl+"?attachId="+attachId));
		String filename = downloadFileName(attachs.get(position0));
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			isFolderExist(ContextHolder.getContext().getExternalFilesDir(null) + "/139cloudoa/download/");
			File file = new File(ContextHolder.getContext().getExternalFilesDir(null) + "/139cloudoa/download/"+ filename);
			// An older copy is removed first so the path checked by the context menu holds the new
			// download.
			if (file.exists()&&file.isFile()) {
				file.delete();
			}
			// Saved under the app's external files directory, where FileUtils (the context menu and
			// the adapter) looks for it.
			request.setDestinationInExternalFilesDir(this, null, "139cloudoa/download/" + filename);
			request.setTitle(filename);
			request.setDescription("downloading");
			// The system notification shows while the download runs and after it has completed.
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setVisibleInDownloadsUi(false);
			request.setMimeType("application/cn.trinea.download.file");
			downloadId = downloadManager.enqueue(request);
			// The download is recorded before updateView so the row shows its state at once and
			// later progress finds its row.
			downloadIds.put(downloadId, String.valueOf(position0));
			updateView(downloadId, String.valueOf(position0));
		} else {
			ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.sd_not_exists));
		}
	}
	
	/**
	 * Builds the saved file name from the attachment id and the last part of its name; for
	 * example, id 42 and "docs/a.pdf" give "42_a.pdf".
	 */
	private String downloadFileName(Attachment attachment) {
		return attachment.getId() + "_" + new File(attachment.getName()).getName();
	}

	/**
	 * Returns true when the directory exists or was created; downloadFile ignores the result.
	 */
	private boolean isFolderExist(String directory) {
		boolean result = false;
		File fr = new File(directory);
		if (!fr.exists() || !fr.isDirectory()) {
			result = fr.mkdirs();
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Reads [downloaded bytes, total bytes, status] for one download and posts them as message 3,
	 * so the row is changed on the UI thread.
	 */
	public void updateView( long downloadId, String position) {
		int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(downloadId);
		Message message = new Message();
		message.what = 3;
		Bundle datas = new Bundle();
		datas.putInt("bytes0", bytesAndStatus[0]);
		datas.putInt("bytes1", bytesAndStatus[1]);
		datas.putInt("bytes2", bytesAndStatus[2]);
		MyLogger.getLogger(FormActivity.class.getName()).e("DownloadManager.STATUS_FAILED----"
				+ DownloadManager.STATUS_FAILED + ","
				+ "DownloadManager.STATUS_PAUSED" + DownloadManager.STATUS_PAUSED + ","
				+ "DownloadManager.STATUS_PENDING" + DownloadManager.STATUS_PENDING + ","
				+ "DownloadManager.STATUS_RUNNING" + DownloadManager.STATUS_RUNNING + ","
				+ "DownloadManager.STATUS_SUCCESSFUL");
		MyLogger.getLogger(FormActivity.class.getName()).e("bytes1----" + bytesAndStatus[1] + ","	+ "status---" + bytesAndStatus[2]);
		datas.putString("position", position);
		message.setData(datas);
		handler.sendMessage(message);

	}

	/**
	 * Matches the DownloadManager status values for pending (1), running (2) and paused (4).
	 */
	public static boolean isDownloading(int status) {
		return status == 2 || status == 4 || status == 1;
	}

	/**
	 * Formats with at most two decimals; for example, 1536 gives "1.5K", 3145728 gives "3M", 500
	 * gives "500B", and zero or less gives "0M".
	 */
	public static CharSequence getAppSize(long size) {
		double mSize = 0;
		if (size <= 0) {
			return "0M";
		} else if (size >= MB_2_BYTE) {
			StringBuilder sb = new StringBuilder(16);
			mSize = size;
			return sb.append(
					DOUBLE_DECIMAL_FORMAT
							.format(((mSize) / (MB_2_BYTE)))).append("M");
		} else if (size >= KB_2_BYTE) {
			StringBuilder sb = new StringBuilder(16);
			mSize = size;
			return sb.append(
					DOUBLE_DECIMAL_FORMAT
							.format(((mSize) / (KB_2_BYTE)))).append("K");
		} else {
			return size + "B";
		}
	}

	/**
	 * Truncates toward zero, so 1 of 3 gives "33%". Progress above max is capped at "100%", and a
	 * zero or negative value for either gives "0%".
	 */
	public static String getNotiPercent(long progress, long max) {
		int percent = 0;
		if (progress > 0 && max > 0) {
			if (progress > max) {
				percent = 100;
			} else {
				percent = (int) (((double) progress / (double) max) * 100);
			}
		}

		return new StringBuilder(16).append(percent).append("%").toString();
	}
	/**
	 * 内部类，继承BroadcastReceiver,用来接收下载完成的消息
	 * 
	 */
	class CompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Iterator it = downloadIds.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                if(completeDownLoadId==Long.parseLong(entry.getKey().toString())){
                	updateView( Long.valueOf(entry.getKey().toString()), (String) entry.getValue() );
                }
            }  
		}
	}

	/**
	 * Posts a fresh message 3 for every tracked download each time the download content changes.
	 */
	public void updateData(){
        Iterator it = downloadIds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(Long.valueOf(entry.getKey().toString()) );
            Message message = new Message();
			message.what = 3;
			Bundle datas = new Bundle();
			datas.putInt("bytes0", bytesAndStatus[0]);
			datas.putInt("bytes1", bytesAndStatus[1]);
			datas.putInt("bytes2", bytesAndStatus[2]);
			datas.putString("position", (String) entry.getValue());
			message.setData(datas);
			handler.sendMessage(message);
        }      
    }
	
	/**
	 * Its Handler is created on the thread that builds it, the UI thread in findViewById, so
	 * onChange runs there.
	 */
	class DownloadChangeObserver extends ContentObserver{
        public DownloadChangeObserver() {
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange) {
        	updateData();
        }
    }
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(completeReceiver);
	}
	@Override
    protected void onResume() {
        super.onResume();      
        // Removing first keeps the observer from being registered twice, since findViewById has
        // already registered it before the first onResume.
        getContentResolver().unregisterContentObserver(downloadObserver);
        getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI, true, downloadObserver);
    }
	@Override
	protected void onPause() {
		super.onPause();
		//取消监听下载状态
		getContentResolver().unregisterContentObserver(downloadObserver);
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ITEM1:
			FileUtils fun=FileUtils.getFileUtil();
			String filenameStr="139cloudoa/download/"+downloadFileName(attachs.get(itemPosition));
			File file = new File(fun.getFilePath(filenameStr));
			// Nothing happens when the downloaded file is missing.
			if (file.isFile()) {
				Intent intent = null;
				String filename = attachs.get(itemPosition).getName();
				String filesuffix = filename.substring(Math.max(0, filename.lastIndexOf(".") - 1),filename.length());
				String[] imagesuffix = getResources().getStringArray(R.array.imageSuffix);
				String[] websuffix = getResources().getStringArray(R.array.webSuffix);
				String[] packsuffix = getResources().getStringArray(R.array.packSuffix);
				String[] audiosuffix = getResources().getStringArray(R.array.audioSuffix);
				String[] videosuffix = getResources().getStringArray(R.array.videoSuffix);
				String[] txtsuffix = getResources().getStringArray(R.array.textSuffix);
				String[] pdfsuffix = getResources().getStringArray(R.array.pdfSuffix);
				String[] wordsuffix = getResources().getStringArray(R.array.wordSuffix);
				String[] excelsuffix = getResources().getStringArray(R.array.excelSuffix);
				String[] pptsuffix = getResources().getStringArray(R.array.pptSuffix);
				String[] apksuffix = getResources().getStringArray(R.array.apkSuffix);
				if (FileOpenActivity.checkEndsWithInStringArray(filesuffix, imagesuffix)) {
					intent = OpenFiles.getImageFileIntent(file);
				} else if (FileOpenActivity.checkEndsWithInStringArray(filesuffix,websuffix)) {
					intent = OpenFiles.getHtmlFileIntent(file);
				} else if (FileOpenActivity.checkEndsWithInStringArray(filesuffix,packsuffix)) {
					intent = OpenFiles.getZipFileIntent(file);
				} else if (FileOpenActivity.checkEndsWithInStringArray(filesuffix,audiosuffix)) {
					intent = OpenFiles.getAudioFileIntent(file);
				} else if (FileOpenActivity.checkEndsWithInStringArray(filesuffix,videosuffix)) {
					intent = OpenFiles.getVideoFileIntent(file);
				}else if (FileOpenActivity.checkEndsWithInStringArray(filesuffix,txtsuffix)) {
					intent = OpenFiles.getTextFileIntent(file);
				}else if (FileOpenActivity.checkEndsWithInStringArray(filesuffix,pdfsuffix)) {
					intent = OpenFiles.getPdfFileIntent(file);
				}else if (FileOpenActivity.checkEndsWithInStringArray(filesuffix,wordsuffix)) {
					intent = OpenFiles.getWordFileIntent(file);
				}else if (FileOpenActivity.checkEndsWithInStringArray(filesuffix,excelsuffix)) {
					intent = OpenFiles.getExcelFileIntent(file);
				}else if (FileOpenActivity.checkEndsWithInStringArray(filesuffix,pptsuffix)) {
					intent = OpenFiles.getPPTFileIntent(file);
				}else if (FileOpenActivity.checkEndsWithInStringArray(filesuffix,apksuffix)) {
					intent = OpenFiles.getApkFileIntent(file);
				}
				// With no matching group, or when no app can start the intent, a toast is shown.
				try {
					if (intent != null) {
						startActivity(intent);
					}else {
						ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.unopen_install_soft));
					}
				} catch (Exception e) {
					ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.unopen_install_soft));
				}
			}
			break;
		case ITEM2:
			CustomDialog.Builder builder=new CustomDialog.Builder(FormActivity.this);
			builder.setEdit(false);
			builder.setTitle(FormActivity.this.getResources().getString(R.string.prompt));
			builder.setMessage("您确定要删除文件"+attachs.get(itemPosition).getName()+"么?");
			builder.setPositiveButton(FormActivity.this.getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					int attachId = attachs.get(itemPosition).getId();
					String filename = attachs.get(itemPosition).getName();
					// Server attachments are deleted by request and their row is removed only when
					// the server answers 0; local attachments lose their row at once, and photos
					// taken here lose their file too.
					if (attachId != 0) {
						deleteAttch(attachs.get(itemPosition).getId());
					} else {
						if (filesattach.containsKey(filename)) {
							File file = filesattach.get(filename);
							filesattach.remove(filename);
							if (file.getAbsolutePath().startsWith(ContextHolder.getContext().getExternalFilesDir(null) + "/139cloudoa/upload/")) {
								file.delete();
							}
						}
						attachs.remove(itemPosition);
						filesattach.remove(itemPosition);
						visualAttachAdapter.notifyDataSetChanged();
					}
					arg0.dismiss();
				}
			});
			builder.setNegativeButton(FormActivity.this.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					arg0.dismiss();
				}
			});
			builder.create().show();
			break;
		}
		return super.onContextItemSelected(item);
	}
	/**
	 * Posts the attachment id. On res 0 it removes the first row with that id and refreshes the
	 * list, and on -1 it shows a failure toast.
	 */
	public void deleteAttch(final int attachId) {
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("id", String.valueOf(attachId));
		HttpUtil.post(MethodUtil.readWebUrl(this)+"/public/android/visual/visualAttachDelete", params, new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response!=null) {
						if(!response.isNull("res")){
							int res=response.getInt("res");
							if (res==0) {
								ToastUtil.showShortMessage(FormActivity.this, getResources().getString(R.string.delete_success));
								// Removes the row of the attachment that was deleted.
								for (int i = 0; i < attachs.size(); i++) {
									if (attachs.get(i).getId() == attachId) {
										attachs.remove(i);
										break;
									}
								}
								visualAttachAdapter.notifyDataSetChanged();
							}else if(res==-1){
								ToastUtil.showShortMessage(FormActivity.this, getResources().getString(R.string.delete_failure));
							}
						}
					}else {
						ToastUtil.showShortMessage(FormActivity.this, getResources().getString(R.string.request_failure));				
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}
			@Override
			public void onFailure( Throwable error) {
				ToastUtil.showShortMessage(FormActivity.this, getResources().getString(R.string.request_failure));
			}				
		});
	}
	/**
	 * 删除表单记录
	 */
	private void delFormField(){
		// Posts the form code and record id. On res 0 it shows a toast and calls delBackAction;
		// any other res shows the server's msg. A response without "msg" throws, which is only
		// logged.
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(this));
		params.put("formCode", formCode);
		params.put("id", String.valueOf(id));
		HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/visual/module_del.jsp", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if (!response.isNull("res")) {
							int res = response.getInt("res");
							String msg= response.getString("msg");
							if (res == 0) {
								ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.delete_success));
								delBackAction();
							} else {
								ToastUtil.showShortMessage(FormActivity.this, msg);
							}
						}
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}
			@Override
			public void onFailure(Throwable error) {
				ToastUtil.showShortMessage(FormActivity.this, FormActivity.this.getResources().getString(R.string.request_failure));
			}

		});
	}
	public void delBackAction(){
		
	}
}
