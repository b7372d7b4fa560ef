/*
 * Stand-in for the Weibo SDK's LogUtil (a sign-in/share service that can't be had here): logs to
 * the Android log.
 */
package com.sina.weibo.sdk.utils;

import android.util.Log;

public class LogUtil {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
