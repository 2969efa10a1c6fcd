package com.alvavel.oaclient.parser;

import com.alvavel.oaclient.bean.Schedule;
import com.alvavel.oaclient.bean.ScheduleDetail;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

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
		return Reply.read(json, ScheduleParser.class, new Reply.Body() {
			@Override
			public void read(JSONObject obj, Map<String, Object> map) {
				List<Schedule> list = Reply.list(obj.optJSONArray("result"), new TypeToken<List<Schedule>>() {}.getType());
				map.put("result", list);
			}
		});
	}

	/**
	 * 日程列表: "res", "msg" (String), "total" (String, "0" when absent) and "list"
	 * (List&lt;ScheduleDetail&gt;, from "result"; empty when the reply has none).
	 */
	public static Map<String, Object> parseScheduleDetail(String json) {
		return Reply.read(json, ScheduleParser.class, new Reply.Body() {
			@Override
			public void read(JSONObject obj, Map<String, Object> map) {
				map.put("total", obj.optString("total", "0"));
				List<ScheduleDetail> list = Reply.list(obj.optJSONArray("result"), new TypeToken<List<ScheduleDetail>>() {}.getType());
				map.put("list", list);
			}
		});
	}

	/**
	 * 操作结果: "res" ("0", "-1", "-2") and "msg".
	 */
	public static Map<String, String> parseFinishedFlag(String json) {
		return Reply.flag(json, ScheduleParser.class);
	}
}
