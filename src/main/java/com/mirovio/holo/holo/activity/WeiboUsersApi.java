/*
 * Fetches a Weibo user's public profile: requestUserInfo puts the uid into the parameters and
 * passes a GET for users/show.json to the inherited sendAuthorizedRequest.
 */
package com.mirovio.holo.holo.activity;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.net.WeiboParameters;

/**
 * 微博用户接口: reads a user's public profile (users/show).
 */
public class WeiboUsersApi extends WeiboBaseApi {
    private static final String USERS_URL = "https://api.weibo.com/2/users";

    public WeiboUsersApi(Context context, String appKey, Oauth2AccessToken accessToken) {
        super(context, appKey, accessToken);
    }

    /**
     * 根据用户ID获取用户信息; the listener gets the profile as JSON.
     */
    public void requestUserInfo(long uid, RequestListener listener) {
        WeiboParameters params = new WeiboParameters(appKey);
        // The id goes as decimal text, so uid 12345 becomes the value "12345".
        params.put("uid", String.valueOf(uid));
        sendAuthorizedRequest(USERS_URL + "/show.json", params, "GET", listener);
    }
}
