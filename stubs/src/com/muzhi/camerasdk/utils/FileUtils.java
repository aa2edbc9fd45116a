/*
 * Stand-in for the camera SDK's com.muzhi.camerasdk.utils.FileUtils. The SDK cleared the
 * temporary files it made while cropping or compressing; the stand-in picker makes none (it
 * returns the picked files' own paths), so there is nothing to delete.
 */
package com.muzhi.camerasdk.utils;

import android.content.Context;

public class FileUtils {
    public static void deleteTmpFiles(Context context) {
    }
}
