package com.alvavel.oaclient.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A local file picked as an attachment. A draft's attachments are stored with the draft's id as
 * mailId.
 */
@DatabaseTable(tableName = "attach")
public class Attach implements Serializable {
	@DatabaseField(id = true)
	private long id;
	@DatabaseField
	private String imgUrl;
	@DatabaseField
	private long mailId;

	public Attach() {
	}

	public Attach(long id, String imgUrl) {
		this.id = id;
		this.imgUrl = imgUrl;
	}

	public Attach(long id, String imgUrl, long mailId) {
		this.id = id;
		this.imgUrl = imgUrl;
		this.mailId = mailId;
	}

	public long getId() {
		return id;
	}

	public String getImgUrl() {
		return imgUrl;
	}
}
