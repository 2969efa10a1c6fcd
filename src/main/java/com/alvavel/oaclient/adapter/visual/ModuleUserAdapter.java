/*
 * Shows a list of MailUser entries as rows with an icon, a real name and a checkbox, and keeps one
 * selected row in a map from list position to Boolean. getView binds each row and sends taps on
 * either the checkbox or the whole row layout to changeSelectOption. That method marks only the
 * tapped position true, asks the list to redraw and passes the user to the registered listener.
 * The map is either handed in by the caller, and so shared with it, or created empty by the second
 * constructor. A listener must be set before any row is tapped.
 */
package com.alvavel.oaclient.adapter.visual;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.MailUser;

import java.util.HashMap;
import java.util.List;

// 用户列表适配器
public class ModuleUserAdapter extends BaseAdapter {
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	private ViewHolder holder = null;
	private List<MailUser> usersList = null;
	/**
	 * Keys are list positions; after any tap exactly one key maps to true and all earlier keys map
	 * to false.
	 */
	private HashMap<Integer, Boolean> isSelected;

	private MyOnCheckedChangeListener myOnCheckedChangeListener;

	public ModuleUserAdapter(Context context, List<MailUser> uslist,
			HashMap<Integer, Boolean> isselect) {
		usersList = uslist;
		isSelected = isselect;
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * Sets no inflater and starts with an empty selection map; getView builds its own inflater,
	 * so rows still render.
	 */
	public ModuleUserAdapter(Context context, List<MailUser> uslist,
			boolean flag) {
		usersList = uslist;
		isSelected = new HashMap<Integer, Boolean>();
		mContext = context;
	}

	public MyOnCheckedChangeListener getMyOnCheckedChangeListener() {
		return myOnCheckedChangeListener;
	}

	public void setMyOnCheckedChangeListener(
			MyOnCheckedChangeListener myOnCheckedChangeListener) {
		this.myOnCheckedChangeListener = myOnCheckedChangeListener;
	}

	public interface MyOnCheckedChangeListener {

		public void onCheckedChanged(MailUser position);
	}

	public int getCount() {
		// A null list is shown as an empty list rather than failing.
		return usersList == null ? 0 : usersList.size();
	}

	public Object getItem(int position) {
		return usersList == null ? 0 : usersList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {
		private ImageView iconImg; // 图标
		private TextView nameTv;// 名称
		private CheckBox selectCk;// checkbox
		private String value = "-0";// 用户名
		private RelativeLayout select_user_rel;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {		
		mInflater = LayoutInflater.from(mContext);
		final MailUser us = usersList.get(position);		
		if (convertView != null && convertView.getTag() != null) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = null;
		}

		// A new row is inflated when there is no view, no holder tag, or the holder was last bound
		// to a different user name, so a recycled view is reused only for the same user.
		if ((convertView == null) || (holder == null)
				|| (us.name.equals(holder.value) == false)) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_select_user, null);
			holder.iconImg = (ImageView) convertView
					.findViewById(R.id.select_user_icon);
			holder.selectCk = (CheckBox) convertView
					.findViewById(R.id.select_user_ck);
			holder.nameTv = (TextView) convertView
					.findViewById(R.id.select_user_name);
			holder.select_user_rel = (RelativeLayout) convertView
					.findViewById(R.id.select_user_rel);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.value = us.name;
		holder.nameTv.setText(us.realName);
		holder.iconImg.setBackgroundResource(us.getIconResourceId());
		 // INVISIBLE rather than GONE keeps the checkbox's space for department rows, so names
		 // stay aligned with user rows.
		 if(!us.isdepartment){
			 holder.selectCk.setVisibility(View.VISIBLE);
		 } else{
			 holder.selectCk.setVisibility(View.INVISIBLE);
		 }
		 
		// Positions missing from the map read as unchecked, because Boolean.TRUE.equals(null) is
		// false; with an empty map the checkbox state is left as it is.
		if (isSelected != null && isSelected.size() > 0) {
			holder.selectCk.setChecked(Boolean.TRUE.equals(isSelected.get(position)));
		}
		// Listeners are set again on every bind so the captured position and user always match the
		// row now shown.
		holder.selectCk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				changeSelectOption(position,us);
			}
		});
		holder.select_user_rel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSelectOption(position,us);
			}
		});
		
		convertView.setTag(holder);
		return convertView;
	}

	public void changeSelectOption(int position, MailUser us) {	
		// Existing keys are set to false rather than removed, so the map keeps every tapped
		// position; taps on 2 then 5 leave {2=false, 5=true}.
		for (Integer pos : isSelected.keySet()) {
			 isSelected.put(pos, false);	
		}
		 isSelected.put(position, true);		
		 // Redrawing makes getView read the map again, which updates every visible checkbox.
		 notifyDataSetChanged();
		
		if(us!=null){
			myOnCheckedChangeListener.onCheckedChanged(us);
		}
	}
}
