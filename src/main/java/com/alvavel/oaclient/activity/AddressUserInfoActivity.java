/*
 * Shows the details of one address-book entry and lets the user call any of its phone numbers.
 * createView binds the views first and then calls loadDetail. loadDetail sends the entry id, the
 * addressType and the session key to the getdetail endpoint through RequestTask, with
 * UserInfoRequestCallback handling the reply. showInfo fills each text view from an
 * AddressUserInfo. Tapping the mobile, short, office or home number field opens a one-item dialog
 * that hands the number to DialClickListener.
 */
package com.alvavel.oaclient.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.bean.AddressUserInfo;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;

import java.util.HashMap;
import java.util.Map;

public class AddressUserInfoActivity extends BaseActivity {
	private TextView officePhoneView;   // OFFICEPHONE
	private TextView serviceFaxView;    //   SERVICEFAX
	private TextView nameView;          //   NAME
	private TextView departmentView;    //   DEPARTMENT
	private TextView webpageView;       //   WEBPAGE
	private TextView remarkView;        //   REMARK
	private TextView nicknameView;      //   NICKNAME
	private TextView jobView;           //   JOB
	private TextView residentialFaxView;//   RESIDENTIALFAX
	private TextView zipcodeView;       //   ZIPCODE
	private TextView emailView;         //   EMAIL
	private TextView qqView;            //   QQ
	private TextView branchView;        //   BRANCH
	private TextView addressView;       //   ADDRESS
	private TextView pasView;           //   PAS
	private TextView locationView;      //   LOCATION
	private TextView msnView;           //   MSN
	private TextView homePhoneView;     //   HOMEPHONE
	private TextView mobileView;        //   MOBIE
	private TextView shortMobileView;
	Map<String, Object> extras;

	private TopBar topBar;
	private Button leftButton;
	/**
	 * Holds the "addressType" extra, or -1 when the intent does not carry one.
	 */
	private int addressType;

	@Override
	public View createView(){
		View view = getLayoutInflater().inflate(R.layout.activity_addressuserinfodetail,null);
		// Views must be bound before loadDetail starts the request, because showInfo writes into
		// these fields.
		findViewById(view);
		loadDetail();
		return view;
	}

	final void loadDetail(){
		Intent intent = getIntent();
		// If the "id" extra is missing, this is null and is sent in the parameter map as null.
		String id = intent.getStringExtra("id");
		addressType = intent.getIntExtra("addressType", -1);
		RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl= "/public/android/address/getdetail?";
		HashMap<String,String> params = new HashMap<String,String>();
		// The type is sent as its decimal string, so a missing extra goes out as "-1".
		params.put("addressType", String.valueOf(addressType));
		params.put("id", id);
		params.put("skey", SessionUtil.getSkey(this));
		vo.requestDataMap = params;
		// The request runs asynchronously, so createView returns before any data arrives and the
		// fields show only what the layout gives them until showInfo runs.
		RequestTask.create(this,new UserInfoRequestCallback(this,vo)).execute();
	}

	public void showInfo(AddressUserInfo info) {
		String officephone = info.getOfficephone();
		// Dialable phone fields map null to "". Concatenating with "" turns other null fields
		// into the text "null".
		officePhoneView.setText(officephone == null ? "" : officephone);

		String servicefax = info.getServicefax();
		serviceFaxView.setText(servicefax+"");
		
		String name = info.getName();
		nameView.setText(name + "");
		
		String department = info.getDepartment();
		departmentView.setText(department+"");
		
		String webpage = info.getWebpage();
		webpageView.setText(webpage+"");
		
		String remark = info.getRemark();
		remarkView.setText(remark+"");
		
		String nickname = info.getNickname();
		nicknameView.setText(nickname+"");
		
		String job = info.getJob();
		jobView.setText(job+"");
		
		String residentialfax = info.getResidentialfax();
		residentialFaxView.setText(residentialfax+"");
		
		String zipcode = info.getZipcode();
		zipcodeView.setText(zipcode+"");
		
		String email = info.getEmail();
		emailView.setText(email+"");
		
		String qq = info.getQq();
		qqView.setText(qq+"");
		
		String branch = info.getBranch();
		branchView.setText(branch+"");
		
		String address = info.getAddress();
		addressView.setText(address+"");
		
		String pas = info.getPas();
		pasView.setText(pas+"");
		
		String location = info.getLocation();
		locationView.setText(location+"");
		
		String msn = info.getMsn();
		msnView.setText(msn+"");
		
		String homephone = info.getHomephone();
		homePhoneView.setText(homephone == null ? "" : homephone);
		
		String mobile = info.getMobie();
		mobileView.setText(mobile == null ? "" : mobile);
		
		String shortMobile = info.getShortMobile();
		// The short number also maps null to "", so a missing value shows as blank rather than
		// "null".
		if(shortMobile==null||"".equals(shortMobile)){
			shortMobile = "";
		}
		shortMobileView.setText(shortMobile+"");
	}

