/*
 * Shows a list of ScheduleDetail entries as rows with a title and a reformatted end date, and
 * sends a tap on a row either to a web flow screen or to a task detail screen, depending on the
 * entry's action type. The adapter reads the list it was given both when binding rows and again
 * when a click happens, so the screen it opens matches whatever entry sits at that position at
 * click time.
 */
package com.alvavel.oaclient.adapter.schedule;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.flow.FlowWebviewActivity;
import com.alvavel.oaclient.activity.schedule.PlanTaskDetailActivity;
import com.alvavel.oaclient.bean.ScheduleDetail;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class PlanListAdapter extends BaseAdapter{
	private Context context;
	private LayoutInflater mInflater;
	private List<ScheduleDetail> items;
	private  Map<String, String> mapObj; 
	/**
	 * Keeps the caller's list itself rather than a copy of it, so later changes to that list show
	 * after a refresh; a null list gives zero rows.
	 */
	public PlanListAdapter(List<ScheduleDetail> wait,Context context) {
		this.items = wait;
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
		
		// The holder caches the row's child views on its tag, so a recycled convertView skips the
		// findViewById lookups; every row must come from the same layout for the cast from getTag
		// to hold.
		final ViewHolder holder;
		mInflater = LayoutInflater.from(context);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_main_wait_dispose, null);
			holder.plan_real = (RelativeLayout) convertView.findViewById(R.id.plan_real);
			holder.title = (TextView) convertView.findViewById(R.id.wait_dispose_title);
			holder.startdate = (TextView) convertView.findViewById(R.id.wait_dispose_data);
			convertView.setTag(holder);
		} else {

			holder = (ViewHolder) convertView.getTag();
		}
		holder.title.setText(items.get(position).getTitle());
		
		// Parses the end date as "yy-MM-dd HH:mm:ss" and shows it as "MM-dd HH:mm", so "18-03-05
		// 14:30:00" displays as "03-05 14:30". If parsing fails, the unparsed end date is shown
		// as it is.
		String subStr = items.get(position).getEndDate();
		SimpleDateFormat iso_sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		
		SimpleDateFormat sdfR = new SimpleDateFormat("MM-dd HH:mm");
		String str;
		try {
			str = sdfR.format(iso_sdf.parse(subStr));
			holder.startdate.setText(str);
		} catch (ParseException e) {
			holder.startdate.setText(subStr);
			e.printStackTrace();
		}
		
		// A new listener replaces the old one each time a row is bound, so a recycled row view
		// always acts on the entry now at its position.
		holder.plan_real.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Action type "2" opens the flow web screen with flowType 4 and the entry's action
				// id; any other value opens the plan detail screen with the entry's fields, its id
				// and isShow set to 1.
				if(items.get(position).getAction_type().equals("2")){
					Intent intent = new Intent(context, FlowWebviewActivity.class);
					intent.putExtra("myActionId", items.get(position).getMyActionId());
					intent.putExtra("flowType",4);
					context.startActivity(intent);
				}else{
					Intent intent=new Intent(context,PlanTaskDetailActivity.class);
			   	    intent.putExtra("title", items.get(position).getTitle());
			   	    intent.putExtra("starttime", items.get(position).getStartDate());
			   		
			   	    intent.putExtra("endtime", items.get(position).getEndDate());
			   		intent.putExtra("content", items.get(position).getContent());
			   		intent.putExtra("isShow", 1);
			   		intent.putExtra("id", items.get(position).getId());
			   		context.startActivity(intent);
				}
			}
		});
		
		
		return convertView;
	}
	public final class ViewHolder {
		public RelativeLayout plan_real;
		public TextView title,startdate;
	}
}
