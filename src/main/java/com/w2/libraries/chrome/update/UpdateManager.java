/*
 * Coordinates over-the-air firmware and resource-bundle updates for a connected robot, both
 * fetching new artifacts in the background and driving the on-robot install. Background checking
 * asks the update server for the latest build info, compares it with the versions in
 * FirmwareResourceCache, and asks UpdateDownloadWorker to fetch only the artifacts that are newer.
 * An install starts with updateRobotFirmware, which subscribes to the robot's internal event bus
 * and the system bus and fires the first trigger into a stateless4j state machine. Connection and
 * file-transfer events then fire further triggers, moving the robot through DFU reboot, firmware
 * transfer, app reboot and resource transfer. Progress is a weighted sum of stage estimates
 * reported through the callback, and either terminal state posts a single success or failure
 * callback on the main thread.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.w2.api.engine.components.commands.EyeRing;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotConnected;
import com.w2.api.engine.events.connection.RobotConnectionFailed;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.component.commands.SetPower;
import com.w2.impl.engine.constants.RobotCommandIdInternal;
import com.w2.impl.engine.constants.RobotTypeInternal;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.connection.RobotAutoConnectWorker;
import com.w2.impl.engine.robots.filetransfer.TransferFileType;
import com.w2.libraries.chrome.flurry.WWFlurry;
import com.w2.libraries.chrome.update.cache.CachedFirmware;
import com.w2.libraries.chrome.update.cache.CachedResource;
import com.w2.libraries.chrome.update.cache.FirmwareResourceCache;
import com.w2.libraries.chrome.utils.AppCompatibility;
import com.w2.libraries.chrome.utils.WWConfiguration;
import com.w2.logging.LoggingHelper;
import com.w2.utils.LocaleUtility;

import cz.msebera.android.httpclient.Header;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance created by initialize; the install methods keep per-update state in
 * fields, so one robot is updated at a time and a new updateRobotFirmware call replaces the robot,
 * callback and state machine of any update already running.
 */
public class UpdateManager {
    // Private Constants
    private static final String TAG = "UpdateManager";
    private static final String UPDATE_URL_MAIN = "https://update.vendor.example/v2/firmware";
    /**
     * Formatted with the metadata id from the first response to build the endpoint that returns
     * the download URL of each artifact.
     */
    private static final String UPDATE_URL_PATHS = UPDATE_URL_MAIN + "/%s/url";
    /**
     * Key names looked up in the download-URL response object; each maps to the URL of that
     * artifact.
     */
    private static final String UPDATE_ARTIFACT_DASH =  "DFU_Dash.wwfw";
    private static final String UPDATE_ARTIFACT_DOT =  "DFU_Dot.wwfw";
    private static final String UPDATE_ARTIFACT_RESOURCES =  "resources.wwz";
    /**
     * Applied to the shared AsyncHttpClient, so both the metadata request and the follow-up
     * download-URL request use a 15-second timeout.
     */
    private static final int UPDATE_CLIENT_TIMEOUT_MILLIS = 15000;
    /**
     * Background checks closer together than this are skipped; 10 minutes is 600000 ms as compared
     * in enoughTimeHasPassed.
     */
    private static final int MIN_UPDATE_CHECK_INTERVAL_MINUTES = 10;

    /**
     * When true, getUpdateOptionForFirmware always returns UPDATE_REQUIRED and
     * getUpdateOptionForResource always returns UPDATE_NONE.
     */
    private static final boolean FORCE_UPDATE = false;
    /**
     * When true, startBackgroundUpdateDownload skips the minimum interval check.
     */
    private static final boolean FORCE_UPDATE_DOWNLOAD = false;

    // Limitations of auto-retries
    private static final int kFirmwareRetryMax = 5;
    /**
     * Number of full resource-stage attempts, each preceded by a reboot to app mode, before the
     * resource transfer is declared failed.
     */
    private static final int kResourceRetryMax = 5;
    /**
     * Number of immediate retries of a single failed resource operation before the whole resource
     * stage is retried via a reboot.
     */
    private static final int kResourceOperationRetryMax = 5;

    // Public instance accessor
    private static UpdateManager sInstance;

    // Private Interfaces
    private EventBus mRobotInternalBus;
    /**
     * Set while an install is running and cleared in unregisterEvents; the non-null check there
     * lets unregisterEvents be called before any update has started.
     */
    private EventBus mSystemBus;

    // Statemachine for update
    private enum UpdateState {START, REBOOT_TO_DFU, WAIT_FOR_DFU_RECONNECT,
        TRANSFER_FIRMWARE, REBOOT_TO_APP, WAIT_FOR_APP_RECONNECT, TRANSFER_RESOURCES,
        UPDATE_COMPLETE, UPDATE_FAILURE};
    /**
     * Rebuilt by resetStateMachine for each install, so states and guards from a previous update
     * never carry over.
     */
    private StateMachine<UpdateState, UpdateTrigger> mStateMachine;

    /**
     * The RETRY triggers route back to a reboot state, so a retry always restarts the transfer
     * stage after a fresh reconnect rather than resending in place.
     */
    private enum UpdateTrigger{ROBOT_DISCONNECTED, ROBOT_DISCONNECTED_ON_TRANSFER,
        DFU_ROBOT_CONNECTED, NORMAL_ROBOT_CONNECTED,
        FIRMWARE_TRANSFER_SUCCEED, FIRMWARE_TRANSFER_FAILED, FIRMWARE_TRANSFER_RETRY,
        RESOURCES_TRANSFER_SUCCEED, RESOURCES_TRANSFER_FAILED, RESOURCES_TRANSFER_RETRY,
        RECONNECT_TIMEOUT, CANCEL_UPDATE};

    // Private member variables
    private Context mContext;
    /**
     * Robot being updated; set in updateRobotFirmware and read by every state action, so those
     * actions run only after an install has started.
     */
    private RobotImpl mRobot;
    /**
     * Cleared after the terminal callback is delivered, which turns any later progress or exit
     * notifications into no-ops.
     */
    private UpdateManagerCallback mCallback;
    private final UpdateDownloadWorker updateDownloadWorker;
    private final FirmwareResourceCache firmwareResourceCache;
    /**
     * Overall progress in percent, built as the stage baseline plus the fraction of the current
     * stage; it can move back to the baseline on retries and disconnects.
     */
    private float mUpdatePercentageCompleted = 0;
    /**
     * Parsed once per install and kept across resource retries; only updateRobotFirmware resets it
     * to null so a new install re-reads the cache.
     */
    private ArrayList<ResourceUpdateOperation> mResourceOperationsList;
    /**
     * Position of the resource operation currently running; operations run strictly one after
     * another, each started by the success callback of the previous one.
     */
    private int mCurrentIndexOfResourceOperation = 0;
    /**
     * Ticks every kRebootTimerTick while waiting for a reboot and reconnect; replaced on each
     * reboot and cancelled on entry to a transfer or terminal state.
     */
    private Timer mReconnectTimer;
    private RobotAutoConnectWorker mAutoConnectWorker;
    /**
     * Keyed by both normal and DFU robot types, with each pair sharing one estimate, so lookup
     * works whichever mode the robot is in.
     */
    private HashMap<RobotTypeInternal, UpdateEstimate> mUpdateEstimates;

    /**
     * With a 5000 ms tick, the check in startReconnectTimer first exceeds 90000 ms on tick 19, so
     * a robot that has not reconnected fails after about 95 seconds.
     */
    private final long kRebootTimeout = (90 * 1000);
    private final long kRebootTimerTick = 5000;

    /**
     * Counts firmware transfer failures per install; see onEventMainThread(FileTransferFailed) for
     * how many retries it allows.
     */
    private int mFWRetryCount = 0;
    /**
     * Incremented only when a single resource operation has exhausted its own retries; reset per
     * install, not per resource stage.
     */
    private int mRSRetryCount = 0;

    /**
     * Reset to zero by doNextResourceUpdateOperation(true) each time a new operation starts, so
     * the limit applies per operation.
     */
    private int mResourceOperationRetryCount = 0;

    /**
     * Relative weights of each stage in the progress bar; the firmware and resource defaults are
     * replaced by size-based values from mUpdateEstimates when the robot type is found.
     */
    private float mFirmwareProgressEstimate = 300;
    private float mResourceProgressEstimate = 600;
    private float mReconnectProgressEstimate = 60;

