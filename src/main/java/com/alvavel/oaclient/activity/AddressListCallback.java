/*
 * Handles the reply of the group list request for AddressActivity. On res "0" with a result.groups
 * array, it fills the activity's addressList with the group names; tapping a row opens
 * AddresserListActivity for that group. Any other reply shows the server's msg as a toast.
 */
package com.alvavel.oaclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.alvavel.oaclient.bean.RequestVo;
import com.alvavel.oaclient.bean.RootModel;
import com.alvavel.oaclient.task.CommonTaskCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 通讯录分组: lists the groups of the book (result.groups: id, name); a tapped group opens its
 * contacts.
 */
class AddressListCallback extends CommonTaskCallBack {
	private final AddressActivity activity;

	AddressListCallback(AddressActivity activity, RequestVo vo) {
		super(vo);
		this.activity = activity;
	}

	@Override
	public void taskFinish(RootModel rootModel) {
		// A missing result or groups array is treated like a failed reply.
		JSONArray groups = rootModel.getResult() == null ? null : rootModel.getResult().optJSONArray("groups");
		if (!"0".equals(rootModel.getRes()) || groups == null) {
			Toast.makeText(activity, rootModel.getMsg(), Toast.LENGTH_SHORT).show();
			return;
		}
		// ids and names are filled in the same order, so one list position indexes both; ids is
		// final because the click listener reads it later.
		final List<String> ids = new ArrayList<String>();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < groups.length(); i++) {
			JSONObject group = groups.optJSONObject(i);
			// optString gives an empty string for a missing key.
			ids.add(group.optString("id"));
			names.add(group.optString("name"));
		}
		activity.addressList.setAdapter(new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1, names));
		activity.addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle b = new Bundle();
				b.putString("op", "");
				b.putString("groupType", ids.get(position));
				// In organisation mode (isOrganize 1) the type sent is -1; otherwise it is the
				// activity's publicFlag.
				b.putString("type", activity.isOrganize == 1 ? "-1" : activity.publicFlag);
				b.putString("mode", "show");
				activity.startActivity(new Intent(activity, AddresserListActivity.class).putExtras(b));
			}
		});
	}
}
