/*
 * Form for writing a notice with title, content, begin and end dates, a bold flag and attachments.
 * createView reads the source page and a NoticeDetail from the intent, creates the lists, then
 * runs initViews, bindListeners and fillFields; fillFields creates both adapters, so it must run
 * before any file-picker result arrives. The date fields cannot take focus and get click listeners
 * only when no source page was given. Files picked elsewhere come back in onActivityResult and are
 * added to filePaths, which fileAdapter shows.
 */
package com.alvavel.oaclient.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.Attachment;
import com.alvavel.oaclient.bean.NoticeDetail;
import com.alvavel.oaclient.view.MyListView;
import com.alvavel.oaclient.adapter.AttachmentAdapter;
import com.alvavel.oaclient.adapter.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class NewNoticeActivity extends BaseActivity implements View.OnFocusChangeListener {

	EditText titleEdit;
	EditText beginDateEdit;
	EditText endDateEdit;
	EditText contentEdit;
	private Button sendButton;
	private ImageButton attachmentButton;
	private List<Attachment> attachments;
	private MyListView transmitListView; // 转发附件listview
	private AttachmentAdapter attachmentAdapter;

    private TopBar topBar;
    private ImageButton leftButton;
    SharedPreferences prefs;
    /**
     * One opaque-black span object is reused for the error text of both fields.
     */
    private ForegroundColorSpan errorSpan = new ForegroundColorSpan(0xFF000000);
    private FileListAdapter fileAdapter;
    private MyListView fileListView; // 存储附件路径的listview


    CheckBox boldBox;
    String from;
    NoticeDetail notice;

    /**
     * Paths of files picked on this screen, shown through fileAdapter.
     */
    ArrayList<String> filePaths;

    Map<String, String> params;
    /** 存储附件路径 */
	Map<String, File> attachmentFiles;

	private void initViews(View view){
		boldBox = (CheckBox)view.findViewById(R.id.cb_bold);
		fileListView = (MyListView) view
				.findViewById(R.id.lv_newnotice_list);
		transmitListView = (MyListView) view.findViewById(R.id.lv_transend_list);
		attachmentButton = (ImageButton)view.findViewById(R.id.ib_newnotice_attachment);
		sendButton = (Button)view.findViewById(R.id.bt_newnotice_send);
		titleEdit = (EditText)view.findViewById(R.id.et_newnotice_title);
		beginDateEdit = (EditText)view.findViewById(R.id.et_newnotice_begindate);
		// Date fields are not focusable, so they change only through the click listeners set in
		// bindListeners.
		beginDateEdit.setFocusable(false);
		endDateEdit = (EditText)view.findViewById(R.id.et_newnotice_enddate);
		endDateEdit.setFocusable(false);
		contentEdit = (EditText)view.findViewById(R.id.et_newnotice_content);

		topBar = (TopBar)view.findViewById(R.id.topbar_new_notice);
		leftButton = topBar.getLeftBtn();

		//为输入框添加获得焦点事件，在失去焦点后对内容进行判断，为空时进行提示
		titleEdit.setOnFocusChangeListener(this);
		contentEdit.setOnFocusChangeListener(this);
	}

	/**
	 * 将内容根据来源填充
	 */
	private void fillFields(){
		// The begin date defaults to today and is replaced by the first ten characters of the
		// creation date when editing a notice from the list; the end date is filled only when the
		// expiry text is longer than ten characters, otherwise it stays blank.
		String dateStr = todayDate();
		beginDateEdit.setText(dateStr);
		if ("noticelist".equals(from) && notice != null){
			titleEdit.setText(notice.getTitle());
			contentEdit.setText(notice.getContent());
			beginDateEdit.setText(notice.getCreatedate().substring(0, 10));
			if (notice.getExpirydate().length() > 10){
				endDateEdit.setText(notice.getExpirydate().substring(0, 10));
			}
			if (notice.getAttachmentlist().size() > 0){
				for (Attachment attachment : notice.getAttachmentlist()){
					attachments.add(attachment);
				}
			}
			boldBox.setChecked(notice.isBold());
		}
		// fileAdapter is created here but bound only when the first file path arrives.
		fileAdapter = new FileListAdapter(filePaths, this);
		attachmentAdapter = new AttachmentAdapter(attachments, this);
		if (attachments.size() != 0){
			transmitListView.setVisibility(View.VISIBLE);
		}
		attachmentAdapter.notifyDataSetChanged();
		transmitListView.setAdapter(attachmentAdapter);
	}

	/**
	 * Calendar.MONTH counts from 0, hence the +1; month and day below 10 get a leading zero, so
	 * month index 2 and day 5 give "03" and "05", joined with the year by "-".
	 */
	private String todayDate(){
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		int mouth = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		String mouthStr = (mouth + 1) + "";
		String dayStr = day + "";
		if ((mouth + 1) < 10 ){
			mouthStr = "0" + (mouth + 1);
		}
		if (day < 10){
			dayStr = "0" + day;
		}
		String fullDate = year + "-"
				+ mouthStr + "-"
				+ dayStr;
		return fullDate;
	}

    private void bindListeners(){
    	leftButton.setOnClickListener(new NewNoticeBackClickListener(this));
    	// Date pickers are attached only for a new notice, so a notice opened from a source page
    	// keeps its dates.
    	if (from == null || from.trim().equals("")){
			beginDateEdit.setOnClickListener(new NewNoticeBeginDateClickListener(this));
			endDateEdit.setOnClickListener(new NewNoticeEndDateClickListener(this));
    	}

		attachmentButton.setOnClickListener(new NewNoticeAttachmentClickListener(this));

		sendButton.setOnClickListener(new NewNoticeSendClickListener(this));
    }
    /**
     * create view
     */
	@Override
	public View createView() {
		View contentView = getLayoutInflater().inflate(R.layout.activity_newnotice, null);
		prefs = getSharedPreferences("login_info", Context.MODE_PRIVATE);
		from = getIntent().getStringExtra("from");
		// The notice arrives as a serialized extra and is copied into the fields by fillFields.
		notice = (NoticeDetail)getIntent().getSerializableExtra("com.broadengate.oaclient.notificationlist");

		filePaths = new ArrayList<String>();
		attachments = new ArrayList<Attachment>();

		initViews(contentView);
		bindListeners();
		fillFields();
		return contentView;
	}

	/**
	 * 获取文件路径在fileadapter中显示
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data != null) {
			switch (resultCode) {
			// Result code 0 carries one picked file path; the list view is shown and rebound each
			// time.
			case 0:
				data.getExtras();
				String src = data.getStringExtra("filepath");
				filePaths.add(src);
				if (filePaths.size() != 0) {
					fileListView.setVisibility(View.VISIBLE);
				}
				fileAdapter.notifyDataSetChanged();
				fileListView.setAdapter(fileAdapter);
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * 对焦点的改变进行监听，未填时弹出提示
	 */
	public void onFocusChange(View view, boolean b) {
		// Checks run only when a field loses focus: a title or content that is empty after
		// trimming gets the error text set on it.
		if (view == titleEdit) {
			if (b == false) {
				String title = titleEdit.getText().toString().trim();
				if (title == null || "".equals(title)) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							"必填");
					ssb.setSpan(errorSpan, 0, "必填".length(), 0);
					titleEdit.setError(ssb);
				}
			}
		} else if (view == contentEdit) {
			if (b == false) {
				String content = contentEdit.getText().toString().trim();
				if (content == null || "".equals(content)) {
					SpannableStringBuilder ssb = new SpannableStringBuilder(
							"必填");
					ssb.setSpan(errorSpan, 0, "必填".length(), 0);
					contentEdit.setError(ssb);
				}
			}
		}
	}

}
