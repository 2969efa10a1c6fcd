/*
 * Opens the nested-sheet selection page for a form's macro control in a WebView, and relays sums
 * computed by the page to the rest of the app by broadcast. getView reads code, desc, flowId,
 * actionId and isEditable from the extras, and parses desc as JSON to get the destination and
 * source form codes. It then builds the query and loads nest_sheet_select.jsp with a bridge named
 * nestSheetInterface. If desc does not parse, or lacks either key, the stack trace is printed and
 * the view is returned with no page loaded. The back key finishes; downloads go to an outside app.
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

import org.json.JSONException;
import org.json.JSONObject;

public class NestViewActivity extends BaseActivity {
	/**
	 * Holds the address last loaded; set only when desc parses.
	 */
	private String url = null;

	@Override
	public View getView() {
		View view = LayoutInflater.from(this).inflate(R.layout.activity_nest_view, null);

		Bundle bd = getIntent().getExtras();

		String skey = MethodUtil.readSkey(NestViewActivity.this);
		String code = bd.getString("code");
		String desc = bd.getString("desc");

		// desc goes through StrUtil.decodeJSON before parsing.
		desc = StrUtil.decodeJSON(desc);

		JSONObject json;
		try {
			json = new JSONObject(desc);
			// getString throws JSONException when the key is missing, so both destForm and
			// sourceForm must be present or nothing is loaded.
			String destForm = json.getString("destForm");// 目标表单编码
			String sourceForm = json.getString("sourceForm");// 来源表单编码（即宏控件所在表单编码）
			String flowId = bd.getString("flowId");
			String actionId = bd.getString("actionId");
			// getBoolean returns false when the extra is absent, so isEditable=false is then sent.
			boolean isEditable = bd.getBoolean("isEditable");

			WebView wv = (WebView) view.findViewById(R.id.wv);
			// Every string value except skey is URL-encoded; isEditable is written as "true" or
			// "false". The path ends with "?", so skey comes first.
			String extraParams = "skey=" + skey + "&code=" + StrUtil.UrlEncode(code) + "&flowId=" + StrUtil.UrlEncode(flowId)
					+ "&actionId=" + StrUtil.UrlEncode(actionId) + "&dFormCode=" + StrUtil.UrlEncode(destForm)
					+ "&sFormCode=" + StrUtil.UrlEncode(sourceForm) + "&isEditable=" + isEditable;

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
			setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			// Registered before loadUrl, so page script can reach nestSheetInterface as soon as it
			// runs.
			wv.addJavascriptInterface(new JavaScriptInterfrace(), "nestSheetInterface");

			url = MethodUtil.readWebUrl(this) + "/weixin/macro/nest_sheet_select.jsp?" + extraParams;
			wv.loadUrl(url);
		} catch (JSONException e) {
			// On a parse failure, only the stack trace records it; the screen stays blank.
			e.printStackTrace();
		}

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
		public void calculateNestSheet(String nsSumValue) {
			Intent intent = new Intent("calculate_nest_sheet");
			intent.putExtra("nest_sheet_sum", nsSumValue);
			sendBroadcast(intent);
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
