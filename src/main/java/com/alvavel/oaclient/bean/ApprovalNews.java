package com.alvavel.oaclient.bean;

import java.io.Serializable;

/**
 * One item of the pending list: type 1 a flow action (id is its myActionId), 2 a notice, 3 a
 * registration waiting for approval (id is the user name).
 */
public class ApprovalNews implements Serializable {
	private String id;
	private int type;
	private String realName;
	private String mobile;
	private String flowName;
	private String title;
	private String createdate;

	public String getId() {
		return id;
	}

	public int getType() {
		return type;
	}

	public String getRealName() {
		return realName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getFlowName() {
		return flowName;
	}

	public String getTitle() {
		return title;
	}

	public String getCreatedate() {
		return createdate;
	}
}
