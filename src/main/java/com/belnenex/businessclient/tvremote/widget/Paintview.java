/*
 * Keeps every stroke since the last clear as a Path with its own Paint, in two parallel lists at
 * matching indexes that onDraw replays in order. Each touch event extends the current stroke and
 * redraws the view. The event is then forwarded, with the canvas size in pixels, to
 * RemoteMainActivity.dispatchTouch or RemoteMainActivityV2.sendTouchEvent, whichever one the
 * view's context is.
 */
package com.belnenex.businessclient.tvremote.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.businessclient.tvremote.RemoteMainActivity;
import com.belnenex.businessclient.tvremote.RemoteMainActivityV2;

import java.util.ArrayList;
import java.util.List;

/**
 * The local canvas of paint mode: draws each stroke with the chosen pen and hands the stroke on
 * to the remote screen that shows it, which sends it to the receiver.
 */
public class Paintview extends View {
	private final List<Path> paths = new ArrayList<Path>();
	private final List<Paint> paints = new ArrayList<Paint>();
	private int penColor = Color.BLACK;
	private int penSize = 8;
	private Path currentPath;

	public Paintview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Paint mode starts on an empty canvas.
	 */
	public void prepare() {
		clear();
	}

	public void clear() {
		paths.clear();
		paints.clear();
		currentPath = null;
		invalidate();
	}

	public void setPenColor(int color) {
		penColor = color;
	}

	public void setPenSize(int size) {
		penSize = size;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new Paint for each stroke fixes its colour and width at touch-down, so a later pen
			// change leaves earlier strokes unchanged.
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setColor(penColor);
			paint.setStrokeWidth(penSize);
			currentPath = new Path();
			currentPath.moveTo(event.getX(), event.getY());
			paths.add(currentPath);
			paints.add(paint);
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// currentPath is null after clear until the next touch-down, so a move or up without a
			// started stroke draws nothing.
			if (currentPath != null) {
				currentPath.lineTo(event.getX(), event.getY());
			}
			break;
		}
		invalidate();
		Context context = getContext();
		// The context is checked as it is, without unwrapping, and every event type is forwarded,
		// not only the ones that are drawn.
		if (context instanceof RemoteMainActivity) {
			((RemoteMainActivity) context).dispatchTouch(event, getWidth(), getHeight());
		} else if (context instanceof RemoteMainActivityV2) {
			((RemoteMainActivityV2) context).sendTouchEvent(event, getWidth(), getHeight());
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < paths.size(); i++) {
			canvas.drawPath(paths.get(i), paints.get(i));
		}
	}
}
