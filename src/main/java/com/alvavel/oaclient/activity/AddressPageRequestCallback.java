package com.alvavel.oaclient.activity;

import android.widget.Toast;

import com.alvavel.oaclient.bean.AddressUserInfo;
import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.task.CommonTaskCallBack;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.List;

/**
 * 一页通讯录: the contacts of result.addressers (the reply of the address list path); page 1
 * replaces the list, later pages are appended. The page count comes from the reply's total and
 * the page size sent.
 */
class AddressPageRequestCallback extends CommonTaskCallBack {
	private final AddresserListActivity activity;
	private final int page;
	private final HashMap<String, String> params;

	AddressPageRequestCallback(AddresserListActivity activity, RequestVo vo, int page,
			HashMap<String, String> params) {
		super(vo);
		this.activity = activity;
		this.page = page;
		this.params = params;
	}

	@Override
	public void taskFinish(RootModel rootModel) {
		JSONArray list = rootModel.getResult() == null ? null : rootModel.getResult().optJSONArray("addressers");
		if (!"0".equals(rootModel.getRes()) || list == null) {
			Toast.makeText(activity, rootModel.getMsg(), Toast.LENGTH_SHORT).show();
			return;
		}
		List<AddressUserInfo> users = new Gson().fromJson(list.toString(),
				new TypeToken<List<AddressUserInfo>>() {}.getType());
		if (page == 1) {
			activity.addressList.clear();
		}
		activity.addressList.addAll(users);
		int pageSize = Integer.parseInt(params.get("pagesize"));
		activity.pageCount = (rootModel.getJson().optInt("total") + pageSize - 1) / pageSize;
		activity.adapter.notifyDataSetChanged();
	}
}
