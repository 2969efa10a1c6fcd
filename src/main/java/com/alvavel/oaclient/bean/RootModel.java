package com.alvavel.oaclient.bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应答: the server's reply {res, msg, result, ...}; res "0" ok, "-1" error, "-2" session key expired.
 */
public class RootModel {
	private final JSONObject json;

	public RootModel(JSONObject json) {
		this.json = json;
	}

	/**
	 * The reply as a model, or null when there is no reply or it is not a JSON object.
	 */
	public static RootModel parse(String content) {
		if (content == null) {
			return null;
		}
		try {
			return new RootModel(new JSONObject(content));
		} catch (JSONException e) {
			return null;
		}
	}

	public String getRes() {
		return json.optString("res");
	}

	public String getMsg() {
		return json.optString("msg");
	}

	public JSONObject getResult() {
		return json.optJSONObject("result");
	}

	public JSONObject getJson() {
		return json;
	}
}
