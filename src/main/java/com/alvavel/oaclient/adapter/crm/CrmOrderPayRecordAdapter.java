/*
 * Builds the rows of a list of payment records, one row per PayRecord in the list given to the
 * constructor. getView reads the record at the requested position and fills three text views: the
 * repayment date, an invoiced or not-invoiced label with a matching colour from resources, and a
 * line joining the paid amount and the payment type name. Each row keeps a ViewHolder in its tag,
 * so child views are looked up only when a row is inflated.
 */
package com.alvavel.oaclient.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.crm.PayRecord;

import java.util.List;

public class CrmOrderPayRecordAdapter extends BaseAdapter{

	/**
	 * Used only to read the colours and strings for the invoice label.
	 */
	private Context mContext;
	private List<PayRecord> payRecords;
	/**
	 * Shared across calls; getView overwrites it each time, so it holds only the holder of the row
	 * being built.
	 */
	private ViewHolder holder = null;
	private LayoutInflater listInflater;
	
	public CrmOrderPayRecordAdapter(Context context,List<PayRecord> data){
		payRecords = data;
		mContext = context;
		listInflater = LayoutInflater.from(context);
	}
	
	public int getCount() {
		return payRecords.size();
	}

	public Object getItem(int position) {
		return payRecords.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder = convertView!=null && convertView.getTag()!=null ? (ViewHolder) convertView.getTag() : null;
		PayRecord payRecord = payRecords.get(position);
		// A new row is inflated when there is no recycled view, the recycled view carries no
		// holder, or the holder's id differs from the record's id.
		if (convertView == null || holder == null || payRecord.getId()!=holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_crm_pay_record, null);
			holder.repaymentDateTv = (TextView) convertView.findViewById(R.id.repaymentDate);
			holder.isInvoiceTv = (TextView) convertView.findViewById(R.id.isInvoice);
			holder.realPayAndTypeTv = (TextView) convertView.findViewById(R.id.realPayAndType);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.repaymentDateTv.setText(payRecord.getRepaymentDate());
		// Both branches set both colour and text, so a reused row never keeps the look of the
		// other state.
		if(payRecord.isInvoice()){
			holder.isInvoiceTv.setTextColor(mContext.getResources().getColor(R.color.crm_is_paid));
			holder.isInvoiceTv.setText(mContext.getResources().getString(R.string.crm_is_invoice));
		}else{
			holder.isInvoiceTv.setTextColor(mContext.getResources().getColor(R.color.crm_no_paid));
			holder.isInvoiceTv.setText(mContext.getResources().getString(R.string.crm_no_invoice));
		}
		// The text is the "已付:" prefix, the amount, a comma and the payment type's name;
		// getPayTypeSelect must return a non-null value here.
		holder.realPayAndTypeTv.setText("已付:"+String.valueOf(payRecord.getRealPay())+","+payRecord.getPayTypeSelect().getName());
		
		// Storing the holder in the tag lets the next call for this view reach its child views
		// without findViewById.
		convertView.setTag(holder);
		return convertView;
	}

	private class ViewHolder {
		private long id = -1;
		private TextView repaymentDateTv;//回款时间
		private TextView isInvoiceTv;//是否已开发票
		private TextView realPayAndTypeTv;//实际付款和付款方式
	}
}
