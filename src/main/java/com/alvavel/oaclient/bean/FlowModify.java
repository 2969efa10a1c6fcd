/*
 * A flow as loaded for handling or reading, with its ids, status, form fields, files, replies,
 * handling results, departments and next-action candidates. Every member is read-only except
 * userList. The lists stay null unless filled, so check them before use.
 */
package com.alvavel.oaclient.bean;

import java.util.List;

/**
 * A flow as shown for handling or reading: its form fields, files, replies and handling results.
 */
public class FlowModify {
	private String sender;
	private String createdate;
	private String status;
	private String flowTypeName;
	private String cwsWorkflowTitle;
	/**
	 * Kept as a string like actionId and flowId; no number parsing happens in this class.
	 */
	private String myActionId;
	private String actionId;
	private String flowId;
	private boolean light;
	private List<WorkFlowResult> workFlowResultList;
	private List<FlowAnnex> annexs;
	private List<Fields> fieldList;
	private List<Attachment> fileList;
	private List<MailUserDept> mutilDepts;
	/**
	 * The only list with a setter, so the candidate list can be swapped after the flow is loaded.
	 */
	private List<FlowUser> userList;

	public String getSender() {
		return sender;
	}

	public String getCreatedate() {
		return createdate;
	}

	public String getStatus() {
		return status;
	}

	public String getFlowTypeName() {
		return flowTypeName;
	}

	public String getCwsWorkflowTitle() {
		return cwsWorkflowTitle;
	}

	public String getMyActionId() {
		return myActionId;
	}

	public String getActionId() {
		return actionId;
	}

	public String getFlowId() {
		return flowId;
	}

	public boolean isLight() {
		return light;
	}

	public List<WorkFlowResult> getWorkFlowResultList() {
		return workFlowResultList;
	}

	public List<FlowAnnex> getAnnexs() {
		return annexs;
	}

	public List<Fields> getFieldList() {
		return fieldList;
	}

	public List<Attachment> getFileList() {
		return fileList;
	}

	public List<MailUserDept> getMutilDepts() {
		return mutilDepts;
	}

	public List<FlowUser> getUserList() {
		return userList;
	}

	/**
	 * Stores the given list reference as is; it does not copy it, and it accepts null.
	 */
	public void setUserList(List<FlowUser> userList) {
		this.userList = userList;
	}
}
