/*
 * Opens the server page for choosing a module field value in a WebView, and returns the chosen
 * value to the caller. getView reads the desc and code extras and loads module_field_select.jsp
 * with them and the session key. It also exposes a JavaScript bridge named jsFieldInterface. When
 * the page calls getParentMaps, its four strings go into a result intent under the same names and
 * the screen finishes with RESULT_OK. The back key finishes without setting a result, and download
 * links go to an outside app.
 */
package com.alvavel.oaclient.activity.flow;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.webview.MyWebChromeClient;
import com.alvavel.oaclient.webview.MyWebViewClient;

public class FlowWbActivity extends BaseActivity {
	/**
	 * Holds the address last loaded; only getView writes it.
	 */
	private String url = null;

	@Override
	public View getView() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_nest_view, null);

		Bundle bd = getIntent().getExtras();

		String skey = MethodUtil.readSkey(FlowWbActivity.this);
		// desc describes the field for the page; code is the form field code and is sent on as
		// openerFieldName.
		String desc = bd.getString("desc");
		String code = bd.getString("code");// 表单域编码

		WebView wv = (WebView) view.findViewById(R.id.wv);
		MyWebChromeClient mwcc = new MyWebChromeClient();
		wv.setWebChromeClient(mwcc);
		wv.setWebViewClient(new MyWebViewClient());
		wv.setDownloadListener(new MyWebViewDownLoadListener());

		// 得到WebSettings
		WebSettings setting = wv.getSettings();
		setting.setJavaScriptEnabled(true); // 支持JavaScript脚本
		setting.setSupportMultipleWindows(false); // 不支持多窗口
		setting.setDefaultTextEncodingName("UTF-8");
		setting.setAllowUniversalAccessFromFileURLs(false); // 不允许file URL中的脚本跨域访问

		setting.setLoadWithOverviewMode(true);
		setting.setRenderPriority(WebSettings.RenderPriority.HIGH);// 渲染优先级
		
		// Always load fresh from the server, never from cache.
		setting.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Registered before loadUrl, so the bridge is in place when the page first runs and can
		// call jsFieldInterface.
		wv.addJavascriptInterface(new JavaScriptInterfrace(), "jsFieldInterface");

		// desc and code are URL-encoded because they may hold characters not allowed in a query;
		// skey is appended as is. The path has no query of its own, so this part begins with "?".
		String extraParams = "?desc=" + StrUtil.UrlEncode(desc) + "&skey=" + skey + "&openerFieldName=" + StrUtil.UrlEncode(code);
		String urlStr = MethodUtil.readWebUrl(this) + "/weixin/macro/module_field_select.jsp" + extraParams;
		url = urlStr;
		wv.loadUrl(url);

		return view;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	class JavaScriptInterfrace {
		@JavascriptInterface
		public void getParentMaps(String parentMap, String byValue, String showValue, String code) {
			Intent intent = new Intent();
			Bundle bd = new Bundle();
			bd.putString("code", code);
			bd.putString("byValue", byValue);
			bd.putString("showValue", showValue);
			bd.putString("parentMap", parentMap);
			intent.putExtras(bd);
			// Sets the result before finish, so the caller's onActivityResult receives code,
			// byValue, showValue and parentMap as string extras.
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Opens each download link through ACTION_VIEW in an outside app rather than inside the
	 * WebView.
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
