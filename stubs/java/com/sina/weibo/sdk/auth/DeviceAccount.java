/*
 * Part of the Weibo SDK stand-in (a sign-in service that can't be had here): the Weibo user signed
 * in on this device. Its uid and token are made once and kept in the app's preferences, so every
 * authorisation answers for the same user. Nothing is sent anywhere.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.UUID;

public final class DeviceAccount {
    /** Lifetime of a token handed out, in seconds (30 days). */
    public static final long EXPIRES_IN = 30L * 24 * 3600;

    private DeviceAccount() {
    }

    private static SharedPreferences prefs(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("weibo_standin_account", Context.MODE_PRIVATE);
        if (!prefs.contains("uid")) {
            // A numeric uid, as Weibo's are (the app reads it with Long.valueOf).
            long uid = 1000000000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 9000000000L;
            prefs.edit().putString("uid", String.valueOf(uid))
                    .putString("token", UUID.randomUUID().toString().replace("-", "")).commit();
        }
        return prefs;
    }

    public static String uid(Context context) {
        return prefs(context).getString("uid", "");
    }

    public static String token(Context context) {
        return prefs(context).getString("token", "");
    }

    /** The values an authorisation answers with, as the SDK hands them to onComplete. */
    public static Bundle authValues(Context context) {
        Bundle values = new Bundle();
        values.putString("uid", uid(context));
        values.putString("access_token", token(context));
        values.putString("expires_in", String.valueOf(EXPIRES_IN));
        return values;
    }
}
