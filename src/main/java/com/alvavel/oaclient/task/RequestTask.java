package com.alvavel.oaclient.task;

import android.app.Activity;

import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.net.RequestSender;
import com.alvavel.oaclient.util.SessionUtil;

/**
 * 请求任务: sends the callback's request on a worker thread and hands the reply to the callback on
 * the UI thread, unless the screen has been finished meanwhile. An expired session key (res "-2")
 * is renewed and the request sent once more with the new key.
 */
public class RequestTask {
	private final Activity activity;
	private final CommonTaskCallBack callBack;

	protected RequestTask(Activity activity, CommonTaskCallBack callBack) {
		this.activity = activity;
		this.callBack = callBack;
	}

	public static RequestTask create(Activity activity, CommonTaskCallBack callBack) {
		return new RequestTask(activity, callBack);
	}

	public void start() {
		new Thread() {
			@Override
			public void run() {
				final RootModel model = send(callBack.requestVo);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (activity.isFinishing()) {
							return;
						}
						if (model == null) {
							callBack.error();
						} else {
							callBack.taskFinish(model);
						}
					}
				});
			}
		}.start();
	}

	public void execute() {
		start();
	}

	static RootModel send(RequestVo vo) {
		RootModel model = RootModel.parse(RequestSender.send(vo));
		if (model != null && "-2".equals(model.getRes())) {
			SessionUtil.handleSessionTimeout(vo.context);
			if (vo.requestDataMap != null && vo.requestDataMap.containsKey("skey")) {
				vo.requestDataMap.put("skey", SessionUtil.getSkey(vo.context));
			}
			model = RootModel.parse(RequestSender.send(vo));
		}
		return model;
	}
}
