/*
 * Writes a new message, stores it as a draft, edits a stored draft, or forwards an existing
 * message. createView reads the intent extras (source page, draft, message to forward, isMain),
 * creates empty lists, then runs initViews, bindListeners and initAdapters in that order;
 * initViews may swap in the draft's file paths or the forwarded attachments, and the adapters must
 * wrap those lists afterwards. Recipients live as MailUser objects in receivers, while
 * receiverEdit only shows their real names joined by commas. Drafts are saved through mailService
 * with recipients encoded as "realName>~name," entries, and sending builds form parameters plus a
 * file map and passes them to RequestTask with a callback.
 */
package com.alvavel.oaclient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.Attachment;
import com.alvavel.oaclient.bean.MailDetail;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.view.MyListView;
import com.alvavel.oaclient.adapter.AttachmentAdapter;
import com.alvavel.oaclient.adapter.FileListAdapter;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;
import com.alvavel.oaclient.util.StringUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewMailActivity extends BaseActivity {

	EditText receiverEdit;
	private TopBar topBar;
	private ImageButton leftButton;
	private TextView titleLabel;

	private EditText titleEdit;
	private EditText contentEdit;
	private ImageButton addContacterButton;
	private Button sendButton;
	private Button saveButton;
	private Button transmitButton;
	private ImageButton attachmentButton;

	private List<Attachment> attachments;
	private List<String> filePaths; // 存储附件路径的list
	private TextView addAttachmentText;
	private MyListView fileListView;
	private MyListView transmitListView; // 转发附件listview
	private FileListAdapter fileAdapter;
	private AttachmentAdapter attachmentAdapter;

	private String contentText;
	private String titleText;
	/**
	 * User names joined by commas, sent as the receiver parameter.
	 */
	private String receiverString = "";
	/**
	 * Recipient list used for sending and saving; the edit text is only a display of it.
	 */
	List<MailUser> receivers;
	String receiverNames;
	/**
	 * Starts true in createView and is set true after each successful save or update; submit saves
	 * a new draft only while it is false.
	 */
	boolean draftSaved;
	String username;
	SharedPreferences prefs;
	private MailDetail draft; // 保存草稿对象
	/**
	 * When non-null the screen works in forward mode.
	 */
	MailDetail transmitMail = null;
	String fromPage;

	/** 存储附件路径 */
	Map<String, File> attachmentFiles;
	/**
	 * Id of the stored draft being edited; null means none is stored yet, and saveDraft sets it.
	 */
	String mailId;
	boolean isMain;
	Map<String, String> params;

	/**
	 * Each name is followed by a comma, so users "a" and "b" give "a,b,"; an empty list gives "".
	 */
	private String joinNames(List<MailUser> userList) {
		String ret = "";
		for (MailUser mu : userList) {
			ret += mu.name + ",";
		}
		return ret;
	}

	private void initViews(View view) {
		titleEdit = (EditText) view.findViewById(R.id.et_newmail_title);
		titleEdit.requestFocus();
		contentEdit = (EditText) view.findViewById(R.id.et_newmail_content);

		receiverEdit = (EditText) view.findViewById(R.id.et_newmail_receiver);
		receiverEdit.setClickable(true);
		receiverEdit.setFocusable(false); // 置为不可获得焦点，并且取出键盘
		addContacterButton = (ImageButton) view
				.findViewById(R.id.ib_newmail_addcontacter);
		sendButton = (Button) view.findViewById(R.id.bt_newmail_send);
		saveButton = (Button) view.findViewById(R.id.bt_newmail_save);
		fileListView = (MyListView) view.findViewById(R.id.lv_newmail_list);
		transmitListView = (MyListView) view.findViewById(R.id.lv_transend_list);
		attachmentButton = (ImageButton) view
				.findViewById(R.id.ib_newmail_attachment);
		addAttachmentText = (TextView) view
				.findViewById(R.id.tv_newmail_addAttachment);
		transmitButton = (Button) view.findViewById(R.id.bt_newmail_transmit);

		topBar = (TopBar) view.findViewById(R.id.topbar_new_mail);
		leftButton = topBar.getLeftBtn();
		titleLabel = topBar.getTitle();

		// 初始化数据
		// 草稿
		if (draft != null) {
			receiverNames = "";
			titleEdit.setText(StringUtil.toDisplayText(draft.getTitle()));
			contentEdit.setText(StringUtil.toDisplayText(draft.getContent()));
			// Stored recipients look like "Li>~li01,Wang>~wang02,": split on "," (the trailing
			// empty part is dropped) and then on ">~" into real name and user name; entries that
			// do not give exactly two parts are skipped.
			if (draft.getReceiver() != null && !draft.getReceiver().trim().equals("")) {
				// 将接收人用户名放到receivers list中，并将昵称放到edittext中
				String[] tempString = draft.getReceiver().split(",");
				if (tempString != null && tempString.length > 0) {
					for (int i = 0; i < tempString.length; i++) {
						MailUser user = new MailUser();
						String[] _tempString = tempString[i].split(">~"); // 切割用户名、昵称
						if (_tempString != null && _tempString.length == 2) {
							user.realName = _tempString[0];
							user.name = _tempString[1];
							receivers.add(user);
						}
					}
				}
			}
			// Display text holds real names with a trailing comma, e.g. "Li,Wang,".
			if (receivers.size() > 0) {
				for (MailUser user : receivers){
					receiverNames += user.realName + ",";
				}
			}
			receiverEdit.setText(receiverNames);
			mailId = draft.getId();
			// A draft's path list replaces the empty one before initAdapters wraps it.
			if (draft.getFilepath() != null) {
				// 添加附件路径
				filePaths = draft.getFilepath();
			}
		}
		// 转发
		if (transmitMail != null) {
			// Forward mode shows only the transmit button and hides the attach button, so only the
			// original message's attachments are listed.
			sendButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			transmitButton.setVisibility(View.VISIBLE);
			titleEdit.setText(transmitMail.getTitle());
			contentEdit.setText(transmitMail.getContent());
			titleLabel.setText("转发消息");
			if (transmitMail.getMailAttachment() != null) {
				attachments = transmitMail.getMailAttachment();
			}
			attachmentButton.setVisibility(View.GONE);
			addAttachmentText.setText("附件：");
		}
	}

	/**
	 * ret starts false, so after |= it equals the delete result, and &= makes it true only when
	 * the delete and the new save both succeed; saveDraft runs even when the delete fails and
	 * gives the draft a new id.
	 */
	private boolean updateMail(String id) {
		boolean ret = false;
		ret |= mailService.deleteMails(new String[] { id });
		ret &= saveDraft();
		return ret;
	}

    /**
     * Duplicates are matched on the name field, not the real name.
     */
    private boolean containsUser(List<MailUser> userList, MailUser user) {
    	boolean isExist = false;
    	for (MailUser _user : userList) {
    		if (_user.name.equals(user.name)) {
    			isExist = true;
    			break;
    		}
    	}
    	return isExist;
    }

	/**
	 * 初始化adapter
	 */
	private void initAdapters() {
		// Seeds receiverNames from the shown text, so names appended by the contact picker extend
		// it. Each list view is shown and bound only when its list has entries.
		receiverNames = receiverEdit.getText().toString() + "";
		fileAdapter = new FileListAdapter(filePaths, this);
		attachmentAdapter = new AttachmentAdapter(attachments, this);
		if (filePaths.size() > 0) {
			fileListView.setVisibility(View.VISIBLE);
			fileListView.setAdapter(fileAdapter);
		}
		if (attachments.size() > 0) {
			transmitListView.setVisibility(View.VISIBLE);
			transmitListView.setAdapter(attachmentAdapter);
		}
	}

	/**
	 * 绑定监听器，处理一些事件的响应
	 */
	private void bindListeners() {
		receiverEdit.setOnClickListener(new NewMailReceiverClickListener(this));
		titleEdit.addTextChangedListener(new NewMailTitleWatcher(this));
		leftButton.setOnClickListener(new NewMailBackClickListener(this));
		contentEdit.addTextChangedListener(new NewMailContentWatcher(this));
		addContacterButton.setOnClickListener(new NewMailAddContacterClickListener(this));
		sendButton.setOnClickListener(new NewMailSendClickListener(this));
		transmitButton.setOnClickListener(new NewMailTransmitClickListener(this));
		saveButton.setOnClickListener(new NewMailSaveClickListener(this));
		attachmentButton.setOnClickListener(new NewMailAttachmentClickListener(this));
	}

	/**
	 * With no stored draft, receiver and title are checked and a new draft saved, but only while
	 * draftSaved is false; with a stored draft the same checks run and updateMail replaces it.
	 * After a first successful save mailId is set, so the next call takes the update branch.
	 */
	final void submit() {
		if (mailId == null) {
			if (!draftSaved) {
				receiverNames = receiverEdit.getText().toString();
				if (receiverNames == null || receiverNames.trim().equals("")) {
					Toast.makeText(NewMailActivity.this, "请选择接收人",
							Toast.LENGTH_SHORT).show();
				} else {
					String title = titleEdit.getText().toString();
					if (title == null || title.trim().equals("")) {
						Toast.makeText(NewMailActivity.this, "填写主题",
								Toast.LENGTH_SHORT).show();
					} else {
						if (saveDraft()){
							draftSaved = true;
							Toast.makeText(NewMailActivity.this, "已保存至草稿",
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(NewMailActivity.this, "保存草稿失败",
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			} else {
				// Both flags true means title and content are both blank after trimming.
				boolean flag = "".equals(contentEdit.getText().toString().trim());
				boolean flag2 = "".equals(titleEdit.getText().toString().trim());
				if (flag && flag2){
					Toast.makeText(NewMailActivity.this, "请填写主题或内容",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(NewMailActivity.this, "草稿已存在",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			receiverNames = receiverEdit.getText().toString();
			if (receiverNames == null || receiverNames.trim().equals("")) {
				Toast.makeText(NewMailActivity.this, "请选择接收人",
						Toast.LENGTH_SHORT).show();
			} else {
				String title = titleEdit.getText().toString();
				if (title == null || title.trim().equals("")) {
					Toast.makeText(NewMailActivity.this, "填写主题",
							Toast.LENGTH_SHORT).show();
				} else {
					if (updateMail(mailId)) {
						draftSaved = true;
						Toast.makeText(NewMailActivity.this, "更新成功",
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(NewMailActivity.this, "更新失败",
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Trimmed receiver text and title are checked before any request; the session key comes from
	 * the login_info preferences with "" as default. The receiver parameter is built from user
	 * names in receivers, not from the displayed real names.
	 */
	final void send() {
		SharedPreferences prefs = getSharedPreferences("login_info",
				Context.MODE_PRIVATE);
		contentText = contentEdit.getText().toString();
		titleText = titleEdit.getText().toString();
		receiverNames = receiverEdit.getText().toString();
		Map<String, String> params = new HashMap<String, String>();
		if ("".equals(receiverNames.trim())) {
			Toast.makeText(this, "请选择接收人", Toast.LENGTH_SHORT).show();
			return;
		}
		if ("".equals(titleText.trim())) {
			Toast.makeText(this, "填写主题", Toast.LENGTH_SHORT).show();
			return;
		}
		String skey = prefs.getString("skey", "");
		receiverString = joinNames(receivers);
		String sendUrl;
		// Forwarding adds the original message id and uses the transmit endpoint.
		if (transmitMail != null) {
			params.put("id", transmitMail.getId());
			sendUrl = SessionUtil.getServerUrl(this) + "/public/android/messages/transmit?";  //  转发
		} else {
			sendUrl = SessionUtil.getServerUrl(this) + "/public/android/messages/send?"; // 新发
		}
		params.put("skey", skey);
		params.put("title", titleText);
		params.put("receiver", receiverString);
		params.put("content", contentText);
		// Reset on every send and left null when there are no paths. Files are keyed by the text
		// after the last "/", e.g. "/sdcard/doc/a.pdf" becomes "a.pdf"; two paths with the same
		// file name keep only the later one in the map.
		attachmentFiles = null;
		if (filePaths.size() != 0) {
			// 获取所有附件地址
			attachmentFiles = new HashMap<String, File>();
			for (int i = 0; i < filePaths.size(); i++) {
				String fileName = filePaths.get(i).substring(
						filePaths.get(i).lastIndexOf("/") + 1);
				attachmentFiles.put(fileName, new File(filePaths.get(i)
						.toString()));
			}
		}
		RequestTask.create(this, new NewMailSendCallback(this, sendUrl, params)).start();
	}


	/**
	 * Lists are cleared in place so the adapters, which hold the same list objects, show nothing
	 * after notify; the empty contentText is reused to blank all three fields.
	 */
	final void reset(){
		contentText = "";
		titleText = "";
		receiverNames = "";
		attachments.clear();
		titleEdit.setText(contentText);
		contentEdit.setText(contentText);
		receiverEdit.setText(contentText);
		filePaths.clear();
		receivers.clear();
		fileAdapter.notifyDataSetChanged();
		attachmentAdapter.notifyDataSetChanged();
		fileListView.setAdapter(fileAdapter);
	}

	/**
	 * The id is the current time in milliseconds as a string and the date uses "yy-MM-dd
	 * HH:mm:ss"; username falls back to "1". Recipients are written in the "realName>~name," form
	 * that initViews parses, and mailId is assigned before mailService is called.
	 */
	private boolean saveDraft() {
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		String draftId = String.valueOf(System.currentTimeMillis());
		String createDate = sdf.format(date);

		MailDetail mail = new MailDetail();
		username = prefs.getString("username", "1");
		contentText = contentEdit.getText().toString();
		titleText = titleEdit.getText().toString();

		String storedReceivers = "";
		for (MailUser user : receivers) {
			storedReceivers += user.realName + ">~" + user.name + ",";
		}

		mail.setUser(username);
		mail.setReceiver(storedReceivers);
		mail.setContent(contentText);
		mail.setFilepath(filePaths);
		mail.setTitle(titleText);
		mail.setCreatedate(createDate);
		mail.setId(draftId);
		mailId = draftId;
		boolean ret = mailService.saveMail(mail);
		return ret;
	}

	/**
	 * create view
	 */
	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_newmail, null);
		// prefs must be loaded here because saveDraft reads the username from it.
		prefs = getSharedPreferences("login_info", Context.MODE_PRIVATE);

		Intent intent = getIntent();
		fromPage = intent.getStringExtra("from");
		draft = (MailDetail) intent.getSerializableExtra("draft");
		transmitMail = (MailDetail) intent.getSerializableExtra("transend");
		isMain = intent.getBooleanExtra("isMain", false);

		// 初始化数据
		filePaths = new ArrayList<String>();
		attachments = new ArrayList<Attachment>();
		receivers = new ArrayList<MailUser>();
		// Lists exist before initViews, which adds parsed draft recipients to receivers.
		draftSaved = true;

		initViews(view);
		bindListeners();
		initAdapters();
		return view;
	}


	/**
	 * 获取文件路径在fileadapter中显示
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Switches on resultCode, not requestCode. Code 0 appends one picked file path and rebinds
		// the file list; code 301 carries a MailUser list whose entries are added unless one with
		// the same name is already chosen, with their real names appended to the shown text.
		if (data != null) {
			switch (resultCode) {
			case 0:
				Bundle extras = data.getExtras();
				String src = data.getStringExtra("filepath");
				filePaths.add(src);
				if (filePaths.size() != 0) {
					fileListView.setVisibility(View.VISIBLE);
				}
				fileAdapter.notifyDataSetChanged();
				fileListView.setAdapter(fileAdapter);
				break;
			case 301:
				extras = data.getExtras();
				List<MailUser> userList = (List<MailUser>) extras
						.getSerializable("com.broadengate.oaclient.user");
				for (MailUser user : userList) {
					if (!containsUser(this.receivers, user)) {
						this.receivers.add(user);
						receiverNames += user.realName + ",";
					} else {
						Toast.makeText(NewMailActivity.this, "已存在用户",
								Toast.LENGTH_SHORT).show();
					}
				}
				receiverEdit.setText(receiverNames);
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back goes to the main screen when opened from it, else to the detail screen with the
			// forwarded message when a source page was given, else to the mail list; the result of
			// super is still returned.
			if (isMain) {
				startActivity(new Intent(NewMailActivity.this, MainActivity.class));
				finish();
			}
			else if (fromPage != null){
				Intent intent = new Intent(this, MailDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("com.alvavel.oaclient.mailbox", transmitMail);
				bundle.putString("from", fromPage);
				intent.putExtras(bundle);
				startActivity(intent);
				finish(); // 销毁当前activity
			} else {
				startActivity(new Intent(this, MailActivity.class));
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

}
