/*
 * Lists attachment paths given as strings, showing an icon, the part of the path after the last
 * "/" as the file name, and a delete button. Each delete button gets a view id of 1000 plus its
 * row position; the click handler subtracts that base to find which entry to remove from the list,
 * then redraws. A null list reports no rows, and getView then returns the view it received.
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

import java.io.Serializable;
import java.util.List;

public class AttachmentAdapter extends BaseAdapter{
	
	private List<String> items;
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Base for the delete-button ids; the button for position 3 gets id 1003.
	 */
	private int id = 1000;

	public AttachmentAdapter(List<String> items, Context context) {
		super();
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return items == null?0:items.size();
	}

	@Override
	public Object getItem(int position) {
		// A null list returns the boxed integer 0 instead of an item.
		return items == null?0:(Serializable) items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items == null?0:position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if(items != null){
			mInflater = LayoutInflater.from(context);
			ViewHolder holder = null;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_attachmentlist, null);
				holder.img = (ImageView) convertView.findViewById(R.id.im_attachment_icon);
				holder.filename = (TextView) convertView.findViewById(R.id.tv_attachment_name);
				holder.delete = (ImageView) convertView.findViewById(R.id.delete);
				holder.delete.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			// The id is reassigned on every bind, so a recycled button always maps back to its
			// current row.
			holder.delete.setId(id + position);
			holder.img.setBackgroundResource(R.drawable.image_icon);
			String url = items.get(position);
			// lastIndexOf returns -1 when there is no slash, which keeps the whole string;
			// "a/b/c.png" becomes "c.png".
			url = url.substring(url.lastIndexOf("/") + 1);
			holder.filename.setText(url);
			holder.delete.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int id = v.getId();
					// Recovers the row from the button id; for example, id 1003 minus 1000 gives
					// position 3. The outer field is named explicitly because the local id shadows
					// it.
					int position = id - AttachmentAdapter.this.id;
					items.remove(position);
					// The redraw rebinds every row, so the button ids follow the positions that
					// shift after a removal.
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}
	
	public final class ViewHolder{
		public ImageView img;
		public ImageView delete;
		public TextView filename;
	}
}
