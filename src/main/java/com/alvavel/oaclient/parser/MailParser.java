package com.alvavel.oaclient.parser;

import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.bean.MailDetail;
import com.alvavel.oaclient.bean.MailUserDept;
import com.alvavel.oaclient.bean.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 站内信相关应答解析: the replies {res, msg, result} of the mail detail, of a send (mail or notice)
 * and of the user list of the receiver chooser. Each method returns null when the text is null or
 * not a reply.
 */
public class MailParser {

	/**
	 * 邮件详情: "res", "msg" (String) and, when res is 0, "result" (MailDetail).
	 */
	public static Map<String, Object> parseMailDetail(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("res", obj.optString("res"));
			map.put("msg", obj.optString("msg"));
			if (!obj.isNull("result")) {
				MailDetail detail = new Gson().fromJson(obj.getJSONObject("result").toString(), MailDetail.class);
				map.put("result", detail);
			}
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(MailParser.class.getName()).e(e.getMessage());
			return null;
		}
	}

	/**
	 * 发送结果: "res" ("0", "-1", "-2") and "msg".
	 */
	public static Map<String, String> parseSendFlag(String json) {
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
			MyLogger.getLogger(MailParser.class.getName()).e(e.getMessage());
			return null;
		}
	}

	/**
	 * 选择人员: "res", "msg", "total" (String), and from result the departments under the asked
	 * one ("depart", List&lt;MailUserDept&gt;) and its users ("users", List&lt;User&gt;).
	 */
	public static Map<String, Object> parseChooseUser(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("res", obj.optString("res"));
			map.put("msg", obj.optString("msg"));
			if (!obj.isNull("total")) {
				map.put("total", obj.getString("total"));
			}
			List<MailUserDept> depts = new ArrayList<MailUserDept>();
			List<User> users = new ArrayList<User>();
			JSONObject result = obj.optJSONObject("result");
			if (result != null) {
				Gson gson = new Gson();
				if (!result.isNull("depts")) {
					depts = gson.fromJson(result.getJSONArray("depts").toString(),
							new TypeToken<List<MailUserDept>>() {}.getType());
				}
				if (!result.isNull("users")) {
					users = gson.fromJson(result.getJSONArray("users").toString(),
							new TypeToken<List<User>>() {}.getType());
				}
			}
			map.put("depart", depts);
			map.put("users", users);
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(MailParser.class.getName()).e(e.getMessage());
			return null;
		}
	}
}
