/*
 * One shared instance is created lazily under the class lock by getInstance. It holds an LruCache
 * limited to an eighth of the heap limit. showCacheBitmap falls back to decoding the file on a
 * miss and stores the result, while the other two methods only read or write the cache.
 */
package com.alnora.szgc.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

/**
 * Memory cache of decoded images, keyed by their file path.
 */
public class ImageDownLoader {
    private static ImageDownLoader instance;
    private final LruCache<String, Bitmap> cache;

    private ImageDownLoader() {
        // The limit is in bytes because sizeOf counts each bitmap's bytes; a 256 MB heap limit
        // gives a 32 MB cache, and the least recently used entries are evicted past it.
        cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // For example, a 64×64 ARGB_8888 bitmap counts as 16384 bytes.
                return bitmap.getByteCount();
            }
        };
    }

    public static synchronized ImageDownLoader getInstance() {
        if (instance == null) {
            instance = new ImageDownLoader();
        }
        return instance;
    }

    public Bitmap getBitmapFromMemCache(String path) {
        return cache.get(path);
    }

    /**
     * From memory, else decoded from the file and kept; null when neither has it.
     */
    public Bitmap showCacheBitmap(String path) {
        Bitmap bitmap = cache.get(path);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            // A failed decode gives null, which addBitmapToMemoryCache skips, so a later call
            // tries the file again.
            addBitmapToMemoryCache(path, bitmap);
        }
        return bitmap;
    }

    public void addBitmapToMemoryCache(String path, Bitmap bitmap) {
        // LruCache.put throws on a null key or value, so both are checked first.
        if (path != null && bitmap != null) {
            cache.put(path, bitmap);
        }
    }
}
