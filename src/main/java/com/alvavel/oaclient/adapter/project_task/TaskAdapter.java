/*
 * Binds Task items to rows showing project, task content, responsible person, manager and
 * progress, and can wire two action buttons. getView reuses a recycled row only when its tagged
 * ViewHolder has the same task id, otherwise inflating item_i_get_task. When is_workLog is set,
 * the send-work and query buttons are tagged with maps of the task id under "tId" and a type code.
 * onClick reads these back and passes them to the IprjBtnClickListener, which must be set before a
 * button is clicked. The whole button bar is shown or hidden according to is_workLog.
 */
package com.alvavel.oaclient.adapter.project_task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Task;

import java.util.HashMap;
import java.util.List;

public class TaskAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private List<Task> items;
	private LayoutInflater listInflater;
	private ViewHolder holder = null;
	private boolean is_workLog;
	/**
	 * This is TaskAdapter's own nested interface, a separate type from ProjectAdapter's, so a
	 * listener must implement this one to be accepted here.
	 */
	private IprjBtnClickListener iprjBtnClickListener;
	
	public TaskAdapter(List<Task> items, Context mContext) {
		this.mContext = mContext;
		this.items = items;
		this.listInflater = LayoutInflater.from(mContext);
	}
	
	public void setIprjBtnClickListener(IprjBtnClickListener iprjBtnClickListener) {
		this.iprjBtnClickListener = iprjBtnClickListener;
	}
	
	/**
	 * pId receives the task id, taken from the "tId" entry; type is 3 for send-work or 4 for
	 * query.
	 */
	public interface IprjBtnClickListener{
		void onPrjBtnClick(int pId,int type);
	}
	
	public boolean is_workLog() {
		return is_workLog;
	}

	public void setIs_workLog(boolean is_workLog) {
		this.is_workLog = is_workLog;
	}
	
	public final class ViewHolder {
		/**
		 * -1 until bound; compared with the task id to decide reuse.
		 */
		private long id = -1;
		private TextView task_content;
		private TextView publisher_name_title;
		private TextView publisher;
		private TextView tv_manager_title;
		private TextView tv_manager;
		private TextView prj_progress_title;
		private TextView progress_tv;
		private TextView tv_prj_name_title;
		private TextView tv_prj_name;
		private LinearLayout task_btn_linear;
		private LinearLayout task_query_linear;
		private LinearLayout send_work_linear;
	}
	
	@Override
	public int getCount() {
		return (items == null ? 0 : items.size());
	}
	
	@Override
	public Object getItem(int position) {
		return (items == null ? 0 : items.get(position));
	}

	@Override
	public long getItemId(int position) {
		return (items == null ? 0 : position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if(convertView != null && convertView.getTag() != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}else {
			holder = null;
		}
		
		Task tempItem = items.get(position);
		
		//同一条目时复用convertView，否则重新inflate并查找控件
		if (convertView == null || holder == null
				|| tempItem.getId() != holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_i_get_task, null);
			holder.prj_progress_title = (TextView)convertView.findViewById(R.id.task_progress_title);
			holder.progress_tv = (TextView) convertView.findViewById(R.id.tv_task_progress);
			holder.task_content = (TextView) convertView.findViewById(R.id.task_content);
			holder.publisher_name_title = (TextView) convertView.findViewById(R.id.publisher_name_title);
			holder.publisher = (TextView) convertView.findViewById(R.id.publisher);
			holder.tv_manager_title = (TextView) convertView.findViewById(R.id.tv_manager_title);
			holder.tv_manager = (TextView) convertView.findViewById(R.id.tv_manager);
			
			holder.task_btn_linear = (LinearLayout)convertView.findViewById(R.id.task_btn_linear);
			holder.tv_prj_name = (TextView)convertView.findViewById(R.id.tv_prj_name);
			holder.tv_prj_name_title = (TextView)convertView.findViewById(R.id.tv_prj_name_title);
			holder.task_query_linear = (LinearLayout)convertView.findViewById(R.id.linear_task_query);
			holder.send_work_linear = (LinearLayout)convertView.findViewById(R.id.linear_send_work);
		}
		holder.id = tempItem.getId();
		
		// prj_id and task_progress are dereferenced directly and must be non-null, unlike
		// task_name, zrr and manager, which are skipped when null.
		String prj_key_name = StrUtil.getNullStr(tempItem.getPrj_id().getTitle());
		String prj_name = StrUtil.getNullStr(tempItem.getPrj_id().getText());
		holder.tv_prj_name_title.setText(prj_key_name);
		holder.tv_prj_name.setText(prj_name);
		// When task_name, zrr or manager is null, the matching views are not set, so a reused row
		// keeps the text from its previous binding of the same task.
		if(tempItem.getTask_name() != null){
			holder.task_content.setText(StrUtil.getNullStr(tempItem.getTask_name().getValue()));
		}
		
		if (tempItem.getZrr() != null) {
			holder.publisher_name_title.setText(StrUtil.getNullStr(tempItem.getZrr().getTitle()));
			// zrr shows its text field, while manager below shows its value field.
			holder.publisher.setText(StrUtil.getNullStr(tempItem.getZrr().getText()));
		}
		if (tempItem.getManager() != null) {
			holder.tv_manager_title.setText(StrUtil.getNullStr(tempItem.getManager().getTitle()));
			holder.tv_manager.setText(StrUtil.getNullStr(tempItem.getManager().getValue()));
		}
		
		String progress_str = StrUtil.getNullStr(tempItem.getTask_progress().getValue());
		String progress_title = StrUtil.getNullStr(tempItem.getTask_progress().getTitle());
		holder.prj_progress_title.setText(progress_title);
		// Same parsing as in ProjectAdapter: "40" shows "40%", empty shows "0%", and non-numeric
		// text throws NumberFormatException.
		if (!progress_str.equals("")) {
			int i = Integer.parseInt(progress_str);
			holder.progress_tv.setText(i + "%");
		}else {
			holder.progress_tv.setText("0%");
		}
		
		if(is_workLog){
			// Unlike ProjectAdapter, the whole button bar is toggled, so both buttons appear or
			// disappear together.
			holder.task_btn_linear.setVisibility(View.VISIBLE);
			
			// Each button gets its own map under the key "tId"; onClick casts the values to
			// Integer, so the task id must box as Integer.
			HashMap<String,Object> map = new HashMap<String,Object>();
			map.put("tId", tempItem.getId());
			map.put("type", 3);
			holder.send_work_linear.setTag(map);
			holder.send_work_linear.setOnClickListener(this);
			
			HashMap<String,Object> map_2 = new HashMap<String,Object>();
			map_2.put("tId", tempItem.getId());
			map_2.put("type", 4);
			holder.task_query_linear.setTag(map_2);
			holder.task_query_linear.setOnClickListener(this);
		}else{
			holder.task_btn_linear.setVisibility(View.GONE);
		}
		
		// Tagging the row lets the next getView call compare ids and decide on reuse.
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		HashMap<String,Object> map = (HashMap<String, Object>) v.getTag();
		// Reads "tId", not "pId". The tag must be a map built in getView, and the listener must
		// already be set.
		iprjBtnClickListener.onPrjBtnClick((Integer)(map.get("tId")),(Integer)(map.get("type")));
	}
}
