/*
 * Declares a single-method callback that reports one string result.
 */
package com.mirovio.holo.holo.activity;

public class Callbacks {
    public interface StringCallback {
        public void onResult(String result);
    }
}
