/*
 * One draft row of the ORMLite table mailDb. The caller supplies the primary key, since id = true
 * means it is not generated, so two drafts cannot share an id. username is stored in its column
 * but has no getter, so it is never read back through this class.
 */
package com.alvavel.oaclient.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A mail draft kept on the device for the account in username.
 */
@DatabaseTable(tableName = "mailDb")
public class MailDb {
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String receiverName;
	@DatabaseField
	private String receiverRealName;
	@DatabaseField
	private String title;
	@DatabaseField
	private String content;
	@DatabaseField
	private String username;
	@DatabaseField
	private String createdate;

	/**
	 * ORMLite needs this no-argument constructor to build rows when reading the table.
	 */
	public MailDb() {
	}

	/**
	 * Receiver name comes before real name, and title before content. All of them are strings, so
	 * swapping two arguments still compiles and stores the values in the wrong columns.
	 */
	public MailDb(long id, String receiverName, String receiverRealName, String title,
			String content, String username, String createdate) {
		this.id = id;
		this.receiverName = receiverName;
		this.receiverRealName = receiverRealName;
		this.title = title;
		this.content = content;
		this.username = username;
		this.createdate = createdate;
	}

	public long getId() {
		return id;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getReceiverRealName() {
		return receiverRealName;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCreatedate() {
		return createdate;
	}
}
