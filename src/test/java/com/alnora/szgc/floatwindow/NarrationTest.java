/*
 * Drives the narration loop of FloatWindowService. Each round is a broadcast on the package-name
 * action, after which an AutoTourTask runs on AsyncTask's serial executor; what played is read
 * back from autoTourControl.log. setUp registers an accelerometer, puts this app on top of the
 * task list, builds the guide screen and starts the service, and tearDown destroys both. Tests
 * vary the gates, the app type and the position, and advance the main looper in simulated seconds
 * so the 3-second clips finish.
 */
package com.alnora.szgc.floatwindow;

import static android.os.Looper.getMainLooper;
import static com.alnora.szgc.Fixtures.*;
import static com.alnora.szgc.floatwindow.FloatWindowService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.*;
import android.hardware.*;
import android.os.AsyncTask;

import com.alnora.szgc.*;
import com.alnora.szgc.data.*;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.service.*;
import com.alnora.szgc.trace.TracePointFilter;
import com.google.gson.Gson;
import com.iflytek.cloud.SpeechUtility;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;

@RunWith(RobolectricTestRunner.class)
public class NarrationTest {
    private MyApp app;
    private SensorManager sm;
    private ActivityController<NewGuidMapActivity_SdkMapNew> act;
    private ServiceController<FloatWindowService> svc;

    @Before
    public void setUp() {
        reset();
        app = MyApp.getInstance();
        sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // This app is on top by default; refreshTaskTracksHomeAndShakeStartsRound switches the top
        // task to test the other branch.
        tasks(app.getPackageName());
        act = Robolectric.buildActivity(NewGuidMapActivity_SdkMapNew.class).setup();
        svc = Robolectric.buildService(FloatWindowService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        svc.destroy();
        act.destroy();
    }

    private void tasks(String pkg) {
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.topActivity = new ComponentName(pkg, "A");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(t));
    }

