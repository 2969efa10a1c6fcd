/*
 * Lists the attachments of one form record fetched from the server, and lets the user delete them,
 * download them through the system DownloadManager and open the downloaded copies. getView reads
 * the record's ids from the launching intent, wires the views and download listeners, requests the
 * list and builds a Handler that is passed to the adapter. Handler message 0 starts a download and
 * message 3 redraws one row's progress. Progress messages come from three places: updateView right
 * after enqueueing, the completion broadcast, and the observer on DownloadManagerPro.CONTENT_URI.
 * All three use the downloadIds map. A long press sets itemPosition, which the context menu, open,
 * delete and the delete callback all read.
 */
package com.alvavel.oaclient.activity.visual;

import android.app.DownloadManager;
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
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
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
import com.alvavel.bpa.commonutils.file.OpenFiles;
import com.alvavel.bpa.commonutils.others.DownloadManagerPro;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.crmlistview.PullToRefreshListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.crm.CrmChanceDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmContactDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmOrderDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmProductDetailActivity;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.adapter.visual.VisualAttachAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.visual.Attachment;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listener registration follows the lifecycle. The completion receiver lives from getView to
 * onDestroy. The content observer is re-registered in each onResume and removed in each onPause.
 */
public class VisualAttachActivity extends BaseActivity {

	private Button leftBtn;
	private PullToRefreshListView visualAttachListView;
	private LinearLayout noContentLinear;
	private SlidingLinearLayout attachContentLinear;
	private VisualAttachAdapter visualAttachAdapter;
	private TopBar visual_attach_topbar;
	/**
	 * The list shared with the adapter. Server results are appended to it and deletes remove
	 * entries by itemPosition, so adapter rows and indexes stay aligned.
	 */
	private List<Attachment> attachs = null;
	/**
	 * Index into attachs of the row last long-pressed. It is set before the context menu opens and
	 * read by the menu, open and delete code.
	 */
	private int itemPosition;
	/**
	 * Context menu item id for opening the local copy; ITEM2 is the delete item.
	 */
	private static final int ITEM1 = Menu.FIRST;
	private static final int ITEM2 = Menu.FIRST + 1;
	/**
	 * Record id, sent with the list request and returned by backAction under the key id_name.
	 * formCode picks the list request and the screen to go back to. relate_id and relate_name form
	 * an optional second extra.
	 */
	private long id;
	private String id_name;
	private String formCode;
	private long relate_id;
	private String relate_name;

	private DownloadManager downloadManager;
	private DownloadManagerPro downloadManagerPro;
	private CompleteReceiver completeReceiver;
	private DownloadChangeObserver downloadObserver;

	/**
	 * Row views reassigned on every progress message to the row being redrawn; they keep no state
	 * between messages.
	 */
	public TextView username;
	public TextView datatime;
	public Button dButton;
	public TextView filesize;
	public TextView filename;
	public ProgressBar downloadProgress;
	public RelativeLayout received_progressBar_layout;

	private TextView downloadSize;
	private TextView downloadPrecent;

	public Handler handler = null;
	/**
	 * Id of the most recent enqueue; every download is also kept in downloadIds.
	 */
	private long downloadId = 0;

	/**
	 * Maps each tracked download id to the list position, as a string, of its attachment. An entry
	 * is removed once the handler sees a success or failure status for it.
	 */
	private HashMap<Long, String> downloadIds = new HashMap<Long, String>();

	public static final int KB_2_BYTE = 1024;
	public static final int MB_2_BYTE = 1024 * 1024;

