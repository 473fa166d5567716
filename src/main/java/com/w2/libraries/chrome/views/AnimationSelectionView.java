/*
 * Shows one drawable from an array of drawable resource ids, with back and forward buttons that
 * step through the array and wrap at both ends. currentSelection indexes valuesIds, and each
 * change goes through updateValueImageView so the image matches the index. Only button clicks
 * notify the listener. setCurrentSelection and setValueIds update the image without calling it.
 */
package com.w2.libraries.chrome.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;

import java.util.Arrays;

public class AnimationSelectionView extends LinearLayout {

    /**
     * Index into valuesIds. Clicks keep it in range by wrapping, and setCurrentSelection resets it
     * to 0.
     */
    private int currentSelection = 0;
    private int[] valuesIds;
    private OnSelectedListener delegate;

    private ImageView valueImageView;

    /**
     * Steps forward and wraps: with three values, index 2 becomes 3 and then 0.
     */
    private OnClickListener nextOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            currentSelection++;
            if(currentSelection >= valuesIds.length) {
                currentSelection = 0;
            }
            updateValueImageView();
            if(delegate != null) {
                delegate.onSelected(AnimationSelectionView.this, currentSelection);
            }
        }
    };

    /**
     * Steps back and wraps: index 0 becomes -1 and then the last index, which is 2 for three
     * values.
     */
    private OnClickListener prevOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            currentSelection--;
            if(currentSelection < 0) {
                currentSelection = valuesIds.length - 1;
            }
            updateValueImageView();
            if(delegate != null) {
                delegate.onSelected(AnimationSelectionView.this, currentSelection);
            }
        }
    };

    public AnimationSelectionView(Context context) {
        super(context);

        initialize();
    }

    public AnimationSelectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public AnimationSelectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    public AnimationSelectionView(Context context, int[] options, OnSelectedListener listener) {
        super(context);

        // The copy keeps later changes to the caller's array out of this view. The values are set
        // before initialize, so they replace the default.
        valuesIds = Arrays.copyOfRange(options, 0, options.length);
        delegate = listener;

        initialize();
    }

    public int getCurrentSelection() {
        return currentSelection;
    }

    public void setCurrentSelection(int currentSelection) {
        this.currentSelection = currentSelection;
        // An out-of-range index falls back to 0, for example index 4 with three values.
        if(this.currentSelection < 0 || this.currentSelection >= valuesIds.length) {
            this.currentSelection = 0;
        }
        updateValueImageView();
    }

    public void setValueIds(int[] ids) {
        valuesIds = Arrays.copyOfRange(ids, 0, ids.length);
        // Reapplies the current index to the new array, so a shorter array may reset it to 0.
        setCurrentSelection(currentSelection);
    }

    private void initialize() {
        // The three standard constructors reach this point with no values, so a single default
        // drawable is used. In edit mode the default replaces any values.
        if(isInEditMode() || valuesIds == null) {
            valuesIds = new int[] {R.drawable.chrome_customize_personality_anim_1_hi};
        }
        inflate(getContext(), R.layout.view_select_greeding, this);

        View backButton = findViewById(R.id.selection_button_back);
        backButton.setOnClickListener(prevOnClickListener);
        View nextButton = findViewById(R.id.selection_button_forth);
        nextButton.setOnClickListener(nextOnClickListener);

        valueImageView = (ImageView) findViewById(R.id.selection_value_image_view);
        updateValueImageView();
    }

    private void updateValueImageView() {
        valueImageView.setImageDrawable(getResources().getDrawable(valuesIds[currentSelection]));
    }

    public interface OnSelectedListener {
        public void onSelected(AnimationSelectionView view, int selectedIndex);
    }
}
