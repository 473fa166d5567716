/*
 * Attaching the view to a window starts a countdown on the main looper. Each tick lights one of
 * the three numbers and reposts itself a second later, and the tick after the last number calls
 * the delegate. Detaching cancels the pending tick, so the delegate hears only of countdowns that
 * ran to the end. addToParentView and removeFromParentView place the view in a container and take
 * it out.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;

/**
 * Part of the recording UI showing the 3-2-1 countdown before a recording; tells its delegate when it is over.
 */
public class CounterLinearLayout extends LinearLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {

    private static final int STEP_MS = 1000;
    /**
     * The three arrays run in step: index i gives the view, its normal image and its lit image.
     */
    private static final int[] COUNTER_IDS = {R.id.counter_3, R.id.counter_2, R.id.counter_1};
    private static final int[] IMAGES = {R.drawable.vr_counter_3, R.drawable.vr_counter_2, R.drawable.vr_counter_1};
    private static final int[] ACTIVE_IMAGES =
            {R.drawable.vr_counter_3_active, R.drawable.vr_counter_2_active, R.drawable.vr_counter_1_active};

    /**
     * Receives the end of the countdown.
     */
    public interface CounterViewDelegate {
        public void onAnimationFinished(CounterLinearLayout view);
    }

    private final CounterViewDelegate delegate;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewGroup parentView;
    /**
     * Index of the number to light next. It is reset on each attach and equals COUNTER_IDS.length
     * once all three have been shown.
     */
    private int step;

    /** Lights the current number, one per second, then notifies the delegate. */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Trace: attaching lights 3 at step 0, after 1 s lights 2, and after 2 s lights 1.
            // After 3 s this branch ends the countdown without reposting.
            if (step == COUNTER_IDS.length) {
                delegate.onAnimationFinished(CounterLinearLayout.this);
                return;
            }
            // Every number is redrawn each tick, so only the current one shows its lit image.
            for (int i = 0; i < COUNTER_IDS.length; i++) {
                ((ImageView) findViewById(COUNTER_IDS[i])).setImageResource(i == step ? ACTIVE_IMAGES[i] : IMAGES[i]);
            }
            step++;
            handler.postDelayed(this, STEP_MS);
        }
    };

    public CounterLinearLayout(Context context, CounterViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
        inflate(context, R.layout.vr_counter_view, this);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    @Override
    public void addToParentView(ViewGroup parent) {
        parentView = parent;
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        int margins = getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);
        layoutParams.setMargins(margins, margins, margins, margins);
        parentView.addView(this, layoutParams);
    }

    @Override
    public void removeFromParentView() {
        if (parentView != null) {
            parentView.removeView(this);
            parentView = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-attaching restarts the countdown from 3.
        step = 0;
        tick.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Without this, a tick still pending after removal would reach the delegate.
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
