/*
 * Callback interface delivering a piece of text through onText.
 */
package com.mirovio.holo.holo.helper.callback;

public interface TextCallback {
    void onText(String text);
}
