package com.alvavel.oaclient.parser;

import com.alvavel.oaclient.bean.InfoInXML;
import com.alvavel.oaclient.bean.MainDetail;
import com.alvavel.oaclient.bean.RootModel;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * 详情解析
 */
public class DetailParser {

	/**
	 * 首页信息: each value of "result" as text under its name; null unless res is "0".
	 */
	public MainDetail parseMainDetail(RootModel model) {
		JSONObject result = model == null ? null : model.getResult();
		if (result == null || !"0".equals(model.getRes())) {
			return null;
		}
		InfoInXML info = new InfoInXML();
		Iterator<String> keys = result.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			info.value.put(key, result.optString(key));
		}
		return new MainDetail(info);
	}
}
