/*
 * Shows a paged network-disk listing of folders and files fetched from the server, and lets the
 * user open folders, go back up, upload, download, view and delete files. Every listing goes
 * through getData, which posts dirCode, currentPage and pageSize and appends folders (page 1 only)
 * and then files to netDisks, the list the adapter shows. Opening a folder, going back, uploading,
 * deleting and pull-to-refresh each clear netDisks and reset currentPage and attTotal before
 * calling getData, so the list is rebuilt from page 1. Load-more instead advances currentPage
 * while attTotal is below total. Each request repeats itself when the server answers -2 and
 * getSkeyFromService returns true.
 */
package com.alvavel.oaclient.activity.netdisk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.file.FileUtil;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpFileDownTool;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.bpa.ui.widget.SlidingLinearLayout;
import com.alvavel.bpa.ui.widget.autoload.XListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.MainXdbActivity;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.adapter.netdisk.NetDiskAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.NetDisk;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Title: NetDiskListActivity.java
 * @Package com.alvavel.oaclient.activity.netdisk
 * @Description: 网络硬盘
 */
public class NetDiskListActivity extends BaseActivity {
    private TopBar topbar_netdisk_list;
    private XListView netDiskListView;
    private TextView title;
    private NetDiskAdapter netDiskAdapter;
    private SlidingLinearLayout datas_linear;
    private LinearLayout no_data_linear;

    private Map<String, Object> resultMap;
    /**
     * Backing list shared with the adapter: folders from page 1 come first, then files in page
     * order. It is cleared and refilled in place, never replaced, so the adapter always sees the
     * same list.
     */
    private List<NetDisk> netDisks;
    /**
     * Used only to delay pull-to-refresh and load-more work by 2000 ms.
     */
    private Handler mHandler;

    //页码
    private int currentPage = 1;
    /**
     * Sent as pagesize on every list request.
     */
    private static int pageSize = 10;
    //顶部栏
    private Button leftBtnBack;
    private Button rightBtnUpload;
    /**
     * 'root' marks the top level. getData and uploadFile send it as an empty dircode, and send any
     * other value as it is.
     */
    private String dirCode = "root";//当前为根目录
    /**
     * Maps a folder code to 'parentCode,parentName', written when a folder is opened and read by
     * backAction. For example, opening folder 42 from the top level stores 42 -> 'root,' plus the
     * netdisk title. The root entry itself uses -1 as its parent code.
     */
    private HashMap<String, String> parentMaps = new HashMap<String, String>();
    private String dirName = "";
    private int total = 0;//服务器上数据总个数
    /**
     * Counts only files loaded so far, not folders, and is compared with total in onLoadMore.
     */
    private int attTotal = 0;//已加载的文件个数
    /**
     * Local name of the most recently started download, read by myHandler when a download reports
     * back.
     */
    private String downName;
    private Map<String, String> uploadMap;

    /**
     * findViewById must run before setListener, because setListener uses the buttons and list view
     * that findViewById assigns.
     */
    @Override
    public View getView() {
        View view = getLayoutInflater().inflate(R.layout.activity_netdisk_list, null);
        findViewById(view);
        setListener();
        return view;
    }

    /**
     * 加载布局，初始化数据
     */
    private void findViewById(View view) {
        // Seeds the root entry of parentMaps with the netdisk string resource as its display name.
        dirName = getResources().getString(R.string.netdisk);
        parentMaps.put(dirCode, "-1," + dirName);
        // 初始化控件
        netDiskListView = (XListView) view.findViewById(R.id.netdisk_mylist);
        mHandler = new Handler();
        // This activity is the list listener, so the two pull gestures land in onRefresh and
        // onLoadMore.
        netDiskListView.setPullLoadEnable(true);
        netDiskListView.setPullRefreshEnable(true);
        netDiskListView.setXListViewListener(this);
        //上部bar
        topbar_netdisk_list = (TopBar) view.findViewById(R.id.topbar_netdisk_list);
        leftBtnBack = topbar_netdisk_list.getLeftBtn();
        rightBtnUpload = topbar_netdisk_list.getRightBtn();
        title = topbar_netdisk_list.getTitle();
        //数据为空
        no_data_linear = (LinearLayout) view.findViewById(R.id.netdisk_nodate_linear);
        //数据不空
        datas_linear = (SlidingLinearLayout) view.findViewById(R.id.netdisk_list_linear);
        // netDisks is created only once, so the adapter below and every later clear share the same
        // list.
        if (netDisks == null) {
            netDisks = new ArrayList<NetDisk>();
        }
        //列表Adapter
        netDiskAdapter = new NetDiskAdapter(this, netDisks);
        netDiskListView.setAdapter(netDiskAdapter);
        // First request: at this point dirCode is 'root' and currentPage is 1.
        getData();
    }

