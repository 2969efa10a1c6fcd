/*
 * Maps a successful contact detail reply onto AddressUserInfo with Gson and passes it to
 * AddressUserInfoActivity.showInfo. A res other than "0" or an absent result shows the reply's msg
 * as a toast instead.
 */
package com.alvavel.oaclient.activity;

import android.widget.Toast;

import com.alvavel.oaclient.bean.AddressUserInfo;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.task.CommonTaskCallBack;
import com.google.gson.Gson;

/**
 * 联系人详情: shows the contact of the reply's result.
 */
class UserInfoRequestCallback extends CommonTaskCallBack {
	private final AddressUserInfoActivity activity;

	UserInfoRequestCallback(AddressUserInfoActivity activity, RequestVo vo) {
		super(vo);
		this.activity = activity;
	}

	@Override
	public void taskFinish(RootModel rootModel) {
		if (!"0".equals(rootModel.getRes()) || rootModel.getResult() == null) {
			Toast.makeText(activity, rootModel.getMsg(), Toast.LENGTH_SHORT).show();
			return;
		}
		// The result is turned back into JSON text because Gson reads from a string here.
		activity.showInfo(new Gson().fromJson(rootModel.getResult().toString(), AddressUserInfo.class));
	}
}
