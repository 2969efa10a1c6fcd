package com.alvavel.oaclient.service;

import com.alvavel.oaclient.net.RequestSender;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 检查新版本: sends the service's request and hands the reply to its handler (msg.obj: the reply
 * when a newer version is offered, res 0 with "version" and "url"; null otherwise).
 */
class UpGradeRunnable implements Runnable {
	private final UpGradeService service;

	UpGradeRunnable(UpGradeService service) {
		this.service = service;
	}

	@Override
	public void run() {
		String content = RequestSender.send(service.requestVo);
		JSONObject offer = null;
		try {
			JSONObject reply = content == null ? null : new JSONObject(content);
			if (reply != null && reply.optInt("res", -1) == 0) {
				offer = reply;
			}
		} catch (JSONException e) {
			// not a reply: no offer
		}
		service.handler.obtainMessage(0, offer).sendToTarget();
	}
}
