/*
 * doInBackground asks the server for the month's data with type=0 and parses the JSON body with
 * Gson into a CountryObject array. It wraps the array in a MainActivityDataReturn, and
 * onPostExecute passes that to the callback on the main thread. A network or JSON failure gives
 * STATUS_FAILED with an empty list instead, so the callback runs once per execution either way.
 */
package com.alnora.szgc.total.network;

import android.content.Context;
import android.os.AsyncTask;

import com.alnora.szgc.MyApp;
import com.alnora.szgc.data.CountryObject;
import com.alnora.szgc.service.NetWorkTools;
import com.alnora.szgc.total.fragment.MainActivityDataReturn;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fetches the home data of a month: the countries with their cities.
 */
public class GetAllDataAsyncTask extends AsyncTask<Object, Object, MainActivityDataReturn> {
    private final int month;
    private final ServerConnectionReturn2 back;

    /**
     * context and showDialog are for a progress dialog, which the fence's call does without.
     */
    public GetAllDataAsyncTask(int month, ServerConnectionReturn2 back, Context context, boolean showDialog) {
        this.month = month;
        this.back = back;
    }

    @Override
    protected MainActivityDataReturn doInBackground(Object... params) {
        // For example, month 3 gives the base URL followed by "type=0&month=3".
        String url = NetWorkTools.getImageUrl() + "type=0&month=" + month;
        try (Reader reader = new InputStreamReader(NetWorkTools.openStream(url), StandardCharsets.UTF_8)) {
            CountryObject[] countries = new Gson().fromJson(reader, CountryObject[].class);
            // The countries are copied into an ArrayList because the list from Arrays.asList has a
            // fixed size.
            List<Object> lists = new ArrayList<Object>(Arrays.asList(countries));
            return new MainActivityDataReturn(MainActivityDataReturn.STATUS_OK, lists);
        } catch (IOException | JsonParseException e) {
            // A malformed body raises a JsonParseException, which is handled the same way as a
            // network failure.
            MyApp.saveLog("home data failed: " + e, "download.log");
            return new MainActivityDataReturn(MainActivityDataReturn.STATUS_FAILED, new ArrayList<Object>());
        }
    }

    @Override
    protected void onPostExecute(MainActivityDataReturn result) {
        // This runs on the main thread, so the callback can touch views.
        back.ServerConnectionReturn2(result);
    }
}
