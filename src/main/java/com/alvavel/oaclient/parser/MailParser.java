package com.alvavel.oaclient.parser;

import com.alvavel.oaclient.bean.MailDetail;
import com.alvavel.oaclient.bean.MailUserDept;
import com.alvavel.oaclient.bean.User;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
		return Reply.read(json, MailParser.class, new Reply.Body() {
			@Override
			public void read(JSONObject obj, Map<String, Object> map) throws JSONException {
				Reply.putResult(obj, map, MailDetail.class);
			}
		});
	}

	/**
	 * 发送结果: "res" ("0", "-1", "-2") and "msg".
	 */
	public static Map<String, String> parseSendFlag(String json) {
		return Reply.flag(json, MailParser.class);
	}

	/**
	 * 选择人员: "res", "msg", "total" (String), and from result the departments under the asked
	 * one ("depart", List&lt;MailUserDept&gt;) and its users ("users", List&lt;User&gt;).
	 */
	public static Map<String, Object> parseChooseUser(String json) {
		return Reply.read(json, MailParser.class, new Reply.Body() {
			@Override
			public void read(JSONObject obj, Map<String, Object> map) throws JSONException {
				if (!obj.isNull("total")) {
					map.put("total", obj.getString("total"));
				}
				JSONObject result = obj.optJSONObject("result");
				List<MailUserDept> depts = Reply.list(array(result, "depts"), new TypeToken<List<MailUserDept>>() {}.getType());
				List<User> users = Reply.list(array(result, "users"), new TypeToken<List<User>>() {}.getType());
				map.put("depart", depts);
				map.put("users", users);
			}
		});
	}

	/** The array under the key; null when there is no result or no value there (another value is no reply). */
	private static JSONArray array(JSONObject result, String key) throws JSONException {
		return result == null || result.isNull(key) ? null : result.getJSONArray(key);
	}
}
