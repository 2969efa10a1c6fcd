package com.alvavel.oaclient.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.alvavel.oaclient.activity.AddressUserInfoActivity;
import com.alvavel.oaclient.activity.AddresserListActivity;
import com.alvavel.oaclient.bean.AddressUserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Address book rows of the team adapter (with their call and SMS icons). Tapping a contact opens
 * its detail; on a list opened by the SMS screen it picks or drops the contact as a receiver
 * instead (selectedUsers, which the SMS screen reads).
 */
public class AddresserAdapter extends com.alvavel.oaclient.adapter.team.AddresserAdapter {
	public static List<AddressUserInfo> selectedUsers = new ArrayList<AddressUserInfo>();

	private final Context context;
	private final List<AddressUserInfo> items;
	/**
	 * The book: 1 public, 0 personal, -1 organisation; sent with the detail request.
	 */
	private final int type;

	public AddresserAdapter(Context context, List<AddressUserInfo> items, int type) {
		super(context, items);
		this.context = context;
		this.items = items;
		this.type = type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final AddressUserInfo user = items.get(position);
		if (user.getType() != -1) {
			view.setBackgroundResource(selectedUsers.contains(user) ? android.R.color.holo_blue_light : 0);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (context instanceof AddresserListActivity
							&& "SMSActivity".equals(((AddresserListActivity) context).source)) {
						if (!selectedUsers.remove(user)) {
							selectedUsers.add(user);
						}
						notifyDataSetChanged();
					} else {
						Intent intent = new Intent(context, AddressUserInfoActivity.class);
						intent.putExtra("id", user.getId());
						intent.putExtra("addressType", type);
						context.startActivity(intent);
					}
				}
			});
		}
		return view;
	}
}