    private static boolean busy() throws Exception {
        // The private static flag the gate test expects cleared after every blocked round, read by
        // reflection.
        Field f = FloatWindowService.class.getDeclaredField("bSpeakServiceStatus");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    private static void idle(int s) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(s));
    }

    // delivers broadcasts, waits for the round's AutoTourTask and its answer
    private static void drain() throws Exception {
        idle(0);
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time, so this latch opens only after the task the
        // broadcast queued. The second idle then runs whatever that task posted back to the main
        // looper. The round fails if this takes over 5 s.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        idle(0);
    }

    private void round() throws Exception {
        app.sendBroadcast(new Intent(app.getPackageName()));
        drain();
    }

    private static List<String> played() throws Exception {
        // Keeps successful lines containing " play /" and cuts the name between the last slash and
        // _brief, so ".../Tea House_brief.mp3" gives Tea House.
        return Files.readAllLines(new File(DefinitionAdv.getLogPath() + "autoTourControl.log").toPath()).stream()
                .filter(l -> l.contains(" play /") && !l.contains("failed"))
                .map(l -> l.substring(l.lastIndexOf('/') + 1, l.indexOf("_brief"))).toList();
    }

    private static void world() throws Exception {
        try (Reader r = new FileReader(new File(DATA, "home.json"))) {
            TourDataTool.initRecommendData(List.of((Object[]) new Gson().fromJson(r, CountryObject[].class)));
        }
        // Country 1 is set directly and both cities' data installed, the state a world-mode round
        // works from.
        FenceTool.setLastCountryId(1);
        install(0, 1);
        install(0, 2);
    }

    private static void cityApp() throws Exception {
        // App type 1 limits narration to main scene id 1. Its type stays at reset's 0, which is
        // city 1.
        GlobalParam.currentAppType = 1;
        GlobalParam.getInstance().appMainSceneId = 1;
        install(0, 1);
    }

    @Test
    public void gatesClearTheFlagElseTheTaskPlays() throws Exception {
        world();
        Field u = SpeechUtility.class.getDeclaredField("utility");
        u.setAccessible(true);
        Object sdk = u.get(null);
        SharedPreferences p = app.getSharedPreferences("ifremind", Context.MODE_PRIVATE);
        // Eight rounds, each closing one gate: g=0 removes the speech SDK instance, 1 sets
        // accuracy 0, 2 sets accuracy 60, 3 turns auto_play off, 4 sets analog play, 5 a phone
        // call, 6 recording, and 7 already-playing audio. Each round must leave the busy flag
        // clear and add nothing; only g=7's own playAudio call shows in the log.
        for (int g = 0; g < 8; g++) {
            fix(30.25, 120.15, g == 1 ? 0 : g == 2 ? 60 : 10);
            // The SDK's static singleton is set to null by reflection for g=0 and restored for
            // every other round.
            u.set(null, g == 0 ? null : sdk);
            p.edit().putBoolean("auto_play", g != 3).commit();
            NewGuidMapActivity_SdkMapNew.isAnalogPlay = g == 4;
            GlobalParam.isCallPhoneStatus = g == 5;
            app.recordingMode = g == 6;
            if (g == 7) {
                app.playAudio(DefinitionAdv.getAudioPath() + "Tea House_brief.mp3");
            }
            round();
            assertFalse(busy());
            assertEquals(g == 7 ? List.of("Tea House") : List.of(), played());
        }
        // After 3 s the Tea House clip has ended, and the fix, SDK and settings left by g=7 open
        // every gate, so this round narrates Old Gate.
        idle(3);
        round();
        assertEquals(List.of("Tea House", "Old Gate"), played());
    }

    @Test
    public void worldModePlaysCityThenNearestUnplayedSpots() throws Exception {
        world();
        fix(30.25, 120.15, 10);
        FenceTool.InitcityList(); // as an earlier round would; spot distances are cached 5 s
        round();
        // The first round narrates the city clip c_1 and sets the busy flag, which is clear again
        // one simulated second later.
        assertEquals(List.of("c_1"), played());
        assertTrue(busy());
        idle(1);
        assertFalse(busy());
        // Once the 3 s clip has ended, the drain shows the border-play broadcast and the next
        // clip, Old Gate.
        idle(2);
        drain();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> MyApp.strBorderPlayCast.equals(i.getAction())));
        assertEquals(List.of("c_1", "Old Gate"), played());
        idle(3);
        round();
        // Two more rounds add only s_1, so spots already played are not repeated.
        idle(3);
        round();
        assertFalse(busy());
        assertEquals(List.of("c_1", "Old Gate", "s_1"), played());
    }

    @Test
    public void appTypeOnePlaysMainObjectThenSpotsInRadius() throws Exception {
        cityApp();
        fix(30.25027, 120.15, 10); // 30 m from Old Gate (r 50)
        round();
        idle(3);
        drain();
        assertEquals(List.of("c_1", "Old Gate"), played());
        // Switching the main scene to type 2, id 1 and moving to 30.245, 120.14 makes the
        // following rounds narrate s_1 and then Lotus Pond.
        GlobalParam.getInstance().appMainSceneType = 2;
        install(2, 1);
        fix(30.245, 120.14, 10);
        idle(3);
        round();
        idle(3);
        drain();
        assertEquals(List.of("c_1", "Old Gate", "s_1", "Lotus Pond"), played());
    }

    @Test
    public void locationCacheAutoPlayDistTipsAndRunnable() throws Exception {
        // An empty cache counts as bad GPS. A null fix, a non-GPS fix and one 10001 ms old are
        // each expected to be ignored, so it stays bad.
        assertTrue(isBadGps());
        addLocationData(null);
        GeoCoordinate c = fix(30, 120, 10);
        c.gps = false;
        addLocationData(c);
        c = fix(30, 120, 10);
        c.time -= 10001;
        addLocationData(c);
        assertTrue(isBadGps());
        // Seven fixes at 61 to 67 m make the GPS good. Location is not yet bad while
        // maxAutoPlayDist is still reset's −1. Once getAutoPlayDist has set the limit to 60, the
        // latest 67 m fix counts as bad, and a 60 m fix clears that.
        for (int a = 61; a <= 67; a++) {
            addLocationData(fix(30, 120, a));
        }
        assertFalse(isBadGps() || isBadLocation());
        assertEquals(60, getAutoPlayDist());
        assertTrue(isBadLocation());
        assertEquals(67, getBadAccuracy());
        addLocationData(fix(30, 120, 60));
        assertFalse(isBadLocation());
        clearLocationData();
        assertTrue(isBadGps());
        assertEquals(0, getBadAccuracy());

        // A folder named ap_ plus a number in the foot folder replaces the 60 m limit. It takes
        // effect only after maxAutoPlayDist is set back to −1, since the value is kept once
        // computed: ap_80 gives 80, and the non-numeric ap_x falls back to 60.
        File ap = new File(DefinitionAdv.getFootfolder(), "ap_80");
        ap.mkdir();
        assertEquals(60, getAutoPlayDist());
        maxAutoPlayDist = -1;
        assertEquals(80, getAutoPlayDist());
        ap.delete();
        new File(DefinitionAdv.getFootfolder(), "ap_x").mkdir();
        maxAutoPlayDist = -1;
        assertEquals(60, getAutoPlayDist());

        SceneTipObject last = new SceneTipObject(1);
        sceneTipList.addAll(List.of(new SceneTipObject(1), new SceneTipObject(2), last));
        // The first call removes the later id-1 entry, the very object held in last, and keeps the
        // earlier one. The second call removes that one and keeps id 2.
        removeSceneTip(1);
        assertTrue(containsSceneTip(1) && !sceneTipList.contains(last) && sceneTipList.size() == 2);
        removeSceneTip(1);
        assertTrue(!containsSceneTip(1) && containsSceneTip(2));

        taskThreadPool.submit(svc.get().new AutoTourTaskRunnable()).get(); // no fence list yet
        cityApp();
        fix(30.25, 120.15, 10);
        setSpeakStatus(true, 0);
        // Run on the pool directly, without a broadcast, and with speak status set, the runnable
        // plays Old Gate with no city clip first and leaves the busy flag set.
        taskThreadPool.submit(svc.get().new AutoTourTaskRunnable()).get();
        assertEquals(List.of("Old Gate"), played());
        assertTrue(busy());
    }

    @Test
    public void refreshTaskTracksHomeAndShakeStartsRound() throws Exception {
        assertTrue(await(() -> !shadowOf(sm).getListeners().isEmpty())); // the timer's first run
        Runnable t = svc.get().new RefreshTask();
        // With another app on top, a run leaves the counter alone. The first run with this app
        // back on top zeroes locationSuccessNum; a further run while still on top does not.
        tasks("other.app");
        t.run();
        TracePointFilter.locationSuccessNum = 5;
        tasks(app.getPackageName());
        t.run();
        assertEquals(0, TracePointFilter.locationSuccessNum);
        TracePointFilter.locationSuccessNum = 5;
        t.run();
        assertEquals(5, TracePointFilter.locationSuccessNum);
        // Repeated runs still leave exactly one accelerometer listener registered.
        assertEquals(1, shadowOf(sm).getListeners().size());
        cityApp();
        fix(30.25, 120.15, 10);
        // An acceleration of 30 on each axis is treated as a shake and starts a round, which
        // narrates the city clip c_1.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {30, 30, 30}).build());
        drain();
        assertEquals(List.of("c_1"), played());
    }
}
