/*
 * Holds one customer: an id, a name, a kind and a state each chosen as a SelectOption, and the
 * User responsible for sales. Action and Chance both refer to it. It only stores and returns
 * values, and until its setters are called the id is 0 and every reference is null.
 */
package com.alvavel.oaclient.bean.crm;

import com.alvavel.oaclient.bean.User;

public class Customer {
	private long id;
    private String name;
    private SelectOption customerKindSelect;
    private SelectOption customerStateSelect;
    private User saleUser;
    
	public SelectOption getCustomerKindSelect() {
		return customerKindSelect;
	}
	public SelectOption getCustomerStateSelect() {
		return customerStateSelect;
	}
	public long getId() {
		return id;
	}
	public String getName() {
		return name;
	}
	public User getSaleUser() {
		return saleUser;
	}
	public void setCustomerKindSelect(SelectOption customerKindSelect) {
		this.customerKindSelect = customerKindSelect;
	}
	public void setCustomerStateSelect(SelectOption customerStateSelect) {
		this.customerStateSelect = customerStateSelect;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setSaleUser(User saleUser) {
		this.saleUser = saleUser;
	}
    
}
