/*
 * A ProgressBar that starts in indeterminate mode. The one-argument constructor delegates with
 * null attributes, so both constructors set the mode after the superclass has read its attributes.
 */
package com.calnelin.miyuan.material.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Indeterminate circular progress indicator: the platform's spinning ProgressBar.
 */
public class CircularProgress extends ProgressBar {

    public CircularProgress(Context context) {
        this(context, null);
    }

    public CircularProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
