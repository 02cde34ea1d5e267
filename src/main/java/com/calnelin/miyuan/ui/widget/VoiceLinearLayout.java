package com.calnelin.miyuan.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Voice recording panel. The recording level shows as a circle behind the panel's content, at
 * its centre; it disappears when no level has come for LEVEL_SHOWN_MILLIS.
 */
public class VoiceLinearLayout extends LinearLayout {
    private static final long LEVEL_SHOWN_MILLIS = 200;
    private static final int LEVEL_COLOR = 0x554FC3F7;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float amplitude;
    private long updatedAt;

    public VoiceLinearLayout(Context context) {
        this(context, null);
    }

    public VoiceLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(LEVEL_COLOR);
    }

    /**
     * size is the circle's diameter in pixels.
     */
    public void updateAmplitude(float size) {
        amplitude = size;
        updatedAt = SystemClock.uptimeMillis();
        invalidate();
        postInvalidateDelayed(LEVEL_SHOWN_MILLIS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (SystemClock.uptimeMillis() - updatedAt < LEVEL_SHOWN_MILLIS) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, amplitude / 2f, paint);
        }
    }
}
