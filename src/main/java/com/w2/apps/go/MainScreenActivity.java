/*
 * Hosts the navigation drawer and swaps the container fragment by drawer position, starting with
 * the control screen. On create, and on each RobotConnected or RobotDisconnected event from the
 * system bus, it reloads RobotHolder's robot list from the connected robots and lets an open
 * ControlFragment redraw for Dash or Dot. It owns one LightsBlinker, which it sets to Off on
 * destroy.
 */
package com.w2.apps.go;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.apps.go.fragments.AboutFragment;
import com.w2.apps.go.fragments.AppFragment;
import com.w2.apps.go.fragments.ControlFragment;
import com.w2.apps.go.fragments.NavigationDrawerFragment;
import com.w2.apps.go.fragments.PlayIdeasFragment;
import com.w2.apps.go.fragments.StoryFragment;
import com.w2.apps.go.robot.LightsBlinker;
import com.w2.apps.go.robot.RobotHolder;
import com.w2.libraries.chrome.utils.Helper;
import com.w2.logging.LoggingHelper;

/**
 * The main screen: the navigation drawer and the screen chosen in it (Control first). It keeps
 * RobotHolder's robot list in step with the connected robots.
 */
public class MainScreenActivity extends ActivityBase implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private static final String TAG = "MainScreenActivity";

    private final LightsBlinker mLightsBlinker = new LightsBlinker();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An APIException during RobotHolder setup is only logged, and startup carries on.
        try {
            RobotHolder.initializeInstance(getApplicationContext());
        } catch (APIException e) {
            LoggingHelper.logException(e);
        }
        RobotHolder.getInstance().setRobotList(Helper.getAllConnectedRobotsOrEmptyList(this));
        EventBusFactory.getSystemBus().register(this);
        setContentView(R.layout.activity_main_screen);
        // This runs only on a fresh start. After recreation the fragment manager restores the
        // drawer and container fragments, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.navigation_drawer, new NavigationDrawerFragment()).commit();
            onNavigationDrawerItemSelected(0);
        }
    }

    @Override
    protected void onDestroy() {
        EventBusFactory.getSystemBus().unregister(this);
        // Sets the shared blinker to BlinkType.Off, with both numbers at 0, before the activity
        // goes away.
        mLightsBlinker.startBlink(LightsBlinker.BlinkType.Off, 0, 0);
        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        LoggingHelper.d(TAG, "drawer item %d", position);
        Fragment fragment;
        // Positions 0 to 3 open Control, Story, Play Ideas and App, and any other position, such
        // as 4, falls to About. Each newInstance gets the position plus one, so position 2 passes
        // 3.
        switch (position) {
            case 0:
                fragment = ControlFragment.newInstance(1);
                break;
            case 1:
                fragment = StoryFragment.newInstance(2);
                break;
            case 2:
                fragment = PlayIdeasFragment.newInstance(3);
                break;
            case 3:
                fragment = AppFragment.newInstance(4);
                break;
            default:
                fragment = AboutFragment.newInstance(5);
                break;
        }
        // replace removes whatever fragment was in the container, so only one screen shows at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    public LightsBlinker getLightsBlinker() {
        return mLightsBlinker;
    }

    public void onEventMainThread(RobotConnected event) {
        onRobotsChanged();
    }

    public void onEventMainThread(RobotDisconnected event) {
        onRobotsChanged();
    }

    /**
     * The list is rebuilt from the currently connected robots rather than changed per event, so
     * connects and disconnects share this path.
     */
    private void onRobotsChanged() {
        RobotHolder.getInstance().setRobotList(Helper.getAllConnectedRobotsOrEmptyList(this));
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // No other screen is told about the change. Only ControlFragment refreshes its views here.
        if (fragment instanceof ControlFragment) {
            ((ControlFragment) fragment).setViewsForDashOrDot();
        }
    }
}
