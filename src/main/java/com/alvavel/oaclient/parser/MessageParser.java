package com.alvavel.oaclient.parser;

import com.alvavel.oaclient.bean.Mail;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * 邮件列表: "res", "msg" (String) and, when res is "0", "list" (List&lt;Mail&gt; of result.messages).
 * Null when there is no reply or it is not JSON.
 */
public class MessageParser {

	public static Map<String, Object> parse(String content) {
		return parseList(content, "messages", new TypeToken<List<Mail>>() {}.getType());
	}

	static Map<String, Object> parseList(String content, final String key, final Type type) {
		return Reply.read(content, MessageParser.class, new Reply.Body() {
			@Override
			public void read(JSONObject obj, Map<String, Object> map) {
				JSONObject result = obj.optJSONObject("result");
				JSONArray array = result == null ? null : result.optJSONArray(key);
				if ("0".equals(obj.optString("res")) && array != null) {
					map.put("list", Reply.list(array, type));
				}
			}
		});
	}
}
