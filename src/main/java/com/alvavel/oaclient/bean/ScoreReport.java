package com.alvavel.oaclient.bean;

import com.alvavel.oaclient.bean.visual.VisualFields;

/**
 * A score plus-or-minus report row; each column is a module field with its title, value and text.
 */
public class ScoreReport {
	private int id;
	private VisualFields user_name;
	private VisualFields cur_time;
	private VisualFields target;
	private VisualFields dept;
	private VisualFields job;
	private VisualFields dept_manager;

	public int getId() {
		return id;
	}

	public VisualFields getUser_name() {
		return user_name;
	}

	public VisualFields getCur_time() {
		return cur_time;
	}

	public VisualFields getTarget() {
		return target;
	}

	public VisualFields getDept() {
		return dept;
	}

	public VisualFields getJob() {
		return job;
	}

	public VisualFields getDept_manager() {
		return dept_manager;
	}
}
