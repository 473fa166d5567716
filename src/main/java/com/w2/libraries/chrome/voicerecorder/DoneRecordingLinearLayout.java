/*
 * A horizontal row of rerecord, play and done buttons, inflated from a layout, that forwards each
 * click to a delegate along with this view. A click is ignored when no delegate was given.
 * addToParentView places the view centered in the given parent with equal margins on all sides and
 * stores that parent. removeFromParentView detaches the view using the stored parent, so it needs
 * a prior addToParentView.
 */
package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;

/**
 * Part of the recording UI responsible for controlling the life of an audio clip after a recording process: returns the opportunity to rerecord, play the recorded clip or accept it as the final
 * one.
 */
public class DoneRecordingLinearLayout
	extends LinearLayout
	implements DialogFragmentRecordSound.ViewLoadedFromXml
{

	/* PRIVATE FIELDS */
	private DoneRecordingViewDelegate delegate;
	/**
	 * Set by addToParentView and cleared by removeFromParentView, so it is non-null only while
	 * this view is placed.
	 */
	private ViewGroup parentView;

	private OnClickListener reRecordOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The one-argument constructor leaves the delegate null, so a click then does nothing
			// instead of throwing.
			if (DoneRecordingLinearLayout.this.delegate != null)
				DoneRecordingLinearLayout.this.delegate.onReRecordButtonClick(DoneRecordingLinearLayout.this);
		}
	};

	private OnClickListener playOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (DoneRecordingLinearLayout.this.delegate != null)
				DoneRecordingLinearLayout.this.delegate.onPlayButtonClick(DoneRecordingLinearLayout.this);
		}
	};

	private OnClickListener doneOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			if (DoneRecordingLinearLayout.this.delegate != null)
				DoneRecordingLinearLayout.this.delegate.onDoneButtonClick(DoneRecordingLinearLayout.this);
		}
	};

	/* PUBLIC METHODS AND CONSTRUCTORS */
	public DoneRecordingLinearLayout(Context context, DoneRecordingViewDelegate delegate)
	{
		super(context);
		this.delegate = delegate;
		this.initialize();
	}

	/**
	 * The delegate stays null here, so the buttons are wired but their clicks are ignored.
	 */
	public DoneRecordingLinearLayout(Context contextOfOwner)
	{
		super(contextOfOwner);
		this.initialize();
	}

	@Override
	public void addToParentView(ViewGroup parent)
	{
		this.parentView = parent;

		// The width wraps the buttons, the height fills the parent, and the row is centered. The
		// same margin from the dimension resource goes on all four sides.
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;

		int margins = this.getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);

		layoutParams.setMargins(margins, margins, margins, margins);

		this.parentView.addView(this, layoutParams);
	}

	@Override
	public void removeFromParentView()
	{
		this.parentView.removeView(this);
		// Clearing the parent lets the view be added again later. A second remove without an add
		// in between would dereference null.
		this.parentView = null;
	}

	/* PRIVATE METHODS */
	private void initialize()
	{
		// With this view as the root, the layout's children attach directly to this LinearLayout,
		// so the findViewById calls below find the buttons. Inflation must therefore come before
		// the listeners are wired.
		inflate(this.getContext(), R.layout.vr_done_recording, this);
		this.setOrientation(LinearLayout.HORIZONTAL);

		this.findViewById(R.id.button_rerecord).setOnClickListener(this.reRecordOnClickListener);
		this.findViewById(R.id.button_play).setOnClickListener(this.playOnClickListener);
		this.findViewById(R.id.button_done).setOnClickListener(this.doneOnClickListener);
	}

	/**
	 * An interface containing the required methods the delegation mechanism controlling the done-recording UI.
	 */
	public interface DoneRecordingViewDelegate
	{
		public void onReRecordButtonClick(DoneRecordingLinearLayout view);
		public void onPlayButtonClick(DoneRecordingLinearLayout view);
		public void onDoneButtonClick(DoneRecordingLinearLayout view);
	}

}
