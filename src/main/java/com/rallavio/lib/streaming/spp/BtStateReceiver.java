package com.rallavio.lib.streaming.spp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallavio.lib.log.LOG;
import com.rallavio.lib.streaming.PGPenInterface;
import com.rallavio.sdk.pen.PenCommand;

/**
 * Follows the broadcasts of addFilter() for sppInterface: adapter state for any device, ACL and
 * bond changes only for the pen at mTargetBtAddress.
 */
final class BtStateReceiver extends BroadcastReceiver {
	final PGSPPInterface sppInterface;

	BtStateReceiver(PGSPPInterface inf) {
		sppInterface = inf;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LOG.d("BtStateReceiver", "SPP:BROADCAST - " + action);

		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
			// Stops a running connect attempt and closes the socket; a running read thread then
			// reports the disconnect.
			if (state == BluetoothAdapter.STATE_TURNING_OFF || state == BluetoothAdapter.STATE_OFF) {
				sppInterface.penCancelReq();
			}
			return;
		}

		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		if (device == null || !device.getAddress().equalsIgnoreCase(sppInterface.mTargetBtAddress)) {
			return;
		}

		if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			// The link may come up before the RFCOMM socket does; only a connected socket counts.
			if (sppInterface.mConnectSocket != null && sppInterface.mConnectSocket.isConnected()) {
				sppInterface.OnConnected();
			}
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			// Closing the socket ends the read thread, which reports the disconnect.
			sppInterface.penDisconnectReq();
		} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
			int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
			int previous = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
			if (bondState == BluetoothDevice.BOND_BONDING) {
				sppInterface.OnBonding(PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_BONDING);
			} else if (bondState == BluetoothDevice.BOND_BONDED) {
				sppInterface.OnBonding(PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_BONDED);
				// The pen is paired now: a connect that found it unpaired goes on.
				if (sppInterface.mConnectSocket == null || !sppInterface.mConnectSocket.isConnected()) {
					new Thread(new SppConnectThread(sppInterface)).start();
				}
			} else if (bondState == BluetoothDevice.BOND_NONE && previous == BluetoothDevice.BOND_BONDING) {
				sppInterface.NotifyConnection(PGPenInterface.NOTIFY_CONNECTION.NC_CONNECT_STATE,
						sppInterface.new NotifyConnectStateArgs(PenCommand.PEN_CONNECT_STATE.STATE_CONNECT_FAILED,
								PenCommand.PEN_CONNECT_FAILURE_CODE.REASON_BONDING_FAILED));
			}
		}
	}
}
