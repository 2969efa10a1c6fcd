package com.alvavel.bpa.ui.widget.crmlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alvavel.oaclient.R;

/**
 * 带下拉头部（refresh_head）的列表。The header is the first row, so adapter rows start at list
 * position 1 and the first adapter row is child 1 when the list is at its top. Its callers use
 * no refresh, so the header stays folded away (a top padding of minus its height).
 */
public class PullToRefreshListView extends ListView {

	private LinearLayout headView;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setCacheColorHint(context.getResources().getColor(R.color.transparent));
		headView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.refresh_head, null);
		View content = headView.findViewById(R.id.head_contentLayout);
		content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		headView.setPadding(0, -content.getMeasuredHeight(), 0, 0);
		addHeaderView(headView, null, false);
	}
}
