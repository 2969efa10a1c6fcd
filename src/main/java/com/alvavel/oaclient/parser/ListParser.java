package com.alvavel.oaclient.parser;

import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.bean.ScheduleDetail;
import com.alvavel.oaclient.bean.ScheduleList;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;

import java.util.List;

/**
 * 列表解析
 */
public class ListParser {

	/**
	 * 日程: the plans of the "result" array; null unless res is "0" and the array is there.
	 */
	public ScheduleList parseScheduleList(RootModel model) {
		JSONArray array = model == null ? null : model.getJson().optJSONArray("result");
		if (array == null || !"0".equals(model.getRes())) {
			return null;
		}
		List<ScheduleDetail> list = Reply.list(array, new TypeToken<List<ScheduleDetail>>() {}.getType());
		return new ScheduleList(list);
	}
}
