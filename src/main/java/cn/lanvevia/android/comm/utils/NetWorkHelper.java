/*
 * Tracks whether any network is connected so that callers can refuse requests while the device is
 * offline. init keeps the application context and registers one receiver for connectivity
 * broadcasts, and each broadcast recomputes the static flag with hasNetwork(Context). breakRequest
 * and breakViewClick read that flag, and when it is false they show a toast at most once every
 * three seconds. The flag starts false and stays false until the receiver's first onReceive, so
 * init must run before requests are checked.
 */
package cn.lanvevia.android.comm.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Toast;

import cn.lanvevia.android.comm.R;

public class NetWorkHelper {
	private static Context context;
	private static boolean hasNetWork;
	private static long lastShowTime;

    public static void init(Context ctx){
        if (ctx == null) throw new NullPointerException();
        // Only the first call registers the receiver; later calls are ignored, whatever context
        // they pass.
        if (context==null){
            // The application context is stored, so the static field and receiver hold no
            // activity.
            context = ctx.getApplicationContext();
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    hasNetWork = hasNetwork(context);
                }
            },new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

	public static boolean breakViewClick(View v) {
        // A null view is never blocked, and neither is the back action, so the user can still
        // leave a screen while offline.
        return v != null && v.getId() != R.id.action_back && breakRequest();
    }

    /**
     * 在进行网络请求前，进行拦截
     * @return 返回true，不允许请求，返回false，允许请求。
     */
	public static boolean breakRequest() {
		boolean ret = false;
		if (!hasNetWork){
			ret = true;
			// lastShowTime starts at 0, so the first refusal always toasts; refusals 2000 ms later
			// stay silent, and one 3500 ms later toasts again.
			if (System.currentTimeMillis()-lastShowTime>3000){
				lastShowTime = System.currentTimeMillis();
				Toast.makeText(context, "网络异常，请检查网络!", Toast.LENGTH_SHORT).show();
			}
		}
		return ret;
	}

	public static boolean hasNetwork() {
		return hasNetWork;
	}

	/**
     * 检查当前网络是否可用
     */
    public static boolean hasNetwork(Context context) {
        boolean isnet = false;

        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] info = connectivity.getAllNetworkInfo();
        if (info != null) {
            // One connected network of any type is enough to report true.
            for (NetworkInfo ni : info) {
                if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                    isnet = true;
                    break;
                }
            }
        }
        return isnet;

    }
}
