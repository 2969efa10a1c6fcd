package com.alvavel.oaclient.net;

import com.alvavel.bpa.network.NetUtil;
import com.alvavel.oaclient.bean.RequestVo;

/**
 * 同步请求 (the old name of NetUtil.post): the reply body, or null when the request failed. Call it
 * off the UI thread.
 */
public class RequestSender {

	public static String send(RequestVo vo) {
		return NetUtil.post(vo);
	}
}
