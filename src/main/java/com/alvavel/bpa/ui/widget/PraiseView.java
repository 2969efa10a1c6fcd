/*
 * Builds a like button from a checkable image, a count and an extra text that slides upward when a
 * like is added. A tap reaches checkChange through performClick or toggle. checkChange flips the
 * image state, moves the local count by one, updates the colour and animations, and reports the
 * new state to the listener. setCheckedAndPraiseCount loads state and count from outside and
 * animates only when isFirst is true.
 */
package com.alvavel.bpa.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvavel.bpa.ui.widget.anim.AnimHelper;
import com.alvavel.bpa.ui.widget.anim.PulseAnimator;
import com.alvavel.bpa.ui.widget.anim.SlideOutUpAnimator;
import com.alvavel.oaclient.R;

/**
 * 赞视图
 */
public class PraiseView extends LinearLayout implements Checkable {
    /**
     * The image's isChecked field holds the checked state that isChecked and the listener read.
     */
    private CheckedImageView imageView;
    private TextView textView, appraiseCount;
    private OnPraisCheckedListener praiseCheckedListener;
    /**
     * Seeded by setCheckedAndPraiseCount, then changed by one on each tap.
     */
    private int pCount;

    public PraiseView(Context context) {
        super(context);
        initalize(context);
    }

    public PraiseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initalize(context);
    }

    protected void initalize(Context context) {

        setClickable(true);

        // Inflated without a parent, then added as this LinearLayout's only child.
        View view = LayoutInflater.from(context).inflate(R.layout.view_praise, null);
        imageView = (CheckedImageView) view.findViewById(R.id.checkView);
        textView = (TextView) view.findViewById(R.id.tv_add_one);
        appraiseCount = (TextView) view.findViewById(R.id.tv_praise_count);
        // Stays hidden until a like makes it visible for the slide-up animation.
        textView.setVisibility(View.GONE);

        addView(view);
    }

    @Override
    public boolean performClick() {
        checkChange();
        return super.performClick();
    }

    public void toggle() {
        checkChange();
    }

    /**
     * With isFirst false, only the colour, text and image state change. With isFirst true, the
     * pulse plays, and when checked the extra text also slides up.
     */
    public void setCheckedAndPraiseCount(boolean checked, int praiseCount, boolean isFirst) {
        this.pCount = praiseCount;
        if (checked) {
            appraiseCount.setTextColor(getResources().getColor(R.color.base_blue));
            if (isFirst) {
                textView.setVisibility(View.VISIBLE);
                AnimHelper.with(new PulseAnimator()).duration(1000).playOn(imageView);
                AnimHelper.with(new SlideOutUpAnimator()).duration(1000).playOn(textView);
            }
        } else {
            if (isFirst) {
                AnimHelper.with(new PulseAnimator()).duration(1000).playOn(imageView);
            }
            appraiseCount.setTextColor(getResources().getColor(R.color.gray_88));
        }
        // A zero count shows the fixed label instead of "0".
        appraiseCount.setText(praiseCount == 0 ? "赞" : (praiseCount + ""));
        imageView.setChecked(checked);
    }

    public void checkChange() {

        // If checked with pCount 5, it becomes unchecked and shows 4; if unchecked with 0, it
        // becomes checked and shows 1.
        if (imageView.isChecked) {
            pCount--;
            imageView.setChecked(false);
            AnimHelper.with(new PulseAnimator()).duration(1000).playOn(imageView);
            appraiseCount.setTextColor(getResources().getColor(R.color.gray_88));
        } else {
            ++pCount;
            imageView.setChecked(true);
            textView.setVisibility(View.VISIBLE);
            AnimHelper.with(new PulseAnimator()).duration(1000).playOn(imageView);
            AnimHelper.with(new SlideOutUpAnimator()).duration(1000).playOn(textView);
            appraiseCount.setTextColor(getResources().getColor(R.color.base_blue));
        }
        appraiseCount.setText(pCount == 0 ? "赞" : (pCount + ""));
        if (praiseCheckedListener != null) {
            // The listener receives the state after the flip.
            praiseCheckedListener.onPraisChecked(imageView.isChecked);
        }
    }

    /**
     * Changes only the image state; the count text and colour stay as they were.
     */
    public void setChecked(boolean checked) {
        imageView.setChecked(checked);
    }

    public boolean isChecked() {
        return imageView.isChecked;
    }

    public interface OnPraisCheckedListener {
        void onPraisChecked(boolean isChecked);
    }

    public void setOnPraisCheckedListener(OnPraisCheckedListener listener) {
        this.praiseCheckedListener = listener;
    }

}
