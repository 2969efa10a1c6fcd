/*
 * Shows a server-defined form for one record, lets the user create, edit, view or delete it, and
 * manages the record's file attachments. getView reads the launch extras, builds the field rows
 * through ModuleAction from the field list that initDate fetches, and wires up buttons whose tags
 * MyClickListener dispatches on. Values picked in sub-screens come back through onActivityResult
 * by request code, update fieldMap and the shown row, and in SAVE mode are sent one at a time by
 * updateField. insertByFormCode and saveByFormCode instead post every field plus the files in
 * filesattach in one request. Downloads go through the system DownloadManager, whose progress
 * reaches the list rows as handler message 3; backAction and delBackAction pick the return screen
 * from formCode.
 */
package com.alvavel.oaclient.activity.visual;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.ContextHolder;
import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.file.OpenFiles;
import com.alvavel.bpa.commonutils.others.DownloadManagerPro;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.SingletonId;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpFileUpTool;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.bpa.ui.widget.MyListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.action.ModuleAction;
import com.alvavel.oaclient.activity.crm.CrmActionActivity;
import com.alvavel.oaclient.activity.crm.CrmChanceActivity;
import com.alvavel.oaclient.activity.crm.CrmChanceDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmContactActivity;
import com.alvavel.oaclient.activity.crm.CrmContactDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerActivity;
import com.alvavel.oaclient.activity.crm.CrmCustomerDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmOrdProActivity;
import com.alvavel.oaclient.activity.crm.CrmOrderActivity;
import com.alvavel.oaclient.activity.crm.CrmOrderDetailActivity;
import com.alvavel.oaclient.activity.crm.CrmPayPlanActivity;
import com.alvavel.oaclient.activity.crm.CrmPayRecordActivity;
import com.alvavel.oaclient.activity.crm.CrmProductDetailActivity;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.file.FileOpenActivity;
import com.alvavel.oaclient.adapter.visual.VisualAttachAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.visual.Attachment;
import com.alvavel.oaclient.bean.visual.VisualFields;

