package com.alnora.szgc.total.imagedownloader;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Receives a loaded image on the main thread.
 */
public interface OnImageDownloadedReturn {
    void onSuccess(Bitmap bmp, Object name, ImageView iv, boolean isFromMemory);

    void onFailed();
}
