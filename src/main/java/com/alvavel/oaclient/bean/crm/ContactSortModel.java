/*
 * Pairs a Contact with the sort-letter key that PinyinComparator reads to order contacts.
 */
package com.alvavel.oaclient.bean.crm;

public class ContactSortModel {
	// 通讯录
	private Contact contact;
	// 实现汉子转拼音，方便中文查询
	private String sortLetters;

	public Contact getContact() {
		return contact;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	/**
	 * PinyinComparator calls equals on this value, so it must be non-null before sorting.
	 */
	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
