/*
 * Holds one colleague's profile and is Serializable, so the whole profile can go into a Bundle.
 * userName, deptName and role have no setters, so they keep the loaded values; the other fields
 * can be edited in place.
 */
package com.alvavel.oaclient.bean;

import java.io.Serializable;

/**
 * A colleague; gender 0 is male, 1 female.
 */
public class XddUsers implements Serializable {
	private long id;
	private String userName;
	private String realName;
	private String mobile;
	private String headUrl;
	private int gender;
	private String deptName;
	private String birthday;
	private String qq;
	private String role;
	private String address;

	public long getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getHeadUrl() {
		return headUrl;
	}

	public int getGender() {
		return gender;
	}

	public String getDeptName() {
		return deptName;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getQq() {
		return qq;
	}

	public String getRole() {
		return role;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Here id is a long, while User.id is a String, so moving between the two needs a parse.
	 */
	public void setId(long id) {
		this.id = id;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setHeadUrl(String headUrl) {
		this.headUrl = headUrl;
	}

	/**
	 * Takes any int; nothing checks it against the 0 and 1 gender codes.
	 */
	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
