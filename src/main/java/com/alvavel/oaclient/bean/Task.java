package com.alvavel.oaclient.bean;

import com.alvavel.oaclient.bean.visual.VisualFields;

/**
 * A task row; each column is a module field with its title, value and text.
 */
public class Task {
	private int id;
	private VisualFields prj_id;
	private VisualFields task_name;
	private VisualFields zrr;
	private VisualFields manager;
	private VisualFields task_progress;

	public int getId() {
		return id;
	}

	public VisualFields getPrj_id() {
		return prj_id;
	}

	public VisualFields getTask_name() {
		return task_name;
	}

	public VisualFields getZrr() {
		return zrr;
	}

	public VisualFields getManager() {
		return manager;
	}

	public VisualFields getTask_progress() {
		return task_progress;
	}
}
