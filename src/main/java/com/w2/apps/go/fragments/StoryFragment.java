/*
 * Plays a bundled story video while driving two robots through a matching animation for each time
 * segment of that video. Starting the video plays the animation for segment 0. Each animation that
 * plays schedules the next one on a main-thread Handler, delayed by the gap between the next
 * segment's start time and the current video position, so the animations chain along the video's
 * timeline. The seek arrows jump to a segment start, play that segment's animation and restart the
 * chain. When the video ends, replay and "let's go" buttons appear, and onStop cancels pending
 * animations, stops playback and evicts the cached animations.
 */
package com.w2.apps.go.fragments;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.apps.go.R;
import com.w2.apps.go.robot.RobotHolder;
import com.w2.apps.go.settings.Preferences;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.views.RobotManagementToggleFragment;
import com.w2.logging.LoggingHelper;

public class StoryFragment extends Fragment {

    private static final String TAG = "StoryFragment";

    private static final String ARG_SECTION_NUMBER = "section_number";

    private static final String VIDEO_URI = "android.resource://com.w2.apps.go/raw/story";

    private View mRootView;

    private VideoView mVideoView;

    private static final String LETSGO_DASH = "dash_eager_go_letsGo";

    private static final String LETSGO_DOT = "dot_go_readySet";

    // Start time in milliseconds of each story segment within the video.
    private static final int[] sStorySegmentTimes = {0, 12580, 18400, 22360, 29180, 34300};

    /**
     * Entry i plays on the first robot when the video reaches sStorySegmentTimes[i]; this list,
     * the second-robot list and the time table each hold six entries and are indexed together.
     */
    private static final String[] ANIMATIONS_LIST_DASH = {"dash_eager_story_island_lessMovement",
            "dash_happy_story_playing_laugh",
            "dash_happy_story_dotArrival",
            "dash_cautious_story_paper",
            "dash_curious_story_reading",
            "dash_eager_story_goodbye"
    };

    /**
     * Entry i is passed as the second robot's sequence alongside ANIMATIONS_LIST_DASH[i]; some
     * names are shared with that list.
     */
    private static final String[] ANIMATIONS_LIST_DOT = {"dash_eager_story_island_lessMovement",
            "dot_happy_spark_behavior_laughing",
            "dot_silly_spark_behavior_greeting",
            "dash_cautious_story_paper",
            "dot_happy_spark_behavior_fallAsleep",
            "dot_happy_spark_behavior_bye"
    };

    /**
     * Index of the animation most recently started, -1 before any; it is read only to pick the
     * next index to schedule.
     */
    private int currentAnimationNumber = -1;

    /**
     * Bound to the main looper so scheduled runnables run on the UI thread, where they read
     * mVideoView; cancelScheduledAnimation clears everything posted here.
     */
    private Handler animationHandler = new Handler(Looper.getMainLooper());

    /**
     * With this margin, a back tap within one second after a segment starts goes to the previous
     * segment instead of restarting the current one.
     */
    private static final int BACK_SEEK_EXTRA_RANGE_MS = 1000;

    public static StoryFragment newInstance(int sectionNumber) {
        StoryFragment fragment = new StoryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public StoryFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the returned view is attached by the framework to the
        // container.
        mRootView = inflater.inflate(R.layout.fragment_story, container, false);

        setupVideoView(mRootView);
        // Preloads every story animation so later playback can take it from the cache instead of
        // reading the file mid-video.
        loadAnimations();

        showToggleControl();
        setupMenuControl(mRootView);

        setupVideoControls(mRootView);
        return mRootView;
    }

    private void loadAnimations() {
        assert ANIMATIONS_LIST_DASH.length == ANIMATIONS_LIST_DOT.length;
        for (int i = 0; i < ANIMATIONS_LIST_DASH.length; i++) {
            // Each name maps to a file path through Preferences, and the cache is keyed by that
            // path, the same path playAnimationAtIndex and onStop use.
            String animationPath = Preferences.filePathForAnimationName(ANIMATIONS_LIST_DASH[i]);
            AnimationCache.getInstance().cacheAnimation(getActivity(), animationPath);
        }
        for (int i = 0; i < ANIMATIONS_LIST_DOT.length; i++) {
            String animationPath = Preferences.filePathForAnimationName(ANIMATIONS_LIST_DOT[i]);
            AnimationCache.getInstance().cacheAnimation(getActivity(), animationPath);
        }
    }

