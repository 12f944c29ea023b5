package com.belnenex.mirror;

import android.media.projection.MediaProjection;

/**
 * Holds the screen-capture consent (the MediaProjection) between the screen that asks for it and
 * the capture service that uses it.
 */
public final class MirrorHelper {
	private static final MirrorHelper instance = new MirrorHelper();
	private MediaProjection mediaProjection;

	private MirrorHelper() {
	}

	public static MirrorHelper getInstance() {
		return instance;
	}

	public synchronized void setMediaProjection(MediaProjection mediaProjection) {
		this.mediaProjection = mediaProjection;
	}

	public synchronized MediaProjection getMediaProjection() {
		return mediaProjection;
	}

	public synchronized boolean hasMediaProjection() {
		return mediaProjection != null;
	}
}
