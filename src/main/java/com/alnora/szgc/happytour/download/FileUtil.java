/*
 * Checks for files and writes byte streams and PNG-encoded bitmaps to disk. saveBitmap encodes the
 * whole image into memory first and then passes the bytes through saveStream, so both kinds of
 * write share its temporary-file-and-rename step.
 */
package com.alnora.szgc.happytour.download;

import android.graphics.Bitmap;

import com.alnora.szgc.MyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    public static boolean fileExist(String path) {
        return new File(path).exists();
    }

    /**
     * Copies in (left open) to a temporary file beside path, then renames it, so a reader never
     * sees half a file.
     */
    public static void saveStream(InputStream in, String path) throws IOException {
        File file = new File(path);
        // mkdirs creates any missing folders on the way to the file; an already existing folder is
        // left as it is.
        file.getParentFile().mkdirs();
        File tmp = new File(path + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            // Copies in chunks of up to 8192 bytes until read reports the end of the stream.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
        }
        // renameTo reports failure by returning false, not by throwing, so the failure is turned
        // into an IOException here.
        if (!tmp.renameTo(file)) {
            throw new IOException("cannot rename " + tmp + " to " + file);
        }
    }

    public static void saveBitmap(Bitmap bitmap, String path) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect on the bytes written.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        try {
            saveStream(new ByteArrayInputStream(png.toByteArray()), path);
        } catch (IOException e) {
            // A failed write is only logged, and the caller is not told.
            MyApp.saveLog("saveBitmap " + path + " failed: " + e, "FileUtil.log");
        }
    }
}
