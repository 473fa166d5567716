/*
 * Turns drags of a joystick knob into pan and tilt commands for the robot's head. onAttach reads
 * the control-zone sizes once into static fields shared by all instances. The touch listener moves
 * the knob by changing its layout margins, clamps them and passes them to setRobotHeadPosition.
 * That method converts the margins into degrees relative to the knob's rest position and sends
 * them as radians through RobotHolder. Unforced commands are throttled to one per 50 ms, and
 * releasing the knob snaps it back to rest and forces a final command.
 */
package com.w2.apps.go.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.w2.apps.go.R;
import com.w2.apps.go.robot.RobotHolder;
import com.w2.libraries.chrome.utils.WWUtil;
import com.w2.logging.LoggingHelper;

public class HeadControlFragment extends Fragment {
    private static final String TAG = "HeadControlFragment";
    /**
     * Minimum gap between unforced head commands.
     */
    private static final long MIN_COMMAND_INTERVAL_MS = 50;
    /**
     * Angle limits in degrees; getPanAngle and getTiltAngle scale knob offsets against them.
     */
    private static double sMaxHeadTilt = 20;
    private static double sMinHeadTilt = -10;
    private static double sMaxHeadPan = 120;
    /**
     * Half the knob size in pixels; 0 doubles as the not-yet-measured marker checked in onAttach.
     */
    private static int sControlCircleRadius = 0;
    private static int sBoundaryHorizontalSize;
    private static int sBoundaryVerticalSizeUp;
    private static int sBoundaryVerticalSizeDown;
    private static int sLeftCenterMargin;

    private static final int[][] imgIdAry = {{R.id.head_background_screw0, R.drawable.head_background_screw},
            {R.id.head_background_screw1, R.drawable.head_background_screw},
            {R.id.head_background_screw2, R.drawable.head_background_screw},
            {R.id.head_background_screw3, R.drawable.head_background_screw},
            {R.id.head_control_zone, R.drawable.rc_head_control_zone},
            {R.id.head_controls_dragger, R.drawable.rc_head_joystick},};

    /**
     * Time of the last command actually sent, updated only when the angles changed.
     */
    private long mLastSpeedCommandTime;

