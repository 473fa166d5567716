/*
 * Serializes GATT operations for one robot connection on its own looper thread. Each queued
 * CommandMessage, EnableNotificationsMessage or DisconnectMessage is handled one at a time, and
 * the thread blocks on a CountDownLatch until a written event arrives or 1000 ms pass. The onEvent
 * methods are called by the connection's event delivery rather than on this thread, which is why
 * latch and currentMsg are volatile. currentMsg tells onEvent which command is in flight, and each
 * CommandMessage is stamped at dequeue, send and completion.
 */
package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.w2.impl.engine.events.btle.RobotCharacteristicWritten;
import com.w2.impl.engine.events.btle.RobotDescriptorWritten;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.robots.BTUtil;
import com.w2.impl.engine.robots.RobotConnection;
import com.w2.logging.LoggingHelper;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * <p>This simple worker class implements a queue thread.  Each robot connection has its own BTQueueWorker which sends each written value a
 * round trip through BT to keep things in order, prevent an overrun, and record send times.
 * 
 *
 */
public class BTQueueWorker extends HandlerThread
{
  /**
   * This is the longest time one operation blocks the queue; after it, the next message runs even
   * without a confirmation.
   */
  private static final long BT_WRITE_TIMEOUT_MILLIS = 1000L;
  
  private final String TAG;

  private final RobotConnection robotConn;

  private Handler mHandler;

  private volatile CountDownLatch latch; // wait/notify

  private volatile CommandMessage currentMsg;

  public BTQueueWorker(RobotConnection robotConn)
  {
    super("BTQueueWorker(" + robotConn.getRobotAdvertisementData().getAddress() + ")");
    this.robotConn = robotConn;
    this.robotConn.subscribe(this);
    this.latch = new CountDownLatch(1);
    TAG = String.format("BTQueueWorker(%s)", robotConn.getRobotAdvertisementData().getAddress());
    // start() comes before new Handler(getLooper()), since getLooper waits for the running
    // thread's looper.
    start();
    mHandler = new Handler(getLooper())
    {
      @Override
      public void handleMessage(Message msg)
      {
        if (msg.obj instanceof CommandMessage)
        {
          CommandMessage cmdMsg = (CommandMessage) msg.obj;
          // Stamped here so timeInQueue measures the span from creation to dequeue.
          cmdMsg.commandDequeued();
          processCmdMsg(cmdMsg);
        }
        else if (msg.obj instanceof EnableNotificationsMessage)
        {
        	EnableNotificationsMessage enm = (EnableNotificationsMessage)msg.obj;
        	processMsg(enm);
        }
        else if(msg.obj instanceof DisconnectMessage){
        	BTQueueWorker.this.disconnect();
        }
      }
    };
  }

  public Handler getHandler()
  {
    return mHandler;
  }

  private BluetoothGattCharacteristic getBTChar(CommandMessage cmdMsg)
  {
    return robotConn.getCharacteristic(cmdMsg.w2Char);
  }
  
  
  private void disconnect()
  {
	  // currentMsg is null at this point, so only onEvent(RobotDescriptorWritten) can release this
	  // latch early; otherwise the wait ends at the timeout.
	  latch = new CountDownLatch(1);
	  robotConn.getGatt().disconnect();
	  try
	  {
		latch.await(BTQueueWorker.BT_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);  
	  }
	  catch(InterruptedException ie){
		  LoggingHelper.w(ie, TAG, "Timeout waiting for write response for message: %s", currentMsg);
	  }
	  finally{
		  currentMsg = null;
	  }
  }

  private void processMsg(EnableNotificationsMessage enm)
  {
  
    BluetoothGattCharacteristic ch = enm.characteristic;
    if (ch == null)
      return;
    
    // currentMsg stays null, so a characteristic event is ignored and only a
    // RobotDescriptorWritten event ends this wait early.
    latch = new CountDownLatch(1);

    BTUtil.enableNotifications(robotConn.getGatt(), enm.characteristic, enm.enabled);

    try
    {

      latch.await(BTQueueWorker.BT_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException ie)
    {
      LoggingHelper.w(ie, TAG, "Timeout waiting for write response for message: %s", currentMsg);
    }
    finally
    {
      currentMsg = null;
    }
    
  }

  private void processCmdMsg(CommandMessage cmdMsg)
  {
    BluetoothGattCharacteristic btChar = getBTChar(cmdMsg);
    // An unknown characteristic is dropped with no send or completion timestamps.
    if (btChar == null)
      return; // ignore these messages
      
    // The latch and currentMsg are set before the write so that a completion event arriving before
    // await still counts down the right latch.
    latch = new CountDownLatch(1);
    
    currentMsg = cmdMsg;

    btChar.setWriteType(cmdMsg.writeType.toBTGattWriteType());
    
	
	if(cmdMsg.packetWriter != null){
	  cmdMsg.packetWriter.writePacket(btChar);
	}
  
    
    // A false return is only logged; the wait below still runs and ends at the timeout.
    if (!robotConn.getGatt().writeCharacteristic(btChar))
    {
      W2Characteristic w2Char = robotConn.getCharacteristicName(btChar.getUuid());
      LoggingHelper.w(TAG, "writeCharacteristic returned false for characteristic %s ( %s ) with value: %s",
          w2Char,
          btChar.getUuid().toString(),
          Arrays.toString(btChar.getValue()));
    }
    
    /*
     * Mark send time in CommandMessage
     */
    cmdMsg.commandSent();
    
    try
    {

      latch.await(BTQueueWorker.BT_WRITE_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException ie)
    {
      LoggingHelper.w(ie, TAG, "Timeout waiting for write response for message: %s", currentMsg);
    }
    finally
    {
      currentMsg = null;
    }
  }

  public void onEvent(RobotCharacteristicWritten event)
  {
    CommandMessage msg = currentMsg;
    if (msg != null)
    {
      // Compared by identity with the characteristic the connection returns. Only a match stamps
      // completion, but any written event while a command is current releases the latch.
      boolean matchingChar = event.getBluetoothGattCharacteristic() == getBTChar(msg);

      if (matchingChar)
      {
        msg.commandComplete();
      }

      latch.countDown();
    }
  }

  public void onEvent(RobotDescriptorWritten event)
  {
    // Releases whichever latch is current, whether or not a command is in flight.
    latch.countDown();
  }
}
