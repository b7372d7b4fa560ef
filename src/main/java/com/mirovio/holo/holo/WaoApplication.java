/*
 * Sets up the process in onCreate. It creates an empty current user and chooses one of two
 * configuration sets from the flavor field; flavor is 1 here, so the primary set is chosen
 * together with the second WeChat app. It then stores the application context statically, starts
 * JPush, and installs the CrashHandler. It also offers a restart into the splash screen and
 * forwards events to a single Callback.
 */
package com.mirovio.holo.holo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.mirovio.holo.holo.activity.SplashActivity;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.share.SocialConfig;

public class WaoApplication extends Application {

    private static Context appContext;
    private int flavor = 1;

    public static User currentUser;

    /**
     * Returns null until onCreate has stored the context.
     */
    public static Context getAppContext() {
        return appContext;
    }


    public String sessionKey = "";
    public boolean debugMode = false;
    public boolean enabled = true;
    public Activity currentActivity = null;

    private Callback callback;

    /**
     * Does nothing when no callback is set; setCallback replaces any earlier callback.
     */
    public void fireEvent() {
        if (callback != null)
            callback.onEvent();
    }

    public void restartToSplash(Activity activity) {
        Intent intent = new Intent(activity, SplashActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the task, so the splash screen becomes the only
        // activity. A failure in finish is printed and ignored.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        try {
            activity.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        currentUser = new User();

        // flavor is the only switch, and it picks the social app and the constants together, so
        // the two always match.
        if (flavor == 1) {
            SocialConfig.useSecondWeChatApp();
            AppConstants.applyPrimaryFlavor();
        } else {
            SocialConfig.useFirstWeChatApp();
            AppConstants.applySecondaryFlavor();
        }

        appContext = getApplicationContext();
        JPushInterface.setDebugMode(false);
        JPushInterface.init(this);

        // 捕获程序崩溃日志
       CrashHandler crashHandler = CrashHandler.getInstance();
       // Installed last, with the application context, so crashes during the steps above use the
       // previous default handler.
       crashHandler.init(getApplicationContext());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static interface Callback {
        public void onEvent();
    }
}
