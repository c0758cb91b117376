/*
 * Stores four bounds, and InRectangle tells whether a coordinate lies within them.
 */
package com.alnora.szgc.service;

/**
 * A latitude/longitude box.
 */
public class Rectangle {
    private final double minLat;
    private final double minLng;
    private final double maxLat;
    private final double maxLng;

    public Rectangle(double minLat, double minLng, double maxLat, double maxLng) {
        this.minLat = minLat;
        this.minLng = minLng;
        this.maxLat = maxLat;
        this.maxLng = maxLng;
    }

    public static boolean InRectangle(Rectangle rect, GeoCoordinate coord) {
        // All four bounds are inclusive; a box with minLng greater than maxLng contains no point
        // at all.
        return coord.getLatitude() >= rect.minLat && coord.getLatitude() <= rect.maxLat
                && coord.getLongitude() >= rect.minLng && coord.getLongitude() <= rect.maxLng;
    }
}
