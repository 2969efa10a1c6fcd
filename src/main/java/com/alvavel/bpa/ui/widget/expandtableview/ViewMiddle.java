/*
 * Builds a two-pane chooser: the left list shows one heading per Column, and the right list shows
 * that column's options with checkboxes. Tapping a heading refills the right pane's shared list in
 * place and hands the column's code to the right adapter. Confirm passes the right adapter's state
 * map to the MonClickListener. Cancel swaps in an empty map, redraws the right pane and calls
 * clearClick. Because both buttons call the listener directly, setMonClickListener must run before
 * either is pressed.
 */
package com.alvavel.bpa.ui.widget.expandtableview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.crm.Column;
import com.alvavel.oaclient.bean.crm.SelectOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class ViewMiddle extends LinearLayout implements ViewBaseAction {

	private ListView regionListView;
	private ListView plateListView;
	private ArrayList<String> groups = new ArrayList<String>();
	/**
	 * This is the same list object given to TextRightAdapter, so clearing and refilling it and
	 * then notifying redraws the right pane without a new adapter.
	 */
	private List<SelectOption> childrenItem = new ArrayList<SelectOption>();
	/**
	 * Keyed by column index. Each entry holds that column's options in order.
	 */
	private SparseArray<LinkedList<SelectOption>> children = new SparseArray<LinkedList<SelectOption>>();
	private TextAdapter earaListViewAdapter;
	private TextRightAdapter plateListViewAdapter;
	/**
	 * Left at 0 throughout this class, so the first column is the one preselected and loaded.
	 */
	private int tEaraPosition = 0;
	private int tBlockPosition = 0;
	private Button confirmBtn;
	private Button cancleBtn;
	private MonClickListener mOnClickListener;
	public Button getConfirmBtn() {
		return confirmBtn;
	}

	public Button getCancleBtn() {
		return cancleBtn;
	}

	private List<Column> columns = new ArrayList<Column>();

	/**
	 * columns is assigned before init because init reads it to build the headings and option
	 * lists.
	 */
	public ViewMiddle(Context context, List<Column> columns) {
		super(context);
		this.columns = columns;
		init(context);
	}

	/**
	 * This constructor leaves columns as the empty list, so both panes start with no rows.
	 */
	public ViewMiddle(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_region, this, true);
		confirmBtn = (Button)findViewById(R.id.expand_confirm);
		confirmBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The live map is passed, not a copy, so later ticks keep changing the map the
				// listener received.
				HashMap<String, String> data = plateListViewAdapter.getState();
				mOnClickListener.confirmClick(data);
			}
		});
		cancleBtn = (Button)findViewById(R.id.expand_cancle);
		cancleBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				HashMap<String, String> data = new HashMap<>();
				// A new map is set instead of clearing the old one, so a map handed out earlier by
				// confirm keeps its entries. notifyDataSetChanged then redraws every checkbox as
				// unchecked.
				plateListViewAdapter.setState(data);
				plateListViewAdapter.notifyDataSetChanged();
				mOnClickListener.clearClick();
			}
		});
		regionListView = (ListView) findViewById(R.id.listView);
		plateListView = (ListView) findViewById(R.id.listView2);
		this.setBackgroundDrawable(getResources().getDrawable(R.drawable.choosearea_bg_right));
		// For example, two columns whose second has three options give two headings, and
		// children.get(1) holds three options.
		for (int i = 0; i < this.columns.size(); i++) {
			this.groups.add(this.columns.get(i).getDirecotry());
			LinkedList<SelectOption> mlist = new LinkedList<SelectOption>();
			for (int j = 0; j < this.columns.get(i).getTowDirectorys().size(); j++) {
				mlist.add(this.columns.get(i).getTowDirectorys().get(j));
			}
			children.put(i, mlist);
		}
		earaListViewAdapter = new TextAdapter(context, groups,
				R.drawable.choose_item_selected,
				R.drawable.choose_eara_item_selector);
		earaListViewAdapter.setTextSize(14);// 设置ListView字体大小
		earaListViewAdapter.setSelectedPositionNoNotify(tEaraPosition);
		regionListView.setAdapter(earaListViewAdapter);
		earaListViewAdapter
				.setOnItemClickListener(new TextAdapter.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int position) {
						// Ignores taps on positions with no option list.
						if (position < children.size()) {							
							childrenItem.clear();
							// The state map is not reset here. A row shows as checked whenever its
							// name and row position match a stored key, whichever group stored it.
							childrenItem.addAll(children.get(position));
							plateListViewAdapter.setCode(columns.get(position).getCode());
							plateListViewAdapter.notifyDataSetChanged();
						}						
					}
				});
		// Both this guard and the next one keep an empty columns list from causing an index error.
		if (tEaraPosition < children.size()) {
			childrenItem.addAll(children.get(tEaraPosition));
		}
		// This is created after the click listener is registered. The listener reads the field
		// only when a tap happens, and by then the field is assigned.
		plateListViewAdapter = new TextRightAdapter(context, childrenItem);
		if (tEaraPosition < columns.size()) {
			plateListViewAdapter.setCode(columns.get(tEaraPosition).getCode());
		}
		plateListView.setAdapter(plateListViewAdapter);

	}

	@Override
	public void show() {

	}

	@Override
	public void hide() {

	}

	public void setDefaultSelect() {
		regionListView.setSelection(tEaraPosition);
		plateListView.setSelection(tBlockPosition);
	}

	public interface MonClickListener{
		public void confirmClick(HashMap<String, String> result);
		public void clearClick();
	}
	public void setMonClickListener(MonClickListener mOnClickListener){
		this.mOnClickListener = mOnClickListener;
	}
	public interface OnSelectListener {

		public void getValue(HashMap<String, String> result);

	}

	private OnSelectListener mOnSelectListener;

	public void setOnSelectListener(OnSelectListener onSelectListener) {
		this.mOnSelectListener = onSelectListener;
	}
}
