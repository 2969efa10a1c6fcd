/*
 * Shows one workflow's details. createView reads the flow name and id from the launching Intent,
 * sets up the header views and asks the server for the flow through requestFlowData, which starts
 * a RequestTask with a WorkFlowDetailCallback. showDetail and the two builders it calls all read
 * the flowModify field without a null check, so flowModify has to be set before showDetail runs.
 * For a "light" flow, showDetail lists the simplified result steps through a ResultAdapter.
 * Otherwise it builds one horizontal row per form field into contentLayout. In both cases the
 * attachment list is appended below.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.adapter.AttachmentAdapter;
import com.alvavel.oaclient.adapter.ResultAdapter;
import com.alvavel.oaclient.bean.Attachment;
import com.alvavel.oaclient.bean.Fields;
import com.alvavel.oaclient.bean.FlowModify;
import com.alvavel.oaclient.bean.Opinion;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.WorkFlowResult;
import com.alvavel.oaclient.task.RequestTask;
import com.alvavel.oaclient.util.SessionUtil;
import com.alvavel.oaclient.view.MyListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFlowDetail extends BaseActivity {
	private TopBar topBar;
	private ImageButton leftButton;
	private TextView titleView;
	private TextView nameView;
	private TextView senderView;
	private TextView createdateView;
	private TextView statusView;
	private LinearLayout contentLayout;
	Map<String, Object> paramMap;
	String flowId;
	/**
	 * Flow detail payload shared by showDetail, buildFieldViews and buildAttachments; it must be
	 * assigned before showDetail is called.
	 */
	FlowModify flowModify;
	private TextView flowTypeView;
	
	/**
	 * Container for the simplified result list; it is visible only when the flow is light.
	 */
	private LinearLayout lightLayout;
	// 显示工作流简化流程类
	private ResultAdapter lightAdapter;
	private List<WorkFlowResult> workFlowResults;
	private MyListView lightListView;
	
	/**
	 * Shared ImageLoader singleton, used here only to load opinion stamp images.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Built once in createView and passed to every stamp image load in buildFieldViews.
	 */
	private DisplayImageOptions displayOptions;

	@Override
	public View createView() {
		View view = getLayoutInflater().inflate(R.layout.activity_work_flow_detail, null);
		
		topBar = (TopBar) view.findViewById(R.id.topbar_workflow_detail);
		leftButton = topBar.getLeftBtn();
		titleView = topBar.getTitle();
		nameView = (TextView)view.findViewById(R.id.name);
		senderView = (TextView)view.findViewById(R.id.sender);
		createdateView = (TextView)view.findViewById(R.id.createdate);
		statusView = (TextView)view.findViewById(R.id.status);
		contentLayout = (LinearLayout)view.findViewById(R.id.linear);
		leftButton.setOnClickListener(this);
		flowTypeView = (TextView)view.findViewById(R.id.flowTypeName);

		// The "flowId" extra becomes the request parameter of the same name, and "name" is shown
		// at once, before any server reply arrives.
		Intent intent = getIntent();
		String name = intent.getStringExtra("name");
		flowId = intent.getStringExtra("flowId");
		
		nameView.setText(name);
		
		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		displayOptions = new DisplayImageOptions.Builder()
		.a(R.drawable.ic_empty)  
		.b(R.drawable.ic_empty)  
		.c(R.drawable.ic_error) 
		.bitmapConfig(Bitmap.Config.RGB_565) 
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)  
		.a(false) 
		.b(true) 
		.displayer(new RoundedBitmapDisplayer(10))  
		.build();
		
		// These views stay hidden or filled later by showDetail, depending on whether the flow is
		// light.
		lightLayout = (LinearLayout)view.findViewById(R.id.lightLinear);
		lightListView = (MyListView)view.findViewById(R.id.lightDetailListView);
		
		// The detail request starts while the view is still being built, so its result arrives
		// after createView has returned.
		requestFlowData("/public/android/flow/modify?", flowId, "flowId", false);

		titleView.setText("查看流程");
		return view;
	}
	
	/**
	 * Sends the current session skey plus one named parameter to url; for example
	 * ("/public/android/flow/modify?", flowId, "flowId", false) sends {skey, flowId}. The url,
	 * value, parameter name and flag are also handed to the WorkFlowDetailCallback.
	 */
	final void requestFlowData(final String url, final String para, final String paraName, final boolean fromSign) {
		RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl = url;
		HashMap<String, String> dataMap = new HashMap<String, String>();
		dataMap.put("skey", SessionUtil.getSkey(this));
		dataMap.put(paraName, para);
		vo.requestDataMap = dataMap;
		
		RequestTask.create(this, new WorkFlowDetailCallback(this, vo, url,
				para, paraName, fromSign)).start();
	}
	
	
	/**
	 * Only the key press, not the release, finishes the screen, and the press is consumed; all
	 * other events go to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}



	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Other views are left to the base class handler called above.
		if (v == leftButton) {
			finish();
		}
	}
	
	/**
	 * 用于确定checkbox内容是否为第一个
	 * @param par 行数
	 * @param fields 对象
	 * @param fieldsList 对象列表
	 * @return 前面是否有相同level的选项
	 */
	private boolean hasSameLevelBefore(int par, Fields fields, List<Fields> fieldsList) {
		boolean stillHasSameLevel = false;
		// Walks backwards from the row just before par down to 0 and stops at the first field
		// whose level equals this one; par 0 never enters the loop, so it returns false. For
		// levels [A, A, B], index 1 gives true and index 2 gives false.
		for(int i = par - 1 ; i >=0 ; i --) {
			if(fieldsList.get(i).getLevel().equals(fields.getLevel())) {
				stillHasSameLevel = true;
				break;
			}
		}
		return stillHasSameLevel;
	}
	
	/**
	 * Fills the header texts from flowModify, then the body, then attachments; the attachments are
	 * added last so they sit below the field rows.
	 */
	final void showDetail() {
		
		senderView.setText(flowModify.getSender());
		// A null or empty creation date is shown as an empty string.
		createdateView.setText((flowModify.getCreatedate()==null||"".equals(flowModify.getCreatedate()))?"":flowModify.getCreatedate());
		statusView.setText(flowModify.getStatus());
		flowTypeView.setText(flowModify.getFlowTypeName());
		
		// Light flows show only the result list; no field rows are built for them.
		if(flowModify.isLight()){
			lightLayout.setVisibility(View.VISIBLE);
		
			workFlowResults = new ArrayList<WorkFlowResult>();
			workFlowResults = flowModify.getWorkFlowResultList();		
			// The adapter holds whatever list flowModify returned.
			lightAdapter = new ResultAdapter(workFlowResults, this);
			lightListView.setAdapter(lightAdapter);
		}else{
			lightLayout.setVisibility(View.GONE);
			buildFieldViews();
		}
		
		
		// Runs for both light and non-light flows.
		buildAttachments();
	}
	
	/**
	 * Appends one row per field to contentLayout in list order and never clears it, so each call
	 * adds a full new set of rows. Checkbox rows show a level label and the option title; other
	 * rows show "title:" followed by a value, a button or opinions.
	 */
	private void buildFieldViews() {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		List<Fields> fieldsList = flowModify.getFieldList();
		if (fieldsList != null) {
			for(int par = 0 ; par < fieldsList.size() ; par ++) {
				LinearLayout fieldLayout = new LinearLayout(this);
				fieldLayout.setLayoutParams(lp);
				fieldLayout.setOrientation(LinearLayout.HORIZONTAL);
				Fields fields = fieldsList.get(par);
				// For checkboxes, only the first field of a level shows "level：". Later fields of
				// that level get the same label set INVISIBLE, so it keeps its width and their
				// titles line up under the first one.
				if(fields.getType().equals("checkbox")) {
					if (!hasSameLevelBefore(par, fields, fieldsList)) {
						TextView view = new TextView(this);
						view.setLayoutParams(lp);
						view.setTextColor(Color.BLACK);
						view.setTextSize(16f);
						view.setPadding(7, 0, 5, 0);
						view.setText(fields.getLevel() + "："); 
						fieldLayout.addView(view);						
					}else {
						TextView view = new TextView(this);
						view.setLayoutParams(lp);
						view.setTextColor(Color.BLACK);
						view.setTextSize(16f);
						view.setPadding(7, 0, 5, 0);
						view.setText(fields.getLevel() + "："); 
						view.setVisibility(View.INVISIBLE);
						fieldLayout.addView(view);	
					}
					// The checkbox option's own title follows the level label in the same row.
					TextView view = new TextView(this);
					view.setLayoutParams(lp);
					view.setTextColor(Color.BLACK);
					view.setTextSize(16f);
					view.setText(fields.getTitle());
					fieldLayout.addView(view);
				}else {
					// Every non-checkbox row starts with its title label, whatever its macro code.
					TextView view = new TextView(this);
					view.setLayoutParams(lp);
					view.setTextColor(Color.BLACK);
					view.setTextSize(16f);
					view.setText(fields.getTitle() + ":");
					view.setPadding(7, 0, 5, 0);
					fieldLayout.addView(view);
					String macroCode = fields.getMacroCode();
					// A null macro code is treated as empty, so the field falls through to the
					// plain value text.
					if(macroCode==null){
						macroCode = "";
					}
					
					// Nested tables, sheets and detail lists are not expanded inline; a "查看"
					// button carries the field to FieldViewListener instead.
					if (macroCode.equals("nest_table")
							|| macroCode.equals("nest_sheet")
							|| macroCode.equals("macro_detaillist_ctl")) {	
						Button button = new Button(this);
						button.setLayoutParams(lp);
						button.setText("查看");
						button.setOnClickListener(new FieldViewListener(this, fields));
						fieldLayout.addView(button);
					}
					else if(macroCode.equals("macro_opinion")) {
						LinearLayout ll = new LinearLayout(this);
						ll.setLayoutParams(lp);
						ll.setOrientation(LinearLayout.VERTICAL);
						List<Opinion> opinions = fields.getOpinions();
						if(opinions!=null&&opinions.size()>0){
							for(Opinion opinion: opinions){
								LayoutInflater inflater = LayoutInflater.from(this);
								// A fresh layout is inflated for every opinion, so rows never
								// share views.
								RelativeLayout opinionRL = (RelativeLayout)inflater.inflate(R.layout.opinion_layout, null).findViewById(R.id.opinion_real);
								TextView opinionPersonView = (TextView)opinionRL.findViewById(R.id.opinion_person);
								TextView opinionTimeView = (TextView)opinionRL.findViewById(R.id.opinion_time);
								TextView opinionContentView = (TextView)opinionRL.findViewById(R.id.opinion_content);
								ImageView imageView = (ImageView)opinionRL.findViewById(R.id.stamp_image);
								// With a stamp, the image replaces the person's name. The stamp
								// URL is built from the server URL, the session skey and the
								// opinion name.
								if(opinion.isExistStamp()){
									opinionPersonView.setVisibility(View.GONE);
									imageView.setVisibility(View.VISIBLE);
									String imageUrl = SessionUtil.getServerUrl(this)+"/public/flow_getfile.jsp?op=stamp"
											+"&skey="+ SessionUtil.getSkey(this)+
											"&opinionName="+opinion.getOpinionName();	
									
									// Loads the image asynchronously, so the row is added before
									// the image arrives.
									imageLoader.displayImage(imageUrl, imageView, displayOptions);
								}else{
									opinionPersonView.setText(opinion.getOpinionRealName()); 
									opinionPersonView.setVisibility(View.VISIBLE);
									imageView.setVisibility(View.GONE);
								}
								opinionTimeView.setText(opinion.getOpinionTime()); 
								opinionContentView.setText(opinion.getOpinionContent());
								ll.addView(opinionRL);
							}
							fieldLayout.addView(ll);
						}else{
							TextView view = new TextView(this);
							view.setLayoutParams(lp);
							view.setTextColor(Color.BLACK);
							view.setTextSize(16f);
							view.setText(fields.getValue());
							fieldLayout.addView(view);
						}
					}
					else {
						TextView view = new TextView(this);
						view.setLayoutParams(lp);
						view.setTextColor(Color.BLACK);
						view.setTextSize(16f);
						view.setText(fields.getValue());
						fieldLayout.addView(view);						
					}
				}
				// Each row is added whatever branch built it, even a checkbox row.
				contentLayout.addView(fieldLayout);
			}
		}
	}
	
	/**
	 * Runs whenever the file list is non-null, even if it is empty. It adds a divider line and
	 * then a MyListView backed by an AttachmentAdapter.
	 */
	private void buildAttachments() {
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		List<Attachment> attachments = flowModify.getFileList();
		if (attachments != null) {
			ImageView imageView = new ImageView(this);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			ViewGroup.LayoutParams imageViewParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// The divider is a fixed 3 pixels high and stretches across the full width.
			imageViewParams.height = 3;
			imageViewParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			imageView.setLayoutParams(imageViewParams);
			imageView.setImageDrawable(getResources().getDrawable(
					R.drawable.line_blue));
			// The params are replaced with LinearLayout params of the same size because
			// contentLayout is a LinearLayout, and only these carry margins.
			layoutParams = new LinearLayout.LayoutParams(
					imageViewParams.width, imageViewParams.height);
			layoutParams.setMargins(2, 5, 0, 5);
			imageView.setLayoutParams(layoutParams);
			// 在此添加一条横线到附件列表上
			contentLayout.addView(imageView);
			// A fresh params object is used here so the list does not inherit the divider's
			// 3-pixel height.
			MyListView attacmentsList = new MyListView(this);
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			attacmentsList.setLayoutParams(layoutParams);
			attacmentsList.setAdapter(new AttachmentAdapter(attachments, this));
			contentLayout.addView(attacmentsList);
		}
	}
}
