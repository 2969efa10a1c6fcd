/*
 * Compares the version in a sync reply with the local version passed in. When the server's version
 * is higher, the reply's groups and items go to the activity's saveAddresses. The text for every
 * outcome is posted to the activity's handler as message 0.
 */
package com.alvavel.oaclient.activity;

import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.task.CommonTaskCallBack;

import org.json.JSONObject;

/**
 * 同步通讯录 of the address list screen, as VersionCheckCallback does for the address book screen.
 */
class AddressVersionCallback extends CommonTaskCallBack {
	private final AddresserListActivity activity;
	private final int localVersion;

	AddressVersionCallback(AddresserListActivity activity, RequestVo vo, int localVersion) {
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
			activity.saveAddresses(result.optInt("version"),
					VersionCheckCallback.toVector(result.optJSONArray("groups")),
					VersionCheckCallback.toVector(result.optJSONArray("items")));
			text = "通讯录已同步";
		} else {
			text = "通讯录已是最新";
		}
		activity.handler.obtainMessage(0, text).sendToTarget();
	}
}
