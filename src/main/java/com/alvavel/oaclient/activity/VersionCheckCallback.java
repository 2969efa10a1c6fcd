package com.alvavel.oaclient.activity;

import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.task.CommonTaskCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Vector;

/**
 * 同步通讯录: when the server's book (result.version, result.groups, result.items) is newer than
 * the local version, it replaces the local copy; the outcome is shown through the screen's handler.
 */
class VersionCheckCallback extends CommonTaskCallBack {
	private final AddressActivity activity;
	private final int localVersion;

	VersionCheckCallback(AddressActivity activity, RequestVo vo, int localVersion) {
		super(vo);
		this.activity = activity;
		this.localVersion = localVersion;
	}

	@Override
	public void taskFinish(RootModel rootModel) {
		JSONObject result = rootModel.getResult();
		String text;
		if (!"0".equals(rootModel.getRes()) || result == null) {
			text = rootModel.getMsg();
		} else if (result.optInt("version") > localVersion) {
			activity.saveAddresses(result.optInt("version"), toVector(result.optJSONArray("groups")),
					toVector(result.optJSONArray("items")));
			text = "通讯录已同步";
		} else {
			text = "通讯录已是最新";
		}
		activity.handler.obtainMessage(0, text).sendToTarget();
	}

	/**
	 * The objects of a JSON array (none when it is absent).
	 */
	static Vector<JSONObject> toVector(JSONArray array) {
		Vector<JSONObject> vector = new Vector<JSONObject>();
		for (int i = 0; array != null && i < array.length(); i++) {
			vector.add(array.optJSONObject(i));
		}
		return vector;
	}
}
