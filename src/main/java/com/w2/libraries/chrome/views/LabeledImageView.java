/*
 * Shows an image with a text label, configured from LabeledImageView styled attributes, and fits
 * the label size to the view width once the first layout has run. init inflates the layout,
 * applies background, tint, text, font and color, and copies the label's paint into testPaint.
 * adjustTextSize waits for a layout pass. updateTextSize then binary-searches a pixel size using
 * that paint.
 */
package com.w2.libraries.chrome.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.w2.libraries.chrome.R;

public class LabeledImageView extends FrameLayout {

    private ImageViewWithPressTintEffect backgroundImageView;
    private TextView labelTextView;

    /**
     * Scratch paint used only to measure text at trial sizes, without changing the label's own
     * paint.
     */
    private Paint testPaint;

    public LabeledImageView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public LabeledImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public LabeledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(21)
    public LabeledImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {

        inflate(context, R.layout.view_labeled_image_view, this);
        backgroundImageView = (ImageViewWithPressTintEffect) findViewById(R.id.imageview);
        labelTextView = (TextView) findViewById(R.id.label_textview);

        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs,
                R.styleable.LabeledImageView, defStyleAttr, defStyleRes);

        backgroundImageView.setBackground(styledAttributes.getDrawable(R.styleable.LabeledImageView_background_image));
        backgroundImageView.setColorFilter(styledAttributes.getColorStateList(R.styleable.LabeledImageView_image_tint));

        // A missing text_size gives 0 pixels here. A later fit replaces it once the view has a
        // positive width.
        labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, styledAttributes.getDimensionPixelSize(R.styleable.LabeledImageView_text_size, 0));
        labelTextView.setText(styledAttributes.getString(R.styleable.LabeledImageView_label_text));
        String textFont = styledAttributes.getString(R.styleable.LabeledImageView_text_font);
        // An absent or empty text_font falls back to the bold Bariol asset.
        if(textFont == null || textFont.length() == 0) {
            textFont = Constants.FONT_BARIOL_BOLD;
        }

        Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                textFont);
        labelTextView.setTypeface(typeface);

        ColorStateList textColor = styledAttributes.getColorStateList(R.styleable.LabeledImageView_text_color);
        if(textColor != null) {
            labelTextView.setTextColor(textColor);
        }
        // Recycling returns the array to the framework, so every attribute read has to come before
        // this line.
        styledAttributes.recycle();

        testPaint = new Paint();
        testPaint.setTypeface(Typeface.createFromAsset(context.getAssets(),
        textFont));
        // Copying the label's paint brings its typeface and settings into testPaint, so
        // measurements match what the label draws.
        testPaint.set(labelTextView.getPaint());

        adjustTextSize();
    }

    private void adjustTextSize() {
        final ViewTreeObserver vto = getViewTreeObserver();

        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the fit runs once, after the first layout
                // has given getWidth a real value.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The label gets 40 percent of the view width, measured on the single digit 5. For
                // example, 200 pixels gives 80 before padding.
                int textWidth = (int)(getWidth() * 0.4f);
                updateTextSize(textWidth,"5");
            }});
    }


    /**
     * Does nothing when textWidth is 0 or less. The search starts from 2 and 400 and halves the
     * gap each round, so ten rounds bring 398 below 0.5. low ends at the largest tried size whose
     * sample is narrower than the width, or 2 if none was.
     */
    public void updateTextSize(int textWidth , String sampleText) {
        if(textWidth > 0) {
            textWidth = textWidth - labelTextView.getPaddingLeft() - labelTextView.getPaddingRight();
            float high = 400;
            float low = 2;

            testPaint.set(labelTextView.getPaint());

            // binary search for the largest size whose sample text fits the width
            while (high - low > 0.5f) {
                float size = (high + low)/2;
                testPaint.setTextSize(size);
                if (testPaint.measureText(sampleText) >= textWidth) {
                    high = size;
                } else {
                    low = size;
                }
            }
            // low is applied instead of high because high is the smallest tried size that reached
            // the width.
            labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,low);
        }
    }

    public ImageViewWithPressTintEffect getBackgroundImageView() {
        return backgroundImageView;
    }

    public TextView getLabelTextView() {
        return labelTextView;
    }
}
