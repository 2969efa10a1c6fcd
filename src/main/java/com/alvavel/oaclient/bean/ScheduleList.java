/*
 * Wraps the plan list that ListParser builds; it keeps the given list itself and does not copy it.
 */
package com.alvavel.oaclient.bean;

import java.util.List;

/**
 * 日程列表
 */
public class ScheduleList {
	private List<ScheduleDetail> data;

	public ScheduleList(List<ScheduleDetail> data) {
		this.data = data;
	}

	public List<ScheduleDetail> getData() {
		return data;
	}
}
