/*
 * Holds one schedule plan, with every value kept as a String, dates and flags included.
 * ListParser.parseScheduleList builds these from the reply's result array through a Gson type
 * token, so the field names are the JSON keys and renaming one loses its value. Being
 * Serializable, a whole plan can be put into a Bundle.
 */
package com.alvavel.oaclient.bean;

import java.io.Serializable;

/**
 * A plan; isRemind, isToMobile and is_closed hold "true" or "false", before the minutes of warning,
 * remindDate ("yyyy-MM-dd HH:mm:ss") the start less those minutes.
 */
public class ScheduleDetail implements Serializable {
	private String id;
	private String title;
	private String startDate;
	private String endDate;
	private String content;
	private String isRemind;
	private String isToMobile;
	private String before;
	private String is_closed;
	private String action_type;
	private String myActionId;
	private String remindDate;

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getContent() {
		return content;
	}

	public String getIsRemind() {
		return isRemind;
	}

	public String getIsToMobile() {
		return isToMobile;
	}

	public String getBefore() {
		return before;
	}

	public String getIs_closed() {
		return is_closed;
	}

	public String getAction_type() {
		return action_type;
	}

	public String getMyActionId() {
		return myActionId;
	}

	/**
	 * The only setter, so closing state is the one field the client can change after a plan is
	 * loaded.
	 */
	public void setIs_closed(String is_closed) {
		this.is_closed = is_closed;
	}

	public String getRemindDate() {
		return remindDate;
	}
}
