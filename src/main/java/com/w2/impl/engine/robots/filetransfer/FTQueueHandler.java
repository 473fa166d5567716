/*
 * Runs queued file transfers one at a time on a dedicated looper thread. The constructor registers
 * with the robot's internal event bus, starts the thread and binds a Handler to its looper.
 * Messages whose obj is a FileTransfer are handled in arrival order. After starting each transfer,
 * the looper thread blocks on a latch, so later messages wait until onEvent sees that there is no
 * current transfer or that it has reached a terminal state.
 */
package com.w2.impl.engine.robots.filetransfer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.w2.impl.engine.events.EventBusFactoryInternal;
import com.w2.impl.engine.events.filetransfer.FileTransferEvent;
import com.w2.logging.LoggingHelper;

import java.util.concurrent.CountDownLatch;

public class FTQueueHandler extends HandlerThread {
  private final String TAG;
  private Handler mHandler;
  private FileTransfer curTxfr;
  /**
   * A new latch is created for each transfer on the looper thread and counted down by onEvent;
   * volatile makes the new latch visible there.
   */
  private volatile CountDownLatch latch;

  public FTQueueHandler(int robotId, final String robotAddr) {
    super("FTQueueHandler(" + robotAddr + ")");

    TAG = String.format("BTQueueWorker(%s)", robotAddr);

    EventBusFactoryInternal.getRobotInternalEventBus(robotId).register(this);

    //start the handler thread
    start();
    // start() must come first, because getLooper() waits until the thread has created its looper.
    mHandler = new Handler(getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        if (msg != null && msg.obj instanceof FileTransfer) {
          curTxfr = (FileTransfer) msg.obj;
          processFileTxfr(curTxfr);
        }
      }
    };
  }

  public Handler getHandler() {
    return mHandler;
  }

  /**
   * Method to process a single unit of work from the filetransfer queue
   */
  private void processFileTxfr(final FileTransfer txfr) {
    try {
      if (txfr.isInTerminalState()) {
        return;
      }

      latch = new CountDownLatch(1);
      txfr.startTransfer();

      latch.await();
    } catch (InterruptedException ie) {
      LoggingHelper
          .w(ie, TAG, "Timeout waiting for write response for fileTransfer: %s", curTxfr);
    } finally {
      curTxfr = null;

    }
  }

  public void onEvent(FileTransferEvent event) {
    if (curTxfr == null || curTxfr.isInTerminalState()) {
      latch.countDown();
    }
  }
}
