package cn.dalnozo.okcallback;

import cn.dalnozo.okcallback.dispatcher.Dispatcher;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * okhttp Callback that converts the body on okhttp's thread and then delivers the result through
 * the Dispatcher (the main thread on Android): onSuccess for a 2xx answer that converts, onError
 * otherwise (the HTTP status, or -1 when no answer came), and afterAll last in both cases.
 */
public abstract class OkCallBack<T> implements Callback {

    private final Dispatcher dispatcher = Dispatcher.getDefault();

    /**
     * Turns the response into the result; runs on okhttp's thread. A thrown exception goes to
     * onError.
     */
    protected abstract T convert(Response response) throws Exception;

    public abstract void onSuccess(Headers headers, T t);

    public abstract void onError(int code, Request request, Exception e);

    /**
     * Called after onSuccess or onError.
     */
    protected void afterAll(boolean successful) {
    }

    @Override
    public void onFailure(Request request, IOException e) {
        deliverError(-1, request, e);
    }

    @Override
    public void onResponse(Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.body().close();
            deliverError(response.code(), response.request(),
                    new IOException("Unexpected response " + response));
            return;
        }
        final T result;
        try {
            result = convert(response);
        } catch (Exception e) {
            deliverError(response.code(), response.request(), e);
            return;
        }
        final Headers headers = response.headers();
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    onSuccess(headers, result);
                } finally {
                    afterAll(true);
                }
            }
        });
    }

    private void deliverError(final int code, final Request request, final Exception e) {
        dispatcher.dispatch(new Runnable() {
            @Override
            public void run() {
                try {
                    onError(code, request, e);
                } finally {
                    afterAll(false);
                }
            }
        });
    }
}
