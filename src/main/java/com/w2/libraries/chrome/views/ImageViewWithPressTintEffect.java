/*
 * Keeps a ColorStateList and reapplies it as a SRC_ATOP colour filter whenever the drawable state
 * changes, such as on press or release. The list comes from the tint attribute when inflated from
 * XML, or from setColorFilter.
 */
package com.w2.libraries.chrome.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.w2.libraries.chrome.R;

/**
 * ImageView tinted with the colour its tint list gives for the current state (e.g. a darker tint while pressed).
 */
public class ImageViewWithPressTintEffect extends ImageView {

    /**
     * Null until a list is set, and while it is null no filter is applied.
     */
    private ColorStateList tint;

    public ImageViewWithPressTintEffect(Context context) {
        super(context);
    }

    public ImageViewWithPressTintEffect(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewWithPressTintEffect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The one-argument constructor skips this, so a view created in code gets a tint only
        // through setColorFilter.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewWithPressTintEffect, defStyleAttr, 0);
        setColorFilter(a.getColorStateList(R.styleable.ImageViewWithPressTintEffect_tint));
        a.recycle();
    }

    /**
     * Sets the tint list; null keeps the current one.
     */
    public void setColorFilter(ColorStateList colors) {
        if (colors != null) {
            tint = colors;
            updateTint();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Pressing and releasing both arrive here, so the filter follows the state both ways.
        updateTint();
    }

    private void updateTint() {
        if (tint != null) {
            // States missing from the list fall back to transparent, which under SRC_ATOP leaves
            // the drawable's own colours showing.
            setColorFilter(tint.getColorForState(getDrawableState(), Color.TRANSPARENT), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
