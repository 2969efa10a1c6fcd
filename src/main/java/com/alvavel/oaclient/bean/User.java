/*
 * A user from flow and mail replies; FlowParser and MailParser fill it from JSON keys named like
 * these fields.
 */
package com.alvavel.oaclient.bean;

public class User {
	private String id;
	private String name;
	private String realName;
	private String actionTitle;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getRealName() {
		return realName;
	}

	public String getActionTitle() {
		return actionTitle;
	}
}
