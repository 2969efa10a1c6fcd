/*
 * Screen for writing or editing a note (types 4 and 5) or a project or task work-log report (other
 * types), with optional photos and file attachments. getView reads the mode from the intent
 * extras, builds the views and, for edits or reports, loads an existing log through initDate,
 * which also decides whether sending later updates or inserts. Photos go into the shared static
 * Bimp lists through the camera, the picture picker and the grid, while files are kept in
 * filePaths. Send builds form fields per mode, collects the files and posts them in a worker task,
 * then returns through backAction.
 */
package com.alvavel.oaclient.activity.work;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.FileUtils;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpFileUpTool;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.view.MyGridView;
import com.alvavel.bpa.ui.widget.choose_pic.Bimp;
import com.alvavel.bpa.ui.widget.choose_pic.PhotoActivity;
import com.alvavel.bpa.ui.widget.choose_pic.TestPicActivity;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.activity.file.FileBrowserListActivity;
import com.alvavel.oaclient.activity.visual.CommonAttachActivity;
import com.alvavel.oaclient.adapter.ChooseImageAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.WorkLog;
import com.alvavel.oaclient.bean.visual.Attachment;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 项目任务日志汇报 和 笔记新增修改
 */
public class ProjectTaskNoteAddActivty extends BaseActivity
{
  private Bundle bundle;
  private TopBar topbar_task_prj_work_add;
  private Button btn_left;
  private Button btn_right;
  private EditText et_work_content;
  private SeekBar seekbar_work_pro;
  private MyGridView noScrollgridview;
  private ChooseImageAdapter adapter;
  private TextView tv_task_prj_progress;
  /**
   * Upload set keyed by file name, filled by send from the picked images and the new attachments;
   * a later file with the same name replaces the earlier entry.
   */
  private HashMap<String, File> files;
  /**
   * Raw response text written by the worker task in send and parsed afterwards in OnComplete.
   */
  private String result;
  private TextView tv_title;
  
  /**
   * 4新增笔记 5修改笔记 其余为项目任务汇报
   */
  private int prj_task_type;
  /**
   * Starting value for the seek bar and its label, taken from the "progress" extra.
   */
  private int progress;
  
  private int id;//笔记id
  
  /**
   * 1=周报 2=月报
   */
  private int work_log_type;
  
  private int pt_id;//项目id  任务id
  
  /**
   * Created in findViewById and handed to ChooseImageAdapter; a message with what == 1 makes the
   * grid refresh on the UI thread.
   */
  private Handler handler;
  
  private LinearLayout linear_progress;
  
  /**
   * Log loaded by initDate; send uses its id as workLogId and its attachments to skip files
   * already on the server.
   */
  private WorkLog workLog;
  /**
   * Starts true and is set by initDate from the server's return code; in report modes it picks
   * workLogPrjUpdate when true and workLogPrj when false.
   */
  private boolean isTaskPrjUpdate = true;
  
  private boolean is_prj_task_edit=false;

  private ImageButton ib_camera,ib_img,ib_file;

  private RelativeLayout  rel_works_att_statis; //点击进入附件预览
  private TextView tv_work_att_count; //附件个数
  private ImageView iv_delete_attach; //删除附件
  /**
   * Attachments shown in the count bar: those loaded from the server plus files picked with
   * request 9999, replaced wholesale by the preview result 9998.
   */
  private List<Attachment> filePaths; //附件
  /**
   * Target file of the last camera request, kept so onActivityResult can add it to Bimp.drr once
   * the camera returns RESULT_OK.
   */
  private String path = "";


