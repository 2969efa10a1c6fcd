package com.alvavel.oaclient.bean.crm;

/**
 * A group of the address book; grouptype is its code.
 */
public class GroupAddress {
	private int type;
	private String name;
	private String grouptype;

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getGrouptype() {
		return grouptype;
	}
}
