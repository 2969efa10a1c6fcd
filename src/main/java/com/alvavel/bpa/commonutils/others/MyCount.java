/*
 * Counts down on a button: each tick disables it and shows the whole seconds left, and finishing
 * enables it again with the text it had when the timer was built.
 */
package com.alvavel.bpa.commonutils.others;

import android.os.CountDownTimer;
import android.widget.Button;

/**
 * 获取验证码倒计时: the button is disabled and shows the seconds left, then gets its text back.
 */
public class MyCount extends CountDownTimer {
    private Button button;
    /**
     * Captured once in the constructor; with a null button this stays unset and every callback
     * does nothing.
     */
    private CharSequence originalText;

    public MyCount(long millisInFuture, long countDownInterval, Button button) {
        super(millisInFuture, countDownInterval);
        this.button = button;
        if (button != null) {
            originalText = button.getText();
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (button != null) {
            button.setEnabled(false);
            // Integer division truncates, so 59,999 ms left shows as 59.
            button.setText(millisUntilFinished / 1000 + "秒后重新获取");
        }
    }

    @Override
    public void onFinish() {
        if (button != null) {
            button.setEnabled(true);
            button.setText(originalText);
        }
    }
}
