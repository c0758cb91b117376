/*
 * A request is queued on TaskPool under a key built from the object's type and id, so repeats are
 * dropped while one is pending. The worker thread streams the server's zip entry by entry straight
 * to disk. Only a complete read of the archive lets a type 0 object be loaded as a city. The
 * finish broadcast is posted to the main thread whether or not the download worked.
 */
package com.alnora.szgc.runnable;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alnora.szgc.MyApp;
import com.alnora.szgc.data.CityObject;
import com.alnora.szgc.data.DataDownTool;
import com.alnora.szgc.data.DataLoad;
import com.alnora.szgc.data.TourDataTool;
import com.alnora.szgc.floatwindow.FenceTool;
import com.alnora.szgc.happytour.download.FileUtil;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.service.NetWorkTools;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads an object's data as one zip: audio/ entries go to the audio folder, the rest to the
 * object's data folder. Then, on the main thread, a city is loaded and handed to the fence, and
 * the end of the download is broadcast.
 */
public class DataDownloadRunnable implements Runnable {
    private final int id;
    private final int type;
    private final int dataType;

    private DataDownloadRunnable(int id, int type, int dataType) {
        this.id = id;
        this.type = type;
        this.dataType = dataType;
    }

    public static void startDownTask(int id, int type, int dataType) {
        TaskPool.submit("data_" + type + "_" + id, new DataDownloadRunnable(id, type, dataType));
    }

    @Override
    public void run() {
        // For example, dataType 2, id 5 and type 0 give the base URL followed by
        // "type=2&id=5&objtype=0".
        String url = NetWorkTools.getImageUrl() + "type=" + dataType + "&id=" + id + "&objtype=" + type;
        MyApp.saveLog("download " + url, "download.log");
        boolean unzipped = false;
        try (ZipInputStream zip = new ZipInputStream(NetWorkTools.openStream(url))) {
            String base = DataDownTool.getDataBasePath(id, type);
            // ZipInputStream.read stops at the end of the current entry, and saveStream leaves the
            // stream open, so getNextEntry can move on to the next entry.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                String name = entry.getName();
                // Directory entries are skipped because saveStream creates the parent folders
                // itself.
                if (!entry.isDirectory()) {
                    // "audio/" is six characters long, so the entry "audio/x.mp3" is saved as
                    // x.mp3 in the audio folder.
                    FileUtil.saveStream(zip, name.startsWith("audio/")
                            ? DefinitionAdv.getAudioPath() + name.substring(6) : base + name);
                }
            }
            // This line is reached only when every entry was read without an IOException. A broken
            // archive leaves the files already written on disk, but unzipped stays false.
            unzipped = true;
        } catch (IOException e) {
            MyApp.saveLog("download failed " + url + " " + e, "download.log");
        }
        // The value is copied into a final local because the anonymous Runnable can only read
        // effectively final values.
        final boolean loadCity = unzipped && type == 0;
        // The load, the fence update and the broadcast run on the main thread after the worker has
        // finished.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The city is looked up in allSpotCacheList and given to FenceTool only when
                // startDataLoad returns true; the object found is cast to CityObject.
                if (loadCity && DataLoad.startDataLoad(id, type, dataType)) {
                    FenceTool.cityLoadFinish((CityObject) TourDataTool.getTourDataForId(
                            TourDataTool.allSpotCacheList, id, type));
                }
                // The broadcast is sent in every case, so listeners also learn of failed
                // downloads.
                MyApp.getInstance().sendBroadcast(new Intent(MyApp.strDownloadFinish));
            }
        });
    }
}
