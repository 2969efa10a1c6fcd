/*
 * Lists document comments; each row shows the author's real name, the comment text and the
 * creation date as given. Rows are inflated once and their child views are cached in a ViewHolder
 * tag, so recycled views only rebind the three texts. A null list gives zero rows, and getView
 * then returns the view it received.
 */
package com.alvavel.oaclient.adapter.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.DocComment;

import java.util.List;

public class DocCommentAdapter extends BaseAdapter{
	
	private List<DocComment> items;
	private Context context;
	private LayoutInflater mInflater;
	
	public DocCommentAdapter(List<DocComment> items, Context context) {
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
		// A null list returns the boxed integer 0 instead of a comment.
		return (items == null?0:items.get(position));
	}

	@Override
	public long getItemId(int position) {
		return items == null?0:position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(items!=null){
			mInflater = LayoutInflater.from(context);
			ViewHolder holder = null;
			// A holder is created only when inflating; a recycled view is expected to carry one
			// from an earlier call.
			if(convertView == null){
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_doc_comment, null);
				holder.content = (TextView) convertView.findViewById(R.id.item_content);
				holder.createdate = (TextView) convertView.findViewById(R.id.item_time);
				holder.realName = (TextView) convertView.findViewById(R.id.item_realname);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			holder.realName.setText(items.get(position).getRealName());
			holder.content.setText(items.get(position).getContent());
			holder.createdate.setText(items.get(position).getCreateDate());
		}
		return convertView;
	}
	
	public final class ViewHolder{
		public TextView content;
		public TextView createdate;
		public TextView realName;
	}
}
