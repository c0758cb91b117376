package com.alnora.szgc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alnora.szgc.data.DataDownTool;
import com.alnora.szgc.data.TourDataTool;
import com.alnora.szgc.floatwindow.FenceTool;
import com.alnora.szgc.floatwindow.FloatWindowService;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.service.GeoCoordinate;
import com.alnora.szgc.service.GlobalParam;
import com.alnora.szgc.stubs.ContentServer;

import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * Shared test set-up: Robolectric keeps static state between tests, so each test starts with
 * reset(); the rest stands in for what the phone and the server would give.
 */
public final class Fixtures {
    public static final File DATA = new File("stubs/data");

    public static void reset() {
        TourDataTool.allSpotCacheList.clear();
        TourDataTool.allCountryCacheList.clear();
        FenceTool.fenceCityList.clear();
        FenceTool.fenceSpotList.clear();
        FenceTool.setLastCityId(0);
        FenceTool.setLastCountryId(0);
        FenceTool.lastLat = 999;
        FenceTool.lastLng = 999;
        FenceTool.lastTimer = 0;
        GlobalParam gp = GlobalParam.getInstance();
        gp.setLastLocation(null);
        gp.appMainSceneType = 0;
        gp.appMainSceneId = 0;
        GlobalParam.currentAppType = 2;
        GlobalParam.walkMode = true;
        GlobalParam.isCallPhoneStatus = false;
        FloatWindowService.setSpeakStatus(false, 0);
        FloatWindowService.maxAutoPlayDist = -1;
        FloatWindowService.playRadius = 20;
        FloatWindowService.clearLocationData();
        FloatWindowService.sceneTipList.clear();
        NewGuidMapActivity_SdkMapNew.isAnalogPlay = false;
        MyApp.moveLat = 0;
        MyApp.moveLng = 0;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /**
     * A fix as LocalLocationService would record it.
     */
    public static GeoCoordinate fix(double lat, double lng, int accuracy) {
        GeoCoordinate coord = new GeoCoordinate(lat, lng);
        coord.accuracy = accuracy;
        coord.time = System.currentTimeMillis();
        coord.gps = true;
        GlobalParam.getInstance().setLastLocation(coord);
        return coord;
    }

    /**
     * The content-server stand-in on stubs/data, with the app pointed at it.
     */
    public static ContentServer server() throws IOException {
        ContentServer server = ContentServer.start(DATA);
        MyApp.getInstance().getSharedPreferences("ifremind", Context.MODE_PRIVATE).edit()
                .putString("server_url", server.getBaseUrl()).commit();
        return server;
    }

    /**
     * The object's data as a finished download leaves it: data.json in its folder, its audio in
     * the audio folder.
     */
    public static void install(int type, int id) throws IOException {
        File src = new File(DATA, type + "_" + id);
        File dest = new File(DataDownTool.getDataBasePath(id, type));
        dest.mkdirs();
        Files.copy(new File(src, "data.json").toPath(), new File(dest, "data.json").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        for (File audio : new File(src, "audio").listFiles()) {
            Files.copy(audio.toPath(), new File(DefinitionAdv.getAudioPath() + audio.getName()).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Runs the main looper until cond holds, at most 10 s.
     */
    public static boolean await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
