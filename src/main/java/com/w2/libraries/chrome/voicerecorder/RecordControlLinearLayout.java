package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;

/**
 * Part of the recording UI responsible for controlling the life of an audio clip after a recording process: returns the opportunity to rerecord, play the recorded clip or transfer it.
 */
public class RecordControlLinearLayout
	extends LinearLayout
	implements DialogFragmentRecordSound.ViewLoadedFromXml
{

	//====================================================================
	// Constants.
	//====================================================================

	private static final int ANIMATION_DURATION_RESIZE = 500;

	//====================================================================
	// Members.
	//====================================================================

	/** Interface to deal with the events coming from this container. */
	private RecordControlViewDelegate delegate;

	/** The button that starts the transfer. */
	private ImageView transferButton;

	/** Hold reference to the parent view. */
	private ViewGroup parentView;

	/** Defines if the button is enabled or not. */
	private boolean isTransferButtonEnabled;

	//====================================================================
	// Listeners.
	//====================================================================

	private OnClickListener reRecordOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// Assumes a delegate was passed to the constructor; the single-argument constructor
			// leaves it null.
			RecordControlLinearLayout.this.delegate.onRecordButtonClick(RecordControlLinearLayout.this);
		}
	};

	private OnClickListener playOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			RecordControlLinearLayout.this.delegate.onPlayButtonClick(RecordControlLinearLayout.this);
		}
	};

	private OnClickListener transferOnClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// A disabled transfer button still receives clicks; only this flag decides whether the
			// delegate hears of them. The flag is false unless the three-argument constructor set
			// it, so transfer is otherwise never reported.
			if (RecordControlLinearLayout.this.isTransferButtonEnabled)
				RecordControlLinearLayout.this.delegate.onTransferClick(RecordControlLinearLayout.this);
		}
	};

	//====================================================================
	// Constructors.
	//====================================================================

	public RecordControlLinearLayout(Context context, RecordControlViewDelegate delegate)
	{
		super(context);
		this.delegate = delegate;
		this.initialize();
	}

	/**
	 * Only this constructor can enable the transfer button; the flag cannot be changed after
	 * construction.
	 */
	public RecordControlLinearLayout(Context context, RecordControlViewDelegate delegate,
		boolean isTransferButtonEnabled)
	{
		super(context);
		this.delegate = delegate;
		this.isTransferButtonEnabled = isTransferButtonEnabled;
		this.initialize();
	}

	/**
	 * Leaves the delegate null and the transfer button disabled.
	 */
	public RecordControlLinearLayout(Context contextOfOwner)
	{
		super(contextOfOwner);
		this.initialize();
	}

	//====================================================================
	// Public methods.
	//====================================================================

	@Override
	public void addToParentView(ViewGroup parent)
	{
		// Kept so removeFromParentView detaches from the same parent; that method assumes
		// addToParentView ran first.
		this.parentView = parent;

		FrameLayout.LayoutParams layoutParams =
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER;

		int margins = this.getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);

		layoutParams.setMargins(margins, margins, margins, margins);

		this.parentView.addView(this, layoutParams);
	}

	@Override
	public void removeFromParentView()
	{
		this.parentView.removeView(this);
		this.parentView = null;
	}

	@Override
	protected void onAttachedToWindow()
	{
		// The enabled look is applied only on attach. A disabled button keeps the alpha and
		// padding given in the layout XML.
		super.onAttachedToWindow();
		// If the Transfer Button is Enabled, set the Alpha and the padding.
		if (this.isTransferButtonEnabled)
		{
			// The padding reuses record_sound_progress_margin, the same dimension used for this
			// panel's outer margins.
			this.transferButton.setAlpha(1.0f);

			// Get the padding.
			final int padding = getResources().getDimensionPixelSize(R.dimen.record_sound_progress_margin);

			// Apply the padding.
			this.transferButton.setPadding(padding, padding, padding, padding);
		}
	}

	//====================================================================
	// Private methods.
	//====================================================================

	/** Configure the behavior of this view. */
	private void initialize()
	{
		// Apply the view.
		inflate(this.getContext(), R.layout.vr_record_control_view, this);

		// Define that the widgets will be one list.
		this.setOrientation(LinearLayout.HORIZONTAL);

		// Position: Start.
		this.findViewById(R.id.button_rerecord).setOnClickListener(this.reRecordOnClickListener);
		// Position: Middle.
		this.findViewById(R.id.button_play).setOnClickListener(this.playOnClickListener);
		// Position: End.
		this.transferButton = (ImageView) this.findViewById(R.id.button_done);
		// The transfer button uses the id button_done, the same id name the done-recording layout
		// uses for its accept button.
		this.transferButton.setOnClickListener(this.transferOnClickListener);
	}

	//====================================================================
	// Interfaces.
	//====================================================================

	/**
	 * An interface containing the required methods the delegation mechanism controlling the record control UI.
	 */
	public interface RecordControlViewDelegate
	{
		public void onRecordButtonClick(RecordControlLinearLayout view);

		public void onPlayButtonClick(RecordControlLinearLayout view);

		public void onTransferClick(RecordControlLinearLayout view);
	}
}
