package com.alvavel.oaclient.bean;

import java.io.Serializable;

/**
 * A department offered when choosing mail receivers or flow departments.
 */
public class MailUserDept implements Serializable {
	private String deptCode;
	private String deptName;

	public String getDeptCode() {
		return deptCode;
	}

	public String getDeptName() {
		return deptName;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}
}
