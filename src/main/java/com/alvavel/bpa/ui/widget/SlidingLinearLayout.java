package com.alvavel.bpa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 列表页的数据区容器（与"暂无数据"区互相切换显示）。
 * Callers only inflate it from layouts and switch its visibility, so it adds nothing to
 * LinearLayout.
 */
public class SlidingLinearLayout extends LinearLayout {

	public SlidingLinearLayout(Context context) {
		super(context);
	}

	public SlidingLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
