/*
 * Builds an about screen that shows the installed version name, makes the support number tappable
 * so that it places a call with ACTION_CALL, and renders the website resource string as a
 * clickable link. The top-bar back button and the hardware back key both open
 * PersonSettingActivity and finish this screen.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;

public class AboutActivity extends BaseActivity {

	private TopBar topBar;
	private Button backButton;
	private TextView versionView;
	private TextView customerMobileView;
	private TextView websiteView;

    /**
     * Looks up this package's own PackageInfo and returns its versionName. On
     * NameNotFoundException it logs and returns the empty string, so the label then shows only its
     * prefix.
     */
    private String getVersionName() {
		String version = "";
		try {
			PackageManager pm = getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
			version = packageInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("", "版本信息获取失败");
		}
		return version;
	}

	@Override
    public View createView() {
		View aboutView = this.getLayoutInflater().inflate(R.layout.activity_about,null);
		versionView = (TextView) aboutView.findViewById(R.id.version);
		versionView.setText("版本号V" + getVersionName());

		topBar = (TopBar) aboutView.findViewById(R.id.topbar_about);
		backButton = topBar.getLeftBtn();
		backButton.setOnClickListener(this);

		customerMobileView = (TextView) aboutView.findViewById(R.id.CustomerMobile);
		customerMobileView.setOnClickListener(this);
		
		websiteView = (TextView)aboutView.findViewById(R.id.website);
		String website = this.getResources().getString(R.string.website);
		SpannableString ss = new SpannableString(website);
		// The URLSpan covers the whole string, from 0 to its length, so all of the text is the
		// link. append keeps any text the layout already put in the view ahead of it. Without
		// LinkMovementMethod the span would render, but taps would not open the link.
		URLSpan urlSpan = new URLSpan(website);
		ss.setSpan(urlSpan, 0, website.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		websiteView.append(ss);
		websiteView.setMovementMethod(LinkMovementMethod.getInstance());
		return aboutView;
	}
	
	@Override
	public void onClick(View v) {
		if (v == backButton) {
			this.startActivity(new Intent(AboutActivity.this,PersonSettingActivity.class));
			this.finish();
		}
		else if(v == customerMobileView){
			// The number dialled is whatever text the view displays, prefixed with "tel:".
			// ACTION_CALL places the call directly rather than opening the dialer.
			String phoneNum = customerMobileView.getText().toString();
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("tel:" + phoneNum));
			startActivity(intent);
		}
		// The base handler runs after every click, including after finish() on the back button.
		super.onClick(v);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.startActivity(new Intent(AboutActivity.this,PersonSettingActivity.class)); 
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