    /**
     * Valid indices are 0 to 5. Both robots' sequences are sent in one RobotHolder call, then
     * index + 1 is scheduled. At index 5 the call schedules 6, which setupPlayDelayedAnimation
     * rejects after cancelling, so the chain ends.
     */
    private void playAnimationAtIndex(int index) {
        if (index >= 0 && index <= ANIMATIONS_LIST_DASH.length - 1) {
            String animationPathDash = Preferences.filePathForAnimationName(ANIMATIONS_LIST_DASH[index]);
            String animationPathDot = Preferences.filePathForAnimationName(ANIMATIONS_LIST_DOT[index]);
            CommandSetSequence cssDash = AnimationCache.getInstance()
                    .getAnimationFromCacheOrLoadFromFile(getActivity(),
                            animationPathDash);
            CommandSetSequence cssDot = AnimationCache.getInstance()
                    .getAnimationFromCacheOrLoadFromFile(getActivity(),
                            animationPathDot);
            RobotHolder.getInstance().executeCommandSetSequence(cssDash, cssDot);
            currentAnimationNumber = index;
            setupPlayDelayedAnimation(currentAnimationNumber + 1);
        } else {
            // Out-of-range indices only log; nothing plays and nothing is scheduled.
            LoggingHelper.e(TAG, "index out of range");
        }
    }

