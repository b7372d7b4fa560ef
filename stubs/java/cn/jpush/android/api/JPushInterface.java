/*
 * Stand-in for JPush's JPushInterface (a push service that can't be had here). It registers with
 * no push server and receives nothing: init only notes that the app started the service.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
    private static boolean debugMode;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void init(Context context) {
        if (debugMode) {
            Log.d("JPushInterface", "push stand-in: nothing is registered or received");
        }
    }
}
