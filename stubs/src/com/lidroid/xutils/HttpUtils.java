/*
 * Stand-in for xUtils' com.lidroid.xutils.HttpUtils, download only: the download is handed on
 * to okhttp 2.7.5 for real and written to the target file, with onStart, onLoading, onSuccess and
 * onFailure called on the main thread. autoResume: when the target already holds bytes, the rest
 * is asked for with a Range header and appended if the server answers 206 (a server that ignores
 * the range answers 200 and the file is written anew; 416 means the file is already whole).
 * autoRename is taken but the file always keeps the target name, which is where callers look.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpUtils {
    private static final long PROGRESS_STEP_MS = 100;

    private final OkHttpClient client = new OkHttpClient();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public void download(String url, String target, boolean autoResume, boolean autoRename,
                         final RequestCallBack<File> callBack) {
        final File file = new File(target);
        final long existing = autoResume && file.isFile() ? file.length() : 0;
        Request.Builder builder = new Request.Builder().url(url);
        if (existing > 0) {
            builder.header("Range", "bytes=" + existing + "-");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onStart();
            }
        });
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                fail(callBack, new HttpException(e), String.valueOf(e.getMessage()));
            }

            @Override
            public void onResponse(Response response) throws IOException {
                int code = response.code();
                if (code == 416 && existing > 0) {
                    response.body().close();
                    progress(callBack, existing, existing);
                    succeed(callBack, file);
                    return;
                }
                if (code != 200 && code != 206) {
                    response.body().close();
                    fail(callBack, new HttpException(code, response.message()), response.message());
                    return;
                }
                boolean append = code == 206;
                long done = append ? existing : 0;
                long length = response.body().contentLength();
                long total = length < 0 ? -1 : done + length;
                File parent = file.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                try (InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[8192];
                    long lastReport = 0;
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        long now = System.currentTimeMillis();
                        if (now - lastReport >= PROGRESS_STEP_MS) {
                            lastReport = now;
                            progress(callBack, total, done);
                        }
                    }
                } catch (IOException e) {
                    fail(callBack, new HttpException(e), String.valueOf(e.getMessage()));
                    return;
                }
                progress(callBack, total < 0 ? done : total, done);
                succeed(callBack, file);
            }
        });
    }

    private void progress(final RequestCallBack<File> callBack, final long total, final long current) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onLoading(total, current, false);
            }
        });
    }

    private void succeed(final RequestCallBack<File> callBack, final File file) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(new ResponseInfo<File>(file));
            }
        });
    }

    private void fail(final RequestCallBack<File> callBack, final HttpException error, final String msg) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onFailure(error, msg);
            }
        });
    }
}
