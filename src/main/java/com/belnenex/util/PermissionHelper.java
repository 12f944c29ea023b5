/*
 * Each public method names one job's permissions and hands them to request, which filters out
 * those already granted. A true result means the caller may go on at once. False means a system
 * dialog was shown for the rest, and the caller waits for the result callback, whose request code
 * tells which job asked.
 */
package com.belnenex.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the runtime permissions a job needs. Each check returns true when all are granted;
 * otherwise it asks, and the answer reaches the activity's onRequestPermissionsResult with the
 * request code the screens expect.
 */
public final class PermissionHelper {
	public static final int REQUEST_CAMERA = 1001;
	public static final int REQUEST_STORAGE = 1002;
	public static final int REQUEST_LOCATION_STORAGE = 1003;
	public static final int REQUEST_MIRROR = 1004;

	private PermissionHelper() {
	}

	public static boolean requestLocationAndStorage(Activity activity) {
		return request(activity, REQUEST_LOCATION_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean requestStorage(Activity activity) {
		return request(activity, REQUEST_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public static boolean requestCameraAndMicrophone(Activity activity) {
		return request(activity, REQUEST_CAMERA, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
	}

	public static boolean checkMirrorPermissions(Activity activity) {
		return request(activity, REQUEST_MIRROR, Manifest.permission.RECORD_AUDIO);
	}

	private static boolean request(Activity activity, int requestCode, String... permissions) {
		List<String> missing = new ArrayList<String>();
		for (String permission : permissions) {
			// checkSelfPermission and requestPermissions are the Activity methods added in API
			// level 23.
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		// Only the missing permissions are asked for, so one granted earlier is not asked again.
		// An empty list never reaches this call.
		activity.requestPermissions(missing.toArray(new String[0]), requestCode);
		return false;
	}
}
