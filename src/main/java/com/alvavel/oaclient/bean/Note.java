/*
 * A dated piece of text, read-only; it is Serializable, so it can go into a Bundle.
 */
package com.alvavel.oaclient.bean;

import java.io.Serializable;

public class Note implements Serializable {
	private String date;
	private String content;

	public String getDate() {
		return date;
	}

	public String getContent() {
		return content;
	}
}
