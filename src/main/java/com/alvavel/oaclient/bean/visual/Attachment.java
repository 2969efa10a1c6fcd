package com.alvavel.oaclient.bean.visual;

import java.io.Serializable;

/**
 * An attachment of a module record, notice or work log. id 0 means the file is not uploaded yet;
 * path is then the local file and downloadUrl is empty.
 */
public class Attachment implements Serializable {
	private int id;
	private String name;
	private String downloadUrl;
	private String path;

	public Attachment() {
	}

	public Attachment(int id, String name, String downloadUrl) {
		this.id = id;
		this.name = name;
		this.downloadUrl = downloadUrl;
	}

	/**
	 * Uploaded attachments are equal when their ids are, so a list passed through a Bundle still
	 * matches the loaded ones (ProjectTaskNoteAddActivty's removeAll). A not uploaded one (id 0)
	 * equals only itself.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Attachment)) {
			return false;
		}
		return id != 0 && id == ((Attachment) o).id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getPath() {
		return path;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
