package com.alnora.szgc.data;

import com.alnora.szgc.MyApp;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Loads an object's downloaded data.json into the caches of TourDataTool.
 */
public class DataLoad {
	/**
	 * True when the full object is cached or its data.json loads; false when there is no such
	 * file or it cannot be read.
	 */
	public static synchronized boolean startDataLoad(int id, int type, int dataType) {
		ITourData cached = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, id, type);
		if (cached != null && !(cached instanceof SubObject)) {
			return true;
		}
		File file = new File(DataDownTool.getDataBasePath(id, type) + "data.json");
		if (!file.isFile()) {
			return false;
		}
		Class<? extends TourObject> cls = SceneObject.class;
		if (type == 1) {
			cls = CountryObject.class;
		} else if (type == 0) {
			cls = CityObject.class;
		}
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			TourDataTool.addToCache(new Gson().fromJson(reader, cls));
			MyApp.saveLog("startDataLoad loaded " + file, "DataLoad.log");
			return true;
		} catch (IOException | JsonParseException e) {
			MyApp.saveLog("startDataLoad failed " + file + " " + e, "DataLoad.log");
			return false;
		}
	}
}
