/*
 * Feeds a ListView with payment plan instalments. Each row shows the planned pay date, the stage,
 * a paid or unpaid label and the amount receivable. getView reuses a recycled row only when the
 * holder in its tag carries the same id as the plan. Otherwise it inflates item_crm_pay_plan, then
 * fills the four text views from the PayPlan at that position.
 */
package com.alvavel.oaclient.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.crm.PayPlan;

import java.util.List;

public class CrmOrderPayPlanAdapter extends BaseAdapter{
	private List<PayPlan> payPlans;
	private Context mContext;
	private LayoutInflater listInflater;
	private ViewHolder holder = null;

	public CrmOrderPayPlanAdapter(Context mContext, List<PayPlan> payPlans) {

		this.payPlans = payPlans;
		this.mContext = mContext;
		this.listInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return this.payPlans.size();
	}

	@Override
	public Object getItem(int position) {
		return this.payPlans.get(position);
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
		PayPlan payPlan = payPlans.get(position);
		if (convertView != null && holder != null
				&& payPlan.getId() == holder.id) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_crm_pay_plan, null);
			holder.planPayDateTv = (TextView) convertView.findViewById(R.id.planPayDate);
			holder.stageTv = (TextView) convertView.findViewById(R.id.qici);
			holder.whetherPaidTv = (TextView) convertView.findViewById(R.id.whetherPaid);
			holder.receivePriceTv = (TextView) convertView.findViewById(R.id.receivePrice);
		}
		holder.planPayDateTv.setText(payPlan.getPlanPayDate());
		// The stage name is wrapped in parentheses with the 期 suffix, e.g. a stage named "2" shows
		// as "(2期)". The stage object is dereferenced directly, so each plan needs one.
		holder.stageTv.setText("("+payPlan.getStageSelect().getName()+"期)");
		// Paid and unpaid instalments differ in both colour and label. The crm_is_paid or
		// crm_no_paid colour and string resources are picked to match.
		if (payPlan.isWhetherPaid()){
			holder.whetherPaidTv.setTextColor(mContext.getResources().getColor(R.color.crm_is_paid));
			holder.whetherPaidTv.setText(mContext.getResources().getString(R.string.crm_is_paid));
		}else{
			holder.whetherPaidTv.setTextColor(mContext.getResources().getColor(R.color.crm_no_paid));
			holder.whetherPaidTv.setText(mContext.getResources().getString(R.string.crm_no_paid));
		}
		// The receivable amount is prefixed with 应收:, e.g. 500.0 shows as "应收:500.0".
		holder.receivePriceTv.setText("应收:"+String.valueOf(payPlan.getReceivePrice()));
		// Tagging the view with its holder lets the reuse check at the top of getView find it on
		// the next bind.
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder{
		private TextView planPayDateTv;
		private TextView stageTv;
		private TextView whetherPaidTv;
		private TextView receivePriceTv;
		private long id = -1;
	}
}
