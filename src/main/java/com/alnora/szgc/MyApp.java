/*
 * Keeps the app-wide state and its one MediaPlayer, reached through the static instance set in
 * onCreate. Two narration paths share that player. borderPlay announces the object whose radius
 * holds the rough position, never the same object twice in a row. The point path runs
 * getPointPlayList, then changeTagList, then updatePlayList, which plays each tour id at most
 * once. After a clip flagged with setBorderPlayTts ends, the completion listener broadcasts
 * strBorderPlayCast. Around this sit the log writer, preference setters, network and distance
 * checks, the nearby sub-object list and a thumb loader that answers on the main thread.
 */
package com.alnora.szgc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import com.alnora.szgc.data.DataDownTool;
import com.alnora.szgc.data.DataLoad;
import com.alnora.szgc.data.ITourData;
import com.alnora.szgc.data.SubObject;
import com.alnora.szgc.data.TourDataTool;
import com.alnora.szgc.data.TourObject;
import com.alnora.szgc.floatwindow.FenceTool;
import com.alnora.szgc.floatwindow.FloatWindowService;
import com.alnora.szgc.happytour.download.FileUtil;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.image.ImageDownLoader;
import com.alnora.szgc.rangeaudio.PointTag;
import com.alnora.szgc.runnable.DataDownloadRunnable;
import com.alnora.szgc.runnable.ImageDownloadRunnable;
import com.alnora.szgc.service.GeoCoordinate;
import com.alnora.szgc.service.GlobalParam;
import com.alnora.szgc.service.LocalLocationService;
import com.alnora.szgc.total.imagedownloader.OnImageDownloadedReturn;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The application: logs, settings, the narration player and the data the guide screen and the
 * narration service share.
 */
public class MyApp extends Application {
    /**
     * Set in onCreate; the static helpers dereference it, so they must not run before the
     * application is created.
     */
    private static MyApp instance;
    public static double moveLat = 0;
    public static double moveLng = 0;
    /**
     * Action sent by the completion listener after a flagged border clip ends.
     */
    public static String strBorderPlayCast = "com.alnora.szgc.BORDER_PLAY_END";
    public static String strDownloadFinish = "com.alnora.szgc.DOWNLOAD_FINISH";
    public boolean recordingMode = false;

    /**
     * Rebuilt whole by calcSceneListAround; a reader gets whichever list was current at the time
     * of the call.
     */
    private static List<ITourData> tourDataListAround = new ArrayList<ITourData>();

    /**
     * One player for all clips.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Volatile because setBorderPlayTts writes it without the lock, and the completion listener
     * reads and clears it outside the lock.
     */
    private volatile boolean borderPlayTts = false;
    /**
     * Tour id of the last border announcement, -1 until one plays; it keeps the same object from
     * being announced twice in a row.
     */
    private int lastBorderTourId = -1;
    private boolean cityModeRadius = false;
    private ArrayList<PointTag> tagList = new ArrayList<PointTag>();
    /**
     * Only grows, so updatePlayList plays each tour id once for the life of the process.
     */
    private final Set<Integer> playedTourIds = new HashSet<Integer>();
    private boolean shakeListenerStarted = false;
    /**
     * Time in ms of the last accepted shake, used for the one-second gap.
     */
    private long lastShakeTimer = 0;

