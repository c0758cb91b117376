package com.alnora.szgc.service;

import android.content.Context;

import com.alnora.szgc.ForJson.Spotindex;
import com.alnora.szgc.MyApp;

/**
 * App-wide settings and the last location fix.
 */
public class GlobalParam {
    /**
     * 2: world mode, driven by the fence; 1: the app covers one city or scene (its main object).
     */
    public static int currentAppType = 2;
    public static boolean walkMode = true;
    public static boolean isCallPhoneStatus = false;
    public int appMainSceneType = 0;
    public int appMainSceneId = 0;

    private static GlobalParam instance;
    private volatile GeoCoordinate lastLocation;

    public static synchronized GlobalParam getInstance() {
        if (instance == null) {
            instance = new GlobalParam();
        }
        return instance;
    }

    public void setLastLocation(GeoCoordinate coord) {
        lastLocation = coord;
    }

    public boolean locationReady() {
        return lastLocation != null;
    }

    /**
     * The last fix, whatever its accuracy; (0, 0) before the first one.
     */
    public GeoCoordinate getLocationRough() {
        GeoCoordinate coord = lastLocation;
        return coord != null ? coord : new GeoCoordinate(0, 0);
    }

    public double getLastLat() {
        return getLocationRough().getLatitude();
    }

    public double getLastLng() {
        return getLocationRough().getLongitude();
    }

    public long getLastTimer() {
        return getLocationRough().getTimer();
    }

    public int getLastAccuracy() {
        return getLocationRough().getAccuracy();
    }

    public int getAppMainSceneType() {
        return appMainSceneType;
    }

    public static boolean getAppAutoPlay() {
        return MyApp.getInstance().getSharedPreferences("ifremind", Context.MODE_PRIVATE).getBoolean("auto_play", true);
    }

    public static int getCurrentAppType() {
        return currentAppType;
    }

    public static boolean isWalkMode() {
        return walkMode;
    }

    /**
     * The zoom at which a box px pixels wide at zoom 20 fills the screen width.
     */
    public static float compMinZoomByWidth(int px) {
        int screenPx = MyApp.getInstance().getResources().getDisplayMetrics().widthPixels;
        return (float) (20 - Math.log((double) Math.max(px, 1) / screenPx) / Math.log(2));
    }

    public static void spotTypeSelected(Spotindex spotindex, boolean selected) {
        MyApp.getInstance().getSharedPreferences("cheselected", Context.MODE_PRIVATE).edit()
                .putBoolean("" + spotindex.getId(), selected).apply();
    }
}
