package com.alvavel.oaclient.bean;

/**
 * An opinion written in a flow's opinion field; existStamp tells whether the writer has a stamp image.
 */
public class Opinion {
	private String opinionName;
	private String opinionRealName;
	private String opinionTime;
	private String opinionContent;
	private String myActionId;
	private boolean existStamp;
	private int isHandWrite;

	public String getOpinionName() {
		return opinionName;
	}

	public String getOpinionRealName() {
		return opinionRealName;
	}

	public String getOpinionTime() {
		return opinionTime;
	}

	public String getOpinionContent() {
		return opinionContent;
	}

	public String getMyActionId() {
		return myActionId;
	}

	public boolean isExistStamp() {
		return existStamp;
	}

	public int getIsHandWrite() {
		return isHandWrite;
	}
}
