/*
 * Lists the folders and files of a file case, one row per FileCaseBean. Folders show a blue folder
 * icon and the name; files show a file icon, the title and the creation date formatted by
 * DateUtil.parseDate. A recycled view is reused only when its holder's string id equals the bean's
 * id; otherwise a new row is inflated. setData swaps the list, and the caller must call
 * notifyDataSetChanged to redraw.
 */
package com.alvavel.oaclient.adapter.file;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.DateUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.FileCaseBean;

import java.util.List;

public class FileCaseAdapter extends BaseAdapter {

	private Context mContext;
	private List<FileCaseBean> fileCaseBeans;
	private ViewHolder holder = null;
	private LayoutInflater listInflater;

	public FileCaseAdapter(Context context, List<FileCaseBean> data) {
		mContext = context;
		fileCaseBeans = data;
		listInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Replaces the list without notifying observers.
	 */
	public void setData(List<FileCaseBean> fileCaseBeans){
		this.fileCaseBeans = fileCaseBeans;
	}

	@Override
	public int getCount() {
		return fileCaseBeans == null ? 0 : fileCaseBeans.size();
	}

	@Override
	public Object getItem(int position) {
		return (fileCaseBeans == null ? 0 : fileCaseBeans.get(position));
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = convertView != null && convertView.getTag() != null ? (ViewHolder) convertView.getTag() : null;
		FileCaseBean fileCase = fileCaseBeans.get(position);
		// Ids are strings, so they are compared with equals; fileCase.id must not be null here.
		if (convertView == null || holder == null||!fileCase.id.equals(holder.id)) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.activity_filecase_list_item, null);
			holder.markIcon = (ImageView) convertView.findViewById(R.id.mark);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.createDate = (TextView) convertView.findViewById(R.id.createdate);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.id=fileCase.getId();
		// The creation date is set only for file rows; folder rows leave that view as it is.
		if(fileCase.isDirectory() == true){
			holder.markIcon.setBackgroundResource(R.drawable.floder_blue);
			holder.title.setText(fileCase.getName());
		}else{
			holder.title.setText(fileCase.getTitle());
			holder.markIcon.setBackgroundResource(R.drawable.file_blue);
			holder.createDate.setText(DateUtil.parseDate(fileCase.getCreatedate()));
		}
		
		convertView.setTag(holder);
		return convertView;
	}
	public class ViewHolder {
		/**
		 * "-0" is the starting value of a holder not yet bound to any bean.
		 */
		private String id="-0";
		private ImageView markIcon;
		private TextView title;
		private TextView createDate;
	}
}
