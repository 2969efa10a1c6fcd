/*
 * A department node: its code, its name and its parent's code. hasChild tells whether other
 * departments sit under it, and it has no setter, so it keeps its loaded value.
 */
package com.alvavel.oaclient.bean;

public class XddDept {
	private String deptcode;
	private String deptName;
	private String parentCode;
	private boolean hasChild;

	public String getDeptcode() {
		return deptcode;
	}

	public String getDeptName() {
		return deptName;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setDeptcode(String deptcode) {
		this.deptcode = deptcode;
	}

	public void setDeptName(String deptName) {
		this.deptName = deptName;
	}

	public void setParentCode(String parentCode) {
		this.parentCode = parentCode;
	}
}
