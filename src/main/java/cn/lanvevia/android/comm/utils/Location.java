/*
 * Holds a single Baidu LocationClient behind a singleton, caching the latest fix and handing it to
 * one-shot listeners. init sets up the SDK and the client, registers the one listener that stores
 * each fix and drains the pending callbacks, then starts locating. getLocation(listener) queues a
 * callback and restarts the client when it is stopped, while getLocation() returns the cached fix
 * or the client's last known one. init must run before the other methods, since the client is only
 * created there.
 */
package cn.lanvevia.android.comm.utils;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;

import java.util.ArrayList;

public class Location {
    /**
     * Static and null until init; getLocation and getLocationClient depend on it, and only stop
     * checks for null.
     */
    private static LocationClient mLocationClient;
    private static Location mLocation = new Location();
    /**
     * Pending one-shot callbacks; each fix clears the list, so a listener fires at most once per
     * registration.
     */
    private ArrayList<BDLocationListener> bdLocationListeners = new ArrayList<>();
    private BDLocation mBDLocation;

    private Location() {

    }

    public static Location getInstance() {
        return mLocation;
    }

    public void init(Context context) {
        SDKInitializer.initialize(context.getApplicationContext());
        mLocationClient = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setIsNeedAddress(true);
        option.disableCache(true);
        option.setCoorType("bd09ll"); // 设置坐标类型
        // A scan span of 0 asks for a single fix per start, which is why the listener stops the
        // client and getLocation(listener) starts it again.
        option.setScanSpan(0);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(true);
        mLocationClient.setLocOption(option);

        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                if (bdLocation != null) {
                    mBDLocation = bdLocation;
                    // Taking the listeners out and stopping before dispatch makes each one-shot,
                    // and lets a listener ask for another fix from its callback.
                    ArrayList<BDLocationListener> listeners = new ArrayList<>(bdLocationListeners);
                    bdLocationListeners.clear();
                    mLocationClient.stop();
                    for (BDLocationListener listener :
                            listeners) {
                        listener.onReceiveLocation(bdLocation);
                    }

                }
            }
        });
        mLocationClient.start();
    }

    /**
     * 获得一个百度定位的Client
     */
    public LocationClient getLocationClient() {
        return mLocationClient;
    }

    /**
     * 获得最近一次定位信息，如果没有，返回定位Client最后已知的位置
     */
    public BDLocation getLocation() {
        // The cached fix wins; before the first fix arrives this falls back to the client's last
        // known location, which may be null.
        if (mBDLocation != null) {
            return mBDLocation;
        } else {
            return getLocationClient().getLastKnownLocation();
        }

    }

    /**
     * 注册一次性定位回调，如果定位未启动则启动定位（需要等待一定时间）
     */
    public void getLocation(BDLocationListener callback) {
        // A null callback is ignored and does not start locating.
        if (callback != null) {
            bdLocationListeners.add(callback);
            if (!mLocationClient.isStarted()) {
                mLocationClient.start();
            }
        }
    }

    /**
     * 停止定位
     */
    public void stop() {
        if (mLocationClient != null) {
            mLocationClient.stop();
        }
    }


}
