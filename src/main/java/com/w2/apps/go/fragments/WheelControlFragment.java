/*
 * Turns a draggable joystick puck into linear and angular speed commands for a robot, with a
 * four-level speed selector that caps the linear speed. onCreateView loads the images, wires the
 * speed buttons and attaches a touch listener that moves the puck through its layout margins. The
 * margins are clamped to a circle and passed to setRobotSpeed, which sends at most one command
 * every 50 ms. On release, a Handler callback scales the last sent offset down to zero in steps.
 * The speed level index is the only state saved and restored, as a FrameState, and the radii read
 * in onAttach must be set before any speed is computed.
 */
package com.w2.apps.go.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.w2.apps.go.R;
import com.w2.apps.go.robot.RobotHolder;
import com.w2.apps.go.settings.FragmentStateHolder;
import com.w2.libraries.chrome.flurry.WWApplication;
import com.w2.logging.LoggingHelper;

public class WheelControlFragment extends FragmentWithState {

	private static final String TAG = "WheelControlFragment";

	// min time between speed commands
	private static final long MIN_COMMAND_INTERVAL_MS = 50;

	// amount of time to wait each step of decelerating the robot
	private static final int STOP_TIMER_DELAY_MS = 30;

	// number of steps (iterations of deceleration timer)
	private static final int STOP_TIMER_STEPS = 10;

	private ImageView mSpeedLevel1;
	private ImageView mSpeedLevel2;
	private ImageView mSpeedLevel3;
	private ImageView mSpeedLevel4;

	/**
	 * Angular speed sent when the puck sits at full horizontal deflection; smaller offsets scale
	 * it linearly in sendSpeedToRobot.
	 */
	private double mAngularMaxSpeed = Math.PI;
	// maximum linear speed for each speed level
	private double[] mSpeedLevel = {30,60,85,110};

	// speed level, 0 to 3 or slow to fast
	private int mSpeedLevelIndex;

	private View mWheelControlView;

	// non-null while the joystick has returned to neutral and the
	// speeds are progressively decreasing to 0
	private Handler mStopTimer;

	// current stop-timer iteration
	private int mStopTimerStepCount = STOP_TIMER_STEPS;

	// time of last sent speed command
	private long mLastSpeedCommandTime;

	// current wheel speed, to calculate deceleration
	private int mCurrentOffsetX;
	private int mCurrentOffsetY;

