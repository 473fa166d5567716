/*
 * Lets the user pick ear and chest colors and a blink mode for the connected robot. Each color
 * picker change is passed to the LightsBlinker that arrives through the fragment arguments. The
 * left and right arrows cycle the blink mode and restart blinking with the last picked colors.
 * While resumed, the fragment listens on each connected robot's event bus. In Constant mode it
 * resends the stored colors whenever a command set sequence finishes or is stopped. Picker
 * positions and the mode are captured in, and restored from, a FragmentState.
 */
package com.w2.apps.go.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.RobotCommandSetSequenceFinished;
import com.w2.api.engine.events.RobotCommandSetSequenceStopped;
import com.w2.api.engine.robots.Robot;
import com.w2.apps.go.R;
import com.w2.apps.go.robot.LightsBlinker;
import com.w2.apps.go.robot.RobotHolder;
import com.w2.apps.go.settings.FragmentStateHolder;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWUtil;

import de.greenrobot.event.EventBus;

import java.util.List;

public class LightsControlFragment extends FragmentWithState {
    /**
     * Current blink mode. It starts from the FragmentState defaults in onCreateView and is then
     * replaced by applySavedState or by the arrow buttons.
     */
    private LightsBlinker.BlinkType mBlinkType;
    private static final String ARG_BLINKER = "ARG_BLINKER";
    /**
     * Last ear and chest colors reported by the pickers. They stay at 0 until a picker reports a
     * change, and they are reused whenever blinking restarts or Constant lights are resent.
     */
    private int mLastEarColor;
    private int mLastChestColor;
    private ColorPickerView mColorPickerEar;
    private ColorPickerView mColorPickerChest;
    private ImageView mLightType;
    private LightsBlinker mLightsBlinker;

    /**
     * Pairs of view id and drawable id that WWUtil.applyImages binds onto the inflated layout.
     */
    int[][] imgIdTpls = new int[][]{
            {R.id.body_pattern_bg_sm, R.drawable.body_pattern_bg_sm},
            {R.id.mode_arrow_left, R.drawable.rc_light_mode_left_button},
            {R.id.mode_arrow_right, R.drawable.rc_light_mode_right_button},
            {R.id.view_chest_icon, R.drawable.chest_icon},
    };

