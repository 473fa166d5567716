/*
 * Inflates its layout into itself and forwards button clicks to the given listener. It can be
 * placed into and taken out of a parent container, and the parent is remembered only between those
 * two calls.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.w2.libraries.chrome.R;

/**
 * Part of the recording UI holding the "back to application" button, which calls the listener it is given.
 */
public class BackToApplicationFrameLayout extends FrameLayout implements DialogFragmentRecordSound.ViewLoadedFromXml {

    private ViewGroup parentView;

    public BackToApplicationFrameLayout(Context context, View.OnClickListener onBack) {
        super(context);
        inflate(context, R.layout.vr_back_to_application_view, this);
        findViewById(R.id.button_back_to_app).setOnClickListener(onBack);
    }

    @Override
    public void addToParentView(ViewGroup parent) {
        parentView = parent;
        // Sized to its content across and to the full parent height, centred, with the same margin
        // on every side.
        FrameLayout.LayoutParams layoutParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        int margins = getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);
        layoutParams.setMargins(margins, margins, margins, margins);
        parentView.addView(this, layoutParams);
    }

    @Override
    public void removeFromParentView() {
        // Does nothing when not added, and forgetting the parent makes a second removal a no-op
        // too. A view still in a parent must be removed before addToParentView is called again,
        // since a view can have only one parent.
        if (parentView != null) {
            parentView.removeView(this);
            parentView = null;
        }
    }
}
