/*
 * Gson fills the public fields from data.json by name, so the field names are the JSON keys, and
 * any key left out keeps the default given here. The ITourData methods derive everything else from
 * these fields: the tour id from type and id, file paths from id, type and md5s, and distances
 * from the current position in GlobalParam. nearbySubObjects and the audio and icon checks read
 * the position or the disk on each call, so their results change as files arrive and the user
 * moves.
 */
package com.alnora.szgc.data;

import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.service.GeoCoordinate;
import com.alnora.szgc.service.GlobalParam;
import com.alnora.szgc.service.LocalLocationService;
import com.alnora.szgc.service.NetWorkTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the full objects (country, city, scene) read from data.json or the home data. Unlike a
 * SubObject it holds its own sub-objects.
 */
public class TourObject implements ITourData {
	public int complex_id = -1;
	public int object_type_id = -1;
	public String name = "";
	public String name_en = "";
	/**
	 * 999 is what remains when the JSON gives no coordinate.
	 */
	public double lat = 999;
	public double lng = 999;
	public int radius = -1;
	public int score_value = -1;
	public String thumbMd5 = "";
	public String audioMd5 = "";
	public String desc = "";
	public float minZoom = 5.5f;
	public float maxZoom = -1f;
	public float labelZoom = 18.0f;
	public int parentObjectId = -1;
	public int parentObjectType = -1;
	/**
	 * Searched by TourDataTool.getSubObjectForId and by nearbySubObjects.
	 */
	public List<SubObject> subObjects = new ArrayList<SubObject>();
	public List<GuideObject> guideList = new ArrayList<GuideObject>();

	/**
	 * The sub-objects whose distance from the current position, less their radius, is at most
	 * range. Without a position fix the list is empty.
	 */
	public List<SubObject> nearbySubObjects(int range) {
		List<SubObject> list = new ArrayList<SubObject>();
		for (SubObject sub : subObjects) {
			int dist = sub.getToSelfDistance();
			// Measures to the sub-object's edge: at 120 m with radius 50 and range 100, 120 - 50 =
			// 70 is within range. A negative distance means there is no fix, so the sub-object is
			// skipped.
			if (dist >= 0 && dist - sub.getTourRadius() <= range) {
				list.add(sub);
			}
		}
		return list;
	}

	@Override
	public int getTourId() {
		// type * 10000000 + id: a scene, type 2, with id 15 gives 20000015. This keeps types apart
		// as long as ids stay below 10000000.
		return TourDataTool.getTourDataId(object_type_id, complex_id);
	}

	@Override
	public int getParentType() {
		return parentObjectType;
	}

	@Override
	public int getParentId() {
		return parentObjectId;
	}

	@Override
	public int getId() {
		return complex_id;
	}

	@Override
	public String getTourName() {
		return name;
	}

	@Override
	public String getTourNameEn() {
		return name_en;
	}

	@Override
	public double getTourLat() {
		return lat;
	}

	@Override
	public double getTourLng() {
		return lng;
	}

	@Override
	public String getThumbPath() {
		return DefinitionAdv.getThumbPath() + thumbMd5;
	}

	@Override
	public String getThumbName() {
		return thumbMd5;
	}

	@Override
	public double getTourScore() {
		return score_value;
	}

	@Override
	public int getTourType() {
		return object_type_id;
	}

	@Override
	public int getTourDataType() {
		return object_type_id;
	}

	@Override
	public boolean isAudio() {
		// Checks the disk on each call, so the answer turns true once the clip is downloaded; an
		// empty path gives false.
		return new File(getAudioPath()).exists();
	}

	/**
	 * Named as SubObject names them: s_id for a scene, c_id for a city, the name for a spot; no
	 * audio for other types.
	 */
	@Override
	public String getAudioPath() {
		String prefix;
		if (object_type_id == 2) {
			prefix = "s_" + complex_id;
		} else if (object_type_id == 0) {
			prefix = "c_" + complex_id;
		} else if (object_type_id == 3) {
			// A spot's file is keyed by its name, so two spots with one name share a file.
			prefix = name;
		} else {
			// Other types get an empty path, which isAudio reports as no audio.
			return "";
		}
		return DefinitionAdv.getAudioPath() + prefix + DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
	}

	@Override
	public String getTtsBrief() {
		return desc;
	}

	@Override
	public float getMinZoom() {
		return minZoom;
	}

	@Override
	public float getMaxZoom() {
		return maxZoom;
	}

	@Override
	public float getLabelZoom() {
		return labelZoom;
	}

	@Override
	public int getToSelfDistance() {
		GlobalParam gp = GlobalParam.getInstance();
		if (!gp.locationReady()) {
			return -1;
		}
		return getToSelfDistance(gp.getLastLat(), gp.getLastLng());
	}

	@Override
	public int getToSelfDistance(double startLat, double startLng) {
		// A coordinate within 0.01 of zero on either axis is taken as no fix and gives -1.
		if (Math.abs(startLat) > 0.01 && Math.abs(startLng) > 0.01) {
			return (int) LocalLocationService.compDist(startLat, startLng, lat, lng);
		}
		return -1;
	}

	@Override
	public double getTourRadius() {
		return radius;
	}

	@Override
	public void setTourRadius(double radius) {
		// Stored as an int, so 12.7 becomes 12.
		this.radius = (int) radius;
	}

	@Override
	public GeoCoordinate getGeoCoordinate() {
		GeoCoordinate coord = GeoCoordinate.autoConvertCoord(lat, lng);
		coord.setTag(this);
		return coord;
	}

	@Override
	public String getLabelPath() {
		return DataDownTool.getDataBasePath(complex_id, object_type_id) + "icons/" + complex_id;
	}

	@Override
	public boolean isPlay() {
		return isAudio();
	}

	@Override
	public String getIconPath() {
		String path = DataDownTool.getDataBasePath(complex_id, object_type_id) + thumbMd5 + "_" + complex_id;
		// Falls back to the shared default scene icon while the object's own icon file is absent.
		return new File(path).exists() ? path : DefinitionAdv.getSpotCoodDefPath("scene");
	}

	@Override
	public String getSelectIconPath() {
		String path = DataDownTool.getDataBasePath(complex_id, object_type_id) + thumbMd5 + "_" + complex_id + "_s";
		return new File(path).exists() ? path : DefinitionAdv.getSpotCoodDefPath("scene_select");
	}

	@Override
	public boolean isTrueAudio() {
		return isAudio();
	}

	@Override
	public int getGuideNum() {
		return getGuideList().size();
	}

	/**
	 * The guides come with the object's JSON; a missing list becomes an empty one.
	 */
	@Override
	public void loadGuideList() {
		// Gson sets the field to null when the JSON holds null for it, so it is replaced here
		// before use.
		if (guideList == null) {
			guideList = new ArrayList<GuideObject>();
		}
	}

	@Override
	public List<GuideObject> getGuideList() {
		loadGuideList();
		return guideList;
	}

	@Override
	public String getDesc() {
		return desc;
	}

	@Override
	public String getAudioUrl() {
		// Only a 32-character md5 builds a URL; anything else, including the default empty string,
		// gives null.
		if (audioMd5.length() == 32) {
			return NetWorkTools.getImageUrl() + "type=4" + "&md5=" + audioMd5;
		}
		return null;
	}
}
