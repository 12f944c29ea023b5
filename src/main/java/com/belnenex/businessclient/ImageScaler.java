/*
 * Decodes image files at reduced size and writes downscaled JPEG copies into a cache directory
 * under external storage. Each decode first reads only the image bounds, derives an integer sample
 * factor from the target size, then decodes again with that factor. saveScaledCache uses
 * decodeScaled with a 1920x1080 target and names the copy after the source path. getInstance hands
 * out one lazily created instance.
 */
package com.belnenex.businessclient;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.belnenex.util.BelneNexLogger;

import java.io.File;
import java.io.FileOutputStream;

public class ImageScaler {
    
    private static ImageScaler instance;
    
    /**
     * Read once when the class loads; all output paths are built from this value.
     */
    private static String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
    
    private ImageScaler()
    {
        
    }
    
    public static ImageScaler getInstance()
    {
        if (instance == null)
        {
            ImageScaler scaler = new ImageScaler();
            instance = scaler;
        }
        return instance;
    }
    
    public Bitmap decodeFile(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;       
        
        BitmapFactory.decodeFile(path, options);            
        
        int height = 320;
        int width = 480;
        
        int hr = (int) Math.ceil(options.outHeight / (double) height);
        int wr = (int) Math.ceil(options.outWidth / (double) width);
        
        // Example: a 4000x3000 photo gives wr = ceil(4000/480) = 9 and hr = ceil(3000/320) = 10,
        // so it is sampled by 10. Images within 480x320 decode at full size.
        if (hr > 1 || wr > 1)
        {
            options.inSampleSize = (hr > wr) ? hr : wr;
        }
        else
        {
            options.inSampleSize = 1;
        }
        options.inJustDecodeBounds = false;
        
        return BitmapFactory.decodeFile(path, options);
    }
    
    public Bitmap decodeScaled(String path, int width, int height)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and returns
        // null. So result is null here and the full decode below runs even when ratio is 1.
        Bitmap result = BitmapFactory.decodeFile(path, options);            
         
        int wr = (int) Math.ceil((options.outWidth * 1.0f) / width);
        int hr = (int) Math.ceil((options.outHeight * 1.0f) / height);
        
        int ratio = 1;
        
        if (wr > 1 || hr > 1)
        {
            ratio = (wr > hr) ? wr : hr;
        }
        else
        {
            ratio = 1;
        }

        new File(path);

        if (ratio > 1 || result == null)
        {            
            options.inSampleSize = ratio;
            options.inJustDecodeBounds = false;
            
            try 
            {                
                if (result != null)
                {
                    if (result.isRecycled())
                    {
                        result.recycle();
                    }
                }
                // An OutOfMemoryError during this decode is swallowed, and null is returned.
                result = BitmapFactory.decodeFile(path, options);
            }
            catch (OutOfMemoryError e)
            {
                
            }
        }
        
        return result;
    }
    
    public void saveScaledCache(File imageFile)
    {
        BelneNexLogger.debug("save1080pCache = " + imageFile.getName());
        File _1080Path = new File(storageRoot + "/.esharecache/1080p/");
        
        if (!_1080Path.exists())
        {
            _1080Path.mkdirs();             
        }
        
        // The cache name is the source path relative to storageRoot with every slash turned into
        // '$'. For example, storageRoot + "/DCIM/a.jpg" becomes "$DCIM$a.jpg" in the 1080p
        // directory.
        File output = new File(storageRoot + "/.esharecache/1080p/" + imageFile.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
        
        // An existing cache file is kept as is, so each source path is copied only once.
        if (output.exists())
        {
            return;
        }
        
        try {           
            Bitmap bitmap = decodeScaled(imageFile.getAbsolutePath(), 1920, 1080);
            
            String lower = imageFile.getName().toLowerCase();
            
            Bitmap.CompressFormat format = null;
            // Only names ending in jpg, jpeg or png are written, all encoded as JPEG at quality 85
            // under the source file's name. Other images are decoded and then discarded.
            if (lower.endsWith("jpg") || lower.endsWith("jpeg") || lower.endsWith("png"))
                format = Bitmap.CompressFormat.JPEG;
            
            if (bitmap != null && format != null)
            {
                FileOutputStream fos = new FileOutputStream(output);
                bitmap.compress(format, 85, fos);
                
                fos.flush();
                fos.close();
            }
            
            // The bitmap is recycled right after writing, so its pixel memory is released before
            // the next image.
            if (bitmap != null && !bitmap.isRecycled())
            {
                bitmap.recycle();
                System.gc();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
