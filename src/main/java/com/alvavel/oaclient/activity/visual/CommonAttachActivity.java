/*
 * Shows the attachments passed in through the intent, lets the user delete entries, opens files
 * already saved locally and downloads the rest through the system DownloadManager, then returns
 * the edited list as the result. The handler is given to the adapter; a what=0 message carrying
 * fileid and fileposition starts downloadFile, which enqueues the request, records download id to
 * list position in downloadIds and posts a first status through updateView. Status reaches the
 * rows as what=3 messages from two sources: the content observer, through updateData for
 * unfinished downloads, and CompleteReceiver, through updateView once a download ends.
 * deleteAttachs keeps the recorded positions in line with the list. getView must run first,
 * because it reads the extras and creates the handler, the adapter and the download hooks.
 */
package com.alvavel.oaclient.activity.visual;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.file.OpenFiles;
import com.alvavel.bpa.commonutils.others.DownloadManagerPro;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.MyListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.visual.CommonAttachAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.visual.Attachment;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CommonAttachActivity extends BaseActivity implements CommonAttachAdapter.IdeleteAttClicklistener {

    /** 1B:1Byte=8Bit */
    public static final int KB_2_BYTE = 1024;
    /**
     * 1024 * 1024 = 1048576 bytes.
     */
    public static final int MB_2_BYTE = KB_2_BYTE * KB_2_BYTE;

    private Bundle bundles;
    /**
     * Read from the extras with a default of 0.
     */
    private int fileType;
    private TopBar visual_attach_topbar;
    private Button btn_comfirm;
    private Button leftBtn;
    private List<Attachment> attachs;
    /**
     * Filled in getView with the attachments as they arrived.
     */
    private List<Attachment> oldAttachs;
    private CommonAttachAdapter visualAttachAdapter;
    private MyListView visualAttachListView;
    private Intent intent;
    /**
     * Defaults to 8888 when the extra is absent, which hides the confirm button.
     */
    private int opType;
    private String upfilePath;
    public Handler handler = null;
    /**
     * Up to two decimals with no trailing zeros, so 1.5 prints as "1.5" and 2.0 as "2".
     */
    static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat(
            "0.##");
    private String url;
    /**
     * Id of the most recently enqueued download.
     */
    private long downloadId = 0;
    private DownloadManager downloadManager;
    private DownloadManagerPro downloadManagerPro;
    private CompleteReceiver completeReceiver;
    private DownloadChangeObserver downloadObserver;
    /**
     * Maps each enqueued download id to its row position, stored as a string; deleteAttachs shifts
     * these so they stay aligned with attachs.
     */
    private HashMap<Long, String> downloadIds = new HashMap<Long, String>();

    /**
     * These three point at the views of the row most recently refreshed by a what=3 message.
     */
    public Button dButton;
    public TextView filename;
    public ProgressBar downloadProgress;

    @Override
    public View getView() {
        View mContentView = this.getLayoutInflater().inflate(
                R.layout.activity_common_attach, null);
        if (oldAttachs == null)
            oldAttachs = new ArrayList<Attachment>();
        intent = this.getIntent();
        bundles = intent.getExtras();
        fileType = bundles.getInt("fileType", 0);

        opType = bundles.getInt("opType", 8888);

        // Only type 0 sets the download endpoint and the local folder; for any other type both
        // stay null.
        if (fileType == 0) {
            url = "/public/visual/common_getfile.jsp";
            upfilePath = "139cloudoa/upfile/workLog/";
        }

        // The same list object goes to the adapter, is edited in place by deletions and is handed
        // back on confirm.
        attachs = (ArrayList<Attachment>) bundles
                .getSerializable("intent_attachs_key");
        oldAttachs.addAll(attachs);
        // Runs after opType, upfilePath and attachs are set, because it reads all three.
        findViewById(mContentView);
        setListener();
        return mContentView;
    }

    @Override
    public void onClick(View v) {
        // Tags are set in findViewById: 1 for the top-bar left button, 9 for confirm.
        int tag = (Integer) v.getTag();
        switch (tag) {
            case 1:
                backAction();
                break;

            case 9:
                // The current list goes back in the same intent that launched this activity, with
                // RESULT_OK.
                Bundle bundle = new Bundle();
                bundle.putSerializable("intent_attachs_key", (Serializable) attachs);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            default:
                break;
        }
        // Every click, routed or not, also reaches the base class.
        super.onClick(v);
    }

    private void findViewById(View mContentView) {

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Starts a download for the row whose id and position the message carries.
                    case 0:
                        Bundle args = msg.getData();
                        int fileId = args.getInt("fileid");
                        int filePosition = args.getInt("fileposition");
                        downloadFile(fileId, filePosition, url);
                        break;

                    case 3: // 数据更新
                        args = msg.getData();
                        // bytes0, bytes1 and bytes2 are the downloaded bytes, the total bytes and
                        // the DownloadManager status, as packed by updateView and updateData.
                        int bytesStatus = (Integer) args.get("bytes2");
                        int childCount = visualAttachListView.getChildCount();
                        // Converts the list position into a child index among visible rows, e.g.
                        // position 7 with first visible 5 gives child 2.
                        int index = Integer.parseInt(args.getString("position"))
                                - visualAttachListView.getFirstVisiblePosition();
                        final View view1 = visualAttachListView.getChildAt(index);
                        // A row scrolled out of view has no child, so its update is dropped.
                        if (view1 == null) {
                            break;
                        }
                        dButton = (Button) view1.findViewById(R.id.operateBtn);
                        // The row's button is blanked and made unclickable once its download has a
                        // status.
                        dButton.setBackgroundResource(R.color.transparent);
                        dButton.setClickable(false);
                        filename = (TextView) view1
                                .findViewById(R.id.filelist_item_filename);
                        downloadProgress = (ProgressBar) view1
                                .findViewById(R.id.received_progress);
                        // While pending, running or paused, the name moves to the top to make room
                        // for the bar. Any other status hides the bar, and a successful one shows
                        // the upload_success message.
                        if (isDownloading(bytesStatus)) {
                            filename.setGravity(Gravity.TOP);
                            downloadProgress.setMax(args.getInt("bytes1"));
                            downloadProgress.setProgress(args.getInt("bytes0"));

                        } else {
                            filename.setGravity(Gravity.CENTER_VERTICAL);
                            downloadProgress.setVisibility(View.GONE);
                            downloadProgress.setMax(0);
                            downloadProgress.setProgress(0);
                            visualAttachAdapter.notifyDataSetChanged();
                            if (bytesStatus == DownloadManager.STATUS_SUCCESSFUL) {
                                ToastUtil.showShortMessage(CommonAttachActivity.this,
                                        getResources().getString(R.string.upload_success));
                            }
                        }
                        break;
                }
            }
        };

        // The tags set here are what onClick switches on.
        btn_comfirm = (Button) mContentView.findViewById(R.id.btn_comfirm);
        btn_comfirm.setOnClickListener(this);
        btn_comfirm.setTag(9);

        visual_attach_topbar = (TopBar) mContentView.findViewById(R.id.attach_topbar);
        leftBtn = visual_attach_topbar.getLeftBtn();
        leftBtn.setOnClickListener(this);
        leftBtn.setTag(1);

        visualAttachListView = (MyListView) mContentView
                .findViewById(R.id.visual_attachs);
        if (attachs == null) {
            attachs = new ArrayList<Attachment>();
        }

        // 8888 marks a view-only list, so there is nothing to confirm; otherwise the label carries
        // the attachment count.
        if (opType == 8888) {
            btn_comfirm.setVisibility(View.GONE);

        } else {
            btn_comfirm.setVisibility(View.VISIBLE);
            btn_comfirm.setText("确定（" + attachs.size() + ")");
        }

        // The adapter gets the shared list, the handler for download requests and the folder it
        // checks for local copies.
        visualAttachAdapter = new CommonAttachAdapter(this, attachs, handler, upfilePath);
        // Deletions made in the adapter come back through deleteAttachs.
        visualAttachAdapter.setIdeleteAttClicklistener(this);
        visualAttachListView.setAdapter(visualAttachAdapter);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        downloadManagerPro = new DownloadManagerPro(downloadManager);
        completeReceiver = new CompleteReceiver();
        downloadObserver = new DownloadChangeObserver();
        // The receiver stays registered until onDestroy.
        registerReceiver(completeReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        // Watches the download content URI and its descendants; onResume and onPause re-register
        // and remove this observer.
        getContentResolver().registerContentObserver(
                DownloadManagerPro.CONTENT_URI, true, downloadObserver);
    }

    private void setListener() {
        visualAttachListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 判断是网络文件
                Attachment attachment = attachs.get(position);
                // Only items with a nonzero id are looked up locally; a tap on any other item does
                // nothing.
                int attId = attachment.getId();

                if (attId != 0) {
                    String filePath = upfilePath + attachment.getName();
                    FileUtils.getFileUtil();
                    FileUtils.SDCardFileUtil sDCardFileUtil = FileUtils.getSDCard();
                    // The local copy opens only when external storage is present and the file
                    // exists under upfilePath; otherwise the tap does nothing.
                    if (FileUtils.ExistSDCard() && sDCardFileUtil.isFileExists(filePath)) {
                        try {
                            File file = sDCardFileUtil.createFile(filePath);
                            OpenFiles.openFileByActiviy(CommonAttachActivity.this, file);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // A back press returns the list as confirm does, and the key event still goes on to the
        // base class.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
        }

        return super.onKeyDown(keyCode, event);
    }

    public void backAction() {
        // the same as the confirm button: the edited list goes back
        btn_comfirm.performClick();
    }


    /**
     * Builds the request URL from the web base, the endpoint and the query, e.g. attId 42 and
     * fileType 0 give base + url + "?attId=42&fileType=0&skey=" + skey.
     */
    private void downloadFile(int attId, int position, String url) {
        String attName = attachs.get(position).getName();
        String skey = MethodUtil.readSkey(CommonAttachActivity.this);
        String URL = MethodUtil.readWebUrl(CommonAttachActivity.this) + url + "?attId=" + attId + "&fileType=" + fileType + "&skey=" + skey;
        Uri uri = Uri.parse(URL);
        DownloadManager.Request request = new DownloadManager.Request(uri);
        FileUtils.getFileUtil();
        FileUtils.SDCardFileUtil sDCardFileUtil = FileUtils.getSDCard();

        // Without mounted external storage nothing is enqueued and a toast reports it.
        if (((Environment.getExternalStorageState()).equals(Environment.MEDIA_MOUNTED))) {
            try {
                // A failure to pre-create the file is only printed; the download is still
                // enqueued.
                sDCardFileUtil.createFile(upfilePath + attName);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The file lands in upfilePath of the app's external files directory (where FileUtils
            // looks), named after the attachment.
            request.setDestinationInExternalFilesDir(this, null, upfilePath + attName);

            request.setTitle(attName);
            request.setDescription("downloading");
            // The system notification shows while the download runs and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // Keeps the download out of the system Downloads app list.
            request.setVisibleInDownloadsUi(false);
            request.setMimeType("application/cn.trinea.download.file");

            downloadId = downloadManager.enqueue(request); //返回的是一个long型的id
            // The position is stored so later status and deletions can find the row.
            downloadIds.put(downloadId, String.valueOf(position));
            // Posts the status right away, so the row reacts before any change notification
            // arrives.
            updateView(downloadId, String.valueOf(position));

        } else {
            ToastUtil.showShortMessage(this, getResources().getString(R.string.sd_not_exists));
        }
    }

    /**
     * Returns true when the public external directory already exists as a directory; otherwise it
     * returns whether mkdirs created it, which is false if a plain file has that name.
     */
    private boolean isFolderExist(String directory) {
        boolean result = false;
        File fileDirectory = Environment.getExternalStoragePublicDirectory(directory);
        if (fileDirectory.exists() && fileDirectory.isDirectory()) {
            result = true;
        } else {
            result = fileDirectory.mkdirs();
        }

        return result;
    }

    /**
     * Posts the current bytes and status of one download as a what=3 message whatever the status,
     * so finished downloads reach the handler branch that hides the bar.
     */
    public void updateView(long downloadId, String position) {
        int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(downloadId);
        Message message = new Message();
        message.what = 3;
        Bundle data = new Bundle();
        data.putInt("bytes0", bytesAndStatus[0]);
        data.putInt("bytes1", bytesAndStatus[1]);
        data.putInt("bytes2", bytesAndStatus[2]);
        MyLogger.getLogger(CommonAttachActivity.class.getName()).e("DownloadManager" + ".STATUS_FAILED----" + DownloadManager.STATUS_FAILED + "," + "DownloadManager" + ".STATUS_PAUSED" + DownloadManager.STATUS_PAUSED + "," + "DownloadManager" + ".STATUS_PENDING" + DownloadManager.STATUS_PENDING + "," + "DownloadManager" + ".STATUS_RUNNING" + DownloadManager.STATUS_RUNNING + "," + "DownloadManager" + ".STATUS_SUCCESSFUL");
        MyLogger.getLogger(CommonAttachActivity.class.getName()).e("bytes1----" + bytesAndStatus[1] + ",status---" + bytesAndStatus[2]);
        // The position string is parsed by the handler to locate the row.
        data.putString("position", position);

        message.setData(data);
        handler.sendMessage(message); //利用handler刷新页面
    }


    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver() {
            // Passing the handler makes onChange run on the thread that owns it; the handler must
            // already exist, which findViewById ensures by creating it before this observer.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            updateData();
        }
    }

    class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to -1 when the broadcast carries no id; ids that are not in downloadIds
            // match no entry and are ignored.
            long completeDownLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            for (Map.Entry<Long, String> entry : downloadIds.entrySet()) {
                if (completeDownLoadId == entry.getKey()) {
                    updateView(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * True for pending, running and paused; successful, failed and any other status give false.
     */
    public static boolean isDownloading(int downloadManagerStatus) {
        return downloadManagerStatus == DownloadManager.STATUS_RUNNING
                || downloadManagerStatus == DownloadManager.STATUS_PAUSED //暂停
                || downloadManagerStatus == DownloadManager.STATUS_PENDING; //等待
    }

    public void updateData() {
        // Every change posts one refresh per unfinished tracked download; completion comes from
        // CompleteReceiver.
        for (Map.Entry<Long, String> entry : downloadIds.entrySet()) {
            int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(entry.getKey());
            if (!isDownloading(bytesAndStatus[2])) {
                continue;
            }
            Message message = new Message();
            message.what = 3;
            Bundle data = new Bundle();
            data.putInt("bytes0", bytesAndStatus[0]);
            data.putInt("bytes1", bytesAndStatus[1]);
            data.putInt("bytes2", bytesAndStatus[2]);
            data.putString("position", entry.getValue());

            message.setData(data);
            handler.sendMessage(message);
        }
    }


    @Override
    public void deleteAttachs(int deleteNum) {
        attachs.remove(deleteNum);
        // An explicit iterator is needed because entries are removed while iterating.
        Iterator<Map.Entry<Long, String>> it = downloadIds.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, String> entry = it.next();
            int pos = Integer.parseInt(entry.getValue());
            // Drops the download of the deleted row and moves later rows up one, e.g. deleting 2
            // removes the entry at 2, turns 5 into 4 and leaves 1 as it is.
            if (pos == deleteNum) {
                it.remove();
            } else if (pos > deleteNum) {
                entry.setValue(String.valueOf(pos - 1));
            }
        }
        visualAttachAdapter.notifyDataSetChanged();
        int size = attachs.size();
        // An empty list shows the label without a count.
        String str = size == 0 ? "确定" : "确定" + "(" + size + ")";
        btn_comfirm.setText(str);
    }

    /**
     * Picks the largest unit that fits, e.g. 1572864 gives "1.5M", 1536 gives "1.5K", 512 gives
     * "512B"; zero or negative gives "0M".
     */
    public static CharSequence getAppSize(long size) {
        if (size <= 0)
            return "0M";
        if (size >= MB_2_BYTE)
            return new StringBuilder(16).append(
                    DOUBLE_DECIMAL_FORMAT.format((double) size / MB_2_BYTE))
                    .append("M");
        else if (size >= KB_2_BYTE)
            return new StringBuilder(16).append(
                    DOUBLE_DECIMAL_FORMAT.format((double) size / KB_2_BYTE))
                    .append("K");
        else
            return size + "B";
    }


    /**
     * Gives 0 unless both values are positive, clamps progress above max to 100 and otherwise
     * truncates, e.g. 1 of 3 gives "33%".
     */
    public static String getNotiPercent(long progress, long max) {
        int p = 0;
        if (progress > 0 && max > 0) {
            p = progress > max ? 100 : (int) ((double) progress
                    / (double) max * 100);
        }
        return new StringBuilder(16).append(p).append("%").toString();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in findViewById.
        unregisterReceiver(completeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unregistering first keeps the observer from being registered twice, once in findViewById
        // and again here.
        getContentResolver().unregisterContentObserver(downloadObserver);
        getContentResolver().registerContentObserver(
                DownloadManagerPro.CONTENT_URI, true, downloadObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops change notifications while the activity is in the background.
        getContentResolver().unregisterContentObserver(downloadObserver);
    }
}
