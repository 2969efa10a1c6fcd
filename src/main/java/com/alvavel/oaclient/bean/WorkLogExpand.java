/*
 * Holds one review of, or praise for, a work log. Only the text and the time have setters, so
 * those are the only two fields that can change after loading.
 */
package com.alvavel.oaclient.bean;

/**
 * A review of, or a praise for, a work log.
 */
public class WorkLogExpand {
	private int id;
	private String userName;
	private String reviewContent;
	private String reviewTime;

	public int getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getReviewContent() {
		return reviewContent;
	}

	public String getReviewTime() {
		return reviewTime;
	}

	public void setReviewContent(String reviewContent) {
		this.reviewContent = reviewContent;
	}

	public void setReviewTime(String reviewTime) {
		this.reviewTime = reviewTime;
	}
}
