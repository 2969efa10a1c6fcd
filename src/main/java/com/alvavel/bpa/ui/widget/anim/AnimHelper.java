package com.alvavel.bpa.ui.widget.anim;

import android.animation.AnimatorSet;
import android.view.View;

/**
 * 视图动画入口：AnimHelper.with(new PulseAnimator()).duration(1000).playOn(view)
 */
public class AnimHelper {

	private final ViewAnimator animator;
	private long duration = ViewAnimator.DURATION;

	private AnimHelper(ViewAnimator animator) {
		this.animator = animator;
	}

	public static AnimHelper with(ViewAnimator animator) {
		return new AnimHelper(animator);
	}

	public AnimHelper duration(long duration) {
		this.duration = duration;
		return this;
	}

	/**
	 * Starts the animation on target and returns the running animator, so a caller may cancel it.
	 */
	public AnimatorSet playOn(View target) {
		return animator.play(target, duration);
	}

	/**
	 * 各动画的公共基类：子类在 prepare 中把属性动画加入 AnimatorSet
	 */
	public static abstract class ViewAnimator {

		public static final long DURATION = 1000;

		protected abstract void prepare(AnimatorSet set, View target);

		AnimatorSet play(View target, long duration) {
			AnimatorSet set = new AnimatorSet();
			prepare(set, target);
			set.setDuration(duration);
			set.start();
			return set;
		}
	}
}
