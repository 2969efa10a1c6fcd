/*
 * Shows mail users as rows with an icon, a name and a checkbox, and records ticked users in
 * choosedusers. The first constructor writes selections straight into the caller's list. The
 * second starts from an empty list and takes a flag for whether the adapter sets checkbox
 * visibility. Each getView binds a checkbox listener for the current position, then sets the box
 * from list membership.
 */
package com.alvavel.oaclient.adapter.team;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.MailUser;

import java.util.List;

public class MailUserAdapter extends BaseAdapter {
	private List<MailUser> usersList;
	/**
	 * Selected users; with the first constructor this is the caller's own list, so the caller sees
	 * each tick and untick.
	 */
	private List<MailUser> choosedusers;
	private LayoutInflater mInflater;
	/**
	 * When true, getView shows the checkbox for users and hides it for department rows.
	 */
	private boolean cbshow = true;
	private Context mContext;

	public MailUserAdapter(Context context, List<MailUser> list, List<MailUser> choosedusers) {
		usersList = list;
		this.choosedusers = choosedusers;
		mContext = context;
	}

	public MailUserAdapter(Context context, List<MailUser> list, boolean cbshow) {
		this.usersList = list;
		this.cbshow = cbshow;
		this.mContext = context;
		this.choosedusers = new java.util.ArrayList<MailUser>();
	}

	@Override
	public int getCount() {
		return usersList == null ? 0 : usersList.size();
	}

	@Override
	public Object getItem(int position) {
		return usersList == null ? 0 : usersList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The inflater is fetched from mContext on every call, since no constructor sets it.
		mInflater = LayoutInflater.from(mContext);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_mailuser, null);
		}
		final ImageView icon = (ImageView) convertView.findViewById(R.id.iv_user_icon);
		final TextView name = (TextView) convertView.findViewById(R.id.tv_user_name);
		final CheckBox cb = (CheckBox) convertView.findViewById(R.id.cb_mail_user);

		icon.setImageResource(usersList.get(position).getIconResourceId());
		// realName is dereferenced directly, so it must be non-null for every user.
		name.setText(usersList.get(position).realName.toString());
		// The listener is replaced before setChecked, so a recycled box's old listener for another
		// position never fires. The new one may fire during setChecked, but that is harmless:
		// ticking adds only if absent, and unticking removes what is there.
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					if (!choosedusers.contains(usersList.get(position))) {
						choosedusers.add(usersList.get(position));
					}
				} else {
					choosedusers.remove(usersList.get(position));
				}
			}
		});
		cb.setChecked(choosedusers.contains(usersList.get(position)));
		// With cbshow false, visibility is left as the layout or a previous bind set it.
		if (cbshow) {
			if (!usersList.get(position).isdepartment) {
				cb.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so department rows keep the box's space and line up
				// with user rows.
				cb.setVisibility(View.INVISIBLE);
			}
		}

		return convertView;
	}

}
