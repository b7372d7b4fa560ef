/*
 * Stand-in for the Weibo SDK's SsoHandler (a sign-in service that can't be had here). authorize
 * answers on the main thread through the listener, as the service does for the Weibo user signed in
 * on this device (auth.DeviceAccount). No app is started and nothing is sent anywhere.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.DeviceAccount;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {
    private final Activity activity;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        this.activity = activity;
    }

    public void authorize(final WeiboAuthListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(DeviceAccount.authValues(activity));
            }
        });
    }

    /** The stand-in starts no activity, so there is no result of its own to take here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