  @Override
  public View getView()
  {
    // The Bimp picture lists are static and shared with the picker screens, so they are emptied
    // first or images from an earlier screen would appear and be uploaded here.
    Bimp.bmp.clear();
    Bimp.max = 0;
    Bimp.drr.clear();
    
    View view = getLayoutInflater().inflate(R.layout.activity_task_prj_work_add,
    	null);
    
    bundle = getIntent().getExtras();
    files = new HashMap<>();
    filePaths=new ArrayList<>();
    // Mode defaults to 1 (project report) when the extra is absent; work_log_type 0 is a normal
    // log, 1 weekly, 2 monthly.
    prj_task_type = bundle.getInt("prj_task_type", 1);
    work_log_type = bundle.getInt("work_log_type", 0);
    is_prj_task_edit = bundle.getBoolean("is_prj_task_edit", is_prj_task_edit);
    id = bundle.getInt("id", 0);
    pt_id=bundle.getInt("pt_id", 0);
    progress=bundle.getInt("progress", 0);
    // Views must exist before setLisener attaches listeners and before initDate's callback fills
    // them.
    findViewById(view);
    setLisener();
    // Only edits load existing data: type 5 with a non-zero id, or a report mode with
    // is_prj_task_edit set; an unedited report still calls WorkInsertOrEdit so the server can
    // return today's log if one exists. Type 4 and any other type load nothing, leaving
    // isTaskPrjUpdate at true.
    if(prj_task_type ==5){
      if(id!=0){
        initDate(MethodUtil.readWebUrl(this)+ "/public/android/mywork/workInfo",id
          ,work_log_type);
      }
    }else if(prj_task_type==1||prj_task_type==0||prj_task_type==3||prj_task_type==2){
      if(is_prj_task_edit){
        initDate(MethodUtil.readWebUrl(this)+ "/public/android/mywork/workInfo",id
            ,work_log_type);
      }else{
        initDate(MethodUtil.readWebUrl(this)+ "/public/android/mywork/WorkInsertOrEdit",id
            ,work_log_type);
      }
    }
    return view;
  }
  
  @Override
  public void onClick(View view)
  {
    super.onClick(view);
    // Every clickable view gets an integer tag in findViewById or setLisener: 1 back, 3 send, 6
    // camera, 7 gallery, 8 file, 1000 attachment preview, 1001 clear attachments.
    int tag = (Integer) view.getTag();
    switch(tag){
    case 1:
      //返回
      backAction();
      break;
    case 3:
      //发布
      if(prj_task_type==4){
        String content = StrUtil.getNullStr(et_work_content.getText().toString());
        if(!content.equals("")){
          HashMap<String, String> maps=new HashMap<String, String>();
          maps.put("skey", MethodUtil.readSkey(ProjectTaskNoteAddActivty.this));
          maps.put("type", String.valueOf(work_log_type));
          maps.put("content", content);
          send(MethodUtil.readWebUrl(this)+ Constant.WORK_INSERT,maps,prj_task_type);
        }else{
            ToastUtil.showLongMessage(ProjectTaskNoteAddActivty.this, getResources().getString(R.string.prompt_write_work_log));
        }
      }else if(prj_task_type==5){
        String content = StrUtil.getNullStr(et_work_content.getText().toString());
        if(!content.equals("")){
          HashMap<String, String> maps=new HashMap<String, String>();
          maps.put("skey", MethodUtil.readSkey(ProjectTaskNoteAddActivty.this));
          maps.put("id", String.valueOf(id));
          maps.put("content", content);
          send(MethodUtil.readWebUrl(this)+ Constant.WORK_EDIT,maps,prj_task_type);
        }else{
          ToastUtil.showLongMessage(ProjectTaskNoteAddActivty.this, getResources().getString(R.string.prompt_write_work_log));
        }
      }else{
        //项目任务 参数
        String content = StrUtil.getNullStr(et_work_content.getText().toString());
        if(!content.equals("")){
                HashMap<String, String> maps=new HashMap<String, String>();
                maps.put("skey", MethodUtil.readSkey(ProjectTaskNoteAddActivty.this));
                
                //判断项目还是任务
                if(prj_task_type==1){
                  maps.put("prjTaskType", String.valueOf(1));
                }else{
                  maps.put("prjTaskType", String.valueOf(0));
                }
                //1=周报 2=月报
                maps.put("workLogType", String.valueOf(work_log_type));
                //ptId
                maps.put("ptId", String.valueOf(pt_id));
                // The seek bar value is sent even when it was disabled in initDate, so a past
                // day's log keeps its loaded progress.
                maps.put("progress", String.valueOf(seekbar_work_pro.getProgress()));
                maps.put("content", content);
                
                String url;
              //更新工作日志，如果当天已经有工作日志，则更新日志
              if(isTaskPrjUpdate){
                //判断当前工作日志Id
                if(workLog!=null){
                  maps.put("workLogId", String.valueOf(workLog.getId()));
                }
                url = MethodUtil.readWebUrl(this)+ "/public/android/mywork/workLogPrjUpdate";
                
              }else{
                url = MethodUtil.readWebUrl(this)+"/public/android/mywork/workLogPrj";
              }
                send(url,maps,prj_task_type);
        }else{
          ToastUtil.showLongMessage(ProjectTaskNoteAddActivty.this, getResources().getString(R.string.prompt_write_work_log));
        }
      }
      break;
    case 7:
      //图片
      imgBtnAction();
      break;
    case 6:
      //相机
      photo();
      break;
      // Result comes back in onActivityResult under request code 9999.
      case 8:
          //附件
       Intent intent = new Intent(this, FileBrowserListActivity.class);
       startActivityForResult(intent, 9999);
        break;
      case 1000:
          // 附件列表页
          Intent intent1 = new Intent(this, CommonAttachActivity.class);
          Bundle bundle1 = new Bundle();
          bundle1.putSerializable("intent_attachs_key", (Serializable) filePaths);
          bundle1.putInt("opType", 8887);
          intent1.putExtras(bundle1);
          startActivityForResult(intent1, 9998);

          break;
      case 1001:
          //删除附件
          filePaths.clear();
          rel_works_att_statis.setVisibility(View.GONE);
          break;
    }
  }
  

  
  /**
   * 跳转图片选择
   */
  public void imgBtnAction()
  {
    Intent intent_img = new Intent(this,TestPicActivity.class);
    // The shared extras bundle is changed here, so the formClass entry also travels to
    // PrjTaskWorkActivity when backAction forwards the bundle.
    bundle.putSerializable("formClass", ProjectTaskNoteAddActivty.class);//传个class
    intent_img.putExtras(bundle);
    startActivity(intent_img);
  }
  
