/*
 * Drives the whole app in one run. It points the app at a local content server, grants location,
 * builds the guide screen and turns every service the screen asked for into a live service. It
 * then feeds one GPS fix per simulated second until the narration log shows two played clips or 40
 * rounds pass. Finally it prints the clips, the title and the spot-list popup's texts, saves a
 * screenshot, and destroys the services before stopping the server.
 */
package com.alnora.szgc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.stubs.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The start: runs the app in Robolectric, the Android host here, doing the phone's part: the
 * content server stand-in, the task list, the started services, the GPS fixes and the player's
 * clip lengths. Run with `mvn -B test -Dtest=Launch [-Dlat=.. -Dlng=..]`; the pom turns on native
 * graphics for it where Robolectric has them, so the screenshot is drawn for real.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        // The position comes from the -Dlat/-Dlng system properties, with defaults when they are
        // absent. A non-numeric value makes parseDouble throw before anything starts.
        double lat = Double.parseDouble(System.getProperty("lat", "30.2501"));
        double lng = Double.parseDouble(System.getProperty("lng", "120.1501"));
        ContentServer server = ContentServer.start(new File("stubs/data"));
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so server_url is in the ifremind preferences before the
        // activity is built and reads it.
        app.getSharedPreferences("ifremind", Context.MODE_PRIVATE).edit().putString("server_url", server.getBaseUrl()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Every clip the shadow player opens reports 3000 ms, so playback ends in simulated time
        // and the next clip can follow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));

        Activity activity = Robolectric.buildActivity(NewGuidMapActivity_SdkMapNew.class).setup().get();
        // A single task whose top activity is the guide screen, so a foreground check through
        // ActivityManager's task list finds this app in front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        List<ServiceController<? extends Service>> services = new ArrayList<>();
        // Drains the queue of intents the activity passed to startService. Each is rebuilt as a
        // real service from its class name, created, given one start command with start id 1, and
        // kept so it can be destroyed at the end.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            services.add(Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1));
        }

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        File narration = new File(DefinitionAdv.getLogPath() + "autoTourControl.log");
        // Stops early once two clips are logged. Each pass sends a fresh GPS fix at 10 m accuracy
        // and advances the main looper one second so timers fire. It then sleeps 300 ms of real
        // time for work on background threads.
        for (int second = 0; second < 40 && playedClips(narration).size() < 2; second++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lng);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
        }
        for (String clip : playedClips(narration)) {
            System.out.println("narrated: " + clip);
        }
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.tv_title)).getText());

        // The popup is fetched after one idle. A second idle after a real one-second sleep lets
        // rows filled off the main thread reach the views before their texts are printed.
        activity.findViewById(R.id.btn_spot_list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("spot list:");
        printTexts(popup.getContentView(), "  ");

        // Draws the laid-out decor view into a bitmap of its own size. A zero width or height
        // would make createBitmap throw.
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        services.forEach(ServiceController::destroy);
        server.stop();
    }

    /**
     * A clip name is the text after the last slash on a log line containing " play ", skipping
     * lines that mention failed. A missing log means nothing has played yet, so the result is an
     * empty list.
     */
    private static List<String> playedClips(File log) throws Exception {
        if (!log.exists()) {
            return Collections.emptyList();
        }
        return Files.readAllLines(log.toPath()).stream().filter(l -> l.contains(" play ") && !l.contains("failed"))
                .map(l -> l.substring(l.lastIndexOf('/') + 1)).toList();
    }

    /**
     * Walks the view tree depth-first and prints each visible TextView at the same indent. An
     * invisible or gone view is skipped together with its whole subtree.
     */
    private static void printTexts(View view, String indent) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
