/*
 * Image view whose icon follows a checked flag. setChecked updates the public isChecked field and
 * the drawable together, and both constructors start unchecked; assigning isChecked directly
 * changes the flag but not the image.
 */
package com.alvavel.bpa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alvavel.oaclient.R;

/**
 * 赞图标：选中显示 praise_yes，未选中显示 praise_no。PraiseView 直接读 isChecked 字段。
 */
public class CheckedImageView extends ImageView {

	public boolean isChecked;

	public CheckedImageView(Context context) {
		super(context);
		setChecked(false);
	}

	public CheckedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setChecked(false);
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
		setImageResource(checked ? R.drawable.praise_yes : R.drawable.praise_no);
	}
}
