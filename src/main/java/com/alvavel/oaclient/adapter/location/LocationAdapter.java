/*
 * Binds a list of Location records to rows of the item_note layout, putting each record's remark
 * and date into two text views. getView reuses a recycled row only when the row's tag holds a
 * ViewHolder whose id matches the record's id. Otherwise it inflates a new row. Each bind stores
 * the holder back as the row's tag, and the next call reads it from there.
 */
package com.alvavel.oaclient.adapter.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Location;

import java.util.List;

/*
 * 位置列表绑定
 */
public class LocationAdapter extends BaseAdapter {
	private List<Location> items;
	private Context mContext;
	private LayoutInflater listInflater;
	/**
	 * Only meaningful inside one getView call, which overwrites it first thing.
	 */
	private ViewHolder holder = null;

	public LocationAdapter(List<Location> items, Context mContext) {
		this.items = items;
		this.mContext = mContext;
		listInflater = LayoutInflater.from(this.mContext);
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items == null ? 0 : items.get(position);
	}

	public long getItemId(int position) {
		return items == null ? 0 : position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		holder = (convertView == null || convertView.getTag() == null) ? null : (ViewHolder) convertView.getTag();
		Location notes = items.get(position);
		// A recycled row is rebound only for the same record; a row last showing record 7 that is
		// now asked to show record 9 is replaced by a freshly inflated one.
		if (convertView == null || holder == null || notes.getId() != holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_note, null);
			holder.content = (TextView) convertView.findViewById(R.id.tv_content);
			holder.createdate = (TextView) convertView.findViewById(R.id.tv_createdate);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.id = notes.getId();
		holder.content.setText(notes.getRemark());
		holder.createdate.setText(notes.getDate());
		convertView.setTag(holder);
		return convertView;
	}

	public final class ViewHolder {
		/**
		 * Id of the record this row was last bound to, compared against the next record in
		 * getView.
		 */
		private int id;
		public TextView content;
		public TextView createdate;
	}
}
