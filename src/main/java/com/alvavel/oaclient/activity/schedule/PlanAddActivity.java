/*
 * A form that adds or edits a schedule entry; the "from" intent extra ("add" or "edit") chooses
 * the mode. getView builds the form, fills it from a ScheduleDetail when editing and wires the
 * listeners. onClick checks the fields and builds the request map. commitDataToWeb posts the map
 * in a background step shown by ZyWaitingDlg, then reads the parsed reply to open the task list,
 * retry with a refreshed skey, or show the message. The reminder lead time lives in "before": the
 * spinner updates it and initView resets it.
 */
package com.alvavel.oaclient.activity.schedule;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.DateTimeDialog;
import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.ScheduleDetail;
import com.alvavel.oaclient.parser.ScheduleParser;

import java.util.HashMap;
import java.util.Map;

public class PlanAddActivity extends BaseActivity {

	private TopBar topbar_plan_add;
	private  Button leftBtnBack;
	private TextView topbar_title;
	private  boolean isMain;
	private EditText title;
	public EditText startdate;
	public EditText enddate;
	private EditText content;
	private ImageView img_start;
	private ImageView img_end;
	private Button commit;
	private Button init;
	 private  String from;
	 private  String id;
	 private CheckBox check_remind;
	 private CheckBox check_sms;
	 public static String come="";
	 private String msg;
	 private DateTimeDialog dateTimeDialog;
	 private Map<String, String> resultMap;

	 
	 private Spinner spinner_time;  
	    /**
	     * Minutes as text, sent as the "before" parameter; spin_data and spin_min are parallel, so
	     * index 4 shows 一小时 and sends "60".
	     */
	    private String before = "10";  
	    String spin_data[]={"十分钟","二十分钟","三十分钟","四十五分钟","一小时",
	    		"两小时","三小时","六小时","十二小时"};
	    String spin_min[]={"10","20","30","45","60","120","180","360","720"};

	 
	@Override
	public View getView() {
		View v = getLayoutInflater().inflate(R.layout.activity_planadd, null);
		dateTimeDialog = new DateTimeDialog(this, "");
		topbar_plan_add = (TopBar) v.findViewById(R.id.topbar_plan_add);
		title = (EditText) v.findViewById(R.id.edit_title);
		topbar_title = topbar_plan_add.getTitle();
		leftBtnBack = topbar_plan_add.getLeftBtn();
		startdate = (EditText) v.findViewById(R.id.edit_startdate);
		// Both date fields are disabled, so only the DateTimeDialog callbacks in onClick can fill
		// them.
		startdate.setEnabled(false);
		enddate = (EditText) v.findViewById(R.id.edit_enddate);
		enddate.setEnabled(false);
		content = (EditText) v.findViewById(R.id.edit_content);
		img_start = (ImageView) v.findViewById(R.id.img_start);
		img_end = (ImageView) v.findViewById(R.id.img_end);
		commit = (Button) v.findViewById(R.id.btn_commit2);
		init = (Button) v.findViewById(R.id.btn_init);
		check_remind = (CheckBox) v.findViewById(R.id.check_remind);
		check_sms = (CheckBox) v.findViewById(R.id.check_sms);
		spinner_time =(Spinner)v.findViewById(R.id.spinner_time);

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(PlanAddActivity.this,android.R.layout.simple_spinner_item,spin_data);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner_time.setAdapter(adapter);

		Intent  intent  =  getIntent();
		// from sets both the title and the endpoint commit uses; with any other value or none, the
		// title keeps its layout text and commit sends nothing.
		isMain = intent.getBooleanExtra("isMain", false);
		from = intent.getStringExtra("from");
		come = intent.getStringExtra("come");
		if (from != null && "add".equals(from)) {
			topbar_title.setText("增加日程");

		} else if (from != null && "edit".equals(from)) {
			topbar_title.setText("修改日程");
			ScheduleDetail  sched = (ScheduleDetail) intent.getSerializableExtra("plan");
			if (sched != null) {
				title.setText(sched.getTitle());
				startdate.setText(sched.getStartDate());
				enddate.setText(sched.getEndDate());
				content.setText(sched.getContent());
				// id is set only here and sent only on edit.
				id = sched.getId();
				
				String cRemind=sched.getIsRemind();
				// Flags arrive as text, and only the exact string "true" checks a box; null or
				// "True" leaves it unchecked.
				if(cRemind!=null && cRemind.equals("true")){
					check_remind.setChecked(true);
				}else{
					check_remind.setChecked(false);
				}
				
				String cSms=sched.getIsToMobile();
				if(cSms!=null && cSms.equals("true")){
					check_sms.setChecked(true);
				}else{
					check_sms.setChecked(false);
				}
				
				before=sched.getBefore();
				// getBeforePosition turns the stored minutes into the spinner index.
				spinner_time.setSelection(getBeforePosition(before));
			}

		}

        setLiserner();



		return v;
	}
	
