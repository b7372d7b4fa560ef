/*
 * Persists and restores the Weibo access token in one SharedPreferences file under the keys uid,
 * access_token and expires_in. readToken and saveToken must use the same file name and keys for a
 * saved token to be found again.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 库外 使用 微博的access token 的帮助类(使用SharedPreferences 保存 在本地)
 */
public class WeiboTokenStore {

    /**
     * 从SharedPreferences中读取上一次保存的AccessToken(获取)
     *
     * @param context 应用程序上下文环境
     * @return 返回Token对象
     */
    public static Oauth2AccessToken readToken(Context context) {
        // Null is returned only for a null context. With nothing saved, a token with empty strings
        // and zero expiry is returned instead.
        if (context == null) {
            return null;
        }

        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences sp = context.getSharedPreferences("com_weibo_sdk_android",
                Context.MODE_APPEND);
        token.setUid(sp.getString("uid", ""));
        token.setToken(sp.getString("access_token", ""));
        token.setExpiresTime(sp.getLong("expires_in", 0));
        return token;
    }

    /**
     * 使用SharedPreferences将Token保存到本地(保存)
     *
     * @param context 应用程序上下文环境
     * @param token   Token对象
     */
    public static void saveToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }

        SharedPreferences.Editor editor = context.getSharedPreferences("com_weibo_sdk_android",
                Context.MODE_APPEND).edit();
        editor.putString("uid", token.getUid());
        editor.putString("access_token", token.getToken());
        editor.putLong("expires_in", token.getExpiresTime());
        // commit writes synchronously, so a readToken immediately afterwards sees the new values.
        editor.commit();
    }
}
