/*
 * Reports the outcome of an SMS send request to SMSActivity: res "0" counts as sent and the form
 * is reset through resetForm(); any other reply shows the server's msg as a toast.
 */
package com.alvavel.oaclient.activity;

import android.widget.Toast;

import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.task.CommonTaskCallBack;

/**
 * 短信发送结果: on success the form is cleared; otherwise the server's message is shown and the
 * form kept.
 */
class SendCallback extends CommonTaskCallBack {
	private final SMSActivity activity;
	private final String isTimeSend;

	SendCallback(SMSActivity activity, RequestVo vo, String mobile, String content, String isTimeSend) {
		super(vo);
		this.activity = activity;
		this.isTimeSend = isTimeSend;
	}

	@Override
	public void taskFinish(RootModel rootModel) {
		if ("0".equals(rootModel.getRes())) {
			// An isTimeSend of "1" marks a scheduled send, so the toast says it will go out later.
			Toast.makeText(activity, "1".equals(isTimeSend) ? "短信将定时发送" : "短信已发送",
					Toast.LENGTH_SHORT).show();
			activity.resetForm();
		} else {
			Toast.makeText(activity, rootModel.getMsg(), Toast.LENGTH_SHORT).show();
		}
	}
}
