/*
 * Stand-in for the camera SDK's photo picker com.muzhi.camerasdk.CamerSDKActivity (started with
 * the action "ACTION_PHOTO_PICK"). There is no gallery screen: the images a test or a user puts
 * in the app's picker folder, getExternalFilesDir("picker") (e.g.
 * /sdcard/Android/data/<package>/files/picker), count as picked, in file-name order. The result
 * is the CameraSdkParameterInfo the caller passed in the extra "extra_camerasdk_parameter" (a new
 * one when none came) with its image list set, returned under the same extra with RESULT_OK:
 * in single mode the first file alone; otherwise the paths already in the list followed by the
 * folder's files not yet in it, at most max_image in all. With an empty or missing folder the
 * picker returns RESULT_CANCELED and no data.
 */
package com.muzhi.camerasdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.muzhi.camerasdk.model.CameraSdkParameterInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class CamerSDKActivity extends Activity {
    private static final String EXTRA_PARAMETER = "extra_camerasdk_parameter";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = getExternalFilesDir("picker");
        File[] files = dir == null ? null : dir.listFiles();
        ArrayList<String> picked = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isFile()) {
                    picked.add(file.getAbsolutePath());
                }
            }
        }
        if (picked.isEmpty()) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        CameraSdkParameterInfo info = (CameraSdkParameterInfo) getIntent().getSerializableExtra(EXTRA_PARAMETER);
        if (info == null) {
            info = new CameraSdkParameterInfo();
        }
        ArrayList<String> images = new ArrayList<>();
        if (info.isSingle_mode()) {
            images.add(picked.get(0));
        } else {
            if (info.getImage_list() != null) {
                images.addAll(info.getImage_list());
            }
            for (String path : picked) {
                if (!images.contains(path)) {
                    images.add(path);
                }
            }
            while (images.size() > Math.max(info.getMax_image(), 0)) {
                images.remove(images.size() - 1);
            }
        }
        info.setImage_list(images);
        Intent data = new Intent();
        data.putExtra(EXTRA_PARAMETER, info);
        setResult(RESULT_OK, data);
        finish();
    }
}
