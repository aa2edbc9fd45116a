package cn.lanvevia.org.core;

import android.os.Handler;
import android.os.Looper;

import cn.lanvevia.android.comm.base.Constants;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.squareup.okhttp.OkHttpClient;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Shared clients of the app, made on first use (after YXApplication.onCreate).
 */
public class YXHelper {

	/**
	 * Built when YXHelper is first loaded, so YXApplication.getAppContext() must already return
	 * the context by then.
	 */
	public static final RequestQueue VOLLEY_REQUEST_QUEUE = Volley.newRequestQueue(YXApplication.getAppContext());

	/**
	 * One okhttp client for the whole process, the same one comm uses.
	 */
	public static final OkHttpClient OK_HTTP_CLIENT = Constants.OK_HTTP_CLIENT;

	/**
	 * Runs posted work on the main thread, e.g. view updates from okhttp's threads.
	 */
	public static final Handler HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * Created with a null app id, and subject to the same load-order rule as VOLLEY_REQUEST_QUEUE.
	 */
	public static final IWXAPI WX_API = WXAPIFactory.createWXAPI(YXApplication.getAppContext(), null);
}
