package com.alvavel.oaclient.bean;

/**
 * An entry of the file case list: a document, or a directory when isDirectory is set.
 */
public class FileCaseBean {
	public String id;
	private String name;
	private boolean isDirectory;
	private String title;
	private String createdate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		return isDirectory;
	}

	public String getTitle() {
		return title;
	}

	public String getCreatedate() {
		return createdate;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setIsDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}
}
