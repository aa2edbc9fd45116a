/*
 * Stand-in for the SVProgressHUD library's com.bigkoo.svprogresshud.SVProgressHUD. showWithStatus
 * shows a progress dialog with the status (a toast when the context is not an Activity) until
 * dismiss or the next show; the info, success and error variants close it and show the status as
 * a short toast. Call on the main thread.
 */
package com.bigkoo.svprogresshud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

public class SVProgressHUD {
    public enum SVProgressHUDMaskType {
        None
    }

    private static ProgressDialog progressDialog;

    public static void showWithStatus(Context context, String status) {
        showWithStatus(context, status, SVProgressHUDMaskType.None);
    }

    /**
     * maskType is ignored here: the dialog always blocks touches, while the library's None lets
     * them through.
     */
    public static void showWithStatus(Context context, String status, SVProgressHUDMaskType maskType) {
        dismiss(context);
        if (context instanceof Activity) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage(status);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else {
            Toast.makeText(context, status, Toast.LENGTH_SHORT).show();
        }
    }

    public static void showInfoWithStatus(Context context, String status) {
        showStatus(context, status);
    }

    public static void showSuccessWithStatus(Context context, String status) {
        showStatus(context, status);
    }

    public static void showErrorWithStatus(Context context, String status) {
        showStatus(context, status);
    }

    public static void showErrorWithStatus(Context context, String status, SVProgressHUDMaskType maskType) {
        showStatus(context, status);
    }

    public static void dismiss(Context context) {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    private static void showStatus(Context context, String status) {
        dismiss(context);
        Toast.makeText(context, status, Toast.LENGTH_SHORT).show();
    }
}
