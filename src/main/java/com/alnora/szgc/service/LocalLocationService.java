/*
 * Once started, the service asks both providers for a fix every second with no minimum distance.
 * Each fix becomes a GeoCoordinate with its accuracy, time and whether it came from GPS. It is
 * stored as the latest location, passed to the float window, counted in TracePointFilter and
 * announced. compDist and getMinTimer are static helpers that need no running service.
 */
package com.alnora.szgc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;

import com.alnora.szgc.MyApp;
import com.alnora.szgc.floatwindow.FloatWindowService;
import com.alnora.szgc.trace.TracePointFilter;

/**
 * Listens to the GPS and network providers and hands each fix to GlobalParam and
 * FloatWindowService, then announces it with a broadcast named by the package.
 */
public class LocalLocationService extends Service implements LocationListener {
    /**
     * The mean earth radius in metres.
     */
    private static final double EARTH_RADIUS = 6371000.0;

    private LocationManager locationManager;

    /**
     * Great-circle distance in metres (haversine).
     */
    public static double compDist(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        // a is the haversine of the central angle; one degree of latitude comes out at about
        // 111195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Math.min keeps rounding from pushing the asin argument above 1, which would give NaN,
        // for points nearly opposite each other on the globe.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * A GPS fix older than this many milliseconds no longer counts as good GPS.
     */
    public static long getMinTimer() {
        return 10 * 1000;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            try {
                // Asks for updates at least 1000 ms apart with a minimum distance of 0 metres.
                locationManager.requestLocationUpdates(provider, 1000, 0, this);
            } catch (SecurityException | IllegalArgumentException e) {
                // A provider that is missing or not permitted throws; the error is logged and the
                // other provider is still tried.
                MyApp.saveLog("requestLocationUpdates " + provider + " failed: " + e, "location.log");
            }
        }
    }

    @Override
    public void onDestroy() {
        // Without this call the LocationManager would keep calling back into the destroyed
        // service.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        GeoCoordinate coord = new GeoCoordinate(location.getLatitude(), location.getLongitude());
        // The accuracy in metres is truncated, so 12.8 becomes 12.
        coord.accuracy = (int) location.getAccuracy();
        // The fix time is wall-clock milliseconds, the same clock as DateUtil.getMillis.
        coord.time = location.getTime();
        // Only fixes from the GPS provider are marked gps; network fixes stay false.
        coord.gps = LocationManager.GPS_PROVIDER.equals(location.getProvider());
        GlobalParam.getInstance().setLastLocation(coord);
        FloatWindowService.addLocationData(coord);
        TracePointFilter.locationSuccessNum++;
        // The broadcast's action is the package name itself.
        sendBroadcast(new Intent(getPackageName()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
