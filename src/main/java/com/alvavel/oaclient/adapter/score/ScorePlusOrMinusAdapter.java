/*
 * Fills list rows from score-report records, each row showing user, time, target, department, job
 * and department manager as title/value pairs. The list view sizes itself with getCount, then
 * calls getView per visible position. getView reuses a recycled row only when that row's
 * ViewHolder tag carries the same record id; otherwise it inflates a new row and looks up its
 * twelve text views. Titles come from getTitle; values come from getValue for the time and from
 * getText for every other field.
 */
package com.alvavel.oaclient.adapter.score;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.ScoreReport;

import java.util.List;

public class ScorePlusOrMinusAdapter extends BaseAdapter {
	/**
	 * Held by reference; the caller's list is read directly on each call.
	 */
	private List<ScoreReport> items;
	private LayoutInflater listInflater;
	/**
	 * Overwritten at the top of every getView, so no row's views survive in it between calls.
	 */
	private ViewHolder holder = null;
	private Context mContext;

	public ScorePlusOrMinusAdapter(List<ScoreReport> items, Context context) {
		this.mContext = context;
		this.items = items;
		listInflater = LayoutInflater.from(context);
	}

	public final class ViewHolder {
		/**
		 * Record id the row was last filled for, or -1 before any fill; reuse depends on it
		 * matching.
		 */
		private long id = -1;
		private TextView user_name_title_tv;
		private TextView user_name_val_tv;
		private TextView cur_time_title_tv;
		private TextView cur_time_val_tv;
		private TextView target_title_tv;
		private TextView target_val_tv;
		private TextView dept_title_tv;
		private TextView dept_val_tv;
		private TextView job_title_tv;
		private TextView job_val_tv;
		private TextView dept_manager_title_tv;
		private TextView dept_manager_val_tv;
	}

	@Override
	public int getCount() {
		// Null counts as zero rows, which keeps getView, with its unguarded items.get, from being
		// called.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns a boxed Integer 0 rather than a ScoreReport when the list is null.
		return items == null ? 0 : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items == null ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled view lacking a tag yields a null holder, which the check below treats the
		// same as no view at all.
		holder = (convertView != null && convertView.getTag() != null) ? (ViewHolder) convertView
				.getTag() : null;

		ScoreReport objs = items.get(position);

		// A record id differing from the holder's forces a fresh inflate; for example, a row last
		// showing id 3 offered for id 5 is not reused, while one showing id 5 again is.
		if (convertView == null || holder == null || objs.getId() != holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_plus_minus_score, null);

			holder.user_name_title_tv = (TextView) convertView.findViewById(R.id.user_name_title_tv);
			holder.user_name_val_tv = (TextView) convertView.findViewById(R.id.user_name_val_tv);

			holder.cur_time_title_tv = (TextView) convertView.findViewById(R.id.cur_time_title_tv);
			holder.cur_time_val_tv = (TextView) convertView.findViewById(R.id.cur_time_val_tv);
			holder.target_title_tv = (TextView) convertView.findViewById(R.id.target_title_tv);
			holder.target_val_tv = (TextView) convertView.findViewById(R.id.target_val_tv);
			holder.dept_title_tv = (TextView) convertView.findViewById(R.id.dept_title_tv);
			holder.dept_val_tv = (TextView) convertView.findViewById(R.id.dept_val_tv);
			holder.job_title_tv = (TextView) convertView.findViewById(R.id.job_title_tv);
			holder.job_val_tv = (TextView) convertView.findViewById(R.id.job_val_tv);
			holder.dept_manager_title_tv = (TextView) convertView.findViewById(R.id.dept_manager_title_tv);
			holder.dept_manager_val_tv = (TextView) convertView.findViewById(R.id.dept_manager_val_tv);
		}

		holder.id = objs.getId();

		// Each getter chain such as getUser_name().getTitle() is dereferenced without a null
		// check, so all six sub-objects must be present on every record.
		holder.user_name_title_tv.setText(StrUtil.getNullStr(objs.getUser_name().getTitle()));
		holder.user_name_val_tv.setText(StrUtil.getNullStr(objs.getUser_name().getText()));

		holder.cur_time_title_tv.setText(StrUtil.getNullStr(objs.getCur_time().getTitle()));
		holder.cur_time_val_tv.setText(StrUtil.getNullStr(objs.getCur_time().getValue()));
		holder.target_title_tv.setText(StrUtil.getNullStr(objs.getTarget().getTitle()));
		holder.target_val_tv.setText(StrUtil.getNullStr(objs.getTarget().getText()));
		holder.dept_title_tv.setText(StrUtil.getNullStr(objs.getDept().getTitle()));
		holder.dept_val_tv.setText(StrUtil.getNullStr(objs.getDept().getText()));
		holder.job_title_tv.setText(StrUtil.getNullStr(objs.getJob().getTitle()));
		holder.job_val_tv.setText(StrUtil.getNullStr(objs.getJob().getText()));
		holder.dept_manager_title_tv.setText(StrUtil.getNullStr(objs.getDept_manager().getTitle()));
		holder.dept_manager_val_tv.setText(StrUtil.getNullStr(objs.getDept_manager().getText()));

		// Set every time, so a newly created holder replaces whatever tag the discarded view had.
		convertView.setTag(holder);
		return convertView;
	}

}
