/*
 * One reply of a flow: who wrote it, when, and its text, plus a progress number.
 */
package com.alvavel.oaclient.bean;

/**
 * A reply added to a flow.
 */
public class FlowAnnex {
	private String annexUser;
	private String add_date;
	private String content;
	/**
	 * Has no setter, so replies built through the setters keep the int default 0.
	 */
	private int progress;

	public String getAnnexUser() {
		return annexUser;
	}

	public String getAdd_date() {
		return add_date;
	}

	public String getContent() {
		return content;
	}

	public int getProgress() {
		return progress;
	}

	public void setAnnexUser(String annexUser) {
		this.annexUser = annexUser;
	}

	public void setAdd_date(String add_date) {
		this.add_date = add_date;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
