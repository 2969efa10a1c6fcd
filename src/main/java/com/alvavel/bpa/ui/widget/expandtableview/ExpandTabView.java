/*
 * Builds a horizontal bar of toggle buttons, each paired with a content view that one shared
 * PopupWindow drops down below the bar. setValue rebuilds the tabs by calling addTab once per
 * title and view pair. addTab wraps each view in a RelativeLayout kept in contentViews at the same
 * index as its button in tabButtons. toggle() opens, switches or closes the popup from the state
 * of toggleButton and currentIndex, which must both be set before it runs. Content views that
 * implement ViewBaseAction get show() or hide() as the popup opens or closes.
 */
package com.alvavel.bpa.ui.widget.expandtableview;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alvavel.oaclient.R;

import java.util.ArrayList;

/**
 * 带下拉弹出内容的标签栏
 */
public class ExpandTabView extends LinearLayout implements
		PopupWindow.OnDismissListener {

	private Context context;

	/**
	 * One popup serves every tab; toggle() builds it lazily and setValue resets it to null so the
	 * next toggle builds it on the new wrappers.
	 */
	private PopupWindow popupWindow;

	private ArrayList<String> titles = new ArrayList<String>();

	private ArrayList<RelativeLayout> contentViews = new ArrayList<RelativeLayout>();

	private ArrayList<ToggleButton> tabButtons = new ArrayList<ToggleButton>();

	private final int mode = 0;

	// 屏幕宽度
	private int screenWidth;

	// popupview高度
	private int popupHeight;

	/**
	 * Always the button added last; setTitle writes to it.
	 */
	private ToggleButton tabButton;

	/**
	 * The button whose checked state toggle() reads.
	 */
	ToggleButton toggleButton;

	/**
	 * Index in contentViews of the tab that toggle(), showContent and hideContent act on.
	 */
	int currentIndex;

	public ExpandTabView(Context context) {
		super(context);
		initDisplay(context);
	}

	public ExpandTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDisplay(context);
	}

	// 读取屏幕尺寸并设置水平方向
	@SuppressWarnings("deprecation")
	private void initDisplay(Context context) {
		this.context = context;
		// The cast throws ClassCastException unless the view is created with an Activity context.
		screenWidth = ((Activity) this.context).getWindowManager()
				.getDefaultDisplay().getWidth();
		// A 1920 px screen gives 2120, and addTab sizes each content at half of that, 1060.
		popupHeight = ((Activity) this.context).getWindowManager()
		.getDefaultDisplay().getHeight()+200;
		setOrientation(HORIZONTAL);
	}

	/**
	 * 处理展开关闭事件
	 */
	final void toggle() {
		if (popupWindow == null) {
			popupWindow = new PopupWindow(contentViews.get(currentIndex),
					screenWidth,
					popupHeight);
			popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
			popupWindow.setFocusable(false);
			popupWindow.setOutsideTouchable(true);
		}

		// Checked while already showing means another tab was picked with the popup open.
		if (toggleButton.isChecked()) {
			if (!popupWindow.isShowing()) {
				showContent(currentIndex);
			} else {
				View shownView = ((RelativeLayout) popupWindow.getContentView()).getChildAt(0);
				// Set only here, so onDismiss reopens the popup with the new tab's content, while
				// other dismissals leave it closed.
				popupWindow.setOnDismissListener(this);
				popupWindow.dismiss();
				// shownView is the previous tab's content, taken before dismissal.
				if (shownView instanceof ViewBaseAction) {
					((ViewBaseAction) shownView).hide();
				}
			}
		} else {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
				hideContent();
			}
		}
	}

	/**
	 * 显示popupWindow
	 * 
	 * @param index
	 */
	private void showContent(int index) {
		// Reads currentIndex, not index; every caller passes currentIndex, so both pick the same
		// tab.
		View view = contentViews.get(currentIndex).getChildAt(0);
		if (view instanceof ViewBaseAction) {
			((ViewBaseAction) view).show();
		}

		if (popupWindow.getContentView() != contentViews.get(index)) {
			popupWindow.setContentView(contentViews.get(index));
		}
		popupWindow.showAsDropDown(this, 0, 0);

	}

	/**
	 * 隐藏PopupWindow
	 */
	private void hideContent() {
		View view = contentViews.get(currentIndex).getChildAt(0);
		if (view instanceof ViewBaseAction) {
			ViewBaseAction tabContent = (ViewBaseAction) view;
			tabContent.hide();

		}

	}

	/**
	 * 添加ToggleButton和ContentView
	 * 
	 * @param titles
	 * @param viewList
	 */
	public void addTab(ArrayList<String> titles, ArrayList<View> viewList) {
		if (context != null) {
			LayoutInflater layoutInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Only the first title and first view are used; setValue passes one-item lists.
			this.titles = titles;
			RelativeLayout contentLayout = new RelativeLayout(context);
			int height = (int) (popupHeight*0.5);
			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, height);

			params2.leftMargin = 10;
			params2.rightMargin = 10;
			contentLayout.addView(viewList.get(0), params2);

			contentViews.add(contentLayout);
			contentLayout.setTag(0);

			// ToggleButton
			tabButton = (ToggleButton) layoutInflater.inflate(
					R.layout.toggle_button, this, false);
			addView(tabButton);
			TextView textView =new TextView(context);
			textView.setBackgroundResource(R.drawable.choosebar_line);
			// A 2 px divider follows the button only when viewList holds more than one view.
			if (viewList.size() - 1 > 0) {
				addView(textView,new LayoutParams(2,LayoutParams.MATCH_PARENT));
			}
			tabButtons.add(tabButton);
			tabButton.setTag(0);
			tabButton.setText(this.titles.get(0));
			contentLayout.setOnClickListener(new ContentClickListener(this));
			
			contentLayout.setBackgroundColor(context.getResources().getColor(R.color.popup_main_background));
			tabButton.setOnClickListener(new TabButtonClickListener(this));
		}
	}

	/**
	 * 设置标签及其弹出内容：每个标题对应一个内容视图，第 i 个标签的 tag 为 i。
	 * A later call replaces the tabs set before (a title without a view, or a view without a
	 * title, is left out).
	 */
	public void setValue(ArrayList<String> textArray, ArrayList<View> viewArray) {
		dismissPopup();
		for (RelativeLayout contentLayout : contentViews) {
			// Detaches each view from its old wrapper; Android throws IllegalStateException when a
			// view that still has a parent is added elsewhere.
			contentLayout.removeAllViews();
		}
		contentViews.clear();
		tabButtons.clear();
		removeAllViews();
		popupWindow = null;
		toggleButton = null;
		currentIndex = 0;
		// Stops at the shorter list: three titles and two views give two tabs.
		for (int i = 0; i < textArray.size() && i < viewArray.size(); i++) {
			ArrayList<String> title = new ArrayList<String>();
			title.add(textArray.get(i));
			ArrayList<View> view = new ArrayList<View>();
			view.add(viewArray.get(i));
			addTab(title, view);
			tabButtons.get(tabButtons.size() - 1).setTag(i);
			contentViews.get(contentViews.size() - 1).setTag(i);
		}
		this.titles = textArray;
	}

	/**
	 * 返回键：关闭已显示的弹出内容
	 */
	public boolean onPressBack() {
		// True when a popup was closed, so the caller can consume the back press.
		return dismissPopup();
	}

	/**
	 * 如果菜单已经被显示，则隐藏
	 * 
	 * @return boolean
	 */
	public boolean dismissPopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
			hideContent();
			if (toggleButton != null) {
				// Unchecking keeps the button in step, so its next click opens the popup again.
				toggleButton.setChecked(false);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onDismiss() {
		showContent(currentIndex);
		// Clearing the listener keeps later dismissals from reopening the popup.
		popupWindow.setOnDismissListener(null);

	}

	ButtonClickListener listener;

	public void setOnButtonClickListener(ButtonClickListener listener) {
		this.listener = listener;

	}

	public void setTitle(String title) {
		// Before any tab is added tabButton is null and this throws NullPointerException.
		tabButton.setText(title);
	}

}
