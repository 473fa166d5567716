/*
 * One-button notice dialog. It fills the title, message and yes button from localized strings. A
 * tap on yes dismisses the dialog and then runs the click listener given to the constructor, if
 * there is one.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;

public class NotificationDialogFragment extends ChromeBaseDialogFragment
{
	private View.OnClickListener _listener = null;
	
	public NotificationDialogFragment() {
		super();
		// re-created by the framework from saved state, without its listener
	}
	
	public NotificationDialogFragment(View.OnClickListener onOk) {
		this._listener = onOk;
	}
	
	@Override
	protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.dialogfragment_notification, container);
		Button buttonTextView = (Button) view.findViewById(R.id.dialog_yes);
		LocaManager.getInstance().setViewText(getActivity(), buttonTextView, R.string.dialog_yes);
		TextView messageTextView = (TextView) view.findViewById(R.id.message);
		LocaManager.getInstance().setViewText(getActivity(), messageTextView, R.string.notif_dialog_message);
		TextView titleTextView = (TextView) view.findViewById(R.id.title);
		LocaManager.getInstance().setViewText(getActivity(), titleTextView, R.string.notif_dialog_title);
		
		// Asks the dialog window for no title bar, so only the inflated layout shows.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// listen to click Event of "Yes button"
		Button okButton = (Button) view.findViewById(R.id.dialog_yes);
		okButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				NotificationDialogFragment.this.dismiss();
				// With the no-argument constructor the listener stays null, and the tap only
				// dismisses the dialog.
				if (_listener != null)
					_listener.onClick(v);
			}
		});
		
		return view;
	}

}
