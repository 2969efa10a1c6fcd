package com.alvavel.bpa.ui.widget.expandtableview;

/**
 * ExpandTabView 的标签点击回调，index 为被点击标签的序号（其 tag）
 */
public interface ButtonClickListener {
	void onButtonClick(int index);
}
