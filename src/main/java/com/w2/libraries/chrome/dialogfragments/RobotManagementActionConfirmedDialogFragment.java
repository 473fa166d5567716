/*
 * Confirmation dialog shown after a robot was configured or had its firmware updated. Each
 * getInstance stores the robot id and the one parent dialog it came from. The view shows that
 * robot's name and tinted image, and the close and next buttons both dismiss the stored parent and
 * then this dialog. On a first run the close button is hidden and the first-run flag is cleared,
 * so the next showing uses the normal look.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;

import java.util.List;

public class RobotManagementActionConfirmedDialogFragment extends ChromeBaseDialogFragment
{

	RobotManagementConfigureRobotDialogFragment mConfigureRobotDialogFragment;
	RobotManagementHardwareUpdateRobotDialogFragment mFirmwareUpdateDialogFragment;

	private String LOG_TAG = "RobotManagementConfigureConfirmedDialogFragment";
	private ImageView mCloseButton;

	/**
	 * Matched against getRobotId of each connected robot; it stays 0 if the fragment is built
	 * without getInstance.
	 */
	private int mRobotId; // robot id which was configured/updated



	/**
	 * Only the configure parent is set here, so the click handlers skip the firmware one; the
	 * other overload does the reverse.
	 */
	public static RobotManagementActionConfirmedDialogFragment getInstance( RobotManagementConfigureRobotDialogFragment configureRobotDialogFragment, int roboid)
	{
		RobotManagementActionConfirmedDialogFragment result = new RobotManagementActionConfirmedDialogFragment();
		result.mConfigureRobotDialogFragment = configureRobotDialogFragment;
		result.mRobotId = roboid;
		return result;
	}

	public static RobotManagementActionConfirmedDialogFragment getInstance( RobotManagementHardwareUpdateRobotDialogFragment updateRobotDialogFragment, int roboid)
	{
		RobotManagementActionConfirmedDialogFragment result = new RobotManagementActionConfirmedDialogFragment();
		result.mFirmwareUpdateDialogFragment = updateRobotDialogFragment;
		result.mRobotId = roboid;
		return result;
	}

	@Override
	protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.dialogfragment_rm_action_confirm,container );
		setRobotNameAndImage(rootView);
		// Must run before setFTUE, which reads mCloseButton to hide or show its parent.
		setExitButtons(rootView);
		setFTUE(rootView);
		return rootView;
	}

	@Override
	public void onStart()
	{
		// getView is already set here, since onCreateView runs before onStart.
		this.preventBackKeystroke();
		super.onStart();
	}

	// uses the cached FTUE config data
	private void setFTUE(View rootView)
	{
		RelativeLayout mainFrame = (RelativeLayout)rootView.findViewById(R.id.configure_confirm_view_holder);

		// Reads the cached first-run flag. When it is true, the flag is written back as false, so
		// only the first showing gets the first-run background and the hidden close button.
		boolean mIsfirstRun = WWConfiguration.getInstance().getFirstTimeUserExperience();

		if(mIsfirstRun)
		{
			mainFrame.setBackgroundColor(this.getActivity().getResources().getColor(R.color.ftue_chrome_screen_background));
			((View) mCloseButton.getParent()).setVisibility(View.GONE);
			WWConfiguration.getInstance().setFirstUserExperience(false,this.getActivity());
		}else
		{
			mainFrame.setBackgroundColor(this.getActivity().getResources().getColor(R.color.dark_grey));
			((View) mCloseButton.getParent()).setVisibility(View.VISIBLE);
		}

	}

	private void setExitButtons(View view)
	{
		// close button
		mCloseButton = (ImageView) view.findViewById(R.id.configure_done_fragment_close);
		mCloseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) {
				LoggingHelper.i(LOG_TAG, "Close button clicked, go to control fragment");

				// Each factory sets only one parent, so at most one of these dismiss calls runs.
				if (mConfigureRobotDialogFragment!=null)
				{
					mConfigureRobotDialogFragment.dismiss();
				}
				if(mFirmwareUpdateDialogFragment!=null)
				{
					mFirmwareUpdateDialogFragment.dismiss();
				}
				RobotManagementActionConfirmedDialogFragment.this.dismiss();
			}

		});

		//next arrow
		ImageView nextButtonView = (ImageView) view.findViewById(R.id.configure_done_next_arrow);
		nextButtonView.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				LoggingHelper.i(LOG_TAG, "Next button clicked, go to Story page");

				if (mConfigureRobotDialogFragment!=null)
				{
					mConfigureRobotDialogFragment.dismiss();
				}
				if(mFirmwareUpdateDialogFragment!=null)
				{
					mFirmwareUpdateDialogFragment.dismiss();
				}
				RobotManagementActionConfirmedDialogFragment.this.dismiss();
			}
		});
	}

	private void setRobotNameAndImage(View view)
	{

		// text - update was successful
		TextView confirmTitle = (TextView) view.findViewById(R.id.confirm_message);
		LocaManager.getInstance().setViewText(getActivity(), confirmTitle, R.string.configure_done);
		Helper.setTypeFace("fonts/bariol_regular.ttf", confirmTitle, getActivity());

		ImageView robotImageView = (ImageView) view.findViewById(R.id.configure_robot_image);
		TextView robotNameView = (TextView) view.findViewById(R.id.configure_robot_name);
		Helper.setTypeFace("fonts/bariol_regular.ttf", robotNameView, getActivity());


		List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());

		// Uses the connected robot whose id equals mRobotId. Example: with robots of ids 3 and 7
		// and mRobotId 7, the second is used. If none matches, an error is logged and the views
		// keep their inflated content; with no connected robots, nothing is logged.
		if (connectedRobots.size() > 0)
		{
			RobotImpl mRobot = null;
			for (Robot robot : connectedRobots)
			{
				if(robot.getRobotId()==mRobotId)
				{
					mRobot = (RobotImpl)robot;
					break;
				}
			}

			if(mRobot!=null)
			{
				robotNameView.setText(mRobot.getName());
				Helper.setPeronalityColorToRobotImage(mRobot.getPersonalityColorIndex().toString(), mRobot.getRobotTypeInternal(), robotImageView, true);
			} else
			{
				LoggingHelper.e(LOG_TAG, "Cannot find robot in connected robots. Robot id: "+mRobotId);
			}

		}
	}

	private void preventBackKeystroke()
	{
		this.getView().setFocusableInTouchMode(true);
		this.getView().setOnKeyListener( new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning true consumes the back key when the root view has focus, which
				// setFocusableInTouchMode allows; every other key returns false and passes on.
				if( keyCode == KeyEvent.KEYCODE_BACK )
				{
					return true;
				}
				return false;
			}
		} );
	}
}
