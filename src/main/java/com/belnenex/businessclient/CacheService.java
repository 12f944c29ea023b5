package com.belnenex.businessclient;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Behind the action com.belnenex.businessclient.intent.CACHE_480X320: writes the scaled copies
 * (ImageScaler.saveScaledCache) of the pictures in the folder named by the extra "dir", which the
 * photo viewer and the share path send instead of the originals.
 */
public class CacheService extends IntentService {
	public CacheService() {
		super("CacheService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		File[] files = intent == null ? null : new File(intent.getStringExtra("dir")).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile() && MimeTypes.getMimeType(file.getName()).startsWith("image/")) {
				ImageScaler.getInstance().saveScaledCache(file);
			}
		}
	}
}
