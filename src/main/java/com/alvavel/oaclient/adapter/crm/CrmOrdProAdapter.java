/*
 * Feeds a ListView with order product lines. Each row shows the product name, its standard price
 * over its unit, and the line's real sum. getView reuses a recycled row only when the holder in
 * its tag carries the same id as the product line. Otherwise it inflates item_crm_ord_pro and
 * looks up the three text views into a new holder.
 */
package com.alvavel.oaclient.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.crm.OrderProduct;

import java.util.List;

public class CrmOrdProAdapter extends BaseAdapter{
	private List<OrderProduct> ordPros;
	private Context mContext;
	private LayoutInflater listInflater;
	private ViewHolder holder = null;

	public CrmOrdProAdapter(Context mContext, List<OrderProduct> ordPros) {

		this.ordPros = ordPros;
		this.mContext = mContext;
		this.listInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return this.ordPros.size();
	}

	@Override
	public Object getItem(int position) {
		return this.ordPros.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 当View重用并且被回收的元素为此元素时，复用
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = null;
		}
		OrderProduct ordPro = ordPros.get(position);
		if (convertView != null && holder != null
				&& ordPro.getId() == holder.id) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_crm_ord_pro, null);
			holder.crmProName = (TextView) convertView.findViewById(R.id.crmProName);
			holder.crmProUntiPrice = (TextView) convertView.findViewById(R.id.crmProUntiPrice);
			holder.realPriceTv = (TextView) convertView.findViewById(R.id.ordProRealPrice);
		}
		holder.crmProName.setText(ordPro.getProduct().getProName());
		// Price and unit are joined with a slash, e.g. a standard price of 12.5 with unit "box"
		// shows as "12.5/box". The product is dereferenced directly, so each line needs one.
		holder.crmProUntiPrice.setText(ordPro.getProduct().getStandardPrice()+"/"+ordPro.getProduct().getUnit());
		holder.realPriceTv.setText(String.valueOf(ordPro.getRealSum()));
		// Tagging the view with its holder lets the reuse check at the top of getView find it on
		// the next bind.
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder{
		private TextView crmProName;
		private TextView crmProUntiPrice;
		private TextView realPriceTv;
		private long id = -1;
	}
}
