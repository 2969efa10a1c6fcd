/*
 * Shows one notice in a WebView. getView reads the notice id from the launching intent, and
 * findViewById builds the page address from the stored web URL, that id and the session key, then
 * loads it. Downloads started by the page go to the system as view intents. Both the top-bar back
 * button and the hardware back key go through backAction, which reopens the notice list.
 */
package com.alvavel.oaclient.activity.notice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.webview.MyWebChromeClient;
import com.alvavel.oaclient.webview.MyWebViewClient;

public class NoticeDetailActivity extends BaseActivity {

	private WebView webView;
	private long id;
	private Button leftBtnBack;
	private TopBar topbar_notice_detail;

	@Override
	public View getView() {
		// A missing extra gives id 0, which is still sent to the page as id=0.
		id = getIntent().getLongExtra("id", 0);
		View view = getLayoutInflater()
				.inflate(R.layout.activity_noticdetail, null);
		findViewById(view);
		return view;
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void findViewById(View view) {
		webView = (WebView) view.findViewById(R.id.webview);
		String webUrl = MethodUtil.readWebUrl(this);
		String skey = MethodUtil.readSkey(this);
		String url = webUrl + "/public/android/notice_detail.jsp?id=" + id + "&skey="
				+ skey;
		webView.loadUrl(url);
		webView.setWebChromeClient(new MyWebChromeClient());
		webView.setWebViewClient(new MyWebViewClient());
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(false);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setAllowUniversalAccessFromFileURLs(false);
		settings.setLoadWithOverviewMode(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			// The activity object itself is exposed to page scripts under this name, but only on
			// API 17 and above.
			webView.addJavascriptInterface(this, "ChatingForWVActivity");
		}
		topbar_notice_detail = (TopBar) view
				.findViewById(R.id.topbar_notice_detail);
		leftBtnBack = topbar_notice_detail.getLeftBtn();
		leftBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAction();
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back press, so the default finish does not also run after
		// backAction.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			backAction();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	private void backAction() {
		// The list screen finishes itself when it opens this one, so going back starts a new list
		// instance that reloads from page 1.
		Intent intent = new Intent(NoticeDetailActivity.this,
				NoticeListActivity.class);
		startActivity(intent);
		this.finish();
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// The download URL is handed to whatever app handles it, not downloaded inside the
			// WebView.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
