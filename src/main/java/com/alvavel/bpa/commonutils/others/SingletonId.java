/*
 * Hands out stable view ids for string keys from one process-wide instance, creating each id on
 * its first request.
 */
package com.alvavel.bpa.commonutils.others;

import android.view.View;

import java.util.HashMap;
import java.util.Map;

/**
 * 动态控件ID: the same key always gives the same view id, different keys different ids.
 */
public class SingletonId {
    private static SingletonId instance;
    private final Map<String, Integer> ids = new HashMap<String, Integer>();

    private SingletonId() {
    }

    public static synchronized SingletonId getInstance() {
        if (instance == null) {
            instance = new SingletonId();
        }
        return instance;
    }

    public synchronized int getIdByRule(String key) {
        Integer id = ids.get(key);
        if (id == null) {
            // generateViewId yields ids that do not collide with build-time resource ids; both
            // methods are synchronized, so concurrent first requests for one key get a single id.
            id = View.generateViewId();
            ids.put(key, id);
        }
        return id;
    }
}
