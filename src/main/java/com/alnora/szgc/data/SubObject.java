/*
 * Models one map and guide item (a city, scenic area or spot, chosen by object_type_id) as a
 * lat/lng bounding box with a centre, score, zoom range and media names, and serves it through
 * ITourData. The value 999 marks an unset coordinate, and the centre getters fill lat/lng from the
 * box on first use. changeMinZoom derives maxZoom from the box's on-screen width and the parent's
 * maxZoom, then calls resetMinZoom to raise minZoom by score. The path getters check local files,
 * start background download or marker tasks when a file is missing, and meanwhile return a default
 * path or an empty string. Density, distance and the GeoCoordinate are cached in fields.
 */
package com.alnora.szgc.data;

import android.graphics.Rect;
import android.util.Log;

import com.alnora.szgc.MyApp;
import com.alnora.szgc.happytour.utils.DefinitionAdv;
import com.alnora.szgc.runnable.CreateMarkerLableRunnable;
import com.alnora.szgc.runnable.DataDownloadRunnable;
import com.alnora.szgc.runnable.ImageDownloadRunnable;
import com.alnora.szgc.service.GeoCoordinate;
import com.alnora.szgc.service.GlobalParam;
import com.alnora.szgc.service.LocalLocationService;
import com.alnora.szgc.service.NetWorkTools;
import com.alnora.szgc.service.Rectangle;

import java.io.File;
import java.util.List;

public class SubObject implements ITourData {
	public String name = "";
	public String name_en = "";
	public int complex_id = -1;
	public int object_type_id = -1;
	public int score_value = -1;
	public int radius = -1;

	/**
	 * 999 means unset; lat and lng are filled from the box centre the first time getTourLat or
	 * getTourLng runs.
	 */
	public double lat = 999;
	public double lng = 999;
	public double minLat = 999;
	public double maxLat = 999;
	public double minLng = 999;
	public double maxLng = 999;

	public int audio = -1;
	public String audioMd5 = "";
	public int scene_audio = -1;
	public String scene_audio_md5 = "";
	public String thumbMd5 = "";
	public int spotNum = 0;

	public float minZoom = 5.5f;
	public float maxZoom = -1f;
	public float labelZoom = 18.0f;
	public int density = -1;
	/**
	 * Computed once and cached, since a negative density means not yet computed. The box height
	 * and width are measured along one edge each, the area is split per spot, and the square root
	 * gives the side of a square per spot: a 1000 by 400 box with 4 spots gives 100000, so the
	 * density is 316.
	 */
	public int getDensity(){
		if(density<0){
			double rectHeight = LocalLocationService.compDist(minLat, minLng, maxLat, minLng);
			double rectWidth = LocalLocationService.compDist(minLat, minLng, minLat, maxLng);
			// Writes the field, so a zero spotNum stays 1 after this, which avoids dividing by
			// zero here.
			if(spotNum==0)spotNum=1;
			long areaPerSpot = (long)(rectHeight*rectWidth/spotNum);
			density = (int)Math.sqrt(areaPerSpot);
		}
		return density;
	}
	@Override
	public int getTourId() {
		return TourDataTool.getTourDataId(object_type_id, complex_id);
	}

	

	public int parentObjectId = -1;
	public int parentObjectType = -1;
	@Override
	public int getParentType() {
		
		return parentObjectType;
	}
	@Override
	public int getParentId(){
		return parentObjectId;
	}

	
	
