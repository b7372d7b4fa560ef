/*
 * Stand-in for the QQ SDK's Tencent entry point (a sign-in/share service that can't be had here).
 * It reaches no network and starts no app: login answers on the main thread through its listener
 * as the service does for the QQ user signed in on this device (DeviceAccount), and a share to QQ
 * or QZone answers complete. The session is kept per instance, as the SDK keeps it.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private final Context context;
    private final QQToken token;

    private Tencent(String appId, Context context) {
        this.context = context.getApplicationContext();
        this.token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        String expiresIn = String.valueOf(DeviceAccount.EXPIRES_IN);
        token.setOpenId(DeviceAccount.openId(context));
        token.setAccessToken(DeviceAccount.token(context), expiresIn);
        JSONObject json = new JSONObject();
        try {
            json.put("ret", 0);
            json.put("openid", token.getOpenId());
            json.put("access_token", token.getAccessToken());
            json.put("expires_in", expiresIn);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(listener, json);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        answer(listener, shareDone());
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        answer(listener, shareDone());
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public QQToken getQQToken() {
        return token;
    }

    /**
     * The stand-in starts no activity and answers through the listener at once, so no activity
     * result is ever its own: nothing is handled here.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
            IUiListener listener) {
        return false;
    }

    /** See onActivityResultData: there is never a result of the stand-in to hand on. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        return false;
    }

    private static JSONObject shareDone() {
        try {
            return new JSONObject().put("ret", 0);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Hands the answer to listener.onComplete on the main thread, as the SDK answers. */
    private static void answer(final IUiListener listener, final JSONObject json) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(json);
                }
            }
        });
    }
}
