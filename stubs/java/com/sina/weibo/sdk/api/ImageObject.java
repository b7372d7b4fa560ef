/*
 * Stand-in for the Weibo SDK's ImageObject (a share service that can't be had here): an image to
 * share. The stand-in sends nothing, so the image is not kept.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject extends BaseMediaObject {

    public void setImageObject(Bitmap bitmap) {
    }
}
