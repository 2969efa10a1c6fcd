package com.alvavel.oaclient.bean;

import java.io.Serializable;

/**
 * A server-side attachment of a mail, flow or notice. url is relative to the server and already
 * carries its query, so "&skey=" can be appended.
 */
public class Attachment implements Serializable {
	private String name;
	private String url;
	private String preview;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getPreview() {
		return preview;
	}
}
