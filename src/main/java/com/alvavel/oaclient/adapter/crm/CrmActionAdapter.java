/*
 * Lists CRM follow-up actions and opens an action's detail form when its row is tapped. getView
 * binds each Action into a row showing the salesperson, visit date, contact type, result, linked
 * contact and customer, and an optional address. It also tags the clickable container with a map
 * holding the marker "1" and the action id. MyClickListener reads that map back on click and
 * launches ModuleInitActivity with the id plus the relate and cws values given to the constructor,
 * then finishes the hosting activity.
 */
package com.alvavel.oaclient.adapter.crm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.activity.visual.ModuleInitActivity;
import com.alvavel.oaclient.bean.crm.Action;

import java.util.HashMap;
import java.util.List;

public class CrmActionAdapter extends BaseAdapter {
	private Context mContext;
	private List<Action> actions;
	private LayoutInflater listInflater; 
	private ViewHolder holder = null;
	/**
	 * Id of a related record to forward to the detail screen; 0 means it is not forwarded.
	 */
	private long relate_id;
	private String relate_name;
	/**
	 * Same rule as relate_id: a value of 0 leaves cws_id and its name out of the detail screen's
	 * extras.
	 */
	private long cws_id;
	private String cws_id_name;
	
	public CrmActionAdapter(Context mContext, List<Action> actions, long relate_id, String relate_name, long cws_id, String cws_id_name) {
		this.actions = actions;
		this.mContext = mContext;
		this.relate_id = relate_id; 
		this.relate_name = relate_name;
		this.cws_id = cws_id;
		this.cws_id_name = cws_id_name;
		//得到LayoutInflater对象  用来把自定义的布局转换成View
		listInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return actions.size();
	}

	@Override
	public Object getItem(int arg0) {
		return actions.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Action action = actions.get(position);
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
		if (convertView == null || holder == null || action.getId() != holder.id) {
			// Runs when there is no recycled row, it has no holder, or it was bound to a different
			// action id; every view the binding code touches is looked up once here.
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_crm_action, null);
			holder.action_linear = (LinearLayout) convertView
					.findViewById(R.id.action_linear);
			holder.actionSalesNameTv = (TextView) convertView
					.findViewById(R.id.action_sales_name);
			holder.visitedDateTv = (TextView) convertView
					.findViewById(R.id.visit_date);
			holder.actionContentTv = (TextView) convertView
					.findViewById(R.id.actionContent);
			holder.contactTypeTv = (TextView) convertView
					.findViewById(R.id.contactType);
			holder.realContactTv = (TextView) convertView
					.findViewById(R.id.real_contact);
			holder.realCustomerTv = (TextView) convertView
					.findViewById(R.id.real_customer);
			holder.location_linear = (LinearLayout)convertView.findViewById(R.id.locationInfo);
			holder.addressTv = (TextView)convertView.findViewById(R.id.detailAddress);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// 检测是否有定位，若没有定位，隐藏定位位置栏，否则设置定位位置
		if(action.getAddress() == null || action.getAddress().trim().equals("")) {
			// A null or blank address hides the location row, and the other branch shows it again.
			holder.location_linear.setVisibility(View.GONE);
		} else {
			holder.location_linear.setVisibility(View.VISIBLE);
			holder.addressTv.setText(action.getAddress());
		}
		// 保存当前item的id
		HashMap<String, String> map = new HashMap<String, String>();
		// The click listener learns which action was tapped only from this map, so the keys "tag"
		// and "id" must match what MyClickListener reads; a new listener is attached on every
		// bind.
		map.put("tag", "1");
		map.put("id", String.valueOf(action.getId()));
		holder.action_linear.setOnClickListener(new MyClickListener());
		holder.action_linear.setTag(map);

		holder.id = action.getId();
		// getVisitUser(), getContact() and getCustomer() are dereferenced directly, so each Action
		// must carry all three objects.
		holder.actionSalesNameTv.setText(StrUtil.getNullStr(
				action.getVisitUser().getRealName()));
		holder.visitedDateTv.setText(action.getVisitDate());
		holder.contactTypeTv.setText(action.getContactType());
		holder.actionContentTv.setText(action.getContactResult());
		// The prefixes read "Related contact:" and "Related customer:".
		holder.realContactTv.setText("关联联系人:" + StrUtil.getNullStr(action.getContact().getName())); 
		holder.realCustomerTv.setText("关联客户:" + StrUtil.getNullStr(action.getCustomer().getName()));

		// 配置好数据以后，把数据和视图绑定在一起，方便下次重用
		convertView.setTag(holder);

		// The holder in the tag lets the next call reuse this row for the same action id.
		return convertView;
	}

	private class ViewHolder {
		private LinearLayout action_linear;
		private TextView actionSalesNameTv;
		private TextView visitedDateTv;
		private TextView contactTypeTv;
		private TextView actionContentTv;
		private TextView realContactTv;
		private TextView realCustomerTv;
		private LinearLayout location_linear;
		private TextView addressTv;
		/**
		 * -1 only until getView binds an action id.
		 */
		private long id = -1;
	}
	
	public class MyClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The values are parsed back from the map written in getView: tag "1" and id "42" give
			// id 42 and open the detail screen, while any other tag does nothing.
			@SuppressWarnings("unchecked")
			HashMap<String, String> map = (HashMap<String, String>) v.getTag();// 取出传回值
			// 得到标识
			String tag = map.get("tag");
			// 得到选中的项的id
			long id = Long.parseLong(map.get("id"));
			if (Integer.parseInt(tag) == 1) {
				// 打开行动详情界面
				Intent intent = new Intent(mContext, ModuleInitActivity.class);
				// The form opens with formCode day_lxr and operation Constant.SAVE; the relate and
				// cws pairs are added only when their ids are non-zero, and the title reads
				// "Action details".
				Bundle bundle = new Bundle();
				bundle.putLong("id", id);
				bundle.putString("formCode", "day_lxr");
				bundle.putInt("operation", Constant.SAVE);
				if (relate_id != 0) {
					bundle.putLong("relate_id", relate_id);
					bundle.putString("relate_name", relate_name);
				}
				if(cws_id != 0){
					bundle.putLong("cws_id", cws_id);
					bundle.putString("cws_id_name", cws_id_name);
				}
				bundle.putString("title", "行动详情");
				intent.putExtras(bundle);
				// The cast in the following finish call requires the adapter's context to be an
				// Activity, or it throws ClassCastException; finishing removes the list screen
				// from the back stack.
				mContext.startActivity(intent);
				((Activity)mContext).finish();
				return;
			} 
		}
	}
}
