/*
 * Binds Mail records to item_mail rows showing a read or unread icon, the title, the date and an
 * optional checkbox. Checkbox state lives in a static map keyed by row position, which other code
 * reads through getSelectedMap. Building the adapter with cbshow true resets that map to false for
 * every current position. init only switches checkbox display and leaves the map untouched. As in
 * the other list adapters, a recycled row is reused only when its holder's id matches the mail's
 * id.
 */
package com.alvavel.oaclient.adapter.message;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Mail;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

/*
 * 邮件列表绑定
 */
public class MailListAdapter extends BaseAdapter {
	private List<Mail> items;
	private Context mContext;
	private LayoutInflater listInflater;
	private ViewHolder holder = null;
	private HashMap<Integer, Boolean> isSelected;
	private boolean cbshow;
	/**
	 * Static, so the map is shared by every instance and outlives any one adapter. Keys are
	 * positions, not mail ids, so a change in list order moves the selections with it.
	 */
	private static HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();

	public MailListAdapter(Context mContext, List<Mail> items, boolean cbshow) {
		this.mContext = mContext;
		this.items = items;
		this.cbshow = cbshow;
		if (cbshow) {
			initDate();
		}
		listInflater = LayoutInflater.from(this.mContext);
	}

	public static HashMap<Integer, Boolean> getSelectedMap() {
		return selectedMap;
	}

	/**
	 * Replaces the map for every instance, since the field is static.
	 */
	public void setSelectedMap(HashMap<Integer, Boolean> selectedMap) {
		MailListAdapter.selectedMap = selectedMap;
	}

	/**
	 * Clears earlier entries, then sets each current position to false; three mails give {0:false,
	 * 1:false, 2:false}.
	 */
	private void initDate() {
		if (getSelectedMap() != null && getSelectedMap().size() > 0) {
			getSelectedMap().clear();
		}
		for (int i = 0; i < items.size(); i++) {
			getSelectedMap().put(i, false);
		}
	}

	public void init(boolean cbshow) {
		this.cbshow = cbshow;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items == null ? 0 : (Serializable) items.get(position);
	}

	public long getItemId(int position) {
		return items == null ? 0 : position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		Mail mails = items.get(position);
		holder = (convertView == null || convertView.getTag() == null) ? null : (ViewHolder) convertView.getTag();
		// A row is reused only for the same mail id; anything else inflates a new row.
		if (convertView == null || holder == null || mails.getId() != holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_mail, null);
			holder.img = (ImageView) convertView.findViewById(R.id.im_mail_icon);
			holder.title = (TextView) convertView.findViewById(R.id.tv_mail_title);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_mail_checkBox);
			holder.createdate = (TextView) convertView.findViewById(R.id.tv_mail_createdate);
		}
		if (cbshow) {
			holder.checkBox.setVisibility(0);
			// A position with no entry in the map counts as unselected. The map is filled
			// only by the constructor, so init(true) on an adapter built with cbshow false leaves
			// it empty.
			holder.checkBox.setChecked(Boolean.TRUE.equals(getSelectedMap().get(position)));
			// The listener is set again on every bind so it captures the current position. A click
			// flips that entry, and notifyDataSetChanged redraws the rows so each checkbox follows
			// the map.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean state = !Boolean.TRUE.equals(getSelectedMap().get(position));
					getSelectedMap().put(position, state);
					MailListAdapter.this.notifyDataSetChanged();
				}
			});
		} else {
			holder.checkBox.setVisibility(8);
		}
		holder.id = mails.getId();
		if (mails.isHaveread()) {
			holder.img.setBackgroundResource(R.drawable.mail_read);
		} else {
			holder.img.setBackgroundResource(R.drawable.mail_noread);
		}
		holder.title.setText(StrUtil.getNullStr(mails.getTitle()));
		String createdate = StrUtil.getNullStr(mails.getCreatedate());
		// A blank date leaves the text view as it was. Because rows are reused only for the same
		// mail, that is either the layout's initial text or this mail's earlier date.
		if (!createdate.trim().equals("")) {
			holder.createdate.setText(createdate);
		}
		convertView.setTag(holder);
		return convertView;
	}

	public final class ViewHolder {
		public CheckBox checkBox;
		public ImageView img;
		/**
		 * Id of the mail last bound to this row, checked when the row is recycled.
		 */
		private long id;
		public TextView title;
		public TextView createdate;
	}
}
