package com.alvavel.oaclient.parser;

import com.alvavel.oaclient.bean.Notice;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * 公告列表: "res", "msg" and, when res is "0", "list" (List&lt;Notice&gt; of result.notices).
 */
public class NoticeParser {

	public static Map<String, Object> parse(String content) {
		return MessageParser.parseList(content, "notices", new TypeToken<List<Notice>>() {}.getType());
	}
}
