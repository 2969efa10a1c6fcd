package com.alvavel.oaclient.activity;

import android.widget.AbsListView;

/**
 * 分页: when the list is scrolled to its last row, the next page is asked for with the last query.
 */
class ListScrollListener implements AbsListView.OnScrollListener {
	private final AddresserListActivity activity;

	ListScrollListener(AddresserListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1
				&& activity.pageNum < activity.pageCount) {
			activity.requestPage(activity.lastRequestParams, activity.pageNum + 1);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
