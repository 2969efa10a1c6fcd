/*
 * Holds one planned payment: the stage it belongs to, the amount expected, the planned date as
 * text, and whether that money has arrived. Values are only stored and returned. Until set,
 * whetherPaid is false, receivePrice is 0.0 and the date and stage are null.
 */
package com.alvavel.oaclient.bean.crm;

public class PayPlan {
	private long id;
	private SelectOption stageSelect;// 阶段
	private double receivePrice;// 计划回款
	private String planPayDate;// 计划回款时间
	private boolean whetherPaid;// 是否已经回款
	public long getId() {
		return id;
	}
	public String getPlanPayDate() {
		return planPayDate;
	}
	public double getReceivePrice() {
		return receivePrice;
	}
	public SelectOption getStageSelect() {
		return stageSelect;
	}
	public boolean isWhetherPaid() {
		return whetherPaid;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setPlanPayDate(String planPayDate) {
		this.planPayDate = planPayDate;
	}
	public void setReceivePrice(double receivePrice) {
		this.receivePrice = receivePrice;
	}
	public void setStageSelect(SelectOption stageSelect) {
		this.stageSelect = stageSelect;
	}
	public void setWhetherPaid(boolean whetherPaid) {
		this.whetherPaid = whetherPaid;
	}
	
}
