package com.w2.impl.engine.robots.connection;

import android.bluetooth.BluetoothGattCharacteristic;

import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.utils.Preconditions;

/**
 * <p>Wrapper object for a bluetooth gatt characteristic command packet.  This class ties the command to its packet
 * writer and captures time points of the command's progress through the queue.</p>
 * 
 *
 */
public class CommandMessage
{
	/**
	 * Each timestamp stays 0 until its method is called, so a duration read early can be hugely
	 * negative.
	 */
	private long dequeuedTS;
	private long sentTS;
	private long completeTS;
	
	private final long createdTS;
	
	public final W2Characteristic w2Char;
	
	public final CommandPacketWriter packetWriter;
	
	public final WriteType writeType;
	
	public enum WriteType
	{
		DEFAULT,
		NO_RESPONSE,
		SIGNED;
		
		public int toBTGattWriteType()
		{
			switch(this)
			{
			case DEFAULT :
				return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
				
			case NO_RESPONSE :
				return BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
				
			case SIGNED :
				return BluetoothGattCharacteristic.WRITE_TYPE_SIGNED;
			}
			
			// This return is needed because the switch has no default.
			return BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		}
	};
	
	protected CommandMessage(W2Characteristic w2Char, CommandPacketWriter writer)
	{
		this(w2Char, writer, WriteType.DEFAULT);
	}
	
	protected CommandMessage(W2Characteristic w2Char, CommandPacketWriter writer, WriteType writeType)
	{
		Preconditions.checkNotNull(w2Char, "Invalid CommandMessage: W2Characteristic cannot be null");
		Preconditions.checkNotNull(writer, "Invalid CommandMessage: PacketWriter cannot be null");

		this.w2Char = w2Char;
		this.packetWriter = writer;
		// The builder passes null unless setWriteType was called, and null means DEFAULT.
		this.writeType = (writeType == null) ? WriteType.DEFAULT : writeType;
		this.createdTS = System.currentTimeMillis();
	}
	
	public void commandSent()
	{
		this.sentTS = System.currentTimeMillis();
	}
	
	public void commandDequeued()
	{
	  this.dequeuedTS = System.currentTimeMillis();
	}
	
	public void commandComplete()
	{
		this.completeTS = System.currentTimeMillis();
	}
	
	/**
	 * @return Enqueue time represents the time this message has spent waiting to be sent.  May be zero
	 * if the BTQueueWorker thread is free to accept.
	 */
	public long enqueueTime()
	{
      return this.dequeuedTS - this.createdTS;
	}
	
	/**
	 * Returns the same value as enqueueTime.
	 */
	public long timeInQueue()
	{
	  return this.dequeuedTS - this.createdTS;
	}
	
	/**
	 * @return Send time represents the time between dequeuing this message and sending its characteristic "write".
	 */
	public long sendTime()
	{
		return this.sentTS - this.dequeuedTS;
	}
	
	/**
	 * @return Total time from creation of this message until its characteristic "write" completes.
	 */
	public long ttlCommandTime()
	{
		// For example, created at 1000 and completed at 1250 gives 250 ms. If no matching write
		// callback arrived, completeTS is still 0 and the result is negative.
		return this.completeTS - this.createdTS;
	}
}