    private void setupVideoView(View rootView) {
        mVideoView = (VideoView) rootView.findViewById(R.id.VideoView);
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                videoDonePlaying();
            }
        });

        // Hide/show the arrows with a click on the video.
        View videoViewParent = rootView.findViewById(R.id.VideoViewParent);
        videoViewParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_DOWN toggles, so one gesture flips the arrows once rather than on
                // every move or up event.
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    toggleSeekArrows();
                    v.performClick();
                }
                // Returning false leaves the event unconsumed by this listener, so the view's own
                // touch handling still runs.
                return false;
            }
        });
    }

    private void videoDonePlaying() {
        hideSeekArrows();
        showReplayDoneUi(true);
    }

    private void showReplayDoneUi(boolean show) {
        // getView() is non-null only after onCreateView, which holds for every caller because they
        // are all listeners registered there.
        FrameLayout replayLetsGoSection = (FrameLayout) getView().findViewById(R.id
                .story_replay_letsgo_section);
        replayLetsGoSection.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void toggleSeekArrows() {
        FrameLayout arrowsSection = (FrameLayout) getView().findViewById(R.id
                .story_back_forward_arrows_section);
        // Any state other than VISIBLE, including INVISIBLE, counts as hidden and becomes VISIBLE.
        if (arrowsSection.getVisibility() != View.VISIBLE) {
            arrowsSection.setVisibility(View.VISIBLE);
        } else {
            arrowsSection.setVisibility(View.GONE);
        }
    }

    private void hideSeekArrows() {
        FrameLayout arrowsSection = (FrameLayout) getView().findViewById(R.id
                .story_back_forward_arrows_section);
        arrowsSection.setVisibility(View.GONE);
    }

    private void startPlayingStoryVideo() {
        Uri uri = Uri.parse(VIDEO_URI);
        // Setting the URI again on each call makes a replay start the video from its beginning.
        mVideoView.setVideoURI(uri);
        mVideoView.start();

        // Start --and only start-- the first animation. The later animations are cued and managed
        // by the standard callback using #setupPlayDelayedAnimation.
        playAnimationAtIndex(0);
    }

    private void setupVideoControls(View rootView) {
        setupForwardBackArrows(rootView);

        ImageView replayButton = (ImageView) rootView.findViewById(R.id.story_replay_button);
        replayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                replayVideo();
            }
        });

        ImageView letsGoButton = (ImageView) rootView.findViewById(R.id.story_letsgo_button);
        letsGoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchBack();
            }
        });
    }

    /**
     * Plays the "let's go" animations on both robots, then switches the host to drawer item 0. The
     * activity must implement NavigationDrawerCallbacks, or the cast throws ClassCastException.
     */
    private void switchBack() {
        String animationPathDash = Preferences.filePathForAnimationName(LETSGO_DASH);
        String animationPathDot = Preferences.filePathForAnimationName(LETSGO_DOT);
        CommandSetSequence cssDash = AnimationCache.getInstance()
                .getAnimationFromCacheOrLoadFromFile(getActivity(), animationPathDash);
        CommandSetSequence cssDot = AnimationCache.getInstance()
                .getAnimationFromCacheOrLoadFromFile(getActivity(), animationPathDot);

        RobotHolder.getInstance().executeCommandSetSequence(cssDash, cssDot);

        NavigationDrawerFragment.NavigationDrawerCallbacks callback =
                (NavigationDrawerFragment.NavigationDrawerCallbacks)getActivity();
        callback.onNavigationDrawerItemSelected(0);
    }

    private void replayVideo() {
        // Hides the replay and "let's go" overlay before restarting, so it is not shown over the
        // playing video.
        showReplayDoneUi(false);
        startPlayingStoryVideo();
    }

    private void setupForwardBackArrows(View rootView) {
        ImageView forwardArrow = (ImageView) rootView.findViewById(R.id.story_forward_arrow);
        ImageView backArrow = (ImageView) rootView.findViewById(R.id.story_back_arrow);

        forwardArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekVideo(true);
            }
        });

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                seekVideo(false);
            }
        });
    }

    /**
     * Example forward at 15000 ms: the first start after it is 18400, index 2. Back at 19000 ms:
     * the limit is 18000, and the last start below it is 12580, index 1. Back at 500 ms or forward
     * at 34300 ms or later finds no segment, so nothing happens.
     */
    private void seekVideo(boolean forward) {
        int currentPosition = mVideoView.getCurrentPosition();
        int nextSegment = nextAnimationSegment(currentPosition, forward);
        // -1 marks "no target"; only a found segment gives a non-negative position and triggers a
        // seek.
        int seekPosition = -1;
        if (nextSegment != -1) {
            seekPosition = sStorySegmentTimes[nextSegment];
        }
        if (seekPosition >= 0) {
            LoggingHelper.d(TAG, "Seeking to position %f", seekPosition * 1.0 / 1000);
            mVideoView.seekTo(seekPosition);
            // Play the animation matching the new seek position.
            playAnimationAtIndex(nextSegment);
        }
    }

    /**
     * Relies on sStorySegmentTimes rising in order. Forward uses a strict greater-than, so sitting
     * exactly on a boundary moves to the next segment. Back requires a start more than
     * BACK_SEEK_EXTRA_RANGE_MS before the position.
     */
    private int nextAnimationSegment(int currentPosition, boolean forward) {
        int resultIndex = -1;
        if (forward) {
            for (int i = 0; i < sStorySegmentTimes.length; i++) {
                if (sStorySegmentTimes[i] > currentPosition) {
                    resultIndex = i;
                    break;
                }
            }
        }
        else {
            for (int i = sStorySegmentTimes.length - 1; i >= 0; i--) {
                // Add some "forgiveness" for the backwards case.
                if (sStorySegmentTimes[i] < (currentPosition - BACK_SEEK_EXTRA_RANGE_MS)) {
                    resultIndex = i;
                    break;
                }
            }
        }
        return resultIndex;
    }

    /**
     * Cancelling first leaves at most one pending animation after each call, so a seek replaces
     * the old chain instead of adding a second one.
     */
    private void setupPlayDelayedAnimation(final int index) {
        cancelScheduledAnimation();
        if (index < 0 || index >= sStorySegmentTimes.length) {
            return;
        }
        // Example from a fresh start at about position 0: index 1 is delayed about 12580 ms. After
        // a seek the gap is measured from the position the video reports at that moment.
        long delayTime = sStorySegmentTimes[index] - mVideoView.getCurrentPosition();
        animationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playAnimationAtIndex(index);
            }
        }, delayTime);
    }

    private void cancelScheduledAnimation() {
        // A null token removes every callback and message on this handler, and only this class
        // posts to it.
        animationHandler.removeCallbacksAndMessages(null);
    }

    private void showToggleControl() {
        // The child fragment manager ties the toggle to this fragment's lifecycle, and replace
        // drops any toggle already in the container.
        final FragmentManager fragmentManager = getChildFragmentManager();
        fragmentManager.beginTransaction()
                .replace(R.id.toggle_container, new RobotManagementToggleFragment())
                .commit();
    }

    private void setupMenuControl(View rootView) {
        ImageView menuIcon = (ImageView)rootView.findViewById(R.id.menu_story_icon);
        // The drawer is looked up in the activity's layout, so the host activity must contain
        // R.id.drawer_layout.
        final DrawerLayout mDrawerLayout =
            (DrawerLayout) getActivity().findViewById(R.id.drawer_layout);

        menuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDrawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment restarts the video and the animation
        // chain from the beginning.
        startPlayingStoryVideo();
    }

    @Override
    public void onStop() {
        // Pending animations are cancelled before playback stops so that none fires against a
        // stopped video.
        cancelScheduledAnimation();
        LoggingHelper.d(TAG, "Lifecycle: onStop");

        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
        // Evicts what loadAnimations cached. If the fragment restarts without a new view,
        // loadAnimations does not run again and playback goes through
        // getAnimationFromCacheOrLoadFromFile.
        for (int i = 0; i < ANIMATIONS_LIST_DASH.length; i++) {
            String animationPath = Preferences.filePathForAnimationName(ANIMATIONS_LIST_DASH[i]);
            AnimationCache.getInstance().removeAnimationWithPath(animationPath);
        }
        for (int i = 0; i < ANIMATIONS_LIST_DOT.length; i++) {
            String animationPath = Preferences.filePathForAnimationName(ANIMATIONS_LIST_DOT[i]);
            AnimationCache.getInstance().removeAnimationWithPath(animationPath);
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        LoggingHelper.d(TAG, "Lifecycle: onDestroy");
        // Detaches the completion listener so the player no longer calls back into this fragment.
        mVideoView.setOnCompletionListener(null);
        mVideoView = null;
        WWUtil.unbindDrawables(mRootView);
        super.onDestroy();
    }

}
