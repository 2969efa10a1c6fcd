package com.alvavel.bpa.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvavel.oaclient.R;

/**
 * 滑动开关：点击或把滑块拖到另一侧切换状态，状态改变时回调 OnChangedListener。
 * setChecked only sets the state; the listener hears changes made by the user.
 */
public class SlipButton extends View {

	private boolean nowChoose = false;
	private boolean onSlip = false;
	private float downX, nowX;
	private OnChangedListener changedListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public SlipButton(Context context) {
		super(context);
		init();
	}

	public SlipButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setClickable(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int w = resolveSize((int) (52 * density), widthMeasureSpec);
		int h = resolveSize((int) (30 * density), heightMeasureSpec);
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth();
		float h = getHeight();
		float knob = h - 4;
		// 滑块左端位置：拖动时跟随手指，否则停在开/关一侧
		float left;
		if (onSlip) {
			left = Math.max(2, Math.min(w - knob - 2, nowX - knob / 2));
		} else {
			left = nowChoose ? w - knob - 2 : 2;
		}
		boolean onSide = onSlip ? left + knob / 2 >= w / 2 : nowChoose;

		paint.setColor(getResources().getColor(onSide ? R.color.base_blue : R.color.gray_b8));
		rect.set(0, 0, w, h);
		canvas.drawRoundRect(rect, h / 2, h / 2, paint);

		paint.setColor(getResources().getColor(R.color.white));
		rect.set(left, 2, left + knob, 2 + knob);
		canvas.drawOval(rect, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			nowX = downX;
			break;
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			if (Math.abs(nowX - downX) > getHeight() / 4f) {
				onSlip = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (onSlip) {
				onSlip = false;
				boolean choose = event.getX() >= getWidth() / 2f;
				if (choose != nowChoose) {
					changeState(choose);
				}
			} else {
				performClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			onSlip = false;
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * 点击切换开关
	 */
	@Override
	public boolean performClick() {
		changeState(!nowChoose);
		return super.performClick();
	}

	private void changeState(boolean choose) {
		nowChoose = choose;
		invalidate();
		if (changedListener != null) {
			changedListener.OnChanged(nowChoose);
		}
	}

	public void setChecked(boolean isChecked) {
		nowChoose = isChecked;
		invalidate();
	}

	public void SetOnChangedListener(OnChangedListener l) {
		changedListener = l;
	}
}
