/*
 * Shows one saved sign-in from the values in its launch intent. The address appears as text, and a
 * WebView loads the server's map page for the record id. When diskName is not empty, a single
 * attachment row points at the record's file on the server. The top-bar back button returns to
 * LocationListActivity and finishes this screen.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.AttachAdapter;
import com.alvavel.oaclient.bean.Files;
import com.alvavel.oaclient.util.SessionUtil;
import com.alvavel.oaclient.view.ListViewHelper;

import java.util.ArrayList;
import java.util.List;

public class LocationDetailActivity extends BaseActivity {
	private TopBar topBar;
	private ImageButton leftButton;
	private ListView attachListView;
	private String mapUrl;

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v == leftButton) {
			Intent intent = new Intent(LocationDetailActivity.this,
					LocationListActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public View createView() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View rootView = inflater.inflate(R.layout.activity_location_detail,
				null);
		WebView webview = (WebView) rootView.findViewById(R.id.wv);
		TextView mAddress = (TextView) rootView.findViewById(R.id.address);
		topBar = (TopBar) rootView.findViewById(R.id.topbar_loaction_detail);
		leftButton = topBar.getLeftBtn();
		leftButton.setOnClickListener(this);
		// The four extras come from the launching screen; id selects both the map page and the
		// attachment download.
		Intent intent = this.getIntent();
		String id = intent.getStringExtra("id");
		String diskName = intent.getStringExtra("diskName");
		String fileSize = intent.getStringExtra("fileSize");

		String address = intent.getStringExtra("address");
		mAddress.setText(address);
		mapUrl = SessionUtil.getServerUrl(this)
				+ "/public/android_do/location_map_bd.jsp?id=" + id;
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true); // 支持JS
		// Wide viewport with overview mode fits the whole page into the view at first, and the
		// built-in zoom controls let the user enlarge it.
		webSettings.setUseWideViewPort(true); // 显示全图
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setBuiltInZoomControls(true); // 使网页支持缩放
		webview.loadUrl(mapUrl);
		attachListView = (ListView) rootView.findViewById(R.id.attach);
		attachListView.setFocusable(false);
		attachListView.setFocusableInTouchMode(false);
		// A null diskName also passes this test, because only the empty string is excluded, and it
		// gives a row with a null name.
		if (!"".equals(diskName)) {// 有附件

			AttachAdapter attAdapter = new AttachAdapter(this);

			List<Files> files = new ArrayList<Files>();
			Files f = new Files();
			f.setName(diskName);
			f.setSize(fileSize);
			// The attachment entry carries the file name, size and a download path built from the
			// same record id as the map.
			f.setUrl("public/android_do/location_getfile.jsp?id=" + id);
			files.add(f);
			attAdapter.setData(files);
			attachListView.setAdapter(attAdapter);

		}
		ListViewHelper helper = new ListViewHelper();
		helper.apply(attachListView);
		return rootView;
	}

}
