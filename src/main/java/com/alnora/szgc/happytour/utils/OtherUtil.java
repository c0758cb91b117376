package com.alnora.szgc.happytour.utils;

import java.util.Locale;

public class OtherUtil {
    /**
     * Metres below 1000 as "850m", farther as kilometres with one decimal, "1.2km".
     */
    public static String FormatDistanceNew(int m) {
        if (m < 1000) {
            return m + "m";
        }
        return String.format(Locale.US, "%.1fkm", m / 1000.0);
    }
}
