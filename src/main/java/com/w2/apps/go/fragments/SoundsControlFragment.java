/*
 * Lets the user play sounds and animations on connected robots from a grid of buttons. Built-in
 * sound buttons play the file named by the button's tag. Animation buttons send one animation per
 * robot type. Ten numbered slot buttons play user recordings from the robot's sound directory, and
 * the microphone button opens the recording dialog. Between onStart and onStop the fragment
 * listens on WWEventBus for recorded slots and bounces their buttons. On stop it removes each
 * animation it played from AnimationCache, and failed sound commands are reported to Flurry and
 * shown in an error dialog.
 */
package com.w2.apps.go.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.w2.api.engine.components.commands.Speaker;
import com.w2.api.engine.constants.RobotType;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.operators.CommandSetSequence;
import com.w2.apps.go.R;
import com.w2.apps.go.robot.RobotHolder;
import com.w2.apps.go.settings.Preferences;
import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.SoundRecordedSlot;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.libraries.chrome.flurry.WWApplication;
import com.w2.libraries.chrome.utils.AnimationCache;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.SoundFileHelper;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.libraries.chrome.views.LabeledImageView;
import com.w2.libraries.chrome.voicerecorder.DialogFragmentRecordSound;

import java.util.ArrayList;
import java.util.List;

/**
 * Sounds fragment with sound, animation and recorded sound slot buttons
 */
public class SoundsControlFragment extends Fragment {
    /**
     * Full length of one slot bounce in milliseconds, split evenly between growing and shrinking.
     */
    private static final long SLOT_ANIMATION_DURATION = 1000;
    /**
     * Peak scale of a bounced slot button, 1.2 times its normal size.
     */
    private static final float SLOT_ENLARGE_COEFFICIENT = 1.2f;
    private static double SOUND_VOLUME = 0.7;

    /**
     * View id and drawable pairs for the built-in sound buttons; each view's tag is played as a
     * sound file name.
     */
    private static int[][] imgIdAry = new int[][]{
            {R.id.siren_image, R.drawable.rc_sound_button_siren},
            {R.id.tire_image, R.drawable.rc_sound_button_tire_squeal},
            {R.id.horn_image, R.drawable.rc_sound_button_horn},
            {R.id.cow_image, R.drawable.rc_sound_button_cow},
            {R.id.elephant_image, R.drawable.rc_sound_button_elephant},
            {R.id.dog_image, R.drawable.rc_sound_button_dog}
    };

    /**
     * Same kind of pairs for the animation buttons, whose tags hold animation names separated by
     * '|'.
     */
    private static int[][] imgIdAnimationArray = new int[][]{
            {R.id.excited_image, R.drawable.rc_sound_button_celebration},
            {R.id.tah_dah_image, R.drawable.rc_sound_button_spinout},
            {R.id.whuh_oh_image, R.drawable.rc_sound_button_tornado}
    };

    /**
     * Slot buttons in order. The array index is the slot number used for file names and events,
     * which is one less than the label shown.
     */
    private static int[] slotIds = new int[]{
            R.id.sound_slot_1,
            R.id.sound_slot_2,
            R.id.sound_slot_3,
            R.id.sound_slot_4,
            R.id.sound_slot_5,
            R.id.sound_slot_6,
            R.id.sound_slot_7,
            R.id.sound_slot_8,
            R.id.sound_slot_9,
            R.id.sound_slot_10
    };

    private LinearLayout microphoneView;
    /**
     * Paths this fragment has loaded through AnimationCache, which onStop removes from the cache.
     * A path is added on every play, so it can appear more than once.
     */
    private List<String> playedAnimations = new ArrayList<>();

