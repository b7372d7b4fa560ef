/*
 * Stand-in for the Weibo SDK's RequestListener (a sign-in service that can't be had here): the
 * answer of an open-API request.
 */
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {
    void onComplete(String response);

    void onWeiboException(WeiboException e);
}
