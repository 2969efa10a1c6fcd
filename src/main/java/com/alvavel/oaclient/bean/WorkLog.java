/*
 * Holds a work log as the server sends it, with its attachments, reviews and praises. Three values
 * also have setters and can change on the client: the praise count, whether the current user
 * praised it, and isShowChange.
 */
package com.alvavel.oaclient.bean;

import com.alvavel.oaclient.bean.visual.Attachment;

import java.util.List;

/**
 * A work log: logType 0 day, 1 week, 2 month; logItem is the week or month number in logYear.
 * isShowChange is set on the client only.
 */
public class WorkLog {
	private int id;
	private int logType;
	private String userName;
	private String content;
	private String myDate;
	/**
	 * Read together with logType: for logType 1, a logItem of 12 is the twelfth week of logYear.
	 */
	private int logItem;
	private int logYear;
	private String beginDate;
	private String endDate;
	/**
	 * These counts are separate fields from the reviews and workLogPraises lists, so they need not
	 * equal the sizes of those lists.
	 */
	private int reviewCount;
	private int appraiseCount;
	private boolean isUserPraise;
	private boolean isShowChange;
	private List<Attachment> attachs;
	private List<WorkLogExpand> reviews;
	private List<WorkLogExpand> workLogPraises;

	public int getId() {
		return id;
	}

	public int getLogType() {
		return logType;
	}

	public String getUserName() {
		return userName;
	}

	public String getContent() {
		return content;
	}

	public String getMyDate() {
		return myDate;
	}

	public int getLogItem() {
		return logItem;
	}

	public int getLogYear() {
		return logYear;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public int getReviewCount() {
		return reviewCount;
	}

	public int getAppraiseCount() {
		return appraiseCount;
	}

	public boolean isUserPraise() {
		return isUserPraise;
	}

	public boolean isShowChange() {
		return isShowChange;
	}

	public List<Attachment> getAttachs() {
		return attachs;
	}

	public List<WorkLogExpand> getReviews() {
		return reviews;
	}

	public List<WorkLogExpand> getWorkLogPraises() {
		return workLogPraises;
	}

	/**
	 * Changes only the count; the workLogPraises list stays as loaded.
	 */
	public void setAppraiseCount(int appraiseCount) {
		this.appraiseCount = appraiseCount;
	}

	public void setIsUserPraise(boolean isUserPraise) {
		this.isUserPraise = isUserPraise;
	}

	public void setIsShowChange(boolean isShowChange) {
		this.isShowChange = isShowChange;
	}
}
