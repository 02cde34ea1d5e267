package com.calnelin.miyuan.preference;

import android.content.Context;

/**
 * Pixel sizes for the current screen. The dp conversions round to the nearest pixel.
 */
public class DisplayUtil {

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int toPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * Uses the screen's vertical dots per inch, for sizes measured along the height.
     */
    public static int dpToPxVertical(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().ydpi / 160f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
