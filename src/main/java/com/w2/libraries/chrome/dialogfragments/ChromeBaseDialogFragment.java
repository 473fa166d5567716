/*
 * Base for dialog fragments shown in the chrome area. It keeps one static list of such dialogs
 * that have started and not yet closed. It posts ChromeOpened on the bus when that list goes from
 * empty to one entry, and ChromeClosed when it returns to empty. Start adds the fragment, while
 * cancel, dismiss and stop remove it. Subclasses build the view through onConfigureView. The base
 * then copies the activity's system UI flags onto the dialog window and appends a small version
 * label.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.w2.libraries.chrome.events.ChromeClosed;
import com.w2.libraries.chrome.events.ChromeOpened;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.flurry.WWApplication;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;

/**
 * This class should be base class for all WW graphical element
 * having possibility to be shown in the "Chrome" area (eg. being triggered from ChromeMenu or toolbar)
 *
 */
public abstract class ChromeBaseDialogFragment extends DialogFragment
{
	private static final String TAG = "ChromeBaseDialogFragment";

	/**
	 * Shared by every subclass instance. Each open dialog appears in it at most once, which the
	 * contains checks in onStart and sendChromeClosedMessage keep true.
	 */
	private static ArrayList<ChromeBaseDialogFragment>_sChromeDialogsCurrentlyOpen = new ArrayList<ChromeBaseDialogFragment>();

	private DialogInterface.OnDismissListener _onDismissListener;
	private DialogInterface.OnCancelListener _onCancelListener;
	private TextView _versionLabelTextView = null;
	
	public void setOnDismissListener(DialogInterface.OnDismissListener listener){_onDismissListener = listener;}
	public void setOnCancelListener(DialogInterface.OnCancelListener listener){_onCancelListener = listener;}
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		if (_onCancelListener != null)_onCancelListener.onCancel(dialog);
		sendChromeClosedMessage();
		super.onCancel(dialog);
	}

	@Override
	public void onDismiss(DialogInterface dialog) 
	{
		if (_onDismissListener != null)_onDismissListener.onDismiss(dialog);
		sendChromeClosedMessage();
		super.onDismiss(dialog);
	}

	@Override
	public void onStop()
	{
		// Stopping closes the dialog without saving state, so it does not outlive the stop, and it
		// removes the fragment from the open list.
		this.dismissAllowingStateLoss();
		this.sendChromeClosedMessage();
		super.onStop();
	}

	private void sendChromeClosedMessage()
	{
		// Cancel, dismiss and stop can all run for one close. The contains check makes the later
		// calls do nothing, so ChromeClosed is posted once, when the last open dialog leaves.
		if (_sChromeDialogsCurrentlyOpen.contains(this))
		{
			_sChromeDialogsCurrentlyOpen.remove(this);
			if (_sChromeDialogsCurrentlyOpen.size() == 0)
			{
				WWEventBus.getInstance().post(new ChromeClosed());
				LoggingHelper.i(TAG, "Chrome is closed");
			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// A restarted dialog that is still listed adds and posts nothing. Example: with one dialog
		// open, starting a second makes the size 2, so no ChromeOpened is posted, although the log
		// line is still written.
		if (!_sChromeDialogsCurrentlyOpen.contains(this))
		{
			_sChromeDialogsCurrentlyOpen.add(this);
			if (_sChromeDialogsCurrentlyOpen.size() == 1)
			{
				WWEventBus.getInstance().post(new ChromeOpened());
			}

			LoggingHelper.i(TAG, "Chrome is opened");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View result = onConfigureView(inflater, container,savedInstanceState);
		// not focusable until shown, so the system UI visibility is kept
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// Mirrors the activity's current system UI visibility so showing the dialog leaves the
		// bars as they are. Once the dialog is shown, the listener clears the not-focusable flag
		// and pushes the new window attributes through the WindowManager so the dialog can take
		// input.
		getDialog().getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
		getDialog().setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface arg0)
			{
				if (ChromeBaseDialogFragment.this.getDialog() != null) 
				{
				    ChromeBaseDialogFragment.this.getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
					WindowManager wm = (WindowManager)ChromeBaseDialogFragment.this.getActivity().getSystemService(Context.WINDOW_SERVICE);
					wm.updateViewLayout(ChromeBaseDialogFragment.this.getDialog().getWindow().getDecorView(), ChromeBaseDialogFragment.this.getDialog().getWindow().getAttributes());
				   }					
			}
		});									
		
		// Falls back to the framework's default view if the subclass returns none; the label step
		// skips a null result.
		if (result == null) result = super.onCreateView(inflater, container,savedInstanceState);
		this._addVersionLabelIfNeeded((ViewGroup) result);
		
		return result;
	}
	
	protected abstract View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);
	
	private void _addVersionLabelIfNeeded(ViewGroup viewGroup)
	{
		// Adds a label only when there is a container and no label of ours is already inside it,
		// so repeated view creation does not stack labels. Example: version 2.0 and build 17 give
		// "v2.0 (17)  ".
		if (viewGroup != null && (_versionLabelTextView == null || _versionLabelTextView.getParent() != viewGroup))
		{
			_versionLabelTextView = new TextView(this.getActivity());
			_versionLabelTextView.setText(String.format("v%s (%s)  ", WWApplication.getAppVersionString(getActivity()), WWApplication.getAppBuildString(getActivity())));
			
			_versionLabelTextView.setTextColor(Color.WHITE);
			_versionLabelTextView.setTextSize(10);
			
			ViewGroup.LayoutParams layoutParams = _versionLabelTextView.getLayoutParams();
			// A newly created TextView has no layout params yet. Here they are chosen to pin the
			// label bottom-right in frame and relative layouts; other containers get plain
			// wrap-content params.
			if (layoutParams == null)
			{
				if (viewGroup instanceof FrameLayout) 
				{
					layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((FrameLayout.LayoutParams)layoutParams).gravity = Gravity.BOTTOM | Gravity.RIGHT;
				} 
				else if (viewGroup instanceof RelativeLayout) 
				{
					layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					((RelativeLayout.LayoutParams)layoutParams).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					((RelativeLayout.LayoutParams)layoutParams).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				}
				else 
				{
					layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				_versionLabelTextView.setLayoutParams(layoutParams);
			}
			
			_versionLabelTextView.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
			
			viewGroup.addView(_versionLabelTextView);
		}
	}
}
