package com.alnora.szgc.service;

import android.content.Context;

import com.alnora.szgc.MyApp;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The content server's address and the one GET the downloads share.
 */
public class NetWorkTools {
    /**
     * The server's base URL, ending in "?", from the "server_url" setting.
     */
    public static String getImageUrl() {
        return MyApp.getInstance().getSharedPreferences("ifremind", Context.MODE_PRIVATE)
                .getString("server_url", "http://localhost:8080/?");
    }

    /**
     * The body of a GET; any answer but 200 is an IOException.
     */
    public static InputStream openStream(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn.getInputStream();
    }
}
