/*
 * Read-only carrier of one flow form field: no member here changes a value after the field
 * initialisers run. The strings without an initialiser, the lists and opinionVal start as null,
 * unlike the four that start as "".
 */
package com.alvavel.oaclient.bean;

import java.util.List;

/**
 * A field of a flow form. isNull false means the field is required. macroType, macroCode, value
 * and level start as "" because the screens compare them without a null check.
 */
public class Fields {
	private String code;
	private String title;
	private String type;
	private String macroType = "";
	private String macroCode = "";
	private String value = "";
	/**
	 * Starts as null, unlike value, so screens comparing it need their own null check.
	 */
	private String text;
	private String fieldtype;
	private String level = "";
	private String desc;
	private String formula;
	private String isroundto5;
	private String digit;
	/**
	 * Defaults to false, and by the class rule false means required, so a field whose flag is
	 * never filled counts as required.
	 */
	private boolean isNull;
	private boolean editable;
	private boolean hidden;
	/**
	 * No initialiser, so this and opinions stay null unless filled; iterate them only after a null
	 * check.
	 */
	private List<Options> options;
	private List<Opinion> opinions;
	/**
	 * A single opinion held apart from the opinions list; it is null when not filled.
	 */
	private Opinion opinionVal;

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

	public String getFieldtype() {
		return fieldtype;
	}

	public String getLevel() {
		return level;
	}

	public String getDesc() {
		return desc;
	}

	public String getFormula() {
		return formula;
	}

	public String getIsroundto5() {
		return isroundto5;
	}

	public String getDigit() {
		return digit;
	}

	public boolean isNull() {
		return isNull;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isHidden() {
		return hidden;
	}

	public List<Options> getOptions() {
		return options;
	}

	public List<Opinion> getOpinions() {
		return opinions;
	}

	public Opinion getOpinionVal() {
		return opinionVal;
	}
}
