/*
 * Lists plan tasks with their title and start date, and gives each row three actions: a tap opens
 * the detail screen, a long press offers edit or delete, and the row's button marks the task
 * closed. Closing and deleting both go through setCompleteToService, which posts the task id and
 * the stored skey, parses the reply into the shared mapObj field, and on success updates the local
 * list and refreshes the rows. A reply code of -2 fetches a new skey and sends the same request
 * again.
 */
package com.alvavel.oaclient.adapter.schedule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.bpa.commonutils.dialog.ZyOnProcessListener;
import com.alvavel.bpa.commonutils.dialog.ZyWaitingDlg;
import com.alvavel.bpa.commonutils.others.MethodUtil;
import com.alvavel.bpa.network.NetUtil;
import com.alvavel.bpa.ui.widget.CustomDialog;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.schedule.PlanAddActivity;
import com.alvavel.oaclient.activity.schedule.PlanTaskDetailActivity;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.ScheduleDetail;
import com.alvavel.oaclient.parser.ScheduleParser;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlanTaskAdapter extends BaseAdapter{
	private Context context;
	private List<ScheduleDetail> items;
	private LayoutInflater mInflater;
	private  Map<String, String> mapObj;
	/**
	 * Holds the caller's list itself, so removals and closed flags set here change that list too;
	 * a null list gives zero rows.
	 */
	public PlanTaskAdapter(List<ScheduleDetail> items,Context context) {
		this.items = items;
		this.context = context;
	}
	
	@Override  
    public int getCount() {  
        return items == null ? 0 : items.size();  
    }  
      
    @Override  
    public Object getItem(int position) {  
        return items == null ? 0 : items.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        return items == null ? 0 : position;  
    }  
  
    @Override  
    public View getView(final int position, View convertView, ViewGroup parent) {
    	// The holder is stored on the row's tag the first time the row is inflated and reused when
    	// the row is recycled.
    	ViewHolder holder;
		mInflater = LayoutInflater.from(context);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_plantask, null);
			holder.title = (TextView) convertView.findViewById(R.id.task_title);
			holder.linLayout=(RelativeLayout) convertView.findViewById(R.id.linear);
			holder.startdate=(TextView) convertView.findViewById(R.id.task_startdate);
			holder.btn=(Button) convertView.findViewById(R.id.task_btn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(items.get(position).getTitle());
		holder.startdate.setText(items.get(position).getStartDate());
		//创建菜单
		holder.linLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			
			
			@Override
			public boolean onLongClick(View arg0) {
				// The two labels here are also the values that onClick compares against, so the
				// text and the checks below must change together.
				final String items[]={"修改","删除"};
				 AlertDialog.Builder builder = new AlertDialog.Builder(context);
                 builder.setItems(items,new DialogInterface.OnClickListener() {
			                
				@Override
				public void onClick(DialogInterface dialog, int which) {
                	if(items[which].equals("修改")){
                		// Editing passes the whole entry to the add screen in edit mode, along
                		// with the caller's name, and then finishes the hosting screen, so context
                		// must be an Activity for that cast.
                		Intent intent=new Intent(context,PlanAddActivity.class);
        		   	    intent.putExtra("from", "edit");
        		   	    intent.putExtra("come", "ScheduleTaskListActivity");
        		   	    // The local array named items hides the field inside this listener, so the
        		   	    // outer list has to be reached through PlanTaskAdapter.this.
        		   	    intent.putExtra("plan",(Serializable)PlanTaskAdapter.this.items.get(position));
        		   		context.startActivity(intent);
        		   		((Activity) context).finish(); 
                	}else if(items[which].equals("删除")){
                		// Deleting first asks for confirmation; the request is sent only from that
                		// dialog's positive button.
                		showDeleteDialog(position);
                	}
				}
			});
                 builder.create().show();
				// Returning true consumes the long press, so on release the click
				// listener below does not run.
				return true;
			}
		});
		
		holder.linLayout.setOnClickListener(new View.OnClickListener() {  
		    
	            @Override  
	            public void onClick(View v) {  
	            	// Only title, start, end and content are passed here; the detail screen gets
	            	// no id or isShow extra from this path.
	            	Intent intent=new Intent(context,PlanTaskDetailActivity.class);
	            	intent.putExtra("title", items.get(position).getTitle());
	            	intent.putExtra("starttime", items.get(position).getStartDate());
	       		    intent.putExtra("endtime", items.get(position).getEndDate());
	       		    intent.putExtra("content", items.get(position).getContent());
	       		   context.startActivity(intent);
	            }  
	        });
		
		// Only the exact string "true" hides the button; null or any other value shows it and
		// binds a close handler. INVISIBLE keeps the button's space, so the row layout does not
		// shift.
		if("true".equals(items.get(position).getIs_closed())){//完成
			holder.btn.setVisibility(View.INVISIBLE);
		}else{
			holder.btn.setVisibility(View.VISIBLE);
			holder.btn.setOnClickListener(new View.OnClickListener() {  
			      
		            @Override  
		            public void onClick(View v) {  
		            	// The id is read when the button is pressed, so it belongs to whatever
		            	// entry is at this position at that moment.
		            	final String sid=items.get(position).getId();
		    			String url="/public/android/plan/setclosed?";
		    			setCompleteToService(sid, url, position,false);
		            }  
		        });
		}
		return convertView;
    }
    /**
	 * 完成或删除日程
	 */
	public void setCompleteToService(final String id,final String url,final int position,final boolean isDelete) {	
		// The request carries the context, the relative url, and a map holding the skey read from
		// local storage and the task id.
		final RequestVo requestVo = new RequestVo();
		requestVo.context=context;
		requestVo.requestUrl=url;
		HashMap<String,String> map=new HashMap<String,String>();
		map.put("skey", MethodUtil.readSkey(context));
		map.put("id",id);
		requestVo.requestDataMap=map;
		// doInBackground posts the request and parses the reply, and passes the result to
		// OnComplete only through the mapObj field; the int it returns is always 0.
		ZyWaitingDlg.getDlg(context, new ZyOnProcessListener() {
			@Override
			public int doInBackground() {
				String responseStr = NetUtil.post(requestVo);
				mapObj = ScheduleParser.parseFinishedFlag(responseStr);
				return 0;
			}
			@Override
			public void OnComplete(int arg0) {
				//0正常，-2 skey验证失败
				if(mapObj !=null){
					String resCode =mapObj.get("res");
					String msg = mapObj.get("msg");
					if("0".equals(resCode)){
						Toast.makeText(context, ""+msg, Toast.LENGTH_SHORT).show();
						// The checks skip the local change when the list has shrunk below the
						// position; for example, with 3 items and position 3 nothing is changed,
						// but the rows are still refreshed.
						if(items!=null&&items.size()>0){
							if(position<items.size()){
								if(isDelete){//删除日程
									// Removing shifts every later entry down by one, so the
									// refresh rebinds those rows to their new positions.
									items.remove(position);
								}else{
									// Marking the entry "true" makes the next getView hide this
									// row's button.
									items.get(position).setIs_closed("true");
								}
							}
						}
						notifyDataSetChanged();								
					}else if("-2".equals(resCode)){
						//重新获取skey
						if (MethodUtil.getSkeyFromService(context)) {
							// The retry reuses the same id, url, position and delete flag, and it
							// reads the skey again when it builds its map; if no new skey can be
							// fetched, nothing is shown.
							setCompleteToService(id, url, position,isDelete);
						}
					}else{
						Toast.makeText(context, ""+msg, Toast.LENGTH_SHORT).show();
					}
				}else{
					// A null result from the parser leads to a generic server-busy message.
					Toast.makeText(context, "服务器忙,请求失败", Toast.LENGTH_SHORT).show();
				}
			}
		}).Show();	
	}
    private void showDeleteDialog(final int position){
    	// The id is read here, before the user confirms, and sent with the delete request;
    	// position travels separately and is used only for the local removal.
    	final String sid=items.get(position).getId();
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setEdit(false);
		builder.setTitle("提示");
		builder.setMessage("您确定要删除该日程吗？");
		builder.setPositiveButton("确定",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
		                String url="/public/android/plan/delete?";
		    			setCompleteToService(sid,url, position,true);
					}
				});
		builder.setNegativeButton("取消",
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
    }
  
 
	public final class ViewHolder {
		public Button btn;
		public TextView title,startdate;
		public RelativeLayout linLayout;
	}

}
