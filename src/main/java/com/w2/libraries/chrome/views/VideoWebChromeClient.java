package com.w2.libraries.chrome.views;

import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

/*
 * In order to allow a WebView to display fullscreen video, a WebChromeClient class must be implemented
 * to handle entering and exiting fullscreen mode.
 */

public class VideoWebChromeClient extends WebChromeClient {

	private View mCustomView = null;
	private FrameLayout mFullscreenContainer = null;	//Full screen view container
	private FrameLayout mContentView = null;			//Initial content view container
	private CustomViewCallback mCustomViewCallback;	
	
	public VideoWebChromeClient(FrameLayout fullscreenContainer, FrameLayout contentView)
	{
		mFullscreenContainer = fullscreenContainer;
		mContentView = contentView;
	}
	
	/**
	 * Only one fullscreen view at a time. A request arriving while one is shown is refused at once
	 * through its own callback.
	 */
	@Override
	public void onShowCustomView(View view, CustomViewCallback callback)
	{
		// Handle video fullscreen request
		if ( mCustomView != null)
		{
			callback.onCustomViewHidden();
		}
		else
		{
			//Record the custom view and its callback
			mCustomView = view;
			mFullscreenContainer.addView( view );
			
			//Hide initial content view and show full screen view
			mContentView.setVisibility( View.GONE );
			mFullscreenContainer.setVisibility( View.VISIBLE );
			
			//Assign Callback
			mCustomViewCallback = callback;
			
			//Bring full screen to front
			mFullscreenContainer.bringToFront();
		}
	}
	
	/**
	 * Does nothing when no view is fullscreen, so repeated hide calls are harmless. The content
	 * view is restored before the custom view is removed.
	 */
	@Override
	public void onHideCustomView()
	{
		//Hide custom view
		super.onHideCustomView();
		
		//Notify next calls to Fullscreen Client of change
		if ( mCustomView != null)
		{
			//Hide the custom view
			mContentView.setVisibility( View.VISIBLE );
			mFullscreenContainer.setVisibility( View.GONE );
			
			//hide custom view and remove it from its container
			mCustomView.setVisibility( View.GONE ); 
			mFullscreenContainer.removeView( mCustomView );
			
			//Dispose callbacks
			mCustomViewCallback.onCustomViewHidden();
			mCustomView = null;

			try{
				mCustomViewCallback.onCustomViewHidden();
			} catch (Exception e) {}
		}
	}
}
