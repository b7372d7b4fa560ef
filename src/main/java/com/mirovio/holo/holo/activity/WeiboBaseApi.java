/*
 * Base for Weibo SDK API wrappers: subclasses keep the context, app key and OAuth token given at
 * construction. They issue calls through sendAuthorizedRequest, which attaches the token and runs
 * the request asynchronously via AsyncWeiboRunner. Results reach the supplied RequestListener.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.AsyncWeiboRunner;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 微博SDK Api 的基类
 */
public abstract class WeiboBaseApi {
    private static final String TAG = WeiboBaseApi.class.getName();

    protected Context context;
    protected String appKey;
    protected Oauth2AccessToken accessToken;

    public WeiboBaseApi(Context context, String appKey, Oauth2AccessToken accessToken) {
        this.context = context;
        this.appKey = appKey;
        this.accessToken = accessToken;
    }

    protected void sendAuthorizedRequest(String url, WeiboParameters params, String httpMethod, com.sina.weibo.sdk.net.RequestListener listener) {
        // On any missing argument the call is logged and dropped, and the listener is never
        // invoked, so callers get no error callback.
        if (accessToken == null || TextUtils.isEmpty(url) || params == null
                || TextUtils.isEmpty(httpMethod) || listener == null) {
            com.sina.weibo.sdk.utils.LogUtil.e(TAG, "Argument error!");
            return;
        }

        // This adds the token to the caller's own params object, so it is still present if that
        // object is reused.
        params.put("access_token", accessToken.getToken());

        AsyncWeiboRunner api = new AsyncWeiboRunner(context);
        api.requestAsync(url, params, httpMethod, listener);
    }
}
