/*
 * Binds reply entries to rows of the item_replies layout for a list view. Each element of the list
 * is a map whose "reply" entry supplies the FlowAnnex shown, and getView reuses a recycled row
 * when it carries a ViewHolder tag, otherwise inflating a new one, before writing user, time and
 * content into it.
 */
package com.alvavel.oaclient.adapter.flow;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.FlowAnnex;

import java.util.HashMap;
import java.util.List;

public class FlowLightReplyAdapter extends BaseAdapter {
	private List<HashMap<String,FlowAnnex>> annexs;
	private Context mContext;
	private LayoutInflater listInflater; 
	/**
	 * Shared across getView calls and reassigned on each one, so it only ever holds the holder of
	 * the row bound most recently.
	 */
	private ViewHolder holder=null;
	private class ViewHolder
	{
		private TextView reply_name;
		private TextView reply_time;				// 创建时间
		private TextView reply_content;
	}
	public FlowLightReplyAdapter(Context mContext,
			List<HashMap<String, FlowAnnex>> annexs
		) {
		this.mContext = mContext;
		this.annexs = annexs;
		listInflater = LayoutInflater.from(mContext); 
	}
	
	@Override
	public int getCount() {
		return annexs.size();
	}

	@Override
	public Object getItem(int position) {
		return annexs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the "reply" key of each map is read; any other keys in the map are ignored.
		FlowAnnex fa = annexs.get(position).get("reply");
		// A recycled view without a tag leaves holder null, which sends it into the inflate branch
		// just as a missing view would.
		holder = (convertView != null && convertView.getTag() != null) ? (ViewHolder)convertView.getTag():null;
		 //如果没有缓存的View，则自己构造View  
        if (convertView== null || holder == null) {  
        	holder = new ViewHolder();
        	//得到各个控件的对象  
            convertView = listInflater.inflate(R.layout.item_replies, null);
            holder.reply_name = (TextView) convertView.findViewById(R.id.reply_name);
            holder.reply_time = (TextView) convertView.findViewById(R.id.reply_time);
            holder.reply_content = (TextView) convertView.findViewById(R.id.reply_content);
            convertView.setTag(holder); //绑定ViewHolder对象  
        }  
        else {  
            //取出holder对象  
            holder = (ViewHolder) convertView.getTag();  
        }  
        
        // Only the user name passes through StrUtil.getNullStr; the date and content are set
        // exactly as the getters return them.
        holder.reply_name.setText(StrUtil.getNullStr(fa.getAnnexUser()));
        holder.reply_time.setText(fa.getAdd_date());
        holder.reply_content.setText(fa.getContent());
        return convertView;
	}
	
}
