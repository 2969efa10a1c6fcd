package com.alvavel.bpa.ui.widget.expandtableview;

/**
 * 弹出内容视图的显示/隐藏回调：ExpandTabView 打开弹出框前调用 show()，关闭后调用 hide()
 */
public interface ViewBaseAction {

	/**
	 * 菜单显示时调用
	 */
	void show();

	/**
	 * 菜单隐藏时调用
	 */
	void hide();
}
