/*
 * Callback interface reporting an on or off state through onToggle.
 */
package com.mirovio.holo.holo.helper.callback;

public interface BooleanCallback {
    void onToggle(boolean on);
}
