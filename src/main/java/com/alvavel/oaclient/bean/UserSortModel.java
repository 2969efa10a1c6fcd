package com.alvavel.oaclient.bean;

/**
 * Wraps a colleague with the key UserPinyinComparator sorts by; sortLetters must be non-null
 * before sorting.
 */
public class UserSortModel {
	private XddUsers users;
	private String sortLetters;

	public XddUsers getUsers() {
		return users;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setUsers(XddUsers users) {
		this.users = users;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