	/**
	 * Formats with up to two decimals and drops trailing zeros, e.g. 1.5 and 2 rather than 1.50
	 * and 2.00.
	 */
	static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat(
			"0.##");

	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_visual_attach, null);
		Intent intent = getIntent();
		// A missing long extra defaults to 0; backAction skips relate_id when it is 0.
		id = intent.getLongExtra("id", 0);
		id_name = StrUtil.getNullStr(intent.getStringExtra("id_name"));
		formCode = intent.getStringExtra("formCode");
		relate_id = intent.getLongExtra("relate_id", 0);
		relate_name = StrUtil.getNullStr(intent.getStringExtra("relate_name"));

		findViewById(view);
		// Starts the list request with no extra parameters.
		initDate(null);
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Message 0 asks to download one attachment, given its file id, its list position
				// and a server-relative URL.
				case 0:
					Bundle bundle = msg.getData();
					int fileId = bundle.getInt("fileid");
					int filePosition = bundle.getInt("fileposition");
					String downUrl = bundle.getString("downUrl");
					downloadFile(fileId, filePosition, downUrl);
					break;
				// Message 3 carries a progress snapshot from updateView or updateData. bytes0 is
				// bytes downloaded, bytes1 is total bytes, bytes2 is the DownloadManager status,
				// and it also holds the list position and the download id.
				case 3:
					Bundle bundle2 = msg.getData();
					int status = (Integer)bundle2.get("bytes2");
					
					visualAttachListView.getChildCount(); 
					// Converts the attachment index to a child of the visible list. It subtracts
					// the first visible position and adds one, matching the one onItemLongClick
					// subtracts; e.g. index 3 with first visible 2 gives child 2. A row that is
					// not on screen gives null and is skipped.
					View v =visualAttachListView.getChildAt(Integer.parseInt(bundle2.getString("position"))-visualAttachListView.getFirstVisiblePosition()+1);
					if (v == null) {
						break;
					}
					

					username =(TextView)v.findViewById(R.id.filelist_item_username);
					datatime =(TextView)v.findViewById(R.id.filelist_item_datatime);
					dButton =(Button)v.findViewById(R.id.operateBtn);
					// The row's action button is made inert on every update, whether the download
					// is still running or has finished.
					dButton.setBackgroundResource(R.color.transparent);
					dButton.setClickable(false);

					filesize =(TextView)v.findViewById(R.id.filelist_item_size);
					filename =(TextView)v.findViewById(R.id.filelist_item_filename);

					received_progressBar_layout =(RelativeLayout)v.findViewById(R.id.received_progressBar_layout); 
					downloadProgress =(ProgressBar)v.findViewById(R.id.received_progress);
					downloadPrecent =(TextView)v.findViewById(R.id.download_precent);
					downloadSize =(TextView)v.findViewById(R.id.download_size);

					if(isDownloading(status)){ 
						filename.setGravity(Gravity.TOP);
						received_progressBar_layout.setVisibility(View.VISIBLE);
						username.setVisibility(View.GONE);
						datatime.setVisibility(View.GONE);
						filesize.setVisibility(View.GONE);

						downloadProgress.setMax(0);
						downloadProgress.setProgress(0);
						// A negative total means the size is not yet known. The bar then becomes
						// indeterminate and both texts show zero.
						if(Integer.parseInt(bundle2.get("bytes1")
								.toString())<0){
							downloadProgress.setIndeterminate(true);
							downloadPrecent
							.setText("0%");
							downloadSize
							.setText("0M"
									+ "/"
									+ "0M");
						}else{
							downloadProgress.setIndeterminate(false);
							downloadProgress.setMax(Integer.parseInt(bundle2.get("bytes1")
									.toString()));
							downloadProgress.setProgress(Integer.parseInt(bundle2.get("bytes0")
									.toString()));
							// E.g. bytes0 524288 and bytes1 1048576 show 50% and 512K/1M.
							downloadPrecent
									.setText(getNotiPercent(Integer.parseInt(bundle2.get("bytes0")
											.toString()), Integer.parseInt(bundle2.get("bytes1")
											.toString())));
							downloadSize
									.setText(getAppSize(Integer.parseInt(bundle2.get("bytes0")
											.toString()))
											+ "/"
											+ getAppSize(Integer.parseInt(bundle2.get("bytes1")
													.toString())));
						}

					}else{
						// Any status other than pending, running or paused restores the normal row
						// layout.
						filename.setGravity(Gravity.CENTER_VERTICAL);
						received_progressBar_layout.setVisibility(View.GONE);

						username.setVisibility(View.VISIBLE);
						datatime.setVisibility(View.VISIBLE);
						filesize.setVisibility(View.VISIBLE);	

						downloadProgress.setMax(0);
						downloadProgress.setProgress(0);
						
						// Refreshing the adapter rebinds the visible rows from attachs.
						visualAttachAdapter .notifyDataSetChanged();
						if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
							// remove returns null once the id is already gone. Repeated final
							// messages for one download, from the receiver and the observer,
							// therefore show the success toast at most once. A failed download is
							// dropped without a toast.
							if (downloadIds.remove(bundle2.getLong("id")) != null && status == DownloadManager.STATUS_SUCCESSFUL) {
								ToastUtil.showShortMessage(VisualAttachActivity.this, getResources() .getString(R.string.upload_success));
							}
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
	 * Besides finding views, creates the DownloadManager wrappers and registers the completion
	 * receiver and the change observer. These registrations are undone in onDestroy for the
	 * receiver and in onPause for the observer.
	 */
	private void findViewById(View view) {
		visual_attach_topbar = (TopBar) view.findViewById(R.id.visual_attach_topbar);
		leftBtn = visual_attach_topbar.getLeftBtn();

		visualAttachListView = (PullToRefreshListView) view.findViewById(R.id.visual_attachs);

		// Created only once, so a later initDate call appends to the same list the adapter holds.
		if (attachs == null) {
			attachs = new ArrayList<Attachment>();
		}
		noContentLinear = (LinearLayout) view.findViewById(R.id.visual_attach_nodate_linear);
		attachContentLinear = (SlidingLinearLayout) view .findViewById(R.id.visual_attach_linear);

		downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
		downloadManagerPro = new DownloadManagerPro(downloadManager);
		completeReceiver = new CompleteReceiver();
		downloadObserver= new DownloadChangeObserver();
		registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		this.getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI, true, downloadObserver);

	}

	private void setListener() {
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});


		visualAttachListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// Builds the menu for the row at itemPosition; nothing is added when the list is
				// empty.
				if (attachs != null && attachs.size() > 0) {
					menu.setHeaderTitle(attachs.get(itemPosition).getName());

					Attachment attachment = attachs.get(itemPosition);

					// Relative path of the local copy; localFileName gives the same name
					// downloadFile writes.
					String filePath = "139cloudoa" + "/" + "download" +"/"+ localFileName(attachment);
					FileUtils.getFileUtil();
					FileUtils.SDCardFileUtil SDFiles = FileUtils.getSDCard();
					if(FileUtils.ExistSDCard()){
						// The suffix starts one character before the last dot, e.g. report.pdf
						// gives t.pdf and a.pdf gives a.pdf. A name with no dot gives the whole
						// name.
						String suffix = attachment.getName().substring(Math.max(attachment.getName().lastIndexOf(".") - 1, 0), attachment.getName().length());
						// Open is offered only when a local copy exists and its suffix is not an
						// archive type; delete is always offered.
						if(SDFiles.isFileExists(filePath) 
								&& !FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.packSuffix))){
							menu.add(0, ITEM1, 0, getResources().getString(R.string.look));
						}
					}

					menu.add(0, ITEM2, 1, getResources().getString(R.string.delete));

				}
			}
		});
		visualAttachListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 of this list is not an attachment, so list position 1 maps to attachs
				// index 0.
				itemPosition = position - 1;
				// false lets the list go on to show the context menu
				return false;
			}
		});
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case ITEM1:
			FileUtils fileUtils = FileUtils.getFileUtil();
			// Resolves the same relative path through FileUtils to an absolute file.
			String filePath = "139cloudoa" + "/" + "download" +"/"+ localFileName(attachs.get(itemPosition));
			File f = new File(fileUtils.getFilePath(filePath));

			if (f.isFile()) {
				Intent intent = null;
				String fileName = attachs.get(itemPosition).getName();
				String suffix = fileName.substring(Math.max(fileName.lastIndexOf(".") - 1, 0), fileName.length());
				// The first suffix group that matches picks the viewer intent; a suffix that
				// matches no group leaves intent null.
				if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.imageSuffix))) {
					intent = OpenFiles.getImageFileIntent(f);
				} else if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.webSuffix))) {
					intent = OpenFiles.getHtmlFileIntent(f);
				} else if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.packSuffix))) {
					intent = OpenFiles.getZipFileIntent(f);
				} else if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.audioSuffix))) {
					intent = OpenFiles.getAudioFileIntent(f);
				} else if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.videoSuffix))) {
					intent = OpenFiles.getVideoFileIntent(f);
				} else if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.textSuffix))) {
					intent = OpenFiles.getTextFileIntent(f);
				} else if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.pdfSuffix))) {
					intent = OpenFiles.getPdfFileIntent(f);
				} else if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.wordSuffix))) {
					intent = OpenFiles.getWordFileIntent(f);
				} else if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.excelSuffix))) {
					intent = OpenFiles.getExcelFileIntent(f);
				} else if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.pptSuffix))) {
					intent = OpenFiles.getPPTFileIntent(f);	
				}else if (FileOpenActivity.checkEndsWithInStringArray(suffix, getResources().getStringArray(R.array.apkSuffix))) {
					intent = OpenFiles.getApkFileIntent(f);
				}
				// A null intent and a launch error, such as no installed app handling the intent,
				// both show the same prompt.
				try{
					if (intent != null) {
						startActivity(intent);
					}else{
						ToastUtil.showShortMessage(this, getResources().getString(R.string.unopen_install_soft));
					}
				}catch (Exception e) {
					ToastUtil.showShortMessage(this, getResources().getString(R.string.unopen_install_soft));
				}

			}			
			break;
		case ITEM2:
			CustomDialog.Builder builder = new CustomDialog.Builder(this);
			builder.setEdit(false);
			builder.setTitle(getResources().getString(R.string.prompt));
			// The confirmation names the file; the delete runs only when the user confirms.
			builder.setMessage("您确定要删除文件"+ attachs.get(itemPosition).getName()+"么?");
			builder.setPositiveButton(
							getResources().getString(R.string.confirm),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Only the server record is deleted here. The list entry is
									// removed once the server answers with res 0.
									deleteAttch(attachs.get(itemPosition).getId());
									dialog.dismiss();
								}
							}
							);
			builder.setNegativeButton(
							getResources().getString(R.string.cancel),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});	

			builder.create().show();
			break;
		}
		return super.onContextItemSelected(item);

	}

	/**
	 * Posts the session key and attachment id. On res 0 the row at the current itemPosition is
	 * removed from attachs and the list refreshed. On res -1 a failure toast is shown, and any
	 * other code or a missing res shows nothing.
	 */
	public void deleteAttch(int attachId) {
		RequestParams params = new RequestParams();
		params.put("skey", MethodUtil.readSkey(VisualAttachActivity.this));
		params.put("id", String.valueOf(attachId));
		HttpUtil.post(MethodUtil.readWebUrl(VisualAttachActivity.this) + "/public/android/visual/visualAttachDelete", params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if (!response.isNull("res")) {
							int res = response.getInt("res");

							if (res == 0) {
								ToastUtil.showShortMessage(VisualAttachActivity.this, getResources().getString(R.string.delete_success));
								attachs.remove(itemPosition);
								visualAttachAdapter.notifyDataSetChanged();
							} else if (res == -1) {
								ToastUtil.showShortMessage(VisualAttachActivity.this, getResources().getString(R.string.delete_failure));
							}
						}
					} else {
						ToastUtil.showShortMessage(VisualAttachActivity.this, getResources().getString(R.string.request_failure));
					}
				} catch (Exception e) {
					// Parse errors are only logged.
					Log.e("hck", e.toString());
				}
			}


			@Override
			public void onFailure(Throwable error) {
				ToastUtil.showShortMessage(VisualAttachActivity.this, getResources().getString(R.string.request_failure));
			}

		});
	}


	/**
	 * teamMap, when given, seeds the request parameters before the session key, id and form code
	 * are added. On res 0 the returned files are appended to attachs, and an empty result shows
	 * the no-content layout.
	 */
	public void initDate(HashMap<String, String> teamMap) {
		RequestParams params = null;
		if (teamMap != null) {
			params = new RequestParams(teamMap);
		} else {
			params = new RequestParams();
		}

		params.put("skey", MethodUtil.readSkey(VisualAttachActivity.this));
		params.put("id", String.valueOf(id));
		// String.valueOf sends a null formCode as the text null.
		params.put("formCode", String.valueOf(formCode));

		HttpUtil.post(MethodUtil.readWebUrl(VisualAttachActivity.this) + "/public/android/visual/visualAttachList", params, new JsonHttpResponseHandler() {

			@SuppressWarnings({ "unchecked", "rawtypes" })
			@Override
			public void onSuccess(JSONObject response) {
				try {
					if (response != null) {
						if (!response.isNull("res")) {
							int res = response.getInt("res");

							if (res == 0) {
								Type type = new TypeToken<List<Attachment>>() {
								}.getType();
								// Gson maps the files array straight into Attachment objects.
								List<Attachment> attachList = new Gson().fromJson(response.getJSONArray("files").toString(), type);

								if (attachList != null) {
									attachs.addAll(attachList);
								}
								// A new adapter is built on each successful load and is handed the
								// same handler that serves messages 0 and 3.
								if (attachs != null && attachs.size() > 0) {
									noContentLinear.setVisibility(View.GONE);
									attachContentLinear.setVisibility(View.VISIBLE);
									visualAttachAdapter = new VisualAttachAdapter(VisualAttachActivity.this, attachs,handler);
									visualAttachListView.setAdapter(visualAttachAdapter);
								} else {
									noContentLinear.setVisibility(View.VISIBLE);
									attachContentLinear.setVisibility(View.GONE);
								}
							} else if (res == -1) {
								ToastUtil.showShortMessage(VisualAttachActivity.this, getResources().getString(R.string.request_failure));
							}
						}
					} else {
						ToastUtil.showShortMessage(VisualAttachActivity.this, getResources().getString(R.string.request_failure));
					}
				} catch (Exception e) {
					Log.e("hck", e.toString());
				}
			}


			@Override
			public void onFailure(Throwable error) {
				ToastUtil.showShortMessage(VisualAttachActivity.this, getResources().getString(R.string.request_failure));
			}

		});
	}


	/**
	 * Returns to the CRM detail screen that matches formCode and finishes this screen. It passes
	 * id under the key id_name, and relate_id under relate_name when relate_id is nonzero. An
	 * empty or unknown formCode does nothing here.
	 */
	public void backAction() {
		if (formCode == null || formCode.trim().equals("")) {
			return;
		}

		Intent intent = null;
		if (formCode.equals("sales_chance")) {
			intent = new Intent(VisualAttachActivity.this, CrmChanceDetailActivity.class);
		} else if (formCode.equals("sales_order")) {

			intent = new Intent(VisualAttachActivity.this, CrmOrderDetailActivity.class);
		} else if (formCode.equals("sales_product_info")) {

			intent = new Intent(VisualAttachActivity.this, CrmProductDetailActivity.class);
		} else if (formCode.equals("sales_customer")) {

			intent = new Intent(VisualAttachActivity.this, CrmCustomerDetailActivity.class);
		} else if (formCode.equals("sales_linkman")) {

			intent = new Intent(VisualAttachActivity.this, CrmContactDetailActivity.class);
		}
		if (intent == null) {
			return;
		}
		if (relate_id != 0) {
			intent.putExtra(relate_name, relate_id);
		}
		intent.putExtra(id_name, id);
		startActivity(intent);
		finish();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// After backAction, the back key still goes on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}
		return super.onKeyDown(keyCode, event);
	}

	// 下载模块
	private void downloadFile(int fileId, int filePosition, String downUrl) {
		// The URL is the web root, then downUrl, then ?attachId= and the file id. E.g. downUrl
		// /x/down with file id 7 gives the root followed by /x/down?attachId=7.
		final DownloadManager.Request request = new DownloadManager.Request(
				Uri.parse(MethodUtil.readWebUrl(VisualAttachActivity.this)+downUrl+"?attachId="+fileId));
		String  fileName = localFileName(attachs.get(filePosition));

		// Downloads need mounted external storage; otherwise a toast is shown and nothing is
		// enqueued.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			isFolderExist(ContextHolder.getContext().getExternalFilesDir(null)+ "/139cloudoa/download/");
			String destPath = ContextHolder.getContext().getExternalFilesDir(null)+"/139cloudoa/download/"+fileName;
			File file = new File(destPath);
			// An old copy is removed first, so the new download takes the same name the context
			// menu looks for.
			if(file.exists() && file.isFile()){
				file.delete();
			}

			// The download is written under "139cloudoa/download/" of the app's external files
			// directory, the same path the context menu checks through FileUtils.
			request.setDestinationInExternalFilesDir(this, null, "139cloudoa/download/" + fileName);
			request.setTitle(fileName);
			request.setDescription("downloading");
			//通知栏显示方式
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.setVisibleInDownloadsUi(false);
			request.setMimeType("application/cn.trinea.download.file");
			// Tracks the new id with its position, then posts an immediate progress message so the
			// row switches to its progress layout at once.
			downloadId = downloadManager.enqueue(request);
			downloadIds.put(downloadId, String.valueOf(filePosition));
			updateView(downloadId,String.valueOf(filePosition));
		}else{
			ToastUtil.showShortMessage(VisualAttachActivity.this,getResources().getString(R.string.sd_not_exists));
		}
	}


	/**
	 * Puts the attachment id before the base file name, e.g. id 42 and name docs/a.pdf give
	 * 42_a.pdf. Attachments with the same name therefore get separate local files.
	 */
	private static String localFileName(Attachment attachment) {
		return attachment.getId() + "_" + new File(attachment.getName()).getName();
	}

	/**
	 * Returns true for an existing directory and false when a plain file holds the path. Otherwise
	 * it returns the result of creating the directories.
	 */
	private boolean isFolderExist(String folderPath) { 

		File file = new File(folderPath); 

		if (file.exists()) { 

			if (file.isDirectory()) { 

				return true; 

			} 

			else { 

				return false; 

			} 

		} else { 

			return file.mkdirs(); 

		} 

	} 


	class CompleteReceiver extends BroadcastReceiver {


		@Override 
		public void onReceive(Context context, Intent intent) { 
			// Gives -1 when the extra is missing, which matches no tracked id.
			long completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID,
					-1); 
			for(Map.Entry<Long, String> entry:downloadIds.entrySet()) { 
				if(completeDownLoadId == entry.getKey()){
					// The redraw goes through message 3; the map entry itself is removed later by
					// the handler.
					updateView(entry.getKey(),entry.getValue());
				}
			} 

		} 
	}

	public void updateView(long downloadId, String position) {
		// Entries 0, 1 and 2 are bytes downloaded, total bytes and status, in the order the
		// handler reads them.
		int[] status = downloadManagerPro.getBytesAndStatus(downloadId);
		Message bb3 = new Message();
		bb3.what = 3;
		Bundle bd = new Bundle();
		bd.putInt("bytes0", status[0]);
		bd.putInt("bytes1", status[1]);
		bd.putInt("bytes2", status[2]);
		MyLogger.getLogger(VisualAttachActivity.class.getName()).e("DownloadManager.STATUS_FAILED----16,DownloadManager.STATUS_PAUSED"
				+"4"+",DownloadManager.STATUS_PENDING"
				+"1"+",DownloadManager.STATUS_RUNNING"
				+"2"+",DownloadManager.STATUS_SUCCESSFUL");
		MyLogger.getLogger(VisualAttachActivity.class.getName()).e("bytes1----"+ status[1] +",status---"+ status[2]);
		bd.putString("position", position);
		bd.putLong("id", downloadId);
		bb3.setData(bd);
		handler.sendMessage(bb3);
	}

	/**
	 * 根据apk长度值来返回 成 K 或 M
	 */
	public static CharSequence getAppSize(long data) {
		if (data <= 0) {
			return "0M";
		} else if (data >= MB_2_BYTE) {
			StringBuilder sb = new StringBuilder(16);
			sb.append(DOUBLE_DECIMAL_FORMAT.format((double) data / MB_2_BYTE));
			sb.append("M");
			return sb;
		} else if (data >= KB_2_BYTE) {
			StringBuilder sb = new StringBuilder(16);
			sb.append(DOUBLE_DECIMAL_FORMAT.format((double) data / KB_2_BYTE));
			sb.append("K");
			return sb;
		} else {
			return data + "B";
		}
	}


	/**
	 * Posts a fresh message 3 for every tracked download; DownloadChangeObserver calls this on
	 * each change.
	 */
	public void updateData() {
		for(Map.Entry<Long, String> entry:downloadIds.entrySet()) { 
			int[] status = downloadManagerPro.getBytesAndStatus(Long.parseLong(entry.getKey().toString()));

			Message bb3 = new Message();
			bb3.what = 3;
			Bundle bd = new Bundle();
			bd.putInt("bytes0", status[0]);
			bd.putInt("bytes1", status[1]);
			bd.putInt("bytes2", status[2]);
			bd.putString("position", entry.getValue());
			bd.putLong("id", entry.getKey());
			bb3.setData(bd);
			handler.sendMessage(bb3);
		}
	}

	/**
	 * 根据當前的下載進度 获得百分比
	 */
	public static String getNotiPercent(long progress, long max) {

		int percent = 0;

		if (progress > 0 && max > 0) {
			if (progress > max) {
				percent = 100;
			} else {
				percent = (int) ((double) progress / max * 100);
			}
		}
		StringBuilder sb = new StringBuilder(16);
		sb.append(percent);
		sb.append("%");
		return sb.toString();
	}


	@Override
	protected void onDestroy() {
		// Only the receiver is removed here; the observer is removed in onPause.
		super.onDestroy();
		unregisterReceiver(completeReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Unregistering first keeps a single registration even when getView's registration is
		// still active.
		getContentResolver().unregisterContentObserver(downloadObserver);
		getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI, true, downloadObserver);
	}

	class DownloadChangeObserver extends ContentObserver {

		public DownloadChangeObserver() {
			// onChange is delivered through this handler's looper, the one of the thread that
			// creates the observer.
			super(new Handler());
		}

		@Override 
		public void onChange(boolean selfChange) {
			updateData();
		}
	}

	public static boolean isDownloading(int downloadStatus) { 

		// Pending, running and paused count as in progress; success, failure and any other value
		// do not.
		return downloadStatus == DownloadManager.STATUS_RUNNING 
				|| downloadStatus == DownloadManager.STATUS_PAUSED 
				|| downloadStatus == DownloadManager.STATUS_PENDING; 
	} 

	@Override
	protected void onPause() {
		super.onPause();
		// Row progress stops updating while paused. onResume registers the observer again, and the
		// next change refreshes the rows.
		getContentResolver().unregisterContentObserver(downloadObserver); 
	}
}
