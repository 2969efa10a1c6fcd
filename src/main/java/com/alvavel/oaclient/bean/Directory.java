package com.alvavel.oaclient.bean;

/**
 * A sub-directory of the file case.
 */
public class Directory {
	private String dircode;
	private String name;

	public String getDircode() {
		return dircode;
	}

	public String getName() {
		return name;
	}
}
