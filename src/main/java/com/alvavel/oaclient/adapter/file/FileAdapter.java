/*
 * Binds FileInfo entries to rows through a ViewHolder kept as the row's tag, so recycled rows skip
 * the child-view lookups. The icon follows IsDirectory and the text is Name.
 */
package com.alvavel.oaclient.adapter.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.FileInfo;

import java.util.List;

/**
 * 文件浏览列表: one row per file or folder of the browsed folder (FileBrowserListActivity), with a
 * folder or file icon and the name.
 */
public class FileAdapter extends BaseAdapter {

	private List<FileInfo> items;
	private LayoutInflater mInflater;

	public FileAdapter(Context context, List<FileInfo> items) {
		this.items = items;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list shows as empty.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.activity_filebrower_list_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.file_icon);
			holder.name = (TextView) convertView.findViewById(R.id.file_name);
			// The holder is stored in the tag so the else branch can take it back when this row is
			// recycled for another entry.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		FileInfo fileInfo = items.get(position);
		holder.icon.setImageResource(fileInfo.IsDirectory ? R.drawable.floder_blue : R.drawable.file_blue);
		holder.name.setText(fileInfo.Name);
		return convertView;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter; it only caches the two child views of
	 * one row.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView name;
	}
}
