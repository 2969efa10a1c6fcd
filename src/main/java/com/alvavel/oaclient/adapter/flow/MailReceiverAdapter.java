/*
 * Shows the users of a list the caller owns, each with an icon and real name, and removes a user
 * from that same list when its delete icon is tapped.
 */
package com.alvavel.oaclient.adapter.flow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.MailUser;

import java.util.List;

/**
 * 编辑人员: lists the chosen users by real name, each with a delete icon that removes the user
 * from the caller's own list (the "编辑人员" dialog of mail and flow writes the rest back).
 */
public class MailReceiverAdapter extends BaseAdapter {
	private List<MailUser> receiverlist;
	private LayoutInflater mInflater;

	public MailReceiverAdapter(Context context, List<MailUser> receiverlist) {
		// Kept by reference, not copied, so a deletion here changes the caller's list directly.
		this.receiverlist = receiverlist;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return receiverlist == null ? 0 : receiverlist.size();
	}

	@Override
	public Object getItem(int position) {
		return receiverlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_mail_receiver_list, null);
		}
		ImageView icon = (ImageView) convertView.findViewById(R.id.iv_user_icon);
		TextView name = (TextView) convertView.findViewById(R.id.tv_user_name);
		ImageView delete = (ImageView) convertView.findViewById(R.id.delete);
		MailUser user = receiverlist.get(position);
		icon.setImageResource(user.getIconResourceId());
		name.setText(user.realName);
		// A new listener is set on each bind, so a recycled row's delete icon always removes the
		// user at the row's current position.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removing by index shifts the later users down by one, and notifyDataSetChanged
				// rebinds the rows so each listener gets its new position. For example, deleting
				// position 1 of A, B, C leaves A, C, with C rebound at position 1.
				receiverlist.remove(position);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
}
