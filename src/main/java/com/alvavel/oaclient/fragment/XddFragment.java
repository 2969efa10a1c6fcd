/*
 * Hosts a WebView that shows the server's new-message list page, with a URL built from the stored
 * web address and skey. A top-bar back button starts hidden and is shown or hidden by the page
 * through setJsValue. Back navigation, whether from the button or from the host calling
 * onKeyDownChild, first steps back through the WebView history. The fragment also keeps a list
 * path: when the arguments carry a serialized list under "xdd_ser_key", onActivityCreated binds it
 * and item clicks go to the registered MyXddListItemClick. Downloads are handed to an ACTION_VIEW
 * intent.
 */
package com.alvavel.oaclient.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.ApprovalNewsAdapter;
import com.alvavel.oaclient.bean.ApprovalNews;
import com.alvavel.oaclient.webview.MyWebChromeClient;
import com.alvavel.oaclient.webview.MyWebViewClient;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class XddFragment extends ListFragment implements MyWebChromeClient.OpenFileChooserCallBack {

	/**
	 * Set only from the arguments in onCreate; when it is null no list adapter is bound.
	 */
	private List<ApprovalNews> news;
	private ApprovalNewsAdapter newsAdapter;
	/**
	 * Called directly from onListItemClick, so it must be set before any list row is clicked.
	 */
	private MyXddListItemClick myXddListItemClick;
	private SlidingLinearLayout newsSlidingLinearLayout;
	private LinearLayout noNewsLinear;
	private Button leftBtn;
	private WebView webView;
	
	public XddFragment() {
	}

	public static interface MyXddListItemClick {
		public void xddListItem(ApprovalNews item);
	}
	
	public void setMyXddListItemClick(MyXddListItemClick myListener) {
		this.myXddListItemClick = myListener;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.fragment_xdd, container, false);
		TopBar topBar = (TopBar) v.findViewById(R.id.topbar_xdd);
		leftBtn = topBar.getLeftBtn();
		// Stays invisible until the page passes btnBackShow 1 to setJsValue.
		leftBtn.setVisibility(View.INVISIBLE);
		// 返回按钮的显示与隐藏由页面URL参数控制
		leftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		webView = (WebView) v.findViewById(R.id.wv);
		// The chrome client receives this fragment as its file-chooser callback.
		webView.setWebChromeClient(new MyWebChromeClient(this));
		webView.setWebViewClient(new MyWebViewClient());
		webView.setDownloadListener(new MyWebViewDownLoadListener());
		
		// Remote debugging of the page is turned on only on KitKat or later and only when the app
		// is built debuggable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			if (0 != (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					WebView.setWebContentsDebuggingEnabled(true);
				}
			}
		}
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);  
		settings.setSupportMultipleWindows(false);  
		settings.setDefaultTextEncodingName("UTF-8");  
		settings.setLoadWithOverviewMode(true);  
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);  
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
		// 启用数据库
		settings.setDatabaseEnabled(true);
		// 设置定位的数据库路径
		String dir = getActivity().getApplicationContext().getDir("database",  0).getPath();
		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(dir);
		// 启用DOM storage API
		settings.setDomStorageEnabled(true);
		
		// The page loads once, when the view is created; later navigation happens inside the
		// WebView.
		webView.loadUrl(loadUrlStr());  
		
		return v;
	}

	/**
	 * Steps back through page history first and finishes the activity only when the WebView has
	 * none left.
	 */
	public void goBack() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			getActivity().finish();
		}
	}
	
	public String loadUrlStr() {
		// The session key is passed as a query parameter, and refer=new marks the request as
		// coming from this screen.
		String urlstr = MethodUtil.readWebUrl(getActivity()) + "/weixin/message/msg_new_list.jsp?skey="
    								+ MethodUtil.readSkey(getActivity())+ "&refer=new";
		
		return urlstr;
	}
	
	/**
	 * 设置返回按钮是否显示
	 * @param urlParam
	 */
	public void setJsValue(String urlParam) {
		// Null, empty and the literal text "null" are ignored, leaving the button as it was.
		if(urlParam==null||"".equals(urlParam)||"null".equals(urlParam)){
			return ;
		}
		try {
			JSONObject urlObject = new JSONObject(urlParam);
			// {"btnBackShow":1} shows the button, any other integer hides it, and a missing key
			// changes nothing; invalid JSON or a non-integer value lands in the catch with
			// visibility unchanged.
			if(urlObject.has("btnBackShow")){
				if(urlObject.getInt("btnBackShow") == 1){
					// 显示，能点击
					leftBtn.setVisibility(View.VISIBLE);
				} else {
					// 隐藏，不能点击
					leftBtn.setVisibility(View.INVISIBLE);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (news != null) {
			newsAdapter = new ApprovalNewsAdapter(getActivity(), news);
			setListAdapter(newsAdapter);
		}
	}
	
	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		// The position indexes news directly, in the order the adapter received it.
		myXddListItemClick.xddListItem(news.get(position));
		super.onListItemClick(listView, view, position, id);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle=getArguments();
		if(bundle!=null){
			news=(List<ApprovalNews>) bundle.getSerializable("xdd_ser_key");
		}
	}
	
	/** 嵌入activity中的fragment回退键事件处理 */
	public boolean onKeyDownChild(int keyCode, KeyEvent event) {
		// Returns true only for a back key press while the WebView has history; otherwise it
		// returns false so the host handles the key, and unlike goBack it never finishes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}
		return false;
	}

	@Override
	public void openFileChooserCallBack(ValueCallback<Uri> uploadMsg,
			String acceptType) {
		
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@Override
	public boolean openFileChooserCallBackAndroid5(WebView webView,
			ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
		return true;
	}
	
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long length) {
			// The download URL is opened by whichever app handles ACTION_VIEW for it; the user
			// agent, disposition, MIME type and length are not used.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
			 startActivity(intent);
		}
	}
}
