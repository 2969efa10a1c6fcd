/*
 * Shows a menu of three address-book categories and opens AddressActivity with an extra that tells
 * it which category to list. The top-bar back button and the hardware back key both return to
 * MainXdbActivity. The activity itself is the click listener for all four views, and onClick tells
 * them apart by comparing the view reference.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;

public class AddressCateActivity extends BaseActivity {
	private TopBar topBar;
	private RelativeLayout organizeAddressRel;   //组织通讯录
	private RelativeLayout publicAddressRel;   //公共通讯录
	private RelativeLayout personalAddressRel;   //个人通讯录
	private Button leftButton;

	@Override
	public View createView(){
		View view = getLayoutInflater().inflate(R.layout.activity_address,null);
		organizeAddressRel = (RelativeLayout)view.findViewById(R.id.organizeAddress_rel);
		publicAddressRel = (RelativeLayout)view.findViewById(R.id.publicAddress_rel);
		personalAddressRel = (RelativeLayout)view.findViewById(R.id.personalAddress_rel);
		topBar = (TopBar)view.findViewById(R.id.top_address_cate);
		leftButton = topBar.getLeftBtn();
		// Listeners are bound only after every field is assigned from the inflated view, because
		// setOnClickListener on a still-null field would throw.
		bindClickListeners();
		return view;
	}

	private void bindClickListeners(){
		organizeAddressRel.setOnClickListener(this);
		publicAddressRel.setOnClickListener(this);
		personalAddressRel.setOnClickListener(this);
		leftButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The organization entry puts an int under "is_origanize", while the public and personal
		// entries put a String "1" or "0" under "is_public". AddressActivity has to read each
		// extra with the matching type, because Intent.getStringExtra on an int extra returns
		// null.
		if(v==organizeAddressRel){
			Intent intent = new Intent(this,AddressActivity.class);
			intent.putExtra("is_origanize",1);
			startActivity(intent);
		}else if(v==publicAddressRel){
			Intent intent = new Intent(this,AddressActivity.class);
			intent.putExtra("is_public","1");
			startActivity(intent);
		}else if(v==personalAddressRel){
			Intent intent = new Intent(this,AddressActivity.class);
			intent.putExtra("is_public","0");
			startActivity(intent);
		}else if(v==leftButton){
			// The top-bar back button and the back key both start MainXdbActivity and then finish
			// this screen.
			Intent intent = new Intent(this,MainXdbActivity.class);
			startActivity(intent);
			finish();
		}
	}

	
	/**
	 * 监听返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
		switch(keyCode){
		  case KeyEvent.KEYCODE_BACK://返回键
			  Intent intent = new Intent(this,MainXdbActivity.class);
				startActivity(intent);
				finish();
			  break;
		}
		// The event still reaches super.onKeyDown for every key, the back key included, after
		// MainXdbActivity has been started and finish() called.
		return super.onKeyDown(keyCode, event);
	}
}
