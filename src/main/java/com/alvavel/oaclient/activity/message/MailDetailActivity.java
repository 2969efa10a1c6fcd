/*
 * Shows one internal message. It reads the source mailbox, the system flag and the message id from
 * the launching intent. It posts the id and the stored session key to the mail-detail endpoint
 * behind a waiting dialog, then fills the text fields and attachment list from the parsed reply.
 * The reply's "res" code picks the path: "0" fills the screen, "-2" refreshes the key and repeats
 * the request, and any other code shows a failure toast. The top bar's right button opens
 * NewMailActivity with the loaded detail, and the left button or the back key returns to the list
 * the message came from.
 */
package com.alvavel.oaclient.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.ui.widget.MyListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.message.MailAttachmentsAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Attachment;
import com.alvavel.oaclient.bean.MailDetail;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.parser.MailParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MailDetailActivity extends BaseActivity {
	private Button rightBtnRe;
	private Button leftBtnBack;
	private TextView tv_mail_recipient; // 收件人
	private TextView tv_maildetail_sender;// 发件人
	private TextView tv_maildetail_title;// 站内信标题
	private TextView tv_maildetail_content;// 站内信内容
	private TextView tv_maildetail_senddate;// 发件时间
	private TextView tv_maildetail_attachment;
	private MyListView lv_maildetail_filelist;// 附件
	private Handler myHandler;
	private boolean isSys; // 是否系统消息
	/**
	 * Message id from the intent extra "id", sent as a decimal string in the request map.
	 */
	private long id;
	private TopBar topbar_mail_detail;
	private static final String SER_KEY = "com.alvavel.oaclient.mailbox";
	/**
	 * Name of the list that opened this screen, such as "inbox", "dustbin" or "outBox"; it decides
	 * the right button's visibility and where back navigates.
	 */
	private String from;
	private List<Attachment> filelist; // 附件
	private String downName;
	/**
	 * Parsed reply, written in doInBackground and read in OnComplete; a null map is treated as a
	 * failed request.
	 */
	private Map<String, Object> detailmap;
	private MailDetail mailDetail;

	@Override
	public View getView() {
		View view = getLayoutInflater().inflate(R.layout.activity_mail_detail, null);
		Bundle extras = this.getIntent().getExtras();

		from = extras.getString("from");
		isSys = extras.getBoolean("isSys");
		id = extras.getLong("id");
		// Turns the two download result codes into short toasts and ignores every other message
		// code.
		myHandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == Constant.DOWNLOAD_FILE_SUCESS) {
					Toast.makeText(MailDetailActivity.this, "文件下载成功", Toast.LENGTH_SHORT).show();
				} else if (msg.what == Constant.DOWNLOAD_FILE_ERROR) {
					Toast.makeText(MailDetailActivity.this, "文件下载失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Runs after the extras are read, because the button visibility set in findViewById
		// depends on isSys and from, and before setListener and initDate, which use the bound
		// views.
		this.findViewById(view);
		this.setListener();
		initDate();
		return view;
	}

	public void initDate() {
		final RequestVo requestVo = new RequestVo();
		requestVo.context = this;
		requestVo.requestUrl = Constant.MAIL_DETAIL;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("id", String.valueOf(id));
		map.put("skey", MethodUtil.readSkey(this));
		requestVo.requestDataMap = map;
		ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {
			@Override
			public int doInBackground() {
				// The network call and parsing happen here; the result reaches OnComplete through
				// detailmap, not through the returned 0.
				String json = NetUtil.post(requestVo);
				detailmap = MailParser.parseMailDetail(json);
				return 0;
			}

			@Override
			public void OnComplete(int result) {

				if (detailmap != null) {
					String res = (String) detailmap.get("res");
					String msg = (String) detailmap.get("msg");
					if ("0".equals(res)) {
						mailDetail = (MailDetail) detailmap.get("result");
						// filelist is replaced only when the reply carries an attachment list, so
						// otherwise it keeps its earlier value.
						if (mailDetail.getMailAttachment() != null) {
							filelist = mailDetail.getMailAttachment();
						}
						fillData(mailDetail);
					} else if ("-2".equals(res)) {
						// skey expired: refresh it and retry
						if (MethodUtil.getSkeyFromService(MailDetailActivity.this)) {
							// This re-sends the whole request with a new waiting dialog, so each "-2"
							// reply that a new key follows triggers another request.
							initDate();
						}
					} else {
						ToastUtil.showShortMessage(MailDetailActivity.this, getResources().getString(R.string.request_failure));
					}
				} else {
					ToastUtil.showShortMessage(MailDetailActivity.this, getResources().getString(R.string.request_failure));
				}
			}
		}).Show();
	}

	/**
	 * 填充数据
	 */
	private void fillData(MailDetail bean) {
		/* 填充收件人 */
		if (bean.getReceiver() != null) {
			// Each field falls back to an empty string when its bean value is null, so text from
			// an earlier fill does not remain.
			tv_mail_recipient.setText(bean.getReceiver().toString());
		} else {
			tv_mail_recipient.setText("");
		}
		/* 填充发件人 */
		if (bean.getSender() != null) {
			tv_maildetail_sender.setText(bean.getSender().toString());
		} else {
			tv_maildetail_sender.setText("");
		}
		/* 填充标题 */
		if (bean.getTitle() != null) {
			tv_maildetail_title.setText(bean.getTitle().toString());
		} else {
			tv_maildetail_title.setText("");
		}
		/* 填充内容 */
		if (bean.getContent() != null) {
			// The content is indented by two leading tab characters.
			tv_maildetail_content.setText("\t\t" + bean.getContent().toString());
		} else {
			tv_maildetail_content.setText("");
		}
		/* 填充发件日期 */
		if (bean.getCreatedate() != null) {
			tv_maildetail_senddate.setText(bean.getCreatedate().toString());
		} else {
			tv_maildetail_senddate.setText("");
		}
		/* 填充附件 */
		if (bean.getMailAttachment() != null && bean.getMailAttachment().size() > 0) {
			// The label and the list are shown only for a non-empty list; an empty list hides them
			// the same way null does.
			lv_maildetail_filelist.setVisibility(View.VISIBLE);
			tv_maildetail_attachment.setVisibility(View.VISIBLE);
			MailAttachmentsAdapter attachmentsAdapter = new MailAttachmentsAdapter(bean.getMailAttachment(), this);
			lv_maildetail_filelist.setAdapter(attachmentsAdapter);
		} else {
			lv_maildetail_filelist.setVisibility(View.GONE);
			tv_maildetail_attachment.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		rightBtnRe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Forwards the loaded message: mailDetail goes under "transend" with the original
				// from value, and this screen finishes.
				Intent int_Transmit = new Intent(MailDetailActivity.this, NewMailActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("from", from);
				bundle.putSerializable("transend", mailDetail);
				int_Transmit.putExtras(bundle);
				startActivity(int_Transmit);
				finish();
			}
		});
		leftBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
	}

	private void findViewById(View view) {
		tv_mail_recipient = (TextView) view.findViewById(R.id.tv_mail_recipient);
		tv_maildetail_attachment = (TextView) view.findViewById(R.id.tv_maildetail_attachment);
		tv_maildetail_sender = (TextView) view.findViewById(R.id.tv_maildetail_sender);
		tv_maildetail_title = (TextView) view.findViewById(R.id.tv_maildetail_title);
		tv_maildetail_content = (TextView) view.findViewById(R.id.tv_maildetail_content2);
		tv_maildetail_senddate = (TextView) view.findViewById(R.id.tv_maildetail_senddate);
		lv_maildetail_filelist = (MyListView) view.findViewById(R.id.lv_maildetail_filelist);
		topbar_mail_detail = (TopBar) view.findViewById(R.id.topbar_mail_detail);
		rightBtnRe = topbar_mail_detail.getRightBtn();
		leftBtnBack = topbar_mail_detail.getLeftBtn();
		// The right button is hidden for system messages and for messages opened from "outBox".
		// For example, isSys false with from "inbox" leaves it visible.
		if (isSys) {
			rightBtnRe.setVisibility(View.INVISIBLE);
		} else {
			if ("outBox".equals(from)) {
				rightBtnRe.setVisibility(View.INVISIBLE);
			} else {
				rightBtnRe.setVisibility(View.VISIBLE);
			}
		}
	}

	public void backAction() {
		// When from is null or blank, no intent is started and the screen is not finished here.
		if (from != null && !from.trim().equals("")) {
			if (from.equals("inbox")) {
				Intent it_back = new Intent(MailDetailActivity.this, InBoxActivity.class);
				if (isSys) {
					it_back.putExtra("isSys", true);
					it_back.putExtra("from", "inbox");
				} else {
					it_back.putExtra("isSys", false);
					it_back.putExtra("from", "inbox");
				}
				startActivity(it_back);
				finish();
			} else if (from.equals("dustbin")) {
				// A message opened from "dustbin" also returns to InBoxActivity with from set to
				// "inbox"; only isSys is carried over.
				Intent it_back = new Intent(MailDetailActivity.this, InBoxActivity.class);
				if (isSys) {
					it_back.putExtra("isSys", true);
					it_back.putExtra("from", "inbox");
				} else {
					it_back.putExtra("isSys", false);
					it_back.putExtra("from", "inbox");
				}
				startActivity(it_back);
				finish();
			} else {
				// Any other non-blank from, such as "outBox", returns to OutBoxActivity without
				// extras.
				Intent it_back = new Intent(MailDetailActivity.this, OutBoxActivity.class);
				startActivity(it_back);
				finish();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// The back key runs the same navigation as the top-bar back button before the default
			// handling in super.
			backAction();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
