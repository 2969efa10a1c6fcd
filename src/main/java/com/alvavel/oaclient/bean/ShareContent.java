/*
 * Holds content to share: a title, text, link and image link under a long id. It is Serializable,
 * so it can go into a Bundle or Intent extra.
 */
package com.alvavel.oaclient.bean;

import java.io.Serializable;

public class ShareContent implements Serializable {
	private long id;
	private String title;
	private String content;
	private String url;
	private String imgUrl;

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
