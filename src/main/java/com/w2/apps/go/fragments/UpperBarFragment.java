/*
 * Shows a top bar with a label, a drawer menu icon, a robot toggle slot and optional back/forward
 * arrows that move through a WebView's history. The label and arrow visibility travel in the
 * arguments bundle for onCreateView to read, while the WebView is held in a plain field set by
 * newInstance. Each arrow image switches between active and inactive drawables according to
 * canGoBack and canGoForward, refreshed when the view is set up and after each tap.
 * setButtonsVisibility applies at once if the arrows exist and otherwise stores the value for
 * onCreateView.
 */
package com.w2.apps.go.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.w2.apps.go.R;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.views.RobotManagementToggleFragment;

public class UpperBarFragment extends Fragment {

    private static final String ARG_LABEL_STRING = "arg_label_string";

    private static final String ARG_VISIBILITY_INT = "arg_visibility_int";

    private View mRootView;

    private TextView mLabelView;

    private String mLabel;

    private ImageView mBackArrow;

    private ImageView mForwardArrow;

    private WebView mWebView;

    private ImageView mMenuIcon;

    /**
     * Defaults to VISIBLE and is replaced in onCreateView by the argument value, which also
     * defaults to VISIBLE.
     */
    private int requiredVisibility = View.VISIBLE;

    /**
     * This overload stores no visibility, so the arrows fall back to VISIBLE.
     */
    public static UpperBarFragment newInstance(String label, WebView webView) {
        UpperBarFragment fragment = new UpperBarFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LABEL_STRING, label);
        fragment.setArguments(args);
        // The WebView is set on the instance, not in the arguments, so it is null on an instance
        // built by the empty constructor alone, and the arrows then get no images or listeners.
        fragment.mWebView = webView;
        return fragment;
    }

    public static UpperBarFragment newInstance(String label,
                                               WebView webView,
                                               int visibility) {
        UpperBarFragment fragment = new UpperBarFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LABEL_STRING, label);
        args.putInt(ARG_VISIBILITY_INT, visibility);
        fragment.setArguments(args);
        fragment.mWebView = webView;
        return fragment;
    }

    public UpperBarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_upper_bar, container, false);
        // Falls back to an empty label when the argument is missing.
        mLabel = getArguments().getString(ARG_LABEL_STRING, "");
        requiredVisibility = getArguments().getInt(ARG_VISIBILITY_INT, View.VISIBLE);
        setupBarControls();
        showToggleControl();
        setUpWebView();
        return mRootView;
    }

    private void setUpWebView() {
        // Visibility is set on each arrow's parent container, not on the image itself.
        mBackArrow = (ImageView) mRootView.findViewById(R.id.web_back_arrow);
        mForwardArrow = (ImageView) mRootView.findViewById(R.id.web_forward_arrow);
        ((View) mBackArrow.getParent()).setVisibility(requiredVisibility);
        ((View) mForwardArrow.getParent()).setVisibility(requiredVisibility);
        setWebViewNavigationArrows(mWebView);
    }

    private void setupBarControls() {
        mLabelView = (TextView) mRootView.findViewById(R.id.section_label);
        mLabelView.setText(mLabel);
        Helper.setTypeFace("fonts/bariol_bold2.otf", mLabelView, getActivity());
        // The menu container is made visible on every new view, which undoes an earlier
        // removeMenuAndToggleButtons.
        mMenuIcon = (ImageView) mRootView.findViewById(R.id.menu_icon);
        ((View) mMenuIcon.getParent()).setVisibility(View.VISIBLE);
        final DrawerLayout mDrawerLayout =
                (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);

        mMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    private void showToggleControl() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.toggle_container, new RobotManagementToggleFragment())
                .commit();
    }

    /**
     * Puts ClosePageFragment in the toggle slot and makes the menu container INVISIBLE, so it
     * keeps its space in the layout. The view must already exist, since mMenuIcon is set in
     * onCreateView.
     */
    public void removeMenuAndToggleButtons() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.toggle_container, new ClosePageFragment())
                .commit();
        ((View) mMenuIcon.getParent()).setVisibility(View.INVISIBLE);
    }

    public void changeBarLabel(String newLabel) {
        mLabelView.setText(newLabel);
    }

    private void setWebViewNavigationArrows(final WebView webView) {
        if (webView != null) {
            setNavArrowResources(webView);
            setNavArrowOnClickListeners(webView);
        }
    }

    private void setNavArrowOnClickListeners(final WebView webView) {
        mBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap with no history in that direction does nothing, and the image is left as
                // it is.
                if (webView.canGoBack()) {
                    webView.goBack();
                    setNavArrowResources(webView);
                }
            }
        });
        mForwardArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoForward()) {
                    webView.goForward();
                    setNavArrowResources(webView);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        WWUtil.unbindDrawables(mRootView);
    }

    /**
     * Example: GONE before the view exists goes to both the field and the arguments. onCreateView
     * reloads the field from the arguments, so the arguments copy is the one that counts.
     */
    public void setButtonsVisibility(int visibility) {
        if (mBackArrow != null && mForwardArrow != null) {
            ((View) mBackArrow.getParent()).setVisibility(visibility);
            ((View) mForwardArrow.getParent()).setVisibility(visibility);
        } else {
            requiredVisibility = visibility;
            getArguments().putInt(ARG_VISIBILITY_INT, visibility);
        }
    }

    /**
     * Needs the arrow views from setUpWebView; a null mBackArrow or mForwardArrow would throw.
     */
    public void setNavArrowResources(WebView webView) {
        if (webView.canGoBack()) {
            mBackArrow.setImageResource(R.drawable.asset_web_back_button);
        } else {
            mBackArrow.setImageResource(R.drawable.asset_web_back_button_inactive);
        }
        if (webView.canGoForward()) {
            mForwardArrow.setImageResource(R.drawable.asset_web_forward_button);
        } else {
            mForwardArrow.setImageResource(R.drawable.asset_web_forward_button_inactive);
        }
    }
}