    private View.OnClickListener imageSlotOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no robot connected, the discovery dialog is shown instead of sending anything.
            if (Helper.getAllConnectedRobotsOrEmptyList(getActivity()).size() == 0) {
                //no robots are connected
                RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
            } else {
                // Built-in sounds go through the two-argument playSound, which passes an empty
                // directory.
                playSound((String) v.getTag(), SOUND_VOLUME);
            }
        }
    };

    private View.OnClickListener animationSlotOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (Helper.getAllConnectedRobotsOrEmptyList(getActivity()).size() == 0) {
                //no robots are connected
                RobotManagementViewDialogFragment.showRobotDiscoveryDialog(getActivity());
            } else {
                // The tag is split on a literal '|', escaped because split takes a regex. For
                // example, "a|b" sends a to DASH and b to DOT.
                final String[] animNames = ((String) v.getTag()).split("\\|");
                assert animNames.length == 2;
                for (int n=0; n<animNames.length; ++n) {
                    // The first name goes to DASH, and any later name goes to DOT.
                    RobotType type = n == 0 ? RobotType.DASH : RobotType.DOT;
                    String animationName = Preferences.filePathForAnimationName(animNames[n]);
                    // The path is added to playedAnimations below so that onStop can remove it
                    // from the cache.
                    CommandSetSequence animationSequence = AnimationCache.getInstance().getAnimationFromCacheOrLoadFromFile(
                            getActivity(), animationName);
                    RobotHolder.getInstance().executeCommandSetSequence(animationSequence, type);
                    playedAnimations.add(animationName);
                }
            }
        }
    };

    private View.OnClickListener microphoneOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DialogFragmentRecordSound.startFromActivity(getActivity(), Preferences.APPLICATION_NAME);
        }
    };

    private View.OnClickListener onSlotClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Finds the clicked button's index by linear search. For example, sound_slot_3 gives
            // 2, while an id not in slotIds leaves -1 and nothing plays.
            int slotNumber = -1;
            int id = view.getId();
            for (int i = 0; i < slotIds.length; i++) {
                if (id == slotIds[i]) {
                    slotNumber = i;
                    break;
                }
            }
            if (slotNumber != -1) {
                // Recordings are played from the robot's sound directory, so the three-argument
                // playSound is used.
                playSound(SoundFileHelper.getFilenameForUserAudioSlot(slotNumber),
                         SoundFileHelper.getSoundDirectoryOnRobot(), SOUND_VOLUME);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Create the view hierarchy for this fragment based on XML markup
        View rootView = inflater.inflate(R.layout.fragment_sounds_controls, container, false);

        microphoneView = (LinearLayout)rootView.findViewById(R.id.microphone_layout);
        // Slot buttons are looked up inside the microphone layout, not in the whole root view.
        setupClickListeners(microphoneView, slotIds, onSlotClickListener);

        rootView.findViewById(R.id.start_record_button)
                .setOnClickListener(microphoneOnClickListener);

        // Built-in sounds and animations share the same image loading but get different click
        // handlers.
        loadImagesAndSetupOnClickListener(rootView, imgIdAry, imageSlotOnClickListener);
        loadImagesAndSetupOnClickListener(rootView, imgIdAnimationArray, animationSlotOnClickListener);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        WWEventBus.getInstance().register(this);
    }

    @Override
    public void onStop() {
        // remove played animations from animation cache
        for (String name : playedAnimations) {
            AnimationCache.getInstance().removeAnimationWithPath(name);
        }

        // After unregistering, no recorded-slot events arrive, so no bounce starts after onStop.
        WWEventBus.getInstance().unregister(this);
        super.onStop();
    }

    /**
     * Each slot in the event indexes slotIds, so it must lie between 0 and 9. For example, slot 0
     * bounces the button labeled 1.
     */
    public void onEventMainThread(SoundRecordedSlot event) {
        List<Integer> updatedSlots = event.getSlots();
        for (Integer slot : updatedSlots) {
            playBounceAnimation(microphoneView.findViewById(slotIds[slot]),
                    SLOT_ENLARGE_COEFFICIENT, SLOT_ANIMATION_DURATION);
        }
    }

    private void loadImagesAndSetupOnClickListener(View rootView, int[][] idsAndImages,
                                                   View.OnClickListener listener) {
        WWApplication.getPicasso();
        // applyImages returns the image views it filled, and each one gets the shared listener.
        ImageView[] imgViews = WWUtil.applyImages(rootView, idsAndImages);
        for (ImageView imageView : imgViews) {
            imageView.setOnClickListener(listener);
        }
    }

    private void setupClickListeners(View view, int[] ids, View.OnClickListener listener) {
        //add a "name" (consecutive number) to each slot button 1-10
        for (int i=0; i<ids.length; ++i) {
            final int id = ids[i];
            LabeledImageView item = (LabeledImageView)view.findViewById(id);
            item.setOnClickListener(listener);
            // Labels are 1-based while slot numbers stay 0-based: index 0 shows "1" and index 9
            // shows "10".
            item.getLabelTextView().setText(String.valueOf(i + 1));
        }
    }

    private void playSound(String filename, double volume) {
        playSound(filename, "", volume);
    }

    private void playSound(String filename, String directory, double volume) {
        final RobotHolder rh = RobotHolder.getInstance();
        try {
            Speaker speaker;
            // TextUtils.isEmpty treats null and "" alike, so either value picks the Speaker
            // constructor without a directory.
            if (TextUtils.isEmpty(directory)) {
                speaker = new Speaker(filename, volume);
            } else {
                speaker = new Speaker(filename, directory, volume);
            }
            rh.playSound(speaker);
        } catch (APIException e) {
            // Replaces the exception's stack trace with the stack at this catch site before it is
            // reported.
            e.setStackTrace(Thread.currentThread().getStackTrace());
            //log the error
            FlurryAgent.onError("APIException", e.getDescription(), e);

            // The dialog is built on the fragment's activity, and its single Close button only
            // dismisses it.
            AlertDialog errorDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.sound_erro_message_title)
                    .setMessage(R.string.sound_erro_message)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    })
                    .create();
            errorDialog.show();
        }
    }

    private void playBounceAnimation(final View target, final float enlargeCoefficient, final long duration) {
        // Grows the view from 1.0 to enlargeCoefficient around its center, with pivots at 0.5 of
        // its own width and height.
        final Animation enlargeAnimation = new ScaleAnimation(
                1.0f, enlargeCoefficient,
                1.0f, enlargeCoefficient,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // Each half takes duration / 2. With the defaults, the button grows to 1.2 over 500 ms and
        // shrinks back over 500 ms.
        enlargeAnimation.setDuration(duration / 2);
        enlargeAnimation.setInterpolator(new LinearInterpolator());
        enlargeAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Started from onAnimationEnd, so the shrink begins only after the growth has
                // finished.
                final Animation backAnimation = new ScaleAnimation(
                        enlargeCoefficient, 1.0f,
                        enlargeCoefficient, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                backAnimation.setDuration(duration / 2);
                backAnimation.setInterpolator(new LinearInterpolator());
                target.startAnimation(backAnimation);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        target.startAnimation(enlargeAnimation);
    }
}
