/*
 * Holds one customer contact and the customer it belongs to. Only id and name have setters, so a
 * contact built on the client carries just those two.
 */
package com.alvavel.oaclient.bean.crm;

/**
 * A customer contact.
 */
public class Contact {
	private long id;
	private String name;
	private String dept;
	private String postPriv;
	private Customer customer;
	private String mobile;
	private String telNoWork;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDept() {
		return dept;
	}

	public String getPostPriv() {
		return postPriv;
	}

	public Customer getCustomer() {
		return customer;
	}

	public String getMobile() {
		return mobile;
	}

	public String getTelNoWork() {
		return telNoWork;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}
