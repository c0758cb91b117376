package com.alnora.szgc.happytour.utils;

import com.alnora.szgc.MyApp;

import java.io.File;

/**
 * The app's folders, all under its external files folder.
 */
public class DefinitionAdv {
    public static final String SUMMERPALACE_SPOT_BRIEF_AUDIO = "_brief.mp3";

    public static String getRoot() {
        return MyApp.getInstance().getExternalFilesDir(null).getAbsolutePath() + "/";
    }

    private static String folder(String name) {
        File dir = new File(getRoot() + name);
        dir.mkdirs();
        return dir.getAbsolutePath() + "/";
    }

    public static String getThumbPath() {
        return folder("thumb");
    }

    public static String getAudioPath() {
        return folder("audio");
    }

    public static String getLogPath() {
        return folder("log");
    }

    /**
     * Holds the "ap_N" folder that sets the auto-play distance.
     */
    public static String getFootfolder() {
        return folder("foot");
    }

    /**
     * The category list and icons; callers add "/" before a file name.
     */
    public static String getMainResourcefolder() {
        File dir = new File(getRoot() + "main");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * The default marker icon of that name.
     */
    public static String getSpotCoodDefPath(String name) {
        return getMainResourcefolder() + "/" + name + ".png";
    }
}