	  /**
	   * Linear search in spin_min: "45" gives 3, while null or a value not in the list, such as
	   * "15", gives 0, the ten-minute entry.
	   */
	  private int getBeforePosition(String before)
	    {
		  for(int i=0;i<spin_min.length;i++){
			  if(before!=null && before.equals( spin_min[i])){
				  return i;
			  }
		  }
		    return 0;
	    }


    /**
     * Liserner事件监听
     */
    private void setLiserner() {
    	
    	spinner_time.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		public void onItemSelected(
    				AdapterView<?> parent,
    				View view,
    				int position,
    				long id)
    		{       			
    			// position indexes spin_data, so the same index in spin_min gives the minutes to
    			// send.
    			before = spin_min[position];
    			
    		   }
    		
    	public void onNothingSelected(AdapterView<?> parent)
    	   {
    		
    	   } 
    	});
        // All these views share the activity's onClick, which tells them apart by reference.
        img_start.setOnClickListener(this);
        img_end.setOnClickListener(this);
        commit.setOnClickListener(this);
        init.setOnClickListener(this);
        leftBtnBack.setOnClickListener(this);
    }
    
    /**
     * OnClick点击事件监听
     * 
     * @param view
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        
        if(view == img_start){
        	// The one DateTimeDialog serves both fields: it is preset to the field's text when
        	// there is any, and the callback set after createView decides which field gets the
        	// picked value.
        	String ajax_date = StrUtil.getNullStr(startdate.getText().toString());
        	if(!ajax_date.equals("")){
                dateTimeDialog.setDateTimeStr(ajax_date);
            }
        	dateTimeDialog.createView();
            dateTimeDialog.setMyDateTime(new DateTimeDialog.DateTime() {
      			
      			@Override
      			public void getDateTime(String date) {
      				startdate.setText(date);
      			}
      		});
        }else if(view == img_end){
        	String ajax_date = StrUtil.getNullStr(enddate.getText().toString());
        	if(!ajax_date.equals("")){
                dateTimeDialog.setDateTimeStr(ajax_date);
            }
        	dateTimeDialog.createView();
            dateTimeDialog.setMyDateTime(new DateTimeDialog.DateTime() {
    			
    			@Override
    			public void getDateTime(String date) {
    				enddate.setText(date);
    				
    			}
    		});
        }else if(view == commit){
        	
        	// Fields are checked in the order title, start, end, content, and only the first blank
        	// one is reported; text of only spaces counts as blank.
        	String com_title = title.getText().toString();
        	String com_startdate = startdate.getText().toString();
        	String com_enddate = enddate.getText().toString();
        	String com_content = content.getText().toString();
        	
        	if(com_title ==null || "".equals(com_title.trim())){
        		Toast.makeText(this, "标题不能为空", Toast.LENGTH_SHORT).show();
        	}else if(com_startdate  ==null || "".equals(com_startdate.trim())){
        		Toast.makeText(this, "开始时间不能为空", Toast.LENGTH_SHORT).show();
        	}else if(com_enddate ==null || "".equals(com_enddate.trim())){
        		Toast.makeText(this, "结束时间不能为空", Toast.LENGTH_SHORT).show();
        	}else if(com_content ==null || "".equals(com_content.trim())){
        		Toast.makeText(this, "内容不能为空", Toast.LENGTH_SHORT).show();
        	}else{
        		HashMap<String,String> map=new HashMap<String, String>();
        		map.put("title",com_title );
        		map.put("content", com_content);
        		
        		// A value with one space fills mydate and time; a value that doesn't split into
        		// exactly two parts leaves both keys out of the map.
        		String[] arrayDate = subStringTime(com_startdate);
        		if(arrayDate!=null){
        			map.put("mydate", arrayDate[0]);
        			map.put("time", arrayDate[1]);
        		}
        		
        		String[] arrayDate2 = subStringTime(com_enddate);
    			if(arrayDate2!=null){
    				map.put("enddate", arrayDate2[0]);
    				map.put("endtime", arrayDate2[1]);
    			}

                map.put("isRemind", check_remind.isChecked() + "");
                map.put("before", before);
                map.put("isToMobile", check_sms.isChecked() + "");
                // skey is read at submit time, and commitDataToWeb replaces it if the server
                // answers "-2".
                map.put("skey", MethodUtil.readSkey(this));
        		if(from != null && "edit".equals(from)){
        			map.put("id",id);
        			commitDataToWeb( "/public/android/plan/edit?", map);
        		}else if(from != null && "add".equals(from)){
        			commitDataToWeb( "/public/android/plan/add?", map);
        		}
        	}
        }else if(view == init){
        	// Clears the form instead of restoring the edited entry; id and from are kept, so a
        	// later commit in edit mode still targets the same entry.
        	initView();
        }else if(view == leftBtnBack){
        	// The top bar's back button and the Back key both return to ScheduleActivity and
        	// finish this screen.
        	startActivity(new Intent(this,ScheduleActivity.class));
        	finish();
        }
    }

    /**
     * 清空
     */
    private void initView() {
    	
    	title.setText("");
        startdate.setText("");
        enddate.setText("");
        content.setText("");
        
        // Reset to "10" together with spinner position 0, so the field and the spinner agree.
        before="10";
    	check_remind.setChecked(false);
    	check_sms.setChecked(false);
    	spinner_time.setSelection(0);
    }
    

    
    
    /**
     * 提交数据到网络
     * @param url
     * @param map
     */
    public void commitDataToWeb(final String url,final HashMap<String, String> map) {
        // The activity is the request context and the url is only the relative path; NetUtil.post
        // sends the whole RequestVo in doInBackground.
        RequestVo vo = new RequestVo();
        vo.context = this;
        vo.requestUrl = url;
        vo.requestDataMap = map;

        // doInBackground stores the parsed reply in the resultMap field, and OnComplete reads that
        // field rather than its int argument; a null resultMap is shown as server busy.
        ZyOnProcessListener processLis = new ZyOnProcessListener() {
            @Override
            public int doInBackground() {
                String xmlStr = NetUtil.post(vo);
                resultMap = ScheduleParser.parseFinishedFlag(xmlStr);
                return 0;
            }

            @Override
            public void OnComplete(int result) {
                if(resultMap != null){
                	String res = resultMap.get("res");
                	String msg = resultMap.get("msg");
                    // On success both modes open the task list for ScheduleTaskListActivity.date
                    // and finish; add mode also clears the form.
                    if ("0".equals(res)) {
                        Toast.makeText(PlanAddActivity.this, msg + "",
                                Toast.LENGTH_SHORT).show();

                        if(from != null && "add".equals(from)){
                        	Intent intent = new Intent(PlanAddActivity.this,
                        			ScheduleTaskListActivity.class);
                        	intent.putExtra("date", ScheduleTaskListActivity.date);
                        	startActivity(intent);
                        	finish();
                        	initView();
                    	}else{
                    		Intent intent = new Intent(PlanAddActivity.this,
                    				ScheduleTaskListActivity.class);
                    		intent.putExtra("date", ScheduleTaskListActivity.date);
                    		startActivity(intent);
                    		finish();
                    	}
                    }else if ("-2".equals(res)) {
                        
                    	// The request is resent with the same url and map, with skey refreshed
                    	// after getSkeyFromService is called.
                    	if (MethodUtil.getSkeyFromService(PlanAddActivity.this)) {
                    	    map.put("skey", MethodUtil.readSkey(PlanAddActivity.this));
                    	    commitDataToWeb(url,map);
                    	}
                    }else {
                        Toast.makeText(PlanAddActivity.this, msg + "",
                                Toast.LENGTH_SHORT).show();
                    }
                }else{
                    Toast.makeText(PlanAddActivity.this, "服务器忙,请求失败",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };
        ZyWaitingDlg.getDlg(this, processLis).Show();
    }
    
	 private String[] subStringTime(String str){
		 // String.split drops trailing empty parts, so a value with one space plus a trailing
		 // space still gives two parts, while a leading space gives an empty first part and three
		 // parts, which returns null.
		 String[] array = str.split(" ");
		 if(array!=null && array.length==2){
			 return array;
		 }else{
			 return null;
		 }
	 }
	 @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
			// Back opens ScheduleActivity and finishes this screen instead of only closing it, and
			// the event still goes to super.
			if (keyCode == event.KEYCODE_BACK) {
				startActivity(new Intent(this,ScheduleActivity.class));
	            finish();
			}
			return super.onKeyDown(keyCode, event);
		}

}
