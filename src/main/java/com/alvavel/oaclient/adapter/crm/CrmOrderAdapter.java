/*
 * Feeds a ListView with orders. Each row shows the title, the paid amount over the total price,
 * and the order status name. Each bind records the order id in the row's holder and tags the view
 * with it. A recycled row is therefore reused only for the same order and re-inflated from
 * item_crm_order for any other.
 */
package com.alvavel.oaclient.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.crm.Order;

import java.util.List;

public class CrmOrderAdapter extends BaseAdapter{
	private List<Order> orders;
	private Context mContext;
	private LayoutInflater listInflater;
	private ViewHolder holder = null;

	public CrmOrderAdapter(Context mContext, List<Order> orders) {

		this.orders = orders;
		this.mContext = mContext;
		this.listInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return this.orders.size();
	}

	@Override
	public Object getItem(int position) {
		return this.orders.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Order order = orders.get(position);
		// 当View重用并且被回收的元素为此元素时，复用
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = null;
		}
		if (convertView != null && holder != null
				&& order.getId() == holder.getOrderId()) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_crm_order, null);
			holder.orderTitle = (TextView) convertView.findViewById(R.id.OrderTitle);
			holder.oPaidPrice = (TextView) convertView.findViewById(R.id.oPaidPrice);
			holder.orderStatus = (TextView) convertView.findViewById(R.id.orderStatus);
		}
		// Written before the view is tagged, so the next reuse check compares against this order.
		holder.orderId = order.getId();
		holder.orderTitle.setText(order.getOrderTitle());
		// Paid comes before total, e.g. 300 paid of a 1000 total reads "300/1000".
		holder.oPaidPrice.setText(order.getRealPay()+"/"+order.getTotalPrice());
		// The status object is dereferenced directly, so each order needs one set.
		holder.orderStatus.setText(order.getOrderStatusSelect().getName());
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder{
		private TextView orderTitle;
		private TextView oPaidPrice;
		private TextView orderStatus;
		private long orderId = -1;

		public long getOrderId() {
			return orderId;
		}
	}
}
