package com.calnelin.miyuan.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Voice message bubble: the duration text with the voice-wave icon beside it, left for a
 * received message and right for a sent one. While playing, the icon pulses through three
 * strengths.
 */
public class VoicePlayAnimView extends TextView {
    private static final int[] FRAME_ALPHAS = {85, 170, 255};
    private static final long FRAME_MILLIS = 300;

    private boolean fromPeer;
    private Drawable waveIcon;
    private int frame;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            waveIcon.setAlpha(FRAME_ALPHAS[frame++ % FRAME_ALPHAS.length]);
            postDelayed(this, FRAME_MILLIS);
        }
    };

    public VoicePlayAnimView(Context context) {
        this(context, null);
    }

    public VoicePlayAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True for a received message (icon on the left). Ends a running animation, as the view is
     * being bound to a message again.
     */
    public void setVoiceFrom(boolean fromPeer) {
        stopVoiceAnimation();
        this.fromPeer = fromPeer;
    }

    public void startVoiceAnimation() {
        stopVoiceAnimation();
        Drawable icon = getCompoundDrawables()[fromPeer ? 0 : 2];
        if (icon != null) {
            // mutate, so the other bubbles sharing the icon keep full strength
            waveIcon = icon.mutate();
            frame = 0;
            post(nextFrame);
        }
    }

    private void stopVoiceAnimation() {
        removeCallbacks(nextFrame);
        if (waveIcon != null) {
            waveIcon.setAlpha(255);
            waveIcon = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopVoiceAnimation();
        super.onDetachedFromWindow();
    }
}
