/*
 * Shows the first-run welcome layout and opens the robot discovery dialog when the start button is
 * tapped. It then waits on the WWEventBus for FirstTimeUserExperienceComplete, which opens
 * MainScreenActivity and closes this screen. The activity receives events only between registering
 * in onCreate and unregistering in onDestroy.
 */
package com.w2.apps.go;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.w2.libraries.chrome.dialogfragments.RobotManagementViewDialogFragment;
import com.w2.libraries.chrome.events.FirstTimeUserExperienceComplete;
import com.w2.libraries.chrome.events.WWEventBus;
import com.w2.logging.LoggingHelper;

/**
 * First-run welcome screen: its start button opens robot management, whose first-run steps
 * (connect, update, configure) end with FirstTimeUserExperienceComplete; then the main screen opens.
 */
public class FTUE_WelcomeActivity extends ActivityBase {

    private static final String TAG = "FTUE_WelcomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftue_welcome);
        findViewById(R.id.ftue_start_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RobotManagementViewDialogFragment.showRobotDiscoveryDialog(FTUE_WelcomeActivity.this);
            }
        });
        WWEventBus.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy keeps the bus from delivering events to an activity
        // that is being torn down.
        WWEventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * The method name asks the bus to deliver this on the main thread. finish() takes the welcome
     * screen off the back stack, so Back does not return to it.
     */
    public void onEventMainThread(FirstTimeUserExperienceComplete event) {
        LoggingHelper.i(TAG, "first run complete, opening the main screen");
        startActivity(new Intent(this, MainScreenActivity.class));
        finish();
    }
}
