package com.alvavel.oaclient.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.alvavel.bpa.db.BaseDatabaseHelper;
import com.alvavel.oaclient.receiver.NoticeMessageReceiver;
import com.j256.ormlite.android.apptools.OrmLiteBaseActivity;

/**
 * Base for screens that keep data in the local database: getHelper gives the BaseDatabaseHelper,
 * opened with the screen and released when it is destroyed. Otherwise it behaves like
 * BaseActivity: portrait only, registered with the application instance, listening for notice
 * broadcasts while in the foreground.
 */
public class BaseOrmLiteActivity extends OrmLiteBaseActivity<BaseDatabaseHelper> implements View.OnClickListener {
    private NoticeMessageReceiver noticeMessageReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        MyApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        noticeMessageReceiver = NoticeMessageReceiver.register(this);
    }

    @Override
    protected void onPause() {
        this.unregisterReceiver(noticeMessageReceiver);
        super.onPause();
    }

    @Override
    public void onClick(View view) {

    }
}