    /**
     * Sum of the weights of the stages this install will run, computed in updateRobotFirmware;
     * each stage's share of 100 percent is its weight divided by this.
     */
    private float mWholeProgressEstimate = 0;
    /**
     * Progress value captured when a stage begins; stage-local progress is always added to this
     * rather than to the running total.
     */
    private float mPrevStagePercentage = 0;

    /**
     * Number of files the resource operations will send, used as the denominator of resource
     * progress.
     */
    private int mResourceFileNumber = 0;
    /**
     * Counts completed file transfers in the resource stage; incremented by FileTransferComplete
     * and reset on each resource stage start.
     */
    private int mCurResourceFileIndex = 0;

    // Public enum
    public enum RobotUpdateOption {
        UPDATE_NONE,        // Do nothing. Robot is up to date, or more likely, minimum version
        UPDATE_OPTIONAL,    // Update available, but is optional (recommended)
        UPDATE_REQUIRED     // Update is mandatory
    }

    /**
     * The cache is initialised first because the download worker is constructed with it, and
     * estimateUpdateTime reads cached artifacts, so it must run after both are ready.
     */
    private UpdateManager(Context context){
        mContext = context;

        firmwareResourceCache = new FirmwareResourceCache();
        firmwareResourceCache.init(context);

        updateDownloadWorker = new UpdateDownloadWorker(context, firmwareResourceCache);
        updateDownloadWorker.init();

        AppCompatibility.init(context);

        estimateUpdateTime();
    }

