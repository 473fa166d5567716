package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.w2.api.engine.robots.Robot;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.animations.ProgressBarAnimation;

/**
 * Part of the recording UI responsible for controlling the transfer of the created audio clip to the currently selected {@link Robot}
 */
public class TransmittingFrameLayout
	extends FrameLayout
	implements DialogFragmentRecordSound.ViewLoadedFromXml
{

	private ViewGroup parentView;
	private Robot targetRobot;
	private ProgressBar transferringProgressBar;

	public TransmittingFrameLayout(Context contextOfOwner)
	{
		super(contextOfOwner);
		this.initialize();
	}

	@Override
	public void addToParentView(ViewGroup parent)
	{
		this.parentView = parent;

		// Get the pre-determined width.
		int width = this.getResources().getDimensionPixelSize(R.dimen.record_sound_transferring_width);

		// Fixed width from record_sound_transferring_width and full parent height, centred.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.MATCH_PARENT);

		layoutParams.gravity = Gravity.CENTER;

		// Spread between the buttons.
		int spread = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

		// Apply the values.
		layoutParams.setMargins(spread, 0 , spread , 0);

		// Apply the layout.
		this.parentView.addView(this, layoutParams);
	}

	@Override
	public void removeFromParentView()
	{
		// Safe to call when not added, or a second time; the second call does nothing.
		if (this.parentView != null)
		{
			this.parentView.removeView(this);
			this.parentView = null;
		}
	}

	/**
	 * Animates from the bar's current progress to the new value over 30, the same duration
	 * argument RecordingFrameLayout passes in milliseconds, so frequent updates move smoothly.
	 */
	public void setNewProgress(int currentProgress)
	{
		// Change the current value of the progress bar.
		ProgressBarAnimation progressBarAnimation =
			new ProgressBarAnimation(this.transferringProgressBar, this.transferringProgressBar.getProgress(), currentProgress, 30);

		this.transferringProgressBar.startAnimation(progressBarAnimation);
	}

	private void initialize()
	{
		inflate(this.getContext(), R.layout.vr_transferring_view, this);

		this.transferringProgressBar = (ProgressBar) this.findViewById(R.id.progressbar_transferring);
	}


}
