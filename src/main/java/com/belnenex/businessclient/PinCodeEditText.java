/*
 * Renders an EditText as a row of six boxed cells for entering a code, drawing each typed
 * character, upper-cased, centred in its own cell in place of the usual text line. A main-thread
 * Handler flips a shared cursor flag every 800 ms while the view is attached, and onDraw reads
 * that flag to draw a vertical bar in the first empty cell. Setup switches off the cursor,
 * long-press, selection and the text action menu. Cells fill left to right, or right to left when
 * isRtlLayout reports a right-to-left locale.
 */
package com.belnenex.businessclient;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.belnenex.businessclient.tvremote.RemoteMainActivity;
import com.viewsonic.vcastsender.R;

import java.util.Locale;

public class PinCodeEditText extends EditText {
    /**
     * Number of cells drawn; characters past the sixth are never painted.
     */
    private static final int PIN_CODE_LENGTH = 6;

    private Paint borderPaint;
    private TextPaint textPaint;
    /**
     * Used as border width, as the inset of the first cell and as extra spacing between cells in
     * onDraw.
     */
    private int strokeWidth = 4;
    private boolean cursorVisible;
    private float textBaseline;

    /**
     * Message 1001 reposts itself after each toggle, so the blink keeps running until
     * stopCursorBlink removes it.
     */
    private Handler blinkHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1001) {
                cursorVisible = !cursorVisible;
                // Redraws only while a cell is still empty, because the cursor bar is only drawn
                // in the cell at index equal to the text length.
                if (getText().toString().toUpperCase().length() < PIN_CODE_LENGTH) {
                    invalidate();
                }
                sendEmptyMessageDelayed(1001, 800);
            }
        }
    };

    public PinCodeEditText(Context context) {
        super(context);
        setupView();
    }

    public PinCodeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public PinCodeEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView();
    }

    private void setupView() {
        setCursorVisible(false);
        setLongClickable(false);
        setTextIsSelectable(false);
        // Returning false from onCreateActionMode stops the copy/paste action mode from opening.
        setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setColor(0xffd2d2d2);

        // getPaint returns the view's own paint, so centre alignment and the size set here apply
        // to all text this view draws.
        textPaint = getPaint();
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.pincode_text_size));

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // Midpoint of the glyph box relative to the baseline; with top -40 and bottom 10 it is
        // -15, so drawing at height/2 + 15 centres glyphs vertically.
        textBaseline = (fm.bottom + fm.top) / 2;
    }

    private static boolean useRtlLayout;

    /**
     * Whether the cells should be laid out right to left; only evaluated on API 19 and above.
     * @param context
     * @return
     */
    public static boolean isRtlLayout(Context context) {
        // With the flag false every caller gets left-to-right layout without reading the
        // configuration.
        if (!useRtlLayout) {
            return false;
        }

        Configuration config = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Locale locale = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    // On failure locale stays null and the older config.locale is used instead.
                    locale = config.getLocales().get(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            int direction = TextUtils.getLayoutDirectionFromLocale(locale != null ? locale : config.locale);
            return direction == View.LAYOUT_DIRECTION_RTL;
        }

        return false;
    }

    private void startCursorBlink() {
        // Clearing first keeps repeated calls from starting a second loop that would double the
        // blink rate.
        blinkHandler.removeMessages(1001);
        blinkHandler.sendEmptyMessageDelayed(1001, 800);
    }

    private void stopCursorBlink() {
        blinkHandler.removeMessages(1001);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startCursorBlink();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopCursorBlink();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every stroke-based value is read from resources on each draw; e.g. width 60 and stroke 4
        // give single_width 52.
        final int padding = strokeWidth;
        final int single_width = getResources().getDimensionPixelSize(R.dimen.pincode_single_width) - padding * 2, height = getResources().getDimensionPixelSize(R.dimen.pincode_height) - strokeWidth * 2;
        int space = getResources().getDimensionPixelSize(R.dimen.pincode_padding);

        //draw border of cells
        final String pinCode = getText().toString().toUpperCase();
        int textLength = pinCode.length();

        // onDraw does not call super, so the EditText's normal text and cursor rendering never
        // appears; only these cells do.
        if (!isRtlLayout(getContext())) {
            int left = padding;

            for (int i = 0; i < PIN_CODE_LENGTH; i ++) {
                int top = padding, right = left + single_width, bottom = height + top;
                canvas.drawRect(left, top, right, bottom, borderPaint);

                if (textLength > i) {
                    canvas.drawText(String.valueOf(pinCode.charAt(i)), left + single_width / 2.0F, getHeight() / 2.0F - textBaseline, textPaint);
                } else if (cursorVisible && textLength == i) {
                    // The shared border paint is recoloured for the bar and restored right after,
                    // otherwise the following cells' borders would draw in the cursor colour.
                    borderPaint.setColor(0xaa990000);
                    canvas.drawLine(left + single_width / 2.0F, top + height / 4.0F, left + single_width / 2.0F, top + height * 3 / 4.0F, borderPaint);
                    borderPaint.setColor(0xffd2d2d2);
                }

                // Step is single_width + space + 2 * stroke; with 52, 10 and 4 that is 70, giving
                // lefts 4, 74, 144 and so on.
                left = right + space + strokeWidth * 2;
            }

        } else {
            int left = single_width + space + strokeWidth * 2;
            // Starts at the sixth cell's position, 70 * 5 + 4 = 354 in the example, so the first
            // character lands in the rightmost cell.
            left = left * (PIN_CODE_LENGTH - 1) + padding;

            for (int i = 0; i < PIN_CODE_LENGTH; i ++) {
                int top = padding, right = left + single_width, bottom = height + top;
                canvas.drawRect(left, top, right, bottom, borderPaint);

                if (textLength > i) {
                    canvas.drawText(String.valueOf(pinCode.charAt(i)), left + single_width / 2.0F, getHeight() / 2.0F - textBaseline, textPaint);
                } else if (cursorVisible && textLength == i) {
                    borderPaint.setColor(0xff990000);
                    canvas.drawLine(left + single_width / 2.0F, top + height / 4.0F, left + single_width / 2.0F, top + height * 3 / 4.0F, borderPaint);
                    borderPaint.setColor(0xffd2d2d2);
                }

                //set left for next iteration
                left = left - single_width - space - strokeWidth * 2;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Reports the measured size through the activity's logError helper; the size itself comes
        // unchanged from EditText.
        RemoteMainActivity.logError("onMeasure: " + getMeasuredWidth() + ", " + getMeasuredHeight());
    }
}
