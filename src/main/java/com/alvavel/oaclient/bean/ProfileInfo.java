package com.alvavel.oaclient.bean;

/**
 * 个人信息 as the server sends it (the field names are the JSON keys).
 */
public class ProfileInfo {
	private String nick;
	private String realName;
	private String email;
	private String phone;
	private String mobile;
	private String QQ;
	private String IDCard;

	public String getNick() {
		return nick;
	}

	public String getRealName() {
		return realName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public String getMobile() {
		return mobile;
	}

	public String getQQ() {
		return QQ;
	}

	public String getIDCard() {
		return IDCard;
	}
}
