/*
 * Shows the About screen: version text, Terms of Service and Privacy Policy links, a
 * personalization control, and an in-page WebView that replaces those sections when a link is
 * opened. The fragment subscribes to the robot manager in onCreate and unsubscribes in onDestroy.
 * Each connect and disconnect event re-runs updateRobotsView, which switches the layout between
 * the no-robot and connected-robot forms. A link tap first runs an InetChecker held in a shared
 * field, and then either loads the page or shows a no-internet dialog. The upper bar child
 * fragment is given mWebView and is driven by the WebView client callbacks.
 */
package com.w2.apps.go.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.apps.go.InetChecker;
import com.w2.apps.go.R;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.flurry.WWApplication;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.views.PersonalizeRobotControl;
import com.w2.logging.LoggingHelper;

import java.util.List;

public class AboutFragment extends Fragment {

	/**
	 * Key under which newInstance stores the section number in the arguments.
	 */
	private static final String ARG_SECTION_NUMBER = "section_number";
	private WebView mWebView;
	private static String LOG_TAG = "AboutFragment";
	private UpperBarFragment mUpperBarFragment;
	private LinearLayout mTextFrame;
	private ProgressBar mProgress;
	private FrameLayout mPersonalizationControlFragmentFrame;
	/**
	 * At most one connectivity check is tracked; each link tap cancels the previous one before
	 * starting a new one.
	 */
	private InetChecker inetChecker;
	/**
	 * Looked up lazily in updateRobotsView on its first call.
	 */
	private ScrollView robotsScrollView;
	private FrameLayout bottomPanel;
	private View rootView;

	public static AboutFragment newInstance(int sectionNumber) {
		AboutFragment fragment = new AboutFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a field because updateRobotsView also runs from robot events after this method
		// returns.
		rootView = inflater.inflate(R.layout.fragment_about,
				container, false);
		mWebView = (WebView) rootView.findViewById(R.id.apps_webView);
		mTextFrame = (LinearLayout) rootView.findViewById(R.id.tos_pp_frame);
		mProgress = (ProgressBar) rootView.findViewById(R.id.about_progressBar);
		mPersonalizationControlFragmentFrame = (FrameLayout) rootView
				.findViewById(R.id.middle_frame);
		// Initial state: text links and personalization control shown, WebView hidden until a link
		// is opened.
		mTextFrame.setVisibility(View.VISIBLE);
		mWebView.setVisibility(View.GONE);
		mPersonalizationControlFragmentFrame.setVisibility(View.VISIBLE);
		// Must run after mWebView is looked up, since the upper bar is created with that WebView.
		showUpperBar();
		setUpTermsOfServiceSection(rootView);
		setUpPrivacyPolicySection(rootView);
		showPersonalizeRobotControl();
		setpackageVersion(rootView);
		// Applies the layout for the robots connected at creation time; later changes come through
		// the event methods.
		updateRobotsView();
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// register to receive robot disconnection and connection notification.
		try {
			// The cast to RobotManagerImpl is needed for subscribe; on APIException the error is
			// only logged and the fragment runs without robot events.
			RobotManagerImpl robotManager = (RobotManagerImpl) RobotManagerFactory
					.getRobotManager(getActivity());
			robotManager.subscribe(this);
		} catch (APIException e) {
			LoggingHelper.logException(e);
		}
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onDestroy() {
		// Pending connectivity checks are cancelled first, so a result cannot arrive after
		// destruction.
		cleanUpInternetChecker();
		// stop receiving robot notifications
		try {
			RobotManagerImpl robotManager = (RobotManagerImpl) RobotManagerFactory
					.getRobotManager(getActivity());
			robotManager.unsubscribe(this);
		} catch (APIException e) {
			LoggingHelper.logException(e);
		}
		super.onDestroy();
	}

	private void cleanUpInternetChecker() {
		// The field is cleared only when a cancel was issued; an already-cancelled checker stays
		// referenced until the next tap replaces it.
		if (inetChecker != null && !inetChecker.isCancelled()) {
			inetChecker.cancel(true);
			inetChecker = null;
		}
	}

	/**
	 * Delivered through the subscription made in onCreate, and it refreshes the layout for the new
	 * set of connected robots.
	 */
	public void onEventMainThread(RobotDisconnected robotDisconnected) {
		updateRobotsView();
	}

	public void onEventMainThread(RobotConnected robotConnected) {
		updateRobotsView();
	}

	/**
	 * Example: with zero robots, the scroll view is GONE, the lower frame is MATCH_PARENT with a
	 * top margin of upper_frame_height, and the root gets the about_lower_frame_background color.
	 * With one or more robots, the scroll view is VISIBLE, the lower frame gets the fixed
	 * about_bottm_frame_height with no top margin, and the root turns white.
	 */
	private void updateRobotsView() {

		if (robotsScrollView == null) {
			robotsScrollView = (ScrollView) rootView
					.findViewById(R.id.about_scroll_view);
		}

		if (bottomPanel == null) {
			bottomPanel = (FrameLayout) rootView.findViewById(R.id.lower_frame);
		}
		List<Robot> robots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());

		/**
		 * Height of Lower frame if a robot is connected = about_bottm_frame_height,
		 * else height of Lower frame = match_parent
		 */

		/**
		 * If no robot is connected the ScrollView is hidden, else it is
		 * visible
		 */
		int robotsScrollViewVisibilityRule = (robots.size() == 0) ? View.GONE
				: View.VISIBLE;
		// The height, margin and color choices all hang on the same robots.size() == 0 test as the
		// visibility rule.
		int lowerFrameHeight = (robots.size() == 0 ? ViewGroup.LayoutParams.MATCH_PARENT
				: getResources().getDimensionPixelSize(
						R.dimen.about_bottm_frame_height));

		/**
		 * passing top frame height which is Text bar's height
		 */
		int upperFrameHeight = (robots.size() == 0 ? (getResources()
				.getDimensionPixelSize(R.dimen.upper_frame_height)) : 0);

		/**
		 * Background color of the root view
		 */
		int colorCode = (robots.size() == 0 ? (getResources().getColor(
				R.color.about_lower_frame_background))
				: Color.WHITE);

		robotsScrollView.setVisibility(robotsScrollViewVisibilityRule);

		/**
		 * Apply height and top margin to bottom frame
		 */

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) bottomPanel
				.getLayoutParams();
		// The existing params object of the bottom panel is changed in place.
		layoutParams.height = lowerFrameHeight;
		layoutParams.setMargins(0, upperFrameHeight, 0, 0);

