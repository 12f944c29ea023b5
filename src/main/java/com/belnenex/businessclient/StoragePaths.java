/*
 * Holds the external storage root path, read once when the class loads and then shared as a
 * constant.
 */
package com.belnenex.businessclient;

import android.os.Environment;

public class StoragePaths {

    public static final String externalStoragePath;

    static {
        externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
