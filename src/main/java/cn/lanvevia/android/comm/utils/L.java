package cn.lanvevia.android.comm.utils;

import android.util.Log;

/**
 * Log helpers; messages without a tag go under TAG.
 */
public class L {
    /**
     * One shared tag, so all untagged logs can be filtered together.
     */
    private static final String TAG = "yixue";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
