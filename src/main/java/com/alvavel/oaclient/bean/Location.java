/*
 * One location sign-in, read-only: its remark, date and address, plus the stored name and size of
 * its photo. fileSize is kept as a string, not a number.
 */
package com.alvavel.oaclient.bean;

/**
 * A location sign-in with its photo file.
 */
public class Location {
	private int id;
	private String remark;
	private String date;
	private String address;
	private String diskName;
	private String fileSize;

	public int getId() {
		return id;
	}

	public String getRemark() {
		return remark;
	}

	public String getDate() {
		return date;
	}

	public String getAddress() {
		return address;
	}

	public String getDiskName() {
		return diskName;
	}

	public String getFileSize() {
		return fileSize;
	}
}
