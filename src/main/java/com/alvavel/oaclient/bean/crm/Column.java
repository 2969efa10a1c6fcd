/*
 * Pairs a code and a directory label with the list of SelectOption entries under it. It is filled
 * either by the three-argument constructor or by the empty constructor followed by the setters.
 */
package com.alvavel.oaclient.bean.crm;

import java.util.List;

public class Column {
	private String code;
	private String direcotry;
	private List<SelectOption> towDirectorys;
	public Column(){}
	public Column(String code, String direcotry,
			List<SelectOption> towDirectorys) {
		super();
		this.code = code;
		this.direcotry = direcotry;
		// The caller's list reference is kept as is, so later changes to that list show through
		// getTowDirectorys.
		this.towDirectorys = towDirectorys;
	}
	public String getCode() {
		return code;
	}
	public String getDirecotry() {
		return direcotry;
	}
	public List<SelectOption> getTowDirectorys() {
		return towDirectorys;
	}
	public void setCode(String code) {
		this.code = code;
	}
	public void setDirecotry(String direcotry) {
		this.direcotry = direcotry;
	}
	public void setTowDirectorys(List<SelectOption> towDirectorys) {
		this.towDirectorys = towDirectorys;
	}
}
