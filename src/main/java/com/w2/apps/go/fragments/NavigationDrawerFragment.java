/*
 * Builds the drawer's menu list from two parallel resource arrays and reports taps to the hosting
 * activity through NavigationDrawerCallbacks, which that activity must implement or the cast in
 * the click handler throws ClassCastException. onCreateView inflates and fills the list.
 * onActivityCreated then looks up the activity's DrawerLayout, which the click handler needs in
 * order to close the drawer. A drawer listener records in Preferences that the user has opened the
 * drawer, and until that flag is set the drawer opens itself on a fresh start.
 */
package com.w2.apps.go.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.w2.apps.go.R;
import com.w2.apps.go.adapters.NavigationMenuAdapter;
import com.w2.apps.go.settings.Preferences;
import com.w2.logging.LoggingHelper;

/**
 * The navigation drawer's list of screens. A tap closes the drawer and calls the activity back;
 * the drawer opens by itself until the user has opened it once.
 */
public class NavigationDrawerFragment extends Fragment {

    private static final String TAG = "NavigationDrawerFragment";
    /**
     * Image and label of an item share an index, which is also the position passed to the
     * callback, so both arrays must keep the same length and order.
     */
    private static final int[] MENU_IMAGES = { R.drawable.go_menu_rc, R.drawable.go_menu_story,
            R.drawable.go_menu_ideas, R.drawable.go_menu_apps, R.drawable.go_menu_about };
    private static final int[] MENU_LABELS = { R.string.title_section_control, R.string.title_section_story,
            R.string.menu_item_ideas, R.string.menu_item_apps, R.string.menu_item_about };

    /**
     * Found in the activity's layout in onActivityCreated, which runs after onCreateView has built
     * the list.
     */
    private DrawerLayout mDrawerLayout;

    /** Implemented by the activity that holds the drawer. */
    public static interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.nav_listview);
        listView.setAdapter(new NavigationMenuAdapter(getActivity(), MENU_IMAGES, MENU_LABELS));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LoggingHelper.d(TAG, "item %d tapped", position);
                mDrawerLayout.closeDrawer(Gravity.START);
                ((NavigationDrawerCallbacks) getActivity()).onNavigationDrawerItemSelected(position);
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mDrawerLayout = (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);
        mDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                Preferences.setIsUserLearnedDrawer(drawerView.getContext(), true);
            }
        });
        // Only on a fresh start, not when the fragment is restored from saved state, and only
        // while the learned flag is unset.
        if (savedInstanceState == null && !Preferences.getIsLearnedDrawer(getActivity())) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }
}
