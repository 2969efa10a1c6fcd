package com.alvavel.oaclient.parser;

import com.alvavel.oaclient.bean.FileCaseDetail;

import org.json.JSONException;
import org.json.JSONObject;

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
		return Reply.flag(json, FileCaseParser.class);
	}

	/**
	 * 文件详情: "res", "msg" (String) and, when the reply has one, "result" (FileCaseDetail:
	 * title, createdate, canComment, files).
	 */
	public static Map<String, Object> parseFileCaseDetail(String json) {
		return Reply.read(json, FileCaseParser.class, new Reply.Body() {
			@Override
			public void read(JSONObject obj, Map<String, Object> map) throws JSONException {
				Reply.putResult(obj, map, FileCaseDetail.class);
			}
		});
	}
}
