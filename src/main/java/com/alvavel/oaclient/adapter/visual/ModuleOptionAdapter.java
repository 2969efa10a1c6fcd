/*
 * Shows SelectOption rows as a single-choice list, each row being a name and a checkbox. The
 * checked state is read from, and written to, a position-to-Boolean map supplied by the caller, so
 * the caller sees every change. Tapping either the checkbox or the whole row calls
 * changeSelectOption, which unchecks all keys, checks the tapped position, redraws and reports the
 * option to MyOnCheckedChangeListener.
 */
package com.alvavel.oaclient.adapter.visual;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.crm.SelectOption;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class ModuleOptionAdapter extends BaseAdapter {

	private Context mContext;
	private List<SelectOption> options;// 原始数据列表
	private ViewHolder holder = null;
	private LayoutInflater listInflater;

	/**
	 * Owned by the caller and changed in place; it needs an entry for every position, because
	 * getView unboxes entries directly.
	 */
	private HashMap<Integer, Boolean> isSelected;

	public MyOnCheckedChangeListener getMyOnCheckedChangeListener() {
		return myOnCheckedChangeListener;
	}

	public void setMyOnCheckedChangeListener(
			MyOnCheckedChangeListener myOnCheckedChangeListener) {
		this.myOnCheckedChangeListener = myOnCheckedChangeListener;
	}

	private MyOnCheckedChangeListener myOnCheckedChangeListener;

	public interface MyOnCheckedChangeListener {
		void onCheckedChanged(SelectOption option);
	}

	public ModuleOptionAdapter(Context mContext, List<SelectOption> options,
			HashMap<Integer, Boolean> isSelected) {
		super();
		this.options = options;
		this.isSelected = isSelected;
		this.mContext = mContext;
		listInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return options.size();
	}

	@Override
	public Object getItem(int arg0) {
		return options.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SelectOption option = options.get(position);
		holder = (convertView != null && convertView.getTag() != null) ? (ViewHolder) convertView
				.getTag() : null;
		// A recycled view is reused only when it was last bound to an option with the same value.
		if (convertView == null || holder == null
				|| !option.getValue().equals((holder).value)) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(
					R.layout.item_crm_select_option, null);
			holder.selectNameTv = (TextView) convertView
					.findViewById(R.id.crm_select_name);
			holder.selectCk = (CheckBox) convertView
					.findViewById(R.id.selected_check);
			holder.select_option_rel = (RelativeLayout) convertView
					.findViewById(R.id.select_option_rel);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.value = option.getValue();
		holder.selectNameTv.setText(option.getName());
		// A position missing from the map throws NullPointerException on unboxing.
		holder.selectCk.setChecked(isSelected.get(position));

		// Both click targets are rebound on each bind so they capture this row's position and
		// option.
		holder.selectCk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				changeSelectOption(position, option);
			}

		});
		holder.select_option_rel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				changeSelectOption(position, option);
			}
		});
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Example: with {0=true, 1=false, 2=false}, tapping row 2 gives {0=false, 1=false, 2=true}.
	 * Tapping the checked row keeps it checked, so a row can't be unchecked this way. The listener
	 * fires even when the selection does not change, and must be set when option is non-null.
	 */
	public void changeSelectOption(int position, SelectOption option) {
		Set<Integer> keys = isSelected.keySet();
		for (Integer key : keys) {
			isSelected.put(key, false);
		}
		isSelected.put(position, true);
		notifyDataSetChanged();
		if (option != null) {
			myOnCheckedChangeListener.onCheckedChanged(option);
		}
	}

	private class ViewHolder {
		private TextView selectNameTv;// 选项名称
		private CheckBox selectCk;// 是否选中
		/**
		 * The option value this row was last bound to, compared by the reuse test in getView.
		 */
		private String value = "-0";
		private RelativeLayout select_option_rel;
	}

}
