/*
 * One notice in a list, read-only. Its id is a long, while ApprovalNews carries its ids as
 * strings.
 */
package com.alvavel.oaclient.bean;

public class Notice {
	private long id;
	private String title;
	private String sender;
	private String createdate;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSender() {
		return sender;
	}

	public String getCreatedate() {
		return createdate;
	}
}
