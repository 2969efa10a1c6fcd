/*
 * Grid view that measures itself tall enough to show every item instead of scrolling.
 */
package com.alvavel.oaclient.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class MyGridView extends GridView {

	public MyGridView(Context context) {
		super(context);
	}
	
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyGridView(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs,defStyle);
		
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 以最大高度测量，显示全部条目
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		// Integer.MAX_VALUE >> 2 is 536,870,911, small enough to fit beside the mode held in a
		// MeasureSpec's top two bits.
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
	
 }
