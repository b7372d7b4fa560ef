/*
 * Stand-in for the Weibo SDK's BaseMediaObject (a share service that can't be had here): what every
 * shared object carries. The stand-in sends nothing, so the thumbnail is not kept.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public abstract class BaseMediaObject {
    public String actionUrl;
    public String identify;
    public String title;
    public String description;

    public void setThumbImage(Bitmap bitmap) {
    }
}
