/*
 * Stand-in for the Weibo SDK's WeiboMultiMessage (a share service that can't be had here): the
 * objects of one share.
 */
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public ImageObject imageObject;
    public BaseMediaObject mediaObject;
}