    // State Machine
    Action reset = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "start");
            // Entry action for START; clears any timer and auto-connect worker left from a
            // previous run and reports 0 percent.
            cancelReconnectTimer();
            mUpdatePercentageCompleted = 0;
            mPrevStagePercentage = 0;
            _updateFirmwareProgress();
        }
    };

    /**
     * Shared action that only stops the reconnect timer and auto-connect worker; it is not
     * referenced by configureFSM.
     */
    Action cancelReconnectTimer = new Action() {
        @Override
        public void doIt() {
            cancelReconnectTimer();
        }
    };

    /**
     * Entry action for REBOOT_TO_DFU: records the baseline, asks the robot to reboot into firmware
     * mode and starts the reconnect timeout; the resulting disconnect moves the machine to
     * WAIT_FOR_DFU_RECONNECT.
     */
    Action rebootToDFU = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "reboot to DFU");

            mPrevStagePercentage = mUpdatePercentageCompleted;
            mRobot.rebootToFirmwareMode(false);
            startReconnectTimer();
        }
    };

    /**
     * Entry action for REBOOT_TO_APP; used both after a successful firmware transfer and before
     * every resource attempt, including retries.
     */
    Action rebootToApp = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "reboot to App");

            mPrevStagePercentage = mUpdatePercentageCompleted;
            mRobot.rebootToAppMode(false);
            startReconnectTimer();
        }
    };

    /**
     * Entry action for TRANSFER_FIRMWARE; the transfer is started before the timer is cancelled,
     * and the result arrives later as FileTransferComplete or FileTransferFailed events.
     */
    Action transferFirmware = new Action() {
        @Override
        public void doIt() {
            mPrevStagePercentage = mUpdatePercentageCompleted;
            LoggingHelper.d(TAG, "transfer firmware");
            doStartFirmwareUpdate();
            cancelReconnectTimer();
        }
    };

    /**
     * Entry action for TRANSFER_RESOURCES; the timer is cancelled before starting so a pending
     * timeout tick cannot fire RECONNECT_TIMEOUT once the transfer is underway.
     */
    Action transferResources = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "transfer resources");

            mPrevStagePercentage = mUpdatePercentageCompleted;
            cancelReconnectTimer();
            doStartResourceUpdate();
        }
    };

    /**
     * Entry action for UPDATE_COMPLETE; the actual cleanup and callback run later on the main
     * thread via successfullyExitUpdate.
     */
    Action updateSucceed = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "update success");
            cancelReconnectTimer();
            successfullyExitUpdate(true);
        }
    };

    Action updateFailed = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.d(TAG, "update failure");
            cancelReconnectTimer();
            successfullyExitUpdate(false);
        }
    };

    /**
     * Entry action for WAIT_FOR_DFU_RECONNECT; the reconnect timer started by rebootToDFU keeps
     * running, so this state still times out, and the auto-connect worker is aborted by
     * cancelReconnectTimer.
     */
    Action waitForDfuReconnect = new Action() {
        @Override
        public void doIt() {
            mAutoConnectWorker = new RobotAutoConnectWorker(mRobot.getRobotId(), mRobot.getManager());
            mAutoConnectWorker.start();
            LoggingHelper.d(TAG, "wait For Dfu Reconnect");
        }
    };

    /**
     * Same as waitForDfuReconnect but entered after a reboot to app mode; the RobotConnected event
     * then fires NORMAL_ROBOT_CONNECTED.
     */
    Action waitForAppReconnect = new Action() {
        @Override
        public void doIt() {
            mAutoConnectWorker = new RobotAutoConnectWorker(mRobot.getRobotId(), mRobot.getManager());
            mAutoConnectWorker.start();
            LoggingHelper.d(TAG, "wait For App Reconnect");
        }
    };

    /**
     * Turns cached artifact sizes into progress weights once at construction; artifacts downloaded
     * later do not change these estimates until a new instance is built.
     */
    private void estimateUpdateTime(){
        mUpdateEstimates = new HashMap<RobotTypeInternal, UpdateEstimate>();
        int dashFWSize = getFirmwareSize(RobotTypeInternal.DASH_DFU);
        int dotFWSize = getFirmwareSize(RobotTypeInternal.DOT_DFU);

        int dashRSSize = getResourceSize(RobotTypeInternal.DASH);
        int dotRSSize = getResourceSize(RobotTypeInternal.DOT);

        UpdateEstimate dashEstimate = new UpdateEstimate(RobotTypeInternal.DASH, dashFWSize, dashRSSize);
        UpdateEstimate dotEstimate = new UpdateEstimate(RobotTypeInternal.DOT, dotFWSize, dotRSSize);

        mUpdateEstimates.put(RobotTypeInternal.DASH, dashEstimate);
        mUpdateEstimates.put(RobotTypeInternal.DOT, dotEstimate);
        mUpdateEstimates.put(RobotTypeInternal.DASH_DFU, dashEstimate);
        mUpdateEstimates.put(RobotTypeInternal.DOT_DFU, dotEstimate);

    }

    /**
     * Returns the summed file size of all operations in the cached resource bundle, or 0 when the
     * bundle is absent or cannot be parsed, so a missing bundle yields a zero resource weight
     * instead of an exception.
     */
    private int getResourceSize(RobotTypeInternal robotType){
        int totalSize = 0;
        try {
            CachedResource cachedResource = firmwareResourceCache.getResource(robotType);

            if (cachedResource == null) {
                LoggingHelper.e(TAG, "Resource update could not be retrieved with the robot type %s.", robotType);
            } else {
                ResourceUpdateOperationList resourceUpdateOperations =
                        ResourceUpdateOperationList.parseJsonData(cachedResource.getResource(), cachedResource.getBaseDir());

                totalSize = resourceUpdateOperations.getTotalFileSizeForOperations();
            }
        } catch (JSONException e) {
            LoggingHelper.e(e, TAG, "Json error while reading Resource metadata file.");
        } catch (IOException e) {
            LoggingHelper.e(e, TAG, "Could not open resources metadata file. Failed Update");
        } catch (InterruptedException ie) {
            handleInterruptedException(ie, "Received Unexpected interrupted exception while fetching the resource update.");
        } catch (Throwable t) {
            LoggingHelper.e(t, TAG, "Received Unexpected exception while starting the resource update.");
        }

        return totalSize;
    }

    /**
     * Returns the byte length of the cached DFU image for the given type, or 0 when nothing is
     * cached or reading fails.
     */
    private int getFirmwareSize(RobotTypeInternal type){
        int totalSize = 0;
        try {
            CachedFirmware cachedFirmware = firmwareResourceCache.getDfuFirmware(type);
            if (cachedFirmware == null) {
                LoggingHelper.e(TAG, "Firmware update could not be retrieved with the robot type %s.", type);
            } else {
                totalSize = cachedFirmware.getFirmware().length;
            }
        } catch (IOException ioe) {
            LoggingHelper.e(ioe, TAG, "IOException reading dfu file content");
        } catch (InterruptedException ie) {
            handleInterruptedException(ie, "Received Unexpected interrupted exception while fetching the firmware update.");
        } catch (Throwable t) {
            LoggingHelper.e(t, TAG, "Received Unexpected throwable while getting firmware cache.");
        }

        return totalSize;
    }

    /**
     * Called once per install, after event registration and before the first trigger is fired.
     */
    private void resetStateMachine() {
        StateMachineConfig<UpdateState, UpdateTrigger> cfg =
                configureFSM();
        mStateMachine = new StateMachine<UpdateState, UpdateTrigger>(UpdateState.START, cfg);

        // Replaces the library's default handling of a trigger not configured for the current
        // state, so such a trigger is logged and reported as an analytics event and the state does
        // not change.
        mStateMachine.onUnhandledTrigger(new Action2<UpdateState, UpdateTrigger>() {
            @Override
            public void doIt(UpdateState state, UpdateTrigger trigger) {
                LoggingHelper.e(TAG, "Unknown trigger %s while in state %s", trigger.name(), state.name());
                Map<String, Object> parameters = new HashMap<String, Object>();
                // Log the state and trigger that caused the failure.
                parameters.put("current_state", state.name());
                parameters.put("unhandled_trigger", trigger.name());
                WWFlurry.logEvent("fw_rs_update_unhandled_state", parameters);
            }
        });
    }

    /// Background Download Operations
    ///////////////////////////////////////////////////////////////////

    public boolean startBackgroundUpdateDownload(){
        // Returns false without any network call when the last check was under 10 minutes ago; the
        // check time is stored before the request, so a failed request still starts a new
        // 10-minute window.
        if (!FORCE_UPDATE_DOWNLOAD && !enoughTimeHasPassed()) {
            return false;
        }
        WWConfiguration.getInstance().setLastUpdateCheckTimeMS(System.currentTimeMillis());
        startMetadataDownload();
        return true;
    }

    /**
     * First step of a two-request chain: this request fetches build info, and downloadUpdates
     * reuses the same client for the artifact URLs only when something is newer than the cache.
     */
    private void startMetadataDownload(){
        final AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(UPDATE_CLIENT_TIMEOUT_MILLIS);
        String updateUrl = WWConfiguration.serverUrl(UPDATE_URL_MAIN);
        client.get(updateUrl, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // No updates
                    if (response.length() == 0)
                        return;

                    // Assumes there's only one firmware update
                    JSONObject updateMetadata = response.getJSONObject(0);

                    // Get the update id
                    String metadataId = updateMetadata.getString("id");

                    // The build info object supplies the firmware build version plus the resource
                    // bundle version and hash compared against the cache below.
                    JSONObject versionInfoJson = updateMetadata.getJSONObject("buildInfo");
                    FirmwareResourceVersionInfo versionInfo =
                            FirmwareResourceVersionInfo.parseJsonObject(versionInfoJson);
                    String buildVersionStr = versionInfo.getBuildVersion();

                    int resourceVersion = versionInfo.getResourceBundleVersion();
                    String resourceBundleHash = versionInfo.getResourceBundleHash();

                    // With nothing cached, the current firmware version is null and the resource
                    // version is -1, so any server version counts as newer for both.
                    FirmwareResourceVersionInfo currentVersionInfo = firmwareResourceCache.getVersionInfo();
                    FirmwareVersion currentFirmwareVersion =
                            currentVersionInfo == null ? null :
                                    FirmwareVersion.fromString(currentVersionInfo.getBuildVersion());

                    int currentResourceVersion =
                            currentVersionInfo == null ? -1 : currentVersionInfo.getResourceBundleVersion();

                    String currentResourceBundleHash =
                        currentVersionInfo == null ? null : currentVersionInfo.getResourceBundleHash();

                    FirmwareVersion newFirmwareVersion = FirmwareVersion.fromString(buildVersionStr);

                    // Request the full update metadata including asset urls
                    // IFF The version is new
                    if (metadataId != null) {
                        // Built up front from the metadata id but only requested when at least one
                        // artifact is newer.
                        String artifactPathUrl = WWConfiguration.serverUrl(String.format(UPDATE_URL_PATHS, metadataId));

                        boolean fwUpdateIsAvailable;
                        // Firmware is downloaded when nothing is cached or the server build is
                        // strictly later; an equal or older server build is ignored.
                        if (currentFirmwareVersion == null || newFirmwareVersion.laterVersionThan(currentFirmwareVersion)){
                            fwUpdateIsAvailable = true;
                        } else {
                            fwUpdateIsAvailable = false;
                        }
                        boolean resourceUpdateIsAvailable;
                        // Resources update on a higher bundle version, or on the same version with
                        // a different hash; for example cached version 7 with hash A and server
                        // version 7 with hash B triggers a download, while server version 6 never
                        // does.
                        if (resourceVersion > currentResourceVersion) {
                            resourceUpdateIsAvailable = true;
                        }
                        else if (resourceVersion == currentResourceVersion &&
                                !resourceBundleHash.equals(currentResourceBundleHash)) {
                            resourceUpdateIsAvailable = true;
                        } else {
                            resourceUpdateIsAvailable = false;
                        }

                        // Logs the compared versions as an analytics event before starting the
                        // download.
                        if (fwUpdateIsAvailable || resourceUpdateIsAvailable) {
                            Map<String, Object> parameters = new HashMap<String, Object>(3);
                            parameters.put("firmware_server_version", newFirmwareVersion.toString());
                            if (currentFirmwareVersion != null) {
                                parameters.put("firmware_app_version", currentFirmwareVersion.toString());
                            } else {
                                parameters.put("firmware_app_version", "0.0.0");
                            }

                            parameters.put("resource_server_version", newFirmwareVersion.toString());
                            if (currentResourceVersion != -1) {
                                parameters.put("firmware_app_version", currentResourceVersion);
                            } else {
                                parameters.put("firmware_app_version", 0);
                            }

                            WWFlurry.logEvent("firmware_server_request_url", parameters);

                            // Passes the flags so only the needed artifact URLs are read from the
                            // next response.
                            downloadUpdates(client, artifactPathUrl, fwUpdateIsAvailable,
                                    resourceUpdateIsAvailable, versionInfo);
                        } else{
                            LoggingHelper.i(TAG, "Firmware and Resources are up to date. firmwareVersion: %s resourceVersion: %d.",
                                    buildVersionStr, resourceVersion);
                        }
                    } else {
                        LoggingHelper.e(TAG, "id is missing from update metadata json %s", response.toString(4));
                    }
                } catch (JSONException e) {
                    LoggingHelper.e(e, TAG, "Error parsing update metadata json %s", response==null ? "Null" : response.toString());
                } catch (InterruptedException e) {
                    handleInterruptedException(e, "Received Unexpected interrupted exception while retrieving build info.");
                } catch (Throwable t) {
                    LoggingHelper.e(t, TAG, "Received Unexpected throwable while processing server build info.");
                    Map<String, Object> params = new HashMap<String, Object>(3);
                    params.put("unhandled_throwable_type", t.getClass().getName());
                    params.put("unhandled_throwable_msg", t.getMessage());
                    params.put("unhandled_throwable_stack", Log.getStackTraceString(t));
                    WWFlurry.logEvent("firmware_server_url_unhandled_throwable", params);
                }
           }

           @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                String errorRespString = errorResponse == null ? "Null" : errorResponse.toString();
                String msg = String.format("Error fetching buildInfo updates at %s. statusCode: %d, " +
                        "errorResp: %s", UPDATE_URL_MAIN, statusCode, errorRespString);

                Map<String, Object> parameters = new HashMap<String, Object>(3);
                // Log the status and response of the failed request.
                parameters.put("firmware_server_request_url_status", statusCode);
                parameters.put("firmware_server_request_url_resp", errorRespString);
                // If throwable is present then log it as well
                if (throwable == null) {
                    LoggingHelper.e(TAG, msg);
                } else {
                    LoggingHelper.e(throwable, TAG, msg);
                    parameters.put("firmware_server_request_url_throwable", throwable.getMessage());
                }
                WWFlurry.logEvent("firmware_server_request_url_failure", parameters);
            }
        });
    }

    /**
     * The versionInfo from the first response is forwarded unchanged to the download worker along
     * with the chosen URLs.
     */
    private void downloadUpdates(AsyncHttpClient client, String downloadUrl,
                                                final boolean updateFirmware,
                                                final boolean updateResources,
                                                final FirmwareResourceVersionInfo versionInfo) {

        LoggingHelper.i(TAG, "Requesting download urls from server call %s", downloadUrl);
        client.get(downloadUrl, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                String dashUrl = null;
                String dotUrl = null;
                String resourcesUrl = null;

                try {
                    // URLs for artifacts that are not needed stay null when passed to
                    // startDownload, and a missing key for a needed artifact throws JSONException,
                    // which aborts the whole download.
                    if (updateFirmware) {
                        dashUrl = response.getString(UPDATE_ARTIFACT_DASH);
                        dotUrl = response.getString(UPDATE_ARTIFACT_DOT);
                    }
                    if (updateResources) {
                        resourcesUrl = response.getString(UPDATE_ARTIFACT_RESOURCES);
                    }

                    // Both firmware images are requested together whenever firmware is out of
                    // date, whichever robot type is connected.
                    updateDownloadWorker.startDownload(versionInfo, dashUrl, dotUrl, resourcesUrl);

                } catch (JSONException e) {
                    LoggingHelper.w(TAG, "Error parsing update download URLs %s", response == null ? "Null" : response.toString());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                String errorRespString = errorResponse == null ? "Null" : errorResponse.toString();
                String msg = String.format("Error fetching download URLs at %s. statusCode: %d, errorResp: %s", downloadUrl, statusCode, errorRespString);
                if (throwable == null) {
                    LoggingHelper.e(TAG, msg);
                } else {
                    LoggingHelper.e(throwable, TAG, msg);
                }
            }
        });
    }

    ///////////////////////////////////////////////////
    // Update state machine.
    ///////////////////////////////////////////////////

    private void cancelReconnectTimer() {
        // Also aborts the auto-connect worker, so leaving a wait state through this method stops
        // both the timeout and the reconnection attempts.
        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer.purge();
            mReconnectTimer = null;
        }
        if (mAutoConnectWorker != null){
            mAutoConnectWorker.abort();
            mAutoConnectWorker = null;
        }
    }

    /**
     * Any previous timer is cancelled first so at most one timeout task is running; the first tick
     * is one period after scheduling.
     */
    private void startReconnectTimer() {

        if (mReconnectTimer != null) {
            mReconnectTimer.cancel();
            mReconnectTimer.purge();
            mReconnectTimer = null;
        }
        mReconnectTimer = new Timer();

        // The task runs on the Timer's own thread, not the main thread, and its count persists
        // across ticks within one timer.
        mReconnectTimer.schedule(new TimerTask() {

            private int count = 0;

            @Override
            public void run() {
                count++;

                // Times out only when the elapsed ticks pass 90 seconds and the robot is still
                // disconnected; if it is connected the else branch keeps running instead.
                if (count * kRebootTimerTick > kRebootTimeout && !mRobot.isConnected()) {   // 90 seconds timeout
                    reportFailureToFlurry(UpdateTrigger.RECONNECT_TIMEOUT);
                    mStateMachine.fire(UpdateTrigger.RECONNECT_TIMEOUT);
                    cancelReconnectTimer();
                    LoggingHelper.e(TAG, "Auto connecting to robot failed after waiting " +
                            count * kRebootTimerTick + " msecs");
                } else {
                    // Moves progress smoothly through the reconnect share; for example with a
                    // firmware-only whole of 420 (60*2+300) tick 9 adds 45000/90000*60*100/420,
                    // about 7.1 percent, to the baseline.
                    mUpdatePercentageCompleted = mPrevStagePercentage + ((count * kRebootTimerTick)
                            / (float) kRebootTimeout) * mReconnectProgressEstimate * 100 / mWholeProgressEstimate;

                    _updateFirmwareProgress();
                    LoggingHelper.i(TAG, "Auto connecting to robot :" + count * kRebootTimerTick + " msecs");
                }
            }
        }, kRebootTimerTick, kRebootTimerTick);
    }

    /**
     * Terminal states ignore late disconnect, connect and cancel events, so they do not reach the
     * unhandled-trigger logger after the update ends.
     */
    private StateMachineConfig<UpdateState, UpdateTrigger> configureFSM(){
        StateMachineConfig<UpdateState, UpdateTrigger> cfg =
                new StateMachineConfig<UpdateState, UpdateTrigger>();

        // START branches on how the robot first connects: a DFU robot goes straight to firmware
        // transfer, while a normal robot's target is chosen by the guard below.
        cfg.configure(UpdateState.START)
                .onEntry(reset)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.DFU_ROBOT_CONNECTED, UpdateState.TRANSFER_FIRMWARE)
                .permitDynamic(UpdateTrigger.NORMAL_ROBOT_CONNECTED,
                        new Func<UpdateState>() {
                            @Override
                            public UpdateState call() {
                                // Evaluated when NORMAL_ROBOT_CONNECTED fires: firmware takes
                                // priority over resources, and a robot needing neither goes
                                // straight to UPDATE_COMPLETE.
                                if (hasFirmwareUpdate(mRobot)) {
                                    return UpdateState.REBOOT_TO_DFU;
                                } else if (hasResourceUpdate(mRobot)) {
                                    return UpdateState.TRANSFER_RESOURCES;
                                }  else if (!hasResourceUpdate(mRobot) && !hasResourceUpdate(mRobot)) {
                                    return UpdateState.UPDATE_COMPLETE;
                                }
                                return null;
                            }
                        });

        // A normal-mode reconnect is ignored here because the robot has not yet dropped the
        // connection for its reboot into firmware mode.
        cfg.configure(UpdateState.REBOOT_TO_DFU)
                .onEntry(rebootToDFU)
                .ignore(UpdateTrigger.NORMAL_ROBOT_CONNECTED)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED, UpdateState.WAIT_FOR_DFU_RECONNECT);

        // If the robot comes back in normal mode instead of DFU, the machine returns to
        // REBOOT_TO_DFU and asks for the reboot again.
        cfg.configure(UpdateState.WAIT_FOR_DFU_RECONNECT)
                .onEntry(waitForDfuReconnect)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.DFU_ROBOT_CONNECTED, UpdateState.TRANSFER_FIRMWARE)
                .permit(UpdateTrigger.NORMAL_ROBOT_CONNECTED, UpdateState.REBOOT_TO_DFU);

        // A disconnect during transfer and a retryable failure both go back to REBOOT_TO_DFU, so
        // every firmware retry restarts from the reboot.
        cfg.configure(UpdateState.TRANSFER_FIRMWARE)
                .onEntry(transferFirmware)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED_ON_TRANSFER, UpdateState.REBOOT_TO_DFU)
                .permit(UpdateTrigger.FIRMWARE_TRANSFER_SUCCEED, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.FIRMWARE_TRANSFER_RETRY, UpdateState.REBOOT_TO_DFU)
                .permit(UpdateTrigger.FIRMWARE_TRANSFER_FAILED, UpdateState.UPDATE_FAILURE);


        cfg.configure(UpdateState.REBOOT_TO_APP)
                .onEntry(rebootToApp)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED, UpdateState.WAIT_FOR_APP_RECONNECT);


        // After the reboot to app mode, if firmware is still reported outdated the update fails
        // rather than looping; otherwise resources are transferred or the update completes.
        cfg.configure(UpdateState.WAIT_FOR_APP_RECONNECT)
                .onEntry(waitForAppReconnect)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .permit(UpdateTrigger.RECONNECT_TIMEOUT, UpdateState.UPDATE_FAILURE)
                .permitDynamic(UpdateTrigger.NORMAL_ROBOT_CONNECTED,
                        new Func<UpdateState>() {
                            @Override
                            public UpdateState call() {
                                if (hasFirmwareUpdate(mRobot)) {
                                    return UpdateState.UPDATE_FAILURE;
                                } else if (hasResourceUpdate(mRobot)) {
                                    return UpdateState.TRANSFER_RESOURCES;
                                }  else if (!hasResourceUpdate(mRobot) && !hasFirmwareUpdate(mRobot)) {
                                    return UpdateState.UPDATE_COMPLETE;
                                }
                                return null;
                            }
                        });

        // Success also goes through REBOOT_TO_APP, so the robot reboots after resources are sent
        // and the guard in WAIT_FOR_APP_RECONNECT decides whether anything remains.
        cfg.configure(UpdateState.TRANSFER_RESOURCES)
                .onEntry(transferResources)
                .permit(UpdateTrigger.CANCEL_UPDATE, UpdateState.UPDATE_FAILURE)
                .permit(UpdateTrigger.RESOURCES_TRANSFER_RETRY, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.ROBOT_DISCONNECTED_ON_TRANSFER, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.RESOURCES_TRANSFER_SUCCEED, UpdateState.REBOOT_TO_APP)
                .permit(UpdateTrigger.RESOURCES_TRANSFER_FAILED, UpdateState.UPDATE_FAILURE);

        cfg.configure(UpdateState.UPDATE_COMPLETE)
                .onEntry(updateSucceed)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .ignore(UpdateTrigger.NORMAL_ROBOT_CONNECTED)
                .ignore(UpdateTrigger.CANCEL_UPDATE);

        cfg.configure(UpdateState.UPDATE_FAILURE)
                .onEntry(updateFailed)
                .ignore(UpdateTrigger.ROBOT_DISCONNECTED)
                .ignore(UpdateTrigger.NORMAL_ROBOT_CONNECTED)
                .ignore(UpdateTrigger.CANCEL_UPDATE);

        return cfg;
    }

    ///////////////////////////////////////////////////
    // Public Firmware/Resource update.
    ///////////////////////////////////////////////////
    //region Firmware/Resource Update

    public void cancelUpdate(Robot robot) {
        // cancel the reboot timer and transition to failure callback.
        if (isCurrentUpdatingRobot(robot)) {
            // Fired on the caller's thread; only a robot matching the one being updated is
            // affected, and in terminal states the trigger is ignored.
            mStateMachine.fire(UpdateTrigger.CANCEL_UPDATE);
            reportFailureToFlurry(UpdateTrigger.CANCEL_UPDATE);
        }
    }

    /**
     * Precondition: the robot must already be connected; otherwise the call only logs and no
     * callback is ever invoked.
     */
    public void updateRobotFirmware(Robot robot, UpdateManagerCallback callback) {
        if (!robot.isConnected()) {
            LoggingHelper.e(TAG, "cannot upgrade robot if it is not connected to begin with");
            return;
        }

        mRobot = (RobotImpl) robot;

        // Drops subscriptions from any earlier update before the new robot's bus is registered, so
        // events from a previous robot stop arriving.
        unregisterEvents();

        mUpdatePercentageCompleted = 0;
        mWholeProgressEstimate = 0;
        mResourceOperationsList = null;
        mCurrentIndexOfResourceOperation = 0;
        mFWRetryCount = 0;
        mRSRetryCount = 0;

        // The internal bus delivers the file-transfer events and the system bus delivers the
        // connection events handled by the onEventMainThread methods.
        mRobotInternalBus = EventBusFactoryInternal.getRobotInternalEventBus(mRobot.getRobotId());
        if (!mRobotInternalBus.isRegistered(this)) {
            mRobotInternalBus.register(this);
        }
        mSystemBus = EventBusFactory.getSystemBus();
        if (!mSystemBus.isRegistered(this)) {
            mSystemBus.register(this);
        }

        mCallback = callback;

        // re-initialize the state machine.
        resetStateMachine();

        // get firmware estimate time of the robot.
        UpdateEstimate estimate = mUpdateEstimates.get(mRobot.getRobotTypeInternal());
        // Without an estimate for this type, the weights from the previous install or the defaults
        // of 300 and 600 remain in effect.
        if (estimate != null) {
            mFirmwareProgressEstimate = mUpdateEstimates.get(mRobot.getRobotTypeInternal()).firmwareUpdateEstimate;
            mResourceProgressEstimate = mUpdateEstimates.get(mRobot.getRobotTypeInternal()).resourceUpdateEstimate;
        } else {
            LoggingHelper.e(TAG, "cannot find estimate for type: " + mRobot.getRobotTypeInternal());
        }

        // A robot already in DFU mode skips the first reboot, so its total weight is one reconnect
        // plus firmware, for example 60+300=360.
        if (mRobot.isDFU()) {
            mWholeProgressEstimate = mReconnectProgressEstimate + mFirmwareProgressEstimate;
            if (hasResourceUpdate(mRobot)) {
                mWholeProgressEstimate += mReconnectProgressEstimate + mResourceProgressEstimate;
            }
            mStateMachine.fire(UpdateTrigger.DFU_ROBOT_CONNECTED);
        } else {
            if (hasFirmwareUpdate(mRobot)) {
                // A normal robot with a firmware update pays two reconnects, into DFU and back to
                // app mode; with default weights that is 60*2+300=420, plus 60+600 when resources
                // are also outdated, giving 1080.
                mWholeProgressEstimate = mReconnectProgressEstimate * 2 + mFirmwareProgressEstimate;
            }
            if (hasResourceUpdate(mRobot)) {
                mWholeProgressEstimate += mReconnectProgressEstimate + mResourceProgressEstimate;
            }
            // whether there is a firmware update is determined by getting the update option.
            // if there is a resource update, transition to it.
            mStateMachine.fire(UpdateTrigger.NORMAL_ROBOT_CONNECTED);
        }
    }

    /**
     * Runs on entry to TRANSFER_FIRMWARE; every failure path fires FIRMWARE_TRANSFER_FAILED, which
     * moves straight to UPDATE_FAILURE without using the retry counter.
     */
    private void doStartFirmwareUpdate() {
        // try to cancel any lingering resource downloads before starting firmware update.
        updateDownloadWorker.cancelDownload();

        WWFlurry.logEvent("firmware_update_start_dfu");
        RobotTypeInternal robotType = mRobot.getRobotTypeInternal();
        try {
            CachedFirmware cachedFirmware = firmwareResourceCache.getDfuFirmware(robotType);
            if (cachedFirmware == null) {
                LoggingHelper.e(TAG, "Firmware update could not be retrieved with the robot type %s.", robotType);
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
            } else {
                LoggingHelper.i(TAG, "Starting firmware update for robot (" + mRobot.getName()
                        + ") with build version: " + cachedFirmware.getVersionInfo().getBuildVersion());
                // The send is asynchronous; its outcome returns through FileTransferProgress,
                // FileTransferComplete and FileTransferFailed on the robot's internal bus.
                mRobot.sendFile(cachedFirmware.getFirmware(), "dfu_dash",
                        TransferFileType.FILE_TYPE_FIRMWARE.getTransFerDestination());
            }
        } catch (IOException ioe) {
            LoggingHelper.e(ioe, TAG, "IOException reading dfu file content");
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
        } catch (InterruptedException ie) {
            handleInterruptedException(ie, "Received Unexpected interrupted exception while fetching the firmware update.");
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
        } catch (Throwable t) {
            LoggingHelper.e(t, TAG, "Received Unexpected throwable while starting firmware update.");
            Map<String, Object> params = new HashMap<String, Object>(3);
            params.put("unhandled_throwable_type", t.getClass().getName());
            params.put("unhandled_throwable_msg", t.getMessage());
            params.put("unhandled_throwable_stack", Log.getStackTraceString(t));
            WWFlurry.logEvent("firmware_update_start_dfu_unhandled_throwable", params);
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
        }
    }

    /**
     * Set when the operation list is first parsed, so the duration logged at completion includes
     * time spent in resource retries and reboots.
     */
    private long _resourceUpdateStartTime = 0;
    /**
     * Runs on entry to TRANSFER_RESOURCES, both the first time and after each retry reboot; each
     * run starts again from the first operation.
     */
    private void doStartResourceUpdate() {
        // try to cancel any lingering resource downloads before starting resource update.
        updateDownloadWorker.cancelDownload();

        WWFlurry.logEvent("fwresource_update_transfer_start");

        // A difference between the app's text language and the robot's locale is only logged as an
        // analytics event here; the transfer goes ahead either way.
        String syslang = LocaleUtility.getCanonicalTextLanguage();
        String robotLang = mRobot.getRobotLocale();

        if (!syslang.equals(robotLang)) {
            Map<String, Object> params = new HashMap<String, Object>(3);

            params.put("robot_lang_to", syslang);
            params.put("robot_lang_from", robotLang);

            WWFlurry.logEvent("LOCA_RBT_LANG_CHANGE", params);

        }

        try {
            //---------------------------------------------------------
            ///  Parse the resource Json if not previously done
            //---------------------------------------------------------

            if (mResourceOperationsList == null) {
                // The cached bundle is parsed only on the first attempt of an install; retries
                // reuse the same list and file count.
                _resourceUpdateStartTime = System.currentTimeMillis();

                RobotTypeInternal robotType = mRobot.getRobotTypeInternal();
                CachedResource cachedResource = firmwareResourceCache.getResource(robotType);

                if (cachedResource == null) {
                    LoggingHelper.e(TAG, "Resource update could not be retrieved with the robot type %s.", robotType);
                    mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
                    return;
                }

                ResourceUpdateOperationList resourceUpdateOperationsList =
                        ResourceUpdateOperationList.parseJsonData(cachedResource.getResource(), cachedResource.getBaseDir());

                mResourceOperationsList = resourceUpdateOperationsList.getUpdateOperations();
                mResourceFileNumber = resourceUpdateOperationsList.getFileCountForOperations();
            }

            //---------------------------------------------------------
            /// Set Initial Resource State
            //---------------------------------------------------------

            mCurResourceFileIndex = 0;
            // Both counters reset so progress and the operation sequence restart from the
            // beginning on every resource attempt.
            mCurrentIndexOfResourceOperation = 0;

            // Sets the robot's eye ring to a swirl before the resource operations start.
            RobotCommandSet commandSet = RobotCommandSet.emptySet();
            commandSet.addCommandEyeRing(new EyeRing("swirl"));

            mRobot.sendCommandSet(commandSet);

            //---------------------------------------------------------
            /// Kick off a set of loads
            //---------------------------------------------------------

            doNextResourceUpdateOperation();


        } catch (JSONException e) {

            LoggingHelper.e(e, TAG, "Json error while reading Resource metadata file.");
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);

        } catch (IOException e) {
            LoggingHelper.e(e, TAG, "Could not open resources metadata file. Failed Update");
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        } catch (InterruptedException ie) {
            handleInterruptedException(ie, "Received Unexpected interrupted exception while fetching the resource update.");
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        } catch (Throwable t) {
            LoggingHelper.e(t, TAG, "Received Unexpected exception while starting the resource update.");
            Map<String, Object> params = new HashMap<String, Object>(3);
            params.put("unhandled_throwable_type", t.getClass().getName());
            params.put("unhandled_throwable_msg", t.getMessage());
            params.put("unhandled_throwable_stack", Log.getStackTraceString(t));
            WWFlurry.logEvent("firmware_resource_update_start_unhandled_throwable", params);
            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
        }
    }

    /**
     * Entry point for advancing to a new operation, which resets the per-operation retry count;
     * the failure path calls the overload with false to keep counting.
     */
    private void doNextResourceUpdateOperation() {
        doNextResourceUpdateOperation(true);
    }

    private void doNextResourceUpdateOperation(boolean reset) {
        if (reset) {
            mResourceOperationRetryCount = 0;
        }

        LoggingHelper.i(TAG, "START running a resource operation, index: " + mCurrentIndexOfResourceOperation);

        // Reaching the end of the list is the success condition, so an empty operation list
        // succeeds immediately.
        if (mResourceOperationsList.size() == mCurrentIndexOfResourceOperation) {
            long currentTimeInMillis = System.currentTimeMillis();
            long timeForResourceUpgrade = currentTimeInMillis - _resourceUpdateStartTime;

            LoggingHelper.i(TAG, "Resource update finished in " + timeForResourceUpgrade / 1000.0f + " seconds, now trying to reconnect");
            Map<String, Object> parameters = new HashMap<String, Object>(1);
            // Log duration of the resource transfer.
            parameters.put("firmware_update_transfer_duration", Double.toString(timeForResourceUpgrade / 1000.0f));
            WWFlurry.logEvent("fwresource_update_transfer_completed", parameters);

            mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_SUCCEED);
        } else {
            // The handler is set before runOperation, and its callbacks either advance the index
            // or retry the same index; no other path moves it.
            final ResourceUpdateOperation operation = mResourceOperationsList.get(mCurrentIndexOfResourceOperation);
            operation.setOperationResultHandler(new ResourceUpdateOperation.UpdateOperationResultHandler() {
                @Override
                public void updateOperationSucceeded(ResourceUpdateOperation operation) {
                    LoggingHelper.i(TAG, "SUCCESS running a resource operation, index: " + mCurrentIndexOfResourceOperation);

                    // The index is incremented before recursing so the next call selects the
                    // following operation or detects completion.
                    mCurrentIndexOfResourceOperation++;
                    doNextResourceUpdateOperation();

                }

                @Override
                public void updateOperationFailed(ResourceUpdateOperation operation) {
                    LoggingHelper.e(TAG, "FAIL running a resource operation");

                    // When the robot has disconnected, the failure is left to the
                    // RobotDisconnected handler, which moves the machine to REBOOT_TO_APP.
                    if (mRobot.isConnected()) {
                        // The same operation is retried up to 5 times in place; progress drops
                        // back to the stage baseline on each retry.
                        if (mResourceOperationRetryCount < kResourceOperationRetryMax) {
                            mResourceOperationRetryCount++;
                            mUpdatePercentageCompleted = mPrevStagePercentage;
                            doNextResourceUpdateOperation(false);
                        } else {
                            // Each exhausted operation counts as one failed stage attempt:
                            // attempts 1 to 4 reboot and retry, and the fifth fires
                            // RESOURCES_TRANSFER_FAILED.
                            mRSRetryCount++;
                            if (mRSRetryCount < kResourceRetryMax) {
                                mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_RETRY);
                            } else {
                                reportFailureToFlurry(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
                                mStateMachine.fire(UpdateTrigger.RESOURCES_TRANSFER_FAILED);
                            }
                        }
                    }
                }
            });

            // Runs asynchronously; control returns here at once and the sequence continues from
            // the result handler.
            operation.runOperation(mRobot, mContext);
        }
    }

    //endregion

    ///////////////////////////////////////////////////
    //  Private Internal Update checks methods
    ///////////////////////////////////////////////////

    private void unregisterEvents() {
        // Nulling the fields lets a second call do nothing, which happens when
        // successfullyExitUpdate follows a new updateRobotFirmware.
        if (mRobotInternalBus != null) {
            mRobotInternalBus.unregister(this);
            mRobotInternalBus = null;
        }
        if (mSystemBus != null) {
            mSystemBus.unregister(this);
            mSystemBus = null;
        }
    }

    private boolean enoughTimeHasPassed() {
        long currentTime = System.currentTimeMillis();
        long updateTime = WWConfiguration.getInstance().getLastUpdateCheckTimeMS();

        long diff = currentTime - updateTime;
        // The minute constant is converted to milliseconds, 10*60*1000 = 600000; a stored time in
        // the future gives a negative difference and blocks the check.
        return diff >= MIN_UPDATE_CHECK_INTERVAL_MINUTES * 60 * 1000;
    }

    /**
     * Returns the stronger of two options, ordered NONE, OPTIONAL, REQUIRED; for example OPTIONAL
     * with REQUIRED gives REQUIRED and NONE with NONE gives NONE.
     */
    private RobotUpdateOption escalateUpgrade(RobotUpdateOption option1, RobotUpdateOption option2) {
        RobotUpdateOption ruoRet = RobotUpdateOption.UPDATE_NONE;
        if ( option1 == RobotUpdateOption.UPDATE_OPTIONAL ||
                option2 == RobotUpdateOption.UPDATE_OPTIONAL) {
            ruoRet = RobotUpdateOption.UPDATE_OPTIONAL;
        }
        if ( option1 == RobotUpdateOption.UPDATE_REQUIRED ||
                option2 == RobotUpdateOption.UPDATE_REQUIRED) {
            ruoRet = RobotUpdateOption.UPDATE_REQUIRED;
        }
        return ruoRet;
    }

    /**
     * Combines the separate firmware and resource decisions into the single option for a robot.
     */
    public RobotUpdateOption getUpdateOptionForFirmwareOrResource(RobotImpl robot) {
        RobotUpdateOption ruoFW = getUpdateOptionForFirmware(robot);
        RobotUpdateOption ruoRS = getUpdateOptionForResource(robot);
        return escalateUpgrade(ruoFW, ruoRS);
    }

    /**
     * Checks run in priority order and the first match wins: DFU mode, then the app's minimum
     * firmware for the audio language, then the cached firmware for that language.
     */
    public RobotUpdateOption getUpdateOptionForFirmware(RobotImpl robot) {
        // #1 DFU is a Required Update.
        if (FORCE_UPDATE || robot.isDFU()) {
            return RobotUpdateOption.UPDATE_REQUIRED;
        }

        // #2 version is less than the app's supported FW version for the locale
        String sysLang = LocaleUtility.getCanonicalAudioLanguage();
        // The minimum comes from AppCompatibility for the current audio language, so changing
        // language can turn a compatible robot into a required update.
        String appMin = AppCompatibility.getInstance().getAppMinimumRobotFWVersionForLanguage(sysLang);
        FirmwareVersion fwAppMin = FirmwareVersion.fromString(appMin);
        FirmwareVersion fwRobot = FirmwareVersion.fromString(robot.getFirmwareVersion());

        // A robot exactly at the minimum passes; only a strictly older firmware forces the update.
        boolean robotMeetsMinimum = (fwRobot.compareTo(fwAppMin) >= 0);
        if (!robotMeetsMinimum) {
            return RobotUpdateOption.UPDATE_REQUIRED;
        }

        // #3 version is less than the version available for the selected locale.
        boolean updateAvailable = true;
        try {
            FirmwareResourceVersionInfo cachedVersionInfo = firmwareResourceCache.getVersionInfo();
            // Without cached version info or a firmware entry for this language, no update is
            // offered, even if the server has one that was not yet downloaded.
            String fwAvailVersion = cachedVersionInfo == null ? null : cachedVersionInfo.getFWVersionForLocale(sysLang);
            if (fwAvailVersion == null) {
                return RobotUpdateOption.UPDATE_NONE;
            }
            FirmwareVersion fwAvail = FirmwareVersion.fromString(fwAvailVersion);

            // Offered only when the robot is strictly older than the cached build, so an equal or
            // newer robot falls through to UPDATE_NONE.
            updateAvailable = (fwRobot.compareTo(fwAvail) < 0);
            if (updateAvailable) {
                return RobotUpdateOption.UPDATE_OPTIONAL;
            }
        } catch(InterruptedException e) {
            // An interrupted cache read errs toward offering an optional update, after restoring
            // the interrupt flag.
            handleInterruptedException(e, "Received Unexpected interrupted exception while fetching the version info.");
            return RobotUpdateOption.UPDATE_OPTIONAL;
        }

        // no update required..
        return RobotUpdateOption.UPDATE_NONE;
    }

    /**
     * Uses the text language, unlike the firmware check, and never reports an update for DFU
     * robots or robots whose locale is unknown.
     */
    public RobotUpdateOption getUpdateOptionForResource(RobotImpl robot) {

        // #1 there is no resource update for dfu robots
        if (FORCE_UPDATE || robot.isDFU()) {
            return RobotUpdateOption.UPDATE_NONE;
        }


        // #2  RobotLocale is Unknown
        String unknownLang = LocaleUtility.getUnknownLanguageString();
        // A robot whose locale equals the unknown-language string is never offered a resource
        // update.
        boolean robotIsKnownLang = !robot.getRobotLocale().equals(unknownLang);

        if (!robotIsKnownLang) {
            return RobotUpdateOption.UPDATE_NONE;
        }

        String sysLang = LocaleUtility.getCanonicalTextLanguage();

        // #3 RobotLocale is same as Phone Locale
        boolean robotIsSameLang = robot.getRobotLocale().equals(sysLang);

        // #3.1 Robot locale does not match phone, & app is not localized
        // #3.2 Robot locale does not match phone, but we have a localized build on the phone
        if (!robotIsSameLang) {
            // When the robot's language differs from the phone's, the app's minimum for the
            // phone's language still applies; an older bundle is required.
            int appMin = AppCompatibility.getInstance().getAppMinimumRobotResourceVersionForLanguage(sysLang);

            boolean robotMeetsMinimum = (robot.getRobotFirmwareResourceVersion() >= appMin);
            if (!robotMeetsMinimum) {
                return RobotUpdateOption.UPDATE_REQUIRED;
            } else {
                // An app without localisation offers no language switch; a localised app offers
                // the phone's language as an optional update.
                if (!AppCompatibility.getInstance().getAppIsLocalized()) {
                    return RobotUpdateOption.UPDATE_NONE;
                }

                return RobotUpdateOption.UPDATE_OPTIONAL;
            }
        } else {
            // #4 RobotResourceVersion is less than AppResourceMin
            int appMin = AppCompatibility.getInstance().getAppMinimumRobotResourceVersionForLanguage(sysLang);

            boolean robotMeetsMinimum = (robot.getRobotFirmwareResourceVersion() >= appMin);

            if (!robotMeetsMinimum) {
                return RobotUpdateOption.UPDATE_REQUIRED;
            }

            // #5 RobotResourceVersion is less than PhoneResourceVersion for current locale
            boolean updateAvailable = true;

            try {
                // Missing cached version info means nothing can be installed, so no update is
                // offered.
                FirmwareResourceVersionInfo cachedVersionInfo = firmwareResourceCache.getVersionInfo();
                if (cachedVersionInfo == null) {
                    return RobotUpdateOption.UPDATE_NONE;
                }
                // Compared with the cached bundle version for the phone's text language; a
                // strictly higher cached version makes the update optional.
                int rsAvail = cachedVersionInfo.getResourceVersionForLocale(sysLang);
                updateAvailable = (robot.getRobotFirmwareResourceVersion() < rsAvail);
                if (updateAvailable) {
                    return RobotUpdateOption.UPDATE_OPTIONAL;
                }
            } catch (InterruptedException e) {
                // As in the firmware check, an interrupted cache read yields UPDATE_OPTIONAL after
                // restoring the interrupt flag.
                handleInterruptedException(e, "Received Unexpected interrupted exception while fetching the version info.");
                return RobotUpdateOption.UPDATE_OPTIONAL;
            }
        }

        return RobotUpdateOption.UPDATE_NONE;
    }

    /**
     * Any option other than UPDATE_NONE counts as an update; the state machine guards use this to
     * pick the next state.
     */
    private boolean hasFirmwareUpdate(RobotImpl robot){
        RobotUpdateOption option = getUpdateOptionForFirmware(robot);
        return option == RobotUpdateOption.UPDATE_OPTIONAL ||
               option == RobotUpdateOption.UPDATE_REQUIRED;
    }
    /**
     * Same reduction as hasFirmwareUpdate, applied to the resource option.
     */
    private boolean hasResourceUpdate(RobotImpl robot){
        RobotUpdateOption option = getUpdateOptionForResource(robot);
        return option == RobotUpdateOption.UPDATE_OPTIONAL ||
                option == RobotUpdateOption.UPDATE_REQUIRED;
    }

    ///////////////////////////////////////////////////
    //  Service event callbacks/Other Callbacks
    ///////////////////////////////////////////////////

    public void onEventMainThread(FileTransferComplete complete) {

        // The success trigger is fired before logging, so the state has already moved to
        // REBOOT_TO_APP when the duration is recorded.
        if (mStateMachine.getState() == UpdateState.TRANSFER_FIRMWARE) {
            mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_SUCCEED);

            String runtimeSecs = String.valueOf(TimeUnit.SECONDS.convert(complete.getTransferTimeMillis(), TimeUnit.MILLISECONDS));

            LoggingHelper.i(TAG, "Firmware update finished in " + runtimeSecs + " seconds, now trying to reconnect");

            Map<String, Object> parameters = new HashMap<String, Object>(1);
            // Log duration of the firmware transfer.
            parameters.put("firmware_update_transfer_duration", runtimeSecs);
            WWFlurry.logEvent("firmware_update_transfer_completed", parameters);

        } else if (mStateMachine.getState() == UpdateState.TRANSFER_RESOURCES) {
            // In the resource stage a completed transfer marks one more file as done for the
            // progress formula; the operations themselves advance through their own result
            // handlers.
            mCurResourceFileIndex++;
        }
    }

    /**
     * Progress events outside the two transfer states are ignored, including those during reboot
     * waits, which the reconnect timer drives instead.
     */
    public void onEventMainThread(FileTransferProgress progress) {

        int progressPercentage = progress.getPercentComplete();

        if (mStateMachine.getState() == UpdateState.TRANSFER_FIRMWARE) {

            // Scales the transfer's 0-100 percent by the firmware share; for example 50 percent
            // with firmware 300 of a whole of 1080 adds about 13.9 percent to the baseline.
            float fw_Percentage = progressPercentage * mFirmwareProgressEstimate / mWholeProgressEstimate;

            LoggingHelper.i("UpdateManager", "Firmware update percentage: " + fw_Percentage
                    + ", total: " + mFirmwareProgressEstimate * 100 / mWholeProgressEstimate);

            mUpdatePercentageCompleted = mPrevStagePercentage + fw_Percentage;
            _updateFirmwareProgress();

        } else if (mStateMachine.getState() == UpdateState.TRANSFER_RESOURCES) {
            // Counts finished files as 100 each plus the current file's percentage, averages over
            // the file count and scales by the resource share; for example with 4 files, file
            // index 1 at 50 percent, resources 600 of a whole of 1080: 150/4 = 37.5, times
            // 600/1080, about 20.8 percent.
            float rs_Percentage =  (100.f * mCurResourceFileIndex + progressPercentage) / mResourceFileNumber * (mResourceProgressEstimate / mWholeProgressEstimate);
            mUpdatePercentageCompleted = mPrevStagePercentage + rs_Percentage;
            _updateFirmwareProgress();
        }
    }

    /**
     * Only firmware transfers react here; resource operation failures are handled through
     * ResourceUpdateOperation result handlers.
     */
    public void onEventMainThread(FileTransferFailed event) {

        if (event.getCause() != null) {
            LoggingHelper.e(event.getCause(), TAG, "DFU: FileTransfer failed");
        }

        if (mStateMachine.getState() == UpdateState.TRANSFER_FIRMWARE) {
            // The count starts at 0 and fails only once it exceeds 5, so six failures are retried
            // through a reboot and the seventh ends the update.
            if (mFWRetryCount > kFirmwareRetryMax){
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
                reportFailureToFlurry(UpdateTrigger.FIRMWARE_TRANSFER_FAILED);
            } else{
                mFWRetryCount++;
                mStateMachine.fire(UpdateTrigger.FIRMWARE_TRANSFER_RETRY);
                mUpdatePercentageCompleted = mPrevStagePercentage;
            }
        }
    }

    /**
     * Connection events for other robots are ignored; for the robot being updated, a reconnect in
     * a wait state credits the whole reconnect share at once, for example 100*60/420, about 14.3
     * percent.
     */
    public void onEventMainThread(RobotConnected event) {
        if (isCurrentUpdatingRobot(event.getRobot())) {
            if (mStateMachine.isInState(UpdateState.WAIT_FOR_APP_RECONNECT) ||
                    mStateMachine.isInState(UpdateState.WAIT_FOR_DFU_RECONNECT)) {
                mUpdatePercentageCompleted = mPrevStagePercentage +
                        100 * mReconnectProgressEstimate / mWholeProgressEstimate;
            }

            // The trigger follows the robot's current mode, so a robot that came back in the wrong
            // mode is routed by the transitions of the current state.
            if (mRobot.isDFU()) {
                mStateMachine.fire(UpdateTrigger.DFU_ROBOT_CONNECTED);
            } else {
                mStateMachine.fire(UpdateTrigger.NORMAL_ROBOT_CONNECTED);
            }
        }
    }

    /**
     * Connection failures are not acted on here; a failed reconnect ends only through the
     * reconnect timer's timeout.
     */
    public void onEventMainThread(RobotConnectionFailed event) {
    }

    /**
     * Disconnects of other robots are ignored; for the robot being updated, progress drops to the
     * stage baseline when a transfer is cut off.
     */
    public void onEventMainThread(RobotDisconnected event) {
        if (isCurrentUpdatingRobot(event.getRobot())) {

            // Inside a transfer two triggers fire in order: ON_TRANSFER moves to the matching
            // reboot state, then ROBOT_DISCONNECTED moves that state on to its reconnect wait.
            if (mStateMachine.isInState(UpdateState.TRANSFER_FIRMWARE) ||
                    mStateMachine.isInState(UpdateState.TRANSFER_RESOURCES)) {
                LoggingHelper.e(TAG, "Robot disconnected while transferring, try reconnecting");
                mUpdatePercentageCompleted = mPrevStagePercentage;
                _updateFirmwareProgress();
                mStateMachine.fire(UpdateTrigger.ROBOT_DISCONNECTED_ON_TRANSFER);
            }

            // Outside transfers this alone advances a reboot state to its wait state; in START,
            // where it is not configured, it goes to the unhandled-trigger logger.
            mStateMachine.fire(UpdateTrigger.ROBOT_DISCONNECTED);
        }
    }

    ///////////////////////////////////////////////////
    // Helper methods
    ///////////////////////////////////////////////////

    private void _updateFirmwareProgress() {
        // Posts to the main looper so the callback always runs on the UI thread, whichever thread
        // changed the progress.
        Handler mainHandler = new Handler(mContext.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    int percentComplete = (int) mUpdatePercentageCompleted;
                    // Reported progress is capped at 98, so this path never sends more than 98
                    // percent.
                    percentComplete = percentComplete > 98 ? 98 : percentComplete;
                    mCallback.percentageUpdate(mRobot, percentComplete);
                }
            }
        });
    }

    /**
     * Matches by robot id; returns false when no update has started or the candidate is null.
     */
    private boolean isCurrentUpdatingRobot(Robot candidate) {
        return (mRobot != null && candidate != null && (mRobot.getRobotId() == candidate.getRobotId()));
    }

    /**
     * Sent after a successful update to reset the robot's peripherals with a RESET_PERIPHERALS
     * power command.
     */
    private void resetRobotPeripherals() {
        // To reset all the peripherals after a firmware update.
        SetPower powerState = new SetPower(SetPower.State.RESET_PERIPHERALS);
        RobotCommandSet commandSet = RobotCommandSet.emptySet();
        commandSet.addCommand(RobotCommandIdInternal.POWER, powerState);

        mRobot.sendCommandSet(commandSet);
    }

    /**
     * Posted to the main thread, so cleanup happens after the current state-machine transition
     * returns; events arriving before it runs still reach the handlers.
     */
    private void successfullyExitUpdate(final boolean success) {
        Handler mainHandler = new Handler(mContext.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Exit the update by cleaning up.
                cancelReconnectTimer();
                unregisterEvents();

                if (mCallback != null) {
                    if (success) {
                        mCallback.didCompleteFirmwareUpdate(mRobot);
                        resetRobotPeripherals();
                        WWFlurry.logEvent("firmware_resource_update_success");
                    } else {
                        mCallback.didFailFirmwareUpdate(mRobot);
                    }
                }
                // Clearing the callback means only one terminal callback is delivered per update
                // even if both terminal paths were reached.
                mCallback = null;
            }
        });
    }

    /**
     * Catching InterruptedException clears the thread's interrupt flag, so it is set again here
     * before logging for callers further up the stack.
     */
    private void handleInterruptedException(InterruptedException e, String msg) {
        // Restore the interrupted status
        Thread.currentThread().interrupt();
        LoggingHelper.e(e, TAG, msg);
    }

    /**
     * Logged with the trigger name so the analytics event records which path ended the update.
     */
    private void reportFailureToFlurry(UpdateTrigger trigger){
        Map<String, Object> parameters = new HashMap<String, Object>(2);
        parameters.put("update_fail_trigger", trigger.toString());
        WWFlurry.logEvent("firmware_resource_update_failed", parameters);
    }

    ///////////////////////////////////////////////////
    // Private Helper class
    ///////////////////////////////////////////////////
    private class UpdateEstimate {
        public RobotTypeInternal robotType = RobotTypeInternal.UNKNOWN;
        public float firmwareUpdateEstimate = 0;
        public float resourceUpdateEstimate = 0;

        /**
         * Sizes in bytes become weights in thousands of bytes; for example a 300000-byte firmware
         * gives 300, matching the scale of the default estimates.
         */
        public UpdateEstimate(RobotTypeInternal type, float fwSize, float rsSize){
            robotType = type;
            firmwareUpdateEstimate = fwSize / 1000;
            resourceUpdateEstimate = rsSize/ 1000;
        }
    }

    /**
     * Only the first call creates the instance and starts a background check, which is still
     * subject to the 10-minute interval; later calls are ignored.
     */
    public static void initialize(Context context) {
        if (sInstance == null) {
            sInstance = new UpdateManager(context);
            sInstance.startBackgroundUpdateDownload();
        }
    }

    /**
     * Returns null until initialize has been called.
     */
    public static UpdateManager getInstance() {
        return sInstance;
    }
}
