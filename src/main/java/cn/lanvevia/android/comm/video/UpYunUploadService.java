/*
 * Runs one video upload as a started service and reports each step by broadcasts limited to this
 * app's package. onStartCommand dispatches to upload or to cancel. The okhttp callback, the
 * progress listener and cancel share the field call, and setting it to null marks the upload as
 * ended so that later callbacks stay silent. The service stops itself after success, failure or
 * cancellation.
 */
package cn.lanvevia.android.comm.video;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.utils.SPUtils;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;

import java.io.File;

/**
 * Uploads a local video (ACTION_UPLOAD with "EXTRA_LOCAL_PATH" and "EXTRA_APP_TYPE"; the phone
 * number is the stored "MOBILE") through UploadUtils, and cancels it on ACTION_CANCEL. Each step
 * is broadcast as ACTION_BROADCAST with "EXTRA_UPLOAD_STATUS": 1 starting, 2 progress
 * ("EXTRA_UPLOAD_PROGRESS", float 0-100, sent when the whole percent changes), 3 done
 * ("EXTRA_UPLOAD_RESP", the UpYunResp), -1 failed, 4 cancelled.
 */
public class UpYunUploadService extends Service {
    public static final String ACTION_UPLOAD = "cn.lanvevia.android.comm.video.UpYunUploadService.ACTION_UPLOAD";
    public static final String ACTION_CANCEL = "cn.lanvevia.android.comm.video.UpYunUploadService.ACTION_CANCEL";
    public static final String ACTION_BROADCAST = "cn.lanvevia.android.comm.video.UpYunUploadService.ACTION_BROADCAST";

    private static final int STATUS_ERROR = -1;
    private static final int STATUS_INIT = 1;
    private static final int STATUS_PROGRESS = 2;
    private static final int STATUS_DONE = 3;
    private static final int STATUS_CANCELLED = 4;

    /** The running upload; null when none runs, which also tells a cancelled one's error apart. */
    private volatile Call call;
    /**
     * The last whole percent that was broadcast; it starts at -1 so that 0 percent is still sent.
     */
    private int lastPercent;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_UPLOAD.equals(intent.getAction())) {
            upload(intent.getStringExtra("EXTRA_LOCAL_PATH"), intent.getStringExtra("EXTRA_APP_TYPE"));
        } else if (ACTION_CANCEL.equals(intent.getAction())) {
            cancel();
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // without a new intent.
        return START_NOT_STICKY;
    }

    private void upload(String localPath, String appType) {
        sendStatus(new Intent(ACTION_BROADCAST), STATUS_INIT);
        // A missing "MOBILE" gives an empty phone segment in the save-key.
        String phoneNumber = SPUtils.get(this, "MOBILE", "").toString();
        lastPercent = -1;
        call = UploadUtils.upload(appType, phoneNumber, new File(localPath), new GsonCallBack<UpYunResp>() {
            @Override
            public void onSuccess(Headers headers, UpYunResp resp) {
                // Cleared first, so a late progress callback sees no running upload and sends
                // nothing.
                call = null;
                // Only code 200 counts as success; any other code is broadcast as a failure,
                // without the reply.
                if (resp.code == 200) {
                    Intent intent = new Intent(ACTION_BROADCAST);
                    intent.putExtra("EXTRA_UPLOAD_RESP", resp);
                    sendStatus(intent, STATUS_DONE);
                } else {
                    sendStatus(new Intent(ACTION_BROADCAST), STATUS_ERROR);
                }
                stopSelf();
            }

            @Override
            public void onError(int code, Request request, Exception e) {
                if (call == null) {
                    // cancelled: ACTION_CANCEL has already told the listeners
                    return;
                }
                e.printStackTrace();
                call = null;
                sendStatus(new Intent(ACTION_BROADCAST), STATUS_ERROR);
                stopSelf();
            }
        }, new ProgressRequestBody.OnProgressChangeListener() {
            @Override
            public void onProgressChanged(float progress, boolean finish) {
                // held with cancel(), so no progress is sent after the cancelled status
                synchronized (UpYunUploadService.this) {
                    // Progress is compared by whole percent: 12.3 and then 12.8 both truncate to
                    // 12, so only the first is sent.
                    if (call == null || (int) progress == lastPercent) {
                        return;
                    }
                    lastPercent = (int) progress;
                    Intent intent = new Intent(ACTION_BROADCAST);
                    intent.putExtra("EXTRA_UPLOAD_PROGRESS", progress);
                    sendStatus(intent, STATUS_PROGRESS);
                }
            }
        });
    }

    private synchronized void cancel() {
        // Taking the call and clearing the field before cancelling makes any onError that follows
        // see null and return without sending a second status.
        Call running = call;
        call = null;
        if (running != null) {
            running.cancel();
        }
        // The cancelled status is sent even when no upload was running.
        sendStatus(new Intent(ACTION_BROADCAST), STATUS_CANCELLED);
        stopSelf();
    }

    private void sendStatus(Intent intent, int status) {
        intent.putExtra("EXTRA_UPLOAD_STATUS", status);
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }
}
