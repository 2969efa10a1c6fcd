/*
 * Binds a list of XddDept entries to rows that show the department name, a has-children marker and
 * a checkbox. Checked rows are tracked in a static position-to-Boolean map that every instance of
 * this adapter shares. The constructor resets that map to false for each position, so building a
 * new adapter discards earlier choices. A checkbox click updates the map, clearing all other
 * entries first when Constant.SINGLE_SELECTION_DEPT is set, then rebuilds the list of checked
 * departments, passes it to MyCheckedChangeListener and redraws. The listener must be set before
 * the first click.
 */
package com.alvavel.oaclient.adapter.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.XddDept;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChooseDeptAdapter extends BaseAdapter {

	private MyCheckedChangeListener myCheckedChangeListener;

	private Context mContext;
	private List<XddDept> dpets;// 原始数据列表
	private ViewHolder holder = null;
	private LayoutInflater listInflater;
	/**
	 * Keyed by row position rather than department code, so entries only line up with the current
	 * dpets list; being static, it outlives any one adapter.
	 */
	private static HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();

	public static HashMap<Integer, Boolean> getSelectedMap() {
		return selectedMap;
	}

	public static void setSelectedMap(HashMap<Integer, Boolean> ismap) {

	}

	public void setMyCheckedChangeListener(
			MyCheckedChangeListener myCheckedChangeListener) {
		this.myCheckedChangeListener = myCheckedChangeListener;
	}

	public interface MyCheckedChangeListener {
		void getChooseDepts(List<XddDept> chooseDepts);
	}

	public ChooseDeptAdapter(Context mContext, List<XddDept> dpets) {
		this.mContext = mContext;
		this.dpets = dpets;
		initDate();
		listInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Empties the shared map, then seeds one false entry per position, e.g. three departments give
	 * {0=false, 1=false, 2=false}; a null or empty list leaves the map empty.
	 */
	private void initDate() {
		if (getSelectedMap() != null && getSelectedMap().size() > 0) {
			getSelectedMap().clear();

		}
		if (dpets != null && dpets.size() > 0) {
			for (int i = 0; i < dpets.size(); i++) {
				getSelectedMap().put(i, false);
			}
		}

	}

	@Override
	public int getCount() {
		return dpets.size();
	}

	@Override
	public Object getItem(int arg0) {
		return dpets.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final XddDept dept = dpets.get(position);
		holder = (convertView != null && convertView.getTag() != null) ? (ViewHolder) convertView
				.getTag() : null;
		// A recycled view is reused only if its holder was last bound to the same department code;
		// otherwise a fresh row is inflated.
		if (convertView == null || holder == null
				|| !dept.getDeptcode().equals(holder.id)) {
			holder = new ViewHolder();
			convertView = listInflater
					.inflate(R.layout.item_choosedept, null);
			holder.dpet_name_tv = (TextView) convertView
					.findViewById(R.id.dpet_name_tv);
			holder.dept_head_portrait = (ImageView) convertView
					.findViewById(R.id.dept_head_portrait);
			holder.has_child_iv = (ImageView) convertView
					.findViewById(R.id.has_child_iv);
			holder.choose_dept_ck = (CheckBox) convertView
					.findViewById(R.id.choose_dept_ck);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A position with no map entry keeps whatever checked state the view already had.
		if (selectedMap.containsKey(position)) {
			holder.choose_dept_ck.setChecked(selectedMap.get(position));
		}
		// Reattached on every bind so the captured position always matches the row being shown.
		holder.choose_dept_ck.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Reads the state before single-selection mode clears every entry. A position
				// with no entry in the map counts as unchecked.
				boolean a = !Boolean.TRUE.equals(getSelectedMap().get(position));
				// 单选模式下先取消其它选中项
				if (Constant.SINGLE_SELECTION_DEPT) {
					Set<Integer> keys = getSelectedMap().keySet();
					for (Integer key : keys) {

						getSelectedMap().put(key, false);
					}
				}
				// Example in single mode with row 1 checked: clicking row 2 sets every entry
				// false, then 2 to true; clicking row 1 instead sets all false, then 1 to false,
				// leaving nothing checked.
				getSelectedMap().put(position, a);

				List<XddDept> chooseDepts = new ArrayList<XddDept>();
				Set<Map.Entry<Integer, Boolean>> set = getSelectedMap()
						.entrySet();
				for (Iterator<Map.Entry<Integer, Boolean>> it = set.iterator(); it
						.hasNext();) {
					Map.Entry<Integer, Boolean> entry = (Map.Entry<Integer, Boolean>) it
							.next();

					boolean isChecked = entry.getValue();
					Integer p = entry.getKey();

					if (isChecked) {
						chooseDepts.add(dpets.get(p));
					}
				}
				// The list is built from the whole map, not just the clicked row, so the listener
				// always receives the full current selection.
				myCheckedChangeListener.getChooseDepts(chooseDepts);

				// Redrawing reapplies the map to every visible checkbox, which is how other rows
				// lose their tick in single-selection mode.
				ChooseDeptAdapter.this.notifyDataSetChanged();
			}
		});

		// Recorded so the reuse test above can match this view to its department on the next bind.
		holder.id = dept.getDeptcode();
		holder.dpet_name_tv
				.setText(StrUtil.getNullStr(dept.getDeptName()));
		if (dept.isHasChild()) {
			holder.has_child_iv.setVisibility(View.VISIBLE);
		} else {
			holder.has_child_iv.setVisibility(View.GONE);
		}
		convertView.setTag(holder);
		return convertView;
	}

	/**
	 * Holds one row's views plus the department code it was last bound to, which stays "-1" until
	 * the first bind.
	 */
	public class ViewHolder {
		private TextView dpet_name_tv;// 部门名称
		private ImageView dept_head_portrait;// 部门头像
		private ImageView has_child_iv;// 是否有子部门
		private CheckBox choose_dept_ck;// 是否选中
		private String id = "-1";
	}

}
