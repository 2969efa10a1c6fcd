package com.alvavel.oaclient.bean;

/**
 * The number of plans on one day of a month.
 */
public class Schedule {
	private String date;
	private String count;
	private String year;
	private String month;

	public String getDate() {
		return date;
	}

	public String getCount() {
		return count;
	}

	public String getYear() {
		return year;
	}

	public String getMonth() {
		return month;
	}
}
