package com.alvavel.oaclient.task;

import android.widget.Toast;

import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;

/**
 * 请求回调: holds the request RequestTask sends; its methods run on the UI thread.
 */
public abstract class CommonTaskCallBack {
	protected final RequestVo requestVo;

	public CommonTaskCallBack(RequestVo requestVo) {
		this.requestVo = requestVo;
	}

	/**
	 * The server replied (any res; a res of "-2" has already been renewed and sent again).
	 */
	public abstract void taskFinish(RootModel rootModel);

	/**
	 * No reply: the request failed.
	 */
	public void error() {
		Toast.makeText(requestVo.context, "网络连接失败", Toast.LENGTH_SHORT).show();
	}
}
