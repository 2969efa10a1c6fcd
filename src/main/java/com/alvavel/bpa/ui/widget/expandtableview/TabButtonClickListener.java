/*
 * Shared click handler for the tab ToggleButtons of an ExpandTabView: it writes the view's
 * toggleButton and currentIndex fields directly, then calls toggle() and then the optional
 * ButtonClickListener.
 */
package com.alvavel.bpa.ui.widget.expandtableview;

import android.view.View;
import android.widget.ToggleButton;

/**
 * 标签按钮点击：记下当前标签，取消其他标签的选中状态，然后展开或收起弹出内容
 */
class TabButtonClickListener implements View.OnClickListener {

	private final ExpandTabView expandTabView;

	TabButtonClickListener(ExpandTabView expandTabView) {
		this.expandTabView = expandTabView;
	}

	@Override
	public void onClick(View v) {
		ToggleButton clicked = (ToggleButton) v;
		// A different tab clicked earlier is unchecked, so at most one tab shows as checked.
		if (expandTabView.toggleButton != null && expandTabView.toggleButton != clicked) {
			expandTabView.toggleButton.setChecked(false);
		}
		expandTabView.toggleButton = clicked;
		// Each tab's tag must be an Integer index, or this cast throws.
		expandTabView.currentIndex = (Integer) clicked.getTag();
		expandTabView.toggle();
		if (expandTabView.listener != null) {
			expandTabView.listener.onButtonClick(expandTabView.currentIndex);
		}
	}
}
