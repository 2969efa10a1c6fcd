package com.alvavel.oaclient.parser;

import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.bean.FileCaseDetail;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 文件柜应答解析: the replies {res, msg, result} of a document upload and of a document detail.
 * Each method returns null when the text is null or not a reply.
 */
public class FileCaseParser {

	/**
	 * 上传结果: "res" ("0", "-1", "-2") and "msg".
	 */
	public static Map<String, String> parseFileUpload(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			Map<String, String> map = new HashMap<String, String>();
			map.put("res", obj.optString("res"));
			map.put("msg", obj.optString("msg"));
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(FileCaseParser.class.getName()).e(e.getMessage());
			return null;
		}
	}

	/**
	 * 文件详情: "res", "msg" (String) and, when the reply has one, "result" (FileCaseDetail:
	 * title, createdate, canComment, files).
	 */
	public static Map<String, Object> parseFileCaseDetail(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("res", obj.optString("res"));
			map.put("msg", obj.optString("msg"));
			if (!obj.isNull("result")) {
				map.put("result", new Gson().fromJson(obj.getJSONObject("result").toString(), FileCaseDetail.class));
			}
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(FileCaseParser.class.getName()).e(e.getMessage());
			return null;
		}
	}
}
