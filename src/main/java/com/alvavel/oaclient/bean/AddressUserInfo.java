package com.alvavel.oaclient.bean;

/**
 * One row of the address book: a person, or a group heading when type is -1.
 */
public class AddressUserInfo {
	private String id;
	private int type;
	private String name;
	private String mobile;
	private String shortMobile;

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
}
