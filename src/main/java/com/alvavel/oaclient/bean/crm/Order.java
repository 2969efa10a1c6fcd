/*
 * Holds one order: an id, a title, a status chosen as a SelectOption, a total price and the amount
 * actually paid. The two amounts are independent doubles. Nothing here derives one from the other
 * or checks that the paid amount stays within the total.
 */
package com.alvavel.oaclient.bean.crm;

public class Order {
	private long id;
    private String orderTitle;
    private SelectOption orderStatusSelect;
    private double totalPrice;
    private double realPay;
	public long getId() {
		return id;
	}
	public SelectOption getOrderStatusSelect() {
		return orderStatusSelect;
	}
	public String getOrderTitle() {
		return orderTitle;
	}
	public double getRealPay() {
		return realPay;
	}
	public double getTotalPrice() {
		return totalPrice;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setOrderStatusSelect(SelectOption orderStatusSelect) {
		this.orderStatusSelect = orderStatusSelect;
	}
	public void setOrderTitle(String orderTitle) {
		this.orderTitle = orderTitle;
	}
	public void setRealPay(double realPay) {
		this.realPay = realPay;
	}
	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}
    
}
