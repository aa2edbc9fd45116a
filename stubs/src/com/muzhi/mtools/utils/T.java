/*
 * Stand-in for the mtools library's com.muzhi.mtools.utils.T: short toasts.
 */
package com.muzhi.mtools.utils;

import android.content.Context;
import android.widget.Toast;

public class T {
    public static void showShort(Context context, CharSequence message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
