/*
 * Builds the menu labels once in the constructor, five fixed modules followed by the optional ones
 * in a set order, and shows each label as a centred single-line row.
 */
package com.alvavel.oaclient.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 主菜单: the modules of the menu grid; SMS, flow, capture flow, sign-in and CRM only when the
 * user has them.
 */
public class MenuAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private final List<String> items = new ArrayList<String>();

	public MenuAdapter(Context context, boolean hasSms, boolean hasFlow, boolean hasCaptureFlow,
			boolean hasLocation, boolean hasSales) {
		inflater = LayoutInflater.from(context);
		items.add("通讯录");
		items.add("内部邮件");
		items.add("通知公告");
		items.add("日程安排");
		items.add("文件柜");
		// The optional entries keep this order, so what sits at a position depends on the flags.
		// For example, with only hasSms set, position 5 is 短信; with hasFlow also set, it is 工作流程.
		if (hasFlow) {
			items.add("工作流程");
		}
		if (hasCaptureFlow) {
			items.add("拍照流程");
		}
		if (hasSms) {
			items.add("短信");
		}
		if (hasLocation) {
			items.add("签到");
		}
		if (hasSales) {
			items.add("客户管理");
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is; the cast holds because simple_list_item_1 is a single
		// TextView.
		TextView view = (TextView) (convertView != null ? convertView
				: inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
		view.setGravity(Gravity.CENTER);
		view.setText(items.get(position));
		return view;
	}
}
