/*
 * Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (no registry serves the SDK):
 * one position fix with the members the app reads.
 */
package com.baidu.location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final double altitude;
    private final String addrStr;
    private final Address address;

    BDLocation(double latitude, double longitude, double altitude, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.addrStr = addrStr;
        this.address = new Address(addrStr);
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /** The full address as one string. */
    public String getAddrStr() {
        // This stub returns the address even without setIsNeedAddress(true), when the SDK gives
        // null.
        return addrStr;
    }

    public Address getAddress() {
        return address;
    }
}
