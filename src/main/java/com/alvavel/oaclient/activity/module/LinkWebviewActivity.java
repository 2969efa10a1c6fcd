/*
 * Loads a web page into a WebView screen whose top bar carries an add button. getView stores and
 * wires the top bar's buttons, and it must run before setJsValue, which uses the button it stores.
 * loadUrlStr sets the title and turns the "link" extra into a full URL. The add button opens
 * another instance of this screen on getBtnAddUrl().
 */
package com.alvavel.oaclient.activity.module;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.BaseWebViewActivity;

//LinkWebviewActivity相对于BaseWebViewActivity其有右上角的添加按钮
public class LinkWebviewActivity extends BaseWebViewActivity {
	public static final String PARAM_TITLE_NAME = "titleName";
	private Button rightBtnAdd;
	private Button leftBtn;

	@Override
	public View getView() {
		View view = super.getView();
		TopBar topBar = (TopBar)view.findViewById(getTopbarLayoutId());
		rightBtnAdd = topBar.getRightBtn();
		leftBtn = topBar.getLeftBtn();
		
		Drawable drawableAdd = getResources().getDrawable(R.drawable.add_icon);
		rightBtnAdd.setCompoundDrawablesWithIntrinsicBounds(null, null, drawableAdd, null);
		// Starts hidden; setJsValue later shows it unless getBtnAddShow() returns 0.
		rightBtnAdd.setVisibility(View.INVISIBLE);
		rightBtnAdd.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LinkWebviewActivity.this, LinkWebviewActivity.class);
				// Only the link is passed, so the new screen builds its URL from it through
				// loadUrlStr.
				intent.putExtra("link", getBtnAddUrl());
				startActivity(intent);
			}
		});
		
		return view;
	}
	
	@Override
	public void setJsValue(String callbackFunction) {
		super.setJsValue(callbackFunction);
		if (getBtnAddShow() == 0) {
			rightBtnAdd.setVisibility(View.INVISIBLE);
		}
		else {
			rightBtnAdd.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public String loadUrlStr() {//这里有些需要转到外部链接
		titleTv.setText(getIntent().getStringExtra(PARAM_TITLE_NAME));
		
		String urlStr = getIntent().getStringExtra("link");
		// A link with neither scheme is treated as a path under the configured web URL, and the
		// session key is appended to it.
		if(!urlStr.startsWith("http://") && !urlStr.startsWith("https://"))//当不以http开头时自动添加前缀
		{
			// Picks '?' or '&' so skey joins any existing query, e.g. 'a.jsp?id=3' becomes base +
			// '/a.jsp?id=3&skey=' + key.
			if(urlStr.indexOf("?") == -1)
				urlStr = MethodUtil.readWebUrl(LinkWebviewActivity.this) + "/" + urlStr + "?skey=" + MethodUtil.readSkey(LinkWebviewActivity.this);
			else
				urlStr = MethodUtil.readWebUrl(LinkWebviewActivity.this) + "/" + urlStr + "&skey=" + MethodUtil.readSkey(LinkWebviewActivity.this);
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
