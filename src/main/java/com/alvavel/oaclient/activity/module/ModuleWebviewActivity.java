/*
 * Loads a module's pages into a WebView screen whose top bar has a back button and a list button.
 * loadUrlStr picks the page from intent extras: a scanned QR value, or else the module's list page
 * or its add/edit page. It also stores moduleCode for the list button. getView and setJsValue hide
 * either button when the matching getBtn...Show() value is 0. The list button reopens this screen
 * on the module list and closes the current one.
 */
package com.alvavel.oaclient.activity.module;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.BaseWebViewActivity;

public class ModuleWebviewActivity extends BaseWebViewActivity {
	public static final String PARAM_TITLE_NAME = "titleName";
	public static final String PARAM_MODULE_CODE = "moduleCode";
	public static final String PARAM_IS_ADD = "isAdd";
	public static final String PARAM = "param";
	public static final String PARAM_RQCODE_DATA = "rqcodeData";
	
	/**
	 * Set only in loadUrlStr; the list button does nothing while it is null.
	 */
	private String moduleCode;
	private Button rightBtnList;
	private Button leftBtnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View getView() {
		View view = super.getView();
		TopBar topBar = (TopBar)view.findViewById(getTopbarLayoutId());
		rightBtnList = topBar.getRightBtn();
		leftBtnBack = topBar.getLeftBtn();
		
		Drawable drawableAdd = getResources().getDrawable(R.drawable.list_icon);
		rightBtnList.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableAdd, null);
		
		if (getBtnBackShow() == 0) {
			leftBtnBack.setVisibility(View.INVISIBLE);
		}

		// Decided once here; setJsValue below can only hide the button again, never show it.
		if (getBtnListShow() == 0) {
			rightBtnList.setVisibility(View.INVISIBLE);
		}
		else {
			rightBtnList.setVisibility(View.VISIBLE);
		}
		
		rightBtnList.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				if (moduleCode == null) {
					return;
				}
				Intent intent = new Intent(ModuleWebviewActivity.this, ModuleWebviewActivity.class);
				intent.putExtra(PARAM_TITLE_NAME, getIntent().getStringExtra(PARAM_TITLE_NAME));
				intent.putExtra(PARAM_MODULE_CODE, moduleCode);
				// Stored as a boolean, but loadUrlStr reads it with getIntExtra, which gives the
				// default 0 for it, so the new screen loads the list page.
				intent.putExtra(PARAM_IS_ADD, false);
				startActivity(intent);
				// Closes this screen so the new list screen replaces it rather than stacking on
				// top of it.
				ModuleWebviewActivity.this.finish();
			}
		});
		
		return view;
	}

	@Override
	public void setJsValue(String callbackFunction) {
		super.setJsValue(callbackFunction);	
		if (getBtnBackShow() == 0) {
			leftBtnBack.setVisibility(View.INVISIBLE);
		}
		if (getBtnListShow() == 0) {
			rightBtnList.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public String loadUrlStr() {
		String urlStr = null;
		String isRqcodeData = getIntent().getStringExtra(PARAM_RQCODE_DATA);
		String paramItem = getIntent().getStringExtra(PARAM);
		moduleCode = getIntent().getStringExtra(PARAM_MODULE_CODE);
		// Keeps StrUtil.UrlEncode fed with a non-null string when no param extra was given.
		if (paramItem == null) {
			paramItem = "";
		}
		if(isRqcodeData != null)//扫描呼起的情况
		{
			if (isRqcodeData.toLowerCase().startsWith("http")) {
				if (isRqcodeData.indexOf("?")==-1) {
					isRqcodeData = isRqcodeData + "?param=" + StrUtil.UrlEncode(paramItem);		
				}
				else {
					isRqcodeData += "&param=" + StrUtil.UrlEncode(paramItem);
				}
				urlStr = isRqcodeData;
			}
			else {
				urlStr = MethodUtil.readWebUrl(ModuleWebviewActivity.this) + "/weixin/visual/qrdecode.jsp?skey="+MethodUtil.readSkey(ModuleWebviewActivity.this)+"&qrCode="+StrUtil.UrlEncode(isRqcodeData)+"&param="+StrUtil.UrlEncode(paramItem);
			}
		}
		else//正常的列表和添加的情况
		{
			// The title is set only on this path; QR launches leave it unchanged.
			titleTv.setText(getIntent().getStringExtra(PARAM_TITLE_NAME));
			
			int isAdd = getIntent().getIntExtra(PARAM_IS_ADD, 0);
			// The list page is the default and is replaced by the add/edit page only when the int
			// extra equals 1.
			urlStr = MethodUtil.readWebUrl(ModuleWebviewActivity.this) + "/weixin/visual/module_list.jsp?skey="+MethodUtil.readSkey(ModuleWebviewActivity.this)+"&moduleCode=" + moduleCode;
			if(isAdd == 1)//添加的情况
				urlStr = MethodUtil.readWebUrl(ModuleWebviewActivity.this) + "/weixin/visual/module_add_edit.jsp?skey="+MethodUtil.readSkey(ModuleWebviewActivity.this)+"&moduleCode=" + moduleCode;
		}

		return urlStr;
	}
	
	@Override
	public int getWebViewLayoutId() {
		return R.id.wv;
	}
	
	@Override
	public int getViewLayoutId() {
		return R.layout.activity_flow_webview;
	}
	
	@Override
	public int getTopbarLayoutId() {
		return R.id.topbar_workflow;
	}
}
