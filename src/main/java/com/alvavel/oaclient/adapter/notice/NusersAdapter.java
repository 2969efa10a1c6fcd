/*
 * Shows each User's name in a row inflated from item_nusers. getView builds a new view on every
 * call and never uses the recycled one, so no holder or tag is involved.
 */
package com.alvavel.oaclient.adapter.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.User;

import java.util.List;

public class NusersAdapter extends BaseAdapter {

	private List<User> userslist;
	private LayoutInflater mInflater;
	private Context context;

	/**
	 * No inflater is set here; getView fetches one from the context's system service on each call.
	 */
	public NusersAdapter(List<User> list, Context context) {
		this.userslist = list;
		this.context = context;
	}

	@Override
	public int getCount() {
		return userslist == null ? 0 : userslist.size();
	}

	@Override
	public Object getItem(int position) {
		// Yields the boxed Integer 0 when the list is null.
		return userslist == null ? 0 : userslist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return userslist == null ? 0 : position;
	}

	@Override
	public View getView(final int position, View recycledView, ViewGroup parent) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View convertView = mInflater.inflate(R.layout.item_nusers, null);
		TextView name = (TextView) convertView.findViewById(R.id.tv_nusers);
		LinearLayout con = (LinearLayout) convertView.findViewById(R.id.con_1);
		
		// A null name is shown as empty text instead of leaving the layout's default text.
		if (userslist.get(position).getName()!=null) {
			name.setText(userslist.get(position).getName().toString());
		}else {
			name.setText("");
		}
		
		con.setFocusable(false);// 列表上的控件焦点抢占
		con.setFocusableInTouchMode(false);

		return convertView;
	}

}
