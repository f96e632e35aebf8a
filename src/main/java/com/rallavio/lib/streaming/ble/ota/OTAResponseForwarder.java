/*
 * Forwards each BLE OTA response to the manager's message processing.
 */
package com.rallavio.lib.streaming.ble.ota;

import android.bluetooth.BluetoothGattCharacteristic;

final class OTAResponseForwarder implements OnOTAResponseListener {
	final OTAManager manager;

	OTAResponseForwarder(OTAManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onWriteComplete(
			BluetoothGattCharacteristic characteristic,
			int status) {
	}

	@Override
	public final void onResponseReceived(byte[] response) {
		// Responses arriving after deintialize are dropped.
		if(!manager.deinitialized) {
			manager.OTAMessageProcess(response);
		}
	}
}
