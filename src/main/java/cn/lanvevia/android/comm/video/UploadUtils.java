package cn.lanvevia.android.comm.video;

import android.util.Base64;

import cn.dalnozo.okcallback.GsonCallBack;
import cn.lanvevia.android.comm.base.Constants;
import cn.lanvevia.android.comm.base.YXLibConf;

import com.google.gson.Gson;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Video upload in the manner of UpYun's form API: a multipart POST of "policy" (Base64 of a JSON
 * object with the "save-key" under which the file is kept, /appType/phone/time.ext, and an
 * "expiration" half an hour ahead) and the "file" itself. The answer is UpYunResp: code 200 with
 * the stored file's url (and thumb) on success.
 */
public class UploadUtils {

    /** The upload endpoint. */
    public static final String UPLOAD_URL = YXLibConf.SERVER + "/upyun";

    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    /**
     * Starts the upload on Constants.OK_HTTP_CLIENT. The listener hears the percentage written
     * (on okhttp's thread); the callback gets the answer. The returned Call cancels it.
     */
    public static Call upload(String appType, String phoneNumber, File file, GsonCallBack<UpYunResp> callBack,
                              ProgressRequestBody.OnProgressChangeListener listener) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // The extension keeps its dot, so "clip.mp4" gives ".mp4". A name without a dot gives no
        // extension.
        String ext = dot < 0 ? "" : name.substring(dot);

        Map<String, Object> policy = new LinkedHashMap<>();
        // Millisecond time keeps the keys apart. For example, appType "a" and phone "p" give
        // "/a/p/<millis>.mp4".
        policy.put("save-key", "/" + appType + "/" + phoneNumber + "/" + System.currentTimeMillis() + ext);
        // Seconds since the epoch plus 1800, half an hour ahead.
        policy.put("expiration", System.currentTimeMillis() / 1000 + 30 * 60);
        // NO_WRAP keeps the Base64 on one line. The LinkedHashMap keeps the JSON keys in insertion
        // order.
        String policyBase64 = Base64.encodeToString(new Gson().toJson(policy).getBytes(), Base64.NO_WRAP);

        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("policy", policyBase64)
                .addFormDataPart("file", name, ProgressRequestBody.create(OCTET_STREAM, file, listener))
                .build();
        Request request = new Request.Builder().url(UPLOAD_URL).post(body).build();
        Call call = Constants.OK_HTTP_CLIENT.newCall(request);
        // Runs asynchronously; the Call is returned at once and can cancel it.
        call.enqueue(callBack);
        return call;
    }
}