		/**
		 * apply background color
		 */
		if (rootView != null) {

			rootView.setBackgroundColor(colorCode);
		}
	}

	private void setpackageVersion(View view) {
		Activity activity = getActivity();
		// For example, an app version string "1.4" gives "Go Version: 1.4".
		String finalVersion = String.format("Go Version: %s",
				WWApplication.getAppVersionString(activity));
		TextView version_text = ((TextView) view.findViewById(R.id.version));
		version_text.setText(finalVersion);
		// The font is loaded from the given asset path.
		Helper.setTypeFace("fonts/bariol_regular.ttf", version_text, activity);
	}

	private void setUpPrivacyPolicySection(View view) {
		TextView privacy_policy_view = (TextView) view
				.findViewById(R.id.privacy_policy);
		Helper.setTypeFace("fonts/bariol_regular.ttf", privacy_policy_view,
				getActivity());

		privacy_policy_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancelling first means that only the latest tap's result can open a page.
				cleanUpInternetChecker();
				inetChecker = new InetChecker() {
					protected void onPostExecute(Boolean result) {
						// true opens the Privacy Policy page in the WebView; false shows the
						// no-internet dialog.
						if (result) {
							initiateLoadingWebView(
									getString(R.string.privacy_policy),
									getString(R.string.url_privacy_policy));
						} else {
							WWUtil.showNoInternetDialog(getActivity());
						}
					};
				};
				// The activity is passed as the single Context argument of the check.
				inetChecker.execute(new Context[] { getActivity() });
			}
		});

	}

	private void setUpTermsOfServiceSection(View view) {
		TextView tos_view = (TextView) view.findViewById(R.id.terms_of_service);
		Helper.setTypeFace("fonts/bariol_regular.ttf", tos_view, getActivity());

		tos_view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Same flow as the privacy link, but with the Terms of Service label and URL.
				cleanUpInternetChecker();
				inetChecker = new InetChecker() {
					protected void onPostExecute(Boolean result) {
						if (result) {
							initiateLoadingWebView(
									getString(R.string.terms_of_service),
									getString(R.string.url_terms_of_service));
						} else {
							WWUtil.showNoInternetDialog(getActivity());
						}
					};
				};
				inetChecker.execute(new Context[] { getActivity() });
			}
		});
	}

	/**
	 * Updates the bar label and buttons, starts the page load, then swaps the text and
	 * personalization frames for the WebView; the bar buttons were created INVISIBLE in
	 * showUpperBar and are shown here.
	 */
	private void initiateLoadingWebView(String barLabel, String urlString) {
		mUpperBarFragment.removeMenuAndToggleButtons();
		mUpperBarFragment.changeBarLabel(barLabel);
		loadUrl(urlString);
		mTextFrame.setVisibility(View.GONE);
		mPersonalizationControlFragmentFrame.setVisibility(View.GONE);
		mWebView.setVisibility(View.VISIBLE);
		mUpperBarFragment.setButtonsVisibility(View.VISIBLE);
	}

	private void showUpperBar() {
		// Passes View.INVISIBLE as the third argument; initiateLoadingWebView later calls
		// setButtonsVisibility(View.VISIBLE).
		mUpperBarFragment = UpperBarFragment
				.newInstance(getString(R.string.menu_item_about), mWebView,
						View.INVISIBLE);

		if (mUpperBarFragment != null) {
			FragmentManager fragmentManager = getChildFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.upper_bar_frame, mUpperBarFragment).commit();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void loadUrl(String urlString) {
		// JavaScript is enabled and a new client is installed on every load, before loadUrl.
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The progress bar is shown when a page starts and hidden when it finishes; after
				// each finished page, the bar's navigation arrows are refreshed from the WebView.
				mProgress.setVisibility(View.VISIBLE);
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				mProgress.setVisibility(View.GONE);
				mUpperBarFragment.setNavArrowResources(mWebView);
				super.onPageFinished(view, url);
			}

			// Error callback with the older four-argument signature; it only shows a toast, and
			// the WebView stays visible.
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(getActivity(), "Unable to load the webpage!",
						Toast.LENGTH_SHORT).show();
			};

		});
		mWebView.loadUrl(urlString);
	}

	private void showPersonalizeRobotControl() {
		FragmentManager fm = getChildFragmentManager();
		// A new PersonalizeRobotControl replaces whatever middle_frame holds each time the view is
		// created.
		fm.beginTransaction()
				.replace(R.id.middle_frame, new PersonalizeRobotControl())
				.commit();
	}

}
