/*
 * Stand-in for the QQ SDK's UserInfo (a sign-in service that can't be had here). It reaches no
 * network: getUserInfo answers on the main thread with the nickname and avatar address of the QQ
 * user signed in on this device (tauth.DeviceAccount) when the token is that user's session, and
 * with an error otherwise.
 */
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.DeviceAccount;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final Context context;
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.context = context.getApplicationContext();
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !token.isSessionValid()
                        || !DeviceAccount.openId(context).equals(token.getOpenId())
                        || !DeviceAccount.token(context).equals(token.getAccessToken())) {
                    listener.onError(new UiError(100030, "token invalid", null));
                    return;
                }
                try {
                    JSONObject json = new JSONObject();
                    json.put("ret", 0);
                    json.put("nickname", DeviceAccount.nickname(context));
                    json.put("gender", "男");
                    json.put("province", "");
                    json.put("city", "");
                    json.put("figureurl_qq_2", DeviceAccount.avatarUrl(context));
                    listener.onComplete(json);
                } catch (JSONException e) {
                    listener.onError(new UiError(-1, e.getMessage(), null));
                }
            }
        });
    }
}
