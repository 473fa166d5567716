package com.w2.impl.engine.robots.filetransfer;

import android.os.Message;

import com.w2.impl.engine.robots.RobotConnection;
import com.w2.impl.engine.robots.RobotImpl;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Each call builds a transfer and posts it to the queue handler, which runs transfers in posting
 * order, one at a time.
 */
public class FileTransferManager {
  /**
   * Passed to every FileTransfer as its notification packet interval.
   */
  private static final int NOTIFICATION_PACKET_INTERVAL = 20;
  private final RobotImpl robot;
  private final RobotConnection robotConn;
  private ConcurrentLinkedQueue<FileTransfer> txfrQueue;
  private FTQueueHandler queueHandler;

  public FileTransferManager(RobotImpl robot, RobotConnection robotConn) {
    this.robot = robot;
    this.robotConn = robotConn;

    this.txfrQueue = new ConcurrentLinkedQueue<>();
    this.queueHandler = new FTQueueHandler(robot.getRobotId(), robot.getAddress());
  }

  /**
   * Asynchronously transfer a file to the robot. Asynchronous transfer operation can be cancelled
   * or asked to wait for completion.
   *
   * @param file         file to be sent
   * @throws IOException Thrown if the file transfer cannot be created.
   */
  public FileTransfer transferFile(File file, String fileName, TransferDestination transferType)
      throws IOException {
    // Construction may throw IOException, in which case nothing is queued.
    FileTransfer txfr = new FileTransfer(robot, robotConn, file, fileName, transferType,
        NOTIFICATION_PACKET_INTERVAL);

    //put the task in the queue
    enqueueTransfer(txfr);
    // Returned before the transfer runs, so the caller can cancel it or wait on it.
    return txfr;
  }

  /**
   * Asynchronously transfer bytes to the robot. Asynchronous transfer operations can be cancelled
   * or asked to wait for completion.
   *
   * @param fileBytes           file bytes to be sent
   * @throws IOException Thrown if the file transfer cannot be created.
   */
  public FileTransfer transferFile(byte[] fileBytes, String fileName, TransferDestination transferType)
      throws IOException {
    FileTransfer txfr = new FileTransfer(robot, robotConn, fileBytes, fileName, transferType,
        NOTIFICATION_PACKET_INTERVAL);

    //put the task in queue
    enqueueTransfer(txfr);

    return txfr;
  }

  /*
   * Enqueue file transfer operation in handler queue
   */
  private void enqueueTransfer(FileTransfer txfr) {
    // The handler acts only on messages whose obj is a FileTransfer.
    Message localMsg = new Message();
    localMsg.obj = txfr;
    queueHandler.getHandler().sendMessage(localMsg);
  }
}
