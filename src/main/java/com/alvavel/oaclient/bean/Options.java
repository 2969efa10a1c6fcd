package com.alvavel.oaclient.bean;

/**
 * An option of a flow field; num is the depth worked out on the client for indenting.
 */
public class Options {
	public String deptCode;
	public String deptName;
	public String parentCode;
	public String relate_value;
	public int num;
}
