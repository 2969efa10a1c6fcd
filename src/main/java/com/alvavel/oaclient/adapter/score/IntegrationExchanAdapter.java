/*
 * Binds a list of points-exchange records into list rows, each showing six title/value pairs. The
 * list view sizes itself with getCount and calls getView for each visible position. getView reads
 * the record at that position and reuses or inflates a row. It then fills twelve text views held
 * in a ViewHolder, which is stored as the row's tag. Titles come from getTitle. Values come from
 * getText for user, department and score, and from getValue for date, goods and remaining score.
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
import com.alvavel.oaclient.bean.IntegrationExchan;

import java.util.List;

public class IntegrationExchanAdapter extends BaseAdapter {
	/**
	 * Assigned, not copied, so later changes the caller makes to this list are what the next
	 * getCount and getView calls see.
	 */
	private List<IntegrationExchan> items;
	private LayoutInflater listInflater;
	/**
	 * Working slot that every getView call overwrites before use; it carries nothing from one row
	 * to the next.
	 */
	private ViewHolder holder = null;
	private Context mContext;

	public IntegrationExchanAdapter(List<IntegrationExchan> items, Context context) {
		this.mContext = context;
		this.items = items;
		listInflater = LayoutInflater.from(context);
	}

	public final class ViewHolder {
		/**
		 * Id of the record this row was last filled for; getView compares it with the next record
		 * to decide whether the row can be reused.
		 */
		private long id = -1;
		private TextView user_name_title_tv;
		private TextView user_name_val_tv;
		private TextView cur_time_title_tv;
		private TextView cur_time_val_tv;
		private TextView exchange_goods_title_tv;
		private TextView exchange_goods_val_tv;
		private TextView dept_title_tv;
		private TextView dept_val_tv;
		private TextView score_title_tv;
		private TextView score_val_tv;
		private TextView score_residual_title_tv;
		private TextView score_residual_val_tv;
	}

	@Override
	public int getCount() {
		// A null list reads as empty, so the list view requests no rows and getView, which has no
		// null check of its own, is not called.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		// With a null list this returns a boxed Integer 0 instead of a record, so a caller casting
		// the result should only call it when getCount is positive.
		return items == null ? 0 : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items == null ? 0 : position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Only a tag that this method set is read back; a view without a tag leaves holder null
		// and forces a new row below.
		holder = (convertView != null && convertView.getTag() != null) ? (ViewHolder) convertView
				.getTag() : null;

		IntegrationExchan objs = items.get(position);

		// A row is reused only when its holder was last bound to this same record id; for example,
		// a recycled row that showed id 7, offered for record id 9, is dropped and a new row is
		// inflated and looked up again.
		if (convertView == null || holder == null || objs.getId() != holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_integration_exchan, null);

			holder.user_name_title_tv = (TextView) convertView.findViewById(R.id.user_name_title_tv);
			holder.user_name_val_tv = (TextView) convertView.findViewById(R.id.user_name_val_tv);

			holder.cur_time_title_tv = (TextView) convertView.findViewById(R.id.cur_time_title_tv);
			holder.cur_time_val_tv = (TextView) convertView.findViewById(R.id.cur_time_val_tv);
			holder.exchange_goods_title_tv = (TextView) convertView.findViewById(R.id.exchange_goods_title_tv);
			holder.exchange_goods_val_tv = (TextView) convertView.findViewById(R.id.exchange_goods_val_tv);
			holder.dept_title_tv = (TextView) convertView.findViewById(R.id.dept_title_tv);
			holder.dept_val_tv = (TextView) convertView.findViewById(R.id.dept_val_tv);
			holder.score_title_tv = (TextView) convertView.findViewById(R.id.score_title_tv);
			holder.score_val_tv = (TextView) convertView.findViewById(R.id.score_val_tv);
			holder.score_residual_title_tv = (TextView) convertView.findViewById(R.id.score_residual_title_tv);
			holder.score_residual_val_tv = (TextView) convertView.findViewById(R.id.score_residual_val_tv);
		}

		// Recorded before filling, so the next call for this row can compare against it.
		holder.id = objs.getId();

		// The nested getters such as getUser_name are dereferenced directly, so every record needs
		// all six fields present or this line and those below throw.
		holder.user_name_title_tv.setText(StrUtil.getNullStr(objs.getUser_name().getTitle()));
		holder.user_name_val_tv.setText(StrUtil.getNullStr(objs.getUser_name().getText()));

		holder.cur_time_title_tv.setText(StrUtil.getNullStr(objs.getCur_date().getTitle()));
		holder.cur_time_val_tv.setText(StrUtil.getNullStr(objs.getCur_date().getValue()));
		holder.exchange_goods_title_tv.setText(StrUtil.getNullStr(objs.getExchange_goods().getTitle()));
		holder.exchange_goods_val_tv.setText(StrUtil.getNullStr(objs.getExchange_goods().getValue()));
		holder.dept_title_tv.setText(StrUtil.getNullStr(objs.getDept().getTitle()));
		holder.dept_val_tv.setText(StrUtil.getNullStr(objs.getDept().getText()));
		holder.score_title_tv.setText(StrUtil.getNullStr(objs.getScore().getTitle()));
		holder.score_val_tv.setText(StrUtil.getNullStr(objs.getScore().getText()));
		holder.score_residual_title_tv.setText(StrUtil.getNullStr(objs.getScore_residual().getTitle()));
		holder.score_residual_val_tv.setText(StrUtil.getNullStr(objs.getScore_residual().getValue()));
		// Tagging on every call keeps the tag pointing at the current holder, including one just
		// created.
		convertView.setTag(holder);
		return convertView;
	}

}
