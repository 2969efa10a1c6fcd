package com.alvavel.oaclient.activity.main;

import android.animation.TypeEvaluator;

/**
 * Evaluator for the menu items of AddWindow: eases out past the end value and settles back onto
 * it ("back" easing with the usual overshoot of 1.70158). setDuration gives the time scale, in ms,
 * the easing curve is computed over.
 */
public class KickBackAnimator implements TypeEvaluator<Float> {
	private final float s = 1.70158f;
	private float mDuration = 0f;

	public void setDuration(float duration) {
		mDuration = duration;
	}

	@Override
	public Float evaluate(float fraction, Float startValue, Float endValue) {
		float t = mDuration * fraction;
		float b = startValue.floatValue();
		float c = endValue.floatValue() - startValue.floatValue();
		float d = mDuration;
		return calculate(t, b, c, d);
	}

	/**
	 * Back ease-out at time t of d, starting at b and changing by c.
	 */
	private Float calculate(float t, float b, float c, float d) {
		t = t / d - 1;
		return c * (t * t * ((s + 1) * t + s) + 1) + b;
	}
}
