package com.alvavel.oaclient.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alvavel.bpa.ui.widget.OnChangedListener;

/**
 * The slide switch of bpa.ui.widget.SlipButton, with the listener setter the settings screens call.
 */
public class SlipButton extends com.alvavel.bpa.ui.widget.SlipButton {

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnChangedListener(OnChangedListener listener) {
		SetOnChangedListener(listener);
	}
}
