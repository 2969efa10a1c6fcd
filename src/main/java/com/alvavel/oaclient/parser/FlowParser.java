package com.alvavel.oaclient.parser;

import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.bean.FlowModify;
import com.alvavel.oaclient.bean.FlowUser;
import com.alvavel.oaclient.bean.Flows;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.bean.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程接口应答的解析. Every method takes the reply text and gives a map with "res" and "msg" as
 * Strings ("0" ok, "-1" error, "-2" skey expired) plus the parts named below, or null when the
 * text is null or not a JSON reply. The beans are filled by Gson, so their field names are the
 * JSON keys.
 */
public class FlowParser {

	private static final Gson gson = new Gson();

	private static Map<String, Object> head(JSONObject json) throws JSONException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("res", json.getString("res"));
		map.put("msg", json.optString("msg", ""));
		return map;
	}

	private static JSONObject toJson(String str) throws JSONException {
		if (str == null || str.trim().equals("")) {
			return null;
		}
		return new JSONObject(str);
	}

	private static <T> ArrayList<T> list(JSONObject json, String key, Type type) {
		JSONArray array = json.optJSONArray(key);
		if (array == null) {
			return new ArrayList<T>();
		}
		ArrayList<T> list = gson.fromJson(array.toString(), type);
		return list == null ? new ArrayList<T>() : list;
	}

	/**
	 * 我的流程/待办流程: {res, msg, total, list:[Flows]} → res, msg, total, list (List&lt;Flows&gt;).
	 */
	public static Map<String, Object> parseAttend(String str) {
		try {
			JSONObject json = toJson(str);
			if (json == null) {
				return null;
			}
			Map<String, Object> map = head(json);
			map.put("total", json.optString("total", "0"));
			List<Flows> list = list(json, "list", new TypeToken<ArrayList<Flows>>() {}.getType());
			map.put("list", list);
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(FlowParser.class.getName()).e(e.getMessage());
			return null;
		}
	}

	/**
	 * 发起/处理流程: {res, msg, result:FlowModify, isSms, isMobileCamera, canDecline, canReturn,
	 * flagXorRadiate, isMobileLocation} → res, msg, result (FlowModify) and each flag the reply
	 * holds, as a String ("true"/"false").
	 */
	public static Map<String, Object> parseDispose(String str) {
		try {
			JSONObject json = toJson(str);
			if (json == null) {
				return null;
			}
			Map<String, Object> map = head(json);
			String[] flags = {"isSms", "isMobileCamera", "canDecline", "canReturn", "flagXorRadiate", "isMobileLocation"};
			for (String flag : flags) {
				if (json.has(flag) && !json.isNull(flag)) {
					map.put(flag, json.getString(flag));
				}
			}
			putFlowModify(json, map);
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(FlowParser.class.getName()).e(e.getMessage());
			return null;
		}
	}

	/**
	 * 流程详情: {res, msg, result:FlowModify} → res, msg, result (FlowModify).
	 */
	public static Map<String, Object> parseModify(String str) {
		try {
			JSONObject json = toJson(str);
			if (json == null) {
				return null;
			}
			Map<String, Object> map = head(json);
			putFlowModify(json, map);
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(FlowParser.class.getName()).e(e.getMessage());
			return null;
		}
	}

	private static void putFlowModify(JSONObject json, Map<String, Object> map) {
		JSONObject result = json.optJSONObject("result");
		if (result != null) {
			map.put("result", gson.fromJson(result.toString(), FlowModify.class));
		}
	}

	/**
	 * 可返回的人: {res, msg, users:[{id, name, realName, actionTitle}]} → res, msg, users (List&lt;User&gt;).
	 */
	public static Map<String, Object> parseReturnUser(String str) {
		try {
			JSONObject json = toJson(str);
			if (json == null) {
				return null;
			}
			Map<String, Object> map = head(json);
			List<User> users = list(json, "users", new TypeToken<ArrayList<User>>() {}.getType());
			map.put("users", users);
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(FlowParser.class.getName()).e(e.getMessage());
			return null;
		}
	}

	/**
	 * 提交流程: {res ("0", "-1", "-2", or "3" = choose the next users), msg, nextMyActionId,
	 * users:[FlowUser]} → res, msg, nextMyActionId ("" when none), users (ArrayList&lt;FlowUser&gt;).
	 */
	public static Map<String, Object> parseReturn(String str) {
		try {
			JSONObject json = toJson(str);
			if (json == null) {
				return null;
			}
			Map<String, Object> map = head(json);
			map.put("nextMyActionId", json.isNull("nextMyActionId") ? "" : json.optString("nextMyActionId", ""));
			ArrayList<FlowUser> users = list(json, "users", new TypeToken<ArrayList<FlowUser>>() {}.getType());
			map.put("users", users);
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(FlowParser.class.getName()).e(e.getMessage());
			return null;
		}
	}

	/**
	 * 客户列表: {res, msg, total, users:[{name, realName, isdepartment, owndeptcode}]} → res, msg,
	 * total (String), users (List&lt;MailUser&gt;).
	 */
	public static Map<String, Object> parseCustomers(String str) {
		try {
			JSONObject json = toJson(str);
			if (json == null) {
				return null;
			}
			Map<String, Object> map = head(json);
			map.put("total", json.optString("total", "0"));
			List<MailUser> users = list(json, "users", new TypeToken<ArrayList<MailUser>>() {}.getType());
			map.put("users", users);
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(FlowParser.class.getName()).e(e.getMessage());
			return null;
		}
	}
}
