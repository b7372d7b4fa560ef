/*
 * Stand-in for the Weibo SDK's AsyncWeiboRunner (a sign-in service that can't be had here). It
 * reaches no network: a user-info request ("users/show") carrying the token of the Weibo user signed
 * in on this device (auth.DeviceAccount) answers, on the main thread, with that user's profile
 * (id, nickname, avatar address); any other token or request answers with a WeiboException.
 */
package com.sina.weibo.sdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.DeviceAccount;
import com.sina.weibo.sdk.exception.WeiboException;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncWeiboRunner {
    private final Context context;

    public AsyncWeiboRunner(Context context) {
        this.context = context;
    }

    public void requestAsync(final String url, final WeiboParameters params, String httpMethod,
            final RequestListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String uid = DeviceAccount.uid(context);
                if (!DeviceAccount.token(context).equals(params.get("access_token"))) {
                    listener.onWeiboException(new WeiboException("invalid_access_token"));
                } else if (!url.contains("users/show")) {
                    listener.onWeiboException(new WeiboException("unsupported request: " + url));
                } else {
                    try {
                        JSONObject user = new JSONObject();
                        user.put("id", Long.parseLong(uid));
                        user.put("idstr", uid);
                        user.put("name", "微博用户" + uid.substring(uid.length() - 4));
                        user.put("location", "");
                        user.put("gender", "m");
                        user.put("description", "");
                        user.put("avatar_hd", "http://signin-avatars.example/weibo/" + uid + ".png");
                        listener.onComplete(user.toString());
                    } catch (JSONException e) {
                        listener.onWeiboException(new WeiboException(e.getMessage()));
                    }
                }
            }
        });
    }
}
