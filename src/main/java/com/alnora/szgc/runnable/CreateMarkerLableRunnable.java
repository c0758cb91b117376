/*
 * startTask queues the drawing on TaskPool keyed by the output path, so a second request for the
 * same path is dropped while the first is pending. run measures the name, sizes a white bitmap to
 * fit it, draws the text in black, and saves the result as a PNG at path through
 * FileUtil.saveBitmap.
 */
package com.alnora.szgc.runnable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.alnora.szgc.happytour.download.FileUtil;

/**
 * Draws an object's name on a map label image; a label of an object with audio gets a red dot.
 */
public class CreateMarkerLableRunnable implements Runnable {
    private final String name;
    private final String path;
    private final boolean isAudio;

    private CreateMarkerLableRunnable(String name, String path, boolean isAudio) {
        this.name = name;
        this.path = path;
        this.isAudio = isAudio;
    }

    public static void startTask(int tourId, String name, String path, boolean isAudio) {
        TaskPool.submit(path, new CreateMarkerLableRunnable(name, path, isAudio));
    }

    @Override
    public void run() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(24);
        // A label with the dot is 24 px wider to make room for it.
        int mark = isAudio ? 24 : 0;
        // The width is the text width plus a 6 px margin on each side, plus room for the dot; 100
        // px of text gives 112 px, or 136 px with the dot. The height is fixed at 32 px.
        Bitmap label = Bitmap.createBitmap((int) paint.measureText(name) + 12 + mark, 32, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(label);
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.BLACK);
        // A y of 24 is the text baseline, which leaves 8 px below it for descenders.
        canvas.drawText(name, 6, 24, paint);
        if (isAudio) {
            paint.setColor(Color.RED);
            // The dot has radius 8 and is centred 14 px from the right edge, so it spans from
            // width−22 to width−6, inside the extra 24 px.
            canvas.drawCircle(label.getWidth() - 14, 16, 8, paint);
        }
        FileUtil.saveBitmap(label, path);
    }
}
