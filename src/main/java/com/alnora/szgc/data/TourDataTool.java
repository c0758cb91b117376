package com.alnora.szgc.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.alnora.szgc.MyApp;
import com.alnora.szgc.floatwindow.FenceTool;
import com.alnora.szgc.happytour.download.FileUtil;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.runnable.TaskPool;
import com.alnora.szgc.service.GlobalParam;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The caches of loaded objects and the helpers around tour ids, map areas and marker images.
 */
public class TourDataTool {
	public static List<ITourData> allSpotCacheList = new CopyOnWriteArrayList<ITourData>();
	public static List<ITourData> allCountryCacheList = new CopyOnWriteArrayList<ITourData>();
	public static int Local_Id = -1;
	public static int Local_Type = -1;

	/**
	 * Map width in pixels at zoom 20 with 256-pixel tiles.
	 */
	private static final double WORLD_PX_Z20 = 256.0 * (1 << 20);

	public static int getTourDataId(int type, int id) {
		return type * 10000000 + id;
	}

	public static ITourData getTourDataForId(List<ITourData> list, int tourId) {
		for (ITourData td : list) {
			if (td.getTourId() == tourId) {
				return td;
			}
		}
		return null;
	}

	public static ITourData getTourDataForId(List<ITourData> list, int id, int type) {
		return getTourDataForId(list, getTourDataId(type, id));
	}

	/**
	 * Searches the sub-objects of the cached full objects.
	 */
	public static ITourData getSubObjectForId(int tourId) {
		for (ITourData td : allSpotCacheList) {
			if (td instanceof TourObject) {
				for (SubObject sub : ((TourObject) td).subObjects) {
					if (sub.getTourId() == tourId) {
						return sub;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Puts a full object into the cache in place of one with the same tour id; a country goes into
	 * the country cache too.
	 */
	public static synchronized void addToCache(ITourData td) {
		replace(allSpotCacheList, td);
		if (td instanceof CountryObject) {
			replace(allCountryCacheList, td);
		}
	}

	private static void replace(List<ITourData> list, ITourData td) {
		ITourData old = getTourDataForId(list, td.getTourId());
		if (old != null) {
			list.remove(old);
		}
		list.add(td);
	}

	/**
	 * The box in Web-Mercator pixels at zoom 20: left/right from the longitudes, top from maxLat,
	 * bottom from minLat.
	 */
	public static Rect getObjectarea(double minLat, double maxLat, double minLng, double maxLng) {
		return new Rect(lngToPixel(minLng), latToPixel(maxLat), lngToPixel(maxLng), latToPixel(minLat));
	}

	private static int lngToPixel(double lng) {
		return (int) ((lng + 180) / 360 * WORLD_PX_Z20);
	}

	private static int latToPixel(double lat) {
		double sin = Math.sin(Math.toRadians(lat));
		return (int) ((0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * WORLD_PX_Z20);
	}

	/**
	 * Returns minLat, minLng, maxLat, maxLng; each bound still at 999 is rebuilt from the centre and
	 * the radius in metres.
	 */
	public static double[] resetRadiusAndLatlng(double minLat, double minLng, double maxLat, double maxLng,
			double radius, double lat, double lng) {
		double dLat = radius / 111320.0;
		double dLng = dLat / Math.cos(Math.toRadians(lat));
		return new double[] { minLat == 999 ? lat - dLat : minLat, minLng == 999 ? lng - dLng : minLng,
				maxLat == 999 ? lat + dLat : maxLat, maxLng == 999 ? lng + dLng : maxLng };
	}

	/**
	 * Off the main thread, draws the object's thumb into a marker at path: a disc, red when
	 * selected and blue otherwise, with spotNum on it. Nothing is drawn while the thumb is missing.
	 */
	public static void checkMarkerImage(final ITourData td, final int selected, final String path, final int spotNum) {
		TaskPool.submit(path, new Runnable() {
			@Override
			public void run() {
				Bitmap thumb = BitmapFactory.decodeFile(DefinitionAdv.getThumbPath() + td.getThumbName());
				if (thumb == null) {
					return;
				}
				Bitmap marker = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(marker);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(selected == 1 ? Color.RED : Color.BLUE);
				canvas.drawCircle(32, 32, 32, paint);
				canvas.drawBitmap(thumb, null, new Rect(8, 8, 56, 56), null);
				paint.setColor(Color.WHITE);
				paint.setTextSize(16);
				canvas.drawText("" + spotNum, 4, 16, paint);
				FileUtil.saveBitmap(marker, path);
			}
		});
	}

	/**
	 * Caches the countries of the home data and takes the one holding the position as the current
	 * country.
	 */
	public static void initRecommendData(List<Object> lists) {
		GlobalParam gp = GlobalParam.getInstance();
		for (Object o : lists) {
			if (o instanceof CountryObject) {
				CountryObject country = (CountryObject) o;
				addToCache(country);
				if (gp.locationReady() && MyApp.inScene(country, gp.getLocationRough())) {
					FenceTool.setLastCountryId(country.getId());
				}
			}
		}
	}
}