    private View mHeadControlView;
    private double mOldPanAngle;
    private double mOldTiltAngle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_head_controls, container, false);

        WWUtil.applyImages(rootView, imgIdAry);

        setupHeadControlView(rootView);
        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        if (sControlCircleRadius == 0) {
            // These fields are static, so the pixel sizes are read once per process and reused by
            // every instance.
            sBoundaryHorizontalSize = activity.getResources().getDimensionPixelSize(R.dimen.head_control_zone_size_x);
            sBoundaryVerticalSizeUp =
                    activity.getResources().getDimensionPixelSize(R.dimen.head_control_dragger_margin_top);

            sLeftCenterMargin =
                    activity.getResources().getDimensionPixelSize(R.dimen.head_control_dragger_margin_left);

            int sBoundaryVerticalSize =
                    activity.getResources().getDimensionPixelSize(R.dimen.head_control_zone_size_y);

            // The zone height is split at the rest position: up is the space above it, down is the
            // remainder.
            sBoundaryVerticalSizeDown = sBoundaryVerticalSize - sBoundaryVerticalSizeUp;

            sControlCircleRadius =
                    (activity.getResources().getDimensionPixelSize(R.dimen.head_control_dragger_size)) / 2;

            // The right boundary shrinks by a quarter of the knob size, which narrows both the
            // right clamp and the right pan range.
            sBoundaryHorizontalSize -= sControlCircleRadius / 2;
        }
        super.onAttach(activity);
    }

    @Override
    public void onStart() {
        // The knob is recentred each time the fragment starts.
        setInitialControlPosition();
        super.onStart();
    }

    private void setupHeadControlView(View rootView) {

        mHeadControlView = rootView.findViewById(R.id.head_controls_dragger);

        mHeadControlView.setOnTouchListener(new View.OnTouchListener() {
            private int initialXOffset, initialYOffset;
            private FrameLayout.LayoutParams params;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                boolean result = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        params = (FrameLayout.LayoutParams) v.getLayoutParams();
                        // Stores the finger-to-margin offsets so the knob keeps its grab point
                        // instead of jumping under the finger.
                        initialXOffset = (int) event.getRawX() - params.leftMargin;
                        initialYOffset = (int) event.getRawY() - params.topMargin;
                        result = true;
                        v.performClick();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // On release or cancel the knob returns to rest and a forced command
                        // follows. At rest both angles come to 0, so the command is sent only if
                        // the head was off centre. The case then falls into default and returns
                        // false.
                        setInitialControlPosition();
                        params = (FrameLayout.LayoutParams) v.getLayoutParams();
                        setRobotHeadPosition(params.leftMargin, params.topMargin, true);
                    default:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        params.leftMargin = (int) event.getRawX() - initialXOffset;
                        params.topMargin = (int) event.getRawY() - initialYOffset;
                        // Margins are clamped before being shown or converted, so the angles come
                        // from the clamped position.
                        clampValues(params);
                        v.setLayoutParams(params);

                        setRobotHeadPosition(params.leftMargin, params.topMargin);
                        result = true;
                        break;
                }
                return result;
            }
        });
    }

    private void setRobotHeadPosition(int xOffset, int yOffset) {
        setRobotHeadPosition(xOffset, yOffset, false);
    }

    private void setRobotHeadPosition(int xOffset, int yOffset, boolean forceCommand) {

        final long commandTime = System.currentTimeMillis();

        // A command is considered when forced, when both offsets are 0, or once 50 ms have passed
        // since the last one sent; it is then sent only if pan or tilt differ from the last sent
        // values.
        if (forceCommand || (xOffset == 0 && yOffset == 0) ||
                (System.currentTimeMillis() - mLastSpeedCommandTime >= MIN_COMMAND_INTERVAL_MS)) {

            double tiltAngle = getTiltAngle(yOffset);
            // Pan is negated, so a knob right of rest gives a negative angle.
            double panAngle = getPanAngle(xOffset) * -1d;

            if (mOldPanAngle != panAngle || mOldTiltAngle != tiltAngle) {
                mLastSpeedCommandTime = commandTime;
                mOldPanAngle = panAngle;
                mOldTiltAngle = tiltAngle;

                LoggingHelper.v(TAG, "Tilt:%f, Pan:%f, offset_x: %d, offset_y:%d", tiltAngle, panAngle, xOffset,
                        yOffset);
                RobotHolder.getInstance().panTiltHead(Math.toRadians(panAngle), Math.toRadians(tiltAngle));
            }
        }
    }

    private double getPanAngle(int xOffset) {
        double xCoefficient;

        double xMovementRangePixels;
        // tempX is 0 at rest. It is scaled by the left range on one side and the right range on
        // the other, so each range end maps to ±120. Example with centre margin 200 and radius 50:
        // leftMargin 75 gives tempX -75, range 150, coefficient -0.5 and pan -60, which the caller
        // turns into +60.
        int tempX = xOffset - sLeftCenterMargin + sControlCircleRadius;

        if (tempX < 0) {
            xMovementRangePixels = (sLeftCenterMargin - sControlCircleRadius);
        } else {
            xMovementRangePixels = (sBoundaryHorizontalSize - sLeftCenterMargin - sControlCircleRadius);
        }

        xCoefficient = ((double) tempX) / xMovementRangePixels;

        double panAngle = sMaxHeadPan * xCoefficient;
        return panAngle;
    }

    private double getTiltAngle(int yOffset) {
        double yCoefficient;
        double yMovementRangePixels;
        double maxAngle;

        // tempY is 0 at rest. Above rest the range is negative, so the coefficient is positive and
        // scaled by 20; below rest it is scaled by -10. The result is negated, so tempY = -(up -
        // radius) gives -20 and tempY = down - radius gives +10.
        int tempY = yOffset - sBoundaryVerticalSizeUp + sControlCircleRadius;
        if (tempY < 0) {
            yMovementRangePixels = -(sBoundaryVerticalSizeUp - sControlCircleRadius);
            maxAngle = sMaxHeadTilt;
        } else {
            yMovementRangePixels =
                    (sBoundaryVerticalSizeDown - sControlCircleRadius);
            maxAngle = sMinHeadTilt;
        }
        yCoefficient = ((double) tempY) / yMovementRangePixels;

        double tiltAngle = maxAngle * yCoefficient;
        return -tiltAngle;
    }

    private void setInitialControlPosition() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mHeadControlView.getLayoutParams();
        // Rest puts the knob centre at (sLeftCenterMargin, sBoundaryVerticalSizeUp), the point
        // where both angle formulas give 0.
        params.leftMargin = sLeftCenterMargin - sControlCircleRadius;
        params.topMargin = sBoundaryVerticalSizeUp - sControlCircleRadius;
        mHeadControlView.setLayoutParams(params);
    }

    private void clampValues(FrameLayout.LayoutParams params) {
        // The left margin is kept between half a radius and the narrowed horizontal boundary minus
        // two radii.
        if (params.leftMargin < (sControlCircleRadius / 2)) {
            params.leftMargin = (sControlCircleRadius / 2);
        } else if (params.leftMargin > sBoundaryHorizontalSize - sControlCircleRadius * 2) {
            params.leftMargin = sBoundaryHorizontalSize - sControlCircleRadius * 2;
        }

        // The top margin is kept between a third of a radius and the full zone height minus 2.4
        // radii; that upper bound is compared as a double and truncated when applied.
        if (params.topMargin < (sControlCircleRadius / 3)) {
            params.topMargin = (sControlCircleRadius / 3);
        } else if (params.topMargin > sBoundaryVerticalSizeDown + sBoundaryVerticalSizeUp -
                sControlCircleRadius * 2.4) {
            params.topMargin = (sBoundaryVerticalSizeDown + sBoundaryVerticalSizeUp -
                    (int) (sControlCircleRadius * 2.4));
        }
    }
}
