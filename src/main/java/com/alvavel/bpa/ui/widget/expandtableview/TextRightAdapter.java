/*
 * Shows selectable options as rows with a text label and a checkbox, and records the ticked rows
 * in a map that the owner can read or replace. Ticking a row stores an entry, and unticking
 * removes it. Each stored value copies the code that is current at the moment of ticking, so
 * setCode must be called before the user ticks rows of a group.
 */
package com.alvavel.bpa.ui.widget.expandtableview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.crm.SelectOption;

import java.util.HashMap;
import java.util.List;

public class TextRightAdapter extends BaseAdapter {
	private ViewHolder holder = null;
	private List<SelectOption> selectOptions;
	private Context mContext;
	private LayoutInflater listInflater;
	/**
	 * A key is the option name, "_" and the row position, and its presence alone marks a row as
	 * checked. For example, option "A" at row 3 with code "c" stores key "A_3" and value "c,A,"
	 * followed by the option's value.
	 */
	HashMap<String, String> state = new HashMap<String, String>(); 
	/**
	 * Prefix written into each new state value. It is changed through setCode whenever the owner
	 * switches groups.
	 */
	private String code;
	private class ViewHolder
	{
		private TextView direcotry_name;
		private CheckBox direcotry_select;
		private String name="-1";
	}
	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public HashMap<String, String> getState() {
		return state;
	}

	public void setState(HashMap<String, String> state) {
		this.state = state;
	}

	public TextRightAdapter(Context context, List<SelectOption> objects)
	{
		this.selectOptions= objects;
		this.mContext = context;
		listInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return selectOptions.size();
	}

	@Override
	public Object getItem(int position) {
		return selectOptions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final SelectOption s = selectOptions.get(position);
		// The holder is found from convertView's tag below, so this field keeps nothing between
		// calls.
		holder=null;
		if(convertView==null||convertView.getTag()==null){
			holder = null;
		}else{
			holder =(ViewHolder) convertView.getTag();
		}
		// Only reuse a recycled row that already shows the same option name
		if(convertView==null||holder==null||!holder.name.equals(s.getName())){
			holder = new ViewHolder();
			// A new row is inflated whenever the recycled one is missing, untagged or bound to
			// another name.
			convertView = listInflater.inflate(R.layout.view_item_right, null);			
			holder.direcotry_name = (TextView)convertView.findViewById(R.id.direcotry_name);
			holder.direcotry_select =(CheckBox) convertView.findViewById(R.id.direcotry_select);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		holder.name = s.getName();
		// Detach the old listener first, otherwise setChecked on a recycled row would fire it and
		// add or remove the previous option's key.
		holder.direcotry_select.setOnCheckedChangeListener(null);
		holder.direcotry_select.setChecked(state.containsKey(s.getName()+"_"+position)?true:false);
		holder.direcotry_name.setText(s.getName());
		// The listener keeps this binding's option and position, so the key it writes always
		// matches the one read above.
		holder.direcotry_select.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					state.put(s.getName()+"_"+position,code+","+s.getName()+","+s.getValue());
				}else{
					state.remove(s.getName()+"_"+position);					
				}
			}
		});
		// The holder is stored on the row so the next getView for this row can compare its name.
		convertView.setTag(holder);
		return convertView;
	}
}
