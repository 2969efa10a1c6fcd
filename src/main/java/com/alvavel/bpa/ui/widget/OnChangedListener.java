package com.alvavel.bpa.ui.widget;

/**
 * SlipButton 开关状态改变的回调
 */
public interface OnChangedListener {
	/**
	 * @param checkState 改变后的状态，true 为打开
	 */
	void OnChanged(boolean checkState);
}
