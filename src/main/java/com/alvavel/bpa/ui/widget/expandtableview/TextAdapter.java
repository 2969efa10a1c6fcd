/*
 * Shows a list of strings as TextViews inflated from choose_item and tracks one selected row in
 * selectedPos. Every row shares one click listener, which reads the row's position from its tag,
 * stores it as the selection, redraws the list so the backgrounds move, and then reports the click
 * to the optional OnItemClickListener.
 */
package com.alvavel.bpa.ui.widget.expandtableview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvavel.oaclient.R;

import java.util.List;

/**
 * 筛选面板左侧的文字列表适配器：选中行用 selectedDrawble 作背景，其余行用 normalDrawbleId
 */
public class TextAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mListData;
	/**
	 * -1 matches no position, so no row starts highlighted.
	 */
	private int selectedPos = -1;
	private float textSize;
	private int normalDrawbleId;
	private Drawable selectedDrawble;
	private View.OnClickListener onClickListener;
	private OnItemClickListener mOnItemClickListener;

	public TextAdapter(Context context, List<String> listData, int sId, int nId) {
		mContext = context;
		mListData = listData;
		// The selected background is loaded once here and reused, while the normal background is
		// loaded again by its id for each row.
		selectedDrawble = mContext.getResources().getDrawable(sId);
		normalDrawbleId = nId;

		onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The tag set in getView holds the row's position.
				selectedPos = (Integer) view.getTag();
				notifyDataSetChanged();
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(view, selectedPos);
				}
			}
		};
	}

	/**
	 * 设置选中的行，不刷新列表
	 */
	public void setSelectedPositionNoNotify(int pos) {
		// Call notifyDataSetChanged afterwards, or the highlight changes only when rows are next
		// drawn.
		selectedPos = pos;
	}

	/**
	 * 设置列表字体大小（sp）
	 */
	public void setTextSize(float tSize) {
		textSize = tSize;
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return mListData == null ? 0 : mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view;
		if (convertView == null) {
			view = (TextView) LayoutInflater.from(mContext).inflate(R.layout.choose_item, parent, false);
		} else {
			view = (TextView) convertView;
		}
		// The tag is set on every bind because a recycled view may have shown another position.
		view.setTag(position);
		view.setText(mListData.get(position));
		// A size of 0, the default, keeps the text size from the layout.
		if (textSize > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		}
		if (selectedPos == position) {
			view.setBackgroundDrawable(selectedDrawble);
		} else {
			view.setBackgroundDrawable(mContext.getResources().getDrawable(normalDrawbleId));
		}
		view.setOnClickListener(onClickListener);
		return view;
	}

	public void setOnItemClickListener(OnItemClickListener l) {
		mOnItemClickListener = l;
	}

	/**
	 * 行点击回调
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}
}
