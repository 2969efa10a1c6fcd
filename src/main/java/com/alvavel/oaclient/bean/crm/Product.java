/*
 * Holds one product's id, name, unit and standard price.
 */
package com.alvavel.oaclient.bean.crm;

public class Product {
	private long id;
	private String proName;
	/**
	 * The standard price is a String rather than a double, so callers must parse it before any
	 * arithmetic.
	 */
	private String standardPrice;
	private String unit;
	public long getId() {
		return id;
	}
	public String getProName() {
		return proName;
	}
	public String getStandardPrice() {
		return standardPrice;
	}
	public String getUnit() {
		return unit;
	}
	public void setId(long id) {
		this.id = id;
	}
	public void setProName(String proName) {
		this.proName = proName;
	}
	public void setStandardPrice(String standardPrice) {
		this.standardPrice = standardPrice;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	
}
