/*
 * One net disk entry, read-only except isFold. For a category, size and url may be null, so check
 * isFold before using them.
 */
package com.alvavel.oaclient.bean;

/**
 * A net disk file, or a category when isFold is set.
 */
public class NetDisk {
	private String id;
	private String title;
	private String size;
	private String createdate;
	private String url;
	private String doc_id;
	private boolean isFold;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSize() {
		return size;
	}

	public String getCreatedate() {
		return createdate;
	}

	public String getUrl() {
		return url;
	}

	public String getDoc_id() {
		return doc_id;
	}

	public boolean isFold() {
		return isFold;
	}

	/**
	 * The only setter, so code can mark an entry as a category after it is built.
	 */
	public void setIsFold(boolean isFold) {
		this.isFold = isFold;
	}
}
