/*
 * Describes one field of a server-defined module form and carries its current value. Rows such as
 * Project, Task and ScoreReport hold one per column.
 */
package com.alvavel.oaclient.bean.visual;

import com.alvavel.oaclient.bean.crm.SelectOption;

import java.io.Serializable;
import java.util.List;

/**
 * A field of a module form: value is what is sent, text what is shown.
 */
public class VisualFields implements Serializable {
	private String code;
	private String title;
	private String type;
	private String macroType;
	private String macroCode;
	private String value;
	private String text;
	private String desc;
	private boolean canNull;
	/**
	 * The choices of a select field: a SelectOption's value fits setValue and its name fits
	 * setText.
	 */
	private List<SelectOption> options;

	public String getCode() {
		return code;
	}

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

	public String getMacroType() {
		return macroType;
	}

	public String getMacroCode() {
		return macroCode;
	}

	public String getValue() {
		return value;
	}

	public String getText() {
		return text;
	}

	public String getDesc() {
		return desc;
	}

	public boolean isCanNull() {
		return canNull;
	}

	public List<SelectOption> getOptions() {
		return options;
	}

	/**
	 * value and text are the only setters, so editing a field never changes its code, type or
	 * options.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public void setText(String text) {
		this.text = text;
	}
}
