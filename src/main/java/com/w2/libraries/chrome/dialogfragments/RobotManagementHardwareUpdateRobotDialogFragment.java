/*
 * Shows whether a connected robot needs a firmware or resource update, lets the user start,
 * postpone or abandon it, and reports the progress and result. The view is built in a fixed order:
 * views are bound, the update-needed or update-complete screen is chosen from the update manager's
 * option, first-run styling is applied, click handlers are attached and the robot column is sized,
 * and each later step relies on the views bound by the first. Starting an update registers this
 * fragment as the update manager's callback, so progress, completion and failure come back through
 * percentageUpdate, didCompleteFirmwareUpdate and didFailFirmwareUpdate. During a first run with
 * internet access, a video is loaded into a web view while the update runs, and its load state
 * swaps the information panel for the video. Stopping the fragment cancels the update for its
 * robot, and dismissing it posts a dialog-closed event.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.events.EventDialogClosed;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.update.UpdateManager;
import com.w2.libraries.chrome.update.UpdateManager.RobotUpdateOption;
import com.w2.libraries.chrome.update.UpdateManagerCallback;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.views.VideoWebChromeClient;
import com.w2.libraries.chrome.views.VideoWebViewClient;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * Dialog that drives one robot's update and acts as that update's callback.
 */
public class RobotManagementHardwareUpdateRobotDialogFragment extends ChromeBaseDialogFragment implements
                                                                                               UpdateManagerCallback {

    protected static final String LOG_TAG = RobotManagementHardwareUpdateRobotDialogFragment.class.getSimpleName();
    /**
     * Robot being updated; null when the framework re-created the fragment through the no-argument
     * constructor.
     */
    private RobotImpl             mRobot;

    private ImageView             mRobotImage;

    private TextView              mRobotNameView;
    private TextView              mUpdateStatus;
    private TextView              mUpdateMessageOne;
    private TextView              mUpdateMessageTwo;
    private View                  mImageBorder;
    private ImageView             mBadge;
    private ImageView             mArrow;
    private Button                mUpdateNowBtn;
    private Button                mUpdateLater;
    private Button                mBackBtn;
    private LinearLayout          mUpdateInfoPanel;
    private LinearLayout          mButtonsFrame;
    /**
     * Progress bar that percentageUpdate drives; the update-now handler can repoint it to the
     * first-run bar so progress shows beside the video.
     */
    private ProgressBar           mProgressBar;
    private FrameLayout           mVideoView;
    private ProgressBar           mFTUEProgressBar;
    private FrameLayout           mVideoFullscreenContainer;
    /**
     * Set only by setVideo when a video URL exists; the completion and failure callbacks use its
     * non-null state to tell whether a video was started.
     */
    private VideoWebChromeClient  mVideoWebChromeClient;
    private WebView               mVideoWebView;
    /**
     * Set once the web view reports a load error, so a later 100% progress report does not hide
     * the information panel again.
     */
    private boolean               mVideoLoadError = false;


    /**
     * First-run flag read from configuration; it decides the first-run styling, where the next
     * arrow leads, and whether the video plays.
     */
    private boolean               mIsfirstRun;
    /**
     * Name captured when the dialog is created, shown in place of whatever the robot reports
     * later; empty when no robot was given.
     */
    private String                mOriginalNameOfTheRobot;

    public RobotManagementHardwareUpdateRobotDialogFragment() {
        // re-created by the framework from saved state, without its robot
    }

    /**
     * The robot must be a RobotImpl, otherwise the cast throws ClassCastException; a null robot
     * passes the cast and leaves the captured name empty.
     */
    public RobotManagementHardwareUpdateRobotDialogFragment(Robot robot){
        mRobot = (RobotImpl) robot;
        mOriginalNameOfTheRobot = (robot != null) ? robot.getName() : "";
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRobot == null) {
            // restored from saved state without its robot: nothing to update, so it closes
            getFragmentManager().beginTransaction().remove(this).commit();
            return null;
        }

        // Layout is inflated straight into the container, and every field bound in initialize
        // comes from this view.
        View mView = inflater.inflate(R.layout.dialogfragment_rm_hardwareupdate_robot_view, container);

        // Order matters: initialize binds the views the later steps use, and setFTUE runs after
        // the screen choice so that on a first run it hides the back button whatever the update
        // option showed.
        initialize(mView);
        checkIfNeedsUpdate(mView);
        setFTUE(mView);
        setButtons();

        adjustLayout(mView); //calculate width for robot view
        return  mView;
    }

    /**
     * Sizes the robot column as 30% of the width left after subtracting half the usable height
     * from the usable width, so the column scales with screen shape.
     */
    private void adjustLayout(View mView){
        DisplayMetrics displayMetrics  = getResources().getDisplayMetrics();

        int deviceHeight = displayMetrics.heightPixels;
        int deviceWidth =  displayMetrics.widthPixels;

        float marginHeight = getResources().getDimensionPixelSize(R.dimen.fragment_rm_container_frame_margin_top);
        marginHeight += ( getResources().getDimensionPixelSize(R.dimen.fragment_rm_top_bottom_margin ) * 2);
        marginHeight += getResources().getDimensionPixelSize(R.dimen.fragment_rm_container_frame_margin_bottom);
        float marginWidth = ( getResources().getDimensionPixelSize(R.dimen.fragment_rm_right_left_margin ) * 2 );

        // Usable height is the screen height minus the top margin, twice the top/bottom margin and
        // the bottom margin; with a 1920x1080 screen and every margin 20 px this is 1080 - 80 =
        // 1000.
        int containerHeight = (int) (deviceHeight - marginHeight);

        float containerWidth = (int) (deviceWidth -  marginWidth);


        // Continuing the example: usable width 1920 - 40 = 1880, minus 1000/2 = 500 (integer
        // division) gives 1380.
        int progressBarWidth = (int) (containerWidth - (containerHeight/2));

        // Truncated 30% of the previous value; 1380 * 0.3 gives 414 px for the robot column.
        int layoutWidth = (int)(progressBarWidth * .3);

        // Get the "robot_view" layout and change the layout params gravity
        // & width
        LinearLayout layout =  (LinearLayout)mView.findViewById(R.id.robot_view);
        // Fresh params replace the layout's own, so only this width, wrap-content height,
        // left-centred gravity and left margin apply.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutWidth,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;

        // Extract the margins from  ppi-specific dimens
        params.setMargins( getResources().getDimensionPixelSize(R.dimen.personality_info_robot_frame_left_margin), 0, 0, 0);

        layout.setLayoutParams(params);
    }

    /**
     * Loads the localized first-run video into the web view; the clients attached here switch the
     * screen between video and information panel as loading succeeds or fails.
     */
    private void setVideo() {
        String videoUrl =  LocaManager.getInstance().getFTUEVideoUrl();

        // With no URL, nothing is loaded, and the update runs with the information panel still
        // showing.
        if(videoUrl != null && !videoUrl.isEmpty()) {

            WebSettings webSettings = mVideoWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setLoadWithOverviewMode(true);

            // Set web view client
            mVideoWebChromeClient = new VideoWebChromeClient(mVideoFullscreenContainer, mVideoView) {
                // Only a report of exactly 100% counts as finished; partial progress values change
                // nothing on screen.
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    if(newProgress == 100) {
                        onWebViewFinishLoading();
                    }
                }
            };
            // The panel is restored before the flag is set, and the flag then blocks
            // onWebViewFinishLoading from hiding it on a later 100% report.
            VideoWebViewClient webViewClient = new VideoWebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    onWebViewLoadError();
                    mVideoLoadError = true;
                }
            };

            // Set video viewer client (control play/pause etc)
            mVideoWebView.setWebChromeClient(mVideoWebChromeClient);
            mVideoWebView.setWebViewClient(webViewClient);

            mVideoWebView.setFocusableInTouchMode(true);
            // Consumes the back key on the web view so that, while it has focus, back cannot close
            // the dialog mid-update.
            mVideoWebView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int i, KeyEvent keyEvent) {
                    if (i == KeyEvent.KEYCODE_BACK) {
                        // Back key pressed
                        return true;
                    }
                    // return false to allow back click.
                    return false;
                }
            });

            // Load the URL
            mVideoWebView.loadUrl(videoUrl);
        }
    }

    /**
     * Shows the information panel, robot name and both messages again and hides the video frame;
     * also reused after a completed update to return to the normal layout.
     */
    private void onWebViewLoadError() {
        mUpdateInfoPanel.setVisibility(View.VISIBLE);
        mVideoView.setVisibility(View.GONE);
        mRobotNameView.setVisibility(View.VISIBLE);
        mUpdateMessageOne.setVisibility(View.VISIBLE);
        mUpdateMessageTwo.setVisibility(View.VISIBLE);
    }

    /**
     * Swaps the information panel, name and messages for the video frame and logs an analytics
     * event, unless a load error was already reported.
     */
    private void onWebViewFinishLoading() {
        if(!mVideoLoadError) {
            mUpdateInfoPanel.setVisibility(View.GONE);
            mVideoView.setVisibility(View.VISIBLE);
            mRobotNameView.setVisibility(View.GONE);
            mUpdateMessageOne.setVisibility(View.GONE);
            mUpdateMessageTwo.setVisibility(View.GONE);
            WWFlurry.logEvent("CHROME_FTUE_VIDEO_LOADED");
        }
    }

    /**
     * Adds 5 for a firmware part and 25 for a resource part; for example, firmware only gives 5,
     * both give 30, and neither gives 0. The sum is the number put into the update-needed message.
     */
    private int getUpdateTimeEstimate() {
        RobotUpdateOption ruo_fw = UpdateManager.getInstance().getUpdateOptionForFirmware(mRobot);
        RobotUpdateOption ruo_rs = UpdateManager.getInstance().getUpdateOptionForResource(mRobot);

        boolean updateWillIncludeFW = (ruo_fw != UpdateManager.RobotUpdateOption.UPDATE_NONE);
        boolean updateWillIncludeRS = (ruo_rs != UpdateManager.RobotUpdateOption.UPDATE_NONE);

        int ret = 0;
        ret += updateWillIncludeFW ? 5 : 0;
        ret += updateWillIncludeRS ? 25 : 0;
        return ret;
    }

    /**
     * Binds every view the other methods use, sets its localized text and font, and hides the
     * update progress bar until an update starts.
     */
    private void initialize(View mView){
        mUpdateStatus =  (TextView) mView.findViewById(R.id.update_status);
        LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus,  R.string.hardware_update_complete1);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateStatus, getActivity());

        mRobotNameView = (TextView) mView.findViewById(R.id.update_robot_name);
        LocaManager.getInstance().setViewText(getActivity(), mRobotNameView,  R.string.configure_robot_name);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mRobotNameView, getActivity());

        mUpdateMessageOne = (TextView) mView.findViewById(R.id.update_message_one);
        LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne,  R.string.hardware_update_complete2);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateMessageOne, getActivity());

        mUpdateMessageTwo = (TextView) mView.findViewById(R.id.update_message_two);
        // The message is a format string that takes the time estimate and is rendered as HTML, so
        // markup in the translation shows as styling.
        String message = LocaManager.getInstance()
                .formatSng(getActivity().getResources().getString(R.string.hardware_update_needed2), getUpdateTimeEstimate());
        mUpdateMessageTwo.setText(Html.fromHtml(message));
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateMessageTwo, getActivity());


        mRobotImage = (ImageView) mView.findViewById(R.id.update_selected_robot_image);
        mImageBorder = mView.findViewById(R.id.update_selected_robot_border);

        mBadge = (ImageView) mView.findViewById(R.id.update_selected_robot_badge);
        mArrow = (ImageView) mView.findViewById(R.id.firmwareupdate_next);

        mUpdateLater = (Button) mView.findViewById(R.id.update_later);
        LocaManager.getInstance().setViewText(getActivity(), mUpdateLater,  R.string.hardware_update_back);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateLater, getActivity());
        mUpdateNowBtn = (Button) mView.findViewById(R.id.update_now);
        LocaManager.getInstance().setViewText(getActivity(), mUpdateNowBtn,  R.string.hardware_update_now);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateNowBtn, getActivity());
        mBackBtn = (Button) mView.findViewById(R.id.back_button);
        mUpdateInfoPanel = (LinearLayout) mView.findViewById(R.id.update_info_panel);
        mButtonsFrame = (LinearLayout) mView.findViewById(R.id.buttons_frame);

        mProgressBar = (ProgressBar) mView.findViewById(R.id.update_progress);
        mProgressBar.setVisibility(View.GONE);

        mVideoView = (FrameLayout) mView.findViewById(R.id.ftue_video_frame);
        mFTUEProgressBar = (ProgressBar) mView.findViewById(R.id.ftue_update_progress);
        mVideoFullscreenContainer = (FrameLayout) mView.findViewById(R.id.video_fullscreen_frame);
        mVideoWebView = (WebView) mView.findViewById(R.id.update_video_webview);
    }

    /**
     * The closed event is posted before the framework dismissal, and the video is paused
     * afterwards so playback stops once the dialog is gone.
     */
    @Override
    public void dismiss() {
        LoggingHelper.i(LOG_TAG, "video dismiss");
        // Notify we closed.
        WWEventBus.getInstance().post(new EventDialogClosed());
        super.dismiss();
        if (mVideoWebView != null ) {
            mVideoWebView.onPause();
        }
    }

    /**
     * Installs the back-key block on the root view before the dialog becomes visible.
     */
    @Override
    public void onStart() {
        preventBackKeystroke();
        super.onStart();
    }

    /**
     * Any stop, including the app going to the background, cancels the robot's update and pauses
     * the video.
     */
    @Override
    public void onStop() {
        UpdateManager.getInstance().cancelUpdate(mRobot);
        super.onStop();
        if (mVideoWebView != null ) {
            mVideoWebView.onPause();
        }
    }

    /**
     * Picks the update-needed screen when the combined firmware or resource option is anything but
     * none, and otherwise the complete screen; a null robot only logs a warning.
     */
    private void checkIfNeedsUpdate(View mView) {
        if (mRobot != null) {
            RobotUpdateOption option = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(mRobot);
            if (option != UpdateManager.RobotUpdateOption.UPDATE_NONE) {
                showUpdateNeededScreen(mView, mRobot);
            } else {
                showUpdateCompleteScreen(mRobot);
            }
        } else {
            LoggingHelper.w(LOG_TAG, "Robot is null, possibly disconnected.");
        }
    }

    /**
     * Requires an optional or required update option; with neither, it throws
     * IllegalArgumentException, which checkIfNeedsUpdate avoids by calling it only when an update
     * exists.
     */
    private void showUpdateNeededScreen(View mView, RobotImpl robot) {

        // The next arrow's container is hidden, so the only way forward is through the update
        // buttons.
        LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_needed_title);
        ((View) mArrow.getParent()).setVisibility(View.INVISIBLE);

        LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne, R.string.hardware_update_needed);

        String message = LocaManager.getInstance()
                .formatSng(getActivity().getResources().getString(R.string.hardware_update_needed2), getUpdateTimeEstimate());
        mUpdateMessageTwo.setText(Html.fromHtml(message));

        RobotUpdateOption option = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(robot);

        // Rebinds the later button from the given view, which must be the view initialize used, or
        // the click handler set later attaches to a different button.
        mUpdateLater = (Button) mView.findViewById(R.id.update_later);
        Helper.setTypeFace("fonts/bariol_regular.ttf", mUpdateLater, getActivity());

        // Optional: the later button is offered and back is hidden. Required: the later button is
        // hidden and the update-now button spans the full width, so updating or going back are the
        // only choices.
        if( option == RobotUpdateOption.UPDATE_OPTIONAL ) {
            LocaManager.getInstance().setViewText(getActivity(), mUpdateLater, R.string.hardware_update_later);
            mBadge.setImageResource(R.drawable.chrome_avatar_badge_ellipsis);
            mBackBtn.setVisibility(View.GONE);

        } else if (option == RobotUpdateOption.UPDATE_REQUIRED) {
            mBadge.setImageResource(R.drawable.chrome_avatar_badge_exclaimation);
            mUpdateLater.setVisibility(View.GONE);
            LinearLayout.LayoutParams updateBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mUpdateNowBtn.setLayoutParams(updateBtnParams);
        } else {
            throw new IllegalArgumentException("show update screen while the robot doesn't need an update.");
        }

        // Margin is a raw 10 pixels, not a density-scaled dimension, so it looks narrower on
        // denser screens.
        LinearLayout.LayoutParams laterBtnParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        laterBtnParams.setMargins(10, 0, 0, 0);
        mUpdateLater.setLayoutParams(laterBtnParams);


        // An unconfigured robot outside DFU mode gets the question border and badge, which replace
        // the badge chosen above; every other case keeps that badge and gets the exclamation
        // border.
        if (!mRobot.isDFU() && mRobot.isUnconfigured()) {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.chrome_avatar_border_question);
            mImageBorder.setBackground(drawable);
            mBadge.setImageResource(R.drawable.chrome_avatar_badge_question);
        } else {
            Drawable drawable = getContext().getResources().getDrawable(R.drawable.chrome_avatar_border_exclaimation);
            mImageBorder.setBackground(drawable);
        }
        mButtonsFrame.setVisibility(View.VISIBLE);

        setRobotNameAndImage(robot);
    }

    /**
     * Reached both at first display and after a successful update; it shows the next arrow, check
     * border and connected badge and hides the buttons frame and progress bar.
     */
    private void showUpdateCompleteScreen(RobotImpl robot) {
        LocaManager.getInstance().setViewText(getActivity(), mUpdateStatus, R.string.hardware_update_complete1);
        ((View) mArrow.getParent()).setVisibility(View.VISIBLE);
        LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne, R.string.hardware_update_complete2);
        LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageTwo, R.string.hardware_update_complete3);

        Drawable drawable = getContext().getResources().getDrawable(R.drawable.chrome_avatar_border_check);
        mImageBorder.setBackground(drawable);
        mBadge.setImageResource(R.drawable.chrome_badge_connected);

        mButtonsFrame.setVisibility(View.INVISIBLE);//hide "update now" button
        mProgressBar.setVisibility(View.GONE);

        setRobotNameAndImage(robot);
    }

    /**
     * The name captured at creation wins over the robot's current name, which is read only when
     * the captured one is null.
     */
    private void setRobotNameAndImage(RobotImpl robot) {
        final String  robotName         = (mOriginalNameOfTheRobot != null) ? mOriginalNameOfTheRobot : robot.getName();
        final RobotTypeInternal robotType = robot.getRobotTypeInternal();
        final String  personalityColor = robot.getPersonalityColorIndex().toString();

        // set robot name
        mRobotNameView.setText(robotName);

        //load robot image
        Helper.setPeronalityColorToRobotImage(personalityColor, robotType, mRobotImage, false);
    }

    /**
     * First run: special background, step-two text, and no back button. Later runs use a dark grey
     * background and hide the step-two text.
     */
    private void setFTUE(View mView) {
        FrameLayout mainFrame = (FrameLayout) mView.findViewById(R.id.update_robot_view_holder);
        TextView step2MessageView = (TextView) mView.findViewById(R.id.ftue_step2);

        mIsfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
        if(mIsfirstRun) {
            mainFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.ftue_chrome_screen_background));

            step2MessageView.setVisibility(View.VISIBLE);
            LocaManager.getInstance().setViewText(getActivity(), step2MessageView, R.string.ftue_step2);
            Helper.setTypeFace("fonts/bariol_regular.ttf", step2MessageView, getActivity());
            //hide back arrow;
            mBackBtn.setVisibility(View.GONE);

        } else {

            mainFrame.setBackgroundColor(getActivity().getResources().getColor(R.color.dark_grey));
            step2MessageView.setVisibility(View.GONE);

        }
    }

    /**
     * Looks up the greeting animation for the robot's type and personality index and starts it
     * from the animation cache; a null robot or a missing animation does nothing.
     */
    private void playPersonalAnimationForRobot(RobotImpl robot) {
        if (robot != null) {
            // Play personality animation
            String animationName =
                    WWConfiguration.animationNameForGreeting(robot.getRobotType(), robot.getPersonalityAnimationIndex());

            if (animationName != null) {
                robot.startCommandSetSequence(AnimationCache.getInstance().getAnimationFromCacheOrLoadFromFile(getActivity(),
                        animationName));
            }
        }
    }

    /**
     * Next step after this dialog, used by both the arrow and the later button.
     */
    private void onClickArrow() {
        // First run or unconfigured robot: the configuration dialog opens and this one is
        // dismissed. Otherwise the confirmation dialog, given this fragment, opens over it while
        // the robot plays its greeting, and this dialog stays open.
        if(mIsfirstRun || mRobot.isUnconfigured()) {

            final FragmentActivity activity = getActivity();
            final FragmentManager  fm       = activity.getSupportFragmentManager();

            final RobotManagementConfigureRobotDialogFragment dialog =
                    RobotManagementConfigureRobotDialogFragment.getInstance(mRobot.getRobotId());

            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.show(fm, "RobotManagementConfigureRobotDialogFragment");
            dismiss();

        } else {

            final FragmentActivity activity = getActivity();
            final FragmentManager fm = activity.getSupportFragmentManager();

            final RobotManagementActionConfirmedDialogFragment dialog =
                    RobotManagementActionConfirmedDialogFragment.getInstance(this, mRobot.getRobotId());

            dialog.setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            dialog.show(fm, "RobotManagementConfigureRobotDialogFragment");
            playPersonalAnimationForRobot(mRobot);

        }
    }

    /**
     * Attaches the four click handlers; it must run after initialize and showUpdateNeededScreen
     * have bound the buttons.
     */
    private void setButtons() {
        LoggingHelper.i(LOG_TAG, "in setExitButton");

        mArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoggingHelper.i(LOG_TAG, "Next button clicked");
                onClickArrow();
            }
        });

        // Back abandons the required update: it logs analytics, checks the option only for
        // logging, disconnects the robot and returns to robot discovery.
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WWFlurry.logEvent("firmware_update_cancelled");
                RobotManagementHardwareUpdateRobotDialogFragment dialog = RobotManagementHardwareUpdateRobotDialogFragment.this;
                RobotUpdateOption option = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(mRobot);
                if (option != RobotUpdateOption.UPDATE_REQUIRED) {
                    LoggingHelper.e(LOG_TAG, "Back button should not show when update is not required.");
                }
                // Disconnecting comes before dismiss, so the dismissal's closed event and the
                // discovery screen follow a robot that is already disconnected.
                mRobot.disconnect();
                dialog.dismiss();
                RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
            }
        });

        // Later logs the device and robot languages, then continues exactly as the next arrow
        // does.
        mUpdateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RobotUpdateOption option = UpdateManager.getInstance().getUpdateOptionForFirmwareOrResource(mRobot);
                if (option != RobotUpdateOption.UPDATE_OPTIONAL) {
                    LoggingHelper.e(LOG_TAG, "Later button should not show when update is not optional.");
                }

                Map<String, Object> parameters = new HashMap<String, Object>(1);
                parameters.put("device_lang", LocaleUtility.getCanonicalTextLanguage());
                parameters.put("robot_lang", mRobot.getRobotLocale());
                WWFlurry.logEvent("LOCA_LATER_BUTTON", parameters);

                onClickArrow();
            }
        });

        // Starts the update with this fragment as callback; the flag is reread from configuration
        // in case it changed since the view was built.
        mUpdateNowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mIsfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();
                if (mIsfirstRun && WWUtil.checkInternetConnection(getContext())) {
                    setVideo();
                    // From here on percentage updates move the first-run progress bar shown with
                    // the video instead of the standard one.
                    mProgressBar = mFTUEProgressBar;
                }

                LocaManager.getInstance().setViewText(getActivity(), mUpdateMessageOne,  R.string.hardware_update_progress);
                mProgressBar.setVisibility(View.VISIBLE);
                // Hiding all three buttons keeps the update from being started again or abandoned
                // while it runs.
                mUpdateLater.setVisibility(View.GONE);
                mUpdateNowBtn.setVisibility(View.GONE);
                mBackBtn.setVisibility(View.GONE);

                // Start the Firmware Update
                UpdateManager.getInstance().updateRobotFirmware(mRobot, RobotManagementHardwareUpdateRobotDialogFragment.this);
            }
        });
    }

    /**
     * Writes the reported percentage to whichever bar mProgressBar currently points to.
     */
    @Override
    public void percentageUpdate(Robot robot, int percent) {
        mProgressBar.setProgress(percent);
    }

    /**
     * Shows the complete screen; if a video was started, it leaves full-screen playback and reuses
     * onWebViewLoadError to bring back the panel, name and messages over the video.
     */
    @Override
    public void didCompleteFirmwareUpdate(Robot robot) {
        showUpdateCompleteScreen(mRobot);
        if(mVideoWebChromeClient != null) {
            mVideoWebChromeClient.onHideCustomView();
            // the info panel, name and messages in place of the video
            onWebViewLoadError();
        }
    }

    /**
     * Leaves full-screen video, pauses it, disconnects the robot the update manager reported, then
     * explains the failure in an alert.
     */
    @Override
    public void didFailFirmwareUpdate(Robot robot) {
        if(mVideoWebChromeClient != null) {
            mVideoWebChromeClient.onHideCustomView();
        }
        if (mVideoWebView != null) {
            mVideoWebView.onPause();
        }
        robot.disconnect();
        showUpdateErrorDialog();
    }

    /**
     * Failure alert with localized title, message and button text; its single button closes the
     * alert and this dialog and returns to robot discovery.
     */
    private void showUpdateErrorDialog(){

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        String title   = LocaManager.getInstance().formatSng(getResources().getString(R.string.update_fail_title));
        String message = LocaManager.getInstance().formatSng(getResources().getString(R.string.update_fail_message));
        String btnText = LocaManager.getInstance().formatSng(getResources().getString(R.string.dialog_ok));

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setIcon(R.drawable.chrome_badge_problem);

        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, btnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
                RobotManagementHardwareUpdateRobotDialogFragment.this.dismiss();
                RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
            }
        });

        alertDialog.show();
    }

    /**
     * Makes the root view focusable in touch mode so it receives key events, then consumes back so
     * the dialog cannot be closed with the back key; getView() must already exist.
     */
    private void preventBackKeystroke() {
        getView().setFocusableInTouchMode(true);
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (i == KeyEvent.KEYCODE_BACK) {
                    // Back key pressed
                    return true;
                }
                // return false to allow back click.
                return false;
            }
        });
    }

}
