/*
 * One candidate for the next action of a flow, with the people who may take it. Every value is
 * read-only except check, which holds the user's selection on the client.
 */
package com.alvavel.oaclient.bean;

/**
 * A candidate of a next flow action. actionUserName and actionUserRealName are comma-separated
 * lists of the same length.
 */
public class FlowUser {
	private String name;
	private String value;
	private String realName;
	private String internalname;
	private String actionTitle;
	/**
	 * Entry i here pairs with entry i of actionUserRealName; for example "u1,u2" goes with
	 * "Name1,Name2".
	 */
	private String actionUserName;
	private String actionUserRealName;
	private String roleName;
	private boolean selectable;
	/**
	 * The only mutable state; it starts false and changes only through setCheck.
	 */
	private boolean check;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getRealName() {
		return realName;
	}

	public String getInternalname() {
		return internalname;
	}

	public String getActionTitle() {
		return actionTitle;
	}

	public String getActionUserName() {
		return actionUserName;
	}

	public String getActionUserRealName() {
		return actionUserRealName;
	}

	public String getRoleName() {
		return roleName;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean isCheck() {
		return check;
	}

	public void setCheck(boolean check) {
		this.check = check;
	}
}
