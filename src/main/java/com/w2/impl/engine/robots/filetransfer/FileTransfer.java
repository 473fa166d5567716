/*
 * Drives a file upload to a robot over Bluetooth LE as a stateless4j state machine: each state's
 * entry action writes one command or data packet, and the GATT callback that follows picks the
 * next state. The onEvent handlers filter descriptor-read, descriptor-write, characteristic-write,
 * characteristic-changed and disconnect events and turn them into triggers, while sendFileChunk
 * fires its own trigger after queuing a batch. The sequence checks and, if needed, enables
 * control-characteristic notifications, sends the confirmation interval, runs an init step for NRF
 * and NVT1, sends a start packet, streams the file in receipt-acknowledged batches, then validates
 * and resets. The terminal states Success, Failed and Canceled clean up on entry and post a result
 * event on the robot's internal event bus. Nothing is sent until startTransfer is called.
 */
package com.w2.impl.engine.robots.filetransfer;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.github.oxo42.stateless4j.StateMachine;
import com.github.oxo42.stateless4j.StateMachineConfig;
import com.github.oxo42.stateless4j.delegates.Action;
import com.github.oxo42.stateless4j.delegates.Action2;
import com.github.oxo42.stateless4j.delegates.Func;
import com.w2.api.engine.errorhandling.APIException;
import com.w2.api.engine.events.EventBusFactory;
import com.w2.api.engine.events.connection.RobotDisconnected;
import com.w2.api.engine.robots.Robot;
import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.btle.RobotCharacteristicChanged;
import com.w2.impl.engine.events.btle.RobotCharacteristicWritten;
import com.w2.impl.engine.events.btle.RobotDescriptorRead;
import com.w2.impl.engine.events.btle.RobotDescriptorWritten;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.events.filetransfer.FileTransferComplete;
import com.w2.impl.engine.events.filetransfer.FileTransferEvent;
import com.w2.impl.engine.events.filetransfer.FileTransferFailed;
import com.w2.impl.engine.events.filetransfer.FileTransferProgress;
import com.w2.impl.engine.robots.BTUtil;
import com.w2.impl.engine.robots.Constants;
import com.w2.impl.engine.robots.RobotConnection;
import com.w2.impl.engine.robots.RobotImpl;
import com.w2.impl.engine.robots.connection.CommandMessage;
import com.w2.impl.engine.robots.connection.CommandPacketWriter;
import com.w2.impl.utils.WWUtilityCore;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Preconditions;
import com.w2.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * HOW TO USE THIS CLASS
 * <p>
 * You must ensure that the Activity or Service using the FileTransfer class always finishes correctly. If
 * the Activity or Service exits prematurely, the FileTransfer stays subscribed to the robot connection and leaks resources.
 */
public class FileTransfer {

    private static final String TAG = "FileTransfer";

    /**
     * The maximum payload size in bytes that can sent in data packets
     */
    private static final int FILE_TRANSFER_MAX_PACKET_SIZE_BYTES = 20;

    /******* Trigger *******/
    enum Trigger {
        /**
         * Most triggers come from the GATT and disconnect callbacks below; StartTransfer and
         * CancelTransfer come from the public methods, and DataPacketWritten is fired by
         * sendFileChunk itself.
         */
        CharacteristicsInitialized,
        StartTransfer,
        CancelTransfer,
        RobotDisconnected,
        SendNotification,
        SendStart,
        ControlPointWritten,
        DescriptorRead,
        ErrorOccurred,
        ReceiptReceived,
        ExistsResponseReceived,
        SuccessResponseReceived, InternalPacketLossResponseReceived, DataPacketWritten
    }

    /******* State *******/
    enum State {
        /**
         * Idle is the initial state; only Success, Failed and Canceled are treated as terminal by
         * isInTerminalState.
         */
        Idle,
        CheckNotifications,
        EnableNotifications,
        SendingNotification,
        SendingInitOpCode,
        SendingInitPacket,
        SendingStartOpCode,
        SendingStartPacket,
        SendingReceiveCommand,
        SendingFileChunk,
        AwaitingReceipt,
        SendingValidationCommand,
        SendingReset,
        SendingResetAndActivate,
        Success,
        Failed,
        Cancelling,
        Canceled
    }

    private final RobotImpl robot;
    private final RobotConnection robotConn;
    /**
     * Fletcher checksum of the whole file, computed once in the constructor and carried in the
     * init packet.
     */
    private final int fletcher32;
    private final String fileName;
    private final int fileLengthBytes;
    private final EventBus eventBus;
    private final byte[] fileBytes;
    /**
     * Offset into fileBytes of the next chunk to send; also the numerator of calcProgress. Reset
     * to zero by sendNotification.
     */
    private int fileBytesSent;
    private final TransferDestination transferType;
    /**
     * Batch size for sendFileChunk and the interval announced to the robot in the notification
     * packet, so both sides agree when a receipt is due.
     */
    private final int numPacketsBetweenConfirms;
    /**
     * Set when Idle is left; subtracted from endTime to give the run time reported on success.
     */
    private long startTime = 0;
    /**
     * Stays -1 until _cleanUp stamps it, so only the first terminal state records the end time.
     */
    private long endTime = -1;
    /**
     * Filled from the first byte of the descriptor read in onEvent(RobotDescriptorRead) and read
     * by enableNotificationsOrContinue.
     */
    private boolean notificationsEnabled = false;
    /**
     * Both characteristics are looked up in the constructor, and their UUIDs identify which
     * callbacks belong to this transfer.
     */
    private final BluetoothGattCharacteristic controlCharacteristic;
    private final BluetoothGattCharacteristic packetCharacteristic;
    private final ConcurrentLinkedQueue<ProgressListener> progressListeners;

