package com.alvavel.oaclient.bean;

/**
 * A downloadable file; size is in bytes, url is relative to the server and carries a query.
 */
public class Files {
	private String name;
	private String size;
	private String url;

	public String getName() {
		return name;
	}

	public String getSize() {
		return size;
	}

	public String getUrl() {
		return url;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
