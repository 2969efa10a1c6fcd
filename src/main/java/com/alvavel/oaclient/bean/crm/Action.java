/*
 * Holds one recorded visit: when and where it took place (date text, a coordinate pair and an
 * address), which contact was reached, by what means and with what result, the visiting user and
 * the customer. The class sets its ten fields only in their setters, and no method checks or
 * converts a value. Unset numbers stay at 0 or 0.0 and unset references at null.
 */
package com.alvavel.oaclient.bean.crm;

import com.alvavel.oaclient.bean.User;

public class Action {
	private long id;
    /**
     * Kept as text exactly as given; nothing here parses it or checks its format.
     */
    private String visitDate;
 	/**
 	 * Coordinates are plain doubles with no range check, so 0.0 can mean either unset or an actual
 	 * zero.
 	 */
 	private double lontitude;
 	private double latitude;
 	private String address;
 	private Contact contact;
    private String contactType;
    private String contactResult;
    private User visitUser;
    private Customer customer;
    
	public String getAddress() {
		return address;
	}
	public Contact getContact() {
		return contact;
	}
	
	
	public String getContactResult() {
		return contactResult;
	}
	public String getContactType() {
		return contactType;
	}
	public Customer getCustomer() {
		return customer;
	}
	public long getId() {
		return id;
	}
	public double getLontitude() {
		return lontitude;
	}
	
	public String getVisitDate() {
		return visitDate;
	}
	
	public User getVisitUser() {
		return visitUser;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	public void setContact(Contact contact) {
		this.contact = contact;
	}
	
	public void setContactResult(String contactResult) {
		this.contactResult = contactResult;
	}
	public void setContactType(String contactType) {
		this.contactType = contactType;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	public void setLontitude(double lontitude) {
		this.lontitude = lontitude;
	}
	
	public void setVisitDate(String visitDate) {
		this.visitDate = visitDate;
	}
	public void setVisitUser(User visitUser) {
		this.visitUser = visitUser;
	}
}
