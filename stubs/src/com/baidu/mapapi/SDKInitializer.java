/*
 * Stand-in for the Baidu map SDK's com.baidu.mapapi.SDKInitializer. The stand-in location and
 * suggestion classes need no set-up, so initialize does nothing.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) {
    }
}
