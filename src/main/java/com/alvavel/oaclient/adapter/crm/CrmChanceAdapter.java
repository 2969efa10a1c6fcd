/*
 * Shows CRM opportunities, each row with an optional single-choice checkbox. Selection lives in a
 * static map from list position to checked state that every instance of this adapter shares. A
 * checkbox click clears all entries, toggles the clicked one, reports a newly selected Chance
 * through MyCheckedChangeListener and redraws the list. isShow decides whether the checkboxes
 * appear at all.
 */
package com.alvavel.oaclient.adapter.crm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.alvavel.bpa.commonutils.others.StrUtil;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.crm.Chance;

import java.util.HashMap;
import java.util.List;

public class CrmChanceAdapter extends BaseAdapter {
	private Context mContext;
	private List<Chance> chances;
	private LayoutInflater listInflater; 
	private ViewHolder holder = null;
	private boolean isShow = true;
	/**
	 * Keyed by list position rather than chance id, and static, so entries outlive any one
	 * adapter; callers fill it through getSelectedMap.
	 */
	private static HashMap<Integer, Boolean> selectedMap = new HashMap<Integer, Boolean>();
	private MyCheckedChangeListener myCheckedChangeListener;
	
	public CrmChanceAdapter(Context mContext, List<Chance> chances) {
		this.chances = chances;
		this.mContext = mContext;
		//得到LayoutInflater对象  用来把自定义的布局转换成View
		listInflater = LayoutInflater.from(mContext);
	}
	
	/**
	 * Must be set before any checkbox can select a row, because the click handler calls it
	 * unconditionally when a row becomes selected.
	 */
	public void setMyCheckedChangeListener(MyCheckedChangeListener myCheckedChangeListener) {
		this.myCheckedChangeListener = myCheckedChangeListener;
	}
	
	public boolean isShow() {
		return isShow;
	}

	public void setIsShow(boolean isShow) {
		this.isShow = isShow;
	}

	public static HashMap<Integer, Boolean> getSelectedMap() {
		return selectedMap;
	}
	
	public static void setSelectedMap(HashMap<Integer, Boolean> selectedMap) {
	}

	@Override
	public int getCount() {
		return chances.size();
	}

	@Override
	public Object getItem(int arg0) {
		return chances.get(arg0);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Chance chance = chances.get(position);
		if (convertView != null) {
			if (convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				holder = null;
			}
		} else {
			holder = null;
		}

		// 第一次加载或者没有缓存
		if (convertView == null || holder == null || chance.getId() != holder.getChanceId()) {
			// Runs for a missing row, a row without a holder, or one last bound to another chance
			// id.
			holder = new ViewHolder();
			convertView = listInflater.inflate(R.layout.item_crm_chance, null);
			holder.chanceName = (TextView) convertView
					.findViewById(R.id.chanceName);
			holder.cusName = (TextView) convertView
					.findViewById(R.id.cusName);
			holder.expectPrice = (TextView) convertView
					.findViewById(R.id.expectPrice);
			holder.chance_check = (CheckBox) convertView.findViewById(R.id.crm_chance_ck);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The stored id is what the reuse check compares on the next call.
		holder.setChanceId(chance.getId());
		
		// 设置CheckBox是否显示
		if (isShow) {
			holder.chance_check.setVisibility(View.VISIBLE);
			// 初始化选择情况
			if(selectedMap.containsKey(position)) {
				holder.chance_check.setChecked(selectedMap.get(position));
			}
			
			holder.chance_check.setOnClickListener(new View.OnClickListener() {
				// The stored state is unboxed, so the map needs an entry for this position before
				// the click.
				public void onClick(View v) {
					// 当前选择状态
					boolean currentState  = selectedMap.get(position);
					// 把map中的数据都设为false
					// 为了实现单选效果--一次只能选择一个
					for(Integer key : selectedMap.keySet()) {
						selectedMap.put(key, false);
					}
					// Example: with {0:true, 1:false}, tapping 1 gives {0:false, 1:true} and
					// reports chance 1; tapping 1 again gives {0:false, 1:false} and reports
					// nothing.
					selectedMap.put(position, !currentState);
					// 得到了选择的机会
					if (selectedMap.get(position)) {
						myCheckedChangeListener.getChooseChance(chance);						
					} 
					// Redrawing makes the other rows show their cleared checkboxes.
					notifyDataSetChanged();
				}
			});

		} else {
			// With isShow false the checkbox is hidden and no click handler is attached.
			holder.chance_check.setVisibility(View.GONE);
		}
		
		holder.chanceName.setText(StrUtil.getNullStr(chance.getChanceName()));
		// getCustomer() is dereferenced, so every Chance needs a customer; the expected price is
		// shown with String.valueOf.
		holder.cusName.setText(chance.getCustomer().getName());
		holder.expectPrice.setText(String.valueOf(chance.getExpectPrice()));

		// 配置好数据以后，把数据和视图绑定在一起，方便下次重用
		convertView.setTag(holder);

		return convertView;
	}

	private class ViewHolder {
		private TextView chanceName;
		private TextView cusName;
		private TextView expectPrice;
		private long chanceId;
		private CheckBox chance_check;
		public long getChanceId() {
			return chanceId;
		}
		public void setChanceId(long chanceId) {
			this.chanceId = chanceId;
		}
	}
	
	public interface MyCheckedChangeListener {
		public void getChooseChance(Chance chance);
	}
}
