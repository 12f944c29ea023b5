/*
 * Tells a tap from a drag by the system touch slop, and moves the view by changing its top margin,
 * so its parent must lay it out with MarginLayoutParams.
 */
package com.belnenex.businessclient.tvremote.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The button that brings the hidden toolbar back: a tap calls the listener, a drag moves it up
 * and down along the edge.
 */
public class DragImageView extends ImageView {
	public interface OnClickImageListener {
		void onClickImage();
	}

	private OnClickImageListener listener;
	private float downRawY;
	private int downTopMargin;
	private boolean dragged;

	public DragImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnClickImage(OnClickImageListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen Y is used because the view itself moves during the drag, which would
			// shift any coordinate measured inside it.
			downRawY = event.getRawY();
			downTopMargin = params.topMargin;
			dragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dy = event.getRawY() - downRawY;
			// Once the finger passes the slop, dragging stays on for the rest of the gesture: with
			// a 24 px slop, a 10 px move does nothing and a 30 px move shifts the margin by 30.
			if (dragged || Math.abs(dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
				dragged = true;
				params.topMargin = downTopMargin + (int) dy;
				setLayoutParams(params);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragged && listener != null) {
				listener.onClickImage();
			}
			break;
		}
		// Returning true for every event, DOWN included, keeps the rest of the gesture coming to
		// this view.
		return true;
	}
}
