/*
 * Fluent builder that collects a characteristic, a packet writer and a write type, then wraps a
 * new CommandMessage in a Message. An unset write type becomes DEFAULT inside CommandMessage.
 */
package com.w2.impl.engine.robots.connection;

import android.os.Message;

import com.w2.impl.engine.events.btle.W2Characteristic;

public class CommandMessageBuilder
{
  private CommandPacketWriter writer;

  private W2Characteristic w2Char;

  private CommandMessage.WriteType writeType;

  private CommandMessageBuilder()
  {

  }

  public static CommandMessageBuilder newBuilder()
  {
    return new CommandMessageBuilder();
  }
  
  public CommandMessageBuilder setWriteType(CommandMessage.WriteType writeType)
  {
	  this.writeType = writeType;
	  return this;
  }

  public CommandMessageBuilder setW2Characteristic(W2Characteristic w2Char)
  {
    this.w2Char = w2Char;
    return this;
  }

  public CommandMessageBuilder setCommandPacketWriter(CommandPacketWriter writer)
  {
    this.writer = writer;
    return this;
  }

  public Message build()
  {
    CommandMessage cmdMsg = new CommandMessage(w2Char, writer, writeType);
    // The Message has no target, so it must be sent through a Handler such as the BTQueueWorker
    // one, which reads the CommandMessage from obj.
    return Message.obtain(null, 0, cmdMsg);
  }
}
