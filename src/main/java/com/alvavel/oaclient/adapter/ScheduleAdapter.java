/*
 * Shows the plans of the given list as two-line rows, title above start date, and reuses recycled
 * rows.
 */
package com.alvavel.oaclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.bean.ScheduleDetail;

import java.util.List;

/**
 * 日程列表 of the home page: title and start time of each plan.
 */
public class ScheduleAdapter extends BaseAdapter {
	private final List<ScheduleDetail> schedules;
	private final LayoutInflater inflater;

	public ScheduleAdapter(List<ScheduleDetail> schedules, Context context) {
		// The list is kept by reference and must not be null, because getCount reads its size
		// directly; changes made by the caller show after notifyDataSetChanged.
		this.schedules = schedules;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return schedules.size();
	}

	@Override
	public Object getItem(int position) {
		return schedules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		// The start date is shown as the text getStartDate returns, with no formatting here.
		ScheduleDetail plan = schedules.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(plan.getTitle());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(plan.getStartDate());
		return convertView;
	}
}
