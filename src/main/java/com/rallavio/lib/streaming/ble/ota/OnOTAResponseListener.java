package com.rallavio.lib.streaming.ble.ota;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Receives the pen's firmware-update responses from a transport.
 */
public interface OnOTAResponseListener {
	void onWriteComplete(BluetoothGattCharacteristic characteristic, int status);

	/**
	 * response is the whole received frame: [1] the command, [3] the result.
	 */
	void onResponseReceived(byte[] response);
}
