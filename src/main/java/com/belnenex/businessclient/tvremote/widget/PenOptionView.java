/*
 * Reads its value once from the view tag in the constructor. On a click it finds the hosting
 * remote activity by unwrapping context wrappers, marks itself selected through that activity,
 * sends the pen style to the receiver and updates the local pen. onDraw shows the value as a dot.
 */
package com.belnenex.businessclient.tvremote.widget;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.belnenex.businessclient.tvremote.RemoteMainActivity;
import com.belnenex.businessclient.tvremote.RemoteMainActivityV2;

/**
 * One choice of the pen dialog: a colour (tag "#RRGGBB") or a pen size (tag in pixels). A click
 * marks it, sets the pen of the local canvas and tells the receiver (PEN_STYLE 0 colour, 1 size).
 */
public class PenOptionView extends View implements View.OnClickListener {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final boolean isColor;
	private final int value;

	public PenOptionView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The tag comes from the layout and must be set: a missing tag becomes "null", and
		// Integer.parseInt then throws.
		String tag = String.valueOf(getTag());
		isColor = tag.startsWith("#");
		// A colour tag is stored as ARGB, so "#FF0000" becomes 0xFFFF0000; a size tag such as "8"
		// stays 8.
		value = isColor ? Color.parseColor(tag) : Integer.parseInt(tag);
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Context context = getContext();
		// The loop stops at the first context of either activity type, or at the first one that is
		// not a ContextWrapper, in which case the click does nothing.
		while (!(context instanceof RemoteMainActivity) && !(context instanceof RemoteMainActivityV2)
				&& context instanceof ContextWrapper) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		if (context instanceof RemoteMainActivityV2) {
			RemoteMainActivityV2 activity = (RemoteMainActivityV2) context;
			activity.selectPenOption(getId(), isColor);
			RemoteMainActivityV2.sendMove(isColor ? 0 : 1, value);
			if (isColor) {
				activity.onPenColorSelected(value);
			} else {
				activity.onPenSizeSelected(value);
			}
		} else if (context instanceof RemoteMainActivity) {
			RemoteMainActivity activity = (RemoteMainActivity) context;
			activity.selectPenOption(getId(), isColor);
			RemoteMainActivity.sendCoordinates(isColor ? 0 : 1, value);
			if (isColor) {
				activity.onPenColorSelected(value);
			} else {
				activity.onPenSizeSelected(value);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		if (isSelected()) {
			paint.setColor(Color.GRAY);
			canvas.drawCircle(cx, cy, Math.min(cx, cy), paint);
		}
		paint.setColor(isColor ? value : Color.BLACK);
		// A colour shows as a disc 70% of the half-size; a size shows as a black dot of radius
		// size/2 + 1, so pen size 8 draws a dot 10 px across.
		canvas.drawCircle(cx, cy, isColor ? Math.min(cx, cy) * 0.7f : value / 2f + 1, paint);
	}
}
