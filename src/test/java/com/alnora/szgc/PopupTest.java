/*
 * Exercises the guide screen's popups: the spot list built from fence data, with its empty case,
 * its 20-row cap, its two height rules and its app-type source; the category grid's toggle; and
 * the float-window size. Each test resets static state and builds a fresh activity. The helpers
 * open a popup by clicking its button, read row names by binding a throwaway view holder, and read
 * the popup's height from the rl_height layout params.
 */
package com.alnora.szgc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.alnora.szgc.data.*;
import com.alnora.szgc.floatwindow.*;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.map.popupwindow.POICategoriesPopupwindow;
import com.alnora.szgc.service.GlobalParam;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowBitmap;

import java.io.*;
import java.nio.file.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    NewGuidMapActivity_SdkMapNew a;

    @Before
    public void setUp() {
        Fixtures.reset();
        a = Robolectric.buildActivity(NewGuidMapActivity_SdkMapNew.class).setup().get();
    }

    /**
     * getLatestPopupWindow returns the most recently shown popup, so callers dismiss one before
     * opening the next.
     */
    PopupWindow open(int id) {
        a.findViewById(id).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static String t(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static RecyclerView rv(PopupWindow p) {
        return p.getContentView().findViewById(R.id.recyclerView);
    }

    /**
     * Binds a new view-type-0 holder at pos, so rows the RecyclerView never laid out can still be
     * read.
     */
    static String name(PopupWindow p, int pos) {
        RecyclerView.ViewHolder h = rv(p).getAdapter().createViewHolder(rv(p), 0);
        rv(p).getAdapter().bindViewHolder(h, pos);
        return t(h.itemView, R.id.tv_spot_tile);
    }

    static int h(PopupWindow p) {
        return p.getContentView().findViewById(R.id.rl_height).getLayoutParams().height;
    }

    /**
     * Converts dp to pixels, rounding half up. For example, at density 1.5, dp(200) = (int) 300.5
     * = 300.
     */
    int dp(int d) {
        return (int) (d * a.getResources().getDisplayMetrics().density + .5f);
    }

    static ShadowBitmap bmp(View row) {
        return shadowOf(((BitmapDrawable) ((ImageView) row.findViewById(R.id.iv_ico)).getDrawable()).getBitmap());
    }

    static CityObject city() {
        return (CityObject) TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, 1, 0);
    }

    static SubObject sub(int id, double lat) {
        SubObject s = new SubObject();
        s.complex_id = id;
        s.object_type_id = 3;
        s.name = "S" + id;
        s.lat = lat;
        s.lng = 120.1501;
        return s;
    }

    // thumbs on the device, so no row starts a download that outlives the test
    static void thumbs() throws IOException {
        // Copies each file in stubs/data/md5 into the thumb folder under its own name. Files.copy
        // without REPLACE_EXISTING throws if the file is already there.
        for (File f : new File(Fixtures.DATA, "md5").listFiles()) {
            Files.copy(f.toPath(), Paths.get(DefinitionAdv.getThumbPath() + f.getName()));
        }
    }

    @Test
    public void spotListFromFence() throws Exception {
        Fixtures.install(0, 1);
        Fixtures.install(0, 2);
        thumbs();
        // city() below reads object 1 of type 0 from allSpotCacheList, which is expected to hold
        // it after this load.
        DataLoad.startDataLoad(1, 0, 0);
        Fixtures.fix(30.2501, 120.1501, 10);
        TourDataTool.initRecommendData(Arrays.<Object>asList(
                new Gson().fromJson(new FileReader("stubs/data/home.json"), CountryObject[].class)));
        FenceTool.setLastCityId(1);
        city().subObjects.add(sub(99, 30.39)); // 15 km away
        View b = a.findViewById(R.id.btn_spot_list);
        Object bg = b.getBackground();
        PopupWindow p = open(R.id.btn_spot_list);
        // The open list swaps the button background to the close drawable. bg keeps the original
        // object so the test can check that exactly that object returns once the popup closes.
        assertEquals(R.drawable.btn_close, shadowOf(b.getBackground()).getCreatedFromResId());
        View c = p.getContentView();
        // Unspecified measure specs (0) plus a 320 px layout make the RecyclerView create real
        // child rows that can be read directly.
        c.measure(0, 0);
        c.layout(0, 0, 320, c.getMeasuredHeight());
        RecyclerView rv = rv(p);
        String s = "";
        for (int i = 0; i < rv.getChildCount(); i++) {
            s += t(rv.getChildAt(i), R.id.tv_spot_tile) + ",";
        }
        // S99 lies about 15 km away and is left out, in line with the 10 km limit named by the
        // empty-list text.
        assertEquals("Old Gate,Stone Bridge,Lake Park,Tea House,", s);
        View r = rv.getChildAt(0);
        assertEquals("Distance:14m", t(r, R.id.spot_distance));
        assertEquals(dp(256), h(p));
        // A row first shows the default picture. The await then polls up to 10 s until its bitmap
        // has been reloaded from a path containing the expected thumb file name.
        assertEquals(R.drawable.defaultpicture, bmp(r).getCreatedFromResId());
        assertTrue(Fixtures.await(() -> ("" + bmp(r).getCreatedFromPath()).contains("e84a8e8a")));
        // A row tap should close the popup, restore the saved background, retitle the screen with
        // the spot's name and start its audio.
        r.performClick();
        assertFalse(p.isShowing());
        assertSame(bg, b.getBackground());
        assertEquals("Old Gate", t(a.getWindow().getDecorView(), R.id.tv_title));
        assertTrue(MyApp.getInstance().isMediaPlaying());
    }

    @Test
    public void spotListSourcesAndLimits() throws Exception {
        // With no data and no fix, the list shows the no-spot text and the popup takes the 200 dp
        // height.
        PopupWindow p = open(R.id.btn_spot_list);
        assertTrue(p.getContentView().findViewById(R.id.no_spot).isShown());
        assertEquals("No spots within 10 km", t(p.getContentView(), R.id.no_spot));
        assertEquals(dp(200), h(p));
        p.dismiss();
        Fixtures.install(0, 1);
        Fixtures.install(2, 1);
        thumbs();
        DataLoad.startDataLoad(1, 0, 0);
        Fixtures.fix(30.2501, 120.1501, 10);
        // Spots are spaced 0.003° of latitude apart, about 333 m each. Even S35, 0.075° or about
        // 8.3 km north, is within 10 km, so the cut after S26 at 20 rows comes from the row cap,
        // not the distance limit.
        for (int i = 1; i <= 25; i++) {
            city().subObjects.add(sub(i + 10, 30.2501 + i * 0.003));
        }
        // With walkMode off, the popup's height is instead the space from below the button to the
        // bottom of the row's parent, computed the same way in the assertion below.
        GlobalParam.walkMode = false;
        p = open(R.id.btn_spot_list);
        View b = a.findViewById(R.id.btn_spot_list), row = (View) b.getParent();
        assertEquals(20, rv(p).getAdapter().getItemCount());
        assertEquals("Old Gate", name(p, 0));
        assertEquals("S26", name(p, 19));
        assertEquals(((View) row.getParent()).getHeight() - (int) (row.getY() + b.getY() + b.getHeight()), h(p));
        p.dismiss();
        GlobalParam.walkMode = true;
        // App type 1 with main scene type 2, id 1 takes the list from that one scene, installed
        // above as 2_1. It holds two entries, with Pagoda second.
        GlobalParam.currentAppType = 1;
        GlobalParam gp = GlobalParam.getInstance();
        gp.appMainSceneType = 2;
        gp.appMainSceneId = 1;
        p = open(R.id.btn_spot_list);
        assertEquals(2, rv(p).getAdapter().getItemCount());
        assertEquals("Pagoda", name(p, 1));
    }

    @Test
    public void categoryTapFlips() throws Exception {
        // The grid has three categories. The loop taps the first, Sights, three times and checks
        // that it flips between selected and unselected.
        POICategoriesPopupwindow p = (POICategoriesPopupwindow) open(R.id.btn_categories);
        int[] n = {0};
        p.setOnSpotCategoriesChangedListener(() -> n[0]++);
        GridView g = p.getContentView().findViewById(R.id.gv_pois);
        assertEquals(3, g.getCount());
        String dir = DefinitionAdv.getMainResourcefolder() + "/sights";
        for (int k = 0; k < 3; k++) {
            // With a condition that is already true, await only idles the main looper once,
            // letting the grid's views and icon loads settle before child 0 is read.
            Fixtures.await(() -> true);
            View c = g.getChildAt(0);
            boolean sel = k % 2 == 0;
            ImageView icon = c.findViewById(R.id.type_icon);
            assertEquals("Sights", t(c, R.id.type_text));
            // Selection is stored in cheselected under key "1", defaulting to true. It is selected
            // for k=0, unselected after one tap (k=1) and selected again for k=2, and the listener
            // count n always equals the taps so far.
            assertEquals(sel, a.getSharedPreferences("cheselected", 0).getBoolean("1", true));
            assertEquals(dir + (sel ? "_select.png" : ".png"), icon.getTag());
            assertNotNull(((BitmapDrawable) icon.getDrawable()).getBitmap());
            assertEquals(a.getColor(sel ? R.color.transparent : R.color.huise), ((TextView) c.findViewById(R.id.type_text)).getCurrentTextColor());
            assertEquals(k, n[0]);
            g.performItemClick(c, 0, 0);
        }
    }

    @Test
    public void rangeSize() {
        // The constructor sets the static viewWidth and viewHeight, which are read from the class
        // rather than from the instance.
        new FloatWindowRangeSize(a);
        assertEquals(dp(200), FloatWindowRangeSize.viewWidth);
        assertEquals(dp(100), FloatWindowRangeSize.viewHeight);
    }
}
