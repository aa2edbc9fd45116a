package cn.lanvevia.org.util;

import cn.lanvevia.org.core.YXApplication;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class YXLocation {
    private LocationClient mLocClient;
    private String location;

    /**
     * Returns location right after starting the client, so it holds a value only if an earlier
     * callback has already set it.
     */
    public String getLocation() {
        mLocClient = YXApplication.mLocationClient;
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        option.setIsNeedAddress(true);
        option.disableCache(false);
        option.setCoorType("bd09ll");

        // A scan span of 0 requests a single fix rather than periodic updates.
        option.setScanSpan(0);

        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(true);
        mLocClient.setLocOption(option);
        mLocClient.start();
        // Registers a new listener on the shared client each call, so listeners accumulate.
        mLocClient.registerLocationListener(new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation arg0) {
                L.i("arg0.getAddrStr()-----------------------------------------" + arg0.getAddrStr());
                if (arg0.getAddrStr() != null) {
                    location = arg0.getAddrStr();
                } else {
                    // Placeholder text shown when no address is returned.
                    location = "点击修改地址";
                }
                // Stopped once the fix has arrived; stopped before it, the client delivers none.
                mLocClient.stop();
            }
        });
        return location;
    }
}
