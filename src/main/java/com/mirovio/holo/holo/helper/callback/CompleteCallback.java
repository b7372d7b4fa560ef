/*
 * Callback interface with one argument-free onComplete notification.
 */
package com.mirovio.holo.holo.helper.callback;

public interface CompleteCallback {
    void onComplete();
}
