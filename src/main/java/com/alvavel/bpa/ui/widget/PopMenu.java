/*
 * Wraps a PopupWindow that holds a ListView whose rows come from itemList through the inner
 * adapter. addItems appends rows and setSelectPosition moves the highlight; both tell the adapter
 * to redraw. showAsDropDown places the window under an anchor view, and a row tap passes the row
 * index to the listener.
 */
package com.alvavel.bpa.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvavel.oaclient.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 标题下拉菜单：在锚点视图下方弹出一列选项，当前选中项高亮。
 * Tapping an item closes the menu before the listener runs.
 */
public class PopMenu {

	private Context context;
	private ArrayList<String> itemList;
	private PopupWindow popupWindow;
	private ListView listView;
	private PopAdapter adapter;
	private OnItemClickListener listener;
	/**
	 * -1 highlights no row, and so does any index outside the list.
	 */
	private int selectPosition = -1;

	public PopMenu(Context context) {
		this.context = context;
		itemList = new ArrayList<String>();

		View view = LayoutInflater.from(context).inflate(R.layout.popmenu, null);
		listView = (ListView) view.findViewById(R.id.listView);
		adapter = new PopAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				if (listener != null) {
					listener.onItemClick(position);
				}
			}
		});

		// The width is fixed by the popmenu_width dimension, while the height follows the rows.
		popupWindow = new PopupWindow(view,
				context.getResources().getDimensionPixelSize(R.dimen.popmenu_width),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// 必须设置背景，点击外部和返回键才能关闭菜单
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// Being focusable lets the back key reach the window, and being outside-touchable lets a
		// tap elsewhere close it.
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void addItems(String[] items) {
		// Always appends; calling it again with the same array duplicates the rows, and nothing
		// here removes items.
		itemList.addAll(Arrays.asList(items));
		adapter.notifyDataSetChanged();
	}

	/**
	 * 设置高亮的选项
	 */
	public void setSelectPosition(int position) {
		selectPosition = position;
		adapter.notifyDataSetChanged();
	}

	/**
	 * 在 parent 下方居中弹出
	 */
	public void showAsDropDown(View parent) {
		// This centres the menu under the anchor: a 300px anchor and a 200px menu give xoff 50,
		// while an anchor narrower than the menu gives a negative offset that shifts the menu
		// left.
		int xoff = (parent.getWidth() - popupWindow.getWidth()) / 2;
		popupWindow.showAsDropDown(parent, xoff,
				context.getResources().getDimensionPixelSize(R.dimen.popmenu_yoff));
		popupWindow.update();
	}

	public void dismiss() {
		popupWindow.dismiss();
	}

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	private final class PopAdapter extends BaseAdapter {

		private ColorStateList normalTextColor;

		@Override
		public int getCount() {
			return itemList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Passing the parent with false applies the row layout's own size attributes
				// without attaching the row.
				convertView = LayoutInflater.from(context).inflate(R.layout.pomenu_item, parent, false);
			}
			TextView textView = (TextView) convertView.findViewById(R.id.textView);
			// The colour list is saved once, from the first row bound, so rows that are reused
			// after being highlighted can get their normal colour back.
			if (normalTextColor == null) {
				normalTextColor = textView.getTextColors();
			}
			textView.setText(itemList.get(position));
			// The row background (bg_pop_item) follows the selected state.
			boolean selected = position == selectPosition;
			// The selected state drives the row's state-list background.
			convertView.setSelected(selected);
			if (selected) {
				textView.setTextColor(context.getResources().getColor(R.color.pop_blue));
			} else {
				// Needed because a recycled row may still carry the blue from an earlier
				// highlight.
				textView.setTextColor(normalTextColor);
			}
			return convertView;
		}
	}
}
