/*
 * Lists Flows items in one of two row layouts, chosen by the from string given to setData. When
 * from equals "requiredflow", rows use item_work_flow_list and show name, trimmed begin date and
 * status; any other value uses item_my_work_flow_list, which also shows the type name and colors
 * the status by its value. setData replaces the list and the mode together, and the adapter shows
 * an empty list until it is called.
 */
package com.alvavel.oaclient.adapter.flow;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Flows;

import java.util.ArrayList;
import java.util.List;

public class WorkFlowAdapter extends BaseAdapter {

	private Context mContext;
	
	public WorkFlowAdapter(Context mContext) {
		this.mContext = mContext;
		workFlows = new ArrayList<Flows>();
	}

	private List<Flows> workFlows;
	private String from;
	/**
	 * Keeps the given list itself rather than a copy; the mode is read again on every getView
	 * call.
	 */
	public void setData(List<Flows> flows,String from){
		this.workFlows = flows;
		this.from = from;
	}
	@Override
	public int getCount() {
		return workFlows == null ? 0 :workFlows.size();
	}

	@Override
	public Object getItem(int position) {
		return workFlows == null ? 0 :workFlows.get(position);
	}
	

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		Holder holder ;
		// Holder fields differ by layout: only this branch sets relative, only the other sets
		// flowTypeName and statusColors, and the code below reads those two only in the other
		// mode.
		if(from != null && "requiredflow".equals(from)){
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_work_flow_list, null);
				holder = new Holder();
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.createDate = (TextView)convertView.findViewById(R.id.createDate);
				holder.status = (TextView)convertView.findViewById(R.id.status);
				holder.relative = (RelativeLayout)convertView.findViewById(R.id.rl);
				convertView.setTag(holder);
			}else {
				holder =(Holder)convertView.getTag();
			}
		}else{
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_my_work_flow_list, null);
				holder = new Holder();
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.createDate = (TextView)convertView.findViewById(R.id.createDate);
				holder.status = (TextView)convertView.findViewById(R.id.status);
				holder.flowTypeName = (TextView)convertView.findViewById(R.id.flowTypeName);
				holder.myFlowContent = (LinearLayout)convertView.findViewById(R.id.myFlowContent);
				// The status view's default colors are saved once per inflated row, so a recycled
				// row that was colored red or green can be set back below.
				holder.statusColors = holder.status.getTextColors();
				convertView.setTag(holder);
			}else {
				holder =(Holder)convertView.getTag();
			}
		}
		holder.title.setText(workFlows.get(position).getName());
		String createDate = workFlows.get(position).getBeginDate();
		// The last three characters are cut, for example a value ending in "10:30:00" is shown
		// ending in "10:30"; values of three characters or fewer are shown unchanged.
		if(createDate.length() > 3)
			createDate = createDate.substring(0, createDate.length()-3);
		holder.createDate.setText(createDate);
		holder.status.setText(workFlows.get(position).getStatus());
		String status = workFlows.get(position).getStatus();
		if(from != null && "requiredflow".equals(from)){
			holder.status.setText(status);
		}else{
			String typeName = workFlows.get(position).getTypeName();
			// The type name gets a full-width colon appended, placing it as a label in front of
			// the status text.
			holder.flowTypeName.setText(typeName+"：");
			// Status is matched against literal strings. In-progress turns red and has the last
			// user appended, and ended-with-approval turns green. Any other status uses the layout's
			// default text color.
			if(status.equals("处理中")){
				holder.status.setTextColor(Color.parseColor("#ff0000"));
				holder.status.setText(status+"("+workFlows.get(position).getLastUser()+")");
			}else if (status.equals("已结束(同意)")) {
				holder.status.setTextColor(Color.parseColor("#8FD051"));
			}else {
				holder.status.setTextColor(holder.statusColors);
			}
			
		}
		
		return convertView;
	}

	@SuppressWarnings("unused")
	class Holder{
		public TextView title, createDate, status,flowTypeName;
		public RelativeLayout relative;
		public LinearLayout myFlowContent;
		public ColorStateList statusColors;
	}

}
