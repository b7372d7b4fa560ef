/*
 * Callback interface forwarding an Android MotionEvent through onTouch.
 */
package com.mirovio.holo.holo.helper.callback;

import android.view.MotionEvent;

public interface TouchCallback {
    void onTouch(MotionEvent event);
}
