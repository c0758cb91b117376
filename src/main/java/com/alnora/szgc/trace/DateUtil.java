package com.alnora.szgc.trace;

public class DateUtil {
    /**
     * Wall-clock time in milliseconds, the clock of the location fixes.
     */
    public static long getMillis() {
        return System.currentTimeMillis();
    }
}
