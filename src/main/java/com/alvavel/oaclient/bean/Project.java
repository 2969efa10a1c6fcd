package com.alvavel.oaclient.bean;

import com.alvavel.oaclient.bean.visual.VisualFields;

/**
 * A project row of the "prj" module; each column is a module field with its title and value.
 */
public class Project {
	private int id;
	private VisualFields prj_name;
	private VisualFields prj_manager;
	private VisualFields xsry;
	private VisualFields prj_progress;

	public int getId() {
		return id;
	}

	public VisualFields getPrj_name() {
		return prj_name;
	}

	public VisualFields getPrj_manager() {
		return prj_manager;
	}

	public VisualFields getXsry() {
		return xsry;
	}

	public VisualFields getPrj_progress() {
		return prj_progress;
	}
}
