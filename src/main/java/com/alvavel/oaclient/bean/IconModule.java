package com.alvavel.oaclient.bean;

import java.io.Serializable;

/**
 * An application module icon. type 2 is a flow module, 3 a form module, 4 a link; other modules
 * are told apart by mId. imgUrl is relative to the server.
 */
public class IconModule implements Serializable {
	private int mId;
	private String mName;
	private String code;
	private int type;
	private String imgUrl;
	private String link;
	private int isAdd;

	public IconModule() {
	}

	public IconModule(int mId, String mName, String imgUrl) {
		this.mId = mId;
		this.mName = mName;
		this.imgUrl = imgUrl;
	}

	public int getmId() {
		return mId;
	}

	public String getmName() {
		return mName;
	}

	public String getCode() {
		return code;
	}

	public int getType() {
		return type;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getLink() {
		return link;
	}

	public int getIsAdd() {
		return isAdd;
	}
}
