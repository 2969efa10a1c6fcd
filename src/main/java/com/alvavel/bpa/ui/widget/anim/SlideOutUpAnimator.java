package com.alvavel.bpa.ui.widget.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

/**
 * 向上滑出：视图一边上移自身高度一边淡出，结束时保持透明
 */
public class SlideOutUpAnimator extends AnimHelper.ViewAnimator {

	@Override
	protected void prepare(AnimatorSet set, View target) {
		set.playTogether(
				ObjectAnimator.ofFloat(target, "alpha", 1f, 0f),
				ObjectAnimator.ofFloat(target, "translationY", 0f, -target.getHeight()));
	}
}
