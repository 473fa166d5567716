/*
 * Shows a fixed ideas web page in a WebView with JavaScript enabled, under an upper bar child
 * fragment that is handed the same WebView. A WebViewClient shows the progress bar while a page
 * loads. When loading finishes it hides the bar and asks the upper bar to refresh its navigation
 * arrows. On load errors it shows a short toast. When the fragment is destroyed, the WebView is
 * pointed at a blank page.
 */
package com.w2.apps.go.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.w2.apps.go.R;
import com.w2.logging.LoggingHelper;

public class PlayIdeasFragment extends Fragment {


    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String LOG_TAG = "AppFragment";
    /**
     * Loaded by showWebView each time the fragment's view is created.
     */
    private static final String URL_IDEAS = "https://www.robot-ideas.example/webview/android/ideas";

    WebView mWebView;
    private UpperBarFragment mUpperBarFragment;
    private ProgressBar mProgress;

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     *
     * @param sectionNumber section number
     * @return new instance of this fragment
     */
    public static PlayIdeasFragment newInstance(int sectionNumber) {
        PlayIdeasFragment fragment = new PlayIdeasFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Create the view hierarchy for this fragment based on XML markup
        View rootView = inflater.inflate(R.layout.fragment_play_ideas,
                container, false);
        // showWebView has to run first, because showUpperBar passes mWebView to the upper bar,
        // which would otherwise receive null.
        showWebView(rootView);
        showUpperBar();
        mProgress = (ProgressBar) rootView.findViewById(R.id.ideas_progressBar);
        return rootView;
    }

    private void showUpperBar() {
        mUpperBarFragment = UpperBarFragment.newInstance(getActivity().getResources().getString(R.string.menu_item_ideas), mWebView);
        // replace leaves a single upper bar in the frame even if the view is created again.
        if (mUpperBarFragment != null) {
            FragmentManager fragmentManager = getChildFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.upper_bar_frame, mUpperBarFragment)
                    .commit();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showWebView(View view) {
        mWebView = (WebView) view.findViewById(R.id.apps_webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                mProgress.setVisibility(View.VISIBLE);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                mProgress.setVisibility(View.GONE);
                // After each finished page, the upper bar's arrows are refreshed from the WebView.
                mUpperBarFragment.setNavArrowResources(mWebView);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error callback can arrive after the fragment is detached, when getActivity
                // returns null and no toast can be shown.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Unable to load the webpage!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        mWebView.loadUrl(URL_IDEAS);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDestroy() {
        LoggingHelper.d(LOG_TAG, "LifeCycle: onDestroy");
        super.onDestroy();
        // Loading about:blank replaces the current page, so its content stops once the fragment is
        // destroyed.
        mWebView.loadUrl("about:blank");
    }
}