  /**
   * Binds views and tags, sets the title and progress row per mode, and creates the handler before
   * the adapter that needs it.
   */
  private void findViewById(View view)
  {

      rel_works_att_statis = (RelativeLayout) view.findViewById(R.id.rel_works_att_count);
      rel_works_att_statis.setOnClickListener(this);
      rel_works_att_statis.setTag(1000);
      iv_delete_attach = (ImageView) view.findViewById(R.id.iv_delete_attach);
      iv_delete_attach.setOnClickListener(this);
      iv_delete_attach.setTag(1001);
      tv_work_att_count = (TextView) view.findViewById(R.id.tv_work_att_count);

      ib_camera = (ImageButton)  view.findViewById(R.id.ib_camera);
      ib_img= (ImageButton)  view.findViewById(R.id.ib_image);
      ib_file = (ImageButton)  view.findViewById(R.id.ib_file);
      ib_camera.setOnClickListener(this);
      ib_camera.setTag(6);
      ib_img.setOnClickListener(this);
      ib_img.setTag(7);
      ib_file.setOnClickListener(this);
      ib_file.setTag(8);

    topbar_task_prj_work_add=(TopBar) view.findViewById(R.id.topbar_task_prj_work_add);
    btn_left=topbar_task_prj_work_add.getLeftBtn();
    btn_right=topbar_task_prj_work_add.getRightBtn();
    btn_right.setText(getResources().getString(R.string.send));
    et_work_content=(EditText) view.findViewById(R.id.et_work_content);
    //期望完成值
    seekbar_work_pro = (SeekBar) view.findViewById(R.id.seekbar_work_pro);
    seekbar_work_pro.setProgress(progress);
    tv_task_prj_progress = (TextView) view.findViewById(R.id.tv_task_prj_progress);
    tv_task_prj_progress.setText(String.valueOf(progress));
    
    tv_title = topbar_task_prj_work_add.getTitle();
    
    linear_progress = (LinearLayout) view.findViewById(R.id.linear_progress);
    //标题
    if(prj_task_type==1){
      linear_progress.setVisibility(View.VISIBLE);
      tv_title.setText(getResources().getString(R.string.prj_report));
    }else if(prj_task_type==4){
      linear_progress.setVisibility(View.GONE);
      //新增日志
      if(work_log_type==0){
        tv_title.setText(getResources().getString(R.string.add_normal));
      }else if(work_log_type==1){
        tv_title.setText(getResources().getString(R.string.add_week));
      }else{
        tv_title.setText(getResources().getString(R.string.add_month));
      }
    }else if(prj_task_type==5){
      linear_progress.setVisibility(View.GONE);
      //修改日志
      if(work_log_type==0){
        tv_title.setText(getResources().getString(R.string.update_normal));
      }else if(work_log_type==1){
        tv_title.setText(getResources().getString(R.string.update_week));
      }else{
        tv_title.setText(getResources().getString(R.string.update_month));
      }
    }else{
      linear_progress.setVisibility(View.VISIBLE);
      tv_title.setText(getResources().getString(R.string.task_report));
    }
    noScrollgridview = (MyGridView) view.findViewById(R.id.grideview);
    noScrollgridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
    
    handler =new Handler(){

        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                adapter.notifyDataSetChanged();
            }
        }
        
    };
    
    adapter = new ChooseImageAdapter(this,handler);
    noScrollgridview.setAdapter(adapter);
  }
  
  /**
   * Must run after findViewById, since it uses the grid, top-bar buttons and seek bar that it
   * assigns.
   */
  public void setLisener()
  {

    noScrollgridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

          @Override
          public void onItemClick(AdapterView<?> parent, View view,
                  int position, long id) {
              // The adapter shows one more cell than there are images; with 3 images, position 3
              // is that extra cell and opens the picker, positions 0 to 2 open PhotoActivity on
              // that image.
              if(position == Bimp.bmp.size()){
                  imgBtnAction();
              }else{
                  Intent intent = new Intent(ProjectTaskNoteAddActivty.this,PhotoActivity.class);
                  intent.putExtra("ID", position);
                  startActivity(intent);
              }
          }
      });
    
    btn_left.setOnClickListener(this);
    btn_left.setTag(1);
    btn_right.setOnClickListener(this);
    btn_right.setTag(3);
    
    seekbar_work_pro.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress,
          boolean fromUser)
      {
        
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar)
      {
        
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar)
      {
        // Label is updated only when dragging stops, and with a percent sign, while the initial
        // value was set without one.
        int pro = seekBar.getProgress();
        tv_task_prj_progress.setText(pro+"%");
      }
      
    });
  }
  
  /**
   * 加载已有的日志内容及附件
   *
   * @param url 请求地址
   * @param id 日志id
   * @param type 日志类型
   */
  public void initDate(String url, int id, int type)
  {
      // Dialog 0 stays up until onFinish removes it, whether the request succeeded or failed.
      showDialog(0);
    RequestParams params = new RequestParams();
    params.put("skey", MethodUtil.readSkey(ProjectTaskNoteAddActivty.this));
    params.put("workLogType", String.valueOf(type));
    params.put("id", String.valueOf(id));
    HttpUtil.post(url, params, new JsonHttpResponseHandler()
    {

      @Override
      public void onSuccess(JSONObject jsonObject)
      {
        try
        {
          int res = jsonObject.getInt(RES);
          // When res is not the success code, or on a JSON error, isTaskPrjUpdate keeps its
          // previous value.
          if(res == RES_SUCCESS)
          {
            JSONObject result = jsonObject.getJSONObject(RESULT);
            int returnCode = result.getInt(RETURNCODE);
            if(returnCode == RETURNCODE_SUCCESS)
            {
              Gson gson = new Gson();
              JSONObject data = result.getJSONObject("data");
              workLog=  gson.fromJson(data.toString(), WorkLog.class);
              //如果是修改，且不是今天，则期望完成度不可修改
              String myDate = StrUtil.getNullStr(workLog.getMyDate());
              //昨天 至到之前的数据都不可修改
              if(prj_task_type==1||prj_task_type==0||prj_task_type==3||prj_task_type==2){
                if(is_prj_task_edit){
                  if(!myDate.equals("")&&!myDate.equals("今天")){
                    seekbar_work_pro.setEnabled(false);
                  }
                }
              }
              
              et_work_content.setText(StrUtil.getNullStr(workLog.getContent()));
              
              List<Attachment> attachments=workLog.getAttachs();
              if(attachments!=null&&attachments.size()>0){
                // Loaded attachments are added to filePaths, and send later removes them again so
                // only new files are uploaded.
                filePaths.addAll(attachments);
                rel_works_att_statis.setVisibility(View.VISIBLE);
                int size=attachments.size();
                tv_work_att_count.setText("附件("+size+")");
              }else{
                rel_works_att_statis.setVisibility(View.GONE);
              }
              
              // A success code means a log already exists for this target, so sending updates it;
              // any other code makes sending create a new one.
              isTaskPrjUpdate = true;
            }else{
              isTaskPrjUpdate = false;
            }
          }
        }
        catch(JSONException e)
        {
          e.printStackTrace();
        }
      }

      @Override
      public void onFinish()
      {
        removeDialog(0);
        super.onFinish();
      }

    });
  }
  
  
  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
      switch (keyCode) {
          case KeyEvent.KEYCODE_BACK:
              // Leaves this screen by starting the list screen; super is still called afterwards
              // with the same key event.
              backAction();
              break;
      }
    return super.onKeyDown(keyCode, event);
  }
  
  public void backAction()
  {
    // Notes return to NotesActivity for the same log type; reports return to PrjTaskWorkActivity
    // with the extras this screen received.
    if(prj_task_type==4||prj_task_type==5){
      //新增或则修改笔记 返回笔记界面
      Intent intent = new Intent(ProjectTaskNoteAddActivty.this,NotesActivity.class);
      intent.putExtra("type", work_log_type);
      startActivity(intent);
      finish();
    }else{
      //其余返回 任务项目日志列表
      Intent intent = new Intent(ProjectTaskNoteAddActivty.this,PrjTaskWorkActivity.class);
      intent.putExtras(bundle);
      startActivity(intent);
      finish();
    }
    
  }
  

  
  /**
   * 上传 文件调用
   *
   * @param maps
   *            表单参数
   */
  private void send(final String url, final HashMap<String, String> maps,
                    final int type)
  {
    // 文件路径
    File file;
    // The SD card helper creates the files that stand for the picked images.
    FileUtils.getFileUtil();
    FileUtils.SDCardFileUtil sCard = null;
    sCard = FileUtils.getSDCard();
    /**
     * 上传选择的图片
     */
    for(int i = 0; i < Bimp.drr.size(); i++)
    {
      // Takes the name between the last slash and the last dot; for "/x/y/abc.jpg" Str is "abc"
      // and the upload file is "/formats/abc.JPEG" on the card.
      String Str = Bimp.drr
          .get(i)
          .substring(
              Bimp.drr.get(i).lastIndexOf("/") + 1,
              Bimp.drr.get(i).lastIndexOf("."));
      try
      {
        file = sCard.createFile("/formats/" + Str + ".JPEG");
        // On IOException the image is skipped and the rest are still sent.
        files.put(file.getName(), file);
      }
      catch(IOException e)
      {
        e.printStackTrace();
      }
    }
    
      /**附件判断 */
      if(filePaths!=null&&filePaths.size()>0){
          //需要将已上传的附件去除；
          if(workLog!=null){
              List<Attachment> attachments=workLog.getAttachs();
              if(attachments!=null&&attachments.size()>0){
                  // Removes from filePaths the attachments the server already has, so a second
                  // send with the same log does not upload them again.
                  filePaths.removeAll(attachments);
              }
          }
          for (Attachment attatch:filePaths) {
              file=new File(attatch.getPath());
              files.put(file.getName(), file);
          }

      }
    // The waiting dialog runs doInBackground on a worker thread, then OnComplete, which reads the
    // result field the worker wrote.
    ZyWaitingDlg.getDlg(this, new ZyOnProcessListener()
    {

      @Override
      public int doInBackground()// 执行在子线程
      {
        if(files != null)
        {
          result = HttpFileUpTool.postUploadFile(url, maps, files);
        }
        else
        {
          result = HttpFileUpTool.postUploadFile(url, maps, null);
        }
        return 0;
      }

      @Override
      public void OnComplete(int arg0)
      {
        try
        {
          JSONObject jsonObject = new JSONObject(result);
          int res = jsonObject.getInt(RES);
          
          // Non-note-edit modes check res and the nested return code; an existing-date code also
          // shows a notice and returns, while other codes leave the user on this screen.
          if(type!=5){
            if(res==RES_SUCCESS){
              JSONObject resultData = jsonObject.getJSONObject(RESULT);
              int returnCode = resultData.getInt(RETURNCODE);
              if(returnCode==RETURNCODE_SUCCESS){
                  ToastUtil.showLongMessage(ProjectTaskNoteAddActivty.this, "发布成功!");
                backAction();
              }else if(returnCode==RETURNCODE_DATE_ISEXISTS){
                  ToastUtil.showLongMessage(ProjectTaskNoteAddActivty.this, getResources().getString(R.string.prompt_work_log_data_is_exist));
                backAction();
              }
            }
          }else{
            // Note edits look only at res; on failure the server's MSG text is shown and the
            // screen still closes.
            if(res==RES_SUCCESS){
                ToastUtil.showLongMessage(ProjectTaskNoteAddActivty.this, "发布成功!");
              backAction();
            }else{
              String msg = jsonObject.getString(MSG);
                ToastUtil.showLongMessage(ProjectTaskNoteAddActivty.this, msg);
                backAction();
            }
          }
        }
        catch(JSONException e)
        {
          e.printStackTrace();
          // Reached when the response is not valid JSON or lacks a field; the user stays here to
          // retry.
          ToastUtil.showLongMessage(ProjectTaskNoteAddActivty.this, "发布失败!");
        } finally {
            // The picker's temporary directory is deleted whatever the outcome.
            com.alvavel.bpa.ui.widget.choose_pic.FileUtils.deleteDir();
        }
      }
    }).Show();
  }
  
  public String getString(String str)
  {
    if(str == null)
    {
      return "";
    }
    for(int i = str.length() - 1; i > 0; i--)
    {
      str.charAt(i);
    }
    
    return null;
  }
  
  @Override
  protected void onRestart() {
      // Returning from the picker or PhotoActivity may have changed the static Bimp lists, so the
      // grid is refreshed.
      adapter.update();
      super.onRestart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }
  
  
  /**
   * 获取照相 保存图片
   */
  public void photo()
  {
    // 声明intent，实现启动照相机
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

      // A new timestamped file under the external storage's "myimage" folder gives each shot its
      // own name.
      File file = new File(Environment.getExternalStorageDirectory() + "/myimage/", String.valueOf(System.currentTimeMillis()) + ".jpg");

      path = file.getPath();

      Uri imageUri = Uri.fromFile(file);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

    startActivityForResult(intent, 0);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 0:
        // At most 9 images: a photo taken when Bimp.drr already holds 9 is not added, and a
        // cancelled camera adds nothing.
        if (Bimp.drr.size() < 9 && resultCode == RESULT_OK) {
          Bimp.drr.add(path);
          adapter.update();
        }
        break;
        case 9999:
                // 打开文件提交
                if (null!=data) {
                    String filepath =  data.getStringExtra("filepath");
                    File file = new File(filepath);
                    String filename = file.getName();
                    Attachment attachment = new Attachment();
                    // Id 0 marks a local file not yet on the server.
                    attachment.setId(0);  // 0 代表未上传至服务器
                    attachment.setPath(filepath);
                    attachment.setName(filename);
                    filePaths.add(attachment);
                    if (null!=filePaths&&filePaths.size()>0) {
                        rel_works_att_statis.setVisibility(View.VISIBLE);
                        tv_work_att_count.setText("附件(" +filePaths.size() + ")");
                    }
                }
                break;

          case 9998:
              // 查看附件
              if (null!=data) {
                  //预览页面有删除
                  Bundle bundle = data.getExtras();
                  // The preview's returned list replaces the current one, so deletions made there
                  // take effect here.
                  filePaths.clear();//先删除之前的
                  List<Attachment> resultList = (ArrayList) bundle.getSerializable("intent_attachs_key");
                  filePaths.addAll(resultList);
                  if (null!=filePaths&&filePaths.size()>0) {
                      rel_works_att_statis.setVisibility(View.VISIBLE);
                      tv_work_att_count.setText("附件(" +filePaths.size() + ")");
                  } else {
                      rel_works_att_statis.setVisibility(View.GONE);
                  }

              }

              break;
      default:
        break;
    }
  }

}
