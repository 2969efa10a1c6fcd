package com.alvavel.oaclient.parser;

import com.alvavel.bpa.system.logs.MyLogger;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 应答解析的共用部分: a reply {res, msg, ...} read into a map holding "res" and "msg" as Strings
 * ("0" ok, "-1" error, "-2" skey expired) and what the parser's {@link Body} adds. A null or blank
 * text gives null; a text that is not a reply (or a part the body needs that is not there in its
 * form) gives null too, logged under the parser's name.
 */
final class Reply {

	/** Reads the parts of a reply after res and msg into its map. */
	interface Body {
		void read(JSONObject obj, Map<String, Object> map) throws JSONException;
	}

	private static final Gson gson = new Gson();

	private Reply() {
	}

	/** The reply's map; "res" is "" when the reply has none. */
	static Map<String, Object> read(String text, Class<?> parser, Body body) {
		return read(text, parser, false, body);
	}

	/** A reply of res and msg only (the result of a send, an upload, a change). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static Map<String, String> flag(String text, Class<?> parser) {
		return (Map) read(text, parser, false, null);
	}

	/** The reply's map; with needRes a reply without res is not a reply (null). */
	static Map<String, Object> read(String text, Class<?> parser, boolean needRes, Body body) {
		if (text == null || text.trim().equals("")) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(text);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("res", needRes ? obj.getString("res") : obj.optString("res"));
			map.put("msg", obj.optString("msg"));
			if (body != null) {
				body.read(obj, map);
			}
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(parser.getName()).e(e.getMessage());
			return null;
		}
	}

	/** The beans of a JSON array (type e.g. a TypeToken's); an empty list when there is no array. */
	static <T> ArrayList<T> list(JSONArray array, Type type) {
		if (array == null) {
			return new ArrayList<T>();
		}
		ArrayList<T> list = gson.fromJson(array.toString(), type);
		return list == null ? new ArrayList<T>() : list;
	}

	/** Puts "result" as a bean of the type when the reply has one (a result that is no object is no reply). */
	static void putResult(JSONObject obj, Map<String, Object> map, Class<?> type) throws JSONException {
		if (!obj.isNull("result")) {
			map.put("result", gson.fromJson(obj.getJSONObject("result").toString(), type));
		}
	}
}
