package com.alvavel.oaclient.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alvavel.bpa.commonutils.ContextHolder;
import com.alvavel.bpa.system.config.Constant;
import com.alvavel.oaclient.bean.IconModule;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: starts the libraries the screens rely on, keeps the open activities so the app
 * can be left from any screen, and holds the state shared by the main screen (last bottom tab,
 * unread count, module lists).
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    /**
     * True until the main screen has checked for a new version in this process; set back to true
     * on logout and exit.
     */
    public static boolean FIRST_CHECK_VERSION = true;

    /**
     * Tag of the bottom tab the main screen shows when it is opened again.
     */
    public int bottom_id = Constant.BOTTOM_XDD;
    /**
     * Unread message count, shown on the message tab while another tab is open.
     */
    public int xddCount = 0;
    /**
     * Modules of the quick "new" menu.
     */
    public List<IconModule> addModule = new ArrayList<IconModule>();
    /**
     * Modules of the application tab; an ArrayList because it is passed in a Bundle.
     */
    public ArrayList<IconModule> applicationModule = new ArrayList<IconModule>();
    private boolean isGrid = false;

    /**
     * Activities opened since start, finished together by exit.
     */
    public List<Activity> mList = new ArrayList<Activity>();

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ContextHolder.initial(this);
        // The map SDK must be initialised before any MapView is made.
        SDKInitializer.initialize(this);
        // Image loader with a disc cache of 50 MiB and at most 1000 files.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(1000)
                .build();
        ImageLoader.getInstance().init(config);
        // A destroyed activity leaves the list, so it holds only screens that can be finished.
        registerActivityLifecycleCallbacks(new DestroyedActivityRemover(mList));
    }

    public boolean isGrid() {
        return isGrid;
    }

    public void setGrid(boolean isGrid) {
        this.isGrid = isGrid;
    }

    public void addActivity(Activity activity) {
        if (!mList.contains(activity)) {
            mList.add(activity);
        }
    }

    /**
     * Finishes every activity in the list, which leaves the app.
     */
    public void exit() {
        List<Activity> activities = new ArrayList<Activity>(mList);
        mList.clear();
        for (Activity activity : activities) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    /**
     * Takes each destroyed activity off the given list of open activities.
     */
    public static class DestroyedActivityRemover implements ActivityLifecycleCallbacks {
        private final List<Activity> activities;

        public DestroyedActivityRemover(List<Activity> activities) {
            this.activities = activities;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    }
}
