/*
 * Full-screen dialog that lists the currently connected robots and reports the user's choice.
 * showFromActivity creates it, attaches the caller's listener and shows it. While resumed, it is
 * registered on the system event bus, so each robot connection event rebuilds the list from the
 * connected robots. Tapping a row calls onSelected with that robot, and the close button calls
 * onCancelled; both then dismiss the dialog. Pausing unregisters the dialog and dismisses it as
 * well.
 */
package com.w2.libraries.chrome.dialogfragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnectionEvent;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.libraries.chrome.R;
import com.w2.libraries.chrome.localization.LocaManager;
import com.w2.libraries.chrome.utils.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DialogFragmentChooseRobot extends ChromeBaseDialogFragment
{
    private OnRobotSelectedDialogInterface onRobotSelectedListener;
    public static final String DIALOG_TAG = "chooseRobotDialog";
    private ImageButton closeButton;
    private ListView robotsListView;
    private RobotsArrayListAdapter robotsArrayListAdapter;

    public DialogFragmentChooseRobot()
    {

    }

    public static void showFromActivity(FragmentActivity activity, OnRobotSelectedDialogInterface listener)
    {
        // Create and show the dialog.
        final FragmentManager fm = activity.getSupportFragmentManager();
        final DialogFragmentChooseRobot dialog = new DialogFragmentChooseRobot();
        // Attach the listener.
        dialog.onRobotSelectedListener = listener;
        // Not cancelable, so the back key does not close it. Apart from pausing, the close button
        // and row taps are the ways out, and each calls the listener first.
        dialog.setCancelable(false);
        dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.show(fm, DialogFragmentChooseRobot.DIALOG_TAG);
    }

    public static interface OnRobotSelectedDialogInterface
    {
        void onSelected(RobotImpl selectedRobot);
        void onCancelled();
    }

    @Override
    protected View onConfigureView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
            View rootView = inflater.inflate(R.layout.dialogfragment_select_robot, container, false);

            // close button
            closeButton = (ImageButton) rootView.findViewById(R.id.close_button_image);
            closeButton.setOnClickListener(closeButtonOnClickListener);

            TextView labelTitle = (TextView) rootView.findViewById(R.id.label_title2);
            Helper.setTypeFace("fonts/bariol_regular.ttf", labelTitle, getActivity());
            LocaManager.getInstance().setViewText(getActivity(), labelTitle, R.string.rm_view_dialog_message_selectrobot);

            // connected robots list view
            robotsListView = (ListView) rootView.findViewById(R.id.robots_list_view);
            // create Array Adapter for displaying robots list
            robotsArrayListAdapter = new RobotsArrayListAdapter(getActivity(), R.layout.view_robot_select, Collections.<RobotImpl>emptyList());
            robotsListView.setAdapter(robotsArrayListAdapter);

            robotsListView.setOnItemClickListener(onRobotSelectedClickListener);

            this.refreshRobotsList();

            return rootView;
    }

    private View.OnClickListener closeButtonOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if(onRobotSelectedListener!=null) onRobotSelectedListener.onCancelled();
            DialogFragmentChooseRobot.this.dismiss();
        }
    };

    @Override
    public void onResume()
    {
        // Refreshes before registering, so the list is current on resume and later connection
        // events keep it current.
        this.refreshRobotsList();
        EventBusFactory.getSystemBus().register(this);
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Unregisters so no events reach a paused dialog. Dismissal is posted to the main looper
        // with zero delay, so it runs after onPause returns. dismissAllowingStateLoss avoids
        // failing if the fragment's state has already been saved.
        EventBusFactory.getSystemBus().unregister(this);
        // dismiss dialog on next event loop cycle.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                DialogFragmentChooseRobot.this.dismissAllowingStateLoss();
            }
        },0);
    }

    /**
     * Receives robot connection events from the system bus while registered between onResume and
     * onPause. It ignores the event's content and rebuilds the whole list.
     */
    public void onEventMainThread(RobotConnectionEvent event)
    {
       refreshRobotsList();
    }

    /**
     * Refreshes robots list with only avatars. Does not include connection icons for robots.
     */
    private void refreshRobotsList()
    {
        // Each connected robot is cast to RobotImpl, so this relies on every connected Robot being
        // that implementation.
        List<Robot> connectedRobots = Helper.getAllConnectedRobotsOrEmptyList(getActivity());
        List<RobotImpl> connectedRobotsAbstraction = new ArrayList<RobotImpl>(connectedRobots.size());
        for (Robot robot : connectedRobots)
        {
            connectedRobotsAbstraction.add((RobotImpl)robot);
        }

        // Replacing the field is enough because getItem and getCount read robotsList rather than
        // the ArrayAdapter's own storage. notifyDataSetChanged then redraws the rows.
        this.robotsArrayListAdapter.robotsList = connectedRobotsAbstraction;
        this.robotsArrayListAdapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener onRobotSelectedClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
        {
            // Position i indexes robotsList, so the robot passed on is the one in the tapped row.
            if(onRobotSelectedListener!=null) onRobotSelectedListener.onSelected(robotsArrayListAdapter.getItem(i));
            DialogFragmentChooseRobot.this.dismiss();
        }
    };

    /**
     * Keeps its own list so refreshRobotsList can swap it out. getView builds each row from the
     * layout resource passed in, showing the robot's tinted image and name.
     */
    private class RobotsArrayListAdapter extends ArrayAdapter<RobotImpl>
    {
        List<RobotImpl> robotsList;
        int resource;
        Context context;

        private RobotsArrayListAdapter(Context context, int resource, List<RobotImpl> objects)
        {
            super(context, resource, objects);
            this.robotsList = objects;
            this.context = context;
            this.resource = resource;
        }

        @Override
        public RobotImpl getItem(int position)
        {
            return this.robotsList.get(position);
        }

        @Override
        public int getCount()
        {
            return this.robotsList.size();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            //Read from list of Robots
            RobotImpl robot = this.robotsList.get(i);

            //Populate row view with data
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(this.resource, viewGroup, false);
            ImageView robotImageView = (ImageView) rowView.findViewById(R.id.robot_image_view);
            // The personality color index and the internal robot type pick the tinted robot image.
            Helper.setPeronalityColorToRobotImage(robot.getPersonalityColorIndex().toString(), robot.getRobotTypeInternal(), robotImageView, true);

            TextView nameTextView = (TextView) rowView.findViewById(R.id.about_robot_name_label);
            nameTextView.setText(robot.getName());
            // The cast holds because the adapter is built with getActivity().
            Helper.setTypeFace("fonts/bariol_regular.ttf", nameTextView, (Activity)(this.context));
            return rowView;
    }}
}
