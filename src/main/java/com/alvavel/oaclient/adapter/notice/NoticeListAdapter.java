/*
 * Adapts a list of Notice items to ListView rows showing title, sender and creation date. getView
 * recovers the ViewHolder from a recycled row's tag and reuses the row only if the holder's id
 * equals the notice's id. Otherwise it inflates item_notificationlist and looks up its views. It
 * then binds the text and tags the row with the holder for the next call.
 */
package com.alvavel.oaclient.adapter.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.DateUtil;
import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Notice;

import java.util.List;

public class NoticeListAdapter extends BaseAdapter {

	private Context mContext;
	private List<Notice> items;
	private LayoutInflater listInflater;
	/**
	 * Reassigned on each getView call; it holds no state across rows.
	 */
	private ViewHolder holder = null;
	

	public NoticeListAdapter(Context mContext, List<Notice> items) {
		this.mContext = mContext;
		this.items = items;
		this.listInflater = LayoutInflater.from(mContext);
	}
	
	public final class ViewHolder {
		/**
		 * Compared with the notice id to decide reuse; a new holder starts at 0.
		 */
		private long id;
		public ImageView img;
		public TextView title;
		public TextView sender;
		public TextView createdate;
	}
	
	@Override
	public int getCount() {
		return (items == null ? 0 : items.size());
	}
	
	@Override
	public Object getItem(int position) {
		// Yields the boxed Integer 0 when the list is null.
		return (items == null ? 0 : items.get(position));
	}

	@Override
	public long getItemId(int position) {
		return (items == null ? 0 : position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView != null && convertView.getTag() != null)
		{
			holder = (ViewHolder) convertView.getTag();
		}else {
			holder = null;
		}
		
		Notice tempItem = items.get(position);
		
		//同一条目时复用convertView，否则重新inflate并查找控件
		if (convertView == null || holder == null
				|| tempItem.getId() != holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_notificationlist, null);
			holder.img = (ImageView)convertView.findViewById(R.id.item_notice_icon);
			holder.title = (TextView) convertView.findViewById(R.id.item_notice_tile);
			holder.sender = (TextView) convertView.findViewById(R.id.item_notice_author);
			holder.createdate = (TextView) convertView.findViewById(R.id.item_notice_createdate);
		}
		
		holder.id = tempItem.getId();
		
		holder.title.setText(StrUtil.getNullStr(tempItem.getTitle()));
		holder.sender.setText(StrUtil.getNullStr(tempItem.getSender()));
		// The raw date goes to DateUtil.parseDate without the StrUtil.getNullStr step used for
		// title and sender.
		holder.createdate.setText(DateUtil.parseDate(tempItem.getCreatedate()));
		
		convertView.setTag(holder);
		return convertView;
	}
}
