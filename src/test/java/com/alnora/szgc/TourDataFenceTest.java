/*
 * Tests the tour-data model and the geofence that decides what is narrated: zoom ranges derived
 * from a bounding box or a parent, area and distance checks, how the fence list is rebuilt or kept
 * as time and position change, and how LocalLocationService passes fixes into GlobalParam. Several
 * assertions depend on the data under stubs/data installed through Fixtures, and on static caches
 * that setUp clears first.
 */
package com.alnora.szgc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.*;
import android.location.*;
import android.os.Looper;

import com.alnora.szgc.data.*;
import com.alnora.szgc.floatwindow.FenceTool;
import com.alnora.szgc.floatwindow.FloatWindowService;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.service.*;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class TourDataFenceTest {
    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * A bare sub-object carrying only a type, a score and a bounding box; every other field keeps
     * its default.
     */
    static SubObject so(int type, int score, double minLat, double maxLat, double minLng, double maxLng) {
        SubObject s = new SubObject();
        s.object_type_id = type;
        s.score_value = score;
        s.minLat = minLat;
        s.maxLat = maxLat;
        s.minLng = minLng;
        s.maxLng = maxLng;
        return s;
    }

    @Test
    public void zoomLevels() {
        SubObject s = so(2, 88, 30.232, 30.258, 120.125, 120.155);
        s.changeMinZoom(); // no parent: width of 0.03 deg lng on the screen
        int w = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        // The expected maxZoom is the Web Mercator zoom at which 0.03° of longitude spans the
        // screen width. The world is 256·2^z px wide, so z = 20 − log2((0.03/360 · 256 · 2^20) /
        // w).
        assertEquals(20 - Math.log(0.03 / 360 * 256 * (1 << 20) / w) / Math.log(2), s.maxZoom, 0.01);
        assertEquals(5.9, s.minZoom, 1e-4);
        CityObject c = new CityObject();
        c.complex_id = 1;
        c.object_type_id = 0;
        c.maxZoom = 15;
        SubObject p = so(2, 95, 0, 1, 0, 1);
        p.complex_id = 5;
        p.maxZoom = 17;
        c.subObjects.add(p);
        // City 1 goes into allSpotCacheList so s can find its parent by type 0, id 1. p is added
        // as a sub-object so t can find its parent by type 2, id 5.
        TourDataTool.allSpotCacheList.add(c);
        s.parentObjectType = 0;
        s.parentObjectId = 1;
        s.changeMinZoom(); // parent in the cache
        assertEquals(16.1, s.maxZoom, 1e-4);
        assertEquals(15.5, s.minZoom, 1e-4);
        SubObject t = so(3, 50, 30.232, 30.258, 120.125, 120.155);
        t.parentObjectType = 2;
        t.parentObjectId = 5;
        t.changeMinZoom(); // parent among sub-objects
        assertEquals(18.1, t.maxZoom, 1e-4);
        assertEquals(17.1, t.minZoom, 1e-4);
        // Replaces the range just derived with the fixed span −1 to 3.3.
        t.continentSetZoom();
        assertEquals(-1, t.minZoom, 0);
        assertEquals(3.3, t.maxZoom, 1e-4);
        SubObject d = so(0, 75, 0, 0.009, 0, 0.018);
        d.maxZoom = 10;
        d.resetMinZoom();
        assertEquals(7.1, d.minZoom, 1e-4);
        d.spotNum = 8;
        assertEquals(500, d.getDensity());
    }

    @Test
    public void areaAndDistance() {
        SubObject s = so(3, 80, 30.0, 30.01, 120.0, 120.02);
        // inScene tests the point against the min/max box. The second point falls outside by
        // latitude and the third by longitude.
        assertTrue(s.inScene(new GeoCoordinate(30.005, 120.01)));
        assertFalse(s.inScene(new GeoCoordinate(30.02, 120.01)));
        assertFalse(s.inScene(new GeoCoordinate(30.005, 120.03)));
        // Without a last location the distance is −1. After the fix 0.009° north of the box centre
        // (30.005 to 30.014), it is about 1000 m. The centre itself gives 0, while (0, 0) gives −1
        // like having no position.
        assertEquals(-1, s.getToSelfDistance());
        Fixtures.fix(30.014, 120.01, 5);
        assertEquals(1000, s.getToSelfDistance(), 2);
        assertEquals(0, s.getToSelfDistance(30.005, 120.01));
        assertEquals(-1, s.getToSelfDistance(0, 0));
        assertEquals(30.005, s.getTourLat(), 1e-9);
        assertEquals(120.01, s.getTourLng(), 1e-9);
        assertEquals(120.01, s.getGeoCoordinate().getLongitude(), 1e-9);
        // resetMoveLatLng shifts the box and the point by the app-wide offsets: minLat becomes
        // 30.0 + 0.1 and lng becomes 120.01 + 0.2.
        MyApp.moveLat = 0.1;
        MyApp.moveLng = 0.2;
        s.resetMoveLatLng();
        assertEquals(30.1, s.minLat, 1e-9);
        assertEquals(120.21, s.lng, 1e-9);
        // 999 marks unset bounds. resetRadiusAndLatlng rebuilds minLat, minLng and maxLng from the
        // centre and the 1000 m radius, each about 1000 m from (30, 120), while maxLat, already
        // set to 30.5, is kept.
        SubObject r = so(3, 80, 999, 30.5, 999, 999);
        r.lat = 30;
        r.lng = 120;
        r.radius = 1000;
        r.resetRadiusAndLatlng();
        assertEquals(1000, LocalLocationService.compDist(30, 120, r.minLat, 120), 5);
        assertEquals(1000, LocalLocationService.compDist(30, 120, 30, r.minLng), 5);
        assertEquals(1000, LocalLocationService.compDist(30, 120, 30, r.maxLng), 5);
        assertEquals(30.5, r.maxLat, 0);
    }

    @Test
    public void fenceFollowsThePosition() throws Exception {
        assertNull(FenceTool.getPointPlayList());
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("ifremind", Context.MODE_PRIVATE);
        // No stub server is started at this address, so the download attempted for city 2 below
        // fails.
        prefs.edit().putString("server_url", "http://127.0.0.1:1/?").commit();
        Fixtures.install(0, 1);
        Fixtures.install(2, 1);
        Fixtures.fix(30.25, 120.15, 5);
        CountryObject[] home = new Gson().fromJson(new FileReader(new File(Fixtures.DATA, "home.json")), CountryObject[].class);
        TourDataTool.initRecommendData(new ArrayList<>(Arrays.asList((Object[]) home)));
        // Loading the home list with the fix at 30.25, 120.15 is expected to select country 1.
        assertEquals(1, FenceTool.getLastCountryId());
        List<ITourData> l = FenceTool.getPointPlayList(); // city 2 not loaded, its download fails
        assertEquals(Arrays.asList("Lake Park", "Lotus Pond", "Pagoda", "Old Gate", "Stone Bridge", "Tea House"), names(l));
        // Only city 1 enters fenceCityList because city 2's download failed. lastLat and lastLng
        // record the fix this build used.
        assertEquals(1, FenceTool.fenceCityList.size());
        assertEquals(30.25, FenceTool.lastLat, 0);
        assertEquals(120.15, FenceTool.lastLng, 0);
        // Three cases follow. With fenceCityList incomplete, a cleared spot list is rebuilt (6
        // entries). Once cityLoadFinish adds city 2, the list counts as complete and a cleared
        // list is returned as is within the timer window (0). Zeroing lastTimer expires it and
        // forces a rebuild, which sets lastTimer again.
        FenceTool.fenceSpotList.clear();
        assertEquals(6, FenceTool.getPointPlayList().size()); // list incomplete: rebuilt
        Fixtures.install(0, 2);
        FenceTool.cityLoadFinish((CityObject) TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, 1, 0));
        assertEquals(2, FenceTool.fenceCityList.size());
        FenceTool.fenceSpotList.clear();
        assertEquals(0, FenceTool.getPointPlayList().size()); // complete and fresh: kept
        FenceTool.lastTimer = 0;
        assertEquals(6, FenceTool.getPointPlayList().size()); // expired: rebuilt
        assertTrue(FenceTool.lastTimer > 0);
        Fixtures.fix(30.334, 120.262, 5); // 14 km on, inside both cities
        FenceTool.getPointPlayList();
        assertEquals(30.334, FenceTool.lastLat, 0);
        // Moving into both cities makes Hill City the main object and saves id 2, type 0 to
        // ifremind as last_location_id and last_location_type.
        assertEquals("Hill City", FenceTool.getCurrentMainObject().getTourName());
        assertEquals(2, FenceTool.getLastCityId());
        assertEquals(2, prefs.getInt("last_location_id", 0));
        assertEquals(0, prefs.getInt("last_location_type", -1));
        FenceTool.printFenceSpot();
        String log = new String(Files.readAllBytes(new File(DefinitionAdv.getLogPath() + "FenceTool.log").toPath()));
        // printFenceSpot writes each fenceSpotList entry to FenceTool.log in the log folder; this
        // reads the first entry's line back.
        assertTrue(log.contains("printFenceSpot i=0  " + FenceTool.fenceSpotList.valueAt(0).getTourName()));
    }

    static List<String> names(List<ITourData> l) {
        List<String> n = new ArrayList<>();
        for (ITourData td : l) {
            n.add(td.getTourName());
        }
        return n;
    }

    @Test
    public void locationFixesReachTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The service is created but never sent a start command, so fixes must reach GlobalParam
        // from create() alone.
        ServiceController<LocalLocationService> c = Robolectric.buildService(LocalLocationService.class).create();
        GlobalParam gp = GlobalParam.getInstance();
        int acc = 10;
        // Sends a GPS fix, then a network fix, with accuracy 10 and then 20. Latitude 30+acc and
        // time 1000+acc identify which fix GlobalParam holds.
        for (String p : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(p);
            l.setLatitude(30 + acc);
            l.setLongitude(120);
            l.setAccuracy(acc);
            l.setTime(1000 + acc);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(gp.locationReady());
            assertEquals(30 + acc, gp.getLastLat(), 0);
            assertEquals(120, gp.getLastLng(), 0);
            assertEquals(acc, gp.getLastAccuracy());
            assertEquals(1000 + acc, gp.getLastTimer());
            assertEquals(acc, FloatWindowService.getBadAccuracy());
            List<Intent> b = shadowOf(app).getBroadcastIntents();
            // One broadcast per fix so far, so acc/10 gives 1 and then 2. Each broadcast uses the
            // package name as its action.
            assertEquals(acc / 10, b.size());
            assertEquals(app.getPackageName(), b.get(b.size() - 1).getAction());
            acc += 10;
        }
        c.destroy();
    }
}
