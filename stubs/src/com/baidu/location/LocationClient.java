/*
 * Stand-in for the Baidu location SDK's com.baidu.location.LocationClient. There is no location
 * service behind it: each start() delivers one fixed stand-in position of this device
 * (latitude, longitude, altitude and address below) to every registered listener, posted on the
 * main thread. A client stopped before the post runs delivers nothing.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    /** The stand-in position of this device (Zhongguancun, Beijing; bd09ll). */
    static final double LATITUDE = 39.983424;
    static final double LONGITUDE = 116.322987;
    static final double ALTITUDE = 49.0;
    static final String ADDRESS = "北京市海淀区中关村大街27号";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option;
    private boolean started;
    private BDLocation lastLocation;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /**
     * Each start gives one fix, whatever the scan span. The SDK repeats the fix every scanSpan
     * milliseconds when the span is 1000 or more.
     */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                lastLocation = new BDLocation(LATITUDE, LONGITUDE, ALTITUDE, ADDRESS);
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(lastLocation);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The last fix this client delivered, or null before the first one. */
    public BDLocation getLastKnownLocation() {
        return lastLocation;
    }
}
