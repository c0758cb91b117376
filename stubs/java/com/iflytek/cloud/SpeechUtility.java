/*
 * Stand-in for SpeechUtility of the iFlytek speech SDK, which no registry serves. It holds the
 * one utility the app creates and answers whether the speech service package is installed; it
 * recognises and speaks nothing.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.content.pm.PackageManager;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final Context context;

    private SpeechUtility(Context context) {
        this.context = context;
    }

    /**
     * params are the SDK's "key=value" settings, which this stand-in has no use for.
     */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(context.getApplicationContext());
        return utility;
    }

    /**
     * Null until createUtility has run.
     */
    public static SpeechUtility getUtility() {
        return utility;
    }

    public boolean checkServiceInstalled() {
        try {
            context.getPackageManager().getPackageInfo("com.iflytek.speechcloud", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
