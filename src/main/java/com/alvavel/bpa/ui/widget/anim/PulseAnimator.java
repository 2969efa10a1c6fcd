package com.alvavel.bpa.ui.widget.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 脉冲：视图放大到 1.1 倍再回到原大小
 */
public class PulseAnimator extends AnimHelper.ViewAnimator {

	@Override
	protected void prepare(AnimatorSet set, View target) {
		set.playTogether(
				ObjectAnimator.ofFloat(target, "scaleY", 1f, 1.1f, 1f),
				ObjectAnimator.ofFloat(target, "scaleX", 1f, 1.1f, 1f));
	}
}
