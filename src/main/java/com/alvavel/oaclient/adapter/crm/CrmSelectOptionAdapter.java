/*
 * Shows a single-choice list of SelectOption rows, each with a name and a check box. Checked state
 * lives in the isSelected map passed in by the caller, keyed by list position and shared with it.
 * Tapping either the check box or the row area calls changeSelectOption, which clears every entry,
 * marks the tapped position, redraws the list and reports the chosen option through
 * MyOnCheckedChangeListener.
 */
package com.alvavel.oaclient.adapter.crm;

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

public class CrmSelectOptionAdapter extends BaseAdapter {

	private Context mContext;
	private List<SelectOption> options;
	private ViewHolder holder = null;
	private LayoutInflater listInflater;
	/**
	 * Owned by the caller; it must hold an entry for every position, because getView unboxes the
	 * looked-up value directly.
	 */
	private HashMap<Integer, Boolean> isSelected;
	/**
	 * Must be set before any row is tapped, since changeSelectOption calls it without a null
	 * check.
	 */
	private MyOnCheckedChangeListener myOnCheckedChangeListener;

	public CrmSelectOptionAdapter(Context mContext, List<SelectOption> options,HashMap<Integer, Boolean> isSelected) {
		this.options = options;
		this.isSelected = isSelected;
		this.mContext = mContext;
		listInflater = LayoutInflater.from(mContext);
	}
	
	public MyOnCheckedChangeListener getMyOnCheckedChangeListener() {
		return myOnCheckedChangeListener;
	}

	public void setMyOnCheckedChangeListener(MyOnCheckedChangeListener myOnCheckedChangeListener) {
		this.myOnCheckedChangeListener = myOnCheckedChangeListener;
	}
	
	public int getCount() {
		return options.size();
	}

	public Object getItem(int position) {
		return options.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// position and selectOption are final so the click listeners created below can capture
		// them.
		final SelectOption selectOption = options.get(position);
		holder = convertView != null && convertView.getTag() != null ? (ViewHolder) convertView.getTag() : null;
		if (convertView == null || holder == null || selectOption.getId()!=holder.id) {
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_crm_select_option,null);
			holder.selectNameTv = (TextView) convertView.findViewById(R.id.crm_select_name);
			holder.selectCk = (CheckBox) convertView.findViewById(R.id.selected_check);
			holder.select_option_rel=(RelativeLayout) convertView.findViewById(R.id.select_option_rel);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.id = selectOption.getId();
		holder.selectNameTv.setText(selectOption.getName());
		holder.selectCk.setChecked(isSelected.get(position));
		// Listeners are replaced on every bind, so a reused row always reports its current
		// position and option.
		holder.selectCk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSelectOption(position, selectOption);
			}
		});
		// The whole row area triggers the same selection, so a tap outside the box also selects.
		holder.select_option_rel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSelectOption(position, selectOption);
			}
		});
		
		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * Only positions already in the map are reset to false, then the chosen one is set true; for
	 * example, {0:true,1:false,2:false} with position 2 tapped becomes {0:false,1:false,2:true}.
	 * The list redraws before the listener hears the choice.
	 */
	public void changeSelectOption(int position,SelectOption selectOption){
		for (Integer i : isSelected.keySet()) { // 遍历
			isSelected.put(i, false);
		}
		isSelected.put(position, true);
		this.notifyDataSetChanged();
		myOnCheckedChangeListener.onCheckedChanged(selectOption);
	}

	private class ViewHolder {
		private long id=-1;
		private TextView selectNameTv;
		private CheckBox selectCk;
		private RelativeLayout select_option_rel;
	}
	
	/**
	 * Callback fired once per tap with the option just selected.
	 */
	public interface MyOnCheckedChangeListener{
		public void onCheckedChanged(SelectOption selectOption);
	}
}