	/**
	 * 设置为region类的minZoom,maxZoom
	 */
	public void continentSetZoom(){
		minZoom = -1f;
		maxZoom = 3.3f;
	}
	/**
	 * 依据评分，改变最小显示级别
	 */
	public void resetMinZoom(){
		// Each step is 0.8, or 0.4 for type 2. A score up to 60 adds four steps, 61 to 70 three,
		// 71 to 80 two, 81 to 90 one, and above 90 none. Each call adds again to the current
		// minZoom.
		float zoomAdd = 0f;
		float zoomStep = 0.8f;
		if(object_type_id==2)zoomStep = 0.4f;
		if(score_value<=60){
			zoomAdd = 4*zoomStep;
		}else if(score_value<=70){
			zoomAdd = 3*zoomStep;
		}else if(score_value<=80){
			zoomAdd = 2*zoomStep;
		}else if(score_value<=90){
			zoomAdd = 1*zoomStep;
		}
		// If the raised minZoom would pass maxZoom, minZoom is set one level below maxZoom
		// instead: minZoom 8, maxZoom 9 and an addition of 3.2 give 11.2 > 9, so minZoom becomes
		// 8.
		if(minZoom+zoomAdd>maxZoom){
			minZoom = maxZoom-1f;
		}else{
			minZoom = minZoom+zoomAdd;
		}
		Log.e("resetZoom", "SubObject resetMinZoom :"+getTourName()+" score_value "+score_value+" minZoom "+minZoom+" maxZoom "+maxZoom);
	}
	/**
	 * Widens the box by dExtend pixels on every side, turning pixels into degrees by the span per
	 * pixel: a 0.01 degree span over 200 px with dExtend 20 adds 0.001 degrees on each side. It
	 * returns unchanged for a non-positive extend or an empty rect.
	 */
	private void resetArea(Rect rect,double dExtend){
		if(dExtend<=0||rect.width()<=0||rect.height()<=0)return;
		double dExt = Math.abs(this.maxLat-minLat)/rect.height()*dExtend;
		minLat = minLat - dExt;
		maxLat = maxLat + dExt;
		dExt = Math.abs(maxLng-minLng)/rect.width()*dExtend;
		minLng = minLng - dExt;
		maxLng = maxLng + dExt;
	}
		
