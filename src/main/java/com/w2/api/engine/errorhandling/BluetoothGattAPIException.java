/*
 * Adds a BluetoothGatt status code to an APIException, keeping it only if it is one of a fixed set
 * of Android GATT constants and otherwise storing BLUETOOTH_GATT_UNKNOWN_ERROR (-1).
 */
package com.w2.api.engine.errorhandling;

import android.bluetooth.BluetoothGatt;

public class BluetoothGattAPIException extends APIException {

	/**
	 * Use this status when the status provided is not known
	 */
	public static final int BLUETOOTH_GATT_UNKNOWN_ERROR = -1;

	/**
	 * BluetoothGatt status that triggered this exception
	 */
	private final int bluetoothGattStatus;

	public BluetoothGattAPIException(ErrorCode errorCode, String errorDescription, int bluetoothGattStatus) {
		super(errorCode, errorDescription);

		// A status outside the list, such as BluetoothGatt.GATT_FAILURE, is replaced by -1, so
		// getBluetoothGattStatus() only returns a listed constant or -1.
		if (isKnownBluetoothStatusError(bluetoothGattStatus)) {
			this.bluetoothGattStatus = bluetoothGattStatus;
		} else {
			this.bluetoothGattStatus = BLUETOOTH_GATT_UNKNOWN_ERROR;
		}
	}

	private boolean isKnownBluetoothStatusError(int bluetoothGattStatus) {

		// GATT_SUCCESS is in the set, so a status of 0 is kept as is.
		if (bluetoothGattStatus == BluetoothGatt.GATT_WRITE_NOT_PERMITTED
				|| bluetoothGattStatus == BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION
				|| bluetoothGattStatus == BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION
				|| bluetoothGattStatus == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH
				|| bluetoothGattStatus == BluetoothGatt.GATT_INVALID_OFFSET
				|| bluetoothGattStatus == BluetoothGatt.GATT_READ_NOT_PERMITTED
				|| bluetoothGattStatus == BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED
				|| bluetoothGattStatus == BluetoothGatt.GATT_CONNECTION_CONGESTED
				|| bluetoothGattStatus == BluetoothGatt.GATT_SUCCESS) {
			return true;
		} else {
			return false;
		}
	}

	public int getBluetoothGattStatus() {
		return this.bluetoothGattStatus;
	}

}
