/*
 * Keeps the ExpandTabView it was built with; any click on the view it listens to calls that view's
 * dismissPopup().
 */
package com.alvavel.bpa.ui.widget.expandtableview;

import android.view.View;

/**
 * 点击弹出内容以外的空白区域时收起弹出框
 */
class ContentClickListener implements View.OnClickListener {

	private final ExpandTabView expandTabView;

	ContentClickListener(ExpandTabView expandTabView) {
		this.expandTabView = expandTabView;
	}

	@Override
	public void onClick(View v) {
		expandTabView.dismissPopup();
	}
}
