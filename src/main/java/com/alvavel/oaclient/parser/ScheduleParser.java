package com.alvavel.oaclient.parser;

import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.bean.Schedule;
import com.alvavel.oaclient.bean.ScheduleDetail;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 日程应答解析: the replies {res, msg, ...} of the month view, of a day's plans and of a plan
 * change (add, edit, close, delete). Each method returns null when the text is null or not a reply.
 */
public class ScheduleParser {

	/**
	 * 月视图: "res", "msg" (String) and "result" (List&lt;Schedule&gt;: the days that have plans,
	 * date "yyyy-MM-dd" with their count; empty when the reply has none).
	 */
	public static Map<String, Object> parseSchedule(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("res", obj.optString("res"));
			map.put("msg", obj.optString("msg"));
			List<Schedule> list = new ArrayList<Schedule>();
			if (obj.optJSONArray("result") != null) {
				list = new Gson().fromJson(obj.getJSONArray("result").toString(),
						new TypeToken<List<Schedule>>() {}.getType());
			}
			map.put("result", list);
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(ScheduleParser.class.getName()).e(e.getMessage());
			return null;
		}
	}

	/**
	 * 日程列表: "res", "msg" (String), "total" (String, "0" when absent) and "list"
	 * (List&lt;ScheduleDetail&gt;, from "result"; empty when the reply has none).
	 */
	public static Map<String, Object> parseScheduleDetail(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("res", obj.optString("res"));
			map.put("msg", obj.optString("msg"));
			map.put("total", obj.optString("total", "0"));
			List<ScheduleDetail> list = new ArrayList<ScheduleDetail>();
			if (obj.optJSONArray("result") != null) {
				list = new Gson().fromJson(obj.getJSONArray("result").toString(),
						new TypeToken<List<ScheduleDetail>>() {}.getType());
			}
			map.put("list", list);
			return map;
		} catch (JSONException e) {
			MyLogger.getLogger(ScheduleParser.class.getName()).e(e.getMessage());
			return null;
		}
	}

	/**
	 * 操作结果: "res" ("0", "-1", "-2") and "msg".
	 */
	public static Map<String, String> parseFinishedFlag(String json) {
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
			MyLogger.getLogger(ScheduleParser.class.getName()).e(e.getMessage());
			return null;
		}
	}
}
