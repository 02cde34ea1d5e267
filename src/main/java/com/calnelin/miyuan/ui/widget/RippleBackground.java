/*
 * Runs one progress value from 0 to 1 in a loop and repaints on each step; onDraw turns that
 * single value into several circles a fraction of the cycle apart. startRipple and stopRipple
 * switch the loop on and off, and detaching from the window stops it.
 */
package com.calnelin.miyuan.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

/**
 * Container that, while rippling, draws circles behind its content that grow from the centre to
 * the edge and fade out, RIPPLE_COUNT of them evenly spaced in time.
 */
public class RippleBackground extends RelativeLayout {
    private static final int RIPPLE_COUNT = 3;
    private static final long RIPPLE_DURATION = 3000;
    private static final int RIPPLE_COLOR = 0xFF4FC3F7;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public RippleBackground(Context context) {
        this(context, null);
    }

    public RippleBackground(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A ViewGroup skips onDraw by default, and without this call no circle would be painted.
        setWillNotDraw(false);
        paint.setColor(RIPPLE_COLOR);
    }

    public void startRipple() {
        // Cancelling first means repeated calls never leave two animators writing progress.
        stopRipple();
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(RIPPLE_DURATION);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public void stopRipple() {
        if (animator != null) {
            animator.cancel();
            // onDraw checks for a null animator, so clearing it here and repainting removes the
            // circles.
            animator = null;
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopRipple();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a ViewGroup, children are drawn after onDraw, so these circles stay behind the
        // content.
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The smaller half-side bounds the radius so the circles fit, e.g. a 400x300 view gives
        // centre (200, 150) and maximum radius 150.
        float maxRadius = Math.min(centerX, centerY);
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            // Each ripple is offset by i/3 of the cycle and wrapped into 0..1: at progress 0.5 the
            // fractions are 0.5, 0.833 and 0.167.
            float fraction = (progress + (float) i / RIPPLE_COUNT) % 1f;
            // Opacity falls as the circle grows: fraction 0.5 gives alpha 127, and fraction near 1
            // gives almost none.
            paint.setAlpha((int) (255 * (1f - fraction)));
            canvas.drawCircle(centerX, centerY, maxRadius * fraction, paint);
        }
    }
}
