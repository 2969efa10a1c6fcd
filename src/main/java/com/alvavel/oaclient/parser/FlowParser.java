package com.alvavel.oaclient.parser;

import com.alvavel.oaclient.bean.FlowModify;
import com.alvavel.oaclient.bean.FlowUser;
import com.alvavel.oaclient.bean.Flows;
import com.alvavel.oaclient.bean.MailUser;
import com.alvavel.oaclient.bean.User;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 流程接口应答的解析. Every method takes the reply text and gives a map with "res" and "msg" as
 * Strings ("0" ok, "-1" error, "-2" skey expired) plus the parts named below, or null when the
 * text is null or not a JSON reply. The beans are filled by Gson, so their field names are the
 * JSON keys.
 */
public class FlowParser {

	/** A flow reply: one without res is no reply. */
	private static Map<String, Object> read(String str, Reply.Body body) {
		return Reply.read(str, FlowParser.class, true, body);
	}

	/**
	 * 我的流程/待办流程: {res, msg, total, list:[Flows]} → res, msg, total, list (List&lt;Flows&gt;).
	 */
	public static Map<String, Object> parseAttend(String str) {
		return read(str, new Reply.Body() {
			@Override
			public void read(JSONObject json, Map<String, Object> map) {
				map.put("total", json.optString("total", "0"));
				List<Flows> list = Reply.list(json.optJSONArray("list"), new TypeToken<ArrayList<Flows>>() {}.getType());
				map.put("list", list);
			}
		});
	}

	/**
	 * 发起/处理流程: {res, msg, result:FlowModify, isSms, isMobileCamera, canDecline, canReturn,
	 * flagXorRadiate, isMobileLocation} → res, msg, result (FlowModify) and each flag the reply
	 * holds, as a String ("true"/"false").
	 */
	public static Map<String, Object> parseDispose(String str) {
		return read(str, new Reply.Body() {
			@Override
			public void read(JSONObject json, Map<String, Object> map) throws JSONException {
				String[] flags = {"isSms", "isMobileCamera", "canDecline", "canReturn", "flagXorRadiate", "isMobileLocation"};
				for (String flag : flags) {
					if (json.has(flag) && !json.isNull(flag)) {
						map.put(flag, json.getString(flag));
					}
				}
				putFlowModify(json, map);
			}
		});
	}

	/**
	 * 流程详情: {res, msg, result:FlowModify} → res, msg, result (FlowModify).
	 */
	public static Map<String, Object> parseModify(String str) {
		return read(str, new Reply.Body() {
			@Override
			public void read(JSONObject json, Map<String, Object> map) throws JSONException {
				putFlowModify(json, map);
			}
		});
	}

	/** The result when it is an object; any other result is left out. */
	private static void putFlowModify(JSONObject json, Map<String, Object> map) throws JSONException {
		if (json.optJSONObject("result") != null) {
			Reply.putResult(json, map, FlowModify.class);
		}
	}

	/**
	 * 可返回的人: {res, msg, users:[{id, name, realName, actionTitle}]} → res, msg, users (List&lt;User&gt;).
	 */
	public static Map<String, Object> parseReturnUser(String str) {
		return read(str, new Reply.Body() {
			@Override
			public void read(JSONObject json, Map<String, Object> map) {
				List<User> users = Reply.list(json.optJSONArray("users"), new TypeToken<ArrayList<User>>() {}.getType());
				map.put("users", users);
			}
		});
	}

	/**
	 * 提交流程: {res ("0", "-1", "-2", or "3" = choose the next users), msg, nextMyActionId,
	 * users:[FlowUser]} → res, msg, nextMyActionId ("" when none), users (ArrayList&lt;FlowUser&gt;).
	 */
	public static Map<String, Object> parseReturn(String str) {
		return read(str, new Reply.Body() {
			@Override
			public void read(JSONObject json, Map<String, Object> map) {
				map.put("nextMyActionId", json.isNull("nextMyActionId") ? "" : json.optString("nextMyActionId", ""));
				ArrayList<FlowUser> users = Reply.list(json.optJSONArray("users"), new TypeToken<ArrayList<FlowUser>>() {}.getType());
				map.put("users", users);
			}
		});
	}

	/**
	 * 客户列表: {res, msg, total, users:[{name, realName, isdepartment, owndeptcode}]} → res, msg,
	 * total (String), users (List&lt;MailUser&gt;).
	 */
	public static Map<String, Object> parseCustomers(String str) {
		return read(str, new Reply.Body() {
			@Override
			public void read(JSONObject json, Map<String, Object> map) {
				map.put("total", json.optString("total", "0"));
				List<MailUser> users = Reply.list(json.optJSONArray("users"), new TypeToken<ArrayList<MailUser>>() {}.getType());
				map.put("users", users);
			}
		});
	}
}
