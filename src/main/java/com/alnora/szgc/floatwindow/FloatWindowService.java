/*
 * Decides, when a broadcast arrives while the guide screen is open, whether to run one automatic
 * spoken-tour step, and keeps small shared location and tip caches for the rest of the app. A
 * static busy flag gates the runs. The receiver sets the flag, then autoTourControl checks the
 * speech engine, location accuracy, the auto-play setting, simulated play, calls or recording, and
 * media playback. Any failed check clears the flag at once. Otherwise an AsyncTask plays a border
 * announcement or builds a point play list, then posts a message whose what value is the delay
 * before the flag is cleared. A one-second timer separately tracks whether the app is in the
 * foreground.
 */
package com.alnora.szgc.floatwindow;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.alnora.szgc.MyApp;
import com.alnora.szgc.NewGuidMapActivity_SdkMapNew;
import com.alnora.szgc.data.ITourData;
import com.alnora.szgc.data.SceneObject;
import com.alnora.szgc.data.SceneTipObject;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.happytour.utils.GenUtil;
import com.alnora.szgc.rangeaudio.PointTag;
import com.alnora.szgc.service.GeoCoordinate;
import com.alnora.szgc.service.GlobalParam;
import com.alnora.szgc.service.LocalLocationService;
import com.alnora.szgc.trace.DateUtil;
import com.alnora.szgc.trace.TracePointFilter;
import com.iflytek.cloud.SpeechUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FloatWindowService extends Service {
    /**
     * Capacity of the rolling location cache; isBadLocation also needs exactly this many bad
     * entries before it reports a bad location.
     */
    static final int maxCacheNum = 6;

    /**
     * Busy flag for one auto-tour round: set by autoTourControlInit before the checks run, cleared
     * by a failed check or by the task's handler message, and while true new broadcasts are
     * dropped.
     */
    private static boolean bSpeakServiceStatus = false;
    private static Handler handlerSpeak = new Handler();

    /**
     * Play radius read from the "ifremind" preferences on every onStartCommand, falling back to 20
     * when unset.
     */
    public static int playRadius = 20;
    /**
     * A value of -1 means not yet resolved: getAutoPlayDist fills it on first use, and
     * isBadLocation treats any value of zero or below as "no limit".
     */
    public static int maxAutoPlayDist = -1;
    /**
     * Newest fix is kept at the end of the list, and addLocationData keeps at most maxCacheNum
     * entries.
     */
    private static List<GeoCoordinate> lastLocationList = new ArrayList<GeoCoordinate>();
    public static List<SceneTipObject> sceneTipList=new ArrayList<SceneTipObject>();
    private static int iBorderPlayCnt = 0;
    private static int iSpotPlayCnt = 0;
    private static long lLastTimer = 0;
    private static double dLastLat = 0;
    private static double dLastLng = 0;
    private static String strPackageName = "";
    public static long lastTimerAction = 0;
    private static boolean isLastBorderPlay = false;

    private Timer timer;
    /**
     * msg.what carries the delay in milliseconds before the busy flag is cleared. The task sends
     * 1000 after a border or spot was played and 0 otherwise, so the clear goes through this
     * handler instead of being set from the background thread.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            int iSetDelay = msg.what;
            MyApp.saveLog("handler called iSetDelay = " + iSetDelay, "autoTourControl.log");
            setSpeakStatus(false, iSetDelay);
        }
    };
    private String TAG = "FloatWindowService";


    /**
     * Timestamp that RefreshTask advances from the newest location time and resets to now when it
     * drifts more than ten seconds away.
     */
    private long lastTimer = 0;
    /**
     * True if the previous timer tick found another app on top; RefreshTask uses it to detect the
     * first tick back in the foreground.
     */
    private boolean lastHomeMode = false;

    SceneObject soMain=null;
    /**
     * Counts list-building rounds from both the task and the runnable; only used in log lines.
     */
    private static int iRoundCount = 0;

    public static ExecutorService taskThreadPool = Executors.newFixedThreadPool(1);


    /**
     * A delay of 0 applies the new value at once, while any other delay posts a runnable that
     * applies it later and is never cancelled. Example: setSpeakStatus(false, 1000) leaves the
     * flag true for about one more second, so broadcasts in that second are ignored.
     */
    public static void setSpeakStatus(boolean bStatus, int iSetDelay) {
        if (bStatus) {

            if (iSetDelay == 0) {
                bSpeakServiceStatus = true;
                MyApp.saveLog("setSpeakStatus()=" + bSpeakServiceStatus, "autoTourControl.log");
            } else {

                handlerSpeak.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bSpeakServiceStatus = true;
                        MyApp.saveLog("setSpeakStatus()=" + bSpeakServiceStatus, "autoTourControl.log");
                    }
                }, iSetDelay);

            }

        } else {

            if (iSetDelay == 0) {
                bSpeakServiceStatus = false;
                MyApp.saveLog("setSpeakStatus()=" + bSpeakServiceStatus, "autoTourControl.log");
            } else {
                handlerSpeak.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bSpeakServiceStatus = false;
                        MyApp.saveLog("setSpeakStatus()=" + bSpeakServiceStatus, "autoTourControl.log");
                    }
                }, iSetDelay);

            }

        }
    }


    public static void clearLocationData() {
        lastLocationList.clear();
    }

    /**
     * Null fixes are ignored. With six cached entries, adding a seventh first removes index 0, the
     * oldest, so the list always holds the last six fixes in arrival order.
     */
    public static void addLocationData(GeoCoordinate coord) {
        if (coord != null) {
            if (lastLocationList.size() >= maxCacheNum) {
                lastLocationList.remove(0);
            }
            lastLocationList.add(coord);
        }
    }

    /**
     * Scans from newest to oldest and reports good GPS as soon as one GPS-sourced fix is younger
     * than LocalLocationService.getMinTimer() milliseconds; an empty cache therefore counts as bad
     * GPS.
     */
    public static boolean isBadGps() {
        for (int j = lastLocationList.size() - 1; j >= 0; j--) {
            GeoCoordinate coord = lastLocationList.get(j);
            if (coord.isGps() && DateUtil.getMillis() - coord.getTimer() < LocalLocationService.getMinTimer()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Only reports a bad location when a limit is set and every one of maxCacheNum cached fixes
     * has an accuracy above it. Example: with a limit of 60, six fixes at 80 give true, but five
     * fixes at 80 give false because the count must reach six.
     */
    public static boolean isBadLocation() {
        if (maxAutoPlayDist > 0) {
            int badLocationNum = 0;
            for (int j = 0; j < lastLocationList.size(); j++) {
                if (maxAutoPlayDist < lastLocationList.get(j).getAccuracy()) {
                    badLocationNum++;
                }
            }

            if (badLocationNum == maxCacheNum) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the accuracy of the newest cached fix, or 0 when the cache is empty.
     */
    public static int getBadAccuracy() {
        if (lastLocationList.size() < 1) {
            return 0;
        }
        return lastLocationList.get(lastLocationList.size() - 1).getAccuracy();
    }

    /**
     * Once a positive value is cached it is returned without touching the disk. Otherwise the
     * first directory that listFiles returns with an "ap_" prefix supplies the number after the
     * prefix. Example: "ap_45" gives 45, while "ap_x", "ap_0" or no such folder end at the 60
     * fallback.
     */
    public static int getAutoPlayDist() {

        if (FloatWindowService.maxAutoPlayDist > 0) {
            return FloatWindowService.maxAutoPlayDist;
        }

        String footPath = DefinitionAdv.getFootfolder();
        File dir = new File(footPath);
        File[] file = dir.listFiles();
        if (file != null) {
            for (int i = 0; i < file.length; i++) {
                if (file[i].isDirectory() && file[i].getName().startsWith("ap_")) {
                    String numberText = file[i].getName().substring(3);
                    try {
                        FloatWindowService.maxAutoPlayDist = Integer.parseInt(numberText);
                    } catch (Exception e) {
                        // not a number, fall back to the default below
                    }
                    break;
                }
            }
        }
        if (FloatWindowService.maxAutoPlayDist < 1) {
            FloatWindowService.maxAutoPlayDist = 60;
        }
        return FloatWindowService.maxAutoPlayDist;
    }



    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GenUtil.print(TAG, "FloatWindowService onStartCommand");
        SharedPreferences preferences = getSharedPreferences("ifremind", Context.MODE_PRIVATE);
        playRadius = preferences.getInt("range_play", 20);// 景点范围 默认20

        registerBroadcastReceiver();
        if (null == timer) {
            timer = new Timer();
            timer.schedule(new RefreshTask(), 0, 1000);
        }

        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {

        if (null != mBroadcastReceiver) {
            try {
                unregisterReceiver(mBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null != timer) {
            //定时器，轮询等
            timer.cancel();
            timer = null;
        }

        super.onDestroy();
    }

    /**
     * Linear search of sceneTipList by id; returns false for an empty list.
     */
    public static boolean containsSceneTip(int id) {
        for (int i = 0; i < sceneTipList.size(); i++) {
            if (sceneTipList.get(i).getId() == id)
                return true;
        }

        return false;
    }

    /**
     * Scans from the end and stops after the first match, so only the last entry with that id is
     * removed and any earlier duplicates stay.
     */
    public static void removeSceneTip(int id) {
        for (int i = sceneTipList.size() - 1; i >= 0; i--) {
            if (sceneTipList.get(i).getId() == id) {
                sceneTipList.remove(i);
                break;
            }
        }
    }


    /**
     * Listens for three actions: the app package name, the border-play cast and the
     * download-finished cast. The receiver handles all three the same way.
     */
    public void registerBroadcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(MyApp.getInstance().getPackageName());
        myIntentFilter.addAction(MyApp.strBorderPlayCast);
        myIntentFilter.addAction(MyApp.strDownloadFinish);
        // 注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * Broadcasts are ignored unless the guide screen reports it has been entered; the action is
     * only logged and does not change which logic runs.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            MyApp.saveLog("mBroadcastReceiver called", "autoTourControl.log");

            if (NewGuidMapActivity_SdkMapNew.getEnterGuideUI()) {
                String action = intent.getAction();

                MyApp.saveLog("触发 action = " + action, "autoTourControl.log");


                //执行播报逻辑
                autoTourControlInit();
            }
        }
    };


    /**
     * The busy flag acts as a re-entry guard and is set before autoTourControl runs. Every path in
     * autoTourControl either clears it directly or hands off to AutoTourTask, whose normal returns
     * each post a clear through the handler.
     */
    private void autoTourControlInit() {
        MyApp.saveLog("--------------------------  播报控制开始 bSpeakServiceStatus=" + bSpeakServiceStatus, "autoTourControl.log");
        //开启自动播报
        if (bSpeakServiceStatus) {
            MyApp.saveLog("进行中，返回", "autoTourControl.log");
        } else {
            setSpeakStatus(true, 0);
            autoTourControl();
        }
    }

    /**
     * The checks run in a fixed order, and the first failure clears the busy flag at once.
     * Accuracy must lie in the range 1 up to, but not including, the auto-play distance. Example:
     * with a distance of 60, an accuracy of 0 or 60 skips the round, while 35 continues.
     */
    private void autoTourControl() {
        if (SpeechUtility.getUtility() == null) {
            setSpeakStatus(false, 0);

        } else {
            MyApp.saveLog("SpeechUtility.getUtility() passed ", "autoTourControl.log");

            final GlobalParam mGlobalParam = GlobalParam.getInstance();

            MyApp.saveLog("准备打印围栏景点：  ", "FenceTool.log");

            lLastTimer = mGlobalParam.getLastTimer();

            MyApp.saveLog("检查进入景区提示播报列表  getLastAccuracy()=" + GlobalParam.getInstance().getLastAccuracy(), "bSpeakServiceStart.log");
            MyApp.saveLog("getAutoPlayDist()=" + getAutoPlayDist(), "autoTourControl.log");
            if (GlobalParam.getInstance().getLastAccuracy() < 1 || GlobalParam.getInstance().getLastAccuracy() >= getAutoPlayDist()) {

                MyApp.saveLog("位置数据没有好，跳过去", "autoTourControl.log");

                setSpeakStatus(false, 0);

            } else {


                MyApp.saveLog("bSpeakServiceStatus=" + bSpeakServiceStatus, "autoTourControl.log");
                //	判断是否开启自动播报
                boolean isAutoPlay = GlobalParam.getAppAutoPlay();
                MyApp.saveLog("景区密度大于一定值，自动播报停止 isAutoPlay=" + isAutoPlay, "autoTourControl.log");
                if (!isAutoPlay) {
                    setSpeakStatus(false, 0);

                } else {

                    MyApp.saveLog("是否启动模拟播报 isAnalogPlay=" + NewGuidMapActivity_SdkMapNew.isAnalogPlay, "autoTourControl.log");
                    if (NewGuidMapActivity_SdkMapNew.isAnalogPlay) {
                        setSpeakStatus(false, 0);
                    } else {


                        MyApp.saveLog("test1", "autoTourControl.log");
                        if (GlobalParam.isCallPhoneStatus || MyApp.getInstance().recordingMode) {
                            MyApp.saveLog("过滤条件， 拨打或接听电话,开启录音模式跳过...   GlobalParam.isCallPhoneStatus " + GlobalParam.isCallPhoneStatus + "  MyApp.getInstance().recordingMode " + MyApp.getInstance().recordingMode, "autoTourControl.txt");
                            setSpeakStatus(false, 0);
                        } else {
                            MyApp.saveLog("test2", "autoTourControl.log");
                            if (MyApp.getInstance().isMediaPlaying()) {
                                MyApp.saveLog(" 正在进行播报，直接跳过自动播报 ", "autoTourControl.log");
                                setSpeakStatus(false, 0);
                            } else {
                                MyApp.saveLog("test3", "autoTourControl.log");

                                MyApp.saveLog("test4", "autoTourControl.log");
                                // The random string is only a tag that onPostExecute logs to tell
                                // the runs apart.
                                final AutoTourTask autoTourTask = new AutoTourTask();
                                Object[] arrObjects = new Object[]{"" + Math.random()};
                                MyApp.saveLog("test4 arrObjects[0] " + arrObjects[0], "autoTourControl.log");
                                autoTourTask.execute(arrObjects);

                            }
                        }//end  if (GlobalParam.isCallPhoneStatus || MyApp.getInstance().recordingMode) 

                    }//end  if (NewGuidMapActivity_SdkMapNew.isAnalogPlay) 


                }


            }

        }
    }

    /**
     * Builds and submits the point play list like the second half of AutoTourTask, but it does no
     * border check and never touches the busy flag. For app type 2 it returns early without work
     * when the fence list is null.
     */
    public class AutoTourTaskRunnable implements Runnable {

        @Override
        public void run() {
            MyApp app = MyApp.getInstance();
            List<ITourData> iTourDataList;
            iRoundCount++;


            if (GlobalParam.getCurrentAppType() == 2) {

                iTourDataList = FenceTool.getPointPlayList();
                if (null != iTourDataList) {
                    MyApp.saveLog("==========> FenceTool.getPointPlayList start ", "autoTourControl.log");
                    Log.e("FenceTool", "==========> FenceTool.getPointPlayList start ");

                    List<ITourData> list = FenceTool.getPointPlayList();

                    if (null == list) {
                        return;
                    }

                    MyApp.saveLog("==========> FenceTool.getPointPlayList start size=" + list.size(), "autoTourControl.log");
                    Log.e("FenceTool", "==========> FenceTool.getPointPlayList start size=" + list.size());

                    for (int i = 0; i < iTourDataList.size(); i++) {
                        Log.e("FenceTool", " FenceTool.getPointPlayList " + i + "  " + iTourDataList.get(i).getTourName());
                        MyApp.saveLog(" FenceTool.getPointPlayList " + i + "  " + iTourDataList.get(i).getTourName(), "autoTourControl.log");
                    }


                } else {
                    return;
                }


            } else {
                iTourDataList = MyApp.getITourDataList();
            }


            Log.e("listtag", "-----》 AutoTourTask iTourDataList.size() " + iTourDataList.size());
            MyApp.saveLogAbsolute("-----》 AutoTourTask iTourDataList.size()"+" "+iTourDataList.size()+" "+iRoundCount, "autoTourControl.log");

            // Converts the tour data into PointTag entries and hands them to MyApp; updatePlayList
            // returns whether something was played, which is counted in iSpotPlayCnt.
            ArrayList<PointTag> pointPlayList = app.getPointPlayList(iTourDataList);
            Log.e("listtag", "-----》 AutoTourTask pointPlayList.size() " + pointPlayList.size());

            MyApp.saveLogAbsolute("-----》 AutoTourTask pointPlayList.size()"+" "+pointPlayList.size()+" "+iRoundCount, "autoTourControl.log");

            app.changeTagList(pointPlayList);

            boolean bPlayed = app.updatePlayList();

            if (bPlayed) {
                iSpotPlayCnt++;
            }
        }
    }

    /**
     * doInBackground runs on a worker thread. Its Boolean result only marks whether the spot list
     * was processed, and onPostExecute does not read it.
     */
    class AutoTourTask extends AsyncTask<Object, Object, Object> {
        String strRunTag = "";


        @Override
        protected Object doInBackground(Object[] arrParams) {
            strRunTag = (String) arrParams[0];
            // Border announcements are tried only when the speech service is installed or the
            // network status is non-zero. App type 1 uses city mode for main scene type 0 and
            // scene mode for type 2, and any other scene type leaves isBorderPlay false. Every
            // other app type uses world mode.
            if (SpeechUtility
                    .getUtility().checkServiceInstalled() || MyApp.checkNetworkStatus() != 0) {
                boolean isBorderPlay = false;
                if (GlobalParam.getCurrentAppType() == 1) {
                    if (GlobalParam.getInstance().getAppMainSceneType() == 0) {
                        MyApp.setCityModeRadius();

                        isBorderPlay = MyApp.autoCityPlayMode();

                        MyApp.saveLog("播报边界控制   city mode called", "autoTourControl.log");
                    } else if (GlobalParam.getInstance().getAppMainSceneType() == 2) {
                        isBorderPlay = MyApp.autoScenePlayMode();
                    }
                } else {
                    MyApp.setCityModeRadius();

                    isBorderPlay = MyApp.autoWorldPlayMode();
                }

                MyApp.saveLog("播报边界控制  isBorderPlay=" + isBorderPlay, "autoTourControl.log");
                isLastBorderPlay = isBorderPlay;
                MyApp.saveLog("isBorderPlay=" + isBorderPlay, "bSpeakServiceStart.log");
                // A border announcement ends the round: the flag clears after 1000 ms and no spot
                // list is built.
                if (isBorderPlay) {
                    MyApp.setBorderPlayTts(true);
                    MyApp.saveLog("播报边界而已", "autoTourControl.log");
                    iBorderPlayCnt++;

                    Message msg = new Message();
                    msg.what = 1000;
                    handler.sendMessage(msg);

                    return false;
                }
                MyApp.saveLog("不是播报边界，继续" , "autoTourControl.log");
            }
            MyApp app = MyApp.getInstance();
            List<ITourData> iTourDataList = null;
            iRoundCount++;

            if (GlobalParam.getCurrentAppType() == 2) {
                iTourDataList = FenceTool.getPointPlayList();

                // A null fence list ends the round with an immediate clear of the busy flag.
                if (null == iTourDataList) {
                    Message msg = new Message();
                    msg.what = 0;
                    handler.sendMessage(msg);

                    return false;
                }


                MyApp.saveLog("==========> FenceTool.getPointPlayList start ", "autoTourControl.log");
                Log.e("FenceTool", "==========> FenceTool.getPointPlayList start ");

                MyApp.saveLog("==========> FenceTool.getPointPlayList start size=" + iTourDataList.size(), "autoTourControl.log");
                Log.e("FenceTool", "==========> FenceTool.getPointPlayList start size=" + iTourDataList.size());

                for (int i = 0; i < iTourDataList.size(); i++) {
                    Log.e("FenceTool", " FenceTool.getPointPlayList " + i + "  " + iTourDataList.get(i).getTourName());

                    MyApp.saveLog(" FenceTool.getPointPlayList " + i + "  " + iTourDataList.get(i).getTourName(), "autoTourControl.log");
                }
            } else {
                iTourDataList = MyApp.getITourDataList();
            }
            ArrayList<PointTag> pointPlayList = app.getPointPlayList(iTourDataList);

            Log.e("listtag", "-----》 AutoTourTask pointPlayList.size() " + pointPlayList.size());
            MyApp.saveLogAbsolute("-----》 AutoTourTask pointPlayList.size()"+" "+pointPlayList.size()+" "+iRoundCount, "autoTourControl.log");


            app.changeTagList(pointPlayList);

            MyApp.saveLogAbsolute("-----》 AutoTourTask after app.changeTagList(pointPlayList)", "autoTourControl.log");

            // Clears the flag one second after a spot starts playing and at once otherwise, so the
            // next broadcast cannot start a new round over a fresh announcement.
            int iDelay = 0;

            if (app.updatePlayList()) {
                iSpotPlayCnt++;
                iDelay = 1000;
            } else {
                iDelay = 0;
            }

            Message msg = new Message();
            msg.what = iDelay;
            handler.sendMessage(msg);

            return true;
        }


        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);

            MyApp.saveLogAbsolute("-----888888888888888888》 onPostExecute AutoTourTask is done "+strRunTag, "autoTourControl.log");
        }
    }


    /**
     * Reports "home" when the top activity of the most recent task belongs to another package; it
     * reads element 0 of the task list, so it needs at least one running task.
     */
    public static boolean isHome() {
        ActivityManager mActivityManager = (ActivityManager) MyApp.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> rti = mActivityManager.getRunningTasks(1);
        String pkgName = MyApp.getInstance().getPackageName();
        return !pkgName.equalsIgnoreCase(rti.get(0).topActivity.getPackageName());
    }


    /**
     * Runs every second on the Timer thread, locked on the class so that ticks do not overlap with
     * other class-locked code. Each tick restarts the shake listener.
     */
    class RefreshTask extends TimerTask {

        @Override
        public void run() {
            synchronized (FloatWindowService.class) {

                MyApp.getInstance().startShakeListener();

                if (isHome()) {
                    lastHomeMode = true;
                } else {
                    GlobalParam gp = GlobalParam.getInstance();
                    // lastTimer only moves forward to the latest location time reported by
                    // GlobalParam.
                    if (lastTimer < gp.getLastTimer()) {
                        lastTimer = gp.getLastTimer();
                    }

                    long now = DateUtil.getMillis();
                    // If lastTimer is more than ten seconds from now in either direction, it is
                    // reset. Example: now = 100000 and lastTimer = 85000 gives a difference of
                    // 15000, which is over 10000, so lastTimer becomes 100000.
                    if (Math.abs(now - lastTimer) > 1000 * 10) {
                        lastTimer = now;
                    }

                    // On the first foreground tick after the app was in the background, the trace
                    // filter's success count restarts from zero.
                    if (lastHomeMode) {
                        TracePointFilter.locationSuccessNum = 0;
                    }
                    lastHomeMode = false;
                }

            }

        }

    }


}
