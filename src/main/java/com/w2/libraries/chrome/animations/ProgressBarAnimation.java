/*
 * Each frame sets the bar's progress linearly between from and to, using the interpolator-shaped
 * time, and the cast truncates. For example, going from 0 to 100 at time 0.255 gives 25.
 */
package com.w2.libraries.chrome.animations;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

/**
 * Animates a ProgressBar's progress from one value to another over a given duration.
 */
public class ProgressBarAnimation extends Animation {

    private final ProgressBar bar;
    private final float from;
    private final float to;

    public ProgressBarAnimation(ProgressBar bar, float from, float to, long durationMs) {
        this.bar = bar;
        this.from = from;
        this.to = to;
        setDuration(durationMs);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        bar.setProgress((int) (from + (to - from) * interpolatedTime));
    }
}
