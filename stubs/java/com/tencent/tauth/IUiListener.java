/*
 * Stand-in for the QQ SDK's IUiListener (a sign-in/share service that can't be had here): the
 * answer of a login, user-info or share request.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