	/**
	 * 改变最小显示等级
	 */
	public void changeMinZoom(){
		Rect rect = TourDataTool.getObjectarea(
				minLat, maxLat, minLng, maxLng);
		
		float dzoom = GlobalParam.compMinZoomByWidth(rect.width());
		float zoom = dzoom;
		
			// Looks in the cached spot list first, then falls back to a lookup by the combined
			// type and id.
			ITourData parentTd = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList, parentObjectId, parentObjectType);
			if(parentTd==null){
				Log.e("resetZoom", " parentObjectType  "+parentObjectType+" parentObjectId "+parentObjectId);
				parentTd = TourDataTool.getSubObjectForId(TourDataTool.getTourDataId(parentObjectType, parentObjectId));
				if(parentTd!=null){
					Log.e("resetZoom", " parentTd ok ");
				}else{
					Log.e("resetZoom", " parentTd null ");
				}
			}
			if(parentTd!=null){//父景区不为空
				Log.e("resetZoom", " parentTd.getMaxZoom() "+parentTd.getMaxZoom());
				minZoom = parentTd.getMaxZoom()+0.1f;//比父景区的最大显示值多0.1f
				// Keeps the range from being inverted when the parent pushes minZoom above the
				// width-based zoom.
				if(minZoom>zoom){
					zoom = minZoom + 1f;//最大比开始显示大+1f;
				}
			}else{//父景区为空
				if(minZoom>zoom){
					zoom = minZoom + 1f;//最大比开始显示大+1f;
				}
			}
		maxZoom = zoom;
		//类型为1时，zoom至少是6级
		if(this.getTourType()==1){
			maxZoom = Math.max(6, maxZoom);
		}
		Log.e("resetZoom", "SubObject " +this.name +"  this.radius"+ "：" +radius+" " + minZoom+  "  zoom  maxZoom " + maxZoom + "  " + zoom +"  dzoom "+dzoom);
		// Must run after maxZoom is set, because its clamp compares against the new maxZoom.
		resetMinZoom();//改变了范围后，缩放级别做出相应的改变
	}
 
	/**
	 * Shifts the whole box and the centre by the global offset, and every call shifts them again.
	 */
	public void resetMoveLatLng() {
		minLat += MyApp.moveLat;
		minLng += MyApp.moveLng;
		maxLat += MyApp.moveLat;
		maxLng += MyApp.moveLng;
		lat += MyApp.moveLat;
		lng += MyApp.moveLng;
	}
	
	//判断给定的经纬度是否在景点范围内
		public boolean inScene(GeoCoordinate geoCoord) {
			// A null point or any bound still at the 999 sentinel gives false.
			if (geoCoord == null || Math.abs(minLat) == 999 || Math.abs(minLng) == 999 || Math.abs(maxLat) == 999 || Math.abs(maxLng) == 999)
				return false;
			Rectangle rect = new Rectangle(minLat, minLng, maxLat, maxLng);
			if (Rectangle.InRectangle(rect, geoCoord)) {
				return true;
			}
			return false;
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
			// Stored in the field, so later changes to the box don't move the centre.
			if(lat==999)lat = (maxLat+minLat)/2;
			return lat;
		}
	
		@Override
		public double getTourLng() {
			if(lng==999)lng = (maxLng+minLng)/2;
			return lng;
		}
	
		@Override
		public String getThumbPath() {
			// The path is returned even when the file is missing and only a download was started,
			// so the file may not exist yet.
			String inpath = DefinitionAdv.getThumbPath()+thumbMd5;
			
			File filetmp = new File(inpath);
			if (!filetmp.exists()) {
				ImageDownloadRunnable.startTask(getTourId(), thumbMd5, inpath);
			}
			return inpath;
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
			return this.object_type_id;
		}
	@Override
	public boolean isAudio() {
		File file = new File(getAudioPath());

		return file.exists();
	}
	@Override
	public String getAudioPath() {
		String inpath = "";
		// Type 2 uses an "s_" prefix with the id, type 0 "c_" with the id, and type 3 the tour
		// name. Any other type gets an empty path, for which isAudio reports false.
		if (getTourType() == 2) {
			inpath = DefinitionAdv.getAudioPath() + "s_" + getId()
					+ DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
			Log.e("testclick", "-------------> 景区  path = " + inpath);
		} else if (getTourType() == 0) {
			inpath = DefinitionAdv.getAudioPath() + "c_" + getId()
					+ DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
			Log.e("testclick", "-------------> 城市   path = " + inpath);

		}else if( getTourType() == 3)
		{
			inpath = DefinitionAdv.getAudioPath() + getTourName()
					+ DefinitionAdv.SUMMERPALACE_SPOT_BRIEF_AUDIO;
			Log.e("testclick", "-------------> 景点 path = " + inpath);
		}
		Log.e("testclick", "-------------> 1 getAudioPath() called in SubObject " );
		return inpath;
	}
	
	@Override
	public String getTtsBrief() {
		return null;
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
	
	/**
	 * Time and value of the last computed distance, used for the cache in getToSelfDistance().
	 */
	private long lastCompDistTimer = 0;
	private int toSelfDist = -1;

	@Override
	public int getToSelfDistance()
	{
		int result = -1;
		// Returns -1 until a location fix is ready.
		if (GlobalParam.getInstance().locationReady())
		{
			
			
			// The distance is cached for 5 seconds, so repeated calls within that window return
			// the last value even if the location moved.
			if(System.currentTimeMillis()-this.lastCompDistTimer>5000)
			{
				double lat = GlobalParam.getInstance().getLastLat();
				double lng = GlobalParam.getInstance().getLastLng();
				// Uses the box centre when all four bounds are set, else the stored centre; the
				// distance is truncated to int.
				if(minLat!=999&&maxLat!=999&&minLng!=999&&maxLng!=999){
					this.toSelfDist = (int) LocalLocationService.compDist(lat, lng, (minLat+maxLat)/2,(minLng+maxLng)/2);
				}else{
					this.toSelfDist = (int) LocalLocationService.compDist(lat, lng, getTourLat(),getTourLng());
				}
				this.lastCompDistTimer = System.currentTimeMillis();
			}
			result = this.toSelfDist;
			
		}
		return result;
	}
	@Override
	public int getToSelfDistance(double startLat,double startLng)
	{
		int result = -1;
		// A start coordinate within 0.01 of zero counts as missing and gives -1.
		if (Math.abs(startLat) > 0.01&&Math.abs(startLng) > 0.01)
		{
			if(minLat!=999&&maxLat!=999&&minLng!=999&&maxLng!=999){
				result = (int) LocalLocationService.compDist(startLat, startLng, (minLat+maxLat)/2,(minLng+maxLng)/2);
			}else{
				result = (int) LocalLocationService.compDist(startLat, startLng, getTourLat(),getTourLng());
			}
		}
		return result;
	}

	/**
	 * 获取景点半径
	 */
	@Override
	public double getTourRadius() {
		return radius;
	}

	@Override
	public void setTourRadius(double radius) {
		// The fractional part of the radius is dropped.
		this.radius = (int)radius;
	}
	private GeoCoordinate mGeoCoordinate = null;
	@Override
	public GeoCoordinate getGeoCoordinate() {  
		// Built once and tagged with this object, so later coordinate shifts are not reflected.
		if(mGeoCoordinate==null)
		{
			mGeoCoordinate = GeoCoordinate.autoConvertCoord(getTourLat(), getTourLng());
			mGeoCoordinate.setTag(this);
		}
		return mGeoCoordinate;
	}
	@Override
	public String getLabelPath() {
		String ref = "";
		// Makes the icons directory, then names the label file by complex_id. While it is missing,
		// a creation task starts and "" is returned, so callers must treat an empty result as not
		// ready.
		String inpath = DataDownTool.getDataBasePath(complex_id,
				object_type_id)+"/icons/";
		File file = new File(inpath);
		file.mkdirs();
		inpath += complex_id;
		file = new File(inpath);
		if (!file.exists()) {
			CreateMarkerLableRunnable.startTask(getTourId(), getTourName(),
					inpath, this.isPlay());
		} else {
			ref = inpath;
		}
		
		return ref;
	}
	@Override
	public boolean isPlay() {
		return true;
	}
	@Override
	public String getIconPath() {
		String inpath = DataDownTool.getDataBasePath(complex_id,
				object_type_id);
		// The file name is the thumb md5 joined to the id by an underscore. While the file is
		// missing, marker generation in mode 0 is requested and the default "scene" icon is
		// returned.
		inpath+=thumbMd5+"_"+complex_id;
		Log.e("newTest1", "getIconPath "+inpath);
		File file = new File(inpath);
		String ref = "";
		if (!file.exists()) {
			TourDataTool.checkMarkerImage(this,0,inpath,spotNum);
			ref = DefinitionAdv.getSpotCoodDefPath("scene");
		} else {
			ref = inpath;
		}
		return ref;
	}
	
	@Override
	public String getSelectIconPath() {
		String imageicon = this.getThumbName();
		String inpath = "";
		String ref = "";
		// A thumb name that is not 32 characters skips any file check and uses the default
		// selected icon; otherwise the "_s" file is used, or requested in mode 1.
		if (imageicon.length() != 32) {
			ref = DefinitionAdv.getSpotCoodDefPath("scene_select");
		} else {
			inpath = DataDownTool.getDataBasePath(complex_id,
					object_type_id);
			inpath+=imageicon+"_"+complex_id+"_s";
			File file = new File(inpath);
			if (!file.exists()) {
				TourDataTool.checkMarkerImage(this,1,inpath,spotNum);
				ref = DefinitionAdv.getSpotCoodDefPath("scene_select");
			}else{
				ref = inpath;
			}
		}
		return ref;
	}
	@Override
	public boolean isTrueAudio() {
		return false;
	}
	@Override
	public int getGuideNum() {
		return 0;
	}
	@Override
	public void loadGuideList() {
		
	}
	@Override
	public List<GuideObject> getGuideList() {
		return null;
	}

	@Override
	public String getDesc() {
		return desc;
	}
	public String desc = "";
	
	public boolean PreloadData(boolean setOffLine){
		boolean cache = false;
		Log.e("PreloadData", "PreloadData ... getTourDataType()= " + getTourDataType());
		// Type 100 is never loaded. Local data gives true; otherwise a download starts only when
		// setOffLine is set, and false is returned.
		if (getTourDataType() != 100) {
			if (DataLoad.startDataLoad(getId(),getTourType(),
					DataDownTool.data_type_all_zip)) {
				cache = true;
			}else{
				if(setOffLine)
				DataDownloadRunnable.startDownTask(getId(),getTourType(),
						DataDownTool.data_type_all_zip);
			}
		}
		return cache;
	}
		
	public void resetRadiusAndLatlng(){
		// The returned array is ordered minLat, minLng, maxLat, maxLng. The centre getters may
		// first fill lat/lng from the current box.
		double[] bounds = TourDataTool.resetRadiusAndLatlng(minLat, minLng, maxLat, maxLng, radius,getTourLat(),getTourLng());		
		minLat = bounds[0];
		minLng = bounds[1];
		maxLat = bounds[2];
		maxLng = bounds[3];
	}
	@Override
		public String getAudioUrl() {
			String url = null;
	
			// Builds a URL only for a 32-character md5; otherwise returns null.
			if (audioMd5.length() == 32) {
				url = NetWorkTools.getImageUrl() + "type=4"
						+ "&md5=" + audioMd5;
			}
			return url;
		}
}
