/*
 * Stand-in for the Weibo SDK's IWeiboShareAPI (a share service that can't be had here).
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public interface IWeiboShareAPI {
    /** The key of the share result (a BaseResponse errCode) in an intent handed back to the app. */
    String EXTRA_ERR_CODE = "weibo_resp_errcode";

    boolean registerApp();

    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
            String token, WeiboAuthListener listener);

    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
