/*
 * Stand-in for the Weibo SDK's Utility (a sign-in/share service that can't be had here).
 */
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
    /** A new unique id, e.g. for a shared object. */
    public static String generateGUID() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
