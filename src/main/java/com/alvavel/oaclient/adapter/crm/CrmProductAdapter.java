/*
 * Shows a list of products, one row per Product, with the product name and a "price/unit" line.
 * The list can be replaced through setProducts, and getCount and getView always read the current
 * list, so notifyDataSetChanged is needed afterwards for the list to redraw.
 */
package com.alvavel.oaclient.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.crm.Product;

import java.util.List;

public class CrmProductAdapter extends BaseAdapter{

	private Context mContext;
	private List<Product> products;
	private ViewHolder holder = null;
	private LayoutInflater listInflater;
	
	public CrmProductAdapter(Context mContext,List<Product> data){
		products = data;
		this.mContext = mContext;
		listInflater = LayoutInflater.from(mContext);
	}
	
	public List<Product> getProducts() {
		return products;
	}

	public void setProducts(List<Product> products) {
		// Swaps the backing list without notifying observers; the caller triggers the refresh.
		this.products = products;
	}

	public int getCount() {
		return products.size();
	}

	public Object getItem(int position) {
		return products.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = convertView!=null && convertView.getTag()!=null ? (ViewHolder) convertView.getTag() : null;
		Product product = products.get(position);
		// Inflates a fresh row unless the recycled view's holder already belongs to this product's
		// id.
		if (convertView == null || holder == null||product.getId()!=holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_crm_product, null);
			holder.crmProName = (TextView) convertView.findViewById(R.id.crmProName);
			holder.crmProUntiPrice = (TextView) convertView.findViewById(R.id.crmProUntiPrice);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Recording the id lets the next call decide whether this row can be reused for the
		// product it is asked to show.
		holder.id=product.getId();
		holder.crmProName.setText(product.getProName());
		// For example, a standard price of 25 and a unit of "box" show as "25/box".
		holder.crmProUntiPrice.setText(product.getStandardPrice()+"/"+product.getUnit());
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder {
		/**
		 * -1 marks a holder that has not yet been bound to any product.
		 */
		private long id=-1;
		private TextView crmProName;
		private TextView crmProUntiPrice;
	}
}
