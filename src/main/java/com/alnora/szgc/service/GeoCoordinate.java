package com.alnora.szgc.service;

import java.io.Serializable;

/**
 * A position; a fix from LocalLocationService also carries its accuracy, time and source.
 */
public class GeoCoordinate implements Serializable {
    private final double lat;
    private final double lng;
    public int accuracy = 0;
    public long time = 0;
    public boolean gps = false;
    private Object tag;

    public GeoCoordinate(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * The data is in the map's coordinate system already, so nothing is converted.
     */
    public static GeoCoordinate autoConvertCoord(double lat, double lng) {
        return new GeoCoordinate(lat, lng);
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lng;
    }

    public int getAccuracy() {
        return accuracy;
    }

    public long getTimer() {
        return time;
    }

    public boolean isGps() {
        return gps;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
