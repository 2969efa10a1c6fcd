/*
 * Holds one sales opportunity: its name, the customer it belongs to, an expected price, a state
 * chosen as a SelectOption and a date kept as text. Values are only stored and returned, with no
 * validation.
 */
package com.alvavel.oaclient.bean.crm;

public class Chance {
	private long id;
    private String chanceName;
    private Customer customer;
    /**
     * Stored as a double, so amounts can carry binary rounding, for example 0.1 + 0.2 does not
     * equal 0.3 exactly.
     */
    private double expectPrice;
    private SelectOption stateSelect;
    private String preDate;
	public String getChanceName() {
		return chanceName;
	}
	public Customer getCustomer() {
		return customer;
	}
	
	
	public double getExpectPrice() {
		return expectPrice;
	}
	public long getId() {
		return id;
	}
	public String getPreDate() {
		return preDate;
	}
	public SelectOption getStateSelect() {
		return stateSelect;
	}
	public void setChanceName(String chanceName) {
		this.chanceName = chanceName;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	
	public void setExpectPrice(double expectPrice) {
		this.expectPrice = expectPrice;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setPreDate(String preDate) {
		this.preDate = preDate;
	}
	public void setStateSelect(SelectOption stateSelect) {
		this.stateSelect = stateSelect;
	}
    
}
