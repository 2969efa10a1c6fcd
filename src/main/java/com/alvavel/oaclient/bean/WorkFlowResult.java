package com.alvavel.oaclient.bean;

import java.util.List;

/**
 * One handling step of a flow with the replies made to it.
 */
public class WorkFlowResult {
	private List<FlowAnnex> flowAnnexes;
	private String myActionId;
	private String result;
	private String readDate;
	private String userName;

	public List<FlowAnnex> getFlowAnnexes() {
		return flowAnnexes;
	}

	public String getMyActionId() {
		return myActionId;
	}

	public String getResult() {
		return result;
	}

	public String getReadDate() {
		return readDate;
	}

	public String getUserName() {
		return userName;
	}
}