    /**
     * The blinker travels as a Serializable fragment argument and is read back in onCreateView, so
     * it must be supplied through this factory before the view is created.
     */
    public static LightsControlFragment newInstance(LightsBlinker blinker) {
        LightsControlFragment result = new LightsControlFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_BLINKER, blinker);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_lights_controls,
                container, false);

        WWUtil.applyImages(rootView, imgIdTpls);

        // Read before the pickers and arrows are wired, because their listeners call into
        // mLightsBlinker.
        mLightsBlinker = (LightsBlinker) getArguments().getSerializable(ARG_BLINKER);
        mLightType = (ImageView) rootView.findViewById(R.id.light_mode);
        setUpColorPickers(rootView);
        setUpLightModeArrows(rootView);
        // This is only the default mode. A saved mode arrives later through applySavedState, which
        // also needs the pickers created by setUpColorPickers above.
        mBlinkType = FragmentState.defaultValues().blinkType;
        showModeImage(mBlinkType);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        final List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
        EventBus robotEventBus;
        for (Robot robot : connectedRobots) {
            robotEventBus = EventBusFactory.getRobotEventBus(robot.getRobotId());
            // onResume can run several times while a robot stays connected, so registration is
            // checked first to avoid subscribing twice to the same bus.
            if(!robotEventBus.isRegistered(this)) {
                robotEventBus.register(this);
            }
        }
    }

    @Override
    public void onPause() {
        final List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
        for (Robot robot : connectedRobots) {
            // Unregisters from the bus of each robot connected at this moment, so those robots'
            // events stop reaching the paused fragment.
            EventBusFactory.getRobotEventBus(robot.getRobotId()).unregister(this);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the applyImages call in onCreateView, passing the same view tree to
        // WWUtil.unbindDrawables.
        WWUtil.unbindDrawables(getView());
    }

    /**
     * Both sequence events lead to the same check, so a finished sequence and a stopped sequence
     * are treated alike.
     */
    public void onEvent(RobotCommandSetSequenceFinished event) {
        resendLightCommandIfConstant(event.getRobot());
    }

    public void onEvent(RobotCommandSetSequenceStopped event) {
        resendLightCommandIfConstant(event.getRobot());
    }

    private void resendLightCommandIfConstant(Robot robot) {
        // Resend the lights for the CONSTANT blink state once a command set sequence is finished/stopped.
        if (mBlinkType == LightsBlinker.BlinkType.Constant) {
            // The colors come from the fragment's last picker values, not from the robot in the
            // event, and they go through RobotHolder rather than the blinker.
            RobotHolder.getInstance().setEarChestLights(mLastEarColor, mLastChestColor);
        }
    }

    private void setUpLightModeArrows(View rootView) {
        ImageView arrowLeft = (ImageView) rootView.findViewById(R.id.mode_arrow_left);
        ImageView arrowRight = (ImageView) rootView.findViewById(R.id.mode_arrow_right);
        arrowLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping left wraps from the first mode to the last: at ordinal 0, nextVal
                // becomes -1 and is reset to values().length - 1.
                int nextVal = mBlinkType.ordinal() - 1;
                if (nextVal < 0)
                {
                    nextVal = LightsBlinker.BlinkType.values().length - 1;
                }
                mBlinkType = LightsBlinker.BlinkType.values()[nextVal];
                showModeImage(mBlinkType);
                // Each mode change restarts blinking at once with the stored chest and ear colors.
                sendLightsCommandToRobot();
            }
        });

        arrowRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stepping right wraps from the last mode back to ordinal 0.
                int nextVal = mBlinkType.ordinal() + 1;
                if (nextVal >= LightsBlinker.BlinkType.values().length)
                {
                    nextVal = 0;
                }
                mBlinkType = LightsBlinker.BlinkType.values()[nextVal];
                showModeImage(mBlinkType);
                sendLightsCommandToRobot();
            }
        });
    }

    private void showModeImage(LightsBlinker.BlinkType blinkType) {
        int imageId = 0;
        switch (blinkType) {
            case Off:
                imageId = R.drawable.rc_light_mode_straight_off;
                break;
            case Constant:
                imageId = R.drawable.rc_light_mode_straight_on;
                break;
            case Pulse:
                imageId = R.drawable.rc_light_mode_binary;
                break;
            case Sine:
                imageId = R.drawable.rc_light_mode_sine;
                break;
        }
        mLightType.setImageResource(imageId);
    }

    private void setUpColorPickers(View rootView) {
        mColorPickerEar = (ColorPickerView) rootView.findViewById(R.id.view_ear_colorpicker);
        mColorPickerEar.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void colorChanged(int newColor) {
                // identical consecutive ear colors are not sent again
                if(newColor != mLastEarColor) {
                    mLastEarColor = newColor;
                    mLightsBlinker.setEarColor(mLastEarColor);
                }
            }
        });
        mColorPickerEar.setIsBlackWhite(false);

        mColorPickerChest = (ColorPickerView) rootView.findViewById(R.id.view_chest_colorpicker);
        mColorPickerChest.setOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void colorChanged(int newColor) {
                // Same change filter as the ear picker, applied to the chest color.
                if(newColor != mLastChestColor) {
                    mLastChestColor = newColor;
                    mLightsBlinker.setChestColor(mLastChestColor);
                }
            }
        });
        mColorPickerChest.setIsBlackWhite(false);
    }

    private void sendLightsCommandToRobot() {
        // startBlink takes the chest color before the ear color, the reverse of the order used by
        // setEarChestLights.
        mLightsBlinker.startBlink(mBlinkType, mLastChestColor, mLastEarColor);
    }

    @Override
    protected <T extends FragmentStateHolder.UiFragmentState> void applySavedState(T savedState) {
        // The cast assumes the saved state was produced by this class's getCurrentState or
        // defaultStateObject.
        final FragmentState state = (FragmentState)savedState;
        mBlinkType = state.blinkType;
        mColorPickerChest.setInitialState(state.chestPickerValue);
        mColorPickerEar.setInitialState(state.earPickerValue);
        showModeImage(mBlinkType);
        // Restoring also resends the lights, so the robot follows the restored mode straight away.
        // mLastEarColor and mLastChestColor are not set here; they change only when a picker
        // reports a color through its listener.
        sendLightsCommandToRobot();
    }

    @Override
    protected <T extends FragmentStateHolder.UiFragmentState> T  getCurrentState() {
        // Captures picker positions rather than colors, together with the mode, so restoring goes
        // back through the pickers' setInitialState.
        return (T) new FragmentState(mColorPickerEar.getCurrentPosition(),
                mColorPickerChest.getCurrentPosition(), mBlinkType);
    }

    @Override
    protected <T extends FragmentStateHolder.UiFragmentState> T defaultStateObject() {
        return (T) FragmentState.defaultValues();
    }

    /**
     * Picker positions are kept as the doubles returned by getCurrentPosition. defaultValues sets
     * both pickers to 0.5 and the mode to Pulse.
     */
    static class FragmentState implements FragmentStateHolder.UiFragmentState {
        public double earPickerValue;
        public double chestPickerValue;
        public LightsBlinker.BlinkType blinkType;


        public FragmentState(double earPickerValue, double chestPickerValue, LightsBlinker.BlinkType blinkType) {
            this.earPickerValue = earPickerValue;
            this.chestPickerValue = chestPickerValue;
            this.blinkType = blinkType;
        }

        public static FragmentState defaultValues() {
            return new FragmentState(0.5, 0.5, LightsBlinker.BlinkType.Pulse);
        }
    }
}
