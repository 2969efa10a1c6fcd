/*
 * Holds one received payment: how it was paid, the amount, the repayment date as text and whether
 * an invoice was issued. Values are only stored and returned, with no checks.
 */
package com.alvavel.oaclient.bean.crm;

public class PayRecord {
	private long id;
	private SelectOption payTypeSelect;//付款方式
	private double realPay;//实际金额
	private String repaymentDate;//回款日期
	private boolean isInvoice;//是否开票
	public long getId() {
		return id;
	}
	public SelectOption getPayTypeSelect() {
		return payTypeSelect;
	}
	public double getRealPay() {
		return realPay;
	}
	public String getRepaymentDate() {
		return repaymentDate;
	}
	public boolean isInvoice() {
		return isInvoice;
	}
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * Together with the isInvoice getter, this setter exposes the flag under the bean property
	 * name invoice rather than isInvoice.
	 */
	public void setInvoice(boolean isInvoice) {
		this.isInvoice = isInvoice;
	}
	public void setPayTypeSelect(SelectOption payTypeSelect) {
		this.payTypeSelect = payTypeSelect;
	}
	public void setRealPay(double realPay) {
		this.realPay = realPay;
	}
	public void setRepaymentDate(String repaymentDate) {
		this.repaymentDate = repaymentDate;
	}
	
}
