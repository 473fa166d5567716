/*
 * Shows a one-line banner label whose whole clickable area forwards taps to an optional
 * IMiniBannerDelegate. updateTextSize fits the label to a given width. It measures the label's
 * current text with a scratch Paint copied from the label and sets the largest size that fits.
 * getLabelTextView exposes the label, and updateTextSize reads whatever text it holds at call
 * time.
 */
package com.w2.apps.go.views.banner;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.w2.apps.go.R;
import com.w2.libraries.chrome.utils.Helper;

/**
 * FrameLayout implementation of mini Blockly/WW banner. Contains a single
 * text view; clicks on the banner are passed on to the delegate.
 *
 */
public class MiniBannerFrameLayout extends FrameLayout {
	private TextView labelTextView;
	private View rootView;

	/**
	 * Scratch paint used only for measuring, so trial sizes never touch the label's own paint.
	 */
	private Paint testPaint;
	
	public interface IMiniBannerDelegate {
		public void onBannerClicked(MiniBannerFrameLayout miniBannerFrameLayout);
	}
	
	private IMiniBannerDelegate delegate;
	
	private View.OnClickListener onBannerClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (MiniBannerFrameLayout.this.delegate != null) {
				MiniBannerFrameLayout.this.delegate.onBannerClicked(MiniBannerFrameLayout.this);
			}
		}
	};

	public MiniBannerFrameLayout(Context context) {
		super(context);
		initialize(context);
	}
	
	public MiniBannerFrameLayout(Context context, AttributeSet attributes) {
		super(context, attributes);
		initialize(context);
	}
	
	public MiniBannerFrameLayout(Context context, AttributeSet attributes, int defaultStyleAttribute) {
        super(context, attributes, defaultStyleAttribute);
        initialize(context);
	}

    @TargetApi(21)
	public MiniBannerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}
	
	/**
	 * Run by every constructor. The bold font is applied before testPaint copies the label paint,
	 * so outside edit mode the copy carries that typeface.
	 */
	private void initialize(Context context) {
		rootView = inflate(context, R.layout.mini_banner_frame_layout, this);
		rootView.findViewById(R.id.clickable).setOnClickListener(onBannerClickListener);
		
		labelTextView = (TextView) rootView.findViewById(R.id.title_textview);
		
		if (!isInEditMode()) {
			configureTextView((TextView) rootView.findViewById(R.id.title_textview), context);
		}
		
		testPaint = new Paint();
		testPaint.set(labelTextView.getPaint());
	}
	
	public TextView getLabelTextView() {
		return labelTextView;
	}
	
	/**
	 * Does nothing for a width of zero or less. Padding is subtracted so only the content width
	 * counts. Binary search over pixel sizes 2 to 100: lo holds the largest size found to fit and
	 * hi the smallest found too wide. It stops once they are within 0.5, which takes eight
	 * halvings of the starting span of 98. The result is lo, so text too wide even at 2 px still
	 * gets 2 px, and text that fits at 100 gets just under 100.
	 */
	public void updateTextSize(int viewWidth) {
		if(viewWidth > 0) {
			String text = labelTextView.getText().toString();
			int padding = labelTextView.getPaddingLeft() + labelTextView.getPaddingRight();
			int desiredWidth = viewWidth - padding;
			
			//Do a binary search to find the max text size that will fit 
			//in the view
			float hi = 100;
			float lo = 2;
			final float threshold = 0.5f;
			// Recopied on each call, so any change to the label's typeface or flags since
			// construction is measured.
			testPaint.set(labelTextView.getPaint());
			while((hi - lo) > threshold) {
				float size = (hi+lo)/2;
				testPaint.setTextSize(size);
				// A width equal to the target counts as too big, so any tested size kept in lo
				// measures strictly narrower than the target.
				if(testPaint.measureText(text) >= desiredWidth) {
					hi = size; // too big
				}else {
					lo = size; // too small
				}
			}
			// The pixel unit matches the unit Paint.setTextSize used during measurement; the
			// default unit would scale the size by the font scale and density.
			labelTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, lo);
		}
	}
	
	private void configureTextView(TextView textView, Context context) {
		Helper.setTypeFace("fonts/bariol_bold2.otf", textView, context.getAssets());
	}
	
	public void setDelegate(IMiniBannerDelegate delegate) {
		this.delegate = delegate;
	}

}
