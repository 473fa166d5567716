/*
 * Ties a send to its result. startTransferAudioFile registers this object on the robot's internal
 * event bus, processes the recording and starts the file send. The bus then calls the
 * onEventMainThread methods, which forward progress and, on completion or failure, unregister and
 * report the outcome through the callback.
 */
package com.w2.libraries.chrome.voicerecorder;

import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.RobotControl;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.filetransfer.TransferFileType;
import com.w2.logging.LoggingHelper;

import java.io.IOException;

/**
 * Sends a recorded sound (16-bit PCM, processed for the robot by the native core) to the robot's audio destination
 * and reports the transfer's progress and result on the main thread.
 */
public class AudioTransmitter {

    private static final String TAG = "AudioTransmitter";

    /**
     * Receives the transfer progress (percent) and result.
     */
    public interface FileUploadCallback {
        public void OnProgressUpdated(int progress);

        public void OnFinished(boolean isSucceed);
    }

    /**
     * Set on each start, and finish uses them to unregister from the right robot and notify the
     * right callback.
     */
    private Robot robot;
    private FileUploadCallback callback;

    public void startTransferAudioFile(Robot robot, byte[] content, String nameOnRobot, FileUploadCallback callback) {
        this.robot = robot;
        this.callback = callback;
        // Registering before sending lets events raised as soon as the transfer begins reach this
        // object.
        EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).register(this);
        try {
            byte[] sound = RobotControl.soundProcess(content, 16, 1);
            LoggingHelper.i(TAG, "sending %s (%d bytes recorded, %d sent)", nameOnRobot, content.length, sound.length);
            ((RobotImpl) robot).sendFile(sound, nameOnRobot, TransferFileType.FILE_TYPE_AUDIO.getTransFerDestination());
        } catch (IOException e) {
            LoggingHelper.e(e, TAG, "cannot send %s", nameOnRobot);
            // A failure before the send starts is reported the same way as a failed transfer, and
            // the registration is undone.
            finish(false);
        }
    }

    /**
     * Called by the bus, not by this class.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(FileTransferProgress event) {
        callback.OnProgressUpdated(event.getPercentComplete());
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(FileTransferComplete event) {
        finish(true);
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(FileTransferFailed event) {
        LoggingHelper.e(TAG, "transfer failed: %s", event.getMessage());
        finish(false);
    }

    private void finish(boolean isSucceed) {
        EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).unregister(this);
        callback.OnFinished(isSucceed);
    }
}
