/*
 * Keeps a location-based fence of nearby cities and spots in static state shared by all callers.
 * getPointPlayList returns null when no country or city id is known, requesting home data once
 * location is ready, or when the position has left the cached country. Otherwise it rebuilds when
 * the position drifted half the fence range from the last snapshot, the snapshot is older than
 * timeout, or the city list was incomplete. InitcityList fills fenceCityList from the country's
 * nearby sub-objects, then dataRefresh fills fenceSpotList from each city and records the snapshot
 * position and time. refreshLastCityId picks the nearest enclosing city for getCurrentMainObject.
 */
package com.alnora.szgc.floatwindow;

import android.util.Log;
import android.util.SparseArray;

import com.alnora.szgc.MyApp;
import com.alnora.szgc.data.CityObject;
import com.alnora.szgc.data.CountryObject;
import com.alnora.szgc.data.DataDownTool;
import com.alnora.szgc.data.DataLoad;
import com.alnora.szgc.data.ITourData;
import com.alnora.szgc.data.SceneObject;
import com.alnora.szgc.data.SubObject;
import com.alnora.szgc.data.TourDataTool;
import com.alnora.szgc.runnable.DataDownloadRunnable;
import com.alnora.szgc.service.GeoCoordinate;
import com.alnora.szgc.service.GlobalParam;
import com.alnora.szgc.service.LocalLocationService;
import com.alnora.szgc.total.MyActivity;
import com.alnora.szgc.total.fragment.MainActivityDataReturn;
import com.alnora.szgc.total.network.GetAllDataAsyncTask;
import com.alnora.szgc.total.network.ServerConnectionReturn2;

import java.util.ArrayList;
import java.util.List;

public class FenceTool {
    /**
     * Snapshot lifetime in milliseconds: 5 * 60 * 1000 = 300000, five minutes; getPointPlayList
     * rebuilds the city list when more than this has passed since lastTimer.
     */
    public static final long timeout = 5 * 60 * 1000;

    /**
     * Position of the last successful dataRefresh snapshot; 999 lies outside the valid latitude
     * and longitude range, so before any snapshot the drift distance is measured from a point no
     * real fix can match.
     */
    public static double lastLat = 999;
    public static double lastLng = 999;
    /**
     * Time of that snapshot; starting at 0 makes currentTimeMillis() - 0 exceed timeout, so the
     * first getPointPlayList call that reaches the timer check rebuilds the city list.
     */
    public static long lastTimer = 0;

    /**
     * Both lists are keyed by getTourId(), so putting an object with an existing key replaces the
     * entry instead of adding a second one; iteration through valueAt follows ascending key order.
     */
    public static SparseArray<ITourData> fenceCityList = new SparseArray<>();
    public static SparseArray<ITourData> fenceSpotList = new SparseArray<>();

    /**
     * Country and city ids of the current location; values below 1 mean unknown, which
     * getPointPlayList treats as having no data yet.
     */
    private static int lastCountryId = 0;
    private static int lastCityId = 0;

    /**
     * Set by InitcityList: true only when the number of cities in fenceCityList equals the number
     * of nearby sub-objects the country reported.
     */
    private static boolean bCityListInitCompleted = false;


    /**
     * Radius handed to every getNearbyObjects call here; getPointPlayList also uses half of it,
     * 10000, as the drift distance that forces a rebuild.
     */
    public static int getFenceRange(){
        return 20000;
    }

    public static int getLastCountryId() {
        return lastCountryId;
    }

    public static void setLastCountryId(int lastCountryIdIn) {
        MyApp.saveLog("lastCountryIdIn() called lastCountryIdIn=" + lastCountryIdIn, "FenceTool.log");
        lastCountryId = lastCountryIdIn;
    }

    public static int getLastCityId() {
        return lastCityId;
    }

    public static void setLastCityId(int lastCityIdin) {
        lastCityId = lastCityIdin;
    }

