package cn.dalnozo.okcallback.dispatcher;

import android.os.Handler;
import android.os.Looper;

/**
 * Decides on which thread a callback's result is delivered.
 */
public abstract class Dispatcher {

    public abstract void dispatch(Runnable runnable);

    /**
     * On Android the results go to the main thread, so callbacks may touch views; without an
     * Android main looper they run on the calling thread (DefaultJavaDispatcher).
     */
    public static Dispatcher getDefault() {
        try {
            if (Looper.getMainLooper() != null) {
                return new MainThreadDispatcher();
            }
        } catch (Throwable noAndroid) {
            // android.os is absent: plain Java.
        }
        return new DefaultJavaDispatcher();
    }

    /**
     * Posts to the main looper. The Handler is made per call, so it always belongs to the
     * current main looper.
     */
    private static class MainThreadDispatcher extends Dispatcher {

        @Override
        public void dispatch(Runnable runnable) {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
