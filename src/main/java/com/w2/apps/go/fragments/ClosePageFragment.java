/*
 * Shows a close button that, when tapped, swaps the host activity's R.id.container content for a
 * new AboutFragment. The activity's support fragment manager is used, so the host must provide
 * getSupportFragmentManager.
 */
package com.w2.apps.go.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.w2.apps.go.R;

public class ClosePageFragment extends Fragment {
	public ClosePageFragment() {
		//empty constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_close_page, container, false);
		setCloseButton(rootView);
		return rootView;
	}

	/**
	 * Set actions for close button
	 * @param rootView
	 */
	private void setCloseButton(View rootView) {
		ImageView close_btn = (ImageView) rootView.findViewById(R.id.close_button_image);
		close_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showAboutScreen();
			}

		});

	}

	 private void showAboutScreen() {
	  FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
	  // The section number 5 is stored in the fragment's arguments under "section_number".
	  AboutFragment aboutFrag = AboutFragment.newInstance(5);
	  // replace discards this fragment from the container, with no back stack entry added.
	  fragmentManager.beginTransaction().replace(R.id.container,
		aboutFrag).commit();
	 }
}