	/**
	 * This overloads Activity.findViewById(int) by name only. Besides binding the twenty text
	 * views and the top bar, it registers click listeners on the back button and on exactly the
	 * four phone fields that onClick can dial.
	 */
	public void findViewById(View v){
		officePhoneView = (TextView)v.findViewById(R.id.officephone);
		serviceFaxView = (TextView)v.findViewById(R.id.servicefax);
		nameView = (TextView)v.findViewById(R.id.name);
		departmentView = (TextView)v.findViewById(R.id.department);
		webpageView = (TextView)v.findViewById(R.id.webpage);
		remarkView = (TextView)v.findViewById(R.id.remark);
		nicknameView = (TextView)v.findViewById(R.id.nickname);
		jobView = (TextView)v.findViewById(R.id.job);
		residentialFaxView = (TextView)v.findViewById(R.id.residentialfax);
		zipcodeView = (TextView)v.findViewById(R.id.zipcode);
		emailView = (TextView)v.findViewById(R.id.email);
		qqView = (TextView)v.findViewById(R.id.qq);
		branchView = (TextView)v.findViewById(R.id.branch);
		addressView = (TextView)v.findViewById(R.id.address);
		pasView = (TextView)v.findViewById(R.id.pas);
		locationView = (TextView)v.findViewById(R.id.location);
		msnView = (TextView)v.findViewById(R.id.msn);
		homePhoneView = (TextView)v.findViewById(R.id.homephone);
		mobileView = (TextView)v.findViewById(R.id.mobie);
		shortMobileView = (TextView)v.findViewById(R.id.shortmobile);
		topBar = (TopBar)v.findViewById(R.id.top_addressUserInfo);
		leftButton = topBar.getLeftBtn();
		leftButton.setOnClickListener(this);

		mobileView.setOnClickListener(this);
		shortMobileView.setOnClickListener(this);
		officePhoneView.setOnClickListener(this);
		homePhoneView.setOnClickListener(this);
	}


	/**
	 * 弹出呼叫该号码的选项框
	 */
	private void callNumber(String phoneNum){
		// The dialog has a single item, so DialClickListener receives position 0 together with
		// this label array and the number.
		String[] strings = new String[]{"呼叫"};
		new AlertDialog.Builder(this)
					.setItems(strings, new DialClickListener(this,strings,phoneNum))
					.create().show();
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if(v==mobileView){
			String mobilePhone = mobileView.getText().toString();
			// Mobile and short numbers are trimmed before the emptiness check, so whitespace-only
			// text never opens the dialog. The office and home branches below compare untrimmed
			// text, so whitespace alone would still open it.
			if(mobilePhone!=null && !"".equals(mobilePhone.trim())){
				callNumber(mobilePhone);
			}
		}else if(v==shortMobileView){
			String shortMobilePhone = shortMobileView.getText().toString();
			if(shortMobilePhone!=null && !"".equals(shortMobilePhone.trim())){
				callNumber(shortMobilePhone);
			}
		}else if(v==officePhoneView){
			String phoneNum = officePhoneView.getText().toString();
			if(phoneNum!=null && !"".equals(phoneNum)){
				callNumber(phoneNum);
			}
		}else if(v==homePhoneView){
			String homePhone = homePhoneView.getText().toString();
			if(homePhone!=null && !"".equals(homePhone))
				callNumber(homePhone);
		}else if(v==leftButton){
			// Here the back button only closes this screen; it does not start another activity.
			finish();
		}
	}
}
