/*
 * Detail of a file case document: its title, date, downloadable files and whether comments may be
 * added. Every value is read-only here.
 */
package com.alvavel.oaclient.bean;

import java.util.List;

public class FileCaseDetail {
	private String title;
	private String createdate;
	private List<Files> files;
	private boolean canComment;

	public String getTitle() {
		return title;
	}

	public String getCreatedate() {
		return createdate;
	}

	public List<Files> getFiles() {
		return files;
	}

	public boolean isCanComment() {
		return canComment;
	}
}
