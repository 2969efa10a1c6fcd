/*
 * Carries one comment on a file case document: its text, date and writer's name.
 */
package com.alvavel.oaclient.bean;

/**
 * A comment on a file case document.
 */
public class DocComment {
	/**
	 * Has a setter but no getter, so an id written here is never read back through this class.
	 */
	private String id;
	private String content;
	private String createDate;
	private String realName;

	public String getContent() {
		return content;
	}

	public String getCreateDate() {
		return createDate;
	}

	public String getRealName() {
		return realName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}
}
