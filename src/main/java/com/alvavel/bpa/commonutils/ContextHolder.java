package com.alvavel.bpa.commonutils;

import android.content.Context;

/**
 * 保存应用的全局Context
 * <p>
 * The application stores its context here when it starts (initial), so helpers without a
 * context of their own (file paths under getExternalFilesDir) can reach it.
 */
public class ContextHolder {
    private static Context appContext;

    public static void initial(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getContext() {
        return appContext;
    }
}
