/*
 * A mail as opened, read-only. Its id is a string, unlike Mail's long id. Its attachments are
 * server-side Attachment entries, not local Attach files. Being Serializable, it can only travel
 * in a Bundle because Attachment is Serializable too.
 */
package com.alvavel.oaclient.bean;

import java.io.Serializable;
import java.util.List;

public class MailDetail implements Serializable {
	private String id;
	private String title;
	private String content;
	private String sender;
	private String receiver;
	private String createdate;
	private List<Attachment> mailAttachment;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getSender() {
		return sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getCreatedate() {
		return createdate;
	}

	public List<Attachment> getMailAttachment() {
		return mailAttachment;
	}
}
