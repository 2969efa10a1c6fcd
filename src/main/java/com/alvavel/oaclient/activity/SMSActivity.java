/*
 * Lets the user compose a text message to one or more recipients and submit it to the server,
 * either at once or flagged for timed sending. Recipients collect in selectedList from two
 * sources: numbers typed into the receiver field, parsed when the add button is pressed, and
 * contacts picked in AddresserListActivity, copied from the static AddresserAdapter.selectedUsers
 * when that screen returns with request code 0. The send button checks that recipients and content
 * are present, joins the recipients' mobiles and hands the request to RequestTask with a
 * SendCallback. createView binds the views before it attaches the listeners.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.AddressAdapter;
import com.alvavel.oaclient.adapter.AddresserAdapter;
import com.alvavel.oaclient.bean.AddressUserInfo;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.common.RequestTask;
import com.alvavel.oaclient.common.TimedSendDialog;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 短信
 * 
 */
public class SMSActivity extends BaseActivity {
	EditText receiverInput;// 多个收件人之间用,分隔
	private Button addButton;
	private EditText contentInput;
	private Button sendButton;
	/**
	 * timeView and timeSend are public, so other classes can read and change them; within this
	 * class timeSend is written only by resetForm and by an immediate send.
	 */
	public TextView timeView;
	private LinearLayout container;
	private Button timedSendButton;
	private CheckBox checkBox;

	List<AddressUserInfo> selectedList;// 已选中的收件人列表
	AddressAdapter adapter;
	ListView listView;
	private Button leftButton;
	private TopBar topBar;

	public String timeSend;// 0：非定时发送，否则为定时发送时间
	Map<String, String> extraParams = null;

	private void bindViews(View v) {
		container = (LinearLayout) v.findViewById(R.id.sms_con);
		container.setFocusable(true);
		container.setFocusableInTouchMode(true);
		receiverInput = (EditText) v.findViewById(R.id.receiver);
		addButton = (Button) v.findViewById(R.id.add);
		contentInput = (EditText) v.findViewById(R.id.content);
		contentInput.requestFocus();
		sendButton = (Button) v.findViewById(R.id.send);
		timedSendButton = (Button) v.findViewById(R.id.timesend);
		timeView = (TextView) v.findViewById(R.id.time);
		checkBox = (CheckBox) v.findViewById(R.id.checked);
		listView = (ListView) v.findViewById(R.id.listView);
		// The list view starts hidden and unfocusable; it appears only after a tap on the receiver
		// field.
		listView.setVisibility(View.GONE);
		listView.setFocusable(false);
		listView.setFocusableInTouchMode(false);

		topBar = (TopBar) v.findViewById(R.id.topbar_sms);
		leftButton = topBar.getLeftBtn();

		// The adapter is given selectedList, which starts empty and is filled by the add button
		// and by onActivityResult.
		selectedList = new ArrayList<AddressUserInfo>();
		adapter = new AddressAdapter(this);
		adapter.setData(selectedList);
		listView.setAdapter(adapter);
	}

	/**
	 * 发送短信
	 * 
	 * @param mobile
	 * @param content
	 */
	final void sendSms(String mobile, String content, String isTimeSend) {
		// 发送给服务器端
		RequestVo requestVo = new RequestVo();
		requestVo.context = SMSActivity.this;
		// The request carries the comma-joined mobiles, the content, the session key from
		// SessionUtil, the timed flag "1" or "0" and the current timeSend value; SendCallback
		// receives the same values along with the request.
		requestVo.requestUrl = "/public/android/sms/send?";
		HashMap<String, String> requestDataMap = new HashMap<String, String>();
		requestDataMap.put("mobile", mobile);
		requestDataMap.put("content", content);
		requestDataMap.put("skey", SessionUtil.getSkey(this));
		requestDataMap.put("isTimeSend", isTimeSend);
		requestDataMap.put("timeSend", timeSend);
		requestVo.requestDataMap = requestDataMap;
		RequestTask.create(SMSActivity.this,
				new SendCallback(this, requestVo, mobile, content, isTimeSend)).request();
	}

	private void setListeners() {
		leftButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		timedSendButton.setOnClickListener(this);
		container.setOnTouchListener(new ContainerTouchListener(this));

		receiverInput.setOnClickListener(this);
		receiverInput.setOnFocusChangeListener(new ReceiverFocusListener(this));
	}

