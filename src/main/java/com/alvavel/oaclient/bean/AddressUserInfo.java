/*
 * Plain holder for one address book row with no logic of its own. From outside, only id, type,
 * name and mobile can be set, the last through setMobie; shortMobile and all the contact detail
 * fields have getters but no setters here, so objects built through the setters leave them null.
 */
package com.alvavel.oaclient.bean;

/**
 * One row of the address book: a person, or a group heading when type is -1.
 */
public class AddressUserInfo {
	private String id;
	/**
	 * An int that defaults to 0 when never set, so a row counts as a group heading only when
	 * something sets it to exactly -1.
	 */
	private int type;
	private String name;
	private String mobile;
	/**
	 * Has no setter, so it stays null unless the field is filled without going through this
	 * class's methods.
	 */
	private String shortMobile;
	// the contact's detail (address book detail screen)
	private String officephone;
	private String servicefax;
	private String department;
	private String webpage;
	private String remark;
	private String nickname;
	private String job;
	private String residentialfax;
	private String zipcode;
	private String email;
	private String qq;
	private String branch;
	private String address;
	private String pas;
	private String location;
	private String msn;
	private String homephone;

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getShortMobile() {
		return shortMobile;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOfficephone() {
		return officephone;
	}

	public String getServicefax() {
		return servicefax;
	}

	public String getDepartment() {
		return department;
	}

	public String getWebpage() {
		return webpage;
	}

	public String getRemark() {
		return remark;
	}

	public String getNickname() {
		return nickname;
	}

	public String getJob() {
		return job;
	}

	public String getResidentialfax() {
		return residentialfax;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getEmail() {
		return email;
	}

	public String getQq() {
		return qq;
	}

	public String getBranch() {
		return branch;
	}

	public String getAddress() {
		return address;
	}

	public String getPas() {
		return pas;
	}

	public String getLocation() {
		return location;
	}

	public String getMsn() {
		return msn;
	}

	public String getHomephone() {
		return homephone;
	}

	/**
	 * The mobile under its old spelling.
	 */
	public String getMobie() {
		// Reads the same field as getMobile, so both names always return the same value.
		return mobile;
	}

	/**
	 * The only setter for mobile; a value written here is what getMobile returns as well.
	 */
	public void setMobie(String mobile) {
		this.mobile = mobile;
	}
}
