package com.rallavio.sdk.pen;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rallavio.lib.log.LOG;

/**
 * Keeps pairingDevice and bondPending for the manager's pen while it bonds. Broadcasts for other
 * devices are ignored.
 */
final class BondStateReceiver extends BroadcastReceiver {
    final PenManager manager;

    BondStateReceiver(PenManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String penAddress = manager.getPenBtAddress();
        if (device == null || penAddress == null || !penAddress.equalsIgnoreCase(device.getAddress())) {
            return;
        }

        int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
        LOG.d("BondStateReceiver", "PEN:CONNECT - bond state " + bondState);

        if (bondState == BluetoothDevice.BOND_BONDING) {
            manager.pairingDevice = device;
            manager.bondPending = true;
        } else {
            // Bonded or not bonded: the pairing is over either way.
            manager.pairingDevice = null;
            manager.bondPending = false;
        }
    }
}
