/*
 * A fragment that shows one PersonalizeRobotView per connected robot inside its root view group
 * and keeps that list in step with connect and disconnect events. It subscribes to the robot
 * manager in onCreate and unsubscribes in onDestroy. A connection rebuilds every view, while a
 * disconnection removes only the matching view. The selection listener handed to each view opens
 * the configuration dialog for a connected robot.
 */
package com.w2.libraries.chrome.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.api.engine.robots.RobotManagerFactory;
import com.w2.impl.engine.robots.RobotManagerImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.dialogfragments.RobotManagementConfigureRobotDialogFragment;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.logging.LoggingHelper;

import java.util.ArrayList;
import java.util.List;

public class PersonalizeRobotControl extends Fragment {
    private static final String LOG_TAG = PersonalizeRobotControl.class.getSimpleName();

    /**
     * Root of the inflated layout. Its children are only robot views, because generateRobotViews
     * clears it before adding them.
     */
    private ViewGroup mRootView;

    /**
     * Mirrors the robot views in mRootView so a disconnect can find a view by robot id. Both are
     * changed together.
     */
    private List<PersonalizeRobotView> robotViews = new ArrayList<PersonalizeRobotView>();

    private PersonalizeRobotView.OnRobotSelectedListener onRobotSelectedListener = new PersonalizeRobotView.OnRobotSelectedListener() {
        @Override
        public void onSelected(Robot robot) {

            // Selections of robots that are not connected are ignored, so no dialog opens for
            // them.
            if(robot.isConnected()) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                RobotManagementConfigureRobotDialogFragment dialog = RobotManagementConfigureRobotDialogFragment.getInstance(robot.getRobotId());
                // Uses a full-screen translucent theme without a title bar.
                dialog.setStyle(android.support.v4.app.DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                dialog.show(fragmentManager, RobotManagementConfigureRobotDialogFragment.class.getSimpleName());
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_personalization_control, container, false);
        generateRobotViews();


        return mRootView;
    }

    private void generateRobotViews() {
        // The view group and the list are cleared before views are re-added. Calling this again,
        // as each RobotConnected does, therefore replaces the views instead of duplicating them.
        final List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
        mRootView.removeAllViews();
        robotViews.clear();

        for(Robot robot : connectedRobots) {
            addViewForRobot(robot);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try
        {
            // subscribe to all robot events.
            ((RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity())).subscribe(this);
        }
        catch (APIException e)
        {
            LoggingHelper.logException(e);
        }
        // super.onCreate runs after the subscription attempt. A failed lookup is logged and
        // creation carries on.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        try
        {
            // unsubscribe from all robot events.
            ((RobotManagerImpl) RobotManagerFactory.getRobotManager(getActivity())).unsubscribe(this);
        }
        catch (APIException e)
        {
            LoggingHelper.logException(e);
        }
        super.onDestroy();
    }

    /**
     * Only the first view with a matching id is removed. If none matches, nothing changes.
     */
    public void onEventMainThread(RobotDisconnected event) {

        final int robotId = event.getRobot().getRobotId();

        // remove the UI for the disconnected robot
        PersonalizeRobotView viewToRemove = null;
        for (final PersonalizeRobotView view : robotViews) {
            if (view.getRobot().getRobotId() == robotId) { // robotId's match
                viewToRemove = view;
                break;
            }
        }

        if (viewToRemove != null) {
            mRootView.removeView(viewToRemove);
            robotViews.remove(viewToRemove);
        }
    }

    /**
     * Rebuilds from the full connected list instead of adding one view, so views already present
     * are recreated too.
     */
    public void onEventMainThread(RobotConnected event) {
        generateRobotViews();
    }

    /**
     * A null robot adds nothing. Every view gets the same shared listener.
     */
    private void addViewForRobot(Robot r) {
        if (r != null) {
            PersonalizeRobotView view = new PersonalizeRobotView(getActivity());
            view.setRobot(r);
            view.setOnRobotSelectedListener(onRobotSelectedListener);
            mRootView.addView(view);
            robotViews.add(view);
        }
    }
}
