/*
 * Feeds a ListView with customer rows showing the name, state and sales user, plus a check box
 * that picks one customer at a time. The selection lives in a static map from position to checked
 * state, shared by all instances and readable through getSelectedMap. A newly ticked customer is
 * reported through MyCheckedChangeListener, and check boxes are shown by default because isShow
 * starts true.
 */
package com.alvavel.oaclient.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.crm.Customer;

import java.util.HashMap;
import java.util.List;

public class CrmCustomerAdapter extends BaseAdapter{
	private List<Customer> customers;
	private Context mContext;
	private LayoutInflater listInflater;
	private ViewHolder holder = null;
	/**
	 * Static, so every CrmCustomerAdapter and every caller of getSelectedMap share one map; keys
	 * are list positions.
	 */
	private static HashMap<Integer, Boolean> isSelected = new HashMap<>();
	private boolean isShow = true;// 显示CheckBox
	private MyCheckedChangeListener myCheckedChangeListener;// 回调

	public CrmCustomerAdapter(Context mContext, List<Customer> customers) {

		this.customers = customers;
		this.mContext = mContext;
		this.listInflater = LayoutInflater.from(mContext);
	}
	
	public void setMyCheckedChangeListener(MyCheckedChangeListener myCheckedChangeListener) {
		this.myCheckedChangeListener = myCheckedChangeListener;
	}

	public boolean isShow() {
		return isShow;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	public static void setSelectedMap(
			HashMap<Integer, Boolean> isSelected) {
	}
	
	public static HashMap<Integer, Boolean> getSelectedMap() {
		return isSelected;
	}
	
	// 初始化isSelected的数据
	private void initDate() {
		// Clears the shared map and seeds every position with false, so each row starts unchecked
		// and has a key in the map.
		if (getSelectedMap() != null && getSelectedMap().size() > 0)
			getSelectedMap().clear();
		if (customers != null && customers.size() > 0) {
			for (int i = 0; i < customers.size(); i++) {
				getSelectedMap().put(i, false);
			}
		}
	}

	@Override
	public int getCount() {
		return this.customers.size();
	}

	@Override
	public Object getItem(int position) {
		return this.customers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Customer customer = customers.get(position);
		// 当View重用并且被回收的元素为此元素时，复用
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = null;
		}
		// A recycled row is kept only when it last showed the same customer id. cusId is written
		// on every bind so the next check can match.
		if (convertView != null && holder != null
				&& customer.getId() == holder.cusId) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = listInflater.inflate(
					R.layout.item_crm_customer, null);
			holder.customerCheckBox = (CheckBox) convertView.findViewById(R.id.crm_customer_ck);
			holder.crmCusName = (TextView) convertView.findViewById(R.id.crm_cus_name);
			
			holder.crmCusState = (TextView) convertView.findViewById(R.id.crm_cus_state);
			holder.crmCusSales = (TextView) convertView.findViewById(R.id.crm_cus_sales);
		}
		
		// 显示checkBox
		holder.cusId = customer.getId();
		if (isShow) {
			holder.customerCheckBox.setVisibility(View.VISIBLE);
			if(isSelected.containsKey(position)){
				holder.customerCheckBox.setChecked(isSelected.get(position));
			}
			// 获取选择的客户（单选）
			holder.customerCheckBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Boolean.TRUE.equals treats a position missing from the map as unchecked, so
					// the first tap checks it. For example, with {0:true}, tapping position 2
					// leaves {0:false, 2:true} and reports customers.get(2). The listener must be
					// set first, since it is called without a null check.
					boolean is_check = !Boolean.TRUE.equals(isSelected.get(position));
					for(Integer p : isSelected.keySet()) {
						isSelected.put(p, false);
					}
					isSelected.put(position, is_check);
					if (is_check) {
						myCheckedChangeListener.getChooseCustomer(customers.get(position));
					}
					notifyDataSetChanged();
				}
			});
		}else{
			holder.customerCheckBox.setVisibility(View.GONE);
		}
		
		holder.crmCusName.setText(customer.getName());
		// The state and sales user objects are dereferenced directly, so each customer needs both
		// set.
		holder.crmCusState.setText(customer.getCustomerStateSelect().getName());
		holder.crmCusSales.setText(customer.getSaleUser().getRealName());
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder{
		private TextView crmCusName;
		private TextView crmCusSales;
		private TextView crmCusState;
		private CheckBox customerCheckBox;
		private long cusId = -1;
	}
	
	// 回调方法
	public interface MyCheckedChangeListener {  
	    void getChooseCustomer(Customer customer);  
	}  
	
}