    /**
     * 获取数据
     */
    private void getData() {
        // Requests one page of the current folder and appends it to netDisks. It never clears the
        // list, so a caller that wants a fresh view must first clear netDisks and reset
        // currentPage and attTotal.
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(this));
        if(dirCode.equals("root")){
            params.put("dircode", "");
        }else {
            params.put("dircode", dirCode);
        }
        params.put("pagenum", String.valueOf(currentPage));
        params.put("pagesize", String.valueOf(pageSize));

        HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/netdisk/getlist?", params, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response != null) {
                        if (!response.isNull("res")) {
                            int result = response.getInt("res");
                            if (result == 0) {
                                // total is read only on success and is overwritten on every
                                // page.
                                total = response.getInt("total");
                                JSONObject res= response.getJSONObject("result");
                                //把json字符串转换成bean
                                Type type = new TypeToken<List<NetDisk>>() {}.getType();
                                Gson gson=new Gson();
                                // Folders are added only on page 1, so paging through a folder
                                // does not repeat them. They are flagged as folds, which
                                // onItemClick uses to tell folders from files.
                                if (!res.isNull("categorys")) {//仅第1页获取分类
                                    if (currentPage == 1) {
                                        List<NetDisk> netDiskCategory = gson.fromJson(res.getJSONArray("categorys").toString(), type);
                                        if (netDiskCategory != null && netDiskCategory.size() > 0) {
                                            for (int i = 0; i < netDiskCategory.size(); i++) {
                                                netDiskCategory.get(i).setIsFold(true);
                                            }
                                            //最前面放分类
                                            netDisks.addAll(netDiskCategory);
                                        }
                                    }
                                }
                                if (!res.isNull("files")) {
                                    List<NetDisk> netDiskFiles = gson.fromJson(res.getJSONArray("files").toString(), type);
                                    if (netDiskFiles != null && netDiskFiles.size() > 0) {
                                        // Only files advance attTotal. For example, page 1 with 3
                                        // folders and 10 files leaves attTotal at 10 and netDisks
                                        // at 13 rows.
                                        attTotal = attTotal + netDiskFiles.size();
                                        //再放文件
                                        netDisks.addAll(netDiskFiles);
                                    }
                                }
                                // The empty view shows only when nothing at all, neither folders
                                // nor files, has loaded.
                                if (netDisks != null && netDisks.size() > 0) {
                                    no_data_linear.setVisibility(View.GONE);
                                    datas_linear.setVisibility(View.VISIBLE);
                                }else{
                                    no_data_linear.setVisibility(View.VISIBLE);
                                    datas_linear.setVisibility(View.GONE);
                                }
                                netDiskAdapter.notifyDataSetChanged();
                            } else if (result == -1) {
                                ToastUtil.showShortMessage(NetDiskListActivity.this, getResources().getString(R.string.request_failure));
                            } else if (result == -2) {
                                // On -2 a new skey is fetched, and the same page is requested
                                // again only if that returns true. Result codes other than 0, -1
                                // and -2 are ignored.
                                if (MethodUtil.getSkeyFromService(NetDiskListActivity.this)) {
                                    getData();
                                }
                            }
                        }
                    } else {
                        ToastUtil.showShortMessage(NetDiskListActivity.this, getResources().getString(R.string.request_failure));
                    }
                } catch (Exception e) {
                    // Errors are only logged, so any rows added before the exception stay in
                    // netDisks.
                    MyLogger.getLogger(NetDiskListActivity.class.getName()).e(e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // Undoes the increment made by onLoadMore, so the next load-more asks for the same
                // page again. Page 1 is never decremented.
                if (currentPage > 1) {
                    currentPage--;
                }
                ToastUtil.showShortMessage(NetDiskListActivity.this, getResources().getString(R.string.request_failure));
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key walks up one folder or leaves the netdisk, the same as the top-bar back
        // button.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            backAction();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Request code 0 is what onActivityResult matches to start an upload.
        if (v == rightBtnUpload) {
            Intent fileIntent = new Intent(NetDiskListActivity.this, FileBrowserListActivity.class);
            startActivityForResult(fileIntent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code and a non-null Intent are checked. The picked path arrives as the
        // filepath extra.
        if (requestCode == 0 && data != null) {
            String filePath = data.getStringExtra("filepath");
            if (filePath != null && !"".equals(filePath)) {
                uploadFile(filePath, dirCode);
            } else {
                Toast.makeText(NetDiskListActivity.this, "文件路径获取失败 ！", Toast.LENGTH_SHORT).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 上传文件
     *
     * @param filePath
     */
    private void uploadFile(final String filePath, final String dircode) {
        // Posts the file under the upload field to the folder held in dirCode. On success it
        // reloads the listing from page 1, so the new file appears.
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(this));
        if(dirCode.equals("root")){
            params.put("dircode", "");
        }else {
            params.put("dircode", dirCode);
        }
        try {
            // RequestParams.put with a File throws FileNotFoundException when the path does not
            // exist, so the upload stops here with a toast.
            params.put("upload", new File(filePath));
        } catch (FileNotFoundException e) {
            ToastUtil.showShortMessage(NetDiskListActivity.this, "文件不存在!");
            MyLogger.getLogger(NetDiskListActivity.class.getName()).e(e.getMessage());
            return;
        }
        HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/netdisk/upload", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response != null) {
                        if (!response.isNull("res")) {
                            int result = response.getInt("res");
                            if (result == 0) {
                                ToastUtil.showShortMessage(NetDiskListActivity.this, "上传成功！");
                                netDisks.clear();
                                currentPage = 1;
                                attTotal = 0;
                                getData();
                            } else if (result == -1) {
                                ToastUtil.showShortMessage(NetDiskListActivity.this, getResources().getString(R.string.request_failure));
                            } else if (result == -2) {
                                if (MethodUtil.getSkeyFromService(NetDiskListActivity.this)) {
                                    // Retries the whole upload with the same path once the skey
                                    // has been renewed.
                                    uploadFile(filePath, dircode);
                                }
                            }
                        }
                    } else {
                        ToastUtil.showShortMessage(NetDiskListActivity.this, getResources().getString(R.string.request_failure));
                    }
                } catch (Exception e) {
                    MyLogger.getLogger(NetDiskListActivity.class.getName()).e(String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                ToastUtil.showShortMessage(NetDiskListActivity.this, getResources().getString(R.string.request_failure));
            }
        });
    }

    /**
     * 设置监听事件
     */
    private void setListener() {
        leftBtnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                backAction();
            }
        });
        rightBtnUpload.setOnClickListener(this);
        //点击分类进入目录，点击附件弹出操作菜单
        netDiskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list's row positions run one ahead of netDisks, so row 1 is netDisks[0].
                final int pos = position - 1;
                final NetDisk netDisk = netDisks.get(pos);
                if (netDisk.isFold()) {//分类
                    // The parent is recorded before dirCode and dirName are overwritten, because
                    // backAction needs the old pair.
                    parentMaps.put(netDisk.getId(), dirCode + "," + dirName);
                    dirCode = netDisk.getId();
                    dirName = netDisk.getTitle();
                    title.setText(StrUtil.getNullStr(dirName));
                    //清除之前的数据
                    netDisks.clear();
                    currentPage = 1;
                    attTotal = 0;
                    getData();
                } else {//附件
                    final String[] titles = {"下载", "删除"};
                    // The local copy is named after the last path segment of the title, inside the
                    // directory FileUtil.createNewFile returns. Whether that file exists decides
                    // if 查看 is offered.
                    final String localName = localFileName(netDisk.getTitle());
                    File file = new File(FileUtil.createNewFile() + localName);
                    if (file.exists()) {
                        // With a local copy present, the menu becomes 查看, 下载, 删除. titles is reused
                        // here only to build that array.
                        titles[0] = "查看";
                        titles[1] = "下载";
                        final String[] finalTitles = {titles[0], titles[1], "删除"};
                        new AlertDialog.Builder(NetDiskListActivity.this).setItems(finalTitles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Actions are matched by label text, not by index, because the two
                                // menus order their items differently.
                                if (finalTitles[which].equals("查看")) {
                                    Intent intent = new Intent(NetDiskListActivity.this, FileOpenActivity.class);
                                    intent.putExtra("fileName", FileUtil.createNewFile() + localName);
                                    startActivity(intent);
                                } else if (finalTitles[which].equals("下载")) { // 调用下载线程，连接url，下载文件
                                    Toast.makeText(NetDiskListActivity.this, "正在下载此文件，文件下载存放的地址是/sdcard/" + FileUtil.getDataDir(), Toast.LENGTH_LONG).show();
                                    // 显示下载进度的progressdialog
                                    ProgressDialog progressdialog = new ProgressDialog(NetDiskListActivity.this);
                                    progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressdialog.setMessage("正在下载");
                                    progressdialog.show();
                                    // 连接url，服务器地址根据实际需求存放地址URL，只要能用浏览器下载就可以下载文件下载
                                    String downFileUrl = MethodUtil.readWebUrl(NetDiskListActivity.this) + "/" + netDisk.getUrl() + "&skey=" + MethodUtil.readSkey(NetDiskListActivity.this);
                                    Log.e("net disk", "url:" + netDisk.getUrl());
                                    // downName is set before the thread starts, so myHandler can
                                    // open this file when it reports success.
                                    downName = localName;
                                    // The download thread writes into the FileUtil.createNewFile
                                    // directory, drives progressdialog and reports its outcome to
                                    // myHandler.
                                    HttpFileDownTool fetcher = new HttpFileDownTool(downFileUrl, FileUtil.createNewFile(), localName, myHandler, progressdialog);
                                    fetcher.start();
                                } else if (finalTitles[which].endsWith("删除")) {
                                    // Delete asks for confirmation first. pos is the netDisks
                                    // index at the time of the tap.
                                    showDeleteDialog(pos);
                                }
                            }
                        }).create().show();
                    } else {
                        // Without a local copy, only 下载 and 删除 are offered. The branches repeat
                        // the download steps above.
                        new AlertDialog.Builder(NetDiskListActivity.this).setItems(titles, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (titles[which].equals("下载")) { // 调用下载线程，连接url，下载文件
                                    Toast.makeText(NetDiskListActivity.this, "正在下载此文件，文件下载存放的地址是/sdcard/" + FileUtil.getDataDir(), Toast.LENGTH_LONG).show();
                                    // 显示下载进度的progressdialog
                                    ProgressDialog progressdialog = new ProgressDialog(NetDiskListActivity.this);
                                    progressdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                    progressdialog.setMessage("正在下载");
                                    progressdialog.show();
                                    // 连接url，服务器地址根据实际需求存放地址URL，只要能用浏览器下载就可以下载文件下载
                                    String downFileUrl = MethodUtil.readWebUrl(NetDiskListActivity.this) + "/" + netDisk.getUrl() + "&skey=" + MethodUtil.readSkey(NetDiskListActivity.this);
                                    Log.e("net disk", "url:" + netDisk.getUrl());
                                    downName = localName;
                                    HttpFileDownTool fetcher = new HttpFileDownTool(downFileUrl, FileUtil.createNewFile(), localName, myHandler, progressdialog);
                                    fetcher.start();
                                } else if (titles[which].endsWith("删除")) {
                                    showDeleteDialog(pos);
                                }
                            }
                        }).create().show();
                    }
                }
            }
        });
    }

    /**
     * Keeps only the last path segment of a title, so 'a/b/report.doc' gives 'report.doc'. A null
     * title gives null.
     */
    private static String localFileName(String title) {
        if (title == null) {
            return null;
        }
        return new File(title).getName();
    }

    /**
     * Receives the download thread's result messages. On success it opens the file named by
     * downName, which is whichever download was started last.
     */
    public Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) { // 根据各个线程返回的状态来处理结果
            super.handleMessage(msg);
            if (msg.what == Constant.DOWNLOAD_FILE_SUCESS) {
                Toast.makeText(NetDiskListActivity.this, "文件下载成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(NetDiskListActivity.this, FileOpenActivity.class);
                intent.putExtra("fileName", FileUtil.createNewFile() + downName);
                startActivity(intent);
            } else if (msg.what == Constant.DOWNLOAD_FILE_ERROR) {
                Toast.makeText(NetDiskListActivity.this, "文件下载失败", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * 删除附件数据接口
     */
    private void deleteData(final int pos) {
        // Sends the item's doc_id, and its id as attach_id. The item is read from netDisks by
        // index each time the request is built, including on a retry, so pos must still point at
        // the tapped row.
        final NetDisk netDisk = netDisks.get(pos);
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(this));
        params.put("doc_id", netDisk.getDoc_id());
        params.put("attach_id", netDisk.getId());
        HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/netdisk/delete?", params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    if (response != null) {
                        if (!response.isNull("res")) {
                            int result = response.getInt("res");
                            String msg = response.optString("msg");
                            if (result == 0) {
                                // Reloads from page 1 on success, so the server pages line up
                                // with the counters again.
                                netDisks.clear();
                                // The adapter is told at once, so the cleared list shows while the
                                // reload is in flight.
                                netDiskAdapter.notifyDataSetChanged();
                                ToastUtil.showShortMessage(NetDiskListActivity.this, getResources().getString(R.string.delete_success));
                                currentPage = 1;
                                attTotal = 0;
                                getData();
                            } else if (result == -1) {
                                // On -1 the server's own msg text is shown instead of the generic
                                // failure text.
                                ToastUtil.showShortMessage(NetDiskListActivity.this, msg);
                            } else if (result == -2) {
                                if (MethodUtil.getSkeyFromService(NetDiskListActivity.this)) {
                                    deleteData(pos);
                                }
                            }
                        }
                    } else {
                        ToastUtil.showShortMessage(NetDiskListActivity.this, getResources().getString(R.string.request_failure));
                    }
                } catch (Exception e) {
                    MyLogger.getLogger(NetDiskListActivity.class.getName()).e(e.getMessage());
                }
            }

            @Override
            public void onFailure(Throwable error) {
                ToastUtil.showShortMessage(NetDiskListActivity.this, getResources().getString(R.string.request_failure));
            }
        });
    }

    /**
     * 删除弹窗
     */
    private void showDeleteDialog(final int pos) {
        // Both buttons dismiss the dialog first, and only the positive button goes on to call
        // deleteData.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setEdit(false);
        builder.setTitle("提示");
        builder.setMessage("您确定要删除文件吗?");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteData(pos);
            }
        });
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }


    /**
     * 下拉刷新和上拉加载。
     */
    private void onLoad() {
        // Stops both pull indicators and sets the refresh label. It does not wait for any request.
        netDiskListView.stopRefresh();
        netDiskListView.stopLoadMore();
        netDiskListView.setRefreshTime("刚刚");
    }

    /* (non-Javadoc)
     * @see com.alvavel.bpa.ui.widget.autoload.XListView.IXListViewListener#onRefresh()
     */
    @Override
    public void onRefresh() {
        // After a 2000 ms delay, it resets paging, clears the list and requests page 1. onLoad
        // runs right after the request is sent, before its response arrives.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                currentPage = 1;
                attTotal = 0;
                netDisks.clear();
                netDiskAdapter.notifyDataSetChanged();
                getData();
                onLoad();
            }
        }, 2000);
    }

    /* (non-Javadoc)
     * @see com.alvavel.bpa.ui.widget.autoload.XListView.IXListViewListener#onLoadMore()
     */
    @Override
    public void onLoadMore() {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The next page loads only while fewer files than total have loaded. For example,
                // total 25 with pageSize 10 loads pages 2 and 3 (attTotal 20, then 25), then
                // stops.
                if (attTotal < total) {
                    currentPage++;
                    getData();
                }
                onLoad();
            }
        }, 2000);
    }

    /**
     * At the top level it opens MainXdbActivity and finishes. Inside a folder it restores the
     * parent code and name from parentMaps and reloads the parent from page 1.
     */
    public void backAction() {
        if (dirCode.equals("root")) {
            Intent intent = new Intent(NetDiskListActivity.this, MainXdbActivity.class);
            startActivity(intent);
            finish();
        } else {
            // The lookup only works for codes entered through onItemClick, which records the
            // parent first. The split stops at the first comma, so a name containing a comma
            // stays whole.
            String code = parentMaps.get(dirCode);
            String[] codes = code.split(",", 2);
            // A stored value without a comma splits into one part, which leaves the current folder
            // unchanged.
            if(codes!=null && codes.length==2) {
                title.setText(codes[1]);
                dirName = codes[1];
                dirCode = codes[0];
                //清除之前的数据
                netDisks.clear();
                attTotal = 0;
                currentPage = 1;
                getData();
            }
        }
    }
}
