/*
 * Lays out the guide screen, starts FloatWindowService and LocalLocationService, and keeps the
 * static enterGuideUI flag true from onCreate to onDestroy. The category button reads
 * spotindex.json again at each click and hands the result to a new popup. spotListRequest looks up
 * an object by id and type in the caches, shows its name and plays its audio.
 */
package com.alnora.szgc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnora.szgc.ForJson.Spotindex;
import com.alnora.szgc.data.ITourData;
import com.alnora.szgc.data.TourDataTool;
import com.alnora.szgc.floatwindow.FloatWindowService;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.map.popupwindow.GuiderSpotListPopupWindow;
import com.alnora.szgc.map.popupwindow.POICategoriesPopupwindow;
import com.alnora.szgc.service.LocalLocationService;
import com.alnora.szgc.total.MyActivity;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * The guide screen: the selected object's name and the buttons of the spot-list and category
 * popups. It starts the location and narration services.
 */
public class NewGuidMapActivity_SdkMapNew extends MyActivity {
    /**
     * Static so other code can ask through getEnterGuideUI whether the guide screen exists.
     */
    private static boolean enterGuideUI = false;
    public static boolean isAnalogPlay = false;

    private TextView tvTitle;

    public static boolean getEnterGuideUI() {
        return enterGuideUI;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_map);
        tvTitle = findViewById(R.id.tv_title);
        enterGuideUI = true;
        // Calling startService on a running service only delivers a new start command, so
        // recreating the activity does not start second copies.
        startService(new Intent(this, FloatWindowService.class));
        startService(new Intent(this, LocalLocationService.class));

        findViewById(R.id.btn_spot_list).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new GuiderSpotListPopupWindow(v, NewGuidMapActivity_SdkMapNew.this).show();
            }
        });
        findViewById(R.id.btn_categories).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                POICategoriesPopupwindow popup = new POICategoriesPopupwindow(v);
                // setData gets null when the file is missing or malformed.
                popup.setData(loadSpotindex());
                popup.show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        enterGuideUI = false;
        super.onDestroy();
    }

    /**
     * The categories of spotindex.json in the main resource folder; null when it cannot be read.
     */
    private ArrayList<Spotindex> loadSpotindex() {
        String path = DefinitionAdv.getMainResourcefolder() + "/spotindex.json";
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            // The TypeToken keeps the element type that erasure would drop, so Gson builds
            // Spotindex objects rather than maps.
            return new Gson().fromJson(reader, new TypeToken<ArrayList<Spotindex>>() {
            }.getType());
        } catch (IOException | JsonParseException e) {
            MyApp.saveLog("spotindex.json failed: " + e, "MyApp.log");
            return null;
        }
    }

    /**
     * Shows the chosen object's name and plays its audio.
     */
    public void spotListRequest(int id, int type) {
        // Full objects are searched first; otherwise the sub-objects of the cached full objects
        // are searched by the same combined id. getTourDataId takes type before id, the reverse of
        // this method's parameters.
        ITourData td = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, id, type);
        if (td == null) {
            td = TourDataTool.getSubObjectForId(TourDataTool.getTourDataId(type, id));
        }
        // An id found nowhere leaves the title and the player untouched.
        if (td != null) {
            tvTitle.setText(td.getTourName());
            MyApp.getInstance().playAudio(td.getAudioPath());
        }
    }
}
