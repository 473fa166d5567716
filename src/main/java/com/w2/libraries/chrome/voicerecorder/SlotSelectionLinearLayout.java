package com.w2.libraries.chrome.voicerecorder;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.views.LabeledImageView;

/**
 * This class contains the slots which can be selected during the sound creation process.
 */
public class SlotSelectionLinearLayout
	extends LinearLayout
	implements DialogFragmentRecordSound.ViewLoadedFromXml
{
	//====================================================================
	// Members.
	//====================================================================

	/** Receives the slot selection events. */
	private SlotSelectionDelegate delegate;

	/** Contains the layout which will hold the round. */
	private FrameLayout contentView;

	/** Image view applying the round. */
	private ImageView roundImageView;

	/** Variable that will limit the click events of the several slots. */
	private boolean isEnabled = true;

	/** Hold the selected image if that is the case. */
	private ImageView selectedImageView;

	// Hold the reference to the parent layout.
	private ViewGroup parentView;

	/**
	 * When one of the slots of the view is clicked, the roundImageView will be aligned to it.
	 */
	private OnClickListener onSlotClickListener = new OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			// Only react while the slots are enabled.
			if (SlotSelectionLinearLayout.this.isEnabled)
			{
				// The slot index comes from the view's tag, which must be a String holding a
				// decimal integer; otherwise parseInt throws.
				int slot = Integer.parseInt((String) v.getTag());

				// Aligning the slot animation to the clicked slot.
				FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(v.getWidth(), v.getHeight());

				// Get the parameters for the offsets.
				final int slotOffsetY = (int) getResources().getDimension(R.dimen.slot_border_offset_y);
				// The offsets shift the ring up and left, and slot_border_extension grows it, so
				// it frames the slot. For example, an 80×80 slot with offset 4 and extension 8
				// gives an 88×88 ring reaching 4 px past each edge.
				final int slotOffsetX = (int) getResources().getDimension(R.dimen.slot_border_offset_x);

				// Apply the offset.
				layoutParams.topMargin = getRelativeTop(v, contentView) - slotOffsetY;
				// Positions are measured relative to contentView because the ring is added to
				// contentView, not to the slot's own parent.
				layoutParams.leftMargin = getRelativeLeft(v, contentView) - slotOffsetX;

				// Add extension to the square.
				layoutParams.width +=
					(int) getResources().getDimension(R.dimen.slot_border_extension);
				layoutParams.height +=
					(int) getResources().getDimension(R.dimen.slot_border_extension);

				// If in case the round image is already in the view hierarchy, we need to clean it up.
				if (roundImageView.getParent() != null)
				{
					// A view can have only one parent; adding the ring again without removing it
					// first would throw.
					contentView.removeView(roundImageView);
				}

				// Check to see if the type of the view is the same.
				ImageView slotImage = null;

				// Only LabeledImageView slots copy their scale type to the ring and become the
				// selected image.
				if (v instanceof LabeledImageView)
				{
					slotImage = ((LabeledImageView) v).getBackgroundImageView();
					roundImageView.setScaleType(slotImage.getScaleType());

					// Save the selected.
					selectedImageView = slotImage;
				}
				// Add the view to the frame.
				contentView.addView(roundImageView, layoutParams);

				// Notify the delegate.
				if (delegate != null)
				{
					// The cast holds because setupOnClickForImageViewsInView attaches this
					// listener only to LabeledImageViews.
					delegate.onSlotSelected(SlotSelectionLinearLayout.this, slot, (LabeledImageView) v);
				}
			}
		}
	};

	//====================================================================
	// Constructor & Initialization Methods.
	//====================================================================
	public SlotSelectionLinearLayout(Context context, SlotSelectionDelegate delegate)
	{
		super(context);
		this.delegate = delegate;
		this.initialize();
	}

	public SlotSelectionLinearLayout(Context contextOfOwner)
	{
		super(contextOfOwner);
		this.initialize();
	}

	private FrameLayout.LayoutParams getExpectedLayoutParams()
	{
		FrameLayout.LayoutParams layoutParams =
			new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		// Get the margins.
		int margin = getResources().getDimensionPixelSize(R.dimen.slot_view_side_gap);

		// Apply a small margin above and below, so the selection will not be cut.
		int pixelInDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());

		// Apply to the layout.
		layoutParams.setMargins(margin, pixelInDp, margin, pixelInDp);

		return layoutParams;
	}

	//====================================================================
	// Interface Implementation.
	//====================================================================

	@Override
	public void addToParentView(ViewGroup parent)
	{
		this.parentView = parent;
		this.parentView.addView(this, this.getExpectedLayoutParams());
	}

	@Override
	public void removeFromParentView()
	{
		this.parentView.removeView(this);
		this.parentView.removeView(this.roundImageView);
		this.parentView = null;
	}

	//====================================================================
	// Super Class Overrides.
	//====================================================================

	/** {@inheritDoc} */
	@Override
	public void setEnabled(boolean enabled)
	{
		// Does not call super, so the View's own enabled state is unchanged; only slot clicks and
		// the 0.6 dimming are affected.
		this.isEnabled = enabled;
		this.setImageViewAlpha(this, this.isEnabled ? 1.0f : 0.6f);
	}

	/**
	 * First method to be called, the config for the object will setup inside here.
	 */
	private void initialize()
	{
		// Add the view from the XML in this class.
		inflate(this.getContext(), R.layout.vr_slot_selection_view, this);

		// Insert the image view on top of the slots.
		this.roundImageView = new ImageView(getContext());
		this.roundImageView.setImageDrawable(this.getResources().getDrawable(R.drawable.vr_slot_selection_image));

		// Connect to the content of the frame layout.
		this.contentView = (FrameLayout) this.findViewById(R.id.contentview);

		// The slots are LabeledImageViews, so a loop is needed to add on click to them all.
		this.setupOnClickForImageViewsInView(this, this.onSlotClickListener);

		// Enable the orientation on Linear Layout.
		this.setOrientation(LinearLayout.HORIZONTAL);
	}

	//====================================================================
	// Private Methods.
	//====================================================================

	/**
	 * Add on click listener to a group of views.
	 *
	 * @param rootView
	 *            The parent view.
	 * @param onClickListener
	 *            The on click listener for the children.
	 */
	private void setupOnClickForImageViewsInView(ViewGroup rootView, OnClickListener onClickListener)
	{
		// Walks the whole subtree, so slots nested at any depth get the listener.
		for (int i = 0; i < rootView.getChildCount(); i++)
		{
			View v = rootView.getChildAt(i);

			if (v instanceof LabeledImageView)
			{

				v.setOnClickListener(onClickListener);
			}
			else if (v instanceof ViewGroup)
			{
				setupOnClickForImageViewsInView((ViewGroup) v, onClickListener);
			}
		}
	}

	/**
	 * Change the alpha in all the direct image children, except for the selected one.
	 * @param xmlView The main view.
	 * @param alpha The factor to be applied.
	 */
	private void setImageViewAlpha(ViewGroup xmlView, float alpha)
	{
		// Only direct children of the given group are changed; image views nested deeper keep
		// their alpha.
		for (int i = 0; i < xmlView.getChildCount(); i++)
		{
			View v = xmlView.getChildAt(i);

			if (v instanceof ImageView && !v.equals(this.selectedImageView))
			{

				v.setAlpha(alpha);
			}
		}
	}

	/** Calculates the X position of the view relative to the container. */
	private int getRelativeLeft(View myView, View containerView)
	{
		// myView must lie inside containerView; the recursion sums each ancestor's left offset
		// until it reaches it. For example, a slot at left 20 inside a row at left 30 gives 50.
		if (myView.getParent() == containerView)
			return myView.getLeft();
		else
			return myView.getLeft() + getRelativeLeft((View) myView.getParent(), containerView);
	}

	/** Calculates the Y position of the view relative to the container. */
	private int getRelativeTop(View myView, View containerView)
	{
		// Same walk as getRelativeLeft, summing top offsets; myView must lie inside containerView.
		if (myView.getParent() == containerView)
			return myView.getTop();
		else
			return myView.getTop() + getRelativeTop((View) myView.getParent(), containerView);
	}

	//====================================================================
	// Interfaces.
	//====================================================================

	/**
	 * An interface containing the required methods the delegation mechanism controlling the slot selection UI.
	 */
	public interface SlotSelectionDelegate
	{
		/**
		 * This callback should know what a slot is selected, in order to make available the selected LabeledImageView for the app.
		 *
		 * @param contentView
		 *            The current view.
		 * @param slot
		 *            The slot index.
		 * @param labeledImageView
		 *            The selected slot.
		 */
		void onSlotSelected(SlotSelectionLinearLayout contentView, int slot, LabeledImageView labeledImageView);
	}

}
