/*
 * Runs a list of files across to a robot one at a time and reports one overall success or failure
 * to the result handler. runOperation subscribes this object to the robot's internal event bus and
 * starts the first file. Each progress or completion event sets a shared flag, and a completion
 * moves the work on to the next index. A timer for each attempt checks that flag on the main
 * thread and restarts the current file when it finds no activity. The operation fails after too
 * many restarts, on a send error, or on a failure event.
 */
package com.w2.libraries.chrome.update;

import android.content.Context;
import android.os.Handler;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.FileTransfer;
import com.w2.impl.engine.robots.filetransfer.TransferDestination;
import com.w2.logging.LoggingHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesUpdateOperation extends ResourceUpdateOperation {

    private static final String TAG = "FilesUpdateOperation";
    /**
     * Number of restarts allowed for one file after a stall; the count is cleared whenever the
     * next file starts.
     */
    private final int kMaxRetries = 5;
    /**
     * Delay in milliseconds before the first stall check of each attempt; kProgressTimeout is the
     * period between later checks.
     */
    private final long kProgressCheckStartTime = 5000;
    private final long kProgressTimeout = 5000;
    private FileTransfer _fileTransfer;
    private Context mContext = null;
    private Timer _timer = null;
    /**
     * Set by any progress or completion event and cleared by each stall check that finds it set; a
     * check that finds it clear treats the attempt as stalled.
     */
    private boolean _responseSinceLastOperation = false;
    private int _retries = 0;
    /**
     * Holds -1 before the first file; runNextOperation increments it before use, so it equals
     * filePaths.size() once every file has completed.
     */
    private int currentIndexOfFileBeingTransferred = -1;
    static private final String kDest = "dest";
    static private final String kNRF = "f";
    static private final String kNVT = "v";
    static private final String kFiles = "files";
    private TransferDestination destination;
    private ArrayList<String> filePaths;
    private ArrayList<Integer> fileSizes;

    /**
     * parseJsonObject builds the two lists in step, one entry each per file; filePaths drives the
     * transfers and fileSizes is read only by getTotalFileSize.
     */
    public FilesUpdateOperation(TransferDestination destination, ArrayList<String> filePaths, ArrayList<Integer> fileSizes) {
        super(ResourceOperationType.TRANSFER_FILES);
        this.destination = destination;
        this.filePaths = filePaths;
        this.fileSizes = fileSizes;
    }

    public TransferDestination getDestination() {
        return destination;
    }

    public ArrayList<String> getFilePaths() {
        return filePaths;
    }

    /**
     * Sums the declared sizes, not the sizes on disk; for sizes [100, 250] it returns 350, and for
     * an empty list it returns 0.
     */
    public Integer getTotalFileSize() {

        int ret = 0;
        for (int i = 0; i < fileSizes.size(); i++) {
            ret += fileSizes.get(i);
        }

        return ret;
    }

    @Override
    public void runOperation(Robot robot, Context context) {
        this.mContext = context;
        this.robot = robot;

        // Transfer events for this robot arrive on its internal bus; the isRegistered test keeps a
        // second run of the same object from registering twice.
        EventBus internalRobotBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        if (!internalRobotBus.isRegistered(this)) {
            internalRobotBus.register(this);
        }

        // Starting at -1 lets runNextOperation step to index 0; with an empty file list it reports
        // success at once and sends nothing.
        currentIndexOfFileBeingTransferred = -1;
        runNextOperation();

    }

    private void operationSuccess() {
        _cancelTimer();
        unregisterFromEventBus();
        if (getOperationResultHandler() != null) {
            getOperationResultHandler().updateOperationSucceeded(this);
        }
    }

    private void operationFailure() {
        _cancelTimer();
        unregisterFromEventBus();
        if (getOperationResultHandler() != null) {
            getOperationResultHandler().updateOperationFailed(this);
        }
    }

    private void _cancelTimer() {
        if (_timer != null) {
            _timer.cancel();
            _timer.purge();
            _timer = null;
        }
    }

    /**
     * Every file starts with a fresh retry budget and no stall timer left over from the previous
     * file.
     */
    private void runNextOperation() {
        _cancelTimer();
        _retries = 0;
        currentIndexOfFileBeingTransferred++;

        if (currentIndexOfFileBeingTransferred == filePaths.size()) {
            operationSuccess();
        } else {
            _runFileTransferAtIndex(currentIndexOfFileBeingTransferred);
        }

    }

    /**
     * Cancels the stalled attempt before a new one is started for the same file, so _fileTransfer
     * always refers to the newest attempt.
     */
    private void _resetFileTransfer() {
        _fileTransfer.cancelTransfer();
        _fileTransfer = null;
    }

    private void _runFileTransferAtIndex(final int index) {
        String fileToTransfer = filePaths.get(index);
        LoggingHelper.i(TAG, "File being transferred is" + fileToTransfer);

        final File cachedFileToTransfer = new File(fileToTransfer);
        try {

            // Restart the transfer if no progress was reported since the last check. The check runs on the main
            // thread, where the transfer events arrive, and only while its timer is still the current one.
            final Timer timer = new Timer();
            // Storing the timer in _timer makes it the current one; cancelling or replacing _timer
            // is what turns its pending checks into no-ops.
            _timer = timer;
            _timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    new Handler(mContext.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (_timer != timer) {
                                return;
                            }
                            if (!_responseSinceLastOperation) {
                                // For a transfer that never reports anything: the first check at 5
                                // s raises _retries from 0 to 1 and restarts. Each restart gets
                                // its first check 5 s later, so the count goes up to 5 at 25 s. At
                                // 30 s _retries equals 5 and the operation fails.
                                if (_retries == kMaxRetries) {
                                    operationFailure();
                                } else {
                                    _retries++;
                                    // The old timer has to go before the restart installs a new
                                    // one; otherwise its later checks would still be scheduled
                                    // against the replaced attempt.
                                    _cancelTimer();
                                    _resetFileTransfer();
                                    _runFileTransferAtIndex(index);
                                }
                            } else {
                                // A completion leaves this flag set, so the first check on the
                                // next file only clears it. A new file therefore gets about 10 s,
                                // not 5 s, before its first restart.
                                _responseSinceLastOperation = false;
                            }
                        }
                    });

                }
            }, kProgressCheckStartTime, kProgressTimeout);

            // The file is sent under its bare name to the parsed destination; the returned handle
            // is used only to cancel a stalled attempt.
            _fileTransfer = ((RobotImpl) robot).sendFile(cachedFileToTransfer, cachedFileToTransfer.getName(), destination);

        } catch (IOException e) {
            // A send that throws ends the whole operation, and operationFailure also cancels the
            // timer that was scheduled just above.
            LoggingHelper.e(TAG, "Error transferring file: " + fileToTransfer);
            operationFailure();
        }
    }

    public static FilesUpdateOperation parseJsonObject(JSONObject object, File resourcesBaseDir) throws JSONException {

        // getString throws JSONException when "dest" is missing; an unrecognised value is only
        // logged and leaves the destination NONE.
        String dst = object.getString(kDest);
        TransferDestination destination = TransferDestination.NONE;
        switch (dst) {
            case kNRF:
                destination = TransferDestination.NRF;
                break;

            case kNVT:
                destination = TransferDestination.NVT1;
                break;

            default:
                LoggingHelper.e(TAG, "Destination for file unknown");

        }

        JSONArray files = object.getJSONArray(kFiles);
        ArrayList<String> fileStrings = new ArrayList<String>();
        ArrayList<Integer> fileSizes = new ArrayList<>();
        // Each entry must be a two-element array [relative name, size]. With base dir /data/res,
        // the entry ["a.bin", 1024] yields path /data/res/a.bin and size 1024.
        for (int i = 0; i < files.length(); i++) {

            JSONArray filePropArray = files.getJSONArray(i);

            // Entries of any other length are skipped silently, for both lists, so the lists stay
            // aligned.
            if (filePropArray.length() == 2) {
                String fileName = resourcesBaseDir.getPath() + "/" + filePropArray.getString(0);
                fileStrings.add(fileName);

                Integer size = filePropArray.getInt(1);
                fileSizes.add(size);
            }

        }

        return new FilesUpdateOperation(destination, fileStrings, fileSizes);

    }

    /**
     * Any completion on this robot's bus advances to the next file; the event is not matched
     * against the file being sent.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(FileTransferComplete complete) {

        _responseSinceLastOperation = true;
        runNextOperation();

    }

    @SuppressWarnings("unused")
    public void onEventMainThread(FileTransferProgress progress) {

        _responseSinceLastOperation = true;

    }

    /**
     * A reported failure ends the operation at once with no retry, unlike a stall, which is
     * retried.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(FileTransferFailed failed) {
        LoggingHelper.e(TAG, "Failure transferring file: " + failed.getMessage());
        operationFailure();
    }

    private void unregisterFromEventBus() {
        EventBus internalRobotBus = EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId());
        internalRobotBus.unregister(this);
    }

}
