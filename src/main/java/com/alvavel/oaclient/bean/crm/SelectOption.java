package com.alvavel.oaclient.bean.crm;

import java.io.Serializable;

/**
 * A choice of a select field: name is shown, value is sent.
 */
public class SelectOption implements Serializable {
	private long id;
	private String name;
	private String value;

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
