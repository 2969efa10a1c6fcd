package com.alvavel.oaclient.bean;

/**
 * The skin the server offers for the login screen.
 */
public class Skins {
	private String code;
	private int version;
	private String name;
	private int is_used;
	private String disk_name;

	public String getCode() {
		return code;
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}

	public int getIs_used() {
		return is_used;
	}

	public String getDisk_name() {
		return disk_name;
	}
}
