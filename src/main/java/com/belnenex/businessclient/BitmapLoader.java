/*
 * Decodes image files into thumbnails of about 150 pixels per side and keeps them in a
 * soft-reference cache keyed by path. load answers from the cache at once while the bitmap is
 * still held. Otherwise it queues a decode on MainActivity.executor and returns null, and the
 * result later reaches the caller's BitmapCallback through a Handler. Queued work is dropped when
 * MainActivity.viewMode no longer matches the mode given with the request.
 */
package com.belnenex.businessclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

public class BitmapLoader {
    
    /**
     * Soft references let the garbage collector reclaim bitmaps under memory pressure. An entry
     * whose referent was cleared stays in the map, and load then decodes the file again.
     */
    private ConcurrentHashMap<String, SoftReference<Bitmap>> cache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    
    private static Bitmap decodeSampledBitmap(String file)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        
        int height = 150;
        int width = 150;
        
        int hr = (int) Math.ceil(options.outHeight / (double) height);
        int wr = (int) Math.ceil(options.outWidth / (double) width);
        
        if (hr > 1 || wr > 1)
        {
            // The larger ceiling ratio wins. For example, a 1200x900 image gives wr 8 and hr 6, so
            // it is sampled by 8. Images within 150x150 decode at full size.
            int sampleSize = Math.max(hr, wr);
            options.inSampleSize = sampleSize;
        }
        else
        {
            options.inSampleSize = 1;
        }
        
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file, options);
    }
    
    public Bitmap load(int mode, String file, BitmapCallback callback)
    {
        if (cache.containsKey(file))
        {
            SoftReference<Bitmap> sr = cache.get(file);
            Bitmap cached = sr.get();
            if (cached != null)
            {
                return cached;
            }
        }
        
        final String path = file;
        
        // The Handler is created without a Looper argument, so it binds to the thread that calls
        // load. That thread needs a Looper, and onBitmapLoaded runs on it.
        final Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message message)
            {                           
                callback.onBitmapLoaded((Bitmap) message.obj, path);                        
            }
        };
        // When the executor is missing or shut down, nothing is queued, null is returned and the
        // callback is never called.
        if(MainActivity.executor != null && !MainActivity.executor.isShutdown()) {
            MainActivity.executor.execute(new Runnable() {
                private int requestMode;

                {
                    this.requestMode = mode;
                }

                @Override
                public void run() {
                    // Skip the decode if the view mode changed since the request was queued
                    if (requestMode != MainActivity.viewMode) {
                        return;
                    }
                    Bitmap bm = decodeSampledBitmap(path);
                    // The cache is written on the worker thread while load reads it, which
                    // ConcurrentHashMap allows. A failed decode caches and delivers null.
                    cache.put(path, new SoftReference<Bitmap>(bm));
                    Message message = handler.obtainMessage(0, bm);
                    handler.sendMessage(message);
                }
            });
        }
        return null;
    }
    
    public void clearCache()
    {
        if (cache != null)
        {
            cache.clear();
        }
    }
    
    public interface BitmapCallback
    {
        public void onBitmapLoaded(Bitmap bitmap, String path);
    }
}
