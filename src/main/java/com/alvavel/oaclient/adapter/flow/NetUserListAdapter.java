/*
 * Shows a list of FlowUser entries as rows with a check box and a name, and keeps each user's
 * check state in its own FlowUser object. getView hides the icon and date of the item_netuser
 * layout, restores the box from isCheck, and attaches a listener that writes later toggles back
 * with setCheck, so the objects in the list carry the selection for whoever reads them. A null
 * list shows no rows.
 */
package com.alvavel.oaclient.adapter.flow;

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
import com.alvavel.oaclient.bean.FlowUser;

import java.util.List;

public class NetUserListAdapter extends BaseAdapter {
	private List<FlowUser> items;
	private LayoutInflater mInflater;
	private Context context;

	public NetUserListAdapter(List<FlowUser> items, Context context) {
		super();
		this.items = items;
		this.context = context;
	}

	public int getCount() {
		// A null list counts as zero rows; getItem then returns the Integer 0 instead of a
		// FlowUser.
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items == null ? 0 : items.get(position);
	}

	public long getItemId(int position) {
		return items == null ? 0 : position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup arg2) {
		ViewHolder holder = null;
		if (items != null) {
			// The inflater is fetched again on every call, but it is only used when a new row has
			// to be built.
			mInflater = LayoutInflater.from(context);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_netuser, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.im_mail_icon);
				holder.title = (TextView) convertView
						.findViewById(R.id.tv_mail_title);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.cb_mail_checkBox);
				holder.createdate = (TextView) convertView
						.findViewById(R.id.tv_mail_createdate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The shared layout also carries an icon and a date, hidden here so only the box and
			// the name show.
			holder.img.setVisibility(View.GONE);
			holder.createdate.setVisibility(View.GONE);
			holder.checkBox.setVisibility(View.VISIBLE);

			// The old listener is removed first because a recycled row still holds the listener of
			// the user it showed before; setChecked below would otherwise write this user's state
			// into that other FlowUser.
			holder.checkBox.setOnCheckedChangeListener(null);
			if (items.get(position).isCheck()) {
				holder.checkBox.setChecked(true);
			}else{
				holder.checkBox.setChecked(false);
			}
			
			// Prefixing an empty string turns a null real name into the text "null" rather than
			// failing.
			holder.title.setText("" + items.get(position).getRealName());

			/**
			 * 每个checkbox 被勾选后事件的监听
			 * */
			holder.checkBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						// The user is captured once when the listener is created, so each toggle
						// updates the FlowUser of the position bound at that time.
						FlowUser flowUser = items.get(position);

						@Override
						public void onCheckedChanged(CompoundButton arg0,
								boolean arg1) {
							if (arg1)
								flowUser.setCheck(true);
							else{
								flowUser.setCheck(false);
							}
								
						}

					});

		}
		return convertView;
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView title;
		public TextView createdate;
		public CheckBox checkBox;
	}
}