    // chooses the state after DescriptorRead: if notifications are already enabled, EnableNotifications is skipped
    private Func<State> enableNotificationsOrContinue = new Func<State>() {
        @Override
        public State call() {
            return notificationsEnabled ? State.SendingNotification : State.EnableNotifications;
        }
    };

    /**
     * Picks the state after the notification packet is written: DFU skips the init step and goes
     * straight to the start opcode, NRF and NVT1 first send the init opcode and init packet. Any
     * other destination fails the transfer.
     */
    private Func<State> initOrStartState = new Func<State>() {
        @Override
        public State call() {
            switch (transferType) {
                case DFU:
                    return State.SendingStartOpCode;
                case NRF:
                case NVT1:
                    return State.SendingInitOpCode;
                default:
                    LoggingHelper.e(TAG, "Unable to determine next state because of unhandled file type: %s", transferType.name());
                    return State.Failed;
            }
        }
    };

    /**
     * Runs as Idle is left, whichever trigger leaves it, so cancel and error paths also get a
     * start time.
     */
    private Action beginTransfer = new Action() {
        @Override
        public void doIt() {
            startTime = System.currentTimeMillis();
        }
    };

    /**
     * Reads the client characteristic configuration descriptor of the control characteristic; the
     * result arrives asynchronously in onEvent(RobotDescriptorRead), which fires DescriptorRead.
     * The descriptor listing and permissions are only logged.
     */
    private Action readNotificationDescriptor = new Action() {
        @Override
        public void doIt() {
            BluetoothGattCharacteristic cc = controlCharacteristic;
            List<BluetoothGattDescriptor> descs = cc.getDescriptors();
            for (BluetoothGattDescriptor d : descs) {
                LoggingHelper.i(TAG, "Found descriptor: %s", d.getUuid());
            }

            LoggingHelper.i(TAG, "Control characteristic perms: %d", cc.getPermissions());
            BluetoothGattDescriptor desc = cc.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATION_ID);
            LoggingHelper.i(TAG, "Attempt to read descriptor: %s  with value: %s  and perms: %d", desc.getUuid(), Arrays.toString(desc.getValue()), desc.getPermissions());
            // A false return means the read was not started, so no callback will come; failing
            // here keeps the machine from waiting in CheckNotifications.
            if (!gatt().readDescriptor(desc)) {
                LoggingHelper.e(TAG, "readDescriptor returned false!!!");
                triggerInternalError(new APIException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "Failure while transferring file to robot"), "An error occurred while transferring a file to the robot");
            }
        }
    };

    /**
     * Turns on notifications for the control characteristic. A successful descriptor write fires
     * CharacteristicsInitialized, which sends the machine back to CheckNotifications to confirm
     * the setting by reading it again.
     */
    private Action enableNotifications = new Action() {
        @Override
        public void doIt() {
            BTUtil.enableNotifications(gatt(), controlCharacteristic, true);
            // Robot sensor packets stay off for the transfer; _cleanUp turns them back on in every
            // terminal state.
            robot.setEnableSensorPackets(false);
        }
    };

    /**
     * Sends the notification packet with the number of packets between confirmations.
     * See {@link PacketUtil#createNotificationPktWriter(int)}
     */
    private Action sendNotification = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "Sending notification for file size: %d, notificationPacketInterval: %d", fileLengthBytes, numPacketsBetweenConfirms);
            _fireProgressEvent("Send Notification", 0);
            // Starts the byte offset at zero so the chunk loop and progress begin from the start
            // of the file.
            setFileBytesSent(0);
            try {
                CommandPacketWriter writer = PacketUtil.createNotificationPktWriter(numPacketsBetweenConfirms);
                // Written to the control characteristic; the successful write fires
                // ControlPointWritten, which initOrStartState resolves to the next state.
                robotConn.writeCommandPacket(getControlCharacteristicType(), writer, CommandMessage.WriteType.DEFAULT);
            } catch (IOException ioe) {
                triggerInternalError(ioe, "Failed to create data packet for sendNotification");
            }
        }
    };

    /**
     * Sends only the Init OpCode before the actual Init packet is sent (NRF and NVT1 transfers).
     */
    private Action sendInitOpCode = new Action() {
        @Override
        public void doIt() {
            sendOpCode(OpCode.INITIALIZE_PARAMS);
        }
    };

    /**
     * Sends the Init packet with the file name and its checksum.
     * See {@link PacketUtil#createInitFileTransferPktWriter(String, int)}
     */
    private Action sendInitPacket = new Action() {
        @Override
        public void doIt() {
            try {
                LoggingHelper.i(TAG, "Sending init packet");
                CommandPacketWriter writer = PacketUtil.createInitFileTransferPktWriter(fileName, fletcher32);
				// Goes to the packet characteristic; onEvent(RobotCharacteristicWritten) treats a
				// write completion there as ControlPointWritten as well, which advances to
				// SendingStartOpCode.
				robotConn.writeCommandPacket(getPacketCharacteristicType(), writer, CommandMessage.WriteType.DEFAULT);
            } catch (IOException ioe) {
                triggerInternalError(ioe, "IOException in sendInitPacket");
            }
        }
    };

    /**
     * Sends only the Start OpCode before the Start Packet is sent.
     */
    private Action sendStartOpCode = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "Sending start OpCode");
            sendOpCode(OpCode.START_FILE);
        }
    };

    /**
     * Sends the Start packet with the file size and encoding.
     * See {@link PacketUtil#createStartPktWriter(TransferDestination, int, Encoding, ChecksumType)}
     */
    private Action sendStartPacket = new Action() {
        @Override
        public void doIt() {
            _fireProgressEvent("Sending Start Packet", 0);
            LoggingHelper.i(TAG, "Sending startPacket");
            // The first four file bytes decide whether the robot is told the image is plain or
            // encrypted.
            Encoding encoding = getFileEncoding();
            CommandPacketWriter writer = PacketUtil.createStartPktWriter(transferType, fileLengthBytes, encoding, ChecksumType.NONE);
            // The machine does not advance on this write; SendingStartPacket ignores
            // ControlPointWritten and waits for a SUCCESS or EXISTS response notification.
            robotConn.writeCommandPacket(getPacketCharacteristicType(), writer, CommandMessage.WriteType.NO_RESPONSE);
        }
    };

    /**
     * Once this opcode's write completes, the machine enters SendingFileChunk and sends the first
     * batch.
     */
    private Action sendReceiveCommand = new Action() {
        @Override
        public void doIt() {
            sendOpCode(OpCode.RECEIVE_FIRMWARE_IMAGE);
        }
    };

    /**
     * Sends {@link #numPacketsBetweenConfirms} packets in a row without waiting for a confirmation for each packet. Thereafter, the FileTransfer
     * will wait for a receipt from the FW for the next batch of packets.
     * <p/>
     * Once all the packets have been confirmed, the FileTransfer will send a validation command to the FW.
     */
    private Action sendFileChunk = new Action() {
        @Override
        public void doIt() {
            int packetNum;
            try {
                int progress = calcProgress();
                _fireProgressEvent("Send File Chunk", progress);
                // Stops after numPacketsBetweenConfirms packets or at the end of the file,
                // whichever comes first. If the whole file is already sent, no packets go out but
                // DataPacketWritten is still fired.
                for (packetNum = 0; packetNum < numPacketsBetweenConfirms && fileBytesSent < fileLengthBytes; packetNum++) {
                    // The last packet carries only the remainder; for a 45-byte file the packets
                    // are 20, 20 and 5 bytes. With an interval of 10 a 1000-byte file goes in five
                    // batches of 200 bytes.
                    int length = Math.min(FILE_TRANSFER_MAX_PACKET_SIZE_BYTES, fileLengthBytes - fileBytesSent);
				    byte[] bytes = Arrays.copyOfRange(fileBytes, fileBytesSent, fileBytesSent + length);
                    CommandPacketWriter writer = PacketUtil.createFileChunkWriter(bytes);
                    robotConn.writeCommandPacket(getPacketCharacteristicType(), writer, CommandMessage.WriteType.NO_RESPONSE);
                    fileBytesSent += length;
                }

                LoggingHelper.i(TAG, "Sent %d packets", packetNum);
                setFileBytesSent(fileBytesSent);
                // Moves to AwaitingReceipt, where a receipt returns here for the next batch and a
                // success response moves on to validation.
                fsm.fire(Trigger.DataPacketWritten);
            } catch (Exception ex) {
                triggerInternalError(ex, "Exception sending fileChunk");
            }
        }
    };

    /**
     * Sends a Reset command.
     */
    private Action sendReset = new Action() {
        @Override
        public void doIt() {
            sendReset();
        }
    };

    /**
     * Sends the Activate &amp; Reset command.
     */
    private Action sendResetAndActivate = new Action() {
        @Override
        public void doIt() {
            LoggingHelper.i(TAG, "Sending reset and activate");
            sendOpCode(OpCode.ACTIVATE_RESET);
        }
    };

    /**
     * Sends a Validate Firmware command to initiate a verification of the new firmware.
     *
     * See {@link #sendResetAndActivate} for more details.
     */
    private Action sendValidationCmd = new Action() {
        @Override
        public void doIt() {
            sendOpCode(OpCode.VALIDATE_FIRMWARE);
        }
    };

    /**
     * Installed in place of stateless4j's default of throwing, so late BLE callbacks in states
     * that do not list them, terminal states included, are only logged.
     */
    private Action2<State, Trigger> unhandledTrigger = new Action2<State, Trigger>() {
        @Override
        public void doIt(State state, Trigger trigger) {
            LoggingHelper.w(TAG, "Unhandled Trigger: %s  received while in state: %s", trigger.name(), state.name());
            LoggingHelper.w(TAG, "If this trigger is occurring from within a terminal state, that probably implies a reference leak. See javadoc for FileTransfer for details");
        }
    };

    /**
     * Text and cause reported in FileTransferFailed; callers must set them before firing
     * ErrorOccurred because the Failed entry action reads them at once. GATT write failures set
     * only the message.
     */
    private String errorMessage;
    private Exception errorCause;

    /**
     * Cleans up before posting so the connection is already released and, for DFU, disconnected
     * when listeners see the failure.
     */
    private Action failed = new Action() {
        @Override
        public void doIt() {
            _cleanUp();
            _fireFileTransferEvent(new FileTransferFailed(robot, errorMessage, errorCause));
        }
    };

    private Action success = new Action() {
        @Override
        public void doIt() {
            _cleanUp();
            // _cleanUp has just stamped endTime, so this keeps that value and only fills it in if
            // it were still unset.
            endTime = endTime <= 0 ? System.currentTimeMillis() : endTime;
            // Elapsed milliseconds from leaving Idle to entering Success, e.g. start 1000 and end
            // 6500 gives 5500.
            long runTime = endTime - startTime;
            _fireFileTransferEvent(new FileTransferComplete(robot, runTime));
        }
    };

    private Action cancelled = new Action() {
        @Override
        public void doIt() {
            _cleanUp();
            // a terminal notice for the transfer queue only
            _fireFileTransferEvent(new FileTransferEvent(robot) {});
        }
    };
    /***************  State machine definitions *************/

    private final StateMachine<State, Trigger> fsm;

    /**
     * Builds the transfer from bytes already in memory; no Bluetooth traffic happens until
     * startTransfer. Throws IOException if either characteristic for the destination cannot be
     * found.
     */
    public FileTransfer(RobotImpl robot, RobotConnection robotConn, byte[] fileBytes, String fileName, TransferDestination transferType, int numPacketsBetweenConfirms) throws IOException {
        this.robot = robot;
        this.robotConn = robotConn;
        this.fileBytes = fileBytes;
        this.fileName = fileName;
        this.fileBytesSent = 0;
        this.transferType = transferType;
        this.numPacketsBetweenConfirms = numPacketsBetweenConfirms;
        // The lookup depends on transferType, so it must come after that field is set.
        controlCharacteristic = getControlCharacteristic();
        packetCharacteristic = getPacketCharacteristic();
        // A missing characteristic reported as IllegalArgumentException is logged and rethrown as
        // IOException, the exception this constructor declares.
        try {
            Preconditions.checkNotNull(controlCharacteristic, "Failed to locate file transfer control characteristic");
            Preconditions.checkNotNull(packetCharacteristic, "Failed to locate file transfer packet characteristic");
        } catch (IllegalArgumentException e) {
            LoggingHelper.e(TAG, e.getMessage());
            throw new IOException(e.getMessage());
        }
        this.fileLengthBytes = this.fileBytes.length;
        // The checksum covers the full byte array; an empty file yields a length of zero and still
        // reaches this point.
        this.fletcher32 = WWUtilityCore.getFletcherHash(this.fileBytes);
        this.progressListeners = new ConcurrentLinkedQueue<>();

        // The machine is built before subscribing, because any delivered event fires straight into
        // fsm.
        StateMachineConfig<State, Trigger> fsmCfg = configureFSM();
        fsm = new StateMachine<>(State.Idle, fsmCfg);
        fsm.onUnhandledTrigger(unhandledTrigger);
        // Registers this object so its onEvent handlers receive connection events; _cleanUp
        // unregisters it.
        robotConn.subscribe(this);
        eventBus = EventBusFactory.getRobotEventBus(this.robot.getIntId());
    }

    /**
     * Reads the whole file into memory with loadFileData and delegates to the byte-array
     * constructor.
     */
    public FileTransfer(RobotImpl robot, RobotConnection robotConn, File file, String fileName, TransferDestination transferType, int numPacketsBetweenConfirms) throws IOException {
        this(robot, robotConn, loadFileData(file), fileName, transferType, numPacketsBetweenConfirms);
    }

    /**
     * Each sending state has one entry action and advances on the callback that confirms it. Every
     * non-terminal state except Idle and AwaitingReceipt treats ErrorOccurred as failure, and all
     * but the two reset states route CancelTransfer to Cancelling. Terminal states list no
     * triggers, so anything reaching them goes to unhandledTrigger.
     */
    private StateMachineConfig<State, Trigger> configureFSM() {
        StateMachineConfig<State, Trigger> cfg = new StateMachineConfig<>();

        // Both StartTransfer and CharacteristicsInitialized start the sequence, so a descriptor
        // write finishing before startTransfer also starts it.
        cfg.configure(State.Idle)
           .permit(Trigger.StartTransfer, State.CheckNotifications)
           .permit(Trigger.ErrorOccurred, State.Failed)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.CharacteristicsInitialized, State.CheckNotifications)
                        // the following Triggers are ignored in this state as callbacks from the BTLE API may occur at unpredictable times e.g. after
                        // entering a terminal state.
           .ignore(Trigger.ControlPointWritten)
           .ignore(Trigger.RobotDisconnected)
           .onExit(beginTransfer);

        // No DescriptorRead here: the read after enabling happens in CheckNotifications once the
        // descriptor write succeeds.
        cfg.configure(State.EnableNotifications)
           .onEntry(enableNotifications)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.CharacteristicsInitialized, State.CheckNotifications)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed);

        // Reentry on CharacteristicsInitialized repeats the descriptor read; DescriptorRead then
        // goes to SendingNotification when the value shows notifications on, otherwise back to
        // EnableNotifications.
        cfg.configure(State.CheckNotifications)
           .onEntry(readNotificationDescriptor)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed)
           .permitReentry(Trigger.CharacteristicsInitialized)
           .permitDynamic(Trigger.DescriptorRead, enableNotificationsOrContinue);

        // CharacteristicsInitialized is ignored because a descriptor write can finish after
        // notifications were already found enabled.
        cfg.configure(State.SendingNotification)
           .onEntry(sendNotification)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permitDynamic(Trigger.ControlPointWritten, initOrStartState)
           .permit(Trigger.ErrorOccurred, State.Failed)
           .ignore(Trigger.CharacteristicsInitialized);

        // Only reached for NRF and NVT1; the write confirmation of the opcode moves on to the init
        // packet.
        cfg.configure(State.SendingInitOpCode)
           .onEntry(sendInitOpCode)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.ControlPointWritten, State.SendingInitPacket)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed);

        // Completion of the packet-characteristic write moves on to the start opcode.
        cfg.configure(State.SendingInitPacket)
           .onEntry(sendInitPacket)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.ControlPointWritten, State.SendingStartOpCode)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed);

        // Shared by all destinations; for DFU this is the state after the notification packet.
        cfg.configure(State.SendingStartOpCode)
           .onEntry(sendStartOpCode)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.ControlPointWritten, State.SendingStartPacket)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed);

        // A SUCCESS response starts the upload, while EXISTS skips the upload and goes straight to
        // reset-and-activate.
        cfg.configure(State.SendingStartPacket)
           .onEntry(sendStartPacket)
           .ignore(Trigger.ControlPointWritten)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.SuccessResponseReceived, State.SendingReceiveCommand)
           .permit(Trigger.ExistsResponseReceived, State.SendingResetAndActivate)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed);

        // The write confirmation of the receive opcode triggers the first chunk batch.
        cfg.configure(State.SendingReceiveCommand)
           .onEntry(sendReceiveCommand)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.ControlPointWritten, State.SendingFileChunk)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed);

        // Write completions of chunks are ignored; the entry action itself fires DataPacketWritten
        // after queuing the batch.
        cfg.configure(State.SendingFileChunk)
           .onEntry(sendFileChunk)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.DataPacketWritten, State.AwaitingReceipt)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed)
           .ignore(Trigger.ControlPointWritten);

        // No entry action: the state only waits for the robot's receipt, or for a success response
        // after the last batch.
        cfg.configure(State.AwaitingReceipt)
           .permit(Trigger.ReceiptReceived, State.SendingFileChunk)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .ignore(Trigger.ControlPointWritten)
           .permit(Trigger.SuccessResponseReceived, State.SendingValidationCommand)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed);

        // A success response activates the new image; an internal packet loss response sends a
        // plain reset and ends in Failed.
        cfg.configure(State.SendingValidationCommand)
           .onEntry(sendValidationCmd)
           .ignore(Trigger.ControlPointWritten)
           .permit(Trigger.CancelTransfer, State.Cancelling)
           .permit(Trigger.SuccessResponseReceived, State.SendingResetAndActivate)
           .permit(Trigger.InternalPacketLossResponseReceived, State.SendingReset)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed);

        // Cancel is ignored because the image is already being activated; either a control write
        // completion or the disconnect that follows a reset counts as success.
        cfg.configure(State.SendingResetAndActivate)
           .onEntry(sendResetAndActivate)
           .ignore(Trigger.CancelTransfer)
           .permit(Trigger.ControlPointWritten, State.Success) // controlpoint may be written successfully if disconnect event is delayed
           .permit(Trigger.RobotDisconnected, State.Success)
           .permit(Trigger.ErrorOccurred, State.Failed);

        // Entered after packet loss, so every exit here ends in Failed.
        cfg.configure(State.SendingReset)
           .onEntry(sendReset)
           .ignore(Trigger.CancelTransfer)
           .permit(Trigger.ControlPointWritten, State.Failed) // controlpoint may be written successfully if disconnect event is delayed
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed);

        // Sends a reset to the robot; a repeated cancel resends it, and only the reset's write
        // confirmation reaches Canceled.
        cfg.configure(State.Cancelling)
           .onEntry(sendReset)
           .permit(Trigger.ControlPointWritten, State.Canceled)
           .permit(Trigger.RobotDisconnected, State.Failed)
           .permit(Trigger.ErrorOccurred, State.Failed)
           .permitReentry(Trigger.CancelTransfer)
           .ignore(Trigger.SuccessResponseReceived)
           .ignore(Trigger.CharacteristicsInitialized)
           .ignore(Trigger.StartTransfer)
           .ignore(Trigger.DescriptorRead);

        // The three terminal states have no permitted triggers; their entry actions release
        // resources and post the outcome.
        cfg.configure(State.Failed)
           .onEntry(failed);

        cfg.configure(State.Success)
           .onEntry(success);

        cfg.configure(State.Canceled)
           .onEntry(cancelled);

        return cfg;
    }

    /**
     * The progress reported is calcProgress of the bytes sent and the current state's name.
     */
    private void _fireProgressEvent(String currentActivity, int pcntComplete) {
        State state = fsm.getState();
        int progress = calcProgress();
        _fireFileTransferEvent(new FileTransferProgress(robot, state.name(), progress));
    }

    /**
     * Posts to the internal event bus of this robot; a null event is dropped.
     */
    private void _fireFileTransferEvent(FileTransferEvent event) {
        if (event != null) {
            EventBusFactoryInternal.getRobotInternalEventBus(robot.getRobotId()).post(event);
        }
    }

    /**
     * Runs on entry to every terminal state. It stamps endTime once, stops event delivery to this
     * object, and restores sensor packets.
     */
    private void _cleanUp() {
        if (endTime <= 0) {
            endTime = System.currentTimeMillis();
        }
        // If by some reason, this is called before the FT has been completed, this should prevent us from leaking memory.
        robotConn.unsubscribe(this);
        robot.setEnableSensorPackets(true);

        // if it's a dfu, disconnect
        if (transferType == TransferDestination.DFU) {
            // DFU transfers end by dropping the connection regardless of outcome.
            robotConn.disconnect();
        }
    }

    /**
     * Starts the sequence from Idle; in any state that neither permits nor ignores StartTransfer
     * the trigger is only logged.
     */
    protected void startTransfer() {
        fsm.fire(Trigger.StartTransfer);
    }

    private void setFileBytesSent(int v) {
        fileBytesSent = v;
    }

    /**
     * Indicates whether the FileTransfer is in a terminal state. Until it reaches one, the FileTransfer stays subscribed to the robot
     * connection, which can result in a resource leak. You should therefore check this before relinquishing any reference to the FileTransfer.
     *
     * @return A boolean representing whether the FileTransfer is in a terminal state
     */
    public boolean isInTerminalState() {
        // Callers should check this before dropping the object, since non-terminal states keep it
        // subscribed.
        switch (fsm.getState()) {
            case Canceled:
            case Failed:
            case Success:
                return true;
            default:
                return false;
        }
    }

    private void incrFileBytesSent(int incrAmnt) {
        setFileBytesSent(fileBytesSent + incrAmnt);
    }

    /**
     * Read on each call rather than cached, so comparisons use the connection's current GATT
     * object.
     */
    private BluetoothGatt gatt() {
        return robotConn.getGatt();
    }

    /**
     * Only a client characteristic configuration descriptor read on this connection's GATT is
     * handled. On success the first byte equal to 1 marks notifications as already enabled, e.g. a
     * value of {1, 0} skips EnableNotifications.
     */
    public void onEvent(RobotDescriptorRead event) {
        BluetoothGatt gatt = ((RobotImpl) event.getRobot()).getConnection().getGatt();
        BluetoothGattDescriptor descriptor = event.getDesc();

        // Reads for other robots or other descriptors are ignored silently.
        if (gatt != gatt() || !BTUtil.isClientCharacteristicConfiguration(descriptor)) {
            return;
        }

        switch (event.getStatus()) {
            case BluetoothGatt.GATT_SUCCESS:
                notificationsEnabled = descriptor.getValue()[0] == 1;
                fsm.fire(Trigger.DescriptorRead);
                break;
            case BluetoothGatt.GATT_FAILURE:
                LoggingHelper.e(TAG, "Failure while attempting to read Client Characteristic Configuration descriptor. Read returned GATT_FAILURE");
                triggerInternalError(new APIException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "Failure while transferring file to robot"), "An error occurred while transferring a file to the robot");
                break;
            default:
                LoggingHelper.e(TAG, "Unexpected status: %d in RobotDescriptorRead event. Descriptor: %s  value: %s  perms: %d", event.getStatus(), descriptor.getUuid(), Arrays.toString(descriptor.getValue()), descriptor.getPermissions());
                triggerInternalError(new APIException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "Failure while transferring file to robot"), "An error occurred while transferring a file to the robot");
                break;
        }
    }

    /****************** BT Gatt callbacks ****************/

    /**
     * Fires CharacteristicsInitialized once the Client Characteristic Configuration descriptor of this transfer has been written.
     *
     * @param event The event that has a reference to the descriptor and the write status
     */
    public void onEvent(RobotDescriptorWritten event) {
        // Descriptor writes for other connections or descriptors are logged and ignored.
        BluetoothGatt gatt = ((RobotImpl) event.getRobot()).getConnection().getGatt();
        BluetoothGattDescriptor descriptor = event.getDesc();
        int status = event.getStatus();

        if (gatt != gatt() || !BTUtil.isClientCharacteristicConfiguration(descriptor)) {
            LoggingHelper.i(TAG, "Descriptor doesn't represent the clientCharacteristicConfiguration: %s", descriptor.getUuid());
            return;
        }

        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                W2Characteristic w2c = event.getW2Char();
                LoggingHelper.i(TAG, "Successfully set notifications to %s for %s", descriptor.getValue()[0] == 1, w2c.name());
                // In EnableNotifications this returns to CheckNotifications, in Idle it starts the
                // sequence, and in SendingNotification and Cancelling it is ignored.
                fsm.fire(Trigger.CharacteristicsInitialized);
                break;
            case BluetoothGatt.GATT_FAILURE:
                // Possibly this shouldn't fail and throw the user out of the workflow.
                LoggingHelper.w(TAG, "Unexpected status in onDescriptorWrite: descriptor = %s, status = %d", descriptor.getUuid(), status);
                triggerInternalError(new APIException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "Failure while transferring file to robot"), "An error occurred while transferring a file to the robot");
                break;
            default:
                LoggingHelper.e(TAG, "Unexpected status in RobotDescriptorWritten event: %d", event.getStatus());
                triggerInternalError(new APIException(APIException.ErrorCode.FILE_TRANSFER_ERROR, "Failure while transferring file to robot"), "An error occurred while transferring a file to the robot");
                break;
        }
    }

    /**
     * Only a disconnect of this robot fires the trigger; the outcome depends on the state, Success
     * after reset-and-activate and Failed in most sending states.
     */
    public void onEvent(RobotDisconnected event) {
        Robot disconnectedRobot = event.getRobot();
        // Robots are matched by id, so events for other robots on the same bus are ignored.
        if (disconnectedRobot.getRobotId() == this.robot.getRobotId()) {
            fsm.fire(Trigger.RobotDisconnected);
        }

    }

    /**
     * Called when a write to a characteristic has completed. A successful write to the control or packet characteristic
     * fires ControlPointWritten, a failed one fires ErrorOccurred.
     */
    public void onEvent(RobotCharacteristicWritten event) {
        // Every successful control or packet write becomes ControlPointWritten; states that must
        // not advance on a write ignore it, and any other status fails the transfer with the
        // message set.
        BluetoothGatt gatt = ((RobotImpl) event.getRobot()).getConnection().getGatt();
        BluetoothGattCharacteristic characteristic = event.getBluetoothGattCharacteristic();
        int status = event.getStatus();

        // Control writes are matched by both GATT object and UUID.
        if (gatt == gatt() && characteristic.getUuid().equals(controlCharacteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    fsm.fire(Trigger.ControlPointWritten);
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    LoggingHelper.e(TAG, "onCharacteristicWrite received GATT_FAILURE status %d while in state: %s", status, fsm.getState().name());
                    errorMessage = "Bluetooth Error";
                    fsm.fire(Trigger.ErrorOccurred);
                    break;
                default:
                    BluetoothGattCharacteristic btc = event.getBluetoothGattCharacteristic();
                    LoggingHelper.e(TAG, "onCharacteristicWrite received status %d while in state: %s", status, fsm.getState().name());
                    LoggingHelper.e(TAG, "characteristicId uuid: %s instanceId: %d value:", btc.getUuid().toString(), btc.getInstanceId(), Arrays.toString(btc.getValue()));
                    errorMessage = "Bluetooth Error";
                    fsm.fire(Trigger.ErrorOccurred);
                    break;
            }
        } else if (packetCharacteristic.getUuid().equals(characteristic.getUuid())) {
            byte[] value = characteristic.getValue();
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    // Fallthrough on purpose
                case 1:
                // Statuses 1 and 253 are handled the same as GATT_SUCCESS and advance the machine.
                case 253:
                    fsm.fire(Trigger.ControlPointWritten);
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    LoggingHelper.e(TAG, "onCharacteristicWrite received GATT_FAILURE status %d while in state: %s", status, fsm.getState().name());
                    errorMessage = "Bluetooth Error";
                    fsm.fire(Trigger.ErrorOccurred);
                    break;
                default:
                    LoggingHelper.e(TAG, "onCharacteristicWrite received status %d while in state: %s", status, fsm.getState().name());
                    errorMessage = "Bluetooth Error";
                    fsm.fire(Trigger.ErrorOccurred);
                    break;
            }
        }
    }

    /**
     * When the data of a characteristic changes and notifications are enabled, this method will be called. Updates of the control
     * characteristic are translated into triggers, e.g. a receipt triggers ReceiptReceived.
     */
    public void onEvent(RobotCharacteristicChanged event) {
        // Dispatches by UUID to the control or packet handler; other characteristics are ignored.
        BluetoothGatt gatt = ((RobotImpl) event.getRobot()).getConnection().getGatt();
        BluetoothGattCharacteristic characteristic = event.getBluetoothGattCharacteristic();
        UUID uuid = characteristic.getUuid();

        if (uuid.equals(controlCharacteristic.getUuid())) {
            handleControlCharacteristicUpdate(gatt, characteristic);
        } else if (uuid.equals(packetCharacteristic.getUuid())) {
            handlePacketCharactertisticUpdate(gatt, characteristic);
        }
    }

    private void handlePacketCharactertisticUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        LoggingHelper.i(TAG, "packetCharacteristic updated: %s", Utils.byteArrayToString(characteristic.getValue()));
    }

    /**
     * Parses the control-point notification into an opcode and response code and maps it to one
     * trigger. Parse failures fail the transfer and keep the IOException as the cause.
     */
    private void handleControlCharacteristicUpdate(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] updatedValue = characteristic.getValue();

        try {
            ControlPointData cpData = ControlPointData.fromCharacterisitc(characteristic);
            ResponseCode resp = ResponseCode.fromOrdinal(cpData.response);

            Trigger trigger = null;

            // RESPONSE_CODE carries a result code, RECEIPT acknowledges a batch, and other opcodes
            // are ignored.
            switch (cpData.opCode) {
                case RESPONSE_CODE:
                    switch (resp) {
                        case SUCCESS:
                            trigger = Trigger.SuccessResponseReceived;
                            break;
                        case EXISTS:
                            trigger = Trigger.ExistsResponseReceived;
                            break;

                        case INTERNAL_PACKET_LOSS:
                            trigger = Trigger.InternalPacketLossResponseReceived;
                            break;

                        case NOT_SUPPORTED:
                        case CRC_ERROR:
                        case BAD_ADDRESS:
                        case INVALID_STATE:
                        case DATA_SIZE_EXCEEDS_LIMIT:
                        case OPERATION_FAILED:
                            LoggingHelper.e(TAG, "Read bad resp code: %s", resp.name());
                            errorMessage = "Bluetooth Error";
                            trigger = Trigger.ErrorOccurred;
                            break;
                    }

                    // SUCCESS advances whichever state is waiting, e.g. SendingStartPacket to
                    // SendingReceiveCommand or AwaitingReceipt to SendingValidationCommand.
                    fsm.fire(trigger);
                    break;

                case RECEIPT:
                    fsm.fire(Trigger.ReceiptReceived);
                    break;

                // Treated as a success response, so AwaitingReceipt moves on to validation.
                case RECEIVE_FIRMWARE_IMAGE:
                    fsm.fire(Trigger.SuccessResponseReceived);
                    break;

	            default:
		            break;
            }
        } catch (IOException ioe) {
            LoggingHelper.e(ioe, TAG, "IOException reading ControlPointData in onCharacteristicChanged. CurrentState: %s, data: %s", fsm.getState().name(), Arrays.toString(updatedValue));
            errorMessage = "Bluetooth Error";
            errorCause = ioe;
            fsm.fire(Trigger.ErrorOccurred);
        }
    }

    /**
     * Logs with the current state, stores message and cause for the Failed entry action, then
     * fires ErrorOccurred. In Idle and the reset states this ends in Failed too.
     */
    private void triggerInternalError(Exception ex, String msg) {
        String logMsg = String.format("Error in state: %s --> %s", fsm.getState().name(), msg);
        if (ex != null) {
            LoggingHelper.e(ex, TAG, logMsg);
        } else {
            LoggingHelper.e(TAG, logMsg);
        }

        // Set before firing because the transition to Failed runs its entry action immediately.
        errorMessage = msg;
        errorCause = ex;
        fsm.fire(Trigger.ErrorOccurred);
    }

    /**
     * Compares the first four bytes as characters with 'w','w','f','w'; a match means
     * Encoding.NONE, anything else DFU_ENCRYPTED.
     */
    private Encoding getFileEncoding() {
        char[] buffer = new char[4];
        // Files shorter than four bytes leave zero characters in the rest of the buffer, so they
        // never match and are treated as encrypted.
        for (int i = 0; i < 4 && i < fileBytes.length; i++) {
            buffer[i] = (char) fileBytes[i];
        }

        return Arrays.equals(buffer, new char[]{'w', 'w', 'f', 'w'}) ? Encoding.NONE : Encoding.DFU_ENCRYPTED;
    }

    /**
     * Rounds up, so 45 of 1000 bytes reports 5 rather than 4. For an empty file 0/0 is NaN, which
     * the int cast turns into 0.
     */
    private int calcProgress() {
        return (int) Math.ceil(((double) fileBytesSent / (double) fileLengthBytes) * 100d);
    }

    /**
     * Reads the whole file into memory in 4096-byte reads until read returns -1. A missing file is
     * rejected by the precondition before any read.
     */
    private static byte[] loadFileData(File file) throws IOException {
        Preconditions.checkArgument(file.exists(), String.format("FileTransfer cannot find file %s", file.toURI().toString()));
        byte[] bytes = new byte[4096];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        FileInputStream fis = new FileInputStream(file);
        try {
            int bytesRead;
            // The input stream is closed in the finally block even when a read throws.
            while ((bytesRead = fis.read(bytes, 0, bytes.length)) > 0) {
                bos.write(bytes, 0, bytesRead);
            }
        } finally {
            fis.close();
        }

        bos.flush();
        byte[] fData = bos.toByteArray();
        bos.close();

        return fData;
    }

    /**
     * Every opcode goes to the control characteristic, so its write completion comes back as
     * ControlPointWritten.
     */
    private void sendOpCode(OpCode opCode) {
        LoggingHelper.i(TAG, "Sending opCode: %s", opCode.name());
        CommandPacketWriter writer = PacketUtil.createOpCodePktWriter(opCode);
        robotConn.writeCommandPacket(getControlCharacteristicType(), writer, CommandMessage.WriteType.DEFAULT);
    }

    /**
     * DFU uses the DFU control characteristic; NVT1, NRF and any other destination use the
     * file-transfer control characteristic.
     */
    private W2Characteristic getControlCharacteristicType() {
        switch (transferType) {
	        case DFU:
		        return W2Characteristic.DFU_CONTROL;
	        default: // fall through on purpose
            case NVT1:
            case NRF:
                return W2Characteristic.FILE_TRANSFER_CONTROL;
        }
    }

    private BluetoothGattCharacteristic getControlCharacteristic() {
        return robot.getCharacteristic(getControlCharacteristicType());
    }

    /**
     * Mirrors getControlCharacteristicType: DFU gets its own packet characteristic and all others
     * share the file-transfer one.
     */
    private W2Characteristic getPacketCharacteristicType() {
        switch (transferType) {
	        case DFU:
		        return W2Characteristic.DFU_PACKET;
	        case NVT1: // fall through on purpose
            case NRF:
                return W2Characteristic.FILE_TRANSFER_PACKET;
            default:
                return W2Characteristic.FILE_TRANSFER_PACKET;
        }
    }

    private BluetoothGattCharacteristic getPacketCharacteristic() {
        return robot.getCharacteristic(getPacketCharacteristicType());
    }

    /**
     * Cancel moves most states to Cancelling, which resets the robot; during reset-and-activate or
     * plain reset it is ignored.
     */
    public void cancelTransfer() {
        fsm.fire(Trigger.CancelTransfer);
    }

    /**
     * Used both by the SendingReset state after packet loss and by Cancelling.
     */
    private void sendReset() {
        sendOpCode(OpCode.RESET);
    }

}
