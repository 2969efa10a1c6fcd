/*
 * Composes and sends an internal mail, either new, reopened from a saved draft (the "draft" extra)
 * or forwarding a received mail (the "transend" extra). onCreate reads the extras, then initView
 * fills the form for draft or forward mode, setListener wires the buttons, and getData binds the
 * attachment lists to their adapters; initView must run before getData because draft mode replaces
 * filepathlist. Recipients come back from ChooseUserDeptActivity and file paths from
 * FileBrowserListActivity through onActivityResult, collecting in receiverlist and filepathlist.
 * Drafts are stored locally through ORMLite DAOs keyed by draftId, and sending posts a multipart
 * request inside a waiting dialog, deleting the local draft and its attachments on success.
 */
package com.alvavel.oaclient.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.alvavel.bpa.commonutils.dialog.MailReceiverDialog;
import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.DateUtil;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.SharedPreferencesUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.db.BaseDatabaseHelper;
import com.alvavel.bpa.network.HttpFileUpTool;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.ui.widget.MyListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.user.ChooseUserDeptActivity;
import com.alvavel.oaclient.adapter.file.AttachmentAdapter2;
import com.alvavel.oaclient.adapter.message.MailAttachmentsAdapter;
import com.alvavel.oaclient.base.BaseOrmLiteActivity;
import com.alvavel.oaclient.bean.Attach;
import com.alvavel.oaclient.bean.Attachment;
import com.alvavel.oaclient.bean.Mail;
import com.alvavel.oaclient.bean.MailDb;
import com.alvavel.oaclient.bean.MailDetail;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.parser.MailParser;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 写信
 *
 */
public class NewMailActivity extends BaseOrmLiteActivity {

	private Button leftBtnBack,bt_newmail_send;
	private TopBar topbar_new_mail;
	private EditText et_newmail_title, et_newmail_content, et_newmail_receiver;
	private TextView topbar_title, tv_newmail_addAttachment;
	private Button bt_newmail_transmit, bt_newmail_save;
	public static final String LOGIN_INFO = "login_info";
	private MyListView lv_newmail_list, lv_transend_list;
	private AttachmentAdapter2 adapter;
	private MailAttachmentsAdapter adapter2;
	public static final String SER_KEY = "com.broadengate.oaclient.user";
	public static final String SER_KEY2 = "com.alvavel.oaclient.mailbox";
	private ImageButton ib_newmail_addcontacter, ib_newmail_attachment;
	/**
	 * Local files picked as attachments; each Attach carries draftId as its mail id, and these are
	 * the only files sendMail uploads.
	 */
	private List<Attach> filepathlist;
	/**
	 * Attachments of the forwarded mail; they are only listed on screen and are never put into the
	 * upload map.
	 */
	private List<Attachment> transfilelist;
	/**
	 * Written by doInBackground on the worker side and read in OnComplete, since the background
	 * method can only return an int.
	 */
	private Map<String, String> resultMap;
	/**
	 * Chosen recipients: name values are joined for the server and the draft row, realName values
	 * are shown in the receiver field.
	 */
	private List<MailUser> receiverlist;

	private String title_et; // 邮件主题
	private String content_et; // 邮件内容
	private String receiver; // 收件人
	private String receiver2Send = "";
	private SharedPreferencesUtil spUtil;// 本地信息操作
	private BaseDatabaseHelper baseHelper;
	/**
	 * Rebuilt on every send; stays null when there are no local attachments.
	 */
	Map<String, File> files;
	private RuntimeExceptionDao<MailDb, Long> mailDao;
	private RuntimeExceptionDao<Attach, Long> mailAttachDao;

	// 是否是转发转发
	private MailDetail transmit = null;
	// 草稿
	private Mail draft;
	/**
	 * Chooses insert versus update in saveDraft; set true when a draft is opened and reset after a
	 * successful send.
	 */
	private boolean isSaved;
	// 转发 from草稿
	String from;
	/**
	 * Primary key for the draft row and mail id for its attachments; defaults to the creation time
	 * in milliseconds and is replaced by the draft's id in initView.
	 */
	private long draftId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		draftId = System.currentTimeMillis();
		setContentView(R.layout.activity_newmail);
		this.spUtil = new SharedPreferencesUtil(this);
		baseHelper = getHelper();
		mailDao = baseHelper.getMailDataDao();
		mailAttachDao = baseHelper.getMailAttachRuntimeDao();

