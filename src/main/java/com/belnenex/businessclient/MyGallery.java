/*
 * Gives the gallery's selected ZoomImageView pinch and drag gestures. A second finger stores the
 * start distance and scale, and later moves rescale from those values. The imageZoomed flag then
 * keeps further touches away from the Gallery's own swipe handling.
 */
package com.belnenex.businessclient;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * The photo viewer's gallery: a swipe moves to the next picture; a pinch zooms the shown picture,
 * and while it is zoomed a drag moves it instead of swiping.
 */
public class MyGallery extends Gallery {
	public boolean imageZoomed;
	private float startDistance;
	private float startScale;
	private float lastX, lastY;

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		View selected = getSelectedView();
		if (!(selected instanceof ZoomImageView)) {
			return super.onTouchEvent(event);
		}
		ZoomImageView image = (ZoomImageView) selected;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_POINTER_DOWN:
			// The pinch scale is relative to this moment: fingers 200 px apart at scale 1 that
			// move to 300 px apart give zoomTo(1.5, …) at the fingers' midpoint.
			startDistance = distance(event);
			startScale = image.getScale();
			return true;
		case MotionEvent.ACTION_POINTER_UP:
			// Zero turns off the pinch branch until another second finger lands.
			startDistance = 0;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() > 1 && startDistance > 0) {
				image.zoomTo(startScale * distance(event) / startDistance,
						(event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				imageZoomed = image.getScale() > 1f;
				return true;
			}
			if (imageZoomed) {
				image.translateBy(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
				return true;
			}
			break;
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// While the image is zoomed, every event is consumed here, ACTION_DOWN included, so the
		// Gallery never starts a swipe; otherwise the Gallery handles the event.
		return imageZoomed || super.onTouchEvent(event);
	}

	private static float distance(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}
}
