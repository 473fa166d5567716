/*
 * Shows a banner inflated from a layout, with two clickable sections, one per app package ID, and
 * a close button. Taps go to an optional IBigBannerDelegate supplied through setDelegate. The
 * section taps also log an analytics event that records whether the target package is already
 * installed on the device. Until a delegate is set, taps do nothing beyond that logging.
 */
package com.w2.apps.go.views.banner;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.w2.apps.go.R;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.libraries.chrome.utils.Helper;

import java.util.HashMap;
import java.util.Map;

/**
 * FrameLayout implementation of big Blockly/WW banner. Contains text views,
 * a close button and sections that ask the delegate to open Blockly or WW.
 *
 */
public class BigBannerFrameLayout extends FrameLayout {
	/**
	 * Each callback receives the banner that raised it as its first argument.
	 */
	public interface IBigBannerDelegate {
		public void onCloseButtonTap(BigBannerFrameLayout bigBannerFrameLayout);
		public void openApplicationWithId(BigBannerFrameLayout bigBannerFrameLayout, String applicationId);
	}
	
	private static final String WONDER_APP_ID = "com.renvitix.wonder";
	private static final String BLOCKLY_APP_ID = "com.renvitix.blockly";
	/**
	 * Null until setDelegate is called; every listener checks it before calling, so taps before
	 * then are not forwarded.
	 */
	private IBigBannerDelegate delegate;
	
	private View.OnClickListener onBlocklyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (BigBannerFrameLayout.this.delegate != null) {
				BigBannerFrameLayout.this.delegate.openApplicationWithId(BigBannerFrameLayout.this, BLOCKLY_APP_ID);
			}
			
			// Logged whether or not a delegate is set, and only after the delegate call has
			// returned.
			trackApplicationButtonClick("app_referral_click_blockly", BLOCKLY_APP_ID);
		}
	};
	
	private View.OnClickListener onWonderClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (BigBannerFrameLayout.this.delegate != null) {
				BigBannerFrameLayout.this.delegate.openApplicationWithId(BigBannerFrameLayout.this, WONDER_APP_ID);
			}
			
			trackApplicationButtonClick("app_referral_click_wonder", WONDER_APP_ID);
		}
	};

	public BigBannerFrameLayout(Context context) {
		super(context);
		initialize(context);
	}
	
	public BigBannerFrameLayout(Context context, AttributeSet attributes) {
		super(context, attributes);
		initialize(context);
	}
	
	public BigBannerFrameLayout(Context context, AttributeSet attributes, int defaultStyleAttribute) {
        super(context, attributes, defaultStyleAttribute);
        initialize(context);
	}

    @TargetApi(21)
	public BigBannerFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initialize(context);
	}
	
	/**
	 * Every constructor ends here, so the layout is inflated and listeners attached whether the
	 * view is built in code or from XML. inflate attaches the layout to this view and returns this
	 * view, so the lookups below search the inflated children.
	 */
	private void initialize(Context context) {
		View rootView = inflate(context, R.layout.big_banner_frame_layout, this);
		
		rootView.findViewById(R.id.blockly_section).setOnClickListener(onBlocklyClickListener);
		rootView.findViewById(R.id.wonder_section).setOnClickListener(onWonderClickListener);
		rootView.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (BigBannerFrameLayout.this.delegate != null) {
					BigBannerFrameLayout.this.delegate.onCloseButtonTap(BigBannerFrameLayout.this);
				}
			}
		});
		
		// Fonts are loaded from assets only at run time; the layout editor preview skips them.
		if (!isInEditMode()) {
			Helper.setTypeFace("fonts/bariol_bold2.otf", (TextView) rootView.findViewById(R.id.subtitle_textview), context.getAssets());
			Helper.setTypeFace("fonts/bariol_regular.ttf", (TextView) rootView.findViewById(R.id.title_textview), context.getAssets());
		}
	}
	
	public void setDelegate(IBigBannerDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * The event name is the given location string. Its single parameter, keyed
	 * app_referral_location, is app_referral_installed when the package is found on the device and
	 * app_referral_appstore otherwise.
	 */
	private void trackApplicationButtonClick (String location, String packageName) {
        Map<String, Object> params = new HashMap<>();
        String installed = Helper.isAppInstalled(getContext(), packageName) ? "app_referral_installed":"app_referral_appstore";
        params.put("app_referral_location", installed);
        WWFlurry.logEvent(location, params);
    }
}
