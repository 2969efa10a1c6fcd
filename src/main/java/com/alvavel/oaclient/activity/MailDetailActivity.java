/*
 * Shows one mail and its attachments, both passed in through the Intent. createView reads the
 * "from" and "isSys" extras and the serialized MailDetail. It then builds the views, sets click
 * listeners on the top bar buttons and fills the fields through showDetail. The right top bar
 * button is hidden for system mail and for mail opened from the outbox.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.AttachmentAdapter;
import com.alvavel.oaclient.bean.Attachment;
import com.alvavel.oaclient.bean.MailDetail;
import com.alvavel.oaclient.view.MyListView;

import java.util.List;

public class MailDetailActivity extends BaseActivity {
	private TextView contentView;
	private TextView recipientView;
	private TextView senderView, sendDateView;
	private TextView titleView;
	/**
	 * Created in createView with this activity. No code in this class posts to it.
	 */
	private Handler handler;
	private TextView attachmentLabel;
	private MyListView attachmentList;
	String from;
	private ImageButton leftButton;
	private ImageButton rightButton;

	private TopBar topBar;

	MailDetail mailDetail;
	private List<Attachment> attachments;
	String extra;
	/**
	 * Set from the "isSys" extra; true hides the right button.
	 */
	private boolean isSystem;


	private void initViews(View view) {
		recipientView = (TextView) view.findViewById(R.id.tv_mail_recipient);
		attachmentLabel = (TextView) view
				.findViewById(R.id.tv_maildetail_attachment);
		senderView = (TextView) view.findViewById(R.id.tv_maildetail_sender);
		titleView = (TextView) view.findViewById(R.id.tv_maildetail_title);
		contentView = (TextView) view.findViewById(R.id.tv_maildetail_content2);

		sendDateView = (TextView) view.findViewById(R.id.tv_maildetail_senddate);

		attachmentList = (MyListView) view.findViewById(R.id.lv_maildetail_filelist);

		topBar = (TopBar) view.findViewById(R.id.topbar_mail_detail);
		rightButton = topBar.getRightBtn();
		leftButton = topBar.getLeftBtn();

		// initViews reads from and isSystem, so createView must set both before calling it. The
		// match is case-sensitive: only "outBox" hides the button.
		if (isSystem || "outBox".equals(from)) {
			rightButton.setVisibility(View.GONE);
		} else {
			rightButton.setVisibility(View.VISIBLE);
		}

	}

	/* 显示邮件的详细信息 */
	private void showDetail(MailDetail detail) {

		// Each missing field is shown as an empty string rather than keeping the layout's text.
		if (detail.getReceiver() != null) {
			recipientView.setText(detail.getReceiver().toString());
		} else {
			recipientView.setText("");
		}

		if (detail.getSender() != null) {
			senderView.setText(detail.getSender().toString());
		} else {
			senderView.setText("");
		}

		if (detail.getTitle() != null) {
			titleView.setText(detail.getTitle().toString());
		} else {
			titleView.setText("");
		}

		if (detail.getContent() != null) {
			// Two tabs indent the first line of the body.
			contentView.setText("\t\t" + detail.getContent().toString());
		} else {
			contentView.setText("");
		}

		if (detail.getCreatedate() != null)
			sendDateView.setText(detail.getCreatedate().toString());
		else
			sendDateView.setText("");

		// The attachment label and list are shown only for a non-empty list; null and empty both
		// hide them.
		if (detail.getMailAttachment() != null
				&& detail.getMailAttachment().size() > 0) {
			attachmentList.setVisibility(View.VISIBLE);
			attachmentLabel.setVisibility(View.VISIBLE);
			AttachmentAdapter adapter = new AttachmentAdapter(
					detail.getMailAttachment(), this);
			attachmentList.setAdapter(adapter);
		} else {
			attachmentList.setVisibility(View.GONE);
			attachmentLabel.setVisibility(View.GONE);
		}
	}
	
	private void setListeners() {

		// Both listeners receive this activity.
		rightButton.setOnClickListener(new RightButtonClickListener(this));

		leftButton.setOnClickListener(new LeftButtonClickListener(this));
	}

	@Override
	public View createView() {
		View v = getLayoutInflater().inflate(R.layout.activity_mail_detail,
				null);
		Intent intent = getIntent();
		// The extras bundle and the MailDetail under "com.alvavel.oaclient.mailbox" must be
		// present, or createView throws. "isSys" defaults to false when absent.
		Bundle extras = intent.getExtras();
		from = extras.getString("from");

		// 判断从系统信箱进入,还是一般信箱

		isSystem = extras.getBoolean("isSys");
		mailDetail = (MailDetail) extras
				.getSerializable("com.alvavel.oaclient.mailbox");

		// attachments stays null when the mail has no attachment list.
		if (mailDetail.getMailAttachment() != null) {
			attachments = mailDetail.getMailAttachment();
		}
		handler = new MailDetailHandler(this);

		initViews(v);
		setListeners();
		showDetail(mailDetail);
		return v;
	}
}
