/*
 * Holds a mail's list data or a rebuilt draft. Drafts fill only id, title, content, date,
 * receivers and attachments through the setters. haveread and flow have no setters, so a draft
 * always reads as unread and not a flow notice.
 */
package com.alvavel.oaclient.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A mail in a mail list, or a draft read back from MailDb with its attachments. flow is set when
 * the mail is a flow notice.
 */
public class Mail implements Serializable {
	/**
	 * For a draft, this matches the mailId of the Attach rows stored with it.
	 */
	private long id;
	private String title;
	private String content;
	private String createdate;
	private boolean haveread;
	/**
	 * Flows is Serializable, as are Attach and Mail, so the whole object can go into a Bundle. A
	 * list put in mailAttachs must be serializable too.
	 */
	private Flows flow;
	private String receiverName;
	private String receiverRealName;
	/**
	 * Stays null until setMailAttachs is called, so a mail from a list has no attachments here.
	 */
	private List<Attach> mailAttachs;

	public long getId() {
		return id;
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

	public boolean isHaveread() {
		return haveread;
	}

	public Flows getFlow() {
		return flow;
	}

	public String getReceiverName() {
		return receiverName;
	}

	public String getReceiverRealName() {
		return receiverRealName;
	}

	public List<Attach> getMailAttachs() {
		return mailAttachs;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}

	public void setReceiverName(String receiverName) {
		this.receiverName = receiverName;
	}

	public void setReceiverRealName(String receiverRealName) {
		this.receiverRealName = receiverRealName;
	}

	/**
	 * Keeps the caller's list reference, so later changes to that list show through this mail.
	 */
	public void setMailAttachs(List<Attach> mailAttachs) {
		this.mailAttachs = mailAttachs;
	}
}
