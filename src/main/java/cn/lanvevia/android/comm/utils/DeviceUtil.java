package cn.lanvevia.android.comm.utils;

import android.os.Build;

/**
 * Facts about the device, sent with sign-in and registration.
 */
public class DeviceUtil {

    /** Maker and model, e.g. "Xiaomi MI 6". */
    public static String getDeviceName() {
        // Plain concatenation; nothing is trimmed or removed.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
