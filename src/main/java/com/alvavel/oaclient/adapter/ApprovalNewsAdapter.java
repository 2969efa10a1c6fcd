/*
 * Turns ApprovalNews items into rows whose icon and title depend on the item's numeric type, with
 * a formatted creation date below. A recycled row is reused only when its tagged holder carries
 * the same string id as the item; otherwise a new row is inflated from item_approval_news_bottom.
 * The holder field is overwritten on every call and only refers to the row being bound.
 */
package com.alvavel.oaclient.adapter;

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
import com.alvavel.oaclient.bean.ApprovalNews;

import java.util.List;

public class ApprovalNewsAdapter extends BaseAdapter {
	private Context mContext;
	private List<ApprovalNews> news;
	private LayoutInflater listInflater; 
	private ViewHolder holder = null;
	
	public ApprovalNewsAdapter(Context mContext, List<ApprovalNews> news) {
		this.mContext = mContext;
		this.news = news;
		// 得到LayoutInflater对象  用来把自定义的布局转换成View
		listInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return news.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ApprovalNews notification = news.get(position);
		if (convertView != null) {
			if (convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = null;
			}
		} else {
			holder = null;
		}

		// 第一次加载或者没有缓存
		if (convertView == null || holder == null || !notification.getId().equals(holder.id)) {
			// The reuse check above calls equals on notification.getId(), so every item needs a
			// non-null id.
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_approval_news_bottom,
					null);
			holder.title = (TextView) convertView.findViewById(R.id.news_title);
			holder.icon = (ImageView) convertView.findViewById(R.id.news_icon);
			holder.date = (TextView) convertView.findViewById(R.id.news_date);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Saving the id lets the next call for a recycled row tell whether it still shows this
		// notice.
		holder.id = notification.getId();

		// Type 1 is a flow approval titled with the flow name, but only when the proposer's real
		// name is non-blank; type 2 is a notice titled with its own title; type 3 is a
		// registration titled with the submitter's name followed by the register_approval_title
		// string; any other type leaves the icon and title as inflated.
		int noticeType = notification.getType();
		if (noticeType == 1) {
			holder.icon.setBackgroundResource(R.drawable.flow_approval);
			String proposer = StrUtil
					.getNullStr(notification.getRealName());
			if (!proposer.trim().equals(""))
				holder.title.setText(StrUtil.getNullStr(notification.getFlowName()));
		} else if (noticeType == 2) {
			holder.icon.setBackgroundResource(R.drawable.notice_approval);
			holder.title.setText(StrUtil.getNullStr(notification.getTitle()));
		} else if(noticeType == 3) {
			holder.icon.setBackgroundResource(R.drawable.regulatory_approval);
			String submitedName = StrUtil.getNullStr(notification.getRealName());
			if(!submitedName.trim().equals("")) {
				holder.title.setText(submitedName + 
					mContext.getResources().getString(R.string.register_approval_title));
			}
		}
		// The date goes through DateUtil.parseDate only when non-blank; otherwise the date view
		// keeps the layout's text.
		String date = StrUtil.getNullStr(notification.getCreatedate());
		if (!date.trim().equals(""))
			holder.date.setText(DateUtil.parseDate(date));
		
		// 配置好数据以后，把数据和视图绑定在一起，方便下次重用
		convertView.setTag(holder);

		// Returned with the holder in its tag so the reuse check can recognise it later.
		return convertView;
	}

	public class ViewHolder {
		private ImageView icon;
		private TextView title;
		private TextView date;
		/**
		 * A string id, unlike the numeric ids used by the menu adapters; "-1" stays only until a
		 * notice id is bound.
		 */
		private String id = "-1";
	}
}
