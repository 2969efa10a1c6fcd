package com.alvavel.oaclient.bean;

/**
 * 首页信息: the user's counters (FlowCount, RequiredCount, MsgCount, SysMsgCount, NoticeCount).
 */
public class MainDetail {
	private InfoInXML userInfo;

	public MainDetail(InfoInXML userInfo) {
		this.userInfo = userInfo;
	}

	public InfoInXML getUserInfo() {
		return userInfo;
	}
}
