/*
 * Part of the QQ SDK stand-in (a sign-in service that can't be had here): the QQ user signed in on
 * this device. Its open id and token are made once and kept in the app's preferences, so every login
 * answers for the same user. Nothing is sent anywhere.
 */
package com.tencent.tauth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;
import java.util.UUID;

public final class DeviceAccount {
    /** Lifetime of a token handed out, in seconds (90 days). */
    public static final long EXPIRES_IN = 90L * 24 * 3600;

    private DeviceAccount() {
    }

    private static SharedPreferences prefs(Context context) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences("qq_standin_account", Context.MODE_PRIVATE);
        if (!prefs.contains("openid")) {
            prefs.edit()
                    .putString("openid", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT))
                    .putString("token", UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT))
                    .commit();
        }
        return prefs;
    }

    public static String openId(Context context) {
        return prefs(context).getString("openid", "");
    }

    public static String token(Context context) {
        return prefs(context).getString("token", "");
    }

    public static String nickname(Context context) {
        return "QQ用户" + openId(context).substring(0, 4);
    }

    public static String avatarUrl(Context context) {
        return "http://signin-avatars.example/qq/" + openId(context) + ".png";
    }
}
