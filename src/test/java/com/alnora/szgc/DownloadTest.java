/*
 * Robolectric tests that run the download code against a local ContentServer, with Fixtures reset
 * before each test. They cover the home data request and how a failed request leaves the fence
 * lists alone. They also cover downloading and fencing a city missing from disk, PreloadData with
 * local and missing data, and a SubObject's thumbnail, label, icon and audio paths. Background
 * work is awaited with Fixtures.await, and main-thread posts are run by idling the main looper.
 */
package com.alnora.szgc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alnora.szgc.data.CityObject;
import com.alnora.szgc.data.CountryObject;
import com.alnora.szgc.data.DataDownTool;
import com.alnora.szgc.data.ITourData;
import com.alnora.szgc.data.SubObject;
import com.alnora.szgc.data.TourDataTool;
import com.alnora.szgc.floatwindow.FenceTool;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.stubs.ContentServer;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    @Before
    public void setUp() {
        Fixtures.reset();
    }

    /**
     * Builds a SubObject with only its type and id set.
     */
    private static SubObject sub(int type, int id) {
        SubObject s = new SubObject();
        s.object_type_id = type;
        s.complex_id = id;
        return s;
    }

    /**
     * Counts the download-finish broadcasts sent so far; DataDownloadRunnable sends one for each
     * finished task.
     */
    private static long finished() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> MyApp.strDownloadFinish.equals(i.getAction())).count();
    }

    private static boolean file(String path) {
        return new File(path).isFile();
    }

    @Test
    public void homeDataSetsCountryAndFencesCitiesFailureKeepsFence() throws Exception {
        // AsyncTask background work now runs on the calling thread, and idling the main looper
        // then runs onPostExecute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Fixtures.fix(30.25, 120.15, 10);
        SubObject mark = sub(3, 9);
        // A marker entry at key -1 shows whether a failed request clears the fence lists.
        FenceTool.fenceCityList.put(-1, mark);
        FenceTool.fenceSpotList.put(-1, mark);
        ContentServer s = Fixtures.server();
        // Stopping the server makes the first request fail.
        s.stop();
        FenceTool.downHomeData();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(mark, FenceTool.fenceCityList.get(-1));
        assertSame(mark, FenceTool.fenceSpotList.get(-1));
        assertEquals(0, FenceTool.getLastCountryId());
        s = Fixtures.server();
        FenceTool.downHomeData();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, FenceTool.getLastCountryId());
        assertNotNull(TourDataTool.getTourDataForId(TourDataTool.allCountryCacheList, 1, 1));
        // The countries are also written to index_data in the cache folder, and the first one is
        // read back here.
        File saved = new File(MyApp.getInstance().getCachePath(), "index_data");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(saved))) {
            assertEquals("Sample Country", ((CountryObject) ((List<?>) in.readObject()).get(0)).name);
        }
        // Two city downloads each broadcast once, and both cities end up in the fence.
        assertTrue(Fixtures.await(() -> finished() == 2 && FenceTool.fenceCityList.size() == 2));
        assertTrue(FenceTool.fenceCityList.get(1) instanceof CityObject);
        assertTrue(FenceTool.fenceCityList.get(2) instanceof CityObject);
        s.stop();
    }

    @Test
    public void missingCityIsDownloadedLoadedAndFenced() throws Exception {
        ContentServer s = Fixtures.server();
        Fixtures.fix(30.25, 120.15, 10);
        CountryObject c = new Gson().fromJson(new FileReader(new File(Fixtures.DATA, "home.json")), CountryObject[].class)[0];
        c.subObjects.remove(1);
        TourDataTool.allSpotCacheList.add(c);
        FenceTool.setLastCountryId(1);
        assertTrue(FenceTool.getPointPlayList().isEmpty());
        assertTrue(Fixtures.await(() -> finished() == 1));
        assertTrue(file(DataDownTool.getDataBasePath(1, 0) + "data.json"));
        // The zip's audio entry is saved in the audio folder with its "audio/" prefix removed.
        assertTrue(file(DefinitionAdv.getAudioPath() + "Old Gate_brief.mp3"));
        assertTrue(FenceTool.fenceCityList.get(1) instanceof CityObject);
        assertEquals(4, FenceTool.fenceSpotList.size());
        List<String> names = FenceTool.getPointPlayList().stream().map(ITourData::getTourName).collect(Collectors.toList());
        // The play list holds these four names in this order.
        assertEquals(Arrays.asList("Lake Park", "Old Gate", "Stone Bridge", "Tea House"), names);
        s.stop();
    }

    @Test
    public void preloadTrueWhenLocalElseDownloadsOnlyOffline() throws Exception {
        ContentServer s = Fixtures.server();
        // Only the data for type 0, id 1 exists locally.
        Fixtures.install(0, 1);
        assertTrue(sub(0, 1).PreloadData(false));
        assertFalse(sub(0, 2).PreloadData(false));
        assertFalse(sub(2, 1).PreloadData(true));
        // One download ran through to its finish broadcast.
        assertTrue(Fixtures.await(() -> finished() == 1));
        assertTrue(sub(2, 1).PreloadData(false));
        // The sleep and idle give any other task time to broadcast; the count staying at 1 shows
        // that no further download finished.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished());
        assertFalse(new File(DataDownTool.getDataBasePath(2, 0)).exists());
        s.stop();
    }

    @Test
    public void thumbLabelIconsAndAudioUrl() throws Exception {
        ContentServer s = Fixtures.server();
        SubObject o = sub(3, 1);
        o.name = "Old Gate";
        o.thumbMd5 = "e84a8e8abaf3497691f50bc5963464e4";
        o.audioMd5 = o.thumbMd5;
        // Before the icon download, both icon paths are the default scene icons.
        assertEquals(DefinitionAdv.getSpotCoodDefPath("scene"), o.getIconPath());
        assertEquals(DefinitionAdv.getSpotCoodDefPath("scene_select"), o.getSelectIconPath());
        String thumb = o.getThumbPath();
        assertEquals(DefinitionAdv.getThumbPath() + o.thumbMd5, thumb);
        // The thumbnail appears once the background download finishes, and a mismatch of -1 means
        // it matches the server's file byte for byte.
        assertTrue(Fixtures.await(() -> file(thumb)));
        assertEquals(Files.mismatch(new File(Fixtures.DATA, "md5/" + o.thumbMd5).toPath(), new File(thumb).toPath()), -1);
        // The label path stays empty until the label has been drawn.
        assertEquals("", o.getLabelPath());
        assertTrue(Fixtures.await(() -> !o.getLabelPath().isEmpty()));
        assertNotNull(ImageIO.read(new File(o.getLabelPath())));
        // The icons are saved in the object's data folder under the md5 followed by "_1", and
        // "_1_s" for the selected icon; both are 64 px wide.
        String icon = DataDownTool.getDataBasePath(1, 3) + o.thumbMd5 + "_1";
        assertTrue(Fixtures.await(() -> o.getIconPath().equals(icon) && o.getSelectIconPath().equals(icon + "_s")));
        assertEquals(64, ImageIO.read(new File(icon)).getWidth());
        assertEquals(64, ImageIO.read(new File(icon + "_s")).getWidth());
        // The audio URL uses type=4, and the next lines show that an audioMd5 of "abc" gives null.
        assertEquals(s.getBaseUrl() + "type=4&md5=" + o.audioMd5, o.getAudioUrl());
        o.audioMd5 = "abc";
        assertNull(o.getAudioUrl());
        s.stop();
    }
}
