package com.w2.impl.engine.robots;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.w2.logging.LoggingHelper;

/**
 * Convenience methods for dealing with BluetoothLE callbacks. Only use for the awkward
 * parts, when it's a little clunky or error-prone to manage the bluetooth
 * calls.
 *
 */
public class BTUtil {
    private static final String TAG = "BTUtil";

    /**
     * Both steps are needed. setCharacteristicNotification only routes callbacks locally, while
     * the descriptor write asks the remote device to start sending.
     */
    public static void enableNotifications(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic ch,
                                           boolean enabled) {
        // First, we need to register for notifications of the characteristic and then register for
        // notifications on the descriptor
        enableCharacteristicNotifications(gatt, ch, enabled);
        // This runs after the local registration; the boolean result of that first step is not
        // checked.
        enableDescriptorNotifications(gatt, ch, enabled);
    }


    /**
     * The first step to enabling notifications on an attribute is to register
     * on the GattCharacteristic that you're interested in receiving
     * notifications on. Next, you need to register on the characteristic's
     * descriptor. The following method registers for notifications on the
     * characteristic
     *
     * @return true if the operations succeeded
     */
    public static boolean enableCharacteristicNotifications(BluetoothGatt gatt,
                                                            BluetoothGattCharacteristic ch,
                                                            boolean enabled) {
        return gatt.setCharacteristicNotification(ch, enabled);
    }


    /**
     * The final step of enabling notifications is the call
     * {@link BluetoothGatt#writeDescriptor(BluetoothGattDescriptor)}. This only tells
     * the gatt service you want to register for notifications on the particular
     * descriptor.
     */
    public static void enableDescriptorNotifications(BluetoothGatt gatt,
                                                     BluetoothGattCharacteristic ch,
                                                     boolean enabled) {
        // Uses the standard Client Characteristic Configuration descriptor. A characteristic
        // without it cannot be told to notify, so only a warning is logged.
        BluetoothGattDescriptor descriptor =
                ch.getDescriptor(Constants.CLIENT_CHARACTERISTIC_CONFIGURATION_ID);

        if (descriptor != null) {
            if (enabled) {
                // setValue only changes the local copy; nothing reaches the device until
                // writeDescriptor.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }

            // The call below merely instructs the remote device to send
            // notifications with a subsequent onCharacteristicChanged call.
            boolean success = gatt.writeDescriptor(descriptor);

            // true only means the write was started; the device's answer arrives later through
            // onDescriptorWrite.
            if (success) {
                LoggingHelper.i(TAG, "Successfully registered for descriptor notifications on characteristic: %s",
                        ch.toString());
            } else {
                LoggingHelper.e(TAG, "gatt.writeDescriptor returned false " +
                        "while attempting to enable notifications " +
                        "for characteristic: %s", ch.getUuid());
            }
        } else {
            LoggingHelper.w(TAG, "Unable to register for notifications on characteristics %s " +
                    "because there is no read descriptor", ch.toString());
        }
    }

    /**
     * Tells us if a descriptor refers to a client characteristic configuration.
     *
     * @return true if it does, false otherwise
     */
    public static boolean isClientCharacteristicConfiguration(BluetoothGattDescriptor descriptor) {
        // compareTo == 0 is UUID equality. A null descriptor or a null UUID throws
        // NullPointerException.
        return (descriptor.getUuid().compareTo(Constants.CLIENT_CHARACTERISTIC_CONFIGURATION_ID) == 0);
    }

    /**
     * Determine whether a characteristic has a particular property. See
     * {@link BluetoothGattCharacteristic} for all the available properties.
     *
     * @return true if the characteristic has the property, false otherwise
     */
    public static boolean isPropertyEnabled(BluetoothGattCharacteristic ch, int propertyId) {
        // propertyId is a bit mask such as PROPERTY_NOTIFY. If several bits are set, this is true
        // when any one of them is present.
        return ((ch.getProperties() & propertyId) != 0);
    }

}