import java.io.File;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleInitActivity extends BaseActivity {
    private static final int ITEM1 = 1;
    private static final int ITEM2 = 2;
    private TopBar topbar_visual;
    private TextView title;
    private Button leftBtn, rightBtn;
    private LinearLayout linear ;
    private LinearLayout module_att_linear;

    private RelativeLayout module_att_capture_linear;

    private RelativeLayout module_att_file_linear;

    private MyListView visualAttachListView;


    Dialog menuDialog;


    /**
     * Launch mode from the "operation" extra, defaulting to Constant.SAVE. SAVE and SEE load an
     * existing record by id. Any other value is treated as a new record, so the right button
     * submits through insertByFormCode instead of opening the edit/delete popup.
     */
    private int operation;

    /**
     * Primary key of the record. It is read only in SAVE or SEE mode and otherwise stays 0.
     * backAction treats 0 as "no record" and returns to a list screen instead of a detail screen.
     */
    public long id;
    /**
     * Extra key under which id is handed back to the returning screen, so the launching screen
     * decides the name it will read.
     */
    private String id_name;

    private List<Attachment> attachs = null;

    /**
     * Parent-record id and the extra key it is forwarded under. insertByFormCode also posts it as
     * cws_id, except for sales_order and sales_chance, where the customer field's value replaces
     * it.
     */
    private long cws_id;
    private String cws_id_name;

    /**
     * Optional related ids with their extra keys. Each pair is forwarded only when its name is
     * non-blank. backAction also uses relate_name to choose the return screen for the day_lxr
     * form.
     */
    private long relate_id;
    private String relate_name;

    private long relate_id2;
    private String relate_name2;
    //页面拉起时的vf
    private String formCode;


    /**
     * Set from the init response. When false, the whole attachment block is hidden and no file
     * list is parsed.
     */
    private boolean hasAttach;

    /**
     * Fields keyed by code, holding only entries with a non-blank code. The same map is handed to
     * ModuleAction, so values edited in rows or put back by onActivityResult are what
     * insertByFormCode and saveByFormCode later read and validate.
     */
    private HashMap <String, VisualFields> fieldMap;

    /**
     * Divisors for getAppSize: 1024 bytes per K, and 1024 * 1024 bytes per M.
     */
    public static final int KB_2_BYTE = 1024;

    public static final int MB_2_BYTE = 1024 * 1024;

    public String titleStr;


    /**图片标题**/
    private String photoName;

    private String photoPath;

    private ModuleAction moduleAction;

    /**
     * Maps rule names such as "field_rel_<code>" and "field_value_<code>" to view ids.
     * onActivityResult uses it to find a field's row and value label, and ModuleAction receives
     * the same instance.
     */
    private SingletonId singletonId;
    /**
     * Id of the most recently enqueued download. All active downloads are tracked in downloadIds.
     */
    private long downloadId = 0;
    private VisualAttachAdapter visualAttachAdapter;


    /**
     * Created in getView and handed to every VisualAttachAdapter. Message 0 starts a download and
     * message 3 repaints one row's progress.
     */
    public Handler handler = null;

    /**
     * Maps each DownloadManager id to its attachment's list position, stored as a string.
     * updateData drops an entry once its status is no longer paused, pending or running. The
     * completion receiver only reads entries.
     */
    private HashMap<Long, String> downloadIds = new HashMap<Long, String>();
    private DownloadManager downloadManager;
    private DownloadManagerPro downloadManagerPro;
    private CompleteReceiver completeReceiver;

    /**
     * Views of the row last handled by message 3. They are reassigned on every progress message,
     * so they never stay bound to one fixed row.
     */
    public TextView username;
    public TextView datatime;
    public Button dButton;
    public RelativeLayout received_progressBar_layout;
    public ProgressBar downloadProgress;
    private TextView downloadSize;
    private TextView downloadPrecent;
    public TextView filesize;
    public TextView filename;
    /**
     * Registered on DownloadManagerPro.CONTENT_URI while the activity is resumed. Each change
     * triggers updateData.
     */
    private DownloadChangeObserver downloadObserver;

    @Override
    public View getView() {
        // menuDialog is created here and reused for the edit/delete popup that right-button tag 1
        // opens.
        View convertView = getLayoutInflater().inflate(R.layout.activity_sales_visual_init, null);
        menuDialog = new Dialog(ModuleInitActivity.this, R.style.transparentFrameWindowStyle);


        Intent intent =getIntent();
        //获取操作类型
        operation=intent.getIntExtra("operation", Constant.SAVE);
        //如果是查看或更新操作，就获取主键
        if(operation== Constant.SAVE||operation== Constant.SEE){
            // Only existing records carry a key. For a new record id stays 0, which both
            // ModuleAction and backAction rely on.
            id=intent.getLongExtra("id", 0);
            id_name=StrUtil.getNullStr(intent.getStringExtra("id_name"));
        }

        //获取父表的id
        cws_id=intent.getLongExtra("cws_id", 0);
        cws_id_name=StrUtil.getNullStr(intent.getStringExtra("cws_id_name"));

        //获取vf
        formCode = intent.getStringExtra("formCode");

        // The title must be read before findViewById, because findViewById writes it into the top
        // bar.
        titleStr=intent.getStringExtra("title");

        //获取关联主键
        relate_id   = intent.getLongExtra("relate_id", 0);
        relate_name=StrUtil.getNullStr(intent.getStringExtra("relate_name"));

        relate_id2   = intent.getLongExtra("relate_id2", 0);
        relate_name2=StrUtil.getNullStr(intent.getStringExtra("relate_name2"));

        // Order matters here. ModuleAction must exist before findViewById, which hands it the
        // field container. initDate then starts the asynchronous load, and the field rows appear
        // only when its response arrives.
        singletonId = SingletonId.getInstance();
        moduleAction = new ModuleAction(this, singletonId, operation, id);

        findViewById(convertView);
        initDate(operation);

        handler = new Handler() {
            public void handleMessage(Message msg) {
                Bundle bundle = null;
                switch (msg.what) {
                    // Carries fileid, fileposition and downUrl for one attachment. downloadFile
                    // uses fileposition as the index into attachs.
                    case 0:
                        //下载多个文件方法调用
                        bundle = msg.getData();
                        int fileId = bundle.getInt("fileid");
                        int filePosition = bundle.getInt("fileposition");
                        String downUrl = bundle.getString("downUrl");
                        downloadFile(fileId,filePosition, downUrl);
                        break;
                    // Built by updateView and updateData. bytes0 is bytes downloaded, bytes1 is
                    // the total size (negative while unknown) and bytes2 is the DownloadManager
                    // status.
                    case 3:
                        bundle = msg.getData();
                        int status = (Integer)bundle.get("bytes2");
                        int count = visualAttachListView.getChildCount();
                        // ListView children are only the visible rows, so the absolute position is
                        // shifted by the first visible one. For example, position 7 with first
                        // visible position 5 gives child 2.
                        View convertView = visualAttachListView.getChildAt(Integer.parseInt(bundle.getString("position")) - visualAttachListView.getFirstVisiblePosition());

                        username = (TextView) convertView.findViewById(R.id.filelist_item_username);
                        datatime = (TextView) convertView.findViewById(R.id.filelist_item_datatime);
                        dButton = (Button) convertView.findViewById(R.id.operateBtn);
                        // While a download runs, the row's operate button is blanked and made
                        // unclickable so the same file is not enqueued twice from it.
                        dButton.setBackgroundResource(R.color.transparent);
                        dButton.setClickable(false);
                        filesize =  (TextView) convertView.findViewById(R.id.filelist_item_size);
                        filename =  (TextView) convertView.findViewById(R.id.filelist_item_filename);

                        received_progressBar_layout = (RelativeLayout) convertView.findViewById(R.id.received_progressBar_layout);
                        downloadProgress = (ProgressBar) convertView.findViewById(R.id.received_progress);
                        downloadPrecent = (TextView) convertView.findViewById(R.id.download_precent);
                        downloadSize = (TextView) convertView.findViewById(R.id.download_size);

                        // Paused, pending and running show the progress row. Every other status,
                        // including failed, restores the normal row and shows a success or failure toast.
                        if(ModuleInitActivity.isDownloading(status)){
                            filename.setGravity(Gravity.TOP);
                            received_progressBar_layout.setVisibility(View.VISIBLE);
                            username.setVisibility(View.GONE);
                            datatime.setVisibility(View.GONE);
                            filesize.setVisibility(View.GONE);
                            // Max and progress are cleared before being set again, so a row reused
                            // from an earlier download starts from zero.
                            downloadProgress.setMax(0);
                            downloadProgress.setProgress(0);
                            if (Integer.parseInt(bundle.get("bytes1").toString()) < 0) {//说明是第一次下载 还不知道size
                                downloadProgress.setIndeterminate(true);
                                downloadPrecent.setText("0%");
                                downloadSize.setText("0M/0M");
                            } else {//下载百分比
                                downloadProgress.setIndeterminate(false);
                                downloadProgress.setMax(Integer.parseInt(bundle.get("bytes1").toString()));
                                downloadProgress.setProgress(Integer.parseInt(bundle.get("bytes0").toString()));
                                // Worked example: 512 of 2048 bytes gives getNotiPercent 25, shown
                                // as "25%".
                                downloadPrecent.setText(getNotiPercent(Integer.parseInt(bundle.get("bytes0").toString()), Integer.parseInt(bundle.get("bytes1").toString())));
                                // Worked example: 1536 of 3145728 bytes shows "1.5K/3M".
                                downloadSize.setText(ModuleInitActivity.getAppSize(Integer.parseInt(bundle.get("bytes0").toString())) + "/" + ModuleInitActivity.getAppSize(Integer.parseInt(bundle.get("bytes1").toString())));
                            }
                        }else{
                            filename.setGravity(Gravity.CENTER_VERTICAL);
                            received_progressBar_layout.setVisibility(View.GONE);
                            username.setVisibility(View.VISIBLE);
                            datatime.setVisibility(View.VISIBLE);
                            filesize.setVisibility(View.VISIBLE);
                            downloadProgress.setMax(0);
                            downloadProgress.setProgress(0);
                            // Rebinds the rows once the download leaves the in-progress states, so
                            // the adapter redraws the row in its normal form.
                            visualAttachAdapter.notifyDataSetChanged();
                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                ToastUtil.showShortMessage(ModuleInitActivity.this,"下载成功！");
                            } else {
                                ToastUtil.showShortMessage(ModuleInitActivity.this,"下载失败！");
                            }
                        }
                        break;
                }
            }
        };
        // Must run after findViewById, because it attaches listeners to the views that method
        // looked up.
        setListener();




        return convertView;
    }

    /**
     * Besides looking up views, this registers the completion receiver and the download content
     * observer. onDestroy unregisters the receiver, and onPause/onResume cycle the observer.
     */
    private void findViewById(View v){
        topbar_visual = (TopBar) v.findViewById(R.id.topbar_visual);

        title = topbar_visual.getTitle();
        title.setText(titleStr);

        leftBtn = topbar_visual.getLeftBtn();
        rightBtn = topbar_visual.getRightBtn();
        // SAVE shows a text button that opens the edit/delete popup. SEE shows an empty
        // transparent button, though its click still opens the same popup. Any other mode shows a
        // completion icon that submits a new record.
        if (operation == Constant.SAVE) {
            rightBtn.setText(getResources().getString(R.string.crm_operation));
            rightBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
        }else if (operation == Constant.SEE){
            rightBtn.setText("");
            rightBtn.setBackgroundColor(getResources().getColor(R.color.transparent));
        }else {
            rightBtn.setText("");
            Drawable drawable = getResources().getDrawable(R.drawable.complete);
            rightBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
        linear = (LinearLayout)v.findViewById(R.id.linear);
        // ModuleAction builds the field rows inside this container. onActivityResult later finds
        // rows in it by their rule-based ids.
        moduleAction.setLinear(linear);


        module_att_linear = (LinearLayout)v.findViewById(R.id.module_attch_linear);


        module_att_capture_linear = (RelativeLayout)v.findViewById(R.id.module_att_capture_linear);
        module_att_file_linear = (RelativeLayout) v.findViewById(R.id.module_att_file_linear);

        visualAttachListView=(MyListView) v.findViewById(R.id.my_visual_attach_list);

        // The list is created only once and is shared with every VisualAttachAdapter, so adding or
        // removing items here is what the adapter shows after notifyDataSetChanged.
        if(attachs == null){
            attachs = new ArrayList<Attachment>();
        }

        // DownloadManagerPro wraps the system manager and supplies the byte and status triple that
        // updateView and updateData read.
        downloadManager = ( DownloadManager )this.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadManagerPro = new DownloadManagerPro(downloadManager);

        completeReceiver = new CompleteReceiver();
        downloadObserver = new DownloadChangeObserver();
        //注册广播接收者，监听下载状态
        registerReceiver(completeReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        //注册内容观察者，实时刷新显示下载进度
        getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI, true, downloadObserver);

    }
    /**
     * 设置控件监听器
     */
    private void setListener() {
        // Each view's tag is the case that MyClickListener switches on. 0 goes back, 1 is the
        // right button, 2 takes a photo and 3 picks a file. Tags 4 and 5 are set on the popup
        // buttons.
        rightBtn.setTag(1);
        rightBtn.setOnClickListener(new MyClickListener());
        leftBtn.setTag(0);
        leftBtn.setOnClickListener(new MyClickListener());

        module_att_capture_linear.setOnClickListener(new MyClickListener());
        module_att_capture_linear.setTag(2);

        module_att_file_linear.setOnClickListener(new MyClickListener());
        module_att_file_linear.setTag(3);

        // The menu is built only for a non-empty list. It reads itemPosition, which the long-click
        // listener below sets just before the menu opens.
        visualAttachListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
                if(attachs!=null&&attachs.size()>0) {
                    menu.setHeaderTitle(attachs.get(itemPosition).getName());
                    Attachment attachment = attachs.get(itemPosition);
                    // Relative path of the downloaded copy. It must match the path downloadFile
                    // writes under the external files directory, and onContextItemSelected uses
                    // the same name.
                    String attchPath = "139cloudoa/download/" + getLocalFileName(attachment);
                    FileUtils fileUtil = FileUtils.getFileUtil();
                    FileUtils.SDCardFileUtil sdCard=fileUtil.getSDCard();
                    if(fileUtil.ExistSDCard()){
                        String name= attachment.getName();
                        // Keeps the last dot and the one character before it, which is enough for
                        // ends-with checks. For example, "report.pdf" becomes "t.pdf", and a name
                        // without a dot stays whole because the start index is clamped to 0.
                        name=name.substring(Math.max(0, name.lastIndexOf(".")-1),name.length());
                        //已下载且不是压缩包文件时才显示查看菜单
                        if (sdCard.isFileExists(attchPath) && !FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.packSuffix))) {
                            menu.add(0, 1, 0,getResources().getString(R.string.look));
                        }
                    }
                    // Delete is always offered, whether or not the file has been downloaded.
                    menu.add(0, 2, 1,getResources().getString(R.string.delete));
                }
            }
        });

        // Records which row was long-pressed, so the context menu and onContextItemSelected both
        // act on that row.
        visualAttachListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int position, long id) {
                itemPosition = position;
                // false lets the list go on to show the context menu
                return false;
            }
        });
    }
    /**
     * 初始化数据
     */
    public void initDate(int operation){
        // The skey and id identify the session and record. For a new record id is sent as "0".
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(this));
        params.put("id",String.valueOf(id));
        params.put("formCode",formCode);


        HttpUtil.get(MethodUtil.readWebUrl(this)
                + "/public/android/visual/initModule", params,
                new JsonHttpResponseHandler() {

                    @Override
                    public void onSuccess(JSONObject jsonobj) {
                        try
                        {
                            if (jsonobj != null) {
                                if (!jsonobj.isNull("res")) {
                                    int res = jsonobj.getInt("res");
                                    if(res==0){
                                        // Gson needs a TypeToken to keep the element type of a
                                        // generic List when parsing the JSON array.
                                        Type listType = new TypeToken<List<VisualFields>>() {}.getType();
                                        Gson gson = new Gson();
                                        hasAttach = jsonobj.getBoolean("hasAttach");
                                        List<VisualFields> fields=gson.fromJson(jsonobj.getJSONArray("fields").toString(),listType);
                                        if(fields!=null&&fields.size()>0){

                                            if(fieldMap==null){
                                                fieldMap=new HashMap<String, VisualFields>();
                                            }


                                            // fieldMap receives only entries with a code, while
                                            // setFieldmap_list below gets the full list, including
                                            // panel entries that have none.
                                            for(VisualFields field:fields){
                                                //有些为面板中的HTML内容，没有字段，不存入
                                                String code = field.getCode();
                                                if (code!=null && !code.trim().equals(""))
                                                   fieldMap.put(field.getCode(), field);
                                            }

                                            moduleAction.setFieldMap(fieldMap);
                                            moduleAction.setFieldmap_list(fields);
                                            moduleAction.addInitView();
                                            if (hasAttach)
                                            {
                                                Type listType1 = new TypeToken<List<Attachment>>() {}.getType();

                                                module_att_linear.setVisibility(View.VISIBLE);
                                                // In SEE mode existing attachments are listed, but
                                                // the rows for adding a photo or file are hidden.
                                                if (operation == Constant.SEE){
                                                    module_att_capture_linear.setVisibility(View.GONE);
                                                    module_att_file_linear.setVisibility(View.GONE);
                                                }
                                                List<Attachment> attachments = gson.fromJson(jsonobj.getJSONArray("files").toString(),listType1);
                                                if(attachments!=null){
                                                    attachs.addAll(attachments);
                                                }
                                                // The adapter is created only when there is at least
                                                // one attachment. onActivityResult creates it later
                                                // if the first file is added by the user.
                                                if(attachs!=null&&attachs.size()>0){
                                                    visualAttachAdapter=new VisualAttachAdapter(ModuleInitActivity.this, attachs, handler);
                                                    visualAttachListView.setAdapter(visualAttachAdapter);
                                                }

                                            } else {
                                                module_att_linear.setVisibility(View.GONE);
                                            }

                                        }


                                    }else if (res==-1){
                                        ToastUtil.showShortMessage(ModuleInitActivity.this, getResources().getString(R.string.request_failure));
                                    }
                                    else if (res == -2) {
                                        if (MethodUtil.getSkeyFromService(ModuleInitActivity.this)) {
                                            initDate(operation);
                                        }
                                    }

                                }
                            }
                            else
                            {
                                ToastUtil.showShortMessage(ModuleInitActivity.this, getResources().
                                        getString(R.string.request_failure));
                            }
                        }
                        catch(Exception e){
                            // Any parsing or view error in the response is only logged, and the
                            // user sees no message.
                            Log.e("hck", e.toString());
                        }
                    }

                    public void onFailure(Throwable arg0) {
                        ToastUtil.showShortMessage(ModuleInitActivity.this,
                                getResources().getString(R.string.request_failure));
                    }
                });

    }



    /**保存，返回错误信息**/
    private String result;
    /**
     * Files to upload, keyed by file name. Adding a second file with the same name replaces the
     * earlier File here, while attachs gains another row.
     */
    Map<String,File> filesattach = new HashMap<String,File>();

    /**
     * Submits a new record. Every field is validated first, and the first required field that is
     * blank aborts with a toast before any request is sent. The shared result field carries the
     * response text from doInBackground to OnComplete.
     */
    private void insertByFormCode(){
        final Map<String, String> map = new HashMap<String, String>();
        if (fieldMap != null && fieldMap.size()>0) {
            for (Map.Entry<String, VisualFields> entry : fieldMap.entrySet()) {
                VisualFields vf = entry.getValue();
                String value = StrUtil.getNullStr(vf.getValue());
                String code = vf.getCode();
                // StrUtil.getNullStr is applied before the check, so a missing value is treated
                // the same as an empty one.
                if (vf.isCanNull() == false && value.trim().equals("")) {
                    ToastUtil.showShortMessage(this, getResources().getString(R.string.reminder_content_complete));
                    return;
                }
                map.put(code, value);

            }
        }

        // formCode and skey travel in the query string, and the field values travel in the
        // multipart body built by crmPostUploadFile.
        final String urlString= MethodUtil.readWebUrl(this)+"/public/visual/module_add.jsp?"+"formCode="+formCode+"&skey="+ MethodUtil.readSkey(this);

        ZyWaitingDlg.getDlg(ModuleInitActivity.this, new ZyOnProcessListener() {
            @Override
            public int doInBackground() {
                // For sales_order and sales_chance the parent id posted is the customer field's
                // value, which overwrites cws_id taken from the extras.
                map.put("cws_id",String.valueOf(cws_id));
                if(formCode.equals("sales_order") || formCode.equals("sales_chance")){
                    map.put("cws_id", fieldMap.get("customer").getValue());
                }
                // With no picked files, null is passed, so the request carries only the field map.
                if(filesattach!=null&&filesattach.size()>0){
                    result= HttpFileUpTool.crmPostUploadFile(urlString, map, filesattach);
                }else{
                    result= HttpFileUpTool.crmPostUploadFile(urlString, map, null);
                }

                return 0;
            }

            @Override
            public void OnComplete(int v) {
                // An empty or null result shows nothing. A non-JSON result shows the failure toast
                // and is logged. Only res 0 leaves the screen through backAction.
                if (result != null && !result.trim().equals(""))
                {
                    try
                    {
                        JSONObject obj = new JSONObject(result);
                        int res = obj.getInt("res");

                        if (res == 0) {
                            ToastUtil.showLongMessage(ModuleInitActivity.this, getResources().getString(R.string.new_success));
                            backAction();
                        }
                        else {
                            ToastUtil.showLongMessage(ModuleInitActivity.this, getResources().getString(R.string.new_failure));
                        }
                    }
                    catch (JSONException e)
                    {
                        ToastUtil.showLongMessage(ModuleInitActivity.this, getResources().getString(R.string.new_failure));
                        MyLogger.getLogger(ModuleInitActivity.class.getName()).e("result===" + e.getMessage());
                    }
                }
            }
        }).Show();


    }


    /**
     * resultCode is never checked. The cases rely on data being null, or on the photo file being
     * absent, when a sub-screen closes without a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){


            // Returns a whole VisualFields object and shows its value. In SAVE mode the change is
            // sent to the server at once.
            case 1500:
                if (data != null) {
                    VisualFields field = (VisualFields)data.getSerializableExtra("com.alvavel.oaclient.bean.visual.VisualFields");
                    if (fieldMap != null) {
                        String code = field.getCode();
                        // The returned field replaces the stored one only when its code is already
                        // known. Otherwise the map stays as it was, although the row text below is
                        // still updated.
                        if (fieldMap.containsKey(code)) {
                            fieldMap.remove(code);
                            fieldMap.put(code, field);
                        }
                        // Finds the field's row by the id for "field_rel_<code>", then its value
                        // label by the id for "field_value_<code>". For example, code "phone" uses
                        // "field_rel_phone" and "field_value_phone".
                        TextView value = (TextView) ((RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_" + field.getCode()))).findViewById(singletonId.getIdByRule("field_value_" + field.getCode()));
                        value.setText(field.getValue());
                        if (operation == Constant.SAVE) {//编辑才能update更新表
                            updateField(field);
                        }
                    }
                }
                break;

            // Same flow as 1500, but the label shows the field's display text instead of its
            // stored value.
            case 1501:
                if (data != null) {
                    VisualFields field = (VisualFields)data.getSerializableExtra("com.alvavel.oaclient.bean.visual.VisualFields");
                    if (fieldMap != null) {
                        String code = field.getCode();
                        if (fieldMap.containsKey(code)) {
                            fieldMap.remove(code);
                            fieldMap.put(code, field);
                        }
                        TextView value = (TextView) ((RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_" + field.getCode()))).findViewById(singletonId.getIdByRule("field_value_" + field.getCode()));
                        value.setText(field.getText());
                        if (operation == Constant.SAVE) {//编辑才能update更新表
                            updateField(field);
                        }

                    }

                }
                break;
            // Location pick. The stored value joins longitude, latitude and address. For example,
            // 116.4, 39.9 and "Main St" give "116.4,39.9,Main St", while the label shows only the
            // address. No server update is sent here.
            case 1503:
                if (data != null) {
                    double lontitude = data.getDoubleExtra("lontitude",0d);
                    double latitude = data.getDoubleExtra("latitude",0d);
                    String code = data.getStringExtra("code");
                    String address = data.getStringExtra("address");
                    VisualFields visualFields = fieldMap.get(code);
                    String userValue = lontitude+","+latitude+","+address;
                    visualFields.setValue(userValue);
                    RelativeLayout userLayout = (RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_"+code));
                    TextView userText = (TextView) userLayout.findViewById(singletonId.getIdByRule("field_value_"+code));
                    userText.setText(address);
                }
                break;
            // User pick that also fills a linked department field. The department field's code is
            // read from the user field's desc, and both fields get a text and a value.
            case 1504:
                if (data != null) {
                    String userName = data.getStringExtra("userName");
                    String realName = data.getStringExtra("realName");

                    String dCode = data.getStringExtra("dCode");
                    String dName = data.getStringExtra("dName");

                    String code = data.getStringExtra("code");
                    VisualFields  visualFields = fieldMap.get(code);
                    visualFields.setText(realName);
                    visualFields.setValue(userName);

                    String dcode = visualFields.getDesc();
                    VisualFields  dvisualFields = fieldMap.get(dcode);
                    dvisualFields.setText(dName);
                    dvisualFields.setValue(dCode);

                    RelativeLayout userLayout = (RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_"+code));
                    TextView userText = (TextView) userLayout.findViewById(singletonId.getIdByRule("field_value_"+code));
                    userText.setText(realName);
                    RelativeLayout dLayout = (RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_"+dcode));
                    TextView dText = (TextView) dLayout.findViewById(singletonId.getIdByRule("field_value_"+dcode));
                    dText.setText(dName);
                }
                break;
            // Three selection pickers sharing one result shape of code, value and text.
            case 1505:
            case 1506:
            case 1507:
                if (data != null) {

                    String code = data.getStringExtra("code");
                    String value = data.getStringExtra("value");
                    String text = data.getStringExtra("text");
                    VisualFields  visualFields = fieldMap.get(code);
                    visualFields.setText(text);
                    visualFields.setValue(value);
                    RelativeLayout dLayout = (RelativeLayout) linear.findViewById(singletonId.getIdByRule("field_rel_"+code));
                    TextView sel = (TextView) dLayout.findViewById(singletonId.getIdByRule("field_value_"+code));
                    sel.setText(text);

                    if (operation == Constant.SAVE) {//编辑才能update更新表
                        updateField(visualFields);
                    }

                }
                break;
            // File picked in FileBrowserListActivity. It is listed with id 0 and an empty download
            // URL, which marks it as local until the record is saved with it.
            case 0:
                if(data!=null){

                    String filePath=data.getExtras().getString("filepath");
                    if(filePath!=null&&!"".equals(filePath)){
                        File file=new File(filePath);
                        if(file.exists()&&file.isFile()){
                            Attachment attachment=new Attachment();
                            attachment.setName(file.getName());
                            attachment.setId(0);
                            attachment.setDownloadUrl("");
                            filesattach.put(file.getName(), file);
                            attachs.add(attachment);
                            if(visualAttachAdapter==null){
                                visualAttachAdapter=new VisualAttachAdapter(this, attachs,handler);
                                visualAttachListView.setAdapter(visualAttachAdapter);
                            }else {
                                visualAttachAdapter.notifyDataSetChanged();
                            }
                        }
                    }else {
                        ToastUtil.showShortMessage(this, getResources().getString(R.string.file_path_failure));
                    }
                }

                break;

            // The camera wrote its image to upload/photoName, so the image is added only if that
            // file now exists. A cancelled capture therefore adds nothing.
            case 1: //拍摄图
                if (photoName != null && !photoName.equals("")) {
                    String path = ContextHolder.getContext().getExternalFilesDir(null)+"/139cloudoa/upload/";
                    File fileDir=new File(path);
                    if(!fileDir.exists()){
                        fileDir.mkdirs();
                    }
                    File upFile = new File(ContextHolder.getContext().getExternalFilesDir(null)+"/139cloudoa/upload/" + photoName);

                    if (upFile.exists() && upFile.isFile()) {
                        Attachment attachment=new Attachment();
                        attachment.setName(photoName);
                        attachment.setId(0);
                        attachment.setDownloadUrl("");
                        filesattach.put(photoName, upFile);
                        attachs.add(attachment);
                        if(visualAttachAdapter==null){
                            visualAttachAdapter=new VisualAttachAdapter(this, attachs,handler);
                            visualAttachListView.setAdapter(visualAttachAdapter);
                        }else {
                            visualAttachAdapter.notifyDataSetChanged();
                        }
                    }
                }


                break;
        }
        // The superclass still receives every result, including request codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends one field change for an existing record. The key is built from the code, so code
     * "phone" is posted as "fieldsMap['phone']". A required field with a blank value is rejected
     * locally with a toast and not sent.
     */
    private void updateField(VisualFields vf){
        boolean canNull = vf.isCanNull();
        String code = vf.getCode();
        String value = vf.getValue();
        if (canNull == false && value.trim().equals("")) {
            ToastUtil.showShortMessage(this, getResources().getString(R.string.reminder_content_complete));
            return;
        }


        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(this));
        params.put("formCode", formCode);
        params.put("id", String.valueOf(id));
        params.put("fieldsMap['" + code + "']", value);


        HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/visual/editModule", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonobj) {
                        try
                        {
                            if(jsonobj != null) {
                                if (!jsonobj.isNull("res")) {
                                    int res = jsonobj.getInt("res");
                                    // Only a toast follows. fieldMap and the row were already
                                    // updated before the request, whatever the answer.
                                    if ((res == 0)) {
                                        ToastUtil.showShortMessage(ModuleInitActivity.this,
                                                getResources().getString(R.string.modify_success));
                                    }
                                    else {
                                        ToastUtil.showShortMessage(ModuleInitActivity.this,
                                                getResources().getString(R.string.modify_failure));
                                    }
                                }
                            }
                        }
                        catch(Exception e){
                            Log.e("hck",e.toString());
                        }
                    }
                    public void onFailure(Throwable arg0) {
                        ToastUtil.showShortMessage(ModuleInitActivity.this, getResources().getString(R.string.request_failure));
                    }
                });

    }

    /**
     * Saves an existing record with all its fields and any newly picked files. Validation matches
     * insertByFormCode, and both id and formCode travel in the URL as well as id in the body.
     */
    private void saveByFormCode(){
        final String urlString = MethodUtil.readWebUrl(this)+"/public/visual/module_edit.jsp?" +
                "id="+id+"&formCode="+formCode+"&skey="+ MethodUtil.readSkey(this);//网址
        final Map<String,String> map = new HashMap<String,String>();//空Map对象
        //从fieldMap里面获取数据并存入map中
        if (fieldMap != null && fieldMap.size()>0) {
            for (Map.Entry<String, VisualFields> entry : fieldMap.entrySet()) {
                VisualFields vf = entry.getValue();
                String value = StrUtil.getNullStr(vf.getValue());
                String code = vf.getCode();
                if (vf.isCanNull() == false && value.trim().equals("")) {
                    ToastUtil.showShortMessage(this, getResources().getString(R.string.reminder_content_complete));
                    return;
                }
                // 以字段编码为key、字段值为value存入map
                map.put(code, value);//一个属性对应一个数据
            }
        }
        ZyWaitingDlg.getDlg(ModuleInitActivity.this, new ZyOnProcessListener() {
            @Override
            public int doInBackground() {
                // id is added inside the background step, after validation has passed on the
                // caller's side.
                map.put("id",String.valueOf(id));
                if(filesattach!=null&&filesattach.size()>0){
                    result= HttpFileUpTool.crmPostUploadFile(urlString, map, filesattach);
                }else{
                    result= HttpFileUpTool.crmPostUploadFile(urlString, map, null);
                }

                return 0;
            }

            @Override
            public void OnComplete(int v) {
                if (result != null && !result.trim().equals(""))
                {
                    try
                    {
                        JSONObject obj = new JSONObject(result);

                        int res = obj.getInt("res");
                        if (res == 0) {
                            ToastUtil.showLongMessage(ModuleInitActivity.this, getResources().getString(R.string.modify_success));
                            // A successful save leaves through backAction, which for forms with a
                            // detail screen returns there because id is non-zero.
                            backAction();
                        }
                        else {
                            ToastUtil.showLongMessage(ModuleInitActivity.this, getResources().getString(R.string.modify_failure));
                        }
                    }
                    catch (JSONException e)
                    {
                        ToastUtil.showLongMessage(ModuleInitActivity.this, getResources().getString(R.string.modify_failure));
                        MyLogger.getLogger(ModuleInitActivity.class.getName()).e("result===" + e.getMessage());
                    }
                }
            }
        }).Show();

    }





    /**
     * Used after a record is deleted, so it never targets a detail screen of that record and never
     * forwards id. An unknown or blank formCode creates no intent, and the activity then stays
     * open.
     */
    public void delBackAction(){
        Intent backintent =null;
        if(formCode!=null&&!formCode.trim().equals("")){
            if (formCode.equals("sales_chance")) {
                backintent=new Intent(this,CrmChanceActivity.class);
            }
            else if (formCode.equals("sales_order")) {
                backintent=new Intent(this,CrmOrderActivity.class);
            }
            else if (formCode.equals("sales_customer")) {
                backintent=new Intent(this,CrmCustomerActivity.class);
            }
            else if (formCode.equals("sales_linkman")) {
                backintent=new Intent(this,CrmContactActivity.class);
            }
            else if (formCode.equals("sales_ord_pay_plan")) {
                backintent=new Intent(this,CrmPayPlanActivity.class);
            }
            else if (formCode.equals("sales_ord_huikuan")) {
                backintent=new Intent(this,CrmPayRecordActivity.class);
            }

            else if (formCode.equals("sales_product_info")) {
                backintent=new Intent(this,CrmProductDetailActivity.class);
            }
            else if (formCode.equals("sales_ord_product")) {
                backintent=new Intent(this,CrmOrdProActivity.class);
            }
        }
        // Each related id is put under the key its caller supplied, so the target reads it under
        // that same name.
        if(backintent!=null) {

            if(cws_id_name!=null&&!cws_id_name.trim().equals("")){
                backintent.putExtra(cws_id_name, cws_id);
            }

            if(relate_name!=null&&!relate_name.trim().equals("")){
                backintent.putExtra(relate_name, relate_id);
            }

            //页面拉起的来源参数，如果有就传入
            if(relate_name2!=null&&!relate_name2.trim().equals("")){
                backintent.putExtra(relate_name2, relate_id2);
            }

            startActivity(backintent);

            finish();
        }
    }

    /**返回动作**/
    public void backAction(){

        // Chooses the return screen from formCode. Four forms go to their detail screen when id is
        // non-zero and to their list when it is 0. If no form matches, nothing is started and the
        // activity is not finished.
        Intent backintent =null;
        if(formCode!=null&&!formCode.trim().equals("")){
            if (formCode.equals("sales_chance")) {
                if(id!=0){
                    backintent=new Intent(this,CrmChanceDetailActivity.class);
                }
                else {
                    backintent=new Intent(this,CrmChanceActivity.class);
                }


            }
            else if (formCode.equals("sales_order")) {
                if(id!=0){
                    backintent=new Intent(this,CrmOrderDetailActivity.class);
                }
                else {
                    backintent=new Intent(this,CrmOrderActivity.class);
                }
            }

            else if (formCode.equals("sales_customer")) {
                if(id!=0){
                    backintent=new Intent(this,CrmCustomerDetailActivity.class);
                }
                else {
                    backintent=new Intent(this,CrmCustomerActivity.class);
                }
            }
            else if (formCode.equals("sales_linkman")) {
                if(id!=0){
                    backintent=new Intent(this,CrmContactDetailActivity.class);
                }
                else {
                    backintent=new Intent(this,CrmContactActivity.class);
                }
            }
            else if (formCode.equals("sales_ord_pay_plan")) {
                backintent=new Intent(this,CrmPayPlanActivity.class);
            }
            else if (formCode.equals("sales_ord_huikuan")) {
                backintent=new Intent(this,CrmPayRecordActivity.class);
            }

            else if (formCode.equals("sales_product_info")) {
                backintent=new Intent(this,CrmProductDetailActivity.class);
            }
            else if (formCode.equals("sales_ord_product")) {
                backintent=new Intent(this,CrmOrdProActivity.class);
            }
            else if (formCode.equals("day_lxr")) {
                if (id == 0)
                    backintent=new Intent(this,CrmContactDetailActivity.class);
                else {
                    if(relate_name==null||relate_name.trim().equals("")){
                        backintent=new Intent(this,CrmActionActivity.class);
                    }
                    else if(relate_name.equals("contactId")){
                        backintent=new Intent(this,CrmContactDetailActivity.class);
                    }
                    else if(relate_name.equals("cusId")){
                        backintent=new Intent(this,CrmCustomerDetailActivity.class);
                        if(cws_id_name.equals("contactId")){
                            backintent=new Intent(this,CrmContactDetailActivity.class);
                        }
                    }
                }

            }
        }
        if(backintent!=null) {
            // The record key is forwarded only for an existing record, under the name given by
            // id_name.
            if (id!=0)
                backintent.putExtra(id_name, id);

            if(cws_id_name!=null&&!cws_id_name.trim().equals("")){
                backintent.putExtra(cws_id_name, cws_id);
            }

            if(relate_name!=null&&!relate_name.trim().equals("")){
                backintent.putExtra(relate_name, relate_id);
            }
            //页面拉起的来源参数，如果有就传入
            if(relate_name2!=null&&!relate_name2.trim().equals("")){
                backintent.putExtra(relate_name2, relate_id2);
            }

            startActivity(backintent);
            finish();
        }
    }


    /**
     * backAction runs on the back key's down event, and the key still goes to the superclass
     * afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            backAction();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Enqueues a system download of the attachment at this list position, saving it under the name
     * getLocalFileName gives. Its progress is then tracked through downloadIds.
     */
    private void downloadFile(int fileId,int position,String downUrl) {
        // The server path comes from the adapter's message and is appended to the configured web
        // URL. For example, downUrl "/att" with fileId 42 requests "<web url>/att?attachId=42".
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(MethodUtil.readWebUrl(this)+downUrl+"?attachId="+fileId));
        String name = getLocalFileName(attachs.get(position));
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

            isFolderExist(ContextHolder.getContext().getExternalFilesDir(null)+"/139cloudoa/download/");
            File file = new File(ContextHolder.getContext().getExternalFilesDir(null)+"/139cloudoa/download/"+name);
            // Any earlier copy is removed first, so the finished download lands at exactly the
            // path the context menu checks and opens.
            if(file.exists()&&file.isFile()){//如果文件存在，首先删除原来的文件
                file.delete();
            }


            //下载到SD卡
            request.setDestinationInExternalFilesDir(this, null, "139cloudoa/download/" + name);
            request.setTitle(name);
            request.setDescription("downloading");
            // 下载中及下载完成后都在通知栏显示
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setVisibleInDownloadsUi(false);
            request.setMimeType("application/cn.trinea.download.file");

            //将下载请求放入队列
            downloadId = downloadManager.enqueue(request);
            // The position is stored so later status updates can find the row to repaint.
            // updateView then shows the progress row immediately.
            downloadIds.put(downloadId, String.valueOf(position));
            updateView(downloadId,String.valueOf(position));
        }else {
            ToastUtil.showShortMessage(ModuleInitActivity.this, getResources().getString(R.string.sd_not_exists));
        }

    }

    /**
     * Prefixes the attachment id and keeps only the last path segment of the name. For example, id
     * 42 with "docs/report.pdf" gives "42_report.pdf", and a null name gives "42_".
     */
    private static String getLocalFileName(Attachment attachment) {
        return attachment.getId() + "_" + new File(StrUtil.getNullStr(attachment.getName())).getName();
    }

    /**
     * Creates the folder at this path when missing.
     * Returns false only when mkdirs fails, and true when the folder already exists.
     */
    private boolean isFolderExist(String strFolder)
    {
        boolean flag = true;

        File file = new File(strFolder);
        if (!(file.exists() && file.isDirectory()))
        {
            if (!file.mkdirs())
            {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Reads the current bytes and status for one download and posts them as message 3, so the row
     * is repainted on the handler's thread.
     */
    public void updateView(long id,String position) {
        int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(id);
        Message msg = new Message();
        msg.what = 3;
        Bundle bundle = new Bundle();
        bundle.putInt("bytes0", bytesAndStatus[0]);
        bundle.putInt("bytes1", bytesAndStatus[1]);
        bundle.putInt("bytes2", bytesAndStatus[2]);
        MyLogger.getLogger(ModuleInitActivity.class.getName()).e("DownloadManager.STATUS_FAILED----" + DownloadManager.STATUS_FAILED +
                ",DownloadManager.STATUS_PAUSED" + DownloadManager.STATUS_PAUSED +
                ",DownloadManager.STATUS_PENDING" + DownloadManager.STATUS_PENDING +
                ",DownloadManager.STATUS_RUNNING" + DownloadManager.STATUS_RUNNING +
                ",DownloadManager.STATUS_SUCCESSFUL");
        MyLogger.getLogger(ModuleInitActivity.class.getName()).e("bytes1----" + bytesAndStatus[1] + ",status---" + bytesAndStatus[2]);
        bundle.putString("position", position);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    static final DecimalFormat DOUBLE_DECIMAL_FORMAT = new DecimalFormat("0.##");
    /**
     * Picks the largest unit the size reaches, with up to two decimals. For example, 3145728 gives
     * "3M", 1536 gives "1.5K" and 500 gives "500B". Zero or negative sizes give "0M".
     */
    public static CharSequence getAppSize(long size) {
        if (size <= 0)
            return "0M";
        if (size >= MB_2_BYTE) {
            return new StringBuilder(16).append(DOUBLE_DECIMAL_FORMAT.format((double) size / MB_2_BYTE)).append("M");
        } else if (size >= KB_2_BYTE) {
            return new StringBuilder(16).append(DOUBLE_DECIMAL_FORMAT.format((double) size / KB_2_BYTE)).append("K");
        } else
            return String.valueOf(size) + "B";
    }



    /**
     * Its callbacks are delivered on the main looper, so updateData's sends and map changes happen
     * on the main thread.
     */
    class DownloadChangeObserver extends ContentObserver {

        public DownloadChangeObserver() {
            super(new Handler(Looper.getMainLooper()));
        }

        @Override
        public void onChange(boolean selfChange) {
            updateData();
        }
    }

    /**
     * Posts a progress message for every tracked download on each change notification. It then
     * drops those that are no longer in progress, so a finished download gets one last repaint and
     * is not polled again.
     */
    public void updateData() {
        Iterator iter = downloadIds.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            int[] bytesAndStatus = downloadManagerPro.getBytesAndStatus(Long.valueOf(entry.getKey().toString()));
            Message msg = new Message();
            msg.what = 3;
            Bundle bundle = new Bundle();
            bundle.putInt("bytes0", bytesAndStatus[0]);
            bundle.putInt("bytes1", bytesAndStatus[1]);
            bundle.putInt("bytes2", bytesAndStatus[2]);

            bundle.putString("position", (String) entry.getValue());
            msg.setData(bundle);
            handler.sendMessage(msg);
            if (!isDownloading(bytesAndStatus[2])) {
                iter.remove();
            }
        }
    }

    /**
     * Paused counts as downloading, so a paused download keeps its progress row and stays tracked.
     */
    public static boolean isDownloading(int status) {
        return status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING;
    }

    /**
     * Matches the broadcast's download id against the tracked ids and repaints that row. An id of
     * -1, or one this screen did not start, matches nothing.
     */
    class CompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long nowDlId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);

            Iterator iter = downloadIds.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                if (nowDlId == Long.parseLong(entry.getKey().toString()))
                    updateView(Long.valueOf(entry.getKey().toString()),(String) entry.getValue());
            }
        }

    }


    /**
     * Percent of progress over max, truncated to an int and capped at 100. For example, 999 of
     * 1000 gives "99%", 1200 of 1000 gives "100%", and a zero or negative value gives "0%".
     */
    public static String getNotiPercent(long progress, long max) {
        int p = 0;
        if (progress > 0 && max > 0) {
            if (progress > max)
                p = 100;
            else {
                p = (int) ((double) progress / max * 100);
            }
        }
        return new StringBuilder(16).append(p).append("%").toString();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the receiver registration in findViewById.
        unregisterReceiver(completeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Drops any earlier registration first, so the observer is registered only once.
        getContentResolver().unregisterContentObserver(downloadObserver);
        getContentResolver().registerContentObserver(DownloadManagerPro.CONTENT_URI, true, downloadObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so change notifications are received only while
        // the screen is in the foreground.
        this.getContentResolver().unregisterContentObserver(downloadObserver);
    }


    /**
     * A single listener type serves every button and decides its action from the Integer tag set
     * on the clicked view.
     */
    class MyClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            switch (tag) {
                case 0:
                    backAction();
                    break;

                case 1:
                    // Existing records open a popup with edit and delete buttons, which get tags 4
                    // and 5 and a new listener each. A new record is submitted directly.
                    if (operation == Constant.SAVE || operation == Constant.SEE) {
                        View view = LayoutInflater.from(ModuleInitActivity.this).inflate(R.layout.activity_crm_plan_record_dialog, null);
                        Button editBtn= (Button) view.findViewById(R.id.crm_edit_dialog);
                        Button delBtn= (Button) view.findViewById(R.id.crm_delete_dialog);
                        Button cancelBtn = (Button)view.findViewById(R.id.crm_cancel_dialog);
                        Button setupBtn = (Button) view.findViewById(R.id.crm_setup_dialog);
                        setupBtn.setVisibility(View.GONE);
                        editBtn.setOnClickListener(new MyClickListener());
                        editBtn.setTag(4);
                        delBtn.setOnClickListener(new MyClickListener());
                        delBtn.setTag(5);
                        moduleAction.popupWindByPalnAndRecord(view, menuDialog, cancelBtn);
                    } else {
                        insertByFormCode();
                    }
                    break;

                case 2:
                    // The name is unique per millisecond. It is kept in photoName so
                    // onActivityResult case 1 can find the image the camera writes into the upload
                    // folder.
                    photoName = "upload_"+ Calendar.getInstance().getTimeInMillis()+".jpg";

                    if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                        try {
                            String upPath=ContextHolder.getContext().getExternalFilesDir(null)+"/139cloudoa/upload/";
                            File fileDir=new File(upPath);
                            if(!fileDir.exists()){
                                fileDir.mkdirs();
                            }

                            File tempFile=new File(fileDir,photoName);
                            Intent intent11 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Uri uri = Uri.fromFile(tempFile);
                            intent11.putExtra("orientation", 0);
                            intent11.putExtra(MediaStore.EXTRA_OUTPUT, uri); // set the image file name
                            intent11.putExtra("return-data", true);
                            // Request code 1 routes the camera result to the photo case in
                            // onActivityResult.
                            startActivityForResult(intent11, 1);
                        }catch (ActivityNotFoundException e) {
                            ToastUtil.showShortMessage(ModuleInitActivity.this, getResources().getString(R.string.not_found_storage_directory));

                        }

                    }
                    else{
                        ToastUtil.showShortMessage(ModuleInitActivity.this, getResources().getString(R.string.not_memory_card));
                    }


                    break;

                case 3:
                    Intent newintent = new Intent(ModuleInitActivity.this, FileBrowserListActivity.class);
                    // Request code 0 routes the picked path to the file case in onActivityResult.
                    startActivityForResult(newintent, 0);
                    break;

                case 4:
                    // The popup is dismissed before saving so the waiting dialog is not shown
                    // behind it.
                    menuDialog.dismiss();
                    saveByFormCode();
                    break;
                case 5:
                    menuDialog.dismiss();
                    // Deletion of the whole record happens only after confirmation, through
                    // delFormField.
                    CustomDialog.Builder builder = new CustomDialog.Builder(ModuleInitActivity.this);
                    builder.setEdit(false);
                    builder.setTitle(getResources().getString(R.string.prompt));
                    builder.setMessage(getResources().getString(R.string.sure_delete_record));
                    builder.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            delFormField();
                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.create().show();
                    break;

                default:
                    break;
            }

        }
    }


    /**
     * 上下文中的item项目选择操作
     * 菜单分栏
     */
    private int itemPosition;
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // This local id is the menu item id, 1 for view or 2 for delete, and it shadows the record
        // id field.
        final  int id = item.getItemId();
        switch (id) {
            case 1:
                FileUtils fileUtil=FileUtils.getFileUtil();
                String attchPath="139cloudoa/download"+File.separator+getLocalFileName(attachs.get(itemPosition));
                File file;


                file = new File(fileUtil.getFilePath(attchPath));

                // If the downloaded copy is not a regular file, the view item does nothing.
                if(file.isFile()){

                    Intent intent = null;
                    String name=attachs.get(itemPosition).getName();
                    name=name.substring(Math.max(0, name.lastIndexOf(".")-1),name.length());
                    // The suffix arrays are checked in this order and the first match picks the
                    // opener. A name that matches none leaves intent null and shows the
                    // cannot-open toast.
                    if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.imageSuffix))){
                        intent = OpenFiles.getImageFileIntent(file);
                    }else if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.webSuffix))){
                        intent = OpenFiles.getHtmlFileIntent(file);
                    }else if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.packSuffix))){
                        intent = OpenFiles.getZipFileIntent(file);
                    }else if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.audioSuffix))){
                        intent = OpenFiles.getAudioFileIntent(file);
                    }else if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.videoSuffix))){
                        intent = OpenFiles.getVideoFileIntent(file);
                    }else if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.textSuffix))){
                        intent = OpenFiles.getTextFileIntent(file);
                    }else if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.pdfSuffix))){
                        intent = OpenFiles.getPdfFileIntent(file);
                    }else if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.wordSuffix))){
                        intent = OpenFiles.getWordFileIntent(file);
                    }else if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.excelSuffix))){
                        intent = OpenFiles.getExcelFileIntent(file);
                    }else if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.pptSuffix))){
                        intent = OpenFiles.getPPTFileIntent(file);
                    }else if(FileOpenActivity.checkEndsWithInStringArray(name,getResources().getStringArray(R.array.apkSuffix))){
                        intent = OpenFiles.getApkFileIntent(file);
                    }

                    // Starting the viewer can fail when no app handles the intent, so failures end
                    // in the same toast.
                    try {
                        if (intent == null) {
                            ToastUtil.showShortMessage(ModuleInitActivity.this,getResources().getString(R.string.unopen_install_soft));
                        } else {
                            startActivity(intent);
                        }
                    }

                    catch (Exception e) {
                        ToastUtil.showShortMessage(ModuleInitActivity.this,getResources().getString(R.string.unopen_install_soft));

                    }
                }
                break;
            // Deletion asks for confirmation, showing the attachment's name. The work happens in
            // the positive button's callback.
            case 2:
                CustomDialog.Builder builder2 = new CustomDialog.Builder(ModuleInitActivity.this);
                builder2.setEdit(false);
                builder2.setTitle(getResources().getString(R.string.prompt));
                builder2.setMessage("您确定要删除文件"+attachs.get(itemPosition).getName()+"么?");
                builder2.setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int attachId = attachs.get(itemPosition).getId();
                        String fileName = attachs.get(itemPosition).getName();
                        // A server attachment is removed through the server, and its row
                        // disappears only after res 0. A local one is dropped from the upload map,
                        // a photo taken here also loses its File, and the row goes at once.
                        if(attachId != 0){
                            deleteAttch(attachs.get(itemPosition).getId());
                        }else{
                            if (filesattach.containsKey(fileName)) {
                                File file = filesattach.get(fileName);
                                filesattach.remove(fileName);
                                if (file.getAbsolutePath().startsWith(ContextHolder.getContext().getExternalFilesDir(null) + "/139cloudoa/upload/")) {
                                    file.delete();
                                }
                            }
                            attachs.remove(itemPosition);
                            filesattach.remove(Integer.valueOf(itemPosition));
                            visualAttachAdapter.notifyDataSetChanged();
                        }

                        dialog.dismiss();
                    }
                });
                builder2.setNegativeButton(getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                builder2.create().show();
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**删除附件**/
    public void deleteAttch(int id){
        // Deletes one server-stored attachment by its id. On res 0, the first list entry with that
        // id is removed and the list redrawn. res -1 shows a failure toast, and any other code
        // shows nothing.
        final int attachId = id;
        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(this));
        params.put("id", String.valueOf(id));


        HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/android/visual/visualAttachDelete", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonobj) {
                        try
                        {
                            if(jsonobj != null) {
                                if (!jsonobj.isNull("res")) {
                                    int res = jsonobj.getInt("res");
                                    if ((res == 0)) {


                                        ToastUtil.showShortMessage(ModuleInitActivity.this,
                                                getResources().getString(R.string.delete_success));
                                        for (int i = 0; i < attachs.size(); i++) {
                                            if (attachs.get(i).getId() == attachId) {
                                                attachs.remove(i);
                                                break;
                                            }
                                        }
                                        visualAttachAdapter.notifyDataSetChanged();
                                    } else if (res == -1){
                                        ToastUtil.showShortMessage(ModuleInitActivity.this,
                                                getResources().getString(R.string.delete_failure));
                                    }
                                }
                            }
                            else
                            {
                                ToastUtil.showShortMessage(ModuleInitActivity.this,
                                        getResources().getString(R.string.request_failure));
                            }
                        }
                        catch(Exception e){
                            Log.e("hck",e.toString());
                        }
                    }
                    public void onFailure(Throwable arg0) {
                        ToastUtil.showShortMessage(ModuleInitActivity.this, getResources().getString(R.string.request_failure));
                    }
                });

    }

    /**
     * Deletes the whole record on the server. On res 0 it leaves through delBackAction. Any other
     * res shows the server's msg text as the toast.
     */
    private void delFormField(){

        RequestParams params = new RequestParams();
        params.put("skey", MethodUtil.readSkey(this) );
        params.put("formCode", formCode);
        params.put("id", String.valueOf(id));

        HttpUtil.post(MethodUtil.readWebUrl(this) + "/public/visual/module_del.jsp", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject jsonobj) {
                        try
                        {
                            if(jsonobj != null) {
                                if (!jsonobj.isNull("res")) {
                                    int res = jsonobj.getInt("res");
                                    // msg is read before res is checked, so it is needed for both
                                    // branches. A response without it falls into the catch and is
                                    // only logged.
                                    String msg = jsonobj.getString("msg");
                                    if (res == 0) {
                                        ToastUtil.showShortMessage(ModuleInitActivity.this,
                                                getResources().getString(R.string.delete_success));
                                        delBackAction();
                                    }
                                    else {
                                        ToastUtil.showShortMessage(ModuleInitActivity.this, msg);
                                    }
                                }
                            }
                        }
                        catch(Exception e){
                            Log.e("hck",e.toString());
                        }

                    }
                    public void onFailure(Throwable arg0) {
                        ToastUtil.showShortMessage(ModuleInitActivity.this, getResources().getString(R.string.request_failure));
                    }
                });
    }


}
