/*
 * Shows a server-side attachment preview in a WebView under a top bar. getView builds and returns
 * the content view: it reads the "preview" extra, joins it to the stored base address with the
 * session key, configures the WebView and loads the page. The top bar's back button, and the back
 * key, both end the screen. Links that start a download are handed to an outside app.
 */
package com.alvavel.oaclient.activity.flow;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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

public class AttWbActivity extends BaseActivity {
	/**
	 * 描  述：附件显示控件
	 */
	private String						url			= null;
	private TopBar						topbar;
	private Button						leftBtnBack;

	@Override
	public View getView() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_att_preview, null);
		topbar = (TopBar) view.findViewById(R.id.att_topbar);
		leftBtnBack = topbar.getLeftBtn();
		leftBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Sets RESULT_OK with no data before finishing, so a caller started for a result
				// sees a normal close.
				setResult(RESULT_OK, null);
				finish();
			}
		});

		// 得到WebView
		String preview = getIntent().getExtras().getString("preview");
		// The session key read here is sent as the skey query field of the preview address.
		String skey = MethodUtil.readSkey(AttWbActivity.this);

		WebView wv = (WebView) view.findViewById(R.id.wv);
		MyWebChromeClient mwcc = new MyWebChromeClient();
		wv.setWebChromeClient(mwcc);
		wv.setWebViewClient(new MyWebViewClient());
		wv.setDownloadListener(new MyWebViewDownLoadListener());

		// 得到WebSettings
		WebSettings ws = wv.getSettings();
		// Script is needed by the preview page; file URLs may not reach other origins.
		ws.setJavaScriptEnabled(true); // 支持JavaScript脚本
		ws.setSupportMultipleWindows(false); // 不支持多窗口
		ws.setDefaultTextEncodingName("UTF-8");
		ws.setAllowUniversalAccessFromFileURLs(false); // 不允许file URL中的脚本跨域访问

		ws.setLoadWithOverviewMode(true);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);// 渲染优先级

		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(true);
		ws.setUseWideViewPort(true);

		// Pages are always fetched fresh rather than from cache. Single column, wide viewport and
		// zoom let wide documents fit the screen width.
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// skey is joined with "&", so preview is expected to carry its own query already. For
		// example, base B and preview "p.jsp?id=5" give "B/p.jsp?id=5&skey=K".
		url = MethodUtil.readWebUrl(this) + "/" + preview + "&skey=" + skey;
		wv.loadUrl(url);

		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Ends the screen on back, then still passes the event to the superclass and returns its
		// result.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Opens each download link through ACTION_VIEW in whatever app handles it, rather than inside
	 * the WebView. The other parameters are ignored.
	 */
	private class MyWebViewDownLoadListener implements DownloadListener {

		public MyWebViewDownLoadListener() {
		}

		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
				long contentLength) {// 监听下载功能，当用户点击下载链接的时候，直接调用系统的浏览器来下载
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
}