    public static MyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so code reached from the calls below can already use getInstance.
        instance = this;
        SpeechUtility.createUtility(this, "appid=" + getPackageName());
        mediaPlayer = new MediaPlayer();
        // Runs after every clip, border or point; only a clip flagged with setBorderPlayTts leads
        // to the broadcast. The flag is cleared, so one clip gives one broadcast.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (borderPlayTts) {
                    borderPlayTts = false;
                    sendBroadcast(new Intent(strBorderPlayCast));
                }
            }
        });
        copyMainResources();
    }

    /**
     * The category list and its icons ship as assets; the category popup reads them as files.
     */
    private void copyMainResources() {
        String folder = DefinitionAdv.getMainResourcefolder() + "/";
        try {
            for (String name : getAssets().list("main")) {
                // Existing files are kept, so a file is copied only when it is absent.
                if (!new File(folder + name).exists()) {
                    try (InputStream in = getAssets().open("main/" + name)) {
                        FileUtil.saveStream(in, folder + name);
                    }
                }
            }
        } catch (IOException e) {
            // An IOException ends the loop; files copied before it stay, and the rest are tried
            // again on the next start because they are still absent.
            saveLog("copyMainResources failed: " + e, "MyApp.log");
        }
    }

    public static void saveLog(String msg, String file) {
        saveLogAbsolute(msg, file);
    }

    /**
     * Appends one time-stamped line to the file in the log folder.
     */
    public static synchronized void saveLogAbsolute(String msg, String file) {
        // A formatter is made on each call because SimpleDateFormat is not thread-safe; the method
        // is synchronized so lines from different threads do not interleave.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // true opens the file for appending and creates it when missing; its folder must already
        // exist.
        try (Writer out = new OutputStreamWriter(new FileOutputStream(DefinitionAdv.getLogPath() + file, true),
                StandardCharsets.UTF_8)) {
            out.write(time + " " + msg + "\n");
        } catch (IOException e) {
            Log.e("MyApp", "saveLog " + file + " failed", e);
        }
    }

    public int getMonth() {
        // Calendar.MONTH counts from 0, so January gives 1 and December gives 12.
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public String getCachePath() {
        return getCacheDir().getAbsolutePath();
    }

    public void saveLastKnownLocationId(int id) {
        getSharedPreferences("ifremind", Context.MODE_PRIVATE).edit().putInt("last_location_id", id).apply();
    }

    public void saveLastKnownLocationObjectType(int type) {
        getSharedPreferences("ifremind", Context.MODE_PRIVATE).edit().putInt("last_location_type", type).apply();
    }

    /**
     * Whether c lies within the object's radius of its centre.
     */
    public static boolean inScene(ITourData td, GeoCoordinate c) {
        // Inclusive: a point exactly at the radius counts as inside.
        return LocalLocationService.compDist(c.getLatitude(), c.getLongitude(), td.getTourLat(),
                td.getTourLng()) <= td.getTourRadius();
    }

    /**
     * 0 without a connected network, else the network's type plus one.
     */
    public static int checkNetworkStatus() {
        ConnectivityManager cm = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Connectivity types start at 0 for mobile, so adding one keeps 0 free for no network;
        // Wi-Fi, type 1, gives 2.
        return info != null && info.isConnected() ? info.getType() + 1 : 0;
    }

    /**
     * The app's main object (GlobalParam appMainSceneType/appMainSceneId) once loaded; until then
     * its download is started and null returned.
     */
    private static ITourData getAppMainObject() {
        GlobalParam gp = GlobalParam.getInstance();
        // True when the object is already cached as a full object or its data.json has just
        // loaded, so the lookup below can find it.
        if (DataLoad.startDataLoad(gp.appMainSceneId, gp.appMainSceneType, DataDownTool.data_type_all_zip)) {
            return TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, gp.appMainSceneId, gp.appMainSceneType);
        }
        // The caller gets null now and can find the object on a later call, once the zip is in
        // place.
        DataDownloadRunnable.startDownTask(gp.appMainSceneId, gp.appMainSceneType, DataDownTool.data_type_all_zip);
        return null;
    }

    /**
     * The sub-objects of the app's main object; empty while it is not loaded.
     */
    public static List<ITourData> getITourDataList() {
        List<ITourData> list = new ArrayList<ITourData>();
        ITourData main = getAppMainObject();
        // instanceof also rejects null, so a main object that is not loaded yields the empty list.
        if (main instanceof TourObject) {
            list.addAll(((TourObject) main).subObjects);
        }
        return list;
    }

    /**
     * From now on an object with a radius triggers within it instead of within
     * FloatWindowService.playRadius.
     */
    public static void setCityModeRadius() {
        instance.cityModeRadius = true;
    }

    public static boolean autoWorldPlayMode() {
        // Only this mode takes its object from FenceTool; the city and scene modes both use the
        // app's main object.
        return instance.borderPlay(FenceTool.getCurrentMainObject());
    }

    public static boolean autoCityPlayMode() {
        return instance.borderPlay(getAppMainObject());
    }

    public static boolean autoScenePlayMode() {
        return instance.borderPlay(getAppMainObject());
    }

    /**
     * Plays the border object's audio when it is not the last one announced, holds the position
     * and has audio.
     */
    private synchronized boolean borderPlay(ITourData td) {
        GlobalParam gp = GlobalParam.getInstance();
        // The checks stop at the first failure, so playAudio, which resets the player, runs only
        // when all the others pass. A failed play leaves lastBorderTourId unchanged, so the object
        // can be tried again.
        if (td == null || td.getTourId() == lastBorderTourId || !gp.locationReady()
                || !inScene(td, gp.getLocationRough()) || !td.isAudio() || !playAudio(td.getAudioPath())) {
            return false;
        }
        lastBorderTourId = td.getTourId();
        return true;
    }

    /**
     * Marks a border clip as playing: when it ends, strBorderPlayCast is broadcast.
     */
    public static void setBorderPlayTts(boolean playing) {
        instance.borderPlayTts = playing;
    }

    /**
     * The objects with audio within their trigger distance, nearest first.
     */
    public ArrayList<PointTag> getPointPlayList(List<ITourData> list) {
        ArrayList<PointTag> tags = new ArrayList<PointTag>();
        for (ITourData td : list) {
            int dist = td.getToSelfDistance();
            // Example: in city mode an object with radius 300 triggers within 300; with radius 0
            // or -1, or outside city mode, playRadius applies. A fractional radius is truncated.
            int radius = cityModeRadius && td.getTourRadius() > 0 ? (int) td.getTourRadius() : FloatWindowService.playRadius;
            // A negative distance means there is no position fix, so nothing is added without one.
            if (dist >= 0 && dist <= radius && td.isAudio()) {
                tags.add(new PointTag(td, dist));
            }
        }
        Collections.sort(tags, new Comparator<PointTag>() {
            @Override
            public int compare(PointTag a, PointTag b) {
                // Distances here are never below 0, so subtracting them orders nearest first
                // without overflow.
                return a.distance - b.distance;
            }
        });
        return tags;
    }

    public synchronized void changeTagList(ArrayList<PointTag> list) {
        // The list is kept as given, not copied, so later changes by the caller show up in
        // updatePlayList.
        tagList = list;
    }

    /**
     * Unless a clip is playing, plays the nearest tag not played before.
     */
    public synchronized boolean updatePlayList() {
        // A playing clip, border or point, is never cut off by a point clip.
        if (isMediaPlaying()) {
            return false;
        }
        for (PointTag tag : tagList) {
            // add returns false for an id already played, so the nearest new id is chosen; the id
            // stays marked even when playAudio then fails.
            if (playedTourIds.add(tag.td.getTourId())) {
                return playAudio(tag.td.getAudioPath());
            }
        }
        return false;
    }

    public synchronized boolean isMediaPlaying() {
        return mediaPlayer.isPlaying();
    }

    public synchronized boolean playAudio(String path) {
        try {
            // reset returns the player to idle, so setDataSource is allowed whatever state the
            // previous clip left it in.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            // prepare blocks the calling thread until the file is ready, and the lock is held
            // meanwhile.
            mediaPlayer.prepare();
            mediaPlayer.start();
            saveLog("play " + path, "autoTourControl.log");
            return true;
        } catch (IOException | RuntimeException e) {
            saveLog("play " + path + " failed: " + e, "autoTourControl.log");
            return false;
        }
    }

    /**
     * Registers the accelerometer listener once; a shake asks for a narration round.
     */
    public synchronized void startShakeListener() {
        // The flag is checked under the lock, so a second call cannot register a second listener.
        if (shakeListenerStarted) {
            return;
        }
        shakeListenerStarted = true;
        SensorManager sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                float x = event.values[0], y = event.values[1], z = event.values[2];
                // Acceleration as a multiple of gravity: about 1 at rest; a reading of (0, 0,
                // 29.4) gives about 3.0 and counts as a shake.
                double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
                long now = System.currentTimeMillis();
                // Needs more than 2.5 g and more than 1000 ms since the last accepted shake, so a
                // burst of readings from one shake gives one broadcast.
                if (g > 2.5 && now - lastShakeTimer > 1000) {
                    lastShakeTimer = now;
                    // The action is the package name; receivers must register for exactly that
                    // action.
                    sendBroadcast(new Intent(getPackageName()));
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                // a shake needs no accuracy
            }
        }, sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }

    /**
     * The sub-objects of every loaded object within the fence range of the position, each once.
     */
    public static void calcSceneListAround() {
        List<ITourData> list = new ArrayList<ITourData>();
        Set<Integer> ids = new HashSet<Integer>();
        for (ITourData td : TourDataTool.allSpotCacheList) {
            if (td instanceof TourObject) {
                for (SubObject sub : ((TourObject) td).nearbySubObjects(FenceTool.getFenceRange())) {
                    // A tour id found under two loaded objects is listed once, under the first in
                    // cache order.
                    if (ids.add(sub.getTourId())) {
                        list.add(sub);
                    }
                }
            }
        }
        // A new list is assigned instead of changing the old one, so a reader still holding the
        // previous list is not disturbed.
        tourDataListAround = list;
    }

    public static List<ITourData> getTourDataListAround() {
        return tourDataListAround;
    }

    /**
     * The thumb md5 from memory at once, else off the main thread from its file, downloaded first
     * when missing; the answer comes on the main thread.
     */
    public void loadMidImageUnlimited(final String md5, final ImageView iv, final OnImageDownloadedReturn back) {
        final String path = DefinitionAdv.getThumbPath() + md5;
        // On a memory hit the answer comes at once, on the caller's thread, with true as the last
        // argument.
        Bitmap cached = ImageDownLoader.getInstance().getBitmapFromMemCache(path);
        if (cached != null) {
            back.onSuccess(cached, md5, iv, true);
            return;
        }
        // The Handler is bound to the main looper, so the answer is posted to the main thread
        // whichever thread calls.
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (!new File(path).exists()) {
                    ImageDownloadRunnable.download(md5, path);
                }
                // Null when the download or decoding failed, which leads to onFailed.
                final Bitmap bmp = ImageDownLoader.getInstance().showCacheBitmap(path);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bmp != null) {
                            back.onSuccess(bmp, md5, iv, false);
                        } else {
                            back.onFailed();
                        }
                    }
                });
            }
        });
    }
}
