/*
 * Callback interface reporting integer progress and, separately, a resulting Bitmap.
 */
package com.mirovio.holo.holo.helper.callback;

import android.graphics.Bitmap;

public interface ProgressBitmapCallback {
    void onProgress(int progress);
    void onBitmap(Bitmap bitmap);
}
