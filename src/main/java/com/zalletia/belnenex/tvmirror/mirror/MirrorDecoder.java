/*
 * One shared instance draws each picture straight onto a Surface through a locked canvas. Every
 * method is synchronized, so a surface swap or a stop cannot happen in the middle of a draw.
 * Pictures are ignored until prepare is called, and again after stop.
 */
package com.zalletia.belnenex.tvmirror.mirror;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Surface;

/**
 * Draws the receiver's screen pictures (JPEG) on the remote screen's surface, fitted and centred.
 */
public final class MirrorDecoder {
	private static final MirrorDecoder instance = new MirrorDecoder();
	private Surface surface;
	private boolean running;

	private MirrorDecoder() {
	}

	public static MirrorDecoder getInstance() {
		return instance;
	}

	public synchronized void prepare() {
		running = true;
	}

	public synchronized void setSurface(Surface surface) {
		this.surface = surface;
	}

	public synchronized void stop() {
		running = false;
	}

	/** Draws one picture; does nothing while stopped or without a surface. */
	public synchronized void decode(byte[] jpeg) {
		if (!running || surface == null || !surface.isValid()) {
			return;
		}
		Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		if (picture == null) {
			return;
		}
		Canvas canvas = surface.lockCanvas(null);
		try {
			// The smaller of the two ratios fits the whole picture. A 1920x1080 picture on a
			// 1080x1920 canvas gets scale 0.5625, so it is drawn at 1080x607 with its top at 656,
			// and black bands fill the space above and below.
			float scale = Math.min((float) canvas.getWidth() / picture.getWidth(),
					(float) canvas.getHeight() / picture.getHeight());
			int width = (int) (picture.getWidth() * scale);
			int height = (int) (picture.getHeight() * scale);
			int left = (canvas.getWidth() - width) / 2;
			int top = (canvas.getHeight() - height) / 2;
			canvas.drawColor(Color.BLACK);
			canvas.drawBitmap(picture, null, new Rect(left, top, left + width, top + height), null);
		} finally {
			// Posting in finally hands the canvas back even if drawing throws, so the next
			// lockCanvas is not refused.
			surface.unlockCanvasAndPost(canvas);
		}
	}
}
