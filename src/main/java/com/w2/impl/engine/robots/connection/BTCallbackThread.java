/*
 * Runs a dedicated looper thread that republishes robot events onto event buses by type.
 * Connection events go to both the system and robot buses, and file-transfer, characteristic and
 * descriptor events go only to the internal bus. Any other RobotEvent goes to the robot bus.
 * Posting happens on this thread, not on the thread that sent the message.
 */
package com.w2.impl.engine.robots.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.w2.api.engine.events.RobotEvent;
import com.w2.api.engine.events.connection.RobotConnectionEvent;
import com.w2.impl.engine.events.btle.RobotCharacteristicEvent;
import com.w2.impl.engine.events.btle.RobotDescriptorEvent;
import com.w2.impl.engine.events.filetransfer.FileTransferEvent;

import de.greenrobot.event.EventBus;

public class BTCallbackThread extends HandlerThread
{
	private static final String TAG = BTCallbackThread.class.getSimpleName();
	
	private final EventBus systemBus;
	private final EventBus robotBus;
	private final EventBus internalRobotBus;
	
	
	private final Handler mHandler;
	
	public BTCallbackThread(EventBus systemBus, EventBus robotBus, EventBus internalRobotBus)
	{
		super(TAG);
		this.systemBus = systemBus;
		this.robotBus = robotBus;
		this.internalRobotBus = internalRobotBus;
		// start() must precede getLooper(), which blocks until the looper exists.
		start();
		
		mHandler = new Handler(getLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// A message whose obj is not a RobotEvent is dropped.
				if(msg.obj instanceof RobotEvent)
				{
					RobotEvent event = (RobotEvent) msg.obj;
					if(event instanceof RobotConnectionEvent)
					{
						systemBus.post(event);
						robotBus.post(event);
					}
					else if(event instanceof FileTransferEvent || 
							event instanceof RobotCharacteristicEvent || 
							event instanceof RobotDescriptorEvent)
					{
						internalRobotBus.post(event);
					}
					else {
						robotBus.post(event);
					}
				}
			}
		};
	}

	public Handler getHandler()
	{
		return mHandler;
	}
}
