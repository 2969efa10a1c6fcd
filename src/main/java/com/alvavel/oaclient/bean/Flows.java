/*
 * One row of a flow list, with every value read-only. It is Serializable, so it can be stored in a
 * Bundle, and it is what Mail.flow holds for a flow notice.
 */
package com.alvavel.oaclient.bean;

import java.io.Serializable;

/**
 * A flow in a flow list.
 */
public class Flows implements Serializable {
	private String name;
	/**
	 * The same action id that ApprovalNews of type 1 carries as its id.
	 */
	private String myActionId;
	private String type;
	private String flowId;
	private String beginDate;
	private String status;
	private String lastUser;
	private String typeName;

	public String getName() {
		return name;
	}

	public String getMyActionId() {
		return myActionId;
	}

	public String getType() {
		return type;
	}

	public String getFlowId() {
		return flowId;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public String getStatus() {
		return status;
	}

	public String getLastUser() {
		return lastUser;
	}

	public String getTypeName() {
		return typeName;
	}
}
