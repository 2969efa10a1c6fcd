/*
 * Activity that loads one workflow item from the server by the "flowId" intent extra and renders
 * it into a scrolling layout. getView inflates the layout, reads the extras, prepares image
 * options and starts getData. getData posts the request behind a waiting dialog and parses the
 * reply with FlowParser; on success it stores flowModify and calls addModifyView. addModifyView
 * fills the header and builds either the lit-result list or the per-field views, then attachments,
 * then a reply section for non-lit flows. The send button and WfResultListAdapter's reply callback
 * both open FlowReplyPopWindow, handing it the same lists and adapters this screen displays.
 */
package com.alvavel.oaclient.activity.flow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.bpa.ui.widget.MyListView;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.TopBar;
import com.alvavel.oaclient.action.FlowAction;
import com.alvavel.oaclient.action.FlowReplyPopWindow;
import com.alvavel.oaclient.adapter.flow.CommonFlowReplyAdapter;
import com.alvavel.oaclient.adapter.flow.WfResultListAdapter;
import com.alvavel.oaclient.adapter.message.MailAttachmentsAdapter;
import com.alvavel.oaclient.base.BaseActivity;
import com.alvavel.oaclient.bean.Attachment;
import com.alvavel.oaclient.bean.Fields;
import com.alvavel.oaclient.bean.FlowAnnex;
import com.alvavel.oaclient.bean.FlowModify;
import com.alvavel.oaclient.bean.Opinion;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.WorkFlowResult;
import com.alvavel.oaclient.parser.FlowParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkFlowDetail extends BaseActivity implements
		WfResultListAdapter.IreplyFlow
{
	private TopBar topbar_workflow_detail;
	private Button leftBtnBack;
	private TextView topbar_title;
	private TextView name;
	private TextView sender;
	private TextView createdate;
	private TextView status;
	private TextView flowTypeName;
	private LinearLayout lightLinear; //照亮显示布局

	private String flowId;
	private LinearLayout linear;

	private MyListView WorkflowResultListView;
	/**
	 * One map per workflow result, keyed "comment"; index-aligned with list_comment_child so
	 * position n in both refers to the same result.
	 */
	private List<HashMap<String, WorkFlowResult>> list_comment;
	/**
	 * Per result, a list of maps keyed "reply" holding that result's annexes; empty lists keep the
	 * alignment with list_comment.
	 */
	private List<List<HashMap<String, FlowAnnex>>> list_comment_child;
	private WfResultListAdapter wfResultListAdapter;

	private MyListView annex_listview;

	/**
	 * Reply annexes shown under the non-lit flow; the same list instance is passed to the reply
	 * popup.
	 */
	private List<FlowAnnex> annexes;
	private CommonFlowReplyAdapter commonFlowReplyAdapters;

	private FlowModify flowModify;
	/**
	 * Written by the background step of getData and read in its completion callback.
	 */
	private Map<String, Object> resultMap;
	private FlowAction flowAction;

	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;// DisplayImageOptions是用于设置图片显示的类

	private FlowReplyPopWindow flowReplyPopWindow;
	/**
	 * Limits the skey refresh in getData to one retry until a request returns "0".
	 */
	private boolean skeyRetried = false;
	
	@Override
	public View getView()
	{
		View view = (View) getLayoutInflater().inflate(R.layout.activity_work_flow_detail, null);
		flowAction = new FlowAction(linear,null,this);
		
		topbar_workflow_detail = (TopBar) view.findViewById(R.id.topbar_workflow_detail);
		leftBtnBack = topbar_workflow_detail.getLeftBtn();
		topbar_title = topbar_workflow_detail.getTitle();

		name = (TextView) view.findViewById(R.id.name);
		sender = (TextView) view.findViewById(R.id.sender);
		createdate = (TextView) view.findViewById(R.id.createdate);
		status = (TextView) view.findViewById(R.id.status);
		linear = (LinearLayout) view.findViewById(R.id.linear);
		leftBtnBack.setOnClickListener(this);
		flowTypeName = (TextView) view.findViewById(R.id.flowTypeName);

		WorkflowResultListView = (MyListView) view.findViewById(R.id.lightDetailListView);//照亮流程详情数据
		Intent intent = getIntent();
		String nameStr = intent.getStringExtra("name");
		// flowId is used as the request value here and later parsed as a long in onClick, so it
		// must be numeric for the reply button to work.
		flowId = intent.getStringExtra("flowId"); 
		name.setText(nameStr);
		
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_empty) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_empty) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_error) // 设置图片加载或解码过程中发生错误显示的图片
				.bitmapConfig(Bitmap.Config.RGB_565) // decode编码值，默认为ARGB_8888
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 设置图片以如何的编码方式显示
				.cacheInMemory(false) // 是否緩存都內存中
				.cacheOnDisc(true) // true，在SD卡中加入缓存
				 .displayer(new RoundedBitmapDisplayer(10)) //设置成圆角图片
		.build();
		
		lightLinear = (LinearLayout) view.findViewById(R.id.lightLinear);
		
		// The UI below the header is only built once this asynchronous request completes; until
		// then only the title and name are shown.
		getData("/public/android/flow/modify?", flowId, "flowId", false);//获取流程数据
		topbar_title.setText("查看流程");
		return view;
	}
	
	//显示流程详细
	private void addModifyView(){
		
		sender.setText(flowModify.getSender());
		// A null or empty creation date is shown as an empty string.
		createdate.setText(flowModify.getCreatedate()==null || "".equals(flowModify.getCreatedate()) ? "" : flowModify.getCreatedate());
		status.setText(flowModify.getStatus());
		flowTypeName.setText(flowModify.getFlowTypeName());//流程步骤
		
		boolean isLight = flowModify.isLight();//判断流程是否照亮
		if(isLight){
			//如果是照亮流程
			lightLinear.setVisibility(View.VISIBLE);
			
			// Lists are created once and appended to, so calling addModifyView again adds the
			// results a second time.
			if(list_comment == null){
				list_comment = new ArrayList<HashMap<String,WorkFlowResult>>();
			}
			if(list_comment_child == null){
				list_comment_child = new ArrayList<List<HashMap<String,FlowAnnex>>>();
			}
			
			List<WorkFlowResult> workFlowResultList = flowModify.getWorkFlowResultList();
			
			// Example: results A with two annexes and B with none give list_comment [A, B] and
			// list_comment_child [[r1, r2], []].
			for(WorkFlowResult workFlowResult : workFlowResultList){
				
				HashMap<String, WorkFlowResult> commentMap = new HashMap<String, WorkFlowResult>();
				
				List<FlowAnnex> annexes = workFlowResult.getFlowAnnexes(); 
				
				ArrayList<HashMap<String, FlowAnnex>> reply_list = new ArrayList<HashMap<String, FlowAnnex>>();
				// The else branch still adds an empty child list so a result without annexes keeps
				// its index in step with list_comment.
				if(annexes != null && annexes.size()>0){
					
					for (FlowAnnex annex : annexes){
						HashMap<String, FlowAnnex> annexHashMap = new HashMap<String, FlowAnnex>();
						annexHashMap.put("reply", annex);
						reply_list.add(annexHashMap);
					}
					list_comment_child.add(reply_list);
				}else{
					ArrayList<HashMap<String, FlowAnnex>> reply_list2 = new ArrayList<HashMap<String, FlowAnnex>>();
					list_comment_child.add(reply_list2);
				}
				commentMap.put("comment", workFlowResult);
				list_comment.add(commentMap);
			}
			
			wfResultListAdapter = new WfResultListAdapter(list_comment,WorkFlowDetail.this,list_comment_child);
			// Lets the adapter call replyFlow with a row position when a user replies to one
			// result.
			wfResultListAdapter.setIreplyFlow(this);
			WorkflowResultListView.setAdapter(wfResultListAdapter);
		
		}else{	
			lightLinear.setVisibility(View.GONE);
			addFiledView();//显示流程字段
		}
		addAttachList();//添加附件列表
		
		// Reply header, reply list and send button are built only for non-lit flows.
		if (!flowModify.isLight()){//如果是照亮流程，则不能添加回复和回复列表
			
			LayoutInflater inflaterTitle = LayoutInflater.from(WorkFlowDetail.this);
			View layoutTitle = inflaterTitle.inflate(R.layout.linear_comm, null);
			LinearLayout linear_comm_info = (LinearLayout) layoutTitle.findViewById(R.id.linear_comm_info);
			TextView annexTitle = (TextView)linear_comm_info.findViewById(R.id.text_comm);
			annexTitle.setText("回复：");
			linear.addView(linear_comm_info);
			
			addCommonFlowAnnexList();//添加回复附件列表
			linear.addView(annex_listview);
					  
			LayoutInflater inflater = LayoutInflater.from(WorkFlowDetail.this);
			View layout = inflater.inflate(R.layout.common_send_btn, null);
			LinearLayout send_reply_linear = (LinearLayout)layout.findViewById(R.id.send_reply_linear);
			Button button = (Button)send_reply_linear.findViewById(R.id.send_reply_btn);
			button.setOnClickListener(this);
			// onClick recognises this button by its tag rather than by a field reference.
			button.setTag("common_flow_reply");//给发送按钮打标记 
			ViewGroup viewGroup = (ViewGroup)send_reply_linear.getParent();
			// The row is detached from its inflated parent first because a View can only have one
			// parent; adding it to linear while still attached would throw.
			viewGroup.removeView(send_reply_linear);
			send_reply_linear.setGravity(Gravity.CENTER_HORIZONTAL);
			linear.addView(send_reply_linear);
		}
	}

	/**
	 *  添加回复附件列表
	 */
	private void addCommonFlowAnnexList() {
		annex_listview = new MyListView(WorkFlowDetail.this);
		LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.setMargins(15, 0, 0, 0);

		// A null annex list is replaced with an empty one so the adapter and the reply popup share
		// a non-null list.
		annexes = flowModify.getAnnexs();
		if (annexes == null) {//如果附件为空则附件集合初始化
			annexes = new ArrayList<FlowAnnex>();
		}
		annex_listview.setLayoutParams(params);
		annex_listview.setDivider(null);
		commonFlowReplyAdapters = new CommonFlowReplyAdapter(this, annexes);
		annex_listview.setAdapter(commonFlowReplyAdapters);
	}

	
	/**
	 * 显示流程字段
	 */
	private void addFiledView() {
		
		// One params object is shared by every row and child view built below.
		LayoutParams params = new LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		
		List<Fields> fieldlist = flowModify.getFieldList();
		if (fieldlist != null) {
	
			for (int i=0; i<fieldlist.size(); i++) {
				LinearLayout layout = new LinearLayout(this);
				layout.setLayoutParams(params);
				layout.setOrientation(LinearLayout.HORIZONTAL);
				final Fields field = fieldlist.get(i);
				// Checkbox fields show their level as a group label; only the first field of a
				// level shows it visibly.
				if (field.getType().equals("checkbox")) {
					// Example: levels [X, X, Y] give a visible label on fields 0 and 2 and a
					// hidden one on field 1.
					if (isEqual(i,field,fieldlist) == false) {
						TextView title = new TextView(this);
						title.setLayoutParams(params);
						title.setTextColor(Color.BLACK);
						title.setTextSize(16);
						title.setPadding(7, 0, 5, 0);
						title.setText(field.getLevel()+"：");
						layout.addView(title);
					}else{
						TextView title = new TextView(this);
						title.setLayoutParams(params);
						title.setTextColor(Color.BLACK);
						title.setTextSize(16);
						title.setPadding(7, 0, 5, 0);
						title.setText(field.getLevel()+"："); 
						// INVISIBLE rather than GONE keeps the label's width so checkbox titles
						// stay aligned under the visible label.
						title.setVisibility(View.INVISIBLE);
						layout.addView(title);
					}
					TextView value = new TextView(this);
					value.setLayoutParams(params);
					value.setTextColor(Color.BLACK);
					value.setTextSize(16);
					value.setText(field.getTitle());
					layout.addView(value);
				} else {
					TextView title = new TextView(this);
					title.setLayoutParams(params);
					title.setTextColor(Color.BLACK);
					title.setTextSize(16);
					title.setText(field.getTitle()+":");
					title.setPadding(7, 0, 5, 0);
					layout.addView(title);
					
					String macroCode = field.getMacroCode();
					// Null is mapped to an empty string so the equals checks below cannot throw
					// and fall through to the plain value branch.
					if (macroCode == null) {
						macroCode = "";
					}
					// Nested table style fields show a button instead of a value; it opens
					// NestViewActivity with the field code, description, flowId and the flow's
					// action id.
					if (macroCode.equals("nest_table")
							|| macroCode.equals("nest_sheet")
							|| macroCode.equals("macro_detaillist_ctl")) {
						Button btn = new Button(this);
						btn.setLayoutParams(params);
						btn.setText("查看");
						btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent i = new Intent(getApplicationContext(),NestViewActivity.class);
					 			 i.putExtra("code", field.getCode());
					 			 i.putExtra("desc", field.getDesc());
					 			 i.putExtra("flowId", flowId);
					 			 i.putExtra("actionId", flowModify.getActionId());
					 			  startActivity(i);
							}
						});
						layout.addView(btn);
					}else if (macroCode.equals("macro_opinion")) {
						LinearLayout layoutOpinion = new LinearLayout(this);
						layoutOpinion.setLayoutParams(params);
						layoutOpinion.setOrientation(LinearLayout.VERTICAL);
						
						List<Opinion> opinionList = field.getOpinions();
						if (opinionList != null && opinionList.size()>0 ) {
							for (Opinion opinion : opinionList) {
								LayoutInflater inflater = LayoutInflater.from(this);
								View relOpinionView = inflater.inflate(R.layout.opinion_layout, null);
								RelativeLayout opinionRel = (RelativeLayout)relOpinionView.findViewById(R.id.opinion_real);
								
								TextView realNameText = (TextView)opinionRel.findViewById(R.id.opinion_person);
								TextView opinionTimeText = (TextView)opinionRel.findViewById(R.id.opinion_time);
								TextView opinionContent = (TextView)opinionRel.findViewById(R.id.opinion_content);
								ImageView stampImage = (ImageView)opinionRel.findViewById(R.id.stamp_image);
									
								if(opinion.isExistStamp()){
									realNameText.setVisibility(View.GONE);
									stampImage.setVisibility(View.VISIBLE);
									
									   // The stamp URL combines the stored web URL, the current
									   // skey and the opinion name, and loads with the rounded,
									   // disk-cached options built in getView.
									   String url = MethodUtil.readWebUrl(WorkFlowDetail.this)+"/public/flow_getfile.jsp?op=stamp"
				                              +"&skey="+MethodUtil.readSkey(WorkFlowDetail.this)+"&opinionName="+opinion.getOpinionName(); 
								        imageLoader.displayImage(url, stampImage, options);
								}else{
									realNameText.setText(opinion.getOpinionRealName());
									realNameText.setVisibility(View.VISIBLE);
									stampImage.setVisibility(View.GONE);
								}
								opinionTimeText.setText(opinion.getOpinionTime());
								opinionContent.setText(opinion.getOpinionContent());	
							
								layoutOpinion.addView(opinionRel);
							}		
							layout.addView(layoutOpinion);
						}else{
							// With no opinions the field falls back to its plain value, like the
							// default branch.
							TextView value = new TextView(this);
							value.setLayoutParams(params);
							value.setTextColor(Color.BLACK);
							value.setTextSize(16);
							value.setText(field.getValue());
							layout.addView(value);
						}
				
					}else if(macroCode.equals("macro_opinionex")){
						
						// Extended opinion fields are built entirely by FlowAction using the same
						// image loader and options.
						LinearLayout layoutOpinion = flowAction.OpinionExMacroByMyFlow(field,imageLoader,options); 
								layout.addView(layoutOpinion);
					
					} else {
						TextView value = new TextView(this);
						value.setLayoutParams(params);
						value.setTextColor(Color.BLACK);
						value.setTextSize(16);
						value.setText(field.getValue());
						layout.addView(value);
					}
				}
				linear.addView(layout);
			}
		}
	}

	/**
	 * 判断栏目id是否相同
	 * 
	 * @param i
	 * @param field
	 * @param fieldlist
	 * @return
	 */
	private boolean isEqual(int i, Fields field, List<Fields> fieldlist) {
		boolean b;
		for (int j = i - 1; j >= 0; j--) {
			if (fieldlist.get(j).getLevel().equals(field.getLevel())) {
				b = true;
				return b;
			}
		}
		b = false;
		return b;
	}

	/**
	 * 添加附件列表
	 */
	private void addAttachList() {

		LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Attachments appear only when the file list is non-null; an empty list still adds the
		// divider and an empty list view.
		List<Attachment> files = flowModify.getFileList();
		if (files != null) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ScaleType.FIT_XY);
			ViewGroup.LayoutParams para = new ViewGroup.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
			// The divider image is a 3-pixel-high full-width line.
			para.height=3;
			para.width = LayoutParams.MATCH_PARENT;
			iv.setLayoutParams(para);
			iv.setImageDrawable(this.getResources().getDrawable(R.drawable.line_blue ));
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(para.width, para.height);
			lp.setMargins(2 , 5, 0, 5);
			// The LinearLayout params replace the earlier ones so the divider gets margins inside
			// linear.
			iv.setLayoutParams(lp);
			linear.addView(iv);
			
			
			MyListView attachList = new MyListView(this);
			attachList.setLayoutParams(params);
			MailAttachmentsAdapter adapter = new MailAttachmentsAdapter(files,
					this);
			attachList.setAdapter(adapter);
			linear.addView(attachList);
		}
	}

	private void getData(final String url, final String value, final String key,
			final boolean which) {

		final RequestVo vo = new RequestVo();
		vo.context = this;
		vo.requestUrl = url;
		HashMap<String, String> map = new HashMap<String, String>();
		// Every request sends the stored skey plus the single key/value pair given by the caller.
		map.put("skey", MethodUtil.readSkey(this));
		map.put(key, value);
		vo.requestDataMap = map;
		ZyWaitingDlg.getDlg(this, new ZyOnProcessListener() {

			@Override
			public int doInBackground() {
				// Runs on the background side of the waiting dialog; the return value is not read
				// by OnComplete.
				String str = NetUtil.post(vo);
				resultMap = FlowParser.parseModify(str);
				return 0;
			}

			@Override
			public void OnComplete(int ret) {
				// A null parse result shows the same busy toast as a "-1" result.
				if (resultMap != null) {
					String res = (String) resultMap.get("res");
					if ("0".equals(res)) {
						skeyRetried = false;
						flowModify = (FlowModify) resultMap.get("result");
						// The detail views are only built on a "0" result, so flowModify is
						// non-null whenever addModifyView runs.
						addModifyView();
					} else if ("-1".equals(res)) {
						Toast.makeText(WorkFlowDetail.this, "服务器忙,请求失败",
								Toast.LENGTH_SHORT).show();
					} else if ("-2".equals(res) && !skeyRetried) {
						// A "-2" result refreshes the skey and repeats the same request with the
						// same arguments, once until a request succeeds. Any other result,
						// including a second "-2" in a row, does nothing.
						skeyRetried = true;
						MethodUtil.getSkeyFromService(WorkFlowDetail.this);
						getData(url, value, key, which);
					}
				} else {
					Toast.makeText(WorkFlowDetail.this, "服务器忙,请求失败",
							Toast.LENGTH_SHORT).show();
				}
			}
		}).Show();
	}

	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		boolean dispatch = false;
		// Only the key-down of Back is consumed and finishes the activity; every other event,
		// including Back's key-up, goes to the superclass.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			switch (event.getKeyCode())
			{
			case KeyEvent.KEYCODE_BACK:
				dispatch = true;
				finish();
				break;
			}
		}
		if (!dispatch)
		{
			dispatch = super.dispatchKeyEvent(event);
		}
		return dispatch;
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if("common_flow_reply".equals(v.getTag())){
			// Top-level reply: false, a zero action id, the flow id and position 0, in contrast
			// with the per-result reply in replyFlow. Long.parseLong throws if flowId is null or
			// not numeric.
			flowReplyPopWindow = new FlowReplyPopWindow(WorkFlowDetail.this, false, 0L , Long.parseLong(flowId),0);
			
			// The popup gets the same annex list and adapter that the reply list on screen uses.
			flowReplyPopWindow.setAnnexes(annexes);
			flowReplyPopWindow.setCommonFlowReplyAdapters(commonFlowReplyAdapters);
			flowReplyPopWindow.showPopup(v);	
			flowReplyPopWindow.popupInputMethodWindow();
		}
		
		// The top bar's back button finishes the activity just like the hardware Back key.
		if(v == leftBtnBack){
			finish();
		}
	}

	@Override
	/**
	 *  子回复
	 */
	public void replyFlow(View view, int postion) {
		
		// The position comes from WfResultListAdapter and indexes list_comment, which it was built
		// from.
		HashMap<String, WorkFlowResult> map = list_comment.get(postion);
		WorkFlowResult workFlowResult = map.get("comment");
		// The result's action id must parse as a long or this throws NumberFormatException.
		long myActionId = Long.parseLong(workFlowResult.getMyActionId());
		
		// Child reply: true, the result's action id, a zero flow id and the row position.
		flowReplyPopWindow = new FlowReplyPopWindow(WorkFlowDetail.this, true, myActionId , 0L,postion);
		// Both comment lists and their adapter are passed so the popup works on the same data this
		// list shows.
		flowReplyPopWindow.setList_comment_child(list_comment_child);
		flowReplyPopWindow.setList_comment(list_comment);
		flowReplyPopWindow.setWfResultListAdapter(wfResultListAdapter);
		
		flowReplyPopWindow.showPopup(view);	
		flowReplyPopWindow.popupInputMethodWindow();
		
	}

}
