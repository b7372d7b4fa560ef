package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.b;
import com.sina.weibo.sdk.net.a;
import com.sina.weibo.sdk.net.f;

/**
 * 微博SDK Api 的基类
 */
public abstract class WeiboBaseApi {
    private static final String TAG = WeiboBaseApi.class.getName();

    protected Context context;
    protected String appKey;
    protected b accessToken;

    public WeiboBaseApi(Context context, String appKey, b accessToken) {
        this.context = context;
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    protected void sendAuthorizedRequest(String url, f params, String httpMethod, com.sina.weibo.sdk.net.d listener) {
        // If the token or any argument is missing, an error is logged and the call returns. The
        // listener is never invoked.
        if (accessToken == null || TextUtils.isEmpty(url) || params == null
                || TextUtils.isEmpty(httpMethod) || listener == null) {
            com.sina.weibo.sdk.b.d.c(TAG, "Argument error!");
            return;
        }

        params.a("access_token", accessToken.c());

        a api = new a(context);
        api.a(url, params, httpMethod, listener);
    }
}
