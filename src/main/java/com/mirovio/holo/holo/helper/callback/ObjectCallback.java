/*
 * Callback interface passing an untyped Object result through onObject.
 */
package com.mirovio.holo.holo.helper.callback;

public interface ObjectCallback {
    void onObject(Object object);
}
