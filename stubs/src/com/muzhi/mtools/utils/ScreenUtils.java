/*
 * Stand-in for the mtools library's com.muzhi.mtools.utils.ScreenUtils.
 */
package com.muzhi.mtools.utils;

import android.content.Context;

public class ScreenUtils {
    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
