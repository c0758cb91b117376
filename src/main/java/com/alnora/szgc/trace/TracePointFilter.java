package com.alnora.szgc.trace;

/**
 * Counts the location fixes taken since the trace filtering last started over.
 */
public class TracePointFilter {
    public static int locationSuccessNum = 0;
}