		Intent intent = getIntent();
		from = intent.getStringExtra("from");
		draft = (Mail) intent.getSerializableExtra("draft");
		transmit = (MailDetail) intent.getSerializableExtra("transend");
		// The lists are created before initView because it appends to receiverlist and may replace
		// filepathlist and transfilelist.
		filepathlist = new ArrayList<Attach>();
		transfilelist = new ArrayList<Attachment>();
		receiverlist = new ArrayList<MailUser>();
		isSaved = false;
		initView();
		setListener();
		getData();
	}

	/**
	 * Adapters wrap the current list objects, so later in-place changes to those lists show up;
	 * the lists are made visible here only if a draft or forwarded mail already supplied entries.
	 */
	private void getData() {
		receiver = et_newmail_receiver.getText().toString();
		adapter = new AttachmentAdapter2(NewMailActivity.this, filepathlist);
		adapter2 = new MailAttachmentsAdapter(transfilelist, this);
		if (filepathlist.size() > 0) {
			lv_newmail_list.setVisibility(View.VISIBLE);
			lv_newmail_list.setAdapter(adapter);
		}
		if (transfilelist.size() > 0) {
			lv_transend_list.setVisibility(View.VISIBLE);
			lv_transend_list.setAdapter(adapter2);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// backAction starts another screen and finishes this one, and the key event is still
		// passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
		}

		return super.onKeyDown(keyCode, event);
	}

	// 拼接收件人用户名
	private String filterid(List<MailUser> list) {
		// Joins recipient name values with commas, e.g. names u1 and u2 give "u1,u2"; an empty
		// list gives "".
		String name = "";
		Iterator<MailUser> it = list.iterator();
		while (it.hasNext()) {
			MailUser bean = it.next();
			if (name.equals("")) {
				name = bean.name;
			} else {
				name = name + "," + bean.name;
			}

		}
		return name;
	}

	/**
	 * Request codes 200 and 300 are not checked on return; onActivityResult branches on the result
	 * code instead.
	 */
	private void setListener() {
		/***********************
		 * 弹出邮件收件人对话框
		 ************************/
		this.et_newmail_receiver.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
                // The receiver field cannot be typed into (see initView), so a click opens the
                // recipient dialog, and only when at least one recipient exists.
                if(receiverlist.size() >0){
                    new MailReceiverDialog(NewMailActivity.this, receiverlist, et_newmail_receiver);
                }else{
                    ToastUtil.showShortMessage(NewMailActivity.this, "请添加收件人");
                }
				
			}
		});

		/** 返回按钮 */
		this.leftBtnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				backAction();
			}
		});

		this.ib_newmail_addcontacter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Snapshot the shown text so onActivityResult appends new real names after it.
				receiver = et_newmail_receiver.getText().toString() + "";
				Intent intent = new Intent(NewMailActivity.this,
						ChooseUserDeptActivity.class);
				intent.putExtra("choose_kind",
						Constant.CHOOSE_RECENT_COLLEAGUE);
				startActivityForResult(intent, 200);
			}
		});

		this.bt_newmail_send.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sendMail();
			}
		});

		// 转发按钮设置监听
		this.bt_newmail_transmit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Forwarding shares sendMail; the non-null transmit field is what selects the
				// forward URL and adds the original id.
				sendMail();

			}
		});

		// 保存到草稿箱
		this.bt_newmail_save.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				saveDraft();

			}
		});

		this.ib_newmail_attachment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(),
						FileBrowserListActivity.class);
				startActivityForResult(intent, 300);

			}
		});
	}

	/**
	 * The first save inserts the row and copies each attachment under draftId; later saves update
	 * the row and replace its attachments. Each path stops with a toast if the receiver, title or
	 * content is blank.
	 */
	private void saveDraft() {
		if (!isSaved) {
			receiver = et_newmail_receiver.getText().toString();
			if (receiver == null || receiver.trim().equals("")) {
				ToastUtil.showShortMessage(this, "请选择接受人");
				return;
			}
			String title = et_newmail_title.getText().toString();
			String content = et_newmail_content.getText().toString();
			if (title == null || title.trim().equals("")) {
				ToastUtil.showShortMessage(this, "填写主题");
				return;
			}
			if (content == null || content.trim().equals("")) {
				ToastUtil.showShortMessage(this, "填写内容");
				return;
			}
			// 保存草稿
			MailDb mail = getMailDb(title, content, spUtil.getAccount());

			mailDao.createIfNotExists(mail);
			// Read the key back from the stored row so the attachment rows below use the same mail
			// id.
			draftId = mail.getId();

			// -----保存附件
			for (Attach attach : filepathlist) {
				// ORMLite createIfNotExists skips an Attach whose id is already stored, so
				// re-saving does not duplicate attachment rows.
				Attach attach2 = new Attach(attach.getId(), attach.getImgUrl(),
						draftId);
				mailAttachDao.createIfNotExists(attach2);
			}
			isSaved = true;
			ToastUtil.showShortMessage(this, "已保存至草稿");
		} else {
			// 更新mail
			String title = et_newmail_title.getText().toString();
			String content = et_newmail_content.getText().toString();
			if (content == null || content.trim().equals("")) {
				ToastUtil.showShortMessage(this, "填写内容");
				return;
			}
			receiver = et_newmail_receiver.getText().toString();
			if (receiver == null || receiver.trim().equals("")) {
				ToastUtil.showShortMessage(this, "请选择接收人");
				return;
			}
			if (title == null || title.trim().equals("")) {
				ToastUtil.showShortMessage(this, "填写主题");
				return;
			}

			MailDb mail = getMailDb(title, content, spUtil.getAccount());
			// update returns the number of rows changed; any non-negative count, zero included,
			// takes the success branch.
			int result = mailDao.update(mail);
			if (result >= 0) {
				// 更新附件
				delete(mail.getId());

				for (Attach attach : filepathlist) {
					Attach attach2 = new Attach(attach.getId(),
							attach.getImgUrl(), mail.getId());
					mailAttachDao.createIfNotExists(attach2);
				}
				isSaved = true;
				ToastUtil.showShortMessage(this, "更新成功");
			} else {
				ToastUtil.showShortMessage(this, "更新失败");
			}
		}
	}

	// 发送邮件
	private void sendMail() {
		this.content_et = et_newmail_content.getText().toString();
		this.title_et = et_newmail_title.getText().toString();
		this.receiver = et_newmail_receiver.getText().toString();
		String url = "";
		Map<String, String> map = new HashMap<String, String>();
		// Only the receiver and title are required; empty content is sent as is. The field is
		// checked, but the server receives the names from receiverlist.
		if ("".equals(this.receiver.trim())) {
			ToastUtil.showShortMessage(this, "请选择收件人");
			return;
		}
		if ("".equals(this.title_et.trim())) {
			ToastUtil.showShortMessage(this, "填写主题");
			return;
		}
		receiver2Send = filterid(receiverlist);
		// A forward posts the original mail id to the forward endpoint; otherwise the plain send
		// endpoint is used.
		if (this.transmit != null) {
			map.put("id", transmit.getId());
			url = MethodUtil.readWebUrl(this) + Constant.MAIL_TRANSMIT;
		} else {
			url = MethodUtil.readWebUrl(this) + Constant.MAIL_SNED;
		}
		map.put("skey", MethodUtil.readSkey(this));
		map.put("title", this.title_et);
		map.put("receiver", this.receiver2Send);
		map.put("content", this.content_et);
		// 附件 如果附件存在需要上传
		files = null;
		if (filepathlist.size() != 0) {
			files = new HashMap<String, File>();
			// The upload key is the text after the last "/", e.g. "/sdcard/doc/a.pdf" gives
			// "a.pdf", so two files with the same name share one key and only the later one is
			// kept.
			for (int i = 0; i < filepathlist.size(); i++) {
				// 取最后一个/之后的字符串作为文件名
				String str = filepathlist
						.get(i)
						.getImgUrl()
						.substring(
								filepathlist.get(i).getImgUrl().lastIndexOf("/") + 1);
				files.put(str,
						new File(filepathlist.get(i).getImgUrl().toString()));
			}
		}

		final String url2 = url;
		ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {

			@Override
			public int doInBackground() {
				// The network post and parsing run in doInBackground; the parsed map is left in
				// resultMap for OnComplete.
				resultMap = MailParser.parseSendFlag(HttpFileUpTool
						.postUploadFile(url2, map, files));
				return 0;
			}

			@Override
			public void OnComplete(int result) {
				if (resultMap != null) {

					String res = resultMap.get("res");
					String msg = resultMap.get("msg");

					// "0" means sent and "-1" means failed; any other value shows nothing.
					if ("0".equals(res)) {
						Toast.makeText(getApplicationContext(), "发送成功！",
								Toast.LENGTH_SHORT).show();
						clear();
						
						// When opened from the draft box the stored draft is removed by its own
						// id; otherwise draftId is removed, which deletes nothing if the mail was
						// never saved.
						if(from != null && from.equals("draft")){
							deleteMail(draft.getId());
						}else{
							deleteMail(draftId);
						}
						isSaved = false;
					} else if ("-1".equals(res)) {
						Toast.makeText(getApplicationContext(), "发送失败！",
								Toast.LENGTH_SHORT).show();
					} else if ("-2".equals(res)) {
						// skey 失效，重新获取后再发送
						if (MethodUtil.getSkeyFromService(NewMailActivity.this)) {
							sendMail();
						}
					}
				} else {
					Toast.makeText(getApplicationContext(), "发送失败！",
							Toast.LENGTH_SHORT).show();
				}
			}
		}).Show();

	}

	/**
	 * Result code 0 carries a file path from the file browser; 1001 carries a user list under
	 * SER_KEY from the chooser.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if (intent != null) {
			if (resultCode == 0) {
				Bundle bundle = intent.getExtras();
				String path = intent.getStringExtra("filepath");
				// New attachment ids come from the current time in milliseconds and are tied to
				// the current draftId.
				Attach bean = new Attach(System.currentTimeMillis(), path,
						draftId);
				filepathlist.add(bean);
				if (filepathlist.size() != 0) {
					lv_newmail_list.setVisibility(View.VISIBLE);
				}
				// Setting the adapter again refreshes the list; the adapter already wraps
				// filepathlist.
				lv_newmail_list.setAdapter(adapter);
			} else if (resultCode == 1001) {
				Bundle bundle = intent.getExtras();
				List<MailUser> user = (List<MailUser>) bundle
						.getSerializable(SER_KEY);
				Iterator<MailUser> it = user.iterator();
				while (it.hasNext()) {
					MailUser bean = it.next();
					// Recipients already present (matched by name) are skipped with a toast; new
					// real names are appended comma-separated to the shown text.
					if(!include(receiverlist, bean)){
						receiverlist.add(bean);
						if (receiver.equals("")) {
							receiver = bean.realName;
						} else {
							receiver = receiver + "," + bean.realName;
						}
					}else{
						ToastUtil.showShortMessage(this, "已存在用户");
					}
				}
				et_newmail_receiver.setText(receiver);
			}
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Matches on name only, so two users with different realName but the same name count as
	 * duplicates.
	 */
	private boolean include(List<MailUser> list, MailUser user) {
		Iterator<MailUser> it = list.iterator();
		while (it.hasNext()) {
			MailUser temp = it.next();
			if(temp.name.equals(user.name)){
				return true;
			}
		}
		
		return false;
	}

	/**
	 * All three fields are set to content_et, which was just emptied; lists are cleared in place
	 * so the adapters holding them show nothing.
	 */
	private void clear() {
		this.content_et = "";
		this.title_et = "";
		this.receiver = "";
		this.transfilelist.clear();
		this.et_newmail_title.setText(this.content_et);
		this.et_newmail_content.setText(this.content_et);
		this.et_newmail_receiver.setText(this.content_et);

		this.filepathlist.clear();
		this.receiverlist.clear();
		this.adapter.notifyDataSetChanged();
		this.adapter2.notifyDataSetChanged();
		this.lv_newmail_list.setAdapter(adapter);
	}

	// 通过输入，获取邮件保存到数据库中
	private MailDb getMailDb(String title, String content, String account) {
		// Builds name and realName strings in the same order, e.g. users (u1, A) and (u2, B) give
		// "u1,u2" and "A,B", so initView can pair them back by index.
		String receiverName = "";
		String receiverRealName = "";
		if (receiverlist != null && receiverlist.size() > 0) {
			for (MailUser bean : receiverlist) {
				if (receiverName.equals("")) {
					receiverName = bean.name;
					receiverRealName = bean.realName;
				} else {
					receiverName = receiverName + "," + bean.name;
					receiverRealName = receiverRealName + ","
							+ bean.realName;
				}
			}
		}

		String sendDate = DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss");

		MailDb mail = new MailDb(draftId, receiverName, receiverRealName,
				title, content, account, sendDate);
		return mail;

	}

	/** 初始化界面 */
	private void initView() {
		this.et_newmail_title = (EditText) findViewById(R.id.et_newmail_title);
		// 获取焦点
		et_newmail_title.requestFocus();
		this.et_newmail_content = (EditText) findViewById(R.id.et_newmail_content);
		this.et_newmail_receiver = (EditText) findViewById(R.id.et_newmail_receiver);
		// The receiver field is clickable but not focusable, so it changes only through the
		// chooser and the recipient dialog.
		this.et_newmail_receiver.setClickable(true);
		et_newmail_receiver.setFocusable(false);
		this.ib_newmail_addcontacter = (ImageButton) findViewById(R.id.ib_newmail_addcontacter);
		this.bt_newmail_send = (Button) findViewById(R.id.bt_newmail_send);
		this.bt_newmail_save = (Button) findViewById(R.id.bt_newmail_save);
		this.lv_newmail_list = (MyListView) findViewById(R.id.lv_newmail_list);
		this.lv_transend_list = (MyListView) findViewById(R.id.lv_transend_list);
		this.ib_newmail_attachment = (ImageButton) findViewById(R.id.ib_newmail_attachment);
		this.tv_newmail_addAttachment = (TextView) findViewById(R.id.tv_newmail_addAttachment);
		this.bt_newmail_transmit = (Button) findViewById(R.id.bt_newmail_transmit);

		this.topbar_new_mail = (TopBar) findViewById(R.id.topbar_new_mail);
		leftBtnBack = topbar_new_mail.getLeftBtn();
		topbar_title = (TextView) topbar_new_mail.getTitle();
		// 草稿
		if (this.draft != null) {
			isSaved = true;
			receiver = "";

			et_newmail_title
					.setText(StrUtil.getNullStr(this.draft.getTitle()));
			et_newmail_content.setText(StrUtil.getNullStr(this.draft
					.getContent()));
			String receiverRealName = StrUtil.getNullStr(this.draft
					.getReceiverRealName());
			if ((this.draft.getReceiverName() != null && !this.draft
					.getReceiverName().trim().equals(""))) {
				// Pairs name and realName parts by index, which relies on the real-name string
				// having at least as many comma parts, as getMailDb writes them.
				String[] receiverName = this.draft.getReceiverName().split(",");
				String[] receiverReal = receiverRealName.split(",");

				MailUser mail = null;
				if (receiverName != null && receiverName.length > 0) {
					for (int i = 0; i < receiverName.length; i++) {
						mail = new MailUser();
						mail.realName = receiverReal[i];
						mail.name = receiverName[i];
						receiverlist.add(mail);
					}
				}
			}
			et_newmail_receiver.setText(receiverRealName);
			
			draftId = draft.getId();
			// Replaces the list before getData builds the adapter, so the draft's stored
			// attachments are shown.
			filepathlist = draft.getMailAttachs();
		}
		// 转发
		if (this.transmit != null) {
			this.bt_newmail_send.setVisibility(View.GONE);
			this.bt_newmail_save.setVisibility(View.GONE);
			this.bt_newmail_transmit.setVisibility(View.VISIBLE);
			this.et_newmail_title.setText(this.transmit.getTitle());
			this.et_newmail_content.setText(this.transmit.getContent());
			topbar_title.setText("转发消息");
			// 邮件附件拷贝到要发的附件
			if (this.transmit.getMailAttachment() != null) {
				transfilelist = this.transmit.getMailAttachment();
			}
			ib_newmail_attachment.setVisibility(View.GONE);
			tv_newmail_addAttachment.setText("附件：");
		}
	}

	/** 返回按钮要做的相关工作 */
	private void backAction() {
		// "draft" returns to the draft box; any other non-null value returns to the mail detail,
		// which needs transmit set and its id parseable as a long; null returns to the mail list.
		if (from != null) {
			if(from.equals("draft")){
				startActivity(new Intent(this, DraftBoxActivity.class));
				finish();
			}else{
				Intent intent = new Intent(this, MailDetailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putLong("id", Long.parseLong(transmit.getId()));
				bundle.putSerializable(SER_KEY2, transmit);
				bundle.putString("from", from);
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		} else {
			startActivity(new Intent(this, MailActivity.class));
			finish();
		}

	}

	/**
	 * Attachments are deleted only when the mail row was deleted; the return value is the number
	 * of attachment rows removed, or 0 if no row matched or an SQLException occurred.
	 */
	private int deleteMail(long id) {
		try {
			DeleteBuilder<MailDb, Long> builder = mailDao.deleteBuilder();
			builder.where().eq("id", id);
			int result = builder.delete();
			if (result > 0) {
				DeleteBuilder<Attach, Long> builder1 = mailAttachDao
						.deleteBuilder();
				builder1.where().eq("mailId", id);
				return builder1.delete();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return 0;
	}

	// 删除附件
	private int delete(Long mailId) {
		// Deletes every attachment row with this mailId and returns the count, or 0 on
		// SQLException.
		try {
			DeleteBuilder<Attach, Long> builder = mailAttachDao
					.deleteBuilder();
			builder.where().eq("mailId", mailId);
			return builder.delete();
		} catch (SQLException e) {
			e.printStackTrace();
			return 0;
		}
	}

}
