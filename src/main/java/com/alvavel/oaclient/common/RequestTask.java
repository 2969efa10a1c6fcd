package com.alvavel.oaclient.common;

import android.app.Activity;

import com.alvavel.oaclient.task.CommonTaskCallBack;

/**
 * The request task of task.RequestTask, under the name and package the SMS and profile screens use.
 */
public class RequestTask extends com.alvavel.oaclient.task.RequestTask {

	RequestTask(Activity activity, CommonTaskCallBack callBack) {
		super(activity, callBack);
	}

	public static RequestTask create(Activity activity, CommonTaskCallBack callBack) {
		return new RequestTask(activity, callBack);
	}

	public void request() {
		start();
	}
}
