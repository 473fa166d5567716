/*
 * Runs one timed recording while the view is in a window. Attaching starts the recorder, animates
 * the progress bar from zero to its maximum over recordingMaxDuration milliseconds, and schedules
 * an automatic stop after that same delay. Either the stop button or that timer stops the
 * recorder, fills the bar, cancels the pending timer and notifies the delegate. Detaching from the
 * window stops the recording without notifying.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.animations.ProgressBarAnimation;

/**
 * Part of the recording UI responsible for controlling the recording process itself: recording, progress and stop button.
 */
public class RecordingFrameLayout
	extends FrameLayout
	implements DialogFragmentRecordSound.ViewLoadedFromXml
{

	public interface IRecorder
	{
		public boolean isRecording();

		public void startRecording();

		public void stopRecording();
	}

	public interface RecordingViewDelegate
	{
		public void onRecordingFinished(RecordingFrameLayout view);
	}

	private ViewGroup parentView;
	private RecordingViewDelegate delegate;

	/**
	 * Milliseconds. The value is read only when recording starts, so a change made after attaching
	 * does not affect the running recording.
	 */
	private int recordingMaxDuration = 5000;

	/**
	 * Bound to the main looper so the timed stop runs on the UI thread, where the progress bar is
	 * touched.
	 */
	private Handler recordingStopHandler = new Handler(Looper.getMainLooper());

	private IRecorder recorder;

	private ProgressBar recordingProgress;

	private OnClickListener stopRecordingOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			RecordingFrameLayout.this.stopRecording(true);
		}
	};

	/**
	 * Leaves the recorder and delegate null. onAttachedToWindow calls the recorder
	 * unconditionally, so a recorder is required before this view reaches a window.
	 */
	public RecordingFrameLayout(Context contextOfOwner)
	{
		super(contextOfOwner);
		this.initialize();
	}

	public RecordingFrameLayout(Context contextOfOwner, IRecorder recorder, RecordingViewDelegate delegate)
	{
		super(contextOfOwner);

		this.delegate = delegate;
		this.recorder = recorder;

		this.initialize();
	}

	/**
	 * Serves as both the animation length and the timer delay. For example, 3000 fills the bar
	 * over three seconds and stops the recording at three seconds.
	 */
	public void setRecordingMaxDuration(int maxDuration)
	{
		this.recordingMaxDuration = maxDuration;
	}


	//====================================================================
	// Public methods.
	//====================================================================

	@Override
	public void addToParentView(ViewGroup parent)
	{
		this.parentView = parent;
		// If the parent is already in a window, this add triggers onAttachedToWindow and so starts
		// recording.
		this.parentView.addView(this, this.getExpectedLayoutParams());
	}

	@Override
	public void removeFromParentView()
	{
		this.parentView.removeView(this);
		this.parentView = null;
	}

	//====================================================================
	// Event handlers.
	//====================================================================

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		this.startRecording();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		// Passing false means that removing the view does not report a finished recording.
		this.stopRecording(false);
		super.onDetachedFromWindow();
	}

	//====================================================================
	// Private methods.
	//====================================================================

	private FrameLayout.LayoutParams getExpectedLayoutParams()
	{
		FrameLayout.LayoutParams layoutParams =
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;

		int margins = this.getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);

		layoutParams.setMargins(margins, margins, margins, margins);

		return layoutParams;
	}

	private void initialize()
	{
		inflate(this.getContext(), R.layout.vr_recording_view, this);

		// UI Elements.
		this.recordingProgress = (ProgressBar) this.findViewById(R.id.rounded_progress);

		// Button.
		this.findViewById(R.id.button_stop_recording).setOnClickListener(this.stopRecordingOnClickListener);
	}

	private void startRecording()
	{
		this.recorder.startRecording();

		// Start the animation.
		ProgressBarAnimation pa = new ProgressBarAnimation(recordingProgress, 0, recordingProgress.getMax(), this.recordingMaxDuration);
		recordingProgress.startAnimation(pa);

		this.recordingStopHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				RecordingFrameLayout.this.stopRecording(true);
			}
		}, this.recordingMaxDuration);
	}

	private void stopRecording(boolean shouldNotify)
	{
		this.recorder.stopRecording();

		// Stop the animation.
		this.recordingProgress.clearAnimation();
		// Clearing the animation first halts the running fill. Setting the maximum then shows a
		// full bar even after an early stop.
		this.recordingProgress.setProgress(this.recordingProgress.getMax());

		// The null token removes every pending callback on this handler, which includes the timed
		// stop, so it cannot fire after a manual stop.
		this.recordingStopHandler.removeCallbacksAndMessages(null);

		if (shouldNotify)
		{
			// The delegate must be non-null whenever a stop notifies.
			this.delegate.onRecordingFinished(this);
		}
	}
}
