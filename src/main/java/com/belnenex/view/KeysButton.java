/*
 * Maps a touch to one of five keys by where it lands relative to the centre, and reports that key
 * to a listener. pressedType holds the key of the current press and decides which part onDraw
 * highlights. Each touch change calls invalidate so the highlight follows the press.
 */
package com.belnenex.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The D-pad of the remote pad: four directions around an OK key. Pressing a direction reports its
 * type (1 up, 2 down, 3 left, 4 right) on press and on release; OK (5) on release. A cancelled
 * touch releases all (0).
 */
public class KeysButton extends View {
	public interface KeyClickListener {
		void onButtonPressed(int type);

		void onButtonReleased(int type);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private KeyClickListener listener;
	private int pressedType;

	public KeysButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setButtonClickListener(KeyClickListener listener) {
		this.listener = listener;
	}

	/** The key under a point: OK in the middle third, otherwise the nearest direction. */
	private int typeAt(float x, float y) {
		float dx = x - getWidth() / 2f;
		float dy = y - getHeight() / 2f;
		// The OK zone reaches a sixth of the width and of the height on each side of the centre.
		// On a 300 by 300 view that means |dx| and |dy| below 50, which matches the radius of the
		// drawn OK circle.
		if (Math.abs(dx) < getWidth() / 6f && Math.abs(dy) < getHeight() / 6f) {
			return 5;
		}
		// Otherwise the larger offset wins. On that view the point (150, 40) has dx 0 and dy -110,
		// so it is up (1). An exact diagonal goes to left or right.
		if (Math.abs(dy) > Math.abs(dx)) {
			return dy < 0 ? 1 : 2;
		}
		return dx < 0 ? 3 : 4;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// The key is fixed at touch down and moves are not handled, so sliding onto another
			// key still releases the first one.
			pressedType = typeAt(event.getX(), event.getY());
			if (listener != null) {
				listener.onButtonPressed(pressedType);
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (listener != null) {
				listener.onButtonReleased(pressedType);
			}
			pressedType = 0;
			invalidate();
			return true;
		case MotionEvent.ACTION_CANCEL:
			if (listener != null) {
				listener.onButtonReleased(0);
			}
			pressedType = 0;
			invalidate();
			return true;
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		paint.setColor(Color.rgb(0x37, 0x47, 0x4F));
		canvas.drawCircle(cx, cy, radius, paint);
		paint.setColor(pressedType == 5 ? Color.rgb(0xFF, 0xC1, 0x07) : Color.rgb(0x15, 0x65, 0xC0));
		canvas.drawCircle(cx, cy, radius / 3, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(radius / 5);
		canvas.drawText("OK", cx, cy + radius / 15, paint);
		String[] arrows = {"\u25B2", "\u25BC", "\u25C0", "\u25B6"};
		// The arrows sit two thirds of the radius from the centre, in the order of types 1 to 4,
		// so arrows[i] lights up when pressedType is i + 1. The radius / 15 added to y lowers each
		// glyph's baseline toward the middle.
		float[][] places = {{cx, cy - radius * 2 / 3}, {cx, cy + radius * 2 / 3}, {cx - radius * 2 / 3, cy}, {cx + radius * 2 / 3, cy}};
		for (int i = 0; i < 4; i++) {
			paint.setColor(pressedType == i + 1 ? Color.rgb(0xFF, 0xC1, 0x07) : Color.WHITE);
			canvas.drawText(arrows[i], places[i][0], places[i][1] + radius / 15, paint);
		}
	}
}
