/*
 * Shows one robot's name, firmware version, serial number and personality-colored image, with
 * localized labels and a personalize button. While it has a robot, it registers on that robot's
 * internal event bus, and it redraws when a RobotPersonalityUpdated event names the same robot.
 * setRobot moves the subscription from the old robot to the new one, and attach and detach add and
 * remove it. isRegistered checks make repeated calls harmless. The context has to be a
 * FragmentActivity, because the dialog and localization calls cast it.
 */
package com.w2.libraries.chrome.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementConfigureRobotDialogFragment;
import com.w2.libraries.chrome.events.RobotPersonalityUpdated;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;

import de.greenrobot.event.EventBus;

public class PersonalizeRobotView extends FrameLayout {

    /**
     * Callback that takes a robot. It is only stored by setOnRobotSelectedListener.
     */
    public interface OnRobotSelectedListener {
        public void onSelected(Robot robot);
    }

    private ImageView titleImageView;
    private TextView nameTextView;
    private TextView firmwareVersionTextView;
    private TextView serialNumberTextView;
    private TextView personalizeRobotTextView;

    private TextView robotNameLabel;
    private TextView robotFirmwareLabel;
    private TextView robotSerialNumberLabel;

    /**
     * Cast from the Robot passed to setRobot. It is null until then, which turns the bus calls
     * into no-ops.
     */
    private RobotImpl robot;

    private OnRobotSelectedListener onRobotSelectedListener;

    public PersonalizeRobotView(Context context) {
        super(context);

        initialize();
    }

    public PersonalizeRobotView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize();
    }

    public PersonalizeRobotView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initialize();
    }

    @TargetApi(21)
    public PersonalizeRobotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initialize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Re-registers when the view returns to a window after a detach. With no robot set yet,
        // nothing happens.
        setSubscriptionState(robot, /* subscribe */ true);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering before super stops a detached view from receiving further refresh events.
        setSubscriptionState(robot, /* subscribe */ false);

        super.onDetachedFromWindow();
    }

    public Robot getRobot() {
        return robot;
    }

    /**
     * The argument has to be a RobotImpl, or the cast throws. The old robot's bus is left before
     * the field changes, because the old id is unknown afterwards. The view subscribes to the new
     * bus even before it is attached.
     */
    public void setRobot(Robot robot) {

        setSubscriptionState(this.robot, /* subscribe */ false);

        this.robot = (RobotImpl) robot;
        refreshViewForRobot();

        setSubscriptionState(this.robot, /* subscribe */ true);
    }


    public void setOnRobotSelectedListener(OnRobotSelectedListener onRobotSelectedListener) {
        this.onRobotSelectedListener = onRobotSelectedListener;
    }

    private OnClickListener onPersonaliseButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens the same dialog that PersonalizeRobotControl opens, for a connected robot and
            // its id.
            if(robot.isConnected()) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                RobotManagementConfigureRobotDialogFragment dialog = RobotManagementConfigureRobotDialogFragment.getInstance(robot.getRobotId());
                dialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                dialog.show(fragmentManager, RobotManagementConfigureRobotDialogFragment.class.getSimpleName());
            }
        }
    };

    public void onEventMainThread(RobotPersonalityUpdated event) {
        // Events for other robots are ignored. isSameRobot compares the event's robot with the one
        // shown here.
        if(event.getRobot().isSameRobot(robot))
            refreshViewForRobot();
    }

    /**
     * There is one bus per robot id. The checks keep register from running twice and unregister
     * from running when not registered, so callers need not track the state.
     */
    private void setSubscriptionState(Robot robot, boolean subscribe)
    {
        if (robot != null)
        {
            final EventBus eventBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());

            if (subscribe && !eventBus.isRegistered(this))
            {
                eventBus.register(this);
            }
            else if (!subscribe && eventBus.isRegistered(this))
            {
                eventBus.unregister(this);
            }
        }
    }

    private void initialize() {
        // Inflating has to come first, because each findViewById below looks inside the inflated
        // layout.
        inflate(getContext(), R.layout.personalize_robot_view, this);

        titleImageView = (ImageView) findViewById(R.id.about_robot_image);
        nameTextView = (TextView) findViewById(R.id.about_robot_name);
        firmwareVersionTextView = (TextView) findViewById(R.id.about_firmware_version);
        serialNumberTextView = (TextView) findViewById(R.id.about_serial_number);
        personalizeRobotTextView = (TextView) findViewById(R.id.personalize_robot_button_text);

        // Label texts come from LocaManager through the activity, so the context cast in
        // getActivity has to succeed.
        LocaManager.getInstance().setViewText(getActivity(), personalizeRobotTextView, R.string.personalize_your_robot);

        robotNameLabel = (TextView) findViewById(R.id.about_robot_name_label);
        LocaManager.getInstance().setViewText(getActivity(), robotNameLabel, R.string.robot_name);

        robotFirmwareLabel = (TextView) findViewById(R.id.about_firmware_version_label);
        LocaManager.getInstance().setViewText(getActivity(), robotFirmwareLabel, R.string.firmware_version);

        robotSerialNumberLabel = (TextView) findViewById(R.id.about_serial_number_label);
        LocaManager.getInstance().setViewText(getActivity(), robotSerialNumberLabel, R.string.serial_number);

        // The text view acts as the personalize button.
        personalizeRobotTextView.setOnClickListener(onPersonaliseButtonClickListener);
        Helper.setTypeFace(Constants.FONT_BARIOL_REGULAR, personalizeRobotTextView,getActivity());
    }

    private FragmentActivity getActivity() {
        // Throws ClassCastException when the view was built with a context that is not a
        // FragmentActivity.
        return (FragmentActivity) getContext();
    }

    /**
     * Needs a non-null robot, and sets the fonts again on each refresh. The personality color
     * index is passed as a string, together with the internal robot type, to the helper that
     * updates titleImageView.
     */
    private void refreshViewForRobot() {
        nameTextView.setText(robot.getName());
        Helper.setTypeFace(Constants.FONT_BARIOL_REGULAR, nameTextView,getActivity());
        firmwareVersionTextView.setText(robot.getFirmwareVersion());
        Helper.setTypeFace(Constants.FONT_BARIOL_REGULAR, firmwareVersionTextView,getActivity());
        serialNumberTextView.setText(robot.getSerialNumber());
        Helper.setTypeFace(Constants.FONT_BARIOL_REGULAR, serialNumberTextView,getActivity());

        Helper.setTypeFace(Constants.FONT_BARIOL_REGULAR, robotNameLabel, getActivity());
        Helper.setTypeFace(Constants.FONT_BARIOL_REGULAR, robotFirmwareLabel,getActivity());
        Helper.setTypeFace(Constants.FONT_BARIOL_REGULAR, robotSerialNumberLabel,getActivity());
        Helper.setPeronalityColorToRobotImage(robot.getPersonalityColorIndex().toString(), robot.getRobotTypeInternal(),
                titleImageView, true);
    }
}
