/*
 * Turns a list of AddressUserInfo, set through setData, into two-line rows with the name above the
 * mobile number, and reuses recycled row views.
 */
package com.alvavel.oaclient.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.bean.AddressUserInfo;

import java.util.List;

/**
 * 收件人列表: name and mobile of each chosen receiver.
 */
public class AddressAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<AddressUserInfo> data;

	public AddressAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setData(List<AddressUserInfo> data) {
		// The given list is kept by reference, not copied, and setData does not notify the list,
		// so the caller has to call notifyDataSetChanged to redraw.
		this.data = data;
	}

	@Override
	public int getCount() {
		// A null list, as before the first setData, shows as empty instead of failing.
		return data == null ? 0 : data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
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
		// getCount only counts up to data.size(), so the list is not null here.
		AddressUserInfo user = data.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(user.getName());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(user.getMobie());
		return convertView;
	}
}