	// boundary and control point radii
	private static int sBoundaryRadius;
	/**
	 * Static, so shared by every instance and rewritten in each onAttach. Their difference is the
	 * largest puck offset, used both for clamping and as the divisor when scaling speeds.
	 */
	private static int sControlCircleRadius;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_wheel_controls, container, false);
		Picasso picasso = WWApplication.getPicasso();

		// load images
		int[][] imgs = new int[][] {

			{R.id.rc_wheel_drive_zone, R.drawable.rc_wheel_drive_zone},
			{R.id.wheel_control, R.drawable.rc_drive_joystick},
			{R.id.rc_drive_speed_level1, R.drawable.rc_drive_speed_level1},
			{R.id.rc_drive_speed_level2, R.drawable.rc_drive_speed_level2},
			{R.id.rc_drive_speed_level3, R.drawable.rc_drive_speed_level3},
			{R.id.rc_drive_speed_level4, R.drawable.rc_drive_speed_level4},
			{R.id.separator1, R.drawable.separator},
			{R.id.separator2, R.drawable.separator},
			{R.id.separator3, R.drawable.separator},
			{R.id.speed_control_increase, R.drawable.rc_drive_speed_button_plus},
			{R.id.speed_control_decrease, R.drawable.rc_drive_speed_button_minus},

		};

		// Each row pairs a view id with the drawable Picasso loads into it.
		for (int i= 0; i < imgs.length; i++) {

			int viewId = imgs[i][0];
			int imgId = imgs[i][1];

			ImageView imgView = (ImageView) rootView.findViewById(viewId);
			picasso.load(imgId).into(imgView);
		}

		setupSpeedControl(rootView);
		setupWheelControlView(rootView);

		return rootView;
	}

	private void setupSpeedControl(final ViewGroup view) {

		final ImageView increaseSpeedButton = (ImageView) view.findViewById(R.id.speed_control_increase);
		final ImageView decreaseSpeedButton = (ImageView) view.findViewById(R.id.speed_control_decrease);

		setSpeedControlButton(view, increaseSpeedButton, true);
		setSpeedControlButton(view, decreaseSpeedButton, false);

		mSpeedLevel1 = (ImageView) view.findViewById(R.id.rc_drive_speed_level1);
		mSpeedLevel2 = (ImageView) view.findViewById(R.id.rc_drive_speed_level2);
		mSpeedLevel3 = (ImageView) view.findViewById(R.id.rc_drive_speed_level3);
		mSpeedLevel4 = (ImageView) view.findViewById(R.id.rc_drive_speed_level4);

		mSpeedLevel1.setOnClickListener(setUpSpeedLevelOnClick(0));
		mSpeedLevel2.setOnClickListener(setUpSpeedLevelOnClick(1));
		mSpeedLevel3.setOnClickListener(setUpSpeedLevelOnClick(2));
		mSpeedLevel4.setOnClickListener(setUpSpeedLevelOnClick(3));
	}

	/**
	 * hasIncreased picks the direction; the clamped level is stored only through
	 * showSpeedIndicator.
	 */
	private void setSpeedControlButton(final ViewGroup view, final ImageView imageView, final boolean hasIncreased) {

		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int newSpeedLevel = adjustCurrentSpeedLevel(hasIncreased);
				showSpeedIndicator(newSpeedLevel);
			}
		});

	}

	/**
	 * Does not change mSpeedLevelIndex; it only returns the neighbour level clamped to 0..3, so
	 * increasing at level 3 returns 3 again.
	 */
	private int adjustCurrentSpeedLevel(boolean hasIncreased) {

		int newSpeedLevel;
		if (hasIncreased) {
			newSpeedLevel = mSpeedLevelIndex + 1;
		} else {
			newSpeedLevel = mSpeedLevelIndex - 1;
		}

		if (newSpeedLevel < 0) {
			newSpeedLevel = 0;
		} else if (newSpeedLevel > 3) {
			newSpeedLevel = 3;
		}
		return newSpeedLevel;
	}

	// Speed indicator controls
	protected void showSpeedIndicator(int newSpeedLevelIndex) {

		LoggingHelper.i(TAG, "Speed changed from %d to %d", mSpeedLevelIndex, newSpeedLevelIndex);

		// The stored index selects the mSpeedLevel entry used by every later speed command. The
		// first level image is never changed here because it stays lit at every level.
		mSpeedLevelIndex = newSpeedLevelIndex;

		switch(mSpeedLevelIndex) {

			case 0:
				mSpeedLevel2.setImageResource(R.drawable.rc_drive_speed_level2_white);
				mSpeedLevel3.setImageResource(R.drawable.rc_drive_speed_level3_white);
				mSpeedLevel4.setImageResource(R.drawable.rc_drive_speed_level4_white);
				break;

			case 1:
				mSpeedLevel2.setImageResource(R.drawable.rc_drive_speed_level2);
				mSpeedLevel3.setImageResource(R.drawable.rc_drive_speed_level3_white);
				mSpeedLevel4.setImageResource(R.drawable.rc_drive_speed_level4_white);
				break;

			case 2:
				mSpeedLevel2.setImageResource(R.drawable.rc_drive_speed_level2);
				mSpeedLevel3.setImageResource(R.drawable.rc_drive_speed_level3);
				mSpeedLevel4.setImageResource(R.drawable.rc_drive_speed_level4_white);
				break;

			case 3:
				mSpeedLevel2.setImageResource(R.drawable.rc_drive_speed_level2);
				mSpeedLevel3.setImageResource(R.drawable.rc_drive_speed_level3);
				mSpeedLevel4.setImageResource(R.drawable.rc_drive_speed_level4);
				break;
		}
	}

	/**
	 * Each level image jumps straight to its own index instead of stepping.
	 */
	private View.OnClickListener setUpSpeedLevelOnClick(final int speedValue) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSpeedIndicator(speedValue);
			}
		};
	}


	// WHEEL CONTROLS View and Logic

	private void setupWheelControlView(final View rootView) {

		mWheelControlView = rootView.findViewById(R.id.wheel_control);

		mWheelControlView.setOnTouchListener(new View.OnTouchListener() {

			// offset between the initial touch location and the puck's margins
			private int initialXOffset;
			// Keeping the touch-to-margin offset stops the puck from jumping under the finger when
			// a drag starts.
			private int initialYOffset;
			private FrameLayout.LayoutParams params;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				final int X = (int) event.getRawX();
				final int Y = (int) event.getRawY();

				boolean touchConsumed = false;

				switch (event.getAction()) {

					case MotionEvent.ACTION_DOWN:

						params = (FrameLayout.LayoutParams) v.getLayoutParams();
						// Example: a touch at raw X 500 with leftMargin 0 gives an offset of 500,
						// so a later move to 540 sets leftMargin to 40.
						initialXOffset = X - params.leftMargin;
						initialYOffset = Y - params.topMargin;
						touchConsumed = true;
						break;

					case MotionEvent.ACTION_UP:

					case MotionEvent.ACTION_CANCEL:
						// ACTION_UP falls through to here. The puck snaps back to the centre, and
						// the zero speed starts the deceleration ramp if the robot was moving. The
						// event is reported as not consumed.
						params.topMargin = 0;
						params.leftMargin = 0;
						v.setLayoutParams(params);
						setRobotSpeed(0, 0);
						break;

					case MotionEvent.ACTION_MOVE:

						// re-position puck in response to drag
						params.leftMargin = X - initialXOffset;
						params.topMargin = Y - initialYOffset;

						// ensure puck is not dragged beyond wheel bounds
						clampValues(params);

						// move puck to calculated (and clamped) x/y coords
						v.setLayoutParams(params);

						// set robot wheel speeds
						setRobotSpeed(params.leftMargin, params.topMargin);

						touchConsumed = true;
						break;
				}
				return touchConsumed;
			}
		});

	}

	/** Set wheel speed, or use deceleration timer to approach 0 speed slowly. */
	private void setRobotSpeed(int xOffset, int yOffset) {

		// A zero offset while the last sent offset was non-zero means the puck was released, so
		// the speed ramps down instead of being sent at once. If the last offset was already zero,
		// execution falls through and sends zero directly.
		if ((xOffset == 0) && (yOffset == 0) && ((mCurrentOffsetX != 0) || (mCurrentOffsetY !=0))) {

			// user has let go of joystick, start setting speed to 0 slowly
			setupStopping();
			return;
		}

		long commandTime = System.currentTimeMillis();

		if (mStopTimer != null) {
			// user wants to move, cancel any timer slowly slowing robot to stop
			LoggingHelper.v(TAG, "Stopping: Joystick moved, stopping canceled prematurely");
			cancelStopping();
		}

		// Moves within 50 ms of the last command are dropped, and in that case the current offsets
		// are not updated. Deceleration steps also refresh mLastSpeedCommandTime.
		if ((commandTime - mLastSpeedCommandTime) >= MIN_COMMAND_INTERVAL_MS) {

			mCurrentOffsetX = xOffset;
			mCurrentOffsetY = yOffset;

			sendSpeedToRobot(xOffset, yOffset);
		}
	}

	/** Ensure we aren't wasting resources, e.g. if user had background task decelerating wheels, if now they've moved the joystick again. */
	private void cancelStopping() {

		if (mStopTimer != null) {
			LoggingHelper.i(TAG, "Stopping: cancled stopping");
			mStopTimer.removeCallbacks(mStopTimerCallback);
			mStopTimer = null;
		}
	}

	/** Setup a deceleration timer to try to slow robot smoothly (by decreasing speed in steps), until robot stops. */
	private void setupStopping() {
		LoggingHelper.i(TAG, "Stopping: setting up stopping from offset %d, %d", mCurrentOffsetX, mCurrentOffsetY);
		cancelStopping();
		// A fresh Handler is bound to the calling thread's looper. The first step is posted with
		// no delay.
		mStopTimer = new Handler();
		mStopTimerStepCount = STOP_TIMER_STEPS;
		mStopTimer.postDelayed(mStopTimerCallback, 0);
	}

	private Runnable mStopTimerCallback = new Runnable() {

		public void run() {

			// With 10 steps, the first run leaves 9, so the ratio is 0.9. For offsets (40, -80) it
			// sends (36, -72), then 0.8, and so on down to 0.1. The tenth run reaches 0 and sends
			// a full stop, about 270 ms after release.
			mStopTimerStepCount--;
			if (mStopTimerStepCount == 0) {

				// end stopping loop
				cancelStopping();
				sendSpeedToRobot(0,0);
				// Resetting here stops a later zero offset from starting another ramp.
				mCurrentOffsetX = mCurrentOffsetY = 0;

			} else {

				double ratio = ((double) mStopTimerStepCount) / ((double) STOP_TIMER_STEPS);
				LoggingHelper.i(TAG, "Stopping: Timer doing step %d with ratio %f, speed:%d, %d", mStopTimerStepCount, ratio, (int) (mCurrentOffsetX * ratio), (int) (mCurrentOffsetY * ratio));

				sendSpeedToRobot((int) (mCurrentOffsetX * ratio), (int) (mCurrentOffsetY * ratio));

				// If cancelStopping ran during this step, the callback is not reposted and the
				// loop ends.
				if (mStopTimer != null) {
					mStopTimer.postDelayed(mStopTimerCallback, STOP_TIMER_DELAY_MS);
				}
			}
		}
	};

	private void sendSpeedToRobot(int xOffset, int yOffset) {

		double linearMaxSpeed = mSpeedLevel[mSpeedLevelIndex];
		// Negated because screen Y grows downward, so dragging up, which gives a negative
		// topMargin, drives forward. Example: at level index 2 (85) with a radius difference of
		// 100, a topMargin of -50 gives a speed of 42.5.
		double speed = -(linearMaxSpeed * yOffset) / (sBoundaryRadius - sControlCircleRadius);
		// Dragging right gives a negative angular speed; a full 100-pixel offset at the same
		// radius difference gives -π.
		double angle = -(mAngularMaxSpeed * xOffset) / (sBoundaryRadius - sControlCircleRadius);

		mLastSpeedCommandTime = System.currentTimeMillis();
		RobotHolder.getInstance().moveLinearAngular(speed,angle);
	}

	private void clampValues(FrameLayout.LayoutParams params) {

		// Distance of the puck from the centre. When it exceeds the allowed radius, both margins
		// are divided by the same proportion, which keeps the direction. Example: with a limit of
		// 100, margins (120, 160) have distance 200 and proportion 2, giving (60, 80).
		final double pointFromCenter = Math.sqrt((params.leftMargin * params.leftMargin)
				+ (params.topMargin * params.topMargin));
		final double proportion = pointFromCenter / (sBoundaryRadius - sControlCircleRadius);
		if (proportion > 1 || proportion < -1) {

			params.leftMargin = (int) (params.leftMargin / proportion);
			params.topMargin = (int) (params.topMargin / proportion);
		}
	}

	// Lifecycle and State management

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// The radii are read on attach, before onCreateView wires the touch handling that depends
		// on them.
		sBoundaryRadius = activity.getResources().getDimensionPixelSize(R.dimen.control_zone_size) / 2;
		sControlCircleRadius = activity.getResources().getDimensionPixelSize(R.dimen.control_dragger_size);
	}

	@Override
	public void onStop() {

		LoggingHelper.d(TAG, "Lifecycle: onStop");
		super.onStop();
	}

	@Override
	public void onDestroy() {

		LoggingHelper.d(TAG, "Lifecycle: onDestroy");
		super.onDestroy();
	}

	// State management

	@Override
	protected <T extends FragmentStateHolder.UiFragmentState> void applySavedState(T savedState) {

		// Assumes the saved state is a FrameState. Calling showSpeedIndicator also refreshes the
		// level images to match.
		FrameState state = (FrameState) savedState;
		mSpeedLevelIndex = state.speed;
		showSpeedIndicator(mSpeedLevelIndex);
	}

	@Override
	protected <T extends FragmentStateHolder.UiFragmentState> T getCurrentState() {

		// Only the speed level is captured; the puck position and any running deceleration are
		// not.
		return (T) new FrameState(mSpeedLevelIndex);
	}

	@Override
	protected <T extends FragmentStateHolder.UiFragmentState> T defaultStateObject() {

		return (T) FrameState.defaultValues();
	}

	/**
	 * speed holds the level index from 0 to 3. The default of 2 selects the third level, a maximum
	 * linear speed of 85.
	 */
	static class FrameState implements FragmentStateHolder.UiFragmentState {
		public int speed;

		public FrameState(int speed) {

			this.speed = speed;
		}

		public static FrameState defaultValues() {

			return new FrameState(2);
		}
	}

}
