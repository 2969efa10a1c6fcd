/*
 * One node of the supervision tree. Departments are built through the setters from code, name,
 * parent code and type. realName and userName have no setters, and dParentCode has no getter, so
 * the parent code is written but never read back through this class.
 */
package com.alvavel.oaclient.bean;

import java.io.Serializable;

/**
 * A department (type BaseActivity.DEPT) or a person in the supervision tree.
 */
public class Org implements Serializable {
	/**
	 * An int that defaults to 0 when setId is never called.
	 */
	private int id;
	private String dCode;
	private String dName;
	private String dParentCode;
	/**
	 * An int that defaults to 0, so a node counts as a department only when it is set to
	 * BaseActivity.DEPT.
	 */
	private int type;
	private String realName;
	private String userName;

	public int getId() {
		return id;
	}

	public String getdCode() {
		return dCode;
	}

	public String getdName() {
		return dName;
	}

	public int getType() {
		return type;
	}

	public String getRealName() {
		return realName;
	}

	public String getUserName() {
		return userName;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setdCode(String dCode) {
		this.dCode = dCode;
	}

	public void setdName(String dName) {
		this.dName = dName;
	}

	public void setdParentCode(String dParentCode) {
		this.dParentCode = dParentCode;
	}

	public void setType(int type) {
		this.type = type;
	}
}
