/*
 * Lets full objects and sub-objects be handled alike by the caches, the fence, the map and the
 * narration player.
 */
package com.alnora.szgc.data;

import com.alnora.szgc.service.GeoCoordinate;

import java.io.Serializable;
import java.util.List;

/**
 * A tour object (city, country, scene or spot) as the map, the fence and the narration see it.
 */
public interface ITourData extends Serializable {
	/**
	 * Key for the cache lookups in TourDataTool; TourObject derives it from its type and id with
	 * getTourDataId.
	 */
	int getTourId();

	int getParentType();

	int getParentId();

	int getId();

	String getTourName();

	String getTourNameEn();

	double getTourLat();

	double getTourLng();

	String getThumbPath();

	String getThumbName();

	double getTourScore();

	int getTourType();

	int getTourDataType();

	boolean isAudio();

	String getAudioPath();

	String getTtsBrief();

	float getMinZoom();

	float getMaxZoom();

	float getLabelZoom();

	/**
	 * TourObject returns -1 without a position fix, and callers here treat a negative value as no
	 * distance.
	 */
	int getToSelfDistance();

	int getToSelfDistance(double startLat, double startLng);

	double getTourRadius();

	void setTourRadius(double radius);

	GeoCoordinate getGeoCoordinate();

	String getLabelPath();

	boolean isPlay();

	String getIconPath();

	String getSelectIconPath();

	boolean isTrueAudio();

	int getGuideNum();

	void loadGuideList();

	List<GuideObject> getGuideList();

	String getDesc();

	String getAudioUrl();
}
