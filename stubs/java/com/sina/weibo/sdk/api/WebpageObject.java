/*
 * Stand-in for the Weibo SDK's WebpageObject (a share service that can't be had here): a web page
 * to share.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
}
