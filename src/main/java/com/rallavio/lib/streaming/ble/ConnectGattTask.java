/*
 * Waits for the pen's GATT link to show as connected on the shared PGBLEInterface. Once it does,
 * it reports a connecting state and opens the GATT connection with the interface's context and
 * callback, storing the result in the interface's gatt field. If the link never appears, it
 * reports a failed connect with a bonding-failure reason.
 */
package com.rallavio.lib.streaming.ble;

import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.sdk.pen.PenCommand;

final class ConnectGattTask implements Runnable {
	final PGBLEInterface	bleInterface;

	ConnectGattTask(PGBLEInterface inf) {
		this.bleInterface = inf;
	}
	
	@Override
	public final void run() {		
		int cnt = 0;
		boolean connected = false;
		// Up to 20 checks, one second apart, so giving up takes about 20 seconds; an interrupt is
		// only printed and the wait goes on.
		while (cnt++ < 20) {
			if (this.bleInterface.isGattConnected(this.bleInterface.device) == true){
				connected = true;
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}			
		}
		if(connected == true){
			this.bleInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, this.bleInterface.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECTING, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_NONE));
			this.bleInterface.gatt = this.bleInterface.device.connectGatt(this.bleInterface.context, false , this.bleInterface.gattCallback);
		} else {
			this.bleInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE, this.bleInterface.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED, PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_BONDING_FAILED));
		}
	}
}
