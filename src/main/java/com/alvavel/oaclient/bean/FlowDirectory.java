package com.alvavel.oaclient.bean;

/**
 * A kind of flow that can be started; flowType 1 is free mode, 2 fixed mode.
 */
public class FlowDirectory {
	private String flowName;
	private String flowCode;
	private int flowType;
	private String imgUrl;

	public String getFlowName() {
		return flowName;
	}

	public String getFlowCode() {
		return flowCode;
	}

	public int getFlowType() {
		return flowType;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
