/*
 * Shows a schedule reminder screen built from the launching intent's title, start date and content
 * extras, then alerts the user by vibration, a ring or both, according to two stored preferences.
 * onCreate drives everything: it binds the views, fills them, reads tb_plan_shake (default true)
 * and tb_plan_ring (default false), creates only the system service or media player it needs, and
 * starts it. vibrate and playRing use the vibrator and player fields, so each must run after the
 * matching creation step in onCreate.
 */
package com.alvavel.oaclient.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alvavel.oaclient.R;
import com.alvavel.oaclient.base.MyApplication;
import com.alvavel.oaclient.util.PrefsUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日程提醒
 * 
 */
public class PromptActivity extends Activity {
    /**
     * Its click handling lives in PromptClickListener, which receives this activity.
     */
    private Button confirmButton;

    private TextView contentView;
    private TextView titleView;
    private TextView timeView;

    MediaPlayer player;
    Vibrator vibrator;

    public void initViews() {

        titleView = (TextView) findViewById(R.id.todaytask_title);
        timeView = (TextView) findViewById(R.id.todaytask_time);
        contentView = (TextView) findViewById(R.id.todaytask_content);
        confirmButton = (Button) findViewById(R.id.btn);
    }

    public void showTaskInfo() {
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String startDate = intent.getStringExtra("startdate");
        String endDate = intent.getStringExtra("enddate");
        String content = intent.getStringExtra("content");
        String timeText = "";
        
        try {
			// Both extras are expected as "yyyy-MM-dd HH:mm:ss"; if a parse fails the exception is
			// printed and timeText stays empty, so the time view shows nothing.
			Date d = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(startDate);
			Date d2 = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(endDate);
			// Only the start time is shown, rewritten with 年, 月 and 日 in place of the dashes.
			timeText = (new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss")).format(d);
			(new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss")).format(d2);
		} catch (ParseException e) {
			e.printStackTrace();
		}
        titleView.setText(title);
        timeView.setText(timeText);
        contentView.setText(content);
    }

    public void vibrate() {
        // With a repeat index of -1 the pattern plays once: wait 1000 ms, vibrate 5000 ms, pause
        // 1000 ms, vibrate 5000 ms, about 12 seconds in all.
        long[] pattern = { 1000, 5000, 1000, 5000 };
        vibrator.vibrate(pattern, -1);
    }

    public void playRing() {
        // The ring plays the raw message sound a single time.
        player.setLooping(false);
        player.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_prompt);
        initViews();
        showTaskInfo();

        boolean isShake = (Boolean) PrefsUtil.get(this,
                "tb_plan_shake", true);
        boolean isRing = (Boolean) PrefsUtil.get(this,
                "tb_plan_ring", false);
        // 震动和响铃
        if (isShake && isRing) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            player = MediaPlayer.create(this,R.raw.message);
            vibrate(); 
            playRing();
        }
        // 只震动，不响铃
        else if (isShake) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrate();
        }
        // 只响铃，不震动
        else if (isRing) {
            player = MediaPlayer.create(this,R.raw.message);
            playRing();
        }

        confirmButton.setOnClickListener(new PromptClickListener(this));
        MyApplication.getInstance().addActivity(this);
    }

}
