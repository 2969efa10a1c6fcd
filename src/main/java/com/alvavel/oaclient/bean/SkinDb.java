/*
 * Stores a downloaded skin as a row of the ORMLite table skinDb. The skin code is the primary key,
 * so each code has at most one row.
 */
package com.alvavel.oaclient.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A downloaded skin, keyed by the skin code.
 */
@DatabaseTable(tableName = "skinDb")
public class SkinDb implements Serializable {
	@DatabaseField(id = true)
	private String id;
	@DatabaseField
	private int version;
	@DatabaseField
	private String name;
	/**
	 * Stored under the column is_used, not under the field name.
	 */
	@DatabaseField(columnName = "is_used")
	private int isUsed;
	@DatabaseField
	private String diskName;

	/**
	 * ORMLite needs a no-argument constructor to build the objects it reads from the table.
	 */
	public SkinDb() {
	}

	/**
	 * The code argument becomes the primary key id.
	 */
	public SkinDb(String code, int version, String name, int isUsed, String diskName) {
		this.id = code;
		this.version = version;
		this.name = name;
		this.isUsed = isUsed;
		this.diskName = diskName;
	}

	public String getId() {
		return id;
	}

	public String getDiskName() {
		return diskName;
	}
}
