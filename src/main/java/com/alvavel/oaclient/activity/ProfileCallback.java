/*
 * Turns a successful profile reply into a ProfileInfo with Gson and hands it to
 * ProfileActivity.showProfile. A res other than "0" or a missing result shows the server's msg
 * instead.
 */
package com.alvavel.oaclient.activity;

import android.widget.Toast;

import com.alvavel.oaclient.bean.ProfileInfo;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.task.CommonTaskCallBack;
import com.google.gson.Gson;

/**
 * 个人信息: shows the profile of the reply's result.
 */
class ProfileCallback extends CommonTaskCallBack {
	private final ProfileActivity activity;

	ProfileCallback(ProfileActivity activity, RequestVo vo) {
		super(vo);
		this.activity = activity;
	}

	@Override
	public void taskFinish(RootModel rootModel) {
		if (!"0".equals(rootModel.getRes()) || rootModel.getResult() == null) {
			Toast.makeText(activity, rootModel.getMsg(), Toast.LENGTH_SHORT).show();
			return;
		}
		// The result is turned back into JSON text so Gson can map its fields onto ProfileInfo.
		activity.showProfile(new Gson().fromJson(rootModel.getResult().toString(), ProfileInfo.class));
	}
}
