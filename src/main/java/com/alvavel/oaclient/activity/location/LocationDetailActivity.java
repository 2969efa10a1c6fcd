/*
 * Shows one saved location. The id, address, attachment name and size arrive as extras from
 * LocationListActivity. The server's map page for that id is loaded into a WebView, and a one-row
 * attachment list is built when an attachment name is given. The back button reopens the list in
 * the same flag mode and closes this screen.
 */
package com.alvavel.oaclient.activity.location;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.ui.widget.Utility;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.file.FileCaseAttachAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Files;

import java.util.ArrayList;
import java.util.List;

public class LocationDetailActivity extends BaseActivity {

    /**
     * Mode received from the list screen. It is only carried back to LocationListActivity on back,
     * so the list reopens with the same title and the same flag request parameter.
     */
    private int flag = 0;

    private TopBar topbar_loaction_detail;
    private Button leftBtnBack;
    private String url;
    private ListView attachmentList;
    public View getView() {
        View superView = LayoutInflater.from(this).inflate(R.layout.activity_location_detail, null);
        flag = getIntent().getIntExtra("flag",0);

        WebView wv = (WebView) superView.findViewById(R.id.wv);
        TextView address = (TextView) superView.findViewById(R.id.address);
        topbar_loaction_detail = (TopBar) superView.findViewById(R.id.topbar_loaction_detail);
        leftBtnBack = topbar_loaction_detail.getLeftBtn();
        leftBtnBack.setOnClickListener(this);
        Intent intent = getIntent();
        String id = intent.getStringExtra("id");
        String diskName = intent.getStringExtra("diskName");
        String fileSize = intent.getStringExtra("fileSize");
        String addressS = intent.getStringExtra("address");
        address.setText(addressS);
        String webUrl = MethodUtil.readWebUrl(this);
        // The location id is the only query parameter of the map page, placed under the web root
        // read from settings.
        url = webUrl+"/public/android_do/location_map_bd.jsp?id="+id;
        //支持javascript 这个设置是重点
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        // 设置可以支持缩放
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        //加载地址
        wv.loadUrl(url);


        attachmentList = (ListView) superView.findViewById(R.id.attach);
        attachmentList.setFocusable(false);
        attachmentList.setFocusableInTouchMode(false);

        // A blank name means no attachment. A missing extra gives null, which also passes this
        // check and builds a row with a null name.
        if(!"".equals(diskName)){
            FileCaseAttachAdapter adapter = new FileCaseAttachAdapter(LocationDetailActivity.this);
            List<Files> list = new ArrayList<Files>();
            Files files = new Files();
            files.setName(diskName);
            files.setSize(fileSize);
            // Unlike the map URL, the file link is kept as a relative path without the web root.
            // The same id selects the file.
            String fileUrl = "public/android_do/location_getfile.jsp?id="+id;
            files.setUrl(fileUrl);
            list.add(files);
            adapter.setData(list);
            attachmentList.setAdapter(adapter);
        }
        new Utility().setListViewHeightBasedOnChildren(attachmentList);

        return superView;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if ( v == leftBtnBack ){
            Intent intent = new Intent(this, LocationListActivity.class);
            intent.putExtra("flag",flag);
            startActivity(intent);
            finish();
        }
    }




}
