/*
 * startTask queues the download on TaskPool keyed by the target path and drops repeats while one
 * is pending. download can also be called directly to run on the current thread. Either way the
 * image is fetched by its md5 and written through FileUtil.saveStream.
 */
package com.alnora.szgc.runnable;

import com.alnora.szgc.MyApp;
import com.alnora.szgc.happytour.download.FileUtil;
import com.alnora.szgc.service.NetWorkTools;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads an image by its md5 into a file.
 */
public class ImageDownloadRunnable implements Runnable {
    private final String md5;
    private final String path;

    private ImageDownloadRunnable(String md5, String path) {
        this.md5 = md5;
        this.path = path;
    }

    public static void startTask(int tourId, String md5, String path) {
        TaskPool.submit(path, new ImageDownloadRunnable(md5, path));
    }

    @Override
    public void run() {
        download(md5, path);
    }

    /**
     * Runs the download on the calling thread; false when it failed.
     */
    public static boolean download(String md5, String path) {
        // For example, md5 "abc" gives the base URL followed by "type=1&md5=abc".
        String url = NetWorkTools.getImageUrl() + "type=1&md5=" + md5;
        // A non-200 answer, a read error and a failed rename all end in the catch, and
        // saveStream's rename means path never holds a partial file.
        try (InputStream in = NetWorkTools.openStream(url)) {
            FileUtil.saveStream(in, path);
            return true;
        } catch (IOException e) {
            MyApp.saveLog("image " + md5 + " failed: " + e, "download.log");
            return false;
        }
    }
}
