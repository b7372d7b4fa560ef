/*
 * Stand-in for the Weibo SDK's WeiboAuthListener (a sign-in service that can't be had here): the
 * answer of an authorisation or share request.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
