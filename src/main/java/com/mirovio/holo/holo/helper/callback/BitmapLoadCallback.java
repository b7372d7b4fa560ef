/*
 * Callback interface delivering a loaded Bitmap through onBitmapLoaded.
 */
package com.mirovio.holo.holo.helper.callback;

import android.graphics.Bitmap;

public interface BitmapLoadCallback {
    void onBitmapLoaded(Bitmap bitmap);
}