	/**
	 * Joins each recipient's name followed by a comma, so names "A" and "B" give "A,B,"; a null or
	 * empty list gives "". The result is shown in the receiver field.
	 */
	final String getNames() {
		String names = "";
		if (selectedList != null && selectedList.size() > 0) {
			for (int i = 0; i < selectedList.size(); i++) {
				names = names + selectedList.get(i).getName() + ",";
			}
			return names;
		}
		return "";
	}

	/**
	 * Same joining as getNames but over the mobile numbers, giving the mobile parameter sent to
	 * the server.
	 */
	private String getMobiles() {
		String names = "";
		if (selectedList != null && selectedList.size() > 0) {
			for (int i = 0; i < selectedList.size(); i++) {
				names = names + selectedList.get(i).getMobie() + ",";
			}
			return names;
		}
		return "";
	}

	/**
	 * 重置表单
	 */
	final void resetForm() {
		// Clears both inputs, the timed-send state, the checkbox and every selected recipient so
		// the next message starts empty.
		receiverInput.setText("");
		contentInput.setText("");
		timeSend = "";
		timeView.setText("");
		checkBox.setChecked(false);
		selectedList.clear();
	}

	@Override
	public View createView() {
		View view = this.getLayoutInflater().inflate(R.layout.activity_sms,
				null);
		this.bindViews(view);
		this.setListeners();
		return view;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dd) {
		super.onActivityResult(requestCode, resultCode, dd);
		// Only the result of the contact picker started with request code 0 is handled, and only
		// when it returned an intent.
		if (dd != null && requestCode == 0) {
			if (listView.isShown()) {
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				listView.setVisibility(View.GONE);
			}
			contentInput.requestFocus();
			// The picked users are appended rather than substituted, so numbers typed earlier stay
			// in the list.
			selectedList.addAll(AddresserAdapter.selectedUsers);
			receiverInput.setText("");
			receiverInput.setText(getNames());
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == this.addButton) {
			addButton.requestFocus();
			// Typed numbers are taken only while the list view is visible, which happens after a
			// tap on the receiver field.
			if (listView.isShown()) {
				listView.setVisibility(View.GONE);
				String value = receiverInput.getText().toString();
				if (value != null && !"".equals(value)) {
					// Full-width commas become ASCII commas before splitting, so "a，b" yields two
					// recipients "a" and "b"; trim applies only to the whole string, so spaces
					// around each item remain.
					value = value.trim().replace("，", ",");
					String[] mobiles = value.split(",");
					for (int i = 0; i < mobiles.length; i++) {
						AddressUserInfo userInfo = new AddressUserInfo();
						// A typed entry has an empty id and uses the raw text as both mobile and
						// name.
						userInfo.setId("");
						userInfo.setMobie(mobiles[i]);
						userInfo.setName(mobiles[i]);
						selectedList.add(userInfo);
					}
					receiverInput.setText("");
				}
			}
			Intent intent = new Intent(SMSActivity.this,
					AddresserListActivity.class);
			// The shared static selection is cleared before the picker opens, so only users chosen
			// this time are appended on return.
			AddresserAdapter.selectedUsers.clear();
			Bundle bundle = new Bundle();
			bundle.putString("groupType", "0");
			bundle.putString("type", "1");
			bundle.putString("mode", "show");
			bundle.putString("from", "SMSActivity");
			intent.putExtras(bundle);
			startActivityForResult(intent, 0);
		} else if (v == sendButton) {
			if (selectedList == null || selectedList.size() == 0) {
				Toast.makeText(this, "收件人不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			String content = contentInput.getText().toString();
			if (content == null || content.trim().equals("")) {
				Toast.makeText(this, "短信内容不能为空！", Toast.LENGTH_SHORT).show();
				return;
			}
			// When the checkbox is checked the message is flagged for timed sending with whatever
			// timeSend currently holds; otherwise timeSend is forced to "0".
			if (checkBox.isChecked()) {
				sendSms(getMobiles(), content, "1");
			} else {
				timeSend = "0";// 0：非定时发送
				sendSms(getMobiles(), content, "0");
			}
		} else if (v == timedSendButton) {
			new TimedSendDialog(this);
		} else if (v == receiverInput) {
			// Tapping the receiver field reveals the list of chosen recipients and empties the
			// field for new typed input.
			listView.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
			receiverInput.setText("");
		} else if (v == leftButton) {
			// The left top bar button leaves for MainXdbActivity and finishes this screen.
			Intent intent = new Intent(this, MainXdbActivity.class);
			startActivity(intent);
			this.finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back always opens MainXdbActivity and finishes, instead of returning to the previous
		// screen.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			Intent intent = new Intent(SMSActivity.this, MainXdbActivity.class);
			startActivity(intent);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
