/*
 * Shows a bottom-anchored popup where the user types a reply to a workflow item and posts it to
 * the server's addReply endpoint. The constructor fixes the ids, the list position and the isLight
 * mode. Before a reply can succeed, the caller must set the matching list and adapter through the
 * setters: list_comment_child and wfResultListAdapter when isLight is true, annexes and
 * commonFlowReplyAdapters otherwise. showPopup builds the view once and then reuses it. The send
 * button's tag is state shared between MyClickListener and the HTTP handler, and it blocks a
 * second send until the request finishes. On success the new reply is added to the local list and
 * the popup closes.
 */
package com.alvavel.oaclient.action;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.alvavel.bpa.commonutils.others.DateUtil;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.commonutils.others.ToastUtil;
import com.alvavel.bpa.network.HttpUtil;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.adapter.flow.CommonFlowReplyAdapter;
import com.alvavel.oaclient.adapter.flow.WfResultListAdapter;
import com.alvavel.oaclient.bean.FlowAnnex;
import com.alvavel.oaclient.bean.WorkFlowResult;

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FlowReplyPopWindow {
	private Context mContext;
	private PopupWindow popWindow;
	private Button send_reply_btn;
	private CheckBox is_secret_ck;
	private EditText  reply_content_et;
	
	private CommonFlowReplyAdapter commonFlowReplyAdapters;
	/**
	 * Receives the new reply when isLight is false; it must be set before a successful reply or
	 * the add fails.
	 */
	private List<FlowAnnex> annexes;
	private List<HashMap<String, WorkFlowResult>> list_comment;
	/**
	 * Outer index is the item position; each successful light-mode reply adds a map holding the
	 * FlowAnnex under the key "reply" to the inner list at postion.
	 */
	private List<List<HashMap<String, FlowAnnex>>> list_comment_child;
	
	/**
	 * Index into list_comment_child, used only on a light-mode success.
	 */
	private int postion;
	private long flow_id;
	private long myActionId;
	/**
	 * Chooses whether the secret checkbox is shown and read, and which list and adapter receive
	 * the new reply.
	 */
	private boolean isLight;
	
	private WfResultListAdapter wfResultListAdapter;
	
	
	
	
	public List<FlowAnnex> getAnnexes() {
		return annexes;
	}

	public void setAnnexes(List<FlowAnnex> annexes) {
		this.annexes = annexes;
	}

	public CommonFlowReplyAdapter getCommonFlowReplyAdapters() {
		return commonFlowReplyAdapters;
	}

	public void setCommonFlowReplyAdapters(
			CommonFlowReplyAdapter commonFlowReplyAdapters) {
		this.commonFlowReplyAdapters = commonFlowReplyAdapters;
	}
	
	
	

	public List<HashMap<String, WorkFlowResult>> getList_comment() {
		return list_comment;
	}

	public void setList_comment(List<HashMap<String, WorkFlowResult>> list_comment) {
		this.list_comment = list_comment;
	}

	public List<List<HashMap<String, FlowAnnex>>> getList_comment_child() {
		return list_comment_child;
	}

	public void setList_comment_child(
			List<List<HashMap<String, FlowAnnex>>> list_comment_child) {
		this.list_comment_child = list_comment_child;
	}

	public WfResultListAdapter getWfResultListAdapter() {
		return wfResultListAdapter;
	}

	public void setWfResultListAdapter(WfResultListAdapter wfResultListAdapter) {
		this.wfResultListAdapter = wfResultListAdapter;
	}

	public FlowReplyPopWindow(Context mContext,boolean isLight,long myActionId,long flow_id,int postion){
		
		this.mContext = mContext;
		this.myActionId = myActionId;
		this.flow_id = flow_id;
		this.postion = postion;
		this.isLight = isLight;
	}
	
	public void showPopup(View parent){

		// Widgets and listeners are created only on the first call, so later calls show the same
		// view with any text left in it.
		if(null == popWindow){
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
            View view = inflater.inflate(R.layout.dialog_light_flow_reply, null);
            send_reply_btn = (Button) view.findViewById(R.id.send_reply);
    		LinearLayout is_secret_linear = (LinearLayout)view.findViewById(R.id.is_secret_linear);
    		is_secret_ck = (CheckBox)view.findViewById(R.id.is_secret_ck);
    		reply_content_et = (EditText)view.findViewById(R.id.reply_content);
    		
    	    reply_content_et.addTextChangedListener(new TextWatcher() {
    			
    			@Override
    			public void onTextChanged(CharSequence s, int start, int before, int count) {
    			}
    			
    			@Override
    			public void beforeTextChanged(CharSequence s, int start, int count,
    					int after) {
    			}
    			
    			@Override
    			public void afterTextChanged(Editable s) {
    				String currContent = StrUtil.getNullStr(reply_content_et.getText().toString());
    				// The button style follows the field: an empty field gives the bordered gray
    				// style, and any text, even a single space, gives blue with white text.
    				if(currContent.equals("")){
    					send_reply_btn.setBackgroundResource(R.drawable.border_btn_bg);
    					send_reply_btn.setTextColor(mContext.getResources().getColor(R.color.gray_88));
    				}else{
    					send_reply_btn.setBackgroundResource(R.color.blue_btn);
    					send_reply_btn.setTextColor(mContext.getResources().getColor(R.color.white));
    				}
    			}
    		});
			// In the other mode the checkbox is hidden and never read, so is_secret is always sent
			// as "0".
			if (isLight) {
				is_secret_linear.setVisibility(View.VISIBLE);
			} else {
				is_secret_linear.setVisibility(View.GONE);
			}
			send_reply_btn.setOnClickListener(new MyClickListener());	        
	        // Tag 0 means ready. MyClickListener sets it to 1 while a request is in flight, and
	        // onFinish sets it back to 0.
	        send_reply_btn.setTag(0);
            // The popup is focusable so that the EditText can take keyboard input.
            popWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);  
		}
		
        //设置Popup弹出窗体是否可聚焦   
		popWindow.setFocusable(true);
		//设置点击空白处是否消失   
		popWindow.setOutsideTouchable(false);  
		popWindow.setBackgroundDrawable(new BitmapDrawable());
		// The resize mode keeps the popup above the soft keyboard instead of under it.
		popWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		
		popWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

		popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {  
		    @Override  
		    public void onDismiss() {  
		    }  
		});
		
		// Returning false leaves every touch to the popup's normal handling.
		popWindow.setTouchInterceptor(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {  
                return false;  
            }
        });
	}
	
	public class MyClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// The cast holds because the tag is only ever set to an Integer.
			int tag = (Integer)v.getTag();
			if(tag == 0){
				String replyContent = reply_content_et.getText().toString();
				
				// An empty field sends nothing and leaves the tag at 0. A single space is not
				// equal to "" and is sent.
				if(replyContent != null && !(replyContent.equals(""))){
					boolean isSecret = false;
					if(isLight){
						isSecret = is_secret_ck.isChecked();
					}
					// The tag is set before the request starts, so a fast second tap finds 1 and
					// is ignored.
					v.setTag(1);
					addReply(myActionId,flow_id,isSecret,replyContent,postion);
				}
				
			}
		}
	}
	
	//切换输入键盘的显示状态
	public void popupInputMethodWindow(){
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles rather than shows, so it assumes the keyboard is hidden.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	public void addReply(long myActionId,long flow_id,boolean is_secret,String contents,int postion){
		// The request runs in an anonymous handler, so these final copies hold the text and the
		// position for the success path.
		final String contents2 = contents;
		final int postion2 = postion;
			RequestParams params = new RequestParams();
			// The URL is the base address read through MethodUtil plus a fixed path, and the
			// request carries the session value read through MethodUtil.
			String url2 = MethodUtil.readWebUrl(mContext)+"/public/android/flow/addReply";
			params.put("skey", MethodUtil.readSkey(mContext));
			params.put("flow_id", String.valueOf(flow_id));
			params.put("myActionId", String.valueOf(myActionId));
			params.put("is_secret", is_secret?"1":"0");
			params.put("content", contents);
			
			HttpUtil.post(url2, params, new AsyncHttpResponseHandler(){

				@Override
				public void onFailure(Throwable error) {

					// On failure the user sees no message, and the text and the open popup stay as
					// they are.
					super.onFailure(error);
				}

				@Override
				public void onFinish() {
					// In this HTTP library onFinish runs after either onSuccess or onFailure, so
					// the button is enabled again in every outcome.
					send_reply_btn.setTag(0);
					super.onFinish();
				}

				@Override
				public void onSuccess(String content) {
					try {
						JSONObject je = new JSONObject(content);
						// A missing or non-numeric field throws JSONException. The catch below
						// only logs it, so the user sees nothing.
						int res = je.getInt("res");
						
						// Input is cleared and the popup closed only when res and returnCode are
						// both 0. Otherwise no entry is added locally and the popup stays open
						// with the text kept; a refusal shows the server's message.
						if(res == 0){
							JSONObject js2 = je.getJSONObject("result");
							int returnCode = js2.getInt("returnCode");
							if(returnCode == 0){
								// The local entry takes its author from the server's annexName,
								// while its date is the device's current time, not a time returned
								// by the server.
								String annexName = js2.getString("annexName");
								FlowAnnex flowAnnex = new FlowAnnex();
								flowAnnex.setAnnexUser(annexName);
								flowAnnex.setAdd_date(DateUtil.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
								flowAnnex.setContent(contents2);
								if (isLight) {
									HashMap<String, FlowAnnex> map_replay = new HashMap<String, FlowAnnex>();
									map_replay.put("reply", flowAnnex);
									// postion2 must be a valid index into list_comment_child, or
									// this call throws.
									list_comment_child.get(postion2).add(map_replay);
									wfResultListAdapter.notifyDataSetChanged();
								} else {
									annexes.add(flowAnnex);
									commonFlowReplyAdapters.notifyDataSetChanged();
								}
								
								// Clearing the field also triggers afterTextChanged, which returns
								// the button to its gray style.
								reply_content_et.setText("");
								((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(reply_content_et.getWindowToken(), 0);
								popWindow.dismiss();
							} else {
								// The message is read from the top-level object, not from result.
								ToastUtil.showShortMessage(mContext, je.getString("msg"));
							}
						}
					} catch (JSONException e) {
						MyLogger log = MyLogger.getLog(FlowAction.class.getName());
						log.e(e.getMessage());
					}
					super.onSuccess(content);
				}
				
			});
	}
	
}
