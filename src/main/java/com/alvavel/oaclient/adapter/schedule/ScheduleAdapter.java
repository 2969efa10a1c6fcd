/*
 * Draws calendar cells from a list of Schedule entries. Each cell shows a date that turns red when
 * its task count is not "0", and a tap on a cell is handled according to its date and count. Until
 * setDate supplies a list, the adapter reports zero cells.
 */
package com.alvavel.oaclient.adapter.schedule;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.schedule.ScheduleTaskListActivity;
import com.alvavel.oaclient.bean.Schedule;

import java.util.List;

public class ScheduleAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private List<Schedule> lists;
	/**
	 * These fields hold only the views of the most recently bound cell, and each call to getView
	 * overwrites them.
	 */
	private TextView tv;
	private RelativeLayout linear;
	public ScheduleAdapter(Context context2) {
		this.context = context2;
	}
	public void setDate(List<Schedule> lists){
		this.lists =lists;
	}
	@Override
	public int getCount() {
		return lists==null?0:lists.size();
	}

	@Override
	public Object getItem(int position) {
		return lists==null?0:lists.get(position);
	}

	@Override
	public long getItemId(int position) {

		return lists==null?0:position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		inflater = LayoutInflater.from(context);
		// Every call inflates a fresh cell and ignores convertView, so a red color never carries
		// over from an earlier cell, and no branch has to reset the color.
		View convertViews = inflater.inflate(R.layout.item_plan, null);
		tv=(TextView) convertViews.findViewById(R.id.plan_date);
		linear=(RelativeLayout) convertViews.findViewById(R.id.con);
		tv.setText(lists.get(position).getDate());
		// Any count other than "0", including null, turns the date red.
		if(!"0".equals(lists.get(position).getCount())){
			tv.setTextColor(Color.RED);
		}
		linear.setOnClickListener(new View.OnClickListener() {  
		      
	            @Override  
	            public void onClick(View v) {  
	            	// A count of "0" with a non-empty date shows a no-tasks toast, and a count of
	            	// "0" with an empty date only changes the background. Any other case,
	            	// including a non-"0" count with an empty date, opens the task list for that
	            	// year, month and day.
	            	if("0".equals(lists.get(position).getCount())&&!"".equals(lists.get(position).getDate())){
	            		Toast.makeText(context, "这天没有任务", Toast.LENGTH_SHORT).show();
	            	}else if("0".equals(lists.get(position).getCount())&&"".equals(lists.get(position).getDate())){
	            		v.setBackgroundResource(R.drawable.date);
	            	}else{
	            		Intent intent=new Intent(context,ScheduleTaskListActivity.class);
	            		intent.putExtra("year", lists.get(position).getYear());
						intent.putExtra("month", lists.get(position).getMonth());
						intent.putExtra("day", lists.get(position).getDate());
						context.startActivity(intent);
	            	}
	            }  
	        });
		return convertViews;
	}

}