    /**
     * Returns a new list holding every entry of fenceSpotList in key order. When bWithSceneSpot is
     * true, each entry is first resolved to a full object: a SubObject is loaded through DataLoad
     * and looked up in the spot cache by tour id. If that object is of tour type 2 and the current
     * position lies inside it, the scene's nearby objects within the fence range are appended
     * right after it.
     */
    public static List<ITourData> getFenceSpotList(boolean bWithSceneSpot) {
        GlobalParam mGlobalParam = GlobalParam.getInstance();
        double lat = mGlobalParam.getLastLat();
        double lng = mGlobalParam.getLastLng();
        GeoCoordinate coord = new GeoCoordinate(lat, lng);
        Log.e("FenceTools", "getFenceSpotList() called");
        MyApp.saveLog("getFenceSpotList() called", "FenceTool.log");
        List<ITourData> list = new ArrayList<>();
        int size = fenceSpotList.size();
        for (int i = 0; i < size; i++) {
            ITourData td = fenceSpotList.valueAt(i);
            list.add(td);
            Log.e("FenceTools", "getFenceSpotList() called " + i
                    + " td.getTourName()=" + td.getTourName());
            if (bWithSceneSpot) {
                ITourData inTd = null;

                if (td instanceof SubObject) {
                    // If the load fails, inTd stays null and the scene expansion is skipped, but
                    // td has already been added above.
                    if (DataLoad.startDataLoad(td.getId(), td.getTourType(), 0)) {
                        inTd = TourDataTool.getTourDataForId(
                                TourDataTool.allSpotCacheList, td.getTourId());
                    }
                } else {
                    inTd = td;
                }

                if (inTd == null)
                    continue;

                // Type 2 is handled as a scene: the object is cast to SceneObject, and only scenes
                // containing the current global position contribute their spots.
                if (inTd.getTourType() == 2
                        && MyApp.inScene(inTd, coord)) {//在围栏范围内
                    Log.e("FenceTools", "-------------> getFenceSpotList() called"
                            + inTd.getTourName());
                    SceneObject sceneObj = (SceneObject) inTd;
                    if (sceneObj != null) {
                        List<ITourData> sceneSpotList = sceneObj.getNearbyObjects(
                                getFenceRange());
                        Log.e("FenceTools", "从景区：" + sceneObj.getTourName() + "  获取景点数量　"
                                + sceneSpotList.size());
                        MyApp.saveLog("从景区：" + sceneObj.getTourName()
                                + "  获取景点数量　" + sceneSpotList.size(), "FenceTool.log");
                        for (int s = 0; s < sceneSpotList.size(); s++) {
                            ITourData tmpTd = sceneSpotList.get(s);
                            Log.e("FenceTool", "从景区：" + sceneObj.getTourName()
                                    + "  获取景点数量　" + tmpTd.getTourName());
                            MyApp.saveLog("从景区：" + sceneObj.getTourName()
                                    + "  获取景点数量　" + tmpTd.getTourName(), "FenceTool.log");
                            list.add(tmpTd);
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 城市加载完成数据检查
     */
    public static void cityLoadFinish(CityObject cityObj) {
        // A city finishing its load can complete the fence, so the whole city list is rebuilt; a
        // null city does nothing.
        if (cityObj != null) {
            MyApp.saveLog("cityLoadFinish  城市加载完成数据检查  "
                            + cityObj.getTourName()
                    , "FenceTool.log");
            InitcityList();
        }
    }

    public static void printFenceSpot()
    {
        MyApp.saveLog("printFenceSpot fenceSpotList.size() "+fenceSpotList.size(),"FenceTool.log");
        int size = fenceSpotList.size();
        for (int i = 0; i < size; i++) {
            ITourData td = fenceSpotList.valueAt(i);
            if(td!=null)
                MyApp.saveLog("printFenceSpot i="+i+"  "+td.getTourName(),"FenceTool.log");
        }

    }

    /**
     * Synchronized on the class like addFenceSpot; returns false only for null, and an existing
     * entry with the same tour id is overwritten.
     */
    public static synchronized boolean addFenceCity(ITourData td) {
        if (td == null)
            return false;
        MyApp.saveLog("addFenceCity " + td.getTourName()
                , "FenceTool.log");

        fenceCityList.put(td.getTourId(), td);

        return true;
    }

    /**
     * Only a fully loaded city contributes: a non-SubObject of tour type 0 is cast to CityObject,
     * and all its nearby objects within the fence range are put into fenceSpotList by tour id. A
     * SubObject or any other type adds nothing and returns false, which dataRefresh counts as an
     * incomplete load.
     */
    public static synchronized boolean addFenceSpot(ITourData td) {
        if (td == null)
            return false;
        MyApp.saveLog("addFenceSpot " + td.getTourName()
                , "FenceTool.log");

        if (!(td instanceof SubObject)) {
            if (td.getTourType() == 0) {
                CityObject cityObj = (CityObject) td;
                MyApp.saveLog("addFenceCity  加载城市景点 22   " +
                                td.getTourName()
                        , "FenceTool.log");
                List<ITourData> listNearBySpot = cityObj.getNearbyObjects(
                        getFenceRange());
                for (int i = 0; i < listNearBySpot.size(); i++) {
                    ITourData it = listNearBySpot.get(i);
                    fenceSpotList.put(it.getTourId(), it);
                }
                MyApp.saveLog("addFenceCity  加载城市景点 22   " +
                                td.getTourName() + " fenceSpotList.size "
                                + fenceSpotList.size()
                        , "FenceTool.log");
                return true;
            }
        }
        return false;
    }

    /**
     * 获取首页数据，用以准备城市列表
     */
    public static void downHomeData() {
        // The request runs asynchronously, so this returns at once and the callers in
        // getPointPlayList hand back null; the city list is rebuilt only later, inside the
        // callback, and only when the status is STATUS_OK.
        MyApp.saveLog("downHomeData() called ", "FenceTool.log");
        //下载首页推荐数据
        GetAllDataAsyncTask getAllDataAsyncTask = new GetAllDataAsyncTask
                (MyApp.getInstance().getMonth(),
                        new ServerConnectionReturn2() {
                            @Override
                            public void ServerConnectionReturn2(Object o) {
                                MainActivityDataReturn mainActivityDataReturn = (MainActivityDataReturn) o;
                                int status = mainActivityDataReturn.getStatus();
                                if (status == MainActivityDataReturn.STATUS_OK) {
                                    List<Object> lists = mainActivityDataReturn.getLists();
                                    MyApp.saveLog("downHomeData() GetAllDataAsyncTask "
                                            + lists.size(), "FenceTool.log");
                                    // An empty result is not cached but still passes through
                                    // initRecommendData and InitcityList below.
                                    if (lists.size() > 0) {
                                        //数据缓存，避免重复加载
                                        MyActivity.saveObject(lists,
                                                MyApp.getInstance().getCachePath(),
                                                "index_data");
                                    }
                                    //初始化数据
                                    TourDataTool.initRecommendData(lists);
                                    //数据加载完成，初始化城市列表
                                    InitcityList();
                                }
                            }
                        }, null, false);
        getAllDataAsyncTask.execute();
    }

    /**
     * 根据当前位置，获取当前景点列表
     */
    public static List<ITourData> getPointPlayList()
    {
        // Stays null on every path that finds no usable data, so callers must handle null as
        // nothing to play yet.
        List<ITourData> returnList = null;
        MyApp.saveLog("FenceTool.getPointPlayList lastCityId "+lastCityId,"FenceTool.log");
        MyApp.saveLog("FenceTool.getPointPlayList lastCountryId "+lastCountryId,"FenceTool.log");

        // Both ids below 1 means no location object is known; without a location fix nothing is
        // requested either.
        if(lastCityId<1&&lastCountryId<1)
        {//无城市及国家信息，说明没有相关数据
            if (!GlobalParam.getInstance().locationReady()) {//定位系统未准备
                return returnList;

            } else {
                downHomeData();
                return returnList;
            }
        }else{//数据已经准备完成
            GlobalParam mGlobalParam = GlobalParam.getInstance();
            double lat1 = mGlobalParam.getLastLat();
            double lng1 = mGlobalParam.getLastLng();
            GeoCoordinate coord = new GeoCoordinate(lat1, lng1);

            // A country that is not in the cache is not checked, and the code goes on to the city
            // check.
            if (lastCountryId > 0)
            {//判断我们是否在当前国家范围内
                ITourData td = TourDataTool.getTourDataForId(
                        TourDataTool.allSpotCacheList,
                        TourDataTool.getTourDataId(
                                1, lastCountryId));
                if (td != null) {
                    MyApp.saveLog("加载当前国家成功 " +
                            td.getTourName(), "FenceTool.log");
                    // Leaving the country makes the stored ids stale, so fresh home data is
                    // requested and null is returned for now.
                    if (!MyApp.inScene(td, coord)) {
                        MyApp.saveLog("当前国家不在围栏范围内  " +
                                td.getTourName(), "FenceTool.log");
                        downHomeData();
                        return returnList;
                    }
                }
            }

            MyApp.saveLog("判断当前国家范围 finished ", "FenceTool.log");
            // Outside the cached city the city list is rebuilt from the country; inside it, the
            // city is put back into fenceCityList.
            if (lastCityId > 0)
            {//判断我们是否在当前城市范围内
                ITourData td = TourDataTool.getTourDataForId(
                        TourDataTool.allSpotCacheList,
                        TourDataTool.getTourDataId(
                                0, lastCityId));
                if (td != null) {
                    if (!MyApp.inScene(td, coord)) {
                        InitcityList();
                    } else {
                        addFenceCity(td);
                    }
                }
            }

            MyApp.saveLog("判断当前城市范围 finished ", "FenceTool.log");

            MyApp.saveLog("lat1, lng1, lastLat, lastLng "
                            + lat1 + " " + lng1 + " " + lastLat + " " + lastLng,
                    "FenceTool.log");
            // Distance from the last snapshot point. With fenceRange 20000, integer division gives
            // 10000: a drift of 12000 forces InitcityList, while 8000 falls through to the timer
            // branch.
            double dist = LocalLocationService.compDist(lat1, lng1, lastLat, lastLng);
            MyApp.saveLog("当前围栏距离  " + dist, "FenceTool.log");
            int fenceRange = getFenceRange();
            if (dist >= (fenceRange / 2)) {//重建数据
                MyApp.saveLog("围栏距离触发数据刷新...  ", "FenceTool.log");
                //当前已经偏移到相关边界，更新当前城市信息
                InitcityList();
                returnList = getFenceSpotList(true);
            } else {//判断快照时间是否过期，如果过期，需要重建城市列表
                MyApp.saveLog("dist  finished dist=" + dist, "FenceTool.log");
                long newTimer = System.currentTimeMillis();
                // For example, lastTimer 0 on the first call, or a snapshot taken six minutes ago
                // (360000 ms > 300000), triggers a rebuild.
                if (newTimer - lastTimer > timeout) {
                    MyApp.saveLog("============ getPointPlayList() dataRefresh called  ",
                            "FenceTool.log");
                    InitcityList();
                }
                // Retries a list left incomplete by the previous build; after a complete rebuild
                // just above the flag is true and this is skipped.
                if (!bCityListInitCompleted)
                    InitcityList();
                returnList = getFenceSpotList(true);
            }
            return returnList;
        }
   }

    /**
     * 向当前国家请求城市列表
     */
    public static void InitcityList()
    {
        MyApp.saveLog("InitcityList　called!"
        + "  lastCountryId=" + lastCountryId + "lastCityId = " + lastCityId, "FenceTool.log");
        // Cleared before the checks, so an unknown or uncached country leaves an empty city list
        // and returns without calling dataRefresh, which keeps the old fenceSpotList and snapshot.
        fenceCityList.clear();
        if (lastCountryId < 1)
            return;
        ITourData td = TourDataTool.getTourDataForId(
                TourDataTool.allSpotCacheList,
                TourDataTool.getTourDataId(
                        1, lastCountryId));
        if (td == null)
            return;
        CountryObject mCountryObject = (CountryObject) td;

        int fenceRange = getFenceRange();
        // Each nearby sub-object that loads is resolved from the spot cache and added; one that
        // does not load gets a full zip download queued and is missing from fenceCityList for this
        // pass.
        List<SubObject> subList = mCountryObject.getNearbyObjects(fenceRange);
        if (subList.size() < 1) {
            MyApp.saveLog("InitcityList 国家当前周边没有城市", "FenceTool.log");
        } else {
            for (int i = 0; i < subList.size(); i++) {
                SubObject subObj = subList.get(i);
                if (DataLoad.startDataLoad(subObj.getId(),
                        subObj.getTourType(), 0)) {
                    ITourData cityObj = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList,
                            subObj.getTourId());
                    if (cityObj != null) {
                        addFenceCity(cityObj);
                    }
                } else {
                    DataDownloadRunnable.startDownTask(subObj.getId(),
                            subObj.getTourType(), DataDownTool.data_type_all_zip);
                }
            }
        }
        //初始化完成城市列表
        if(subList.size()==fenceCityList.size())
        {
            // Decided by count: with 3 nearby sub-objects of which 2 loaded, fenceCityList holds
            // 2, the flag is false, and getPointPlayList rebuilds again the next time it reaches
            // the timer branch.
            bCityListInitCompleted = true;
        }else{
            bCityListInitCompleted = false;
        }

        MyApp.saveLog("============= InitcityList　subList.size()= "
                        + subList.size() + " fenceCityList.size()="
                        + fenceCityList.size()
                , "FenceTool.log");


        MyApp.saveLog("============= InitcityList　dataRefresh called ",
                "FenceTool.log");
        // Runs even when the city list is incomplete, so spots are rebuilt from whatever cities
        // are present.
        dataRefresh();
    }

    public static ITourData getCurrentMainObject() {
        // Updates lastCityId from the current position before choosing, so the result follows the
        // nearest enclosing city in fenceCityList.
        MyApp.saveLog("getCurrentMainObject() CALLED ", "autoTourControl.log");
        refreshLastCityId();
        MyApp.saveLog("getCurrentMainObject() CALLED lastCityId=" + lastCityId
                + " lastCountryId=" + lastCountryId, "autoTourControl.log");
        ITourData td;

        // A known city takes precedence; if its load or lookup fails, null is returned without
        // falling back to the country.
        if (lastCityId > 0)
        {//判断我们是否在当前城市范围内
            MyApp.saveLog("getCurrentMainObject() CALLED ", "autoTourControl.log");
            if (DataLoad.startDataLoad(lastCityId, 0, 0)) {
                td = TourDataTool.getTourDataForId(
                        TourDataTool.allSpotCacheList,
                        TourDataTool.getTourDataId(
                                0, lastCityId));
                if (td != null) {
                    //在当前城市有效范围内
                    MyApp.saveLog("getCurrentMainObject() return city td=" + td.getTourName(), "autoTourControl.log");
                    return td;
                } else {
                    MyApp.saveLog("getCurrentMainObject() city td is null ", "autoTourControl.log");
                }
            } else {
                MyApp.saveLog("getCurrentMainObject() city 没有取到 ", "autoTourControl.log");
            }
        } else {
            // The country is looked up in allCountryCacheList here, while the other country
            // lookups in this class use allSpotCacheList.
            if (lastCountryId > 0 && DataLoad.startDataLoad(lastCountryId, 1, 0)) {
                td = TourDataTool.getTourDataForId(
                        TourDataTool.allCountryCacheList,
                        TourDataTool.getTourDataId(
                                1, lastCountryId));
                if (td != null) {
                    MyApp.saveLog("getCurrentMainObject() return country td=" + td.getTourName(), "autoTourControl.log");
                    return td;
                }
            }
        }

        return null;
    }

    private static void refreshLastCityId() {
        MyApp.saveLog("refreshLastCityId called", "FenceTool.log");
        MyApp.saveLog("refreshLastCityId called", "autoTourControl.log");
        // Without a location fix coord stays null, no city can match, and lastCityId keeps its
        // previous value.
        double lat = 0, lng = 0;
        GeoCoordinate coord = null;
        if (GlobalParam.getInstance().locationReady()) {
            GlobalParam mGlobalParam = GlobalParam.getInstance();
            lat = mGlobalParam.getLastLat();
            lng = mGlobalParam.getLastLng();
            coord = new GeoCoordinate(lat, lng);
        }

        // Large starting bound; among type 0 cities that contain the position, the one whose
        // centre is nearest wins, and a tie keeps the earlier city in key order because the
        // comparison is strict.
        double minDist = 9999999.0;

        ITourData inCityObj = null;

        if (fenceCityList != null && fenceCityList.size() != 0) {

            MyApp.saveLog("fenceCityList is fenceCityList = " + fenceCityList.size(),
                    "autoTourControl.log");
            for (int i = 0; i < fenceCityList.size(); i++) {
                ITourData td = fenceCityList.valueAt(i);
                if (td == null) {
                    MyApp.saveLog("dataRefresh td is null  " + i,
                            "FenceTool.log");
                    MyApp.saveLog("dataRefresh td is null  " + i,
                            "autoTourControl.log");
                    continue;
                }
                MyApp.saveLog("dataRefresh aa  " + i + "  " + td.getTourName(),
                        "FenceTool.log");

                if (td.getTourType() == 0) {
                    MyApp.saveLog(td.getTourName() + " is a city", "FenceTool.log");
                    MyApp.saveLog(td.getTourName() + " is a city", "autoTourControl.log");
                    if (coord != null && MyApp.inScene(td, coord)) {
                        MyApp.saveLog(td.getTourName() + " is closed city",
                                "FenceTool.log");
                        MyApp.saveLog(td.getTourName() + " is closed city", "autoTourControl.log");
                        double dist = LocalLocationService.compDist(lat,
                                lng, td.getTourLat(), td.getTourLng());
                        if (dist < minDist) {
                            MyApp.saveLog(td.getTourName() + " minDist="
                                    + minDist, "FenceTool.log");
                            MyApp.saveLog(td.getTourName() + " minDist="
                                    + minDist, "autoTourControl.log");
                            minDist = dist;
                            inCityObj = td;
                        }
                    }
                }
            }

            if (inCityObj != null) {
                MyApp.saveLog(" final minDist=" + minDist, "FenceTool.log");
                MyApp.saveLog("cityListInit 设置当前城市ID： " + inCityObj.getTourName(),
                        "FenceTool.log");
                MyApp.saveLog(" final minDist=" + minDist, "autoTourControl.log");
                MyApp.saveLog("cityListInit 设置当前城市ID： " + inCityObj.getTourName(),
                        "autoTourControl.log");
                // Stores getId(), not the tour id used as the list key; the lookups elsewhere
                // rebuild the key with getTourDataId(0, lastCityId). The id and type 0 are also
                // saved as the app's last known location.
                lastCityId = inCityObj.getId();
                //设置全局的位置定义
                TourDataTool.Local_Id = lastCityId;
                TourDataTool.Local_Type = 0;
                MyApp.getInstance().saveLastKnownLocationId(TourDataTool.Local_Id);
                MyApp.getInstance().saveLastKnownLocationObjectType(TourDataTool.Local_Type);
            }
        } else {
            // An empty list triggers a rebuild, but lastCityId is not updated until a later call.
            MyApp.saveLog("fenceCityList is not ready yet", "autoTourControl.log");
            InitcityList();
        }
    }

    public static void dataRefresh() {
        MyApp.saveLog("============ dataRefresh .. " +
                " fenceCityList.size()  "
                + fenceCityList.size(), "FenceTool.log");
        // The spot list is rebuilt from scratch out of the current city list on each call.
        fenceSpotList.clear();

        // loadStatus starts true and turns false when any addFenceSpot returns false; a SubObject
        // whose DataLoad fails leaves it unchanged.
        boolean status,loadStatus=true;
        for (int i = 0; i < fenceCityList.size(); i++) {
            ITourData td = fenceCityList.valueAt(i);
            if (td == null) {
                Log.e("FenceTools", "dataRefresh td is null  " + i);
                continue;
            }
            MyApp.saveLog("dataRefresh aa  " + i + "  " + td.getTourName(),
                    "FenceTool.log");
            if (td instanceof SubObject) {

                MyApp.saveLog("dataRefresh td instanceof SubObject " + td.getTourName(),
                        "FenceTool.log");
                // A SubObject entry is replaced by its full cached object before its spots are
                // added.
                if (DataLoad.startDataLoad(td.getId(), td.getTourType(), 0)) {
                    MyApp.saveLog("dataRefresh  startDataLoad true " +
                            td.getTourName(), "FenceTool.log");
                    td = TourDataTool.getTourDataForId(TourDataTool.allSpotCacheList,
                            td.getTourId());

                    if (td != null) {
                        status = addFenceSpot(td);
                        if(!status)
                            loadStatus = status;
                    }
                } else {
                    MyApp.saveLog("dataRefresh  startDataLoad false " +
                            td.getTourName(), "FenceTool.log");
                }
            } else {

                status = addFenceSpot(td);
                if (!status)
                    loadStatus = status;
            }
            MyApp.saveLog(i + " dataRefresh +fenceSpotList.size() "
                    + fenceSpotList.size(), "FenceTool.log");
        }
        MyApp.saveLog("Finally， dataRefresh +fenceSpotList.size() "
                + fenceSpotList.size(), "FenceTool.log");

        //刷新相关定位点
        if (GlobalParam.getInstance().locationReady() && loadStatus) {
            // The snapshot moves only when location is ready and every city added its spots;
            // otherwise lastLat, lastLng and lastTimer keep their older values, so
            // getPointPlayList keeps measuring drift and age from the earlier snapshot.
            GlobalParam mGlobalParam = GlobalParam.getInstance();
            lastLat = mGlobalParam.getLastLat();
            lastLng = mGlobalParam.getLastLng();
            lastTimer = System.currentTimeMillis();
        }
    }
}
