/*
 * Stand-in for OpenCV's Android OpenCVLoader (not in the openpnp OpenCV build used here): loads the
 * openpnp build's natives for this machine.
 */
package org.opencv.android;

import android.content.Context;
import android.util.Log;

public class OpenCVLoader {
    private static boolean loaded;

    public static synchronized boolean initDebug() {
        if (!loaded) {
            try {
                nu.pattern.OpenCV.loadLocally();
                loaded = true;
            } catch (Throwable t) {
                Log.e("OpenCVLoader", "loading the OpenCV natives failed", t);
            }
        }
        return loaded;
    }

    /** The version asked for is whichever the openpnp build brings. */
    public static boolean initAsync(String version, Context context, LoaderCallbackInterface callback) {
        callback.onManagerConnected(initDebug() ? LoaderCallbackInterface.SUCCESS
                : LoaderCallbackInterface.INIT_FAILED);
        return true;
    }
}
