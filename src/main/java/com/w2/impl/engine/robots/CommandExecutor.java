/*
 * Turns a command set into a JSON string, has the native layer split it into packets for one
 * robot, and writes each packet to the command control characteristic of the connection.
 */
package com.w2.impl.engine.robots;

import com.w2.api.engine.operators.RobotCommandSet;
import com.w2.impl.engine.events.btle.W2Characteristic;
import com.w2.impl.engine.robots.connection.ByteArrayPacketWriter;
import com.w2.impl.engine.robots.connection.CommandMessage;
import com.w2.logging.LoggingHelper;
import com.w2.utils.Clock;
import com.w2.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

final class CommandExecutor {

    private static final String TAG = CommandExecutor.class.getSimpleName();

    private final RobotConnection robotConn;

    public CommandExecutor(RobotConnection robotConn, Clock clock) {
        this.robotConn = robotConn;
    }

    public void execute(int robotId, RobotCommandSet cmdSet) {
        // Defaults to the write type that expects no response.
        execute(robotId, cmdSet, CommandMessage.WriteType.NO_RESPONSE);
    }

    public void execute(int robotId, RobotCommandSet cmdSet, CommandMessage.WriteType writeType) {
        // check that the json string can be encoded as utf-8 before serializing it
        final String s = cmdSet.toJson().toString();
        try {
            URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LoggingHelper.e(TAG, "Error encoding to utf-8: ", cmdSet.toJson().toString());
            return;
        }

        // getBytes uses the platform default charset, which on Android is UTF-8. A null result
        // means the native serializer produced nothing to send, so nothing is written.
        byte[][] packets = RobotControl.serialize(robotId, s.getBytes());

        if (packets == null) {
            LoggingHelper.w(TAG, "Got an empty packet for command %s", cmdSet.toJson().toString());
        } else {
            LoggingHelper.d(TAG, "Writing %d packets:", packets.length);
            // Packets are written one call at a time in array order, each wrapped in its own
            // writer.
            for (byte[] packet : packets) {
                LoggingHelper.d(TAG, "Writing packet: %s", Utils.byteArrayToHexString(packet));
                robotConn.writeCommandPacket(W2Characteristic.COMMAND_CONTROL,
                        new ByteArrayPacketWriter(packet), writeType);
            }
        }
    }
}
