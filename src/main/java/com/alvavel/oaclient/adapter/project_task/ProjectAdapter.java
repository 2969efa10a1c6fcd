/*
 * Binds Project items to rows showing name, manager, salesperson and progress, each as a
 * title/value pair, and can wire three action buttons. getView reuses a recycled row only when its
 * tagged ViewHolder has the same project id, otherwise inflating item_prj. When is_workLog is set,
 * each button is tagged with a map of the project id and a type code. This adapter is the buttons'
 * click listener: onClick unpacks the map and forwards both values to the IprjBtnClickListener.
 * setIprjBtnClickListener must be called before any button can be clicked.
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
import com.alvavel.oaclient.bean.Project;

import java.util.HashMap;
import java.util.List;

public class ProjectAdapter extends BaseAdapter implements View.OnClickListener {

	private Context mContext;
	private List<Project> items;
	private LayoutInflater listInflater;
	private ViewHolder holder = null;
	/**
	 * False by default and read on every getView call, so the rows only change after they are
	 * redrawn.
	 */
	private boolean is_workLog;
	private IprjBtnClickListener iprjBtnClickListener;
	
	public void setIprjBtnClickListener(IprjBtnClickListener iprjBtnClickListener) {
		this.iprjBtnClickListener = iprjBtnClickListener;
	}
	
	/**
	 * type is the code stored with each button: 3 for send-work, 4 for query and 5 for task.
	 */
	public interface IprjBtnClickListener{
		void onPrjBtnClick(int pId,int type);
	}
	
	public ProjectAdapter(List<Project> items, Context mContext) {
		this.mContext = mContext;
		this.items = items;
		this.listInflater = LayoutInflater.from(mContext);
	}
	
	public boolean is_workLog() {
		return is_workLog;
	}

	public void setIs_workLog(boolean is_workLog) {
		this.is_workLog = is_workLog;
	}
	
	public final class ViewHolder {
		/**
		 * Starts at -1 and is compared with the item id; the row is reused only on a match.
		 */
		private long id = -1;
		private TextView prj_name;
		private TextView prj_title;
		private TextView duty_title;
		private TextView duty_name;
		private TextView tv_sales_name_title;
		private TextView tv_sales_name;
		private TextView prj_progress_title;
		private TextView progress_tv;
		private LinearLayout linear_task;
		private LinearLayout linear_send_work;
		private LinearLayout linear_prj_query;
	}
	
	@Override
	public int getCount() {
		return (items == null ? 0 : items.size());
	}
	
	@Override
	public Object getItem(int position) {
		// Yields the boxed Integer 0 when the list is null.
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
		
		Project tempItem = items.get(position);
		
		//同一条目时复用convertView，否则重新inflate并查找控件
		if (convertView == null || holder == null
				|| tempItem.getId() != holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_prj, null);
			holder.prj_progress_title = (TextView)convertView.findViewById(R.id.prj_progress_title);
			holder.progress_tv = (TextView) convertView.findViewById(R.id.tv_prj_progress);
			holder.prj_title = (TextView) convertView.findViewById(R.id.prj_title);
			holder.prj_name = (TextView) convertView.findViewById(R.id.prj_name);
			holder.duty_title = (TextView) convertView.findViewById(R.id.duty_title);
			holder.duty_name = (TextView) convertView.findViewById(R.id.duty_name);
			holder.tv_sales_name_title = (TextView) convertView.findViewById(R.id.tv_sales_name_title);
			holder.tv_sales_name = (TextView) convertView.findViewById(R.id.tv_sales_name);
			
			holder.linear_task = (LinearLayout) convertView.findViewById(R.id.linear_task);
			holder.linear_send_work = (LinearLayout) convertView.findViewById(R.id.linear_send_work_Log);
			holder.linear_prj_query = (LinearLayout) convertView.findViewById(R.id.linear_query);
		}
		
		holder.id = tempItem.getId();
		// prj_name, prj_manager, xsry and prj_progress are dereferenced directly, so all four must
		// be non-null on every Project.
		holder.prj_name.setText(StrUtil.getNullStr(tempItem.getPrj_name().getValue()));
		holder.prj_title.setText(StrUtil.getNullStr(tempItem.getPrj_name().getTitle()));
		holder.duty_title.setText(StrUtil.getNullStr(tempItem.getPrj_manager().getTitle()));
		holder.duty_name.setText(StrUtil.getNullStr(tempItem.getPrj_manager().getValue()));
		holder.tv_sales_name.setText(StrUtil.getNullStr(tempItem.getXsry().getValue()));
		holder.tv_sales_name_title.setText(StrUtil.getNullStr(tempItem.getXsry().getTitle()));
		
		String progress_str = StrUtil.getNullStr(tempItem.getPrj_progress().getValue());
		String progress_title = StrUtil.getNullStr(tempItem.getPrj_progress().getTitle());
		holder.prj_progress_title.setText(progress_title);
		// Progress must be a decimal integer string. "75" shows "75%", "075" also shows "75%" and
		// empty shows "0%"; any other text makes parseInt throw NumberFormatException.
		if (!progress_str.equals("")) {
			int i = Integer.parseInt(progress_str);
			holder.progress_tv.setText(i + "%");
		}else {
			holder.progress_tv.setText("0%");
		}
		
		if(is_workLog){
			holder.linear_send_work.setVisibility(View.VISIBLE);
			// Each button gets its own map. onClick casts both values to Integer, so the id from
			// getId must box as Integer.
			HashMap<String, Object> map = new HashMap<String,Object>();
			map.put("pId", tempItem.getId());
			map.put("type", 3);
			holder.linear_send_work.setTag(map);
			holder.linear_send_work.setOnClickListener(this);
			
			HashMap<String, Object> map_2 = new HashMap<String,Object>();
			map_2.put("pId", tempItem.getId());
			map_2.put("type", 4);
			holder.linear_prj_query.setTag(map_2);
			holder.linear_prj_query.setOnClickListener(this);
			
			HashMap<String, Object> map_3 = new HashMap<String,Object>();
			map_3.put("pId", tempItem.getId());
			map_3.put("type", 5);
			holder.linear_task.setTag(map_3);
			holder.linear_task.setOnClickListener(this);
		}else{
			// Only the send-work button is hidden; in this branch the query and task buttons are
			// not hidden and get no listener.
			holder.linear_send_work.setVisibility(View.GONE);
		}
		
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		// The tag must be one of the maps built in getView, holding "pId" and "type".
		HashMap<String,Object> map = (HashMap<String, Object>) v.getTag();
		iprjBtnClickListener.onPrjBtnClick((Integer)(map.get("pId")),(Integer)(map.get("type")));
	}
}
