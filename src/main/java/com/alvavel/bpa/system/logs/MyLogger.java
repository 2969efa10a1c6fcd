/*
 * Hands out one shared logger per tag and forwards messages to android.util.Log at error or debug
 * level. getLogger creates a logger on first use and returns the same instance for later calls
 * with that tag; getLog does the same lookup. A Throwable is logged with its message and stack
 * trace, and anything else goes through String.valueOf, so null prints as "null".
 */
package com.alvavel.bpa.system.logs;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 日志工具: one logger per tag; messages may be text or a Throwable.
 */
public class MyLogger {
    private static final Map<String, MyLogger> loggers = new HashMap<String, MyLogger>();
    private final String tag;

    private MyLogger(String tag) {
        this.tag = tag;
    }

    /**
     * Synchronized because the shared HashMap is not thread-safe; two threads asking for a new tag
     * at once could otherwise corrupt it.
     */
    public static synchronized MyLogger getLogger(String tag) {
        MyLogger logger = loggers.get(tag);
        if (logger == null) {
            logger = new MyLogger(tag);
            loggers.put(tag, logger);
        }
        return logger;
    }

    public static MyLogger getLog(String tag) {
        return getLogger(tag);
    }

    public void e(Object msg) {
        if (msg instanceof Throwable) {
            // getMessage may be null; String.valueOf turns that into "null" text while the stack
            // trace is still passed on.
            Log.e(tag, String.valueOf(((Throwable) msg).getMessage()), (Throwable) msg);
        } else {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public void e(String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public void d(Object msg) {
        if (msg instanceof Throwable) {
            Log.d(tag, String.valueOf(((Throwable) msg).getMessage()), (Throwable) msg);
        } else {
            Log.d(tag, String.valueOf(msg));
        }
    }
}
