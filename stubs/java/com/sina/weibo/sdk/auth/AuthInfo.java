/*
 * Stand-in for the Weibo SDK's AuthInfo (a sign-in service that can't be had here): what an
 * authorisation asks for, which the stand-in's SsoHandler does not need.
 */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
    }
}
