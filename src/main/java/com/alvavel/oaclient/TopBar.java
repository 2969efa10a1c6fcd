/*
 * A title bar view built from R.layout.topbar: the constructor reads the TopBar styleable
 * attributes for a title string and three drawables, inflates the layout, places the title in its
 * TextView and each drawable on one of three buttons, then adds the layout as its only child.
 * Callers use the getters to reach the inner buttons and title, for example to attach click
 * listeners or change the shown text.
 */
package com.alvavel.oaclient;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TopBar extends RelativeLayout {

	private String titleStr;
	private Button leftBtn;
	public TextView title;
	private Button rightBtn;
    private Button rightLeftBtn;

	private Drawable leftBackground;
	private Drawable rightBackground;
	private Drawable rightLeftBackground;

	private View mView;
	private LayoutInflater listInflater;
	private RelativeLayout topbar_rl;

	/**
	 * Two-argument constructor, so the bar can be declared in XML; every styled value must be read
	 * before a.recycle(), because the TypedArray cannot be used after it is returned.
	 */
	public TopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TopBar);
		// indices into the TopBar styleable
		titleStr = a.getString(8);
		leftBackground = a.getDrawable(1);
		rightBackground = a.getDrawable(4);
		rightLeftBackground = a.getDrawable(5);
		a.recycle();

		listInflater = LayoutInflater.from(context);
		// Inflated with a null parent, so layout_* attributes on the layout's root are ignored and
		// addView below gives it default layout parameters.
		mView = listInflater.inflate(
				R.layout.topbar, null);

		topbar_rl=(RelativeLayout)mView.findViewById(R.id.topbar_rl_layout);

		leftBtn = (Button) mView.findViewById(R.id.btn_back);
		rightBtn = (Button) mView.findViewById(R.id.right_btn);
        rightLeftBtn = (Button)mView.findViewById(R.id.rightleft_btn);
		title = (TextView) mView.findViewById(R.id.top_title);
		title.setText(titleStr);
		// An attribute that was not set yields a null drawable, which leaves that button side
		// without an icon.
		leftBtn.setCompoundDrawablesWithIntrinsicBounds(leftBackground, null, null, null);
		rightBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, rightBackground, null);
        rightLeftBtn.setCompoundDrawablesWithIntrinsicBounds(null, null, rightLeftBackground, null);
		addView(mView);
	}

	/*
	 * 属性的get/set
	 *
	 */


	public String getTitleStr() {
		return titleStr;
	}

	/**
	 * Only stores the string; the title TextView keeps the text set in the constructor, so change
	 * what is shown through getTitle().setText.
	 */
	public void setTitleStr(String titleStr) {
		this.titleStr = titleStr;
	}

	public Button getLeftBtn() {
		return leftBtn;
	}

	/**
	 * Replaces only the reference held here; the button inside the inflated layout stays where it
	 * is.
	 */
	public void setLeftBtn(Button leftBtn) {
		this.leftBtn = leftBtn;
	}

	public Button getRightBtn() {
		return rightBtn;
	}

	public void setRightBtn(Button rightBtn) {
		this.rightBtn = rightBtn;
	}

	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
	}

    public Button getRightLeftBtn() {
        return rightLeftBtn;
    }

    public void setRightLeftBtn(Button rightLeftBtn) {
        this.rightLeftBtn = rightLeftBtn;
    }
}
